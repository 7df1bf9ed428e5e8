package com.velsavia.apps.qfat;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Keeps the T<sub>2</sub>* search range of a QFatFrame ordered: when one spinner passes the
 * other, the other follows it.
 */
class SearchRangeListener implements ChangeListener
{
	private final QFatFrame frame;

	SearchRangeListener(final QFatFrame frame)
	{
		this.frame = frame;
	}

	@Override
	public void stateChanged(final ChangeEvent event)
	{
		final int min = (Integer) this.frame.t2MinSpinner.getValue();
		final int max = (Integer) this.frame.t2MaxSpinner.getValue();
		if (min > max)
		{
			if (event.getSource() == this.frame.t2MinSpinner)
				this.frame.t2MaxSpinner.setValue(min);
			else
				this.frame.t2MinSpinner.setValue(max);
		}
	}
}
