package com.velsavia.multisliceimage.roi;

import java.util.prefs.Preferences;

/**
 * How the shapes of several ROIs in a slice are combined into one region, for masking and statistics.
 */
public enum CombineMode
{
	XOR("XOR", "the parts covered by an odd number of ROIs"),
	UNION("Union", "the parts covered by any ROI"),
	INTERSECTION("Intersection", "the parts covered by every ROI");

	private final String label;
	private final String description;

	private CombineMode(final String label, final String description)
	{
		this.label = label;
		this.description = description;
	}

	@Override
	public String toString()
	{
		return this.label;
	}

	/**
	 * A panel for choosing the ROI combination mode.
	 */
	@SuppressWarnings("serial")
	public static class Panel extends ModeRadioPanel<CombineMode>
	{
		/**
		 * Constructs a new panel, selecting the mode saved in the preferences.
		 *
		 * @param prefs the preferences node from which to read the saved mode.
		 * @param defaultCombineMode the mode selected when none is saved, and by {@link #setDefaults()}.
		 */
		public Panel(final Preferences prefs, final CombineMode defaultCombineMode)
		{
			super(prefs, CombineMode.class, defaultCombineMode, "combineMode", "ROI combination",
			      combineMode -> "Combine the ROIs into " + combineMode.description);
		}

		/**
		 * Gets the currently chosen combination mode.
		 *
		 * @return the combination mode.
		 */
		public CombineMode getCombineMode()
		{
			return this.getMode();
		}

		/**
		 * Sets the currently chosen combination mode.
		 *
		 * @param combineMode the combination mode.
		 */
		public void setCombineMode(final CombineMode combineMode)
		{
			this.setMode(combineMode);
		}
	}
}
