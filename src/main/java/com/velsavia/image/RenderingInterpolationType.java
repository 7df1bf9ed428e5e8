package com.velsavia.image;

import java.awt.RenderingHints;
import java.util.prefs.Preferences;

import javax.swing.JComboBox;

/**
 * Enumeration of the interpolation types used to render images on the screen.
 */
public enum RenderingInterpolationType
{
    /**
     * Nearest neighbour interpolation.
     */
    NEAREST_NEIGHBOUR("Nearest neighbour", RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR),

    /**
     * Bilinear interpolation.
     */
    BILINEAR("Bilinear", RenderingHints.VALUE_INTERPOLATION_BILINEAR),

    /**
     * Bicubic interpolation.
     */
    BICUBIC("Bicubic", RenderingHints.VALUE_INTERPOLATION_BICUBIC);

    /**
     * The interpolation type used when none has been chosen.
     */
    static final RenderingInterpolationType DEFAULT_RENDERING_INTERPOLATION_TYPE = BILINEAR;

    /**
     * The preferences node in which the preferred type is saved.
     */
    private static final String PREFERENCES_NODE_NAME = "/com/velsavia/image";

    /**
     * The preference name for saving the preferred type.
     */
    private static final String PREFERENCE_NAME = "renderingInterpolationType";

    /**
     * A String representation of an instance.
     */
    private final String renderingInterpolationTypeString;

    /**
     * The value of the interpolation rendering hint for this type.
     */
    private final Object renderingHint;

    /**
     * Private constructor for this enum class.
     * @param renderingInterpolationTypeString a String representation of this enum value.
     * @param renderingHint                    the value of the interpolation rendering hint.
     */
    private RenderingInterpolationType(final String renderingInterpolationTypeString, final Object renderingHint)
    {
        this.renderingInterpolationTypeString = renderingInterpolationTypeString;
        this.renderingHint = renderingHint;
    }

    /**
     * Gets the value of the interpolation rendering hint (RenderingHints.KEY_INTERPOLATION) for
     * this type.
     */
    public Object getRenderingHint()
    {
        return this.renderingHint;
    }

    /**
     * Gets the preferred rendering interpolation type from the user preferences.
     * @return the preferred type, or the default if none was saved or the saved value is not valid.
     */
    static RenderingInterpolationType getPreferredRenderingInterpolationType()
    {
        final String name = Preferences.userRoot().node(PREFERENCES_NODE_NAME)
                                       .get(PREFERENCE_NAME, DEFAULT_RENDERING_INTERPOLATION_TYPE.name());
        try
        {
            return RenderingInterpolationType.valueOf(name);
        }
        catch (IllegalArgumentException e)
        {
            return DEFAULT_RENDERING_INTERPOLATION_TYPE;
        }
    }

    /**
     * Saves the preferred rendering interpolation type to the user preferences.
     * @param type the preferred type.
     */
    static void savePreferredRenderingInterpolationType(final RenderingInterpolationType type)
    {
        Preferences.userRoot().node(PREFERENCES_NODE_NAME).put(PREFERENCE_NAME, type.name());
    }

    /**
     * Gets a String representation of this type.
     */
    @Override
    public String toString()
    {
        return this.renderingInterpolationTypeString;
    }

    /**
     * A combo box to choose the preferred rendering interpolation type.
     */
    public static class ComboBox extends JComboBox<RenderingInterpolationType>
    {
        /**
         * Creates the combo box, showing the preferred type.
         */
        public ComboBox()
        {
            super(RenderingInterpolationType.values());
            this.setToolTipText("Select the interpolation used to draw images on the screen");
            this.revert();
        }

        /**
         * Shows the preferred type, as saved in the user preferences.
         */
        public void revert()
        {
            this.setSelectedItem(RenderingInterpolationType.getPreferredRenderingInterpolationType());
        }

        /**
         * Shows the default type.
         */
        public void setDefaults()
        {
            this.setSelectedItem(DEFAULT_RENDERING_INTERPOLATION_TYPE);
        }

        /**
         * Saves the type shown as the preferred type in the user preferences.
         */
        public void savePreferences()
        {
            RenderingInterpolationType.savePreferredRenderingInterpolationType((RenderingInterpolationType)this.getSelectedItem());
        }
    } // class ComboBox

}
