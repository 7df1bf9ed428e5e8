package com.velsavia.image;

import java.util.prefs.Preferences;

/**
 * Enumeration of the ways of sub-sampling an image, where resampling needs fewer pixels than the
 * input has.
 */
public enum SubSampleType
{
    /**
     * Sub-sampling without averaging (nearest-neighbour).
     */
    NN("Without averaging"),

    /**
     * Sub-sampling by averaging the pixels that fall into each output pixel.
     */
    BY_AVERAGING("By averaging"),

    /**
     * Sub-sampling by low-pass filtered sinc interpolation.
     */
    LPF("Low-pass filtered");

    /**
     * The preference name for saving the preferred sub-sampling type.
     */
    private static final String PREFERENCE_NAME = "subSampleType";

    /**
     * A String representation of an instance.
     */
    private final String subSampleTypeString;

    /**
     * Private constructor for this enum class.
     * @param subSampleTypeString          a String representation of this enum value.
     */
    private SubSampleType(final String subSampleTypeString)
    {
        this.subSampleTypeString = subSampleTypeString;
    }

    /**
     * Saves the preferred sub-sampling type to the user preferences.
     * @param prefs        the preferences to use.
     * @param type         the preferred sub-sampling type.
     */
    public static void savePreferredSubSampleType(final Preferences prefs, final SubSampleType type)
    {
    	prefs.put(SubSampleType.PREFERENCE_NAME, type.toString());
    } // end savePreferredSubSampleType()

    /**
     * Gets a String representation of this sub-sampling type.
     * @return a String representation of this sub-sampling type.
     */
    @Override
    public String toString()
    {
        return this.subSampleTypeString;
    }

}
