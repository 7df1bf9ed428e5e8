package com.velsavia.multisliceimage.roi;

import javax.swing.JTextField;

/**
 * A dialog in which the user types the end points of a new Line ROI.
 */
@SuppressWarnings("serial")
class LineROICreateDialog extends ROICreateDialog
{
	private final JTextField x1Field = this.addField("Start X (mm):", "0.0");
	private final JTextField y1Field = this.addField("Start Y (mm):", "0.0");
	private final JTextField x2Field = this.addField("End X (mm):", "10.0");
	private final JTextField y2Field = this.addField("End Y (mm):", "0.0");

	/**
	 * Constructs a new dialog.
	 *
	 * @param frame the frame to which created Line ROIs are added.
	 */
	LineROICreateDialog(final CanAddROIToFrame frame)
	{
		super(frame, "Create Line ROI");
	}

	@Override
	ROI createROI()
		throws ROIException
	{
		return new LineROI(getValue(this.x1Field, "start X position"), getValue(this.y1Field, "start Y position"),
		                   getValue(this.x2Field, "end X position"), getValue(this.y2Field, "end Y position"));
	}
}
