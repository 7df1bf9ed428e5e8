package com.velsavia.dicom;

import java.util.prefs.Preferences;
import javax.swing.JComboBox;

/**
 * A drop-down list for choosing the default pulse sequence type, which is kept in the user's
 * preferences.
 *
 */
public class PulseSequenceChooser extends JComboBox<ScanningSequence>
{
    /**
     * Preferences key for the default pulse sequence type.
     */
    private static final String PULSE_SEQUENCE_KEY = "pulseSequence";

    /**
     * The pulse sequence type used when none has been saved.
     */
    private static final ScanningSequence DEFAULT = ScanningSequence.SE;

    public PulseSequenceChooser()
    {
        super(ScanningSequence.values());
        this.setToolTipText("Select the default pulse sequence type");
    } // constructor

    /**
     * Gets the selected pulse sequence type.
     *
     * @return the selected scanning sequence.
     */
    public ScanningSequence getSelectedSequence()
    {
        return (ScanningSequence)this.getSelectedItem();
    }

    void restoreDefault()
    {
        final Preferences prefs = Preferences.userRoot().node("/com/velsavia/dicom");
        final ScanningSequence preferred = ScanningSequence.fromString(prefs.get(PULSE_SEQUENCE_KEY, DEFAULT.name()));
        this.setSelectedItem(preferred != null ? preferred : DEFAULT);
    } // restoreDefault

    void resetToDefault()
    {
        this.setSelectedItem(DEFAULT);
    } // resetToDefault

    void saveDefault()
    {
        if (this.getSelectedSequence() != null)
        {
            final Preferences prefs = Preferences.userRoot().node("/com/velsavia/dicom");
            prefs.put(PULSE_SEQUENCE_KEY, this.getSelectedSequence().name());
        }
    } // saveDefault
}
