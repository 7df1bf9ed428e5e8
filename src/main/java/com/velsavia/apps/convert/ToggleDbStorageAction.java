package com.velsavia.apps.convert;

import com.velsavia.dicom.db.DbManager;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Called by the StorageServer service to toggle the database storage status.
 */
final class ToggleDbStorageAction
	implements ActionListener
{
	/** Reference to the owner StorageServerFrame. */
	final StorageServerFrame owner;

	/** Constructor. */
	ToggleDbStorageAction(final StorageServerFrame owner)
	{
		this.owner = owner;
	}

	@Override
	/** Toggles whether we store images in a database. */
	public void actionPerformed(final ActionEvent e)
	{
		// The flag flips first, and DbManager is updated before the restart, so a restarted server
		// uses the new setting.
		this.owner.databaseEnabled = !this.owner.databaseEnabled;
		DbManager.setStoreToDatabase(this.owner.databaseEnabled);
		this.owner.databaseEnabledLabel.setText(this.owner.databaseEnabled ? "Enabled" : "Disabled");
		// The name, directory and port controls are enabled only while database storage is on.
		this.owner.databaseNameLabel.setEnabled(this.owner.databaseEnabled);
		this.owner.dbNameButton.setEnabled(this.owner.databaseEnabled);
		this.owner.databaseDirectoryLabel.setEnabled(this.owner.databaseEnabled);
		this.owner.dbDirButton.setEnabled(this.owner.databaseEnabled);
		this.owner.databasePortLabel.setEnabled(this.owner.databaseEnabled);
		this.owner.dbPortButton.setEnabled(this.owner.databaseEnabled);
		this.owner.restartIfRunning();
		this.owner.showStatus("storing of images to a database " + (this.owner.databaseEnabled ? "enabled" : "disabled"));
	}

} // ToggleDbStorageAction
