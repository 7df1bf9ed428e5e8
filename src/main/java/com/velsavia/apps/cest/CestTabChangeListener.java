package com.velsavia.apps.cest;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Update controls for selected panel when a new tab is selected.
 */
class CestTabChangeListener implements ChangeListener
{
	final CestAnalysisFrame owner;

	CestTabChangeListener(final CestAnalysisFrame owner)
	{
		this.owner = owner;
	}

	@Override
	public void stateChanged(final ChangeEvent ignored)
	{
		// Called on every tab switch so that the shared inputs are enabled or disabled to suit the
		// newly selected analysis.
		this.owner.updateControlsEnabled();
	}

}
