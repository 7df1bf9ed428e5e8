package com.velsavia.apps.convert;

import com.velsavia.dicom.db.DbManager;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JOptionPane;

/**
 * Called by the StorageServer service to edit the database port number.
 */
final class EditDatabasePortAction
	implements ActionListener
{
	/** Reference to the owner StorageServerFrame. */
	final StorageServerFrame owner;

	/** Constructor. */
	EditDatabasePortAction(final StorageServerFrame owner)
	{
		this.owner = owner;
	}

	@Override
	/** Prompt user for a new database port number. */
	public void actionPerformed(final ActionEvent e)
	{
		final String newPortNumberString = JOptionPane.showInputDialog(this.owner,
																	   "Enter a new database port number:");
		if (newPortNumberString != null)
		{
			int newPortNumber;
			try
			{
				// Non-integer text falls through to the NumberFormatException handler.
				newPortNumber = Integer.parseInt(newPortNumberString);
				// Only values in the TCP port range 1..65535 are accepted here.
				if (newPortNumber >= 1 && newPortNumber <= 65535)
				{
					this.owner.databasePort = newPortNumber;
					this.owner.databasePortLabel.setText(Integer.toString(this.owner.databasePort));
					// DbManager gets the new port before the restart, so a restarted server
					// connects on it.
					DbManager.setPort(this.owner.databasePort);
					this.owner.restartIfRunning();
					this.owner.showStatus("database port number set to " + this.owner.databasePort);
				}
				else
					this.owner.showError(Integer.toString(newPortNumber) + " is an invalid port number - should be between 1 and 65535");
			}
			catch (NumberFormatException ex)
			{
				this.owner.showError("\"" + newPortNumberString + "\" is an invalid port number - should be an integer");
			}
		}
		else
			this.owner.showStatus("cancelled");

	} // actionPerformed()
} // EditDatabasePortAction
