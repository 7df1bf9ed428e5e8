package com.velsavia.apps.perfusion;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Keeps the number of automatic AIF pixels no greater than the number of candidate pixels: when
 * one spinner passes the other, the other follows it.
 */
class SpinnerChangeListener implements ChangeListener
{
	private final AifSelectionPanel panel;

	SpinnerChangeListener(final AifSelectionPanel panel)
	{
		this.panel = panel;
	}

	@Override
	public void stateChanged(final ChangeEvent event)
	{
		final int candidates = (Integer) this.panel.candidatePixelsSpinner.getValue();
		final int pixels = (Integer) this.panel.pixelsSpinner.getValue();
		if (pixels > candidates)
		{
			if (event.getSource() == this.panel.candidatePixelsSpinner)
				this.panel.pixelsSpinner.setValue(candidates);
			else
				this.panel.candidatePixelsSpinner.setValue(pixels);
		}
	}
}
