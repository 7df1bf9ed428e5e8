package com.velsavia.dicom;

import java.util.prefs.Preferences;
import javax.swing.JComboBox;

/**
 * A drop-down list for choosing the default patient position, which is kept in the user's
 * preferences.
 *
 */
public class PatientPositionChooser extends JComboBox<PatientPosition>
{
    /**
     * Preferences key for the default patient position.
     */
    private static final String PATIENT_POSITION_KEY = "patientPosition";

    /**
     * The patient position used when none has been saved.
     */
    private static final PatientPosition DEFAULT = PatientPosition.HFS;

    public PatientPositionChooser()
    {
        super(PatientPosition.values());
        this.setToolTipText("Select the default patient position");
    } // constructor

    /**
     * Gets the selected patient position.
     *
     * @return the selected patient position.
     */
    public PatientPosition getSelectedPatientPosition()
    {
        return (PatientPosition)this.getSelectedItem();
    }

    void restoreDefault()
    {
        final Preferences prefs = Preferences.userRoot().node("/com/velsavia/dicom");
        final PatientPosition preferred = PatientPosition.getInstance(prefs.get(PATIENT_POSITION_KEY, DEFAULT.name()));
        this.setSelectedItem(preferred != null ? preferred : DEFAULT);
    } // restoreDefault

    void resetToDefault()
    {
        this.setSelectedItem(DEFAULT);
    } // resetToDefault

    void saveDefault()
    {
        if (this.getSelectedPatientPosition() != null)
        {
            final Preferences prefs = Preferences.userRoot().node("/com/velsavia/dicom");
            prefs.put(PATIENT_POSITION_KEY, this.getSelectedPatientPosition().name());
        }
    } // saveDefault
}
