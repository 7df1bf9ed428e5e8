package com.velsavia.apps.mip;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * A class that listens for when the depth cue state is changed and transfers those changes to the mip image.
 */
class DepthCueListener implements ActionListener
{
	/**
	 * Each toggle of the box re-applies the depth-cue setting and stores it.
	 */
	final MipFrame frame;
	DepthCueListener(MipFrame frame) { this.frame = frame; }
	@Override
	public void actionPerformed(ActionEvent e) { this.frame.applyDepthCued(); }
}
