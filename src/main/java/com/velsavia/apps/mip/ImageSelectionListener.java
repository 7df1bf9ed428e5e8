package com.velsavia.apps.mip;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A listener to run when an image is selected.
 * Starts loading the newly selected image.
 */
class ImageSelectionListener implements ChangeListener
{
	final MipFrame frame;

	ImageSelectionListener(MipFrame frame)
	{
		this.frame = frame;
	}

	@Override
	public void stateChanged(ChangeEvent e)
	{
		// Any failure, including an unset or invalid image, is shown as an error dialog rather
		// than passed on.
		try
		{
			this.frame.startLoad(this.frame.imageSelectionPanel.getReadableImage());
		}
		catch (Throwable t)
		{
			this.frame.showError(t.getMessage());
		}
	} // stateChanged()

} // class ImageSelectionListener
