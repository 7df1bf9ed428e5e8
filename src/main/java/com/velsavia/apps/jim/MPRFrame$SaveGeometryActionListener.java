/*
 * Saves the MPR frame's geometry when the action fires, but only once its main display holds an
 * image.
 */
package com.velsavia.apps.jim;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class MPRFrame$SaveGeometryActionListener implements ActionListener
{
	final MPRFrame frame;

	MPRFrame$SaveGeometryActionListener(MPRFrame frame)
	{
		this.frame = frame;
	}

	@Override
	public void actionPerformed(ActionEvent e)
	{
		// With no image loaded, the action does nothing.
		if (frame.mainDisplay.getViewableImage() != null)
			frame.saveGeometry();
	}
}
