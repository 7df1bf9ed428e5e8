/*
 * Lets the user choose, or create, the root directory for stored images, starting from the owner's
 * current data directory. A chosen directory is kept only if it exists after any creation attempt
 * and is writable. It then goes into the owner's field and label, the server restarts if running,
 * and the path is saved through StorageServer.setDataDirectory.
 */
package com.velsavia.apps.convert;

import com.velsavia.platform.Platform;
import com.velsavia.util.VelsaviaFileSystemView;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JFileChooser;

/**
 * Ask the user to select the data directory.
 */
final class SelectDataDirAction
	implements ActionListener
{
	/** Reference to the owner StorageServerFrame. */
	final StorageServerFrame owner;

	/** Constructor. */
	SelectDataDirAction(final StorageServerFrame owner)
	{
		this.owner = owner;
	}

	@Override
	/** Prompt user for a directory to store images. */
	public void actionPerformed(final ActionEvent e)
	{
		final JFileChooser fileChooser = new JFileChooser(new VelsaviaFileSystemView());
		fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		fileChooser.setDialogType(JFileChooser.SAVE_DIALOG);	// so that we can create directories
		fileChooser.setApproveButtonText("Select directory");
		fileChooser.setCurrentDirectory(this.owner.dataDirectory);
		fileChooser.setDialogTitle("Select a new root data directory");
		int returnVal = fileChooser.showDialog(this.owner, null);
		// Any other result, such as closing the dialog, is treated as cancelled.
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
					this.owner.showError("could not create new data directory: " + ex.getMessage());
				}
			}
			if (!selectedDirectory.exists())
				this.owner.showError("could not create new data directory");
			else
			{
				// An existing but read-only directory is refused, and the old data directory stays
				// in effect.
				if (selectedDirectory.canWrite())
				{
					this.owner.dataDirectory = selectedDirectory;
					this.owner.directoryLabel.setText(this.owner.dataDirectory.getPath());
					this.owner.restartIfRunning();
					StorageServer.setDataDirectory(this.owner.dataDirectory);
					this.owner.showStatus("images will be stored in " + this.owner.dataDirectory);
				}
				else
				{
					this.owner.showError("new data directory is not writable");
					this.owner.showStatus("new data directory not selected");
				}
			}
		}
		else
			this.owner.showStatus("cancelled");

	} // actionPerformed()

} // SelectDataDirAction
