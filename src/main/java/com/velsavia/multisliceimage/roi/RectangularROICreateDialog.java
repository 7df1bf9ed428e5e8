package com.velsavia.multisliceimage.roi;

import javax.swing.JTextField;

/**
 * A dialog in which the user types the position and size of a new Rectangular ROI.
 */
@SuppressWarnings("serial")
class RectangularROICreateDialog extends ROICreateDialog
{
	private final JTextField xField = this.addField("Left X (mm):", "0.0");
	private final JTextField yField = this.addField("Top Y (mm):", "0.0");
	private final JTextField widthField = this.addField("Width (mm):", "10.0");
	private final JTextField heightField = this.addField("Height (mm):", "10.0");

	/**
	 * Constructs a new dialog.
	 *
	 * @param frame the frame to which created Rectangular ROIs are added.
	 */
	RectangularROICreateDialog(final CanAddROIToFrame frame)
	{
		super(frame, "Create Rectangular ROI");
	}

	@Override
	ROI createROI()
		throws ROIException
	{
		return new RectangularROI(getValue(this.xField, "X position"), getValue(this.yField, "Y position"),
		                          getValue(this.widthField, "width"), getValue(this.heightField, "height"));
	}
}
