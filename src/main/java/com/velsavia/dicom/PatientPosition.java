package com.velsavia.dicom;

import java.util.prefs.Preferences;

/**
 * The position of a patient relative to the imaging equipment, as held in the DICOM Patient
 * Position attribute (0018,5100).
 *
 */
public enum PatientPosition
{
    HFP("Head First-Prone"),
    HFS("Head First-Supine"),
    HFDR("Head First-Decubitus Right"),
    HFDL("Head First-Decubitus Left"),
    FFDR("Feet First-Decubitus Right"),
    FFDL("Feet First-Decubitus Left"),
    FFP("Feet First-Prone"),
    FFS("Feet First-Supine");

    /**
     * Preferences key for asking the user for the patient position when it is not known.
     */
    private static final String ALWAYS_ASK_KEY = "patientPositionAlwaysAsk";

    /**
     * The human-readable description.
     */
    private final String description;

    private PatientPosition(final String description)
    {
        this.description = description;
    }

    /**
     * Gets the PatientPosition from its DICOM code string (e.g. "HFS"), ignoring case and
     * surrounding white space.
     *
     * @param s the String to parse.
     * @return the PatientPosition.
     * @throws IllegalArgumentException if the String is not a patient position.
     */
    public static PatientPosition parse(final String s)
    {
        final PatientPosition position = getInstance(s);
        if (position == null)
        {
            StringBuilder msg = new StringBuilder("patient position must be one of:");
            for (PatientPosition p : values())
                msg.append(" \"" + p.name() + "\"");
            throw new IllegalArgumentException(msg.toString());
        }
        return position;
    }

    /**
     * Gets the PatientPosition from its DICOM code string (e.g. "HFS"), ignoring case and
     * surrounding white space.
     *
     * @param s the String to look up.
     * @return the PatientPosition, or null if the String is not a patient position.
     */
    public static PatientPosition getInstance(final String s)
    {
        if (s != null)
        {
            final String trimmed = s.trim();
            for (PatientPosition position : values())
                if (position.name().equalsIgnoreCase(trimmed))
                    return position;
        }
        return null;
    }

    /**
     * Gets the "always ask patient position" preference.
     *
     * @return true if the user is to be asked for the patient position when it is not known.
     */
    public static boolean isAlwaysAsk()
    {
        final Preferences prefs = Preferences.userRoot().node("/com/velsavia/dicom");
        return prefs.getBoolean(ALWAYS_ASK_KEY, true);
    }

    /**
     * Sets the "always ask patient position" preference.
     *
     * @param alwaysAsk if true, the user is asked for the patient position when it is not known.
     */
    public static void setAlwaysAsk(final boolean alwaysAsk)
    {
        final Preferences prefs = Preferences.userRoot().node("/com/velsavia/dicom");
        prefs.putBoolean(ALWAYS_ASK_KEY, alwaysAsk);
    }

    /**
     * Gets the human-readable description.
     *
     * @return the description, e.g. "Head First-Supine".
     */
    public String getDescription()
    {
        return this.description;
    }
} // end of PatientPosition enum
