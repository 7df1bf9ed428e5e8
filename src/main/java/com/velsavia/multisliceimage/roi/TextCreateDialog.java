package com.velsavia.multisliceimage.roi;

import javax.swing.JTextField;

/**
 * A dialog in which the user types the position and the text of a new Text ROI.
 */
@SuppressWarnings("serial")
class TextCreateDialog extends ROICreateDialog
{
	private final JTextField xField = this.addField("X (mm):", "0.0");
	private final JTextField yField = this.addField("Y (mm):", "0.0");
	private final JTextField textField = this.addField("Text:", "");

	/**
	 * Constructs a new dialog.
	 *
	 * @param frame the frame to which created Text ROIs are added.
	 */
	TextCreateDialog(final CanAddROIToFrame frame)
	{
		super(frame, "Create Text");
	}

	@Override
	ROI createROI()
		throws ROIException
	{
		final Text text = new Text(getValue(this.xField, "X position"), getValue(this.yField, "Y position"));
		text.setAnnotation(this.textField.getText());
		return text;
	}
}
