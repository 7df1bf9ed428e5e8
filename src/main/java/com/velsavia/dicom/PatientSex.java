package com.velsavia.dicom;

/**
 * The sex of a patient, as held in the DICOM Patient's Sex attribute (0010,0040).
 *
 */
public enum PatientSex
{
    MALE("M", "Male"),
    FEMALE("F", "Female"),
    OTHER("O", "Other");

    /**
     * The DICOM code string.
     */
    private final String code;

    /**
     * The human-readable label.
     */
    private final String label;

    private PatientSex(final String code, final String label)
    {
        this.code = code;
        this.label = label;
    }

    /**
     * Gets the PatientSex from a String. The DICOM code ("M", "F" or "O"), the constant's name or
     * its label are accepted, ignoring case and surrounding white space.
     *
     * @param s the String to parse.
     * @return the PatientSex; OTHER if the String is none of the above.
     */
    public static PatientSex parse(final String s)
    {
        if (s != null)
        {
            final String trimmed = s.trim();
            for (PatientSex sex : values())
            {
                if (sex.code.equalsIgnoreCase(trimmed) ||
                        sex.name().equalsIgnoreCase(trimmed) ||
                        sex.label.equalsIgnoreCase(trimmed))
                    return sex;
            }
        }
        return OTHER;
    }

    /**
     * Get the label.
     *
     * @return the human-readable label.
     */
    public String getLabel()
    {
        return this.label;
    }

    /**
     * Gets the DICOM code string for this sex, as it is written to DICOM objects and databases.
     *
     * @return the DICOM code string.
     */
    @Override
    public String toString()
    {
        return this.code;
    }
} // end of PatientSex enum
