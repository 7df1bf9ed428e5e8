/*
 * On a co-register toggle, clears the cached T1, T2 and result so synthesise re-reads both images,
 * registering them to PD when the box is now checked.
 */
package com.velsavia.apps.synthetic;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class CoRegisterActionListener implements ActionListener
{
	final ImageSynthesisFrame frame;

	CoRegisterActionListener(ImageSynthesisFrame frame)
	{
		this.frame = frame;
	}

	public void actionPerformed(ActionEvent event)
	{
		// reset images so they will be registered
		this.frame.t1Image = null;
		this.frame.t2Image = null;
		// re-synthesise
		this.frame.synthesisResult = null;
		this.frame.synthesise(true);
	}

}
