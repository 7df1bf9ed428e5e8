package com.velsavia.dicom;

/**
 * A drop-down list for choosing the default patient position, which is kept in the user's
 * preferences.
 *
 */
public class PatientPositionChooser extends EnumChooser<PatientPosition>
{
    public PatientPositionChooser()
    {
        super(PatientPosition.values(), "Select the default patient position", "patientPosition",
              PatientPosition.HFS, PatientPosition::getInstance);
    } // constructor

    /**
     * Gets the selected patient position.
     *
     * @return the selected patient position.
     */
    public PatientPosition getSelectedPatientPosition()
    {
        return this.getSelected();
    }
}
