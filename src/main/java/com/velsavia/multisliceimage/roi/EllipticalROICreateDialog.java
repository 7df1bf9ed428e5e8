package com.velsavia.multisliceimage.roi;

import javax.swing.JTextField;

/**
 * A dialog in which the user types the centre, semi-axes and angle of a new Elliptical ROI.
 */
@SuppressWarnings("serial")
class EllipticalROICreateDialog extends ROICreateDialog
{
	private final JTextField xField = this.addField("Centre X (mm):", "0.0");
	private final JTextField yField = this.addField("Centre Y (mm):", "0.0");
	private final JTextField aField = this.addField("Semi-axis a (mm):", "5.0");
	private final JTextField bField = this.addField("Semi-axis b (mm):", "5.0");
	private final JTextField thetaField = this.addField("Angle (degrees):", "0.0");

	/**
	 * Constructs a new dialog.
	 *
	 * @param frame the frame to which created Elliptical ROIs are added.
	 */
	EllipticalROICreateDialog(final CanAddROIToFrame frame)
	{
		super(frame, "Create Elliptical ROI");
	}

	@Override
	ROI createROI()
		throws ROIException
	{
		return new EllipticalROI(getValue(this.xField, "centre X position"), getValue(this.yField, "centre Y position"),
		                         getValue(this.aField, "a semi-axis"), getValue(this.bField, "b semi-axis"),
		                         Math.toRadians(getValue(this.thetaField, "angle")), ROIState.NORMAL);
	}
}
