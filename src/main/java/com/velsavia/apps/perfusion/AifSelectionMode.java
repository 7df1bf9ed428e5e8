package com.velsavia.apps.perfusion;

import com.velsavia.util.InvalidArgumentException;

/**
 * Enumeration defining the supported modes for AIF selection.
 */
@SuppressWarnings("WeakerAccess")
enum AifSelectionMode
{
	/**
	 * Labels are returned by toString(), saved under autoAifModeKey and matched by fromString()
	 * ignoring case. Changing a label stops saved preferences from matching.
	 */
	MANUAL("manual"),
	PREDEFINED("predefined"),
	AUTOMATIC("automatic");

	private final String label;

	// persistent preferences
	/** The key for AIF selection mode persistent preferences. */
	final static String autoAifModeKey = "AIFSelectionMode";
	/** The key for "show AIF" persistent preferences. */
	final static String showAifKey = "showAIF";
	/** The key for the number of candidate pixels for the automatic AIF selection. */
	final static String autoAifCandidatePixelsKey = "autoAIFNCandidatePixels";
	/** The key for the number of pixels for the automatic AIF selection. */
	final static String autoAifPixelsKey = "autoAIFNPixels";
	/** The key for writing pixels found by automatic AIF selection to an ROI file. */
	static String writeAutoAifRoisKey = "writeAutoAIFROIs";

	/**
	 * Used when no mode has been saved, or when the saved string matches no label.
	 */
	final static AifSelectionMode defaultMode = AifSelectionMode.MANUAL;
	static private final boolean enabled = true;
	final static int defaultCandidatePixels = 500;
	final static int defaultPixels = 20;
	final static boolean defaultWriteRois = false;
	/**
	 * Upper bounds for the spinners, boxed because SpinnerNumberModel takes Comparable limits. The
	 * lower bound is 1.
	 */
	final static Integer maxCandidatePixels = 2000;
	final static Integer maxPixels = 50;

	/**
	 * Finds a matching AifSelectionMode for the given string.
	 *
	 * @param str the string to match.
	 * @return a matching AifSelectionMode.
	 * @throws InvalidArgumentException if no matching AifSelectionMode is known for the given string.
	 */
	public static AifSelectionMode fromString(final String str)
		throws InvalidArgumentException
	{
		// A null str throws NullPointerException. A string matching no label throws
		// InvalidArgumentException.
		for (AifSelectionMode mode : values())
		{
			if (str.equalsIgnoreCase(mode.toString()))
				return mode;
		}
		throw new InvalidArgumentException("unknown AIF Selction Mode\"" + str + "\"");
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
	private AifSelectionMode(final String label)
	{
		this.label = label;
	} // constructor

} // class AifSelectionMode
