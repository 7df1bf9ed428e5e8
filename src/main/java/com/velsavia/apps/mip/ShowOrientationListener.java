package com.velsavia.apps.mip;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * A class to listen for when the show orientation state is changed, and transfers
 * those changes to the mip image.
 */
class ShowOrientationListener implements ActionListener
{
	/**
	 * Each toggle updates the orientation glyph on the MIP and stores the new state.
	 */
	final MipFrame frame;
	ShowOrientationListener(MipFrame frame) { this.frame = frame; }
	@Override
	public void actionPerformed(ActionEvent e) { this.frame.applyShowOrientation(); }
}
