/*
 * Lets the user choose, or create, the directory that holds the database, starting from the
 * owner's current database directory. The chosen directory must exist after any creation attempt
 * and be writable. It is then stored on the owner and handed to DbManager.setDbDirectory. Only if
 * DbManager accepts it are the label and status updated and the server restarted.
 */
package com.velsavia.apps.convert;

import com.velsavia.platform.Platform;
import com.velsavia.dicom.db.DbManager;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.VelsaviaFileSystemView;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JFileChooser;

/**
 * Called by the StorageServer service to select a database directory.
 */
final class SelectDatabaseDirAction
	implements ActionListener
{
	/** Reference to the owner StorageServerFrame. */
	final StorageServerFrame owner;

	/** Constructor. */
	SelectDatabaseDirAction(final StorageServerFrame owner)
	{
		this.owner = owner;
	}

	@Override
	/** Prompt user for a directory to store the database. */
	public void actionPerformed(final ActionEvent e)
	{
		final JFileChooser fileChooser = new JFileChooser(new VelsaviaFileSystemView());
		fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		fileChooser.setDialogType(JFileChooser.SAVE_DIALOG);	// so that we can create directories
		fileChooser.setApproveButtonText("Select directory");
		fileChooser.setCurrentDirectory(this.owner.databaseDirectory);
		fileChooser.setDialogTitle("Select a new root database directory");
		int returnVal = fileChooser.showDialog(this.owner, null);
		if (returnVal == JFileChooser.APPROVE_OPTION)
		{
			File selectedDirectory = fileChooser.getSelectedFile();
			// A missing directory is created first. A failure is reported here, and the existence
			// check below then rejects the choice.
			if (!selectedDirectory.exists())
			{
				try
				{
					Platform.createDirectories(selectedDirectory.toPath());
				}
				catch (Exception ex)
				{
					this.owner.showError("could not create new database directory: " + ex.getMessage());
				}
			}
			if (!selectedDirectory.exists())
				this.owner.showError("could not create new database directory");
			else
			{
				if (selectedDirectory.canWrite())
				{
					this.owner.databaseDirectory = selectedDirectory;
					// DbManager may reject the directory with InvalidArgumentException. In that
					// case the label update, status message and restart are all skipped.
					try
					{
						DbManager.setDbDirectory(this.owner.databaseDirectory);
						this.owner.databaseDirectoryLabel.setText(this.owner.databaseDirectory.getPath());
						this.owner.showStatus("database will be stored in " + this.owner.databaseDirectory.toString());
						this.owner.restartIfRunning();
					}
					catch (final InvalidArgumentException e2)
   				    {
					    // The rejection message is shown both as an error and in the status line.
					    this.owner.showError(e2.getMessage());
					    this.owner.showStatus(e2.getMessage());
   				    }
				}
				else
				{
					// An existing but read-only directory is refused, leaving the old database
					// directory in place.
					this.owner.showError("new database directory is not writable");
					this.owner.showStatus("new database directory not selected");
				}
			}
		}
		else
			this.owner.showStatus("cancelled");

	} // actionPerformed()

} // SelectDatabaseDirAction
