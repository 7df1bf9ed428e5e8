/*
 * Handles the Reset button: asks the shown image to update its MPR cuboid, then refreshes the ROI
 * toolkit and MPR view.
 */
package com.velsavia.apps.jim;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class MPRFrame$ResetActionListener implements ActionListener
{
	final MPRFrame frame;

	MPRFrame$ResetActionListener(MPRFrame frame)
	{
		this.frame = frame;
	}

	@Override
	public void actionPerformed(ActionEvent e)
	{
		ViewableImage image = frame.mainDisplay.getViewableImage();
		// With no image loaded, a click does nothing.
		if (image != null)
		{
			image.updateMPRCuboid();
			frame.mainDisplay.refreshRoiToolkitState();
			frame.mainDisplay.refreshMprView();
		}
	}
}
