package com.velsavia.apps.mip;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * A class to listen for when the reverse slices state is changed, and transfers
 * those changes to the mip image.
 */
class ReverseSlicesListener implements ActionListener
{
	/**
	 * Each toggle re-applies slice order, which may also untick and disable the orientation box.
	 */
	final MipFrame frame;
	ReverseSlicesListener(MipFrame frame) { this.frame = frame; }
	@Override
	public void actionPerformed(ActionEvent e) { this.frame.applyReverseSlices(); }
}
