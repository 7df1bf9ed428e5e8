package com.velsavia.apps.perfusion;

import com.velsavia.util.InvalidArgumentException;

/**
 * Enumeration defining the supported analysis types.
 */
@SuppressWarnings("WeakerAccess")
enum AnalysisType
{
	/**
	 * Labels are returned by toString(), stored under analysisTypeKey and matched by fromString()
	 * ignoring case. Renaming a label stops saved values from matching.
	 */
	PIXEL_BY_PIXEL("Pixel-by-pixel"),
	ROI("ROI");

	final static String analysisTypeKey = "analysisType";
	final static AnalysisType defaultType = PIXEL_BY_PIXEL;

	private final String label;

	/**
	 * Finds a matching AnalysisType for the given string.
	 *
	 * @param str the string to match.
	 * @return a matching AnalysisType.
	 * @throws InvalidArgumentException if no matching AnalysisType is known for the given string.
	 */
	public static AnalysisType fromString(final String str) throws InvalidArgumentException
	{
		// A null str throws NullPointerException. A string matching no label throws
		// InvalidArgumentException.
		for (AnalysisType type : values())
		{
			if (str.equalsIgnoreCase(type.toString()))
				return type;
		}
		throw new InvalidArgumentException("unknown analysis type \"" + str + "\"");
	} // fromString()


	/**
	 * Getter for the label.
	 *
	 * @return the label.
	 */
	@Override
	public String toString()
	{
		return this.label;
	} // toString()

	/** Hidden constructor. */
	private AnalysisType(final String label)
	{
		this.label = label;
	} // constructor

} // enum AnalysisType
