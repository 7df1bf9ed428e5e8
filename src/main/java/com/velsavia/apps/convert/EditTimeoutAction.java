/*
 * Prompts for a new socket timeout in whole seconds and, if it is valid, stores it in the owner
 * frame and shows it in the timeout label. It then restarts the server if it is running and saves
 * the value through StorageServer.setTimeout.
 */
package com.velsavia.apps.convert;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JOptionPane;

/**
 * Invoked by the StorageServer service to edit the port timeout.
 */
final class EditTimeoutAction
	implements ActionListener
{
	/** Reference to the owner StorageServerFrame. */
	final StorageServerFrame owner;

	/** Constructor. */
	EditTimeoutAction(final StorageServerFrame owner)
	{
		this.owner = owner;
	}

	@Override
	/** Prompt user for a new timeout. */
	public void actionPerformed(final ActionEvent e)
	{
		final String newTimeoutString = JOptionPane.showInputDialog(this.owner,
																	"Enter a new Timeout (seconds):");
		// A null result means the dialog was cancelled.
		if (newTimeoutString != null)
		{
			int newTimeout;
			try
			{
				newTimeout = Integer.parseInt(newTimeoutString);
				// Only values of 1 or more are accepted. For example, "30" is stored, "0" or "-5"
				// give an error, and "abc" falls through to the NumberFormatException handler.
				if (newTimeout >= 1)
				{
					this.owner.timeout = newTimeout;
					this.owner.timeoutLabel.setText(Integer.toString(this.owner.timeout));
					this.owner.restartIfRunning();
					StorageServer.setTimeout(this.owner.timeout);
					this.owner.showStatus("timeout set to " + this.owner.timeout + " seconds");
				}
				else
					this.owner.showError(Integer.toString(newTimeout) + " is an invalid timeout - should be positive");
			}
			catch (NumberFormatException ex)
			{
				this.owner.showError("\"" + newTimeoutString + "\" is an invalid timeout - should be an integer");
			}
		}
		else
			this.owner.showStatus("cancelled");

	} // actionPerformed()

} // EditTimeoutAction
