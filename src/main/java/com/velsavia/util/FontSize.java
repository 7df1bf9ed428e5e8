package com.velsavia.util;

import java.util.prefs.Preferences;

/**
 * Enumeration of application-wide scaled font sizes.
 */
public enum FontSize
{
    REGULAR("Regular", 1.0F),
    MEDIUM("Medium", 1.2F),
    LARGE("Large", 1.4F);

    private static final String FONT_SIZE_SCALING_PREFERENCE_NAME = "fontSizeScaling";

    public static final FontSize DEFAULT = REGULAR;

    private final String name;
    private final float scalingFactor;

    FontSize(final String name,
             final float scalingFactor)
    {
        this.name = name;
        this.scalingFactor = scalingFactor;
    }

    public String getName()
    {
        return this.name;
    }

    public float getScalingFactor()
    {
        return this.scalingFactor;
    }

    /**
     * Matching ignores case, and a null or unknown name yields DEFAULT rather than an error.
     */
    public static FontSize getInstance(final String name)
    {
        for (final FontSize fontSize : values())
            if (fontSize.name.equalsIgnoreCase(name))
                return fontSize;
        return DEFAULT;
    }

    /**
     * Get the user's preferred font size.
     *
     * @return {@link #DEFAULT} if the user has never saved a preferred font size.
     */
    public static FontSize getPreferredFontSize()
    {
        final Preferences prefs = Preferences.userRoot().node("/com/velsavia/util");
        // The display name is stored, not the constant name; an unrecognised stored value comes
        // back as DEFAULT through getInstance.
        final String fontSizeName = prefs.get(FONT_SIZE_SCALING_PREFERENCE_NAME, DEFAULT.getName());
        return FontSize.getInstance(fontSizeName);
    }

    /**
     * Saves user's preferred font scaling.
     *
     * @param name the name of the preferred font size.
     */
    public static void savePreferredFontSize(final String name)
    {
        // An unrecognised name is saved as the DEFAULT name, because getInstance never returns
        // null.
        savePreferredFontSize(FontSize.getInstance(name));
    }

    /**
     * Saves user's preferred font size.
     *
     * @param fontSize the preferred font size.
     */
    public static void savePreferredFontSize(final FontSize fontSize)
    {
        // This node path must match the one read in getPreferredFontSize, or saved sizes are never
        // found.
        final Preferences prefs = Preferences.userRoot().node("/com/velsavia/util");
        prefs.put(FONT_SIZE_SCALING_PREFERENCE_NAME, fontSize.getName());
    }
}
