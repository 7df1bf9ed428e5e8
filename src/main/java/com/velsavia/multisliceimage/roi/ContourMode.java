package com.velsavia.multisliceimage.roi;

import javax.swing.JComboBox;

/**
 * How the intensity level of a contour ROI is chosen.
 */
public enum ContourMode
{
	/**
	 * The level is taken from nearby candidate points of high gradient.
	 */
	EDGE_SEEKING("Edge-seeking"),

	/**
	 * The level is the mean of the corner intensities of the pixel under the mouse.
	 */
	UNDER_MOUSE("Intensity under mouse"),

	/**
	 * The level is the given threshold.
	 */
	FIXED("Fixed level"),

	/**
	 * The level is the given threshold below the intensity under the mouse.
	 */
	MOUSE_MINUS_DELTA("Mouse intensity minus level"),

	/**
	 * The level is the given threshold above the intensity under the mouse.
	 */
	MOUSE_PLUS_DELTA("Mouse intensity plus level");

	private final String label;

	private ContourMode(final String label)
	{
		this.label = label;
	}

	@Override
	public String toString()
	{
		return this.label;
	}

	/**
	 * A combo box for choosing the contour mode.
	 */
	@SuppressWarnings("serial")
	public static class ComboBox extends JComboBox<ContourMode>
	{
		/**
		 * Constructs a combo box holding every contour mode, with the first selected.
		 */
		public ComboBox()
		{
			super(ContourMode.values());
			this.setToolTipText("Set the way the contour level is chosen");
		}

		/**
		 * Gets the chosen contour mode.
		 *
		 * @return the contour mode.
		 */
		public ContourMode getContourMode()
		{
			return (ContourMode) this.getSelectedItem();
		}
	}
}
