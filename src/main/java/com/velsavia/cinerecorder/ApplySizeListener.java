package com.velsavia.cinerecorder;

import com.velsavia.geom3d.ImageDisplayFrame3D;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * A listener for the Set Size button.
 */
class ApplySizeListener implements ActionListener
{
	final ImageDisplayFrame3D display;
	final VideoSizePanel panel;

	/**
	 * Constructor.
	 *
	 * @param panel   the VideoSizePanel to which we listen.
	 * @param display the 3D display to be resized.
	 */
	ApplySizeListener(final VideoSizePanel panel, final ImageDisplayFrame3D display)
	{
		this.panel = panel;
		this.display = display;
	}

	/**
	 * Invoked when an action occurs.
	 *
	 * @param e the ActionEvent.
	 */
	public void actionPerformed(ActionEvent e)
	{
		VideoSize videoSize = this.panel.getSelectedSize();
		this.display.setCanvasSize(videoSize.width, videoSize.height);
	}
}
