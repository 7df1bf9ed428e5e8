package com.velsavia.apps.jim;

import com.velsavia.image.ReadableImage;

/**
 * The dialog class used to display scratch images.
 */
class ScratchImageDisplayDialog extends MinimalImageDisplayDialog
{
	/**
	 * Creates a scratch image display dialog.
	 *
	 * @param parentFrame the <code>ImageDisplayFrame</code> to which this dialog is an auxiliary dialog.
	 * @param image       the image to display in this dialog initially.
	 */
	ScratchImageDisplayDialog(final ImageDisplayFrame parentFrame,
							  final ReadableImage image)
	{
		// Call the superclass constructor
		super(parentFrame, image);
		// The title distinguishes this dialog from the reference image dialog.
		this.setTitle("Scratch Image");
	} // end of constructor taking image and display frame

	/**
	 * Display a message in the status box.
	 */
	@Override
	public synchronized void showStatus(final String message)
	{
		// The "Scratch: " prefix separates these messages from the reference dialog's "Ref: "
		// ones. A null message clears the field.
		if (message != null)
			this.statusField.setText("Scratch: " + message);
		else
			this.statusField.setText("");
	} // showStatus()

} // class ScratchImageDisplayDialog
