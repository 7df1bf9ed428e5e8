package com.velsavia.multisliceimage.roi;

import com.velsavia.util.InvalidArgumentException;

import java.util.prefs.Preferences;

/**
 * How much of a pixel must lie inside the ROIs for the pixel to count as inside a hard mask.
 */
public enum MaskMode
{
	ANY("Any", "partly or wholly inside", Double.MIN_VALUE),
	HALF("Half", "at least half inside", 0.5);

	private final String label;
	private final String toolTip;
	private final double threshold;

	private MaskMode(final String label, final String toolTip, final double threshold)
	{
		this.label = label;
		this.toolTip = toolTip;
		this.threshold = threshold;
	}

	/**
	 * Gets the fraction of a pixel's area that must be inside the ROIs for the pixel to be inside the mask.
	 *
	 * @return the threshold fraction.
	 */
	public double threshold()
	{
		return this.threshold;
	}

	/**
	 * Gets a short description of the pixels that are inside the mask in this mode.
	 *
	 * @return the description, for use in tool-tips and help text.
	 */
	public String getToolTipString()
	{
		return this.toolTip;
	}

	/**
	 * Attempts to get an instance of this class from a text description.
	 * <p>
	 * The description string must be the name of the mask mode (and is not case-sensitive).
	 *
	 * @param descriptor the text description.
	 * @return the mask mode.
	 * @throws InvalidArgumentException if the mask mode could not be determined from the descriptor.
	 */
	public static MaskMode getInstance(final String descriptor) throws InvalidArgumentException
	{
		final MaskMode[] maskModes = MaskMode.values();
		for (MaskMode maskMode : maskModes)
		{
			if (maskMode.name().equalsIgnoreCase(descriptor))
				return maskMode;
		}
		StringBuilder builder = new StringBuilder("invalid mask mode descriptor \"" + descriptor + "\"; must be one of ");
		for (MaskMode maskMode : maskModes)
			builder.append("\"" + maskMode.name().toLowerCase() + "\" ");
		throw new InvalidArgumentException(builder.toString());
	}

	@Override
	public String toString()
	{
		return this.label;
	}

	/**
	 * A panel for choosing the mask mode.
	 */
	@SuppressWarnings("serial")
	public static class Panel extends ModeRadioPanel<MaskMode>
	{
		/**
		 * Constructs a new panel, selecting the mode saved in the preferences.
		 *
		 * @param prefs the preferences node from which to read the saved mode.
		 * @param defaultMaskMode the mode selected when none is saved, and by {@link #setDefaults()}.
		 */
		public Panel(final Preferences prefs, final MaskMode defaultMaskMode)
		{
			super(prefs, MaskMode.class, defaultMaskMode, "maskMode", "Mask mode",
			      maskMode -> "<html>Pixels that are " + maskMode.getToolTipString() +
			                  "<br>ROIs are inside the mask");
		}

		/**
		 * Gets the currently chosen mask mode.
		 *
		 * @return the mask mode.
		 */
		public MaskMode getMaskMode()
		{
			return this.getMode();
		}
	}
}
