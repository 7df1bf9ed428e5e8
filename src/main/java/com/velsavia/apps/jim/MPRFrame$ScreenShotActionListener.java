/*
 * Handles the Screen shot menu item by having the frame save a picture of its split pane of
 * panels.
 */
package com.velsavia.apps.jim;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class MPRFrame$ScreenShotActionListener implements ActionListener
{
	final MPRFrame frame;

	MPRFrame$ScreenShotActionListener(MPRFrame frame)
	{
		this.frame = frame;
	}

	@Override
	public void actionPerformed(ActionEvent e)
	{
		frame.saveScreenShot();
	}
}
