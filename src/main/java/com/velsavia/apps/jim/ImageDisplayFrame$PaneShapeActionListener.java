package com.velsavia.apps.jim;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Sets the pane aspect ratio of a frame, and of all linked frames of a master frame.
 */
final class ImageDisplayFrame$PaneShapeActionListener implements ActionListener
{
	private final PaneAspectRatio ratio;

	ImageDisplayFrame$PaneShapeActionListener(ImageDisplayFrame theFrame,
								PaneAspectRatio ratio)
	{
		frame = theFrame;
		this.ratio = ratio;
	}

	@Override
	public void actionPerformed(ActionEvent e)
	{
		// This frame always changes shape. The loop below only runs for a master frame while the
		// Main frames are linked.
		frame.setPaneAspectRatio(this.ratio);
		// if linked, then set this for all frames of the master frame
		if (frame instanceof MasterMainDisplayFrame &&
			LinkState$LinkStateButton$Main.getSharedState().isLinked())
		{
			// Every frame of the master receives the same ratio.
			MasterMainDisplayFrame mFrame = (MasterMainDisplayFrame) frame;
			for (MainDisplayFrame f : mFrame.frames)
			{
				f.setPaneAspectRatio(ratio);
			}
		}
	}

	final ImageDisplayFrame frame;

}
