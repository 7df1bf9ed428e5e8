package com.velsavia.apps.jim;

import com.velsavia.util.ComponentUtils;

import javax.swing.JButton;

/**
 * An "Info" button for displaying the image header and any other relevant information.
 */
class InfoButton extends JButton
{
	/**
	 * Constructor.
	 * <p>
	 * @param displayFrame the frame whose current image information is shown when the Info button is pressed.
	 */
	InfoButton(ImageDisplayFrame displayFrame)
	{
		super("Info");
		this.setMargin(ComponentUtils.NULL_INSETS);
		this.setToolTipText("Show information about this image");
		// The listener keeps this frame; a null frame is accepted and makes the button do nothing
		// when pressed.
		this.addActionListener(new InfoButton$InfoButtonActionListener(displayFrame));

	} // constructor

}
