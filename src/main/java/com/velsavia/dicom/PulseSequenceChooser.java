package com.velsavia.dicom;

/**
 * A drop-down list for choosing the default pulse sequence type, which is kept in the user's
 * preferences.
 *
 */
public class PulseSequenceChooser extends EnumChooser<ScanningSequence>
{
    public PulseSequenceChooser()
    {
        super(ScanningSequence.values(), "Select the default pulse sequence type", "pulseSequence",
              ScanningSequence.SE, ScanningSequence::fromString);
    } // constructor

    /**
     * Gets the selected pulse sequence type.
     *
     * @return the selected scanning sequence.
     */
    public ScanningSequence getSelectedSequence()
    {
        return this.getSelected();
    }
}
