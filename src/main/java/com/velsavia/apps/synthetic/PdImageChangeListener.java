/*
 * When the PD file selection changes, drops the cached PD image, its intensity maximum and the
 * result, then re-synthesises, which re-reads PD and recomputes the maximum.
 */
package com.velsavia.apps.synthetic;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class PdImageChangeListener implements ChangeListener
{
	final ImageSynthesisFrame frame;

	PdImageChangeListener(ImageSynthesisFrame frame)
	{
		this.frame = frame;
	}

	@Override
	public void stateChanged(ChangeEvent event)
	{
		this.frame.pdImage = null;
		this.frame.maxAbsIntensity = null;
		this.frame.synthesisResult = null;
		this.frame.synthesise(true);
	}
}
