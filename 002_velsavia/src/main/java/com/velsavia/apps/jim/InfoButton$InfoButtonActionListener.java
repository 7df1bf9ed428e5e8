/*
 * Sends the current image's name and description to the display frame's info viewer when pressed,
 * adding time offset and slice index if the viewer is a MainInfoViewerFrame and the image has a
 * non-null slice index; with no current image the viewer is cleared.
 */
package com.velsavia.apps.jim;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * The ActionListener for the button.
 */
final class InfoButton$InfoButtonActionListener implements ActionListener
{
	private final ImageDisplayFrame displayFrame;

	InfoButton$InfoButtonActionListener(ImageDisplayFrame displayFrame) {
		this.displayFrame = displayFrame;
	}

	@Override
	public void actionPerformed(final ActionEvent e)
	{
		// Does nothing when either the frame or its info viewer is null.
		if (this.displayFrame != null && this.displayFrame.infoViewer != null)
		{
			final ViewableImage thisImage = this.displayFrame.getViewableImage();
			if (thisImage != null)
			{	
				// Busy cursors stay on until the finally block restores them, which also runs on
				// the early returns below.
				this.displayFrame.busyCursors();
				try {
					String name = thisImage.getName();
					String description = thisImage.getDescription();
					if (this.displayFrame.infoViewer instanceof MainInfoViewerFrame) {
						MainInfoViewerFrame theFrame = (MainInfoViewerFrame)this.displayFrame.infoViewer;
						Object orientation = null;
						Object theImage = null;
						if (thisImage.hasSliceIndex()) {
							Integer sliceIdx = thisImage.getSliceIndex();
							if (sliceIdx != null) {
								theFrame.showInfo(name, description, thisImage.getTimeOffset(), sliceIdx);
								return;
							}
						}
						// Used when the image has no slice index or it is null.
						this.displayFrame.infoViewer.showInfo(name, description);
						return;

					}
					this.displayFrame.infoViewer.showInfo(name, description);
				} finally {
					this.displayFrame.readyCursors();
				}
			}
			else
				this.displayFrame.infoViewer.clearInfo();
		}
		
	} // actionPerformed()
	
} // class InfoButtonActionListener
