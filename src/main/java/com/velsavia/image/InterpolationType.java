package com.velsavia.image;

import com.velsavia.util.InvalidArgumentException;

import java.util.prefs.Preferences;

/**
 * Enumeration of interpolation types.
 */
public enum InterpolationType
{
    /**
     * Nearest neighbour interpolation.
     */
    NEAREST_NEIGHBOUR("Nearest neighbour", "nn"),
    
    /**
     * Linear interpolation.
     */
    LINEAR("Linear", "linear"),
    
    /**
     * Sinc interpolation.
     */
    SINC("Sinc", "sinc"),
    
    /**
     * Sinc interpolation in-plane, linear through plane.
     */
    SINC_IN_PLANE_LINEAR_OTHERWISE("Sinc in-plane, linear otherwise", "sinc-linear"),
    
    /**
     * Spline interpolation.
     */
    SPLINE("Spline", "spline");

    /**
     * The preference name for saving the preferred interpolation type.
     */
    private static final String PREFERENCE_NAME = "interpolationType";
    
    /**
     * A String representation of an instance.
     */
    private final String interpolationTypeString;
    
    /**
     * A short String representation of an instance.
     */
    private final String interpolationTypeShortString;
    
    /**
     * Private constructor for this enum class.
     * @param interpolationTypeString          a String representation of this enum value.
     * @param interpolationTypeShortString     a short String representation of this enum value.
     */
    private InterpolationType(final String interpolationTypeString, final String interpolationTypeShortString)
    {
        this.interpolationTypeString = interpolationTypeString;
        this.interpolationTypeShortString = interpolationTypeShortString;
    }
    
    /**
     * Gets the preferred interpolation type from the user preferences.
     * @param prefs        the preferences to use.
     * @param dflt         an interpolation type to use as the default, if the preference does not exist or an error occurs.
     * @return             the preferred interpolation type from the user preferences, or the default if it does not exist.
     */
    public static InterpolationType getPreferredInterpolationType(final Preferences prefs, final InterpolationType dflt)
    {
    	try
		{
			// The fallback is dflt's display text, which getInstance() maps back to dflt when the
			// key is absent. An unrecognised stored value also yields dflt; a null dflt throws
			// NullPointerException.
			return InterpolationType.getInstance(prefs.get(InterpolationType.PREFERENCE_NAME, dflt.toString()));
		}
		catch (InvalidArgumentException ex)
		{
			return dflt;
		}
    } // end getPreferredInterpolationType()
    
    /**
     * Saves the preferred interpolation type to the user preferences.
     * @param prefs        the preferences to use.
     * @param type         the preferred interpolation type.
     */
    public static void savePreferredInterpolationType(final Preferences prefs, final InterpolationType type)
    {
    	// Stores the display text, not name(). Changing a display string makes old saved values
    	// fall back to the default unless they match a short string.
    	prefs.put(InterpolationType.PREFERENCE_NAME, type.toString()); 
    } // end savePreferredInterpolationType()

    /**
     * Gets a short String representation of this Interpolation type.
     * @return a short String representation of this Interpolation type.
     */
    public String toShortString()
    {
        return this.interpolationTypeShortString;
    }
    
    /**
     * Gets a String representation of this Interpolation type.
     * @return a String representation of this Interpolation type.
     */
    @Override
    public String toString()
    {
        // Because this is overridden it differs from name(); it is also the form saved in
        // preferences.
        return this.interpolationTypeString;
    }
    
    /**
     * Gets an Interpolation type from a String representation. This will match
     * the full String representation or the short String representation.
     * @param s                    the String representation, extracted by the toString() or toShortString methods.
     * @return                     the Interpolation type corresponding to the argument.
     * @throws InvalidArgumentException if the argument String does not correspond to any of the Interpolation types.
     * @see InterpolationType#toString()
     * @see #toShortString()
     */
    public static final InterpolationType getInstance(final String s)
        throws InvalidArgumentException
    {
        // Matches either form ignoring case, in declaration order. All long and short strings must
        // stay distinct across constants or an earlier constant wins. A null s throws
        // NullPointerException.
        for (InterpolationType t : InterpolationType.values())
            if (   s.equalsIgnoreCase(t.interpolationTypeString)
                || s.equalsIgnoreCase(t.interpolationTypeShortString))
                return t;
        
        throw new InvalidArgumentException("cannot get Interpolation Type from string \"" + s + "\"");
    }
    
}
