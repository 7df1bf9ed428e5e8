package com.velsavia.apps.convert;

import com.velsavia.dicom.db.DbManager;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JOptionPane;

/**
 * Called by the StorageServer service to edit the database name.
 */
final class EditDatabaseNameAction
	implements ActionListener
{
	/** Reference to the owner StorageServerFrame. */
	final StorageServerFrame owner;

	/** Constructor. */
	EditDatabaseNameAction(final StorageServerFrame owner)
	{
		this.owner = owner;
	}

	@Override
	/** Prompt user for a new database name. */
	public void actionPerformed(final ActionEvent e)
	{
		final String newDbName = JOptionPane.showInputDialog(this.owner,
															 "Enter a new database name:");
		// A null result means the dialog was cancelled.
		if (newDbName != null)
		{
			// An empty name is rejected; any other text is accepted as entered.
			if (newDbName.length() == 0)
				this.owner.showError("invalid database name");
			else
			{
				this.owner.databaseName = newDbName;
				this.owner.databaseNameLabel.setText(this.owner.databaseName);
				// DbManager is updated before the restart, so a restarted server uses the new
				// name.
				DbManager.setDbName(this.owner.databaseName);
				this.owner.showStatus("database name set to " + this.owner.databaseName);
				this.owner.restartIfRunning();
			}
		}
		else
			this.owner.showStatus("cancelled");

	} // actionPerformed()

} // EditDatabaseNameAction
