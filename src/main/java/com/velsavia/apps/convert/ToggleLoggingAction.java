package com.velsavia.apps.convert;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Called by the StorageServer service to toggle logging status.
 */
final class ToggleLoggingAction
	implements ActionListener
{
	/** Reference to the owner StorageServerFrame. */
	final StorageServerFrame owner;

	/** Constructor. */
	ToggleLoggingAction(final StorageServerFrame owner)
	{
		this.owner = owner;
	}

	@Override
	/** Toggles logging. */
	public void actionPerformed(final ActionEvent e)
	{
		// The flag flips before restartIfRunning, so a restarted server sees the new logging
		// state.
		this.owner.loggingEnabled = !this.owner.loggingEnabled;
		this.owner.loggingLabel.setText(this.owner.loggingEnabled ? "Enabled" : "Disabled");
		this.owner.restartIfRunning();
		this.owner.showStatus("logging " + (this.owner.loggingEnabled ? "enabled" : "disabled"));
	}

} // ToggleLoggingAction
