package com.velsavia.image;

import java.util.prefs.Preferences;

/**
 * Enumeration of the ways that input images are given: as a single image, or as a list of
 * images.
 */
public enum InputConfigurationType
{
    /**
     * A single input image.
     */
    SINGLE_INPUT_IMAGE,

    /**
     * Multiple input images.
     */
    MULTIPLE_INPUT_IMAGES;

    /**
     * The preference name for saving the preferred input configuration.
     */
    private static final String PREFERENCE_NAME = "inputConfigurationType";

    /**
     * Gets the preferred input configuration type from the user preferences.
     * @param prefs        the preferences to use.
     * @return             the preferred input configuration type, or SINGLE_INPUT_IMAGE if none was saved or the saved value is not valid.
     */
    public static InputConfigurationType getPreferredInputConfigurationType(final Preferences prefs)
    {
        try
        {
            return InputConfigurationType.valueOf(prefs.get(InputConfigurationType.PREFERENCE_NAME, SINGLE_INPUT_IMAGE.name()));
        }
        catch (IllegalArgumentException ex)
        {
            return SINGLE_INPUT_IMAGE;
        }
    } // end getPreferredInputConfigurationType()

    /**
     * Saves the preferred input configuration type to the user preferences.
     * @param type         the preferred input configuration type.
     * @param prefs        the preferences to use.
     */
    public static void savePreferences(final InputConfigurationType type, final Preferences prefs)
    {
        prefs.put(InputConfigurationType.PREFERENCE_NAME, type.name());
    } // end savePreferences()

}
