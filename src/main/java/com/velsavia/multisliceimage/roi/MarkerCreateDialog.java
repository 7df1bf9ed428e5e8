package com.velsavia.multisliceimage.roi;

import javax.swing.JTextField;

/**
 * A dialog in which the user types the position of a new Marker.
 */
@SuppressWarnings("serial")
class MarkerCreateDialog extends ROICreateDialog
{
	private final JTextField xField = this.addField("X (mm):", "0.0");
	private final JTextField yField = this.addField("Y (mm):", "0.0");

	/**
	 * Constructs a new dialog.
	 *
	 * @param frame the frame to which created Markers are added.
	 */
	MarkerCreateDialog(final CanAddROIToFrame frame)
	{
		super(frame, "Create Marker");
	}

	@Override
	ROI createROI()
		throws ROIException
	{
		return new Marker(getValue(this.xField, "X position"), getValue(this.yField, "Y position"));
	}
}
