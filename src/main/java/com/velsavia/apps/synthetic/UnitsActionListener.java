package com.velsavia.apps.synthetic;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class UnitsActionListener implements ActionListener
{
	final ImageSynthesisFrame frame;

	UnitsActionListener(ImageSynthesisFrame frame)
	{
		this.frame = frame;
	}

	/**
	 * No cached image is cleared; the same inputs are only re-synthesised under the new units
	 * setting.
	 */
	public void actionPerformed(ActionEvent event)
	{
		// recalculate the synthesised images in the new units
		this.frame.synthesise(true);
	}

}

// class UnitsActionListener
