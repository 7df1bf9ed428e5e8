/*
 * When the T2 file selection changes, drops the cached T2 image and result and re-synthesises, so
 * getT2Image reads it anew and co-registers it if checked.
 */
package com.velsavia.apps.synthetic;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class T2ImageChangeListener implements ChangeListener
{
	final ImageSynthesisFrame frame;

	T2ImageChangeListener(ImageSynthesisFrame frame)
	{
		this.frame = frame;
	}

	@Override
	public void stateChanged(ChangeEvent event)
	{
		this.frame.t2Image = null;
		this.frame.synthesisResult = null;
		this.frame.synthesise(true);
	}

}
