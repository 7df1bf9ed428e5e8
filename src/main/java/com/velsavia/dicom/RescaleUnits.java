package com.velsavia.dicom;

/**
 * The units of the rescaled (output) pixel intensities, as held in the DICOM Rescale Type
 * attribute (0028,1054). The constant names are the DICOM defined terms.
 *
 */
public enum RescaleUnits
{
    OD("Optical density"),
    HU("Hounsfield units"),
    US("Unspecified"),
    MGML("mg/ml"),
    Z_EFF("Effective atomic number"),
    ED("Electron density"),
    EDW("Electron density normalised"),
    HU_MOD("Modified Hounsfield units"),
    PCT("Percentage");

    /**
     * The human-readable description.
     */
    private final String description;

    private RescaleUnits(final String description)
    {
        this.description = description;
    }

    /**
     * Gets the RescaleUnits from the DICOM defined term or the description, ignoring case and
     * surrounding white space.
     *
     * @param s the String to parse.
     * @return the RescaleUnits; US (unspecified) if the String is none of them.
     */
    public static RescaleUnits parse(final String s)
    {
        if (s != null)
        {
            final String trimmed = s.trim();
            for (RescaleUnits units : values())
                if (units.name().equalsIgnoreCase(trimmed) || units.description.equalsIgnoreCase(trimmed))
                    return units;
        }
        return US;
    }

    /**
     * Gets the human-readable description.
     *
     * @return the description.
     */
    public String getDescription()
    {
        return this.description;
    }
} // end of RescaleUnits enum
