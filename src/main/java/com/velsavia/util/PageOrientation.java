package com.velsavia.util;

/**
 * Defines the available page orientations.
 *
 */
public enum PageOrientation
{
	/**
	 * Landscape mode.
	 */
	LANDSCAPE("Landscape"),

	/**
	 * Portrait mode.
	 */
	PORTRAIT("Portrait");

	// The default page orientation
	public static final PageOrientation DEFAULT_ORIENT = PageOrientation.PORTRAIT;

	// Human-readable description
	private String description;

	/**
	 * Constructor.
	 *
	 * @param description the human-readable description.
	 */
	PageOrientation(String description)
	{
		// The description is also the stored preference value. Renaming it makes saved preferences
		// fall back to PORTRAIT.
		this.description = description;
	}

	/**
	 * Gets a PageOrientation instance for a supplied string.
	 *
	 * @param desc the string description to convert.
	 * @return the page orientation with the supplied description: if none matches, the default orientation.
	 */
	public static PageOrientation getInstance(String desc)
	{
		for (PageOrientation pageOrient : PageOrientation.values())
		{
			// Matches the description, not the constant name, ignoring case. No match returns
			// PORTRAIT.
			if (desc.equalsIgnoreCase(pageOrient.toString()))
				return pageOrient;
		}

		return DEFAULT_ORIENT;
	} // public static PageOrientation getInstance(final String desc)

	/**
	 * Gets the human-readable description for the page orientation.
	 * @return the human-readable description.
	 */
	public String toString()
	{
		return this.description;
	}

}
