package com.velsavia.image;

import java.util.prefs.Preferences;

/**
 * Enumerator for the complex modes which can be applied when displaying a complex MultiSliceImage, i.e. to construct a normal MultiSliceImage out of a ComplexImage.
 * <p>
 * For each mode:
 * <ul>
 *   <li> {@link #REAL Real Mode} extracts the real part of the complex pixel value;</li>
 *   <li> {@link #IMAGINARY Imaginary Mode} extracts the imaginary part of the complex pixel value;</li>
 *   <li> {@link #MAGNITUDE Magnitude Mode} extracts the magnitude of the complex pixel value;</li>
 *   <li> {@link #PHASE Phase Mode} extracts the phase (angle) of the complex pixel value.</li>
 * </ul>
 */
public enum ComplexMode
{
	/**
	 * Extract the real part of the complex pixel value.
	 */
	REAL("Real"),
	
	/**
	 * Extract the imaginary part of the complex pixel value.
	 */
	IMAGINARY("Imaginary"),
	
	/**
	 * Extract the magnitude of the complex pixel value.
	 */
	MAGNITUDE("Magnitude"),
	
	/**
	 * Extract the phase of the complex pixel value.
	 */
	PHASE("Phase");
	
	/**
	 * The default complex mode, set to MAGNITUDE Mode.
	 */
	public final static ComplexMode DEFAULT_COMPLEX_MODE = MAGNITUDE;
	
	/**
	 * Get the preferred ComplexMode to use when displaying a ComplexImage from the user's preferences.
	 * 
	 * @param preferences read the complex mode from these
	 * @return the ComplexMode to use
	 */
	public static ComplexMode getPreferredMode(final Preferences preferences)
	{
		// The default is returned when the preference is absent or its value matches no mode.
		ComplexMode complexMode = ComplexMode.DEFAULT_COMPLEX_MODE;
		String complexModeName =
			preferences.get(ComplexMode.COMPLEX_MODE_PREFERENCE_NAME,
							ComplexMode.DEFAULT_COMPLEX_MODE.toString());
    	// The stored text is compared with each display name from toString(), ignoring case. The
    	// names are distinct, so at most one mode can match even without a break.
    	for (ComplexMode cm : ComplexMode.values())
    		if (complexModeName.equalsIgnoreCase(cm.toString()))
    			complexMode = cm;
		return complexMode;
	} // getPreferredMode()
	
	/**
	 * The Preferences name for the complex mode.
	 */
	private final static String COMPLEX_MODE_PREFERENCE_NAME = "complexMode";
	
	/**
	 * Save user preference for the preferred complex mode to use when displaying a ComplexImage.
	 * @param complexMode the saved complex mode name
	 * @param preferences write the complex mode to these
	 */
	public static void savePreferences(final ComplexMode complexMode, final Preferences preferences)
	{
		// A null mode leaves any stored preference unchanged.
		if (complexMode != null)
		        preferences.put(COMPLEX_MODE_PREFERENCE_NAME, complexMode.toString());
	} // savePreferences()

    ////////////////////////////////////////////////////////////////////////

   /**
    * A String describing the Complex Mode.
    */
    private final String modeString;

	/**
	 * Instantiate a ComplexMode with the given description.
	 * @param modeString a short string describing the complex mode.
	 */
	ComplexMode(final String modeString) { this.modeString = modeString; }

    /**
     * Get an instance of a ComplexMode with the described mode, matched
     * case insensitively against the mode's name.
     *
     * @param hisString the case-insensitive name of the
     *		    Complex Mode.
     *
     * @return the instance of ComplexMode.
     * @throws IllegalArgumentException if hisString does not resolve to
     *	  one of the defined instances.
     */
    public static ComplexMode getInstance(final String hisString)
		    throws IllegalArgumentException
	{
		// A null hisString throws NullPointerException here rather than IllegalArgumentException.
		for (ComplexMode mode: ComplexMode.values())
		{
			if (hisString.equalsIgnoreCase(mode.modeString))
				return mode;
		}

		throw new IllegalArgumentException("illegal Complex Mode: " + hisString);
	}

	/**
	 * The display name is what savePreferences stores and what getPreferredMode and getInstance
	 * match against. Changing it would stop previously saved preferences from being recognised.
	 */
	@Override
	public String toString() { return this.modeString; }

} // enum ComplexMode
