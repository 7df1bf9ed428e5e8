package com.velsavia.image;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Listener for changes to the file name.
 * This should get called when the file name has been committed, for example by hitting the return button.
 */
class ImageSelectionPanel$FileChangeCommitListener implements ActionListener
{
	final ImageSelectionPanel panel;

	ImageSelectionPanel$FileChangeCommitListener(final ImageSelectionPanel panel0) {
		this.panel = panel0;
	}

	/**
	 * Invoked when an action occurs.
	 */
	@Override
	public void actionPerformed(final ActionEvent ae)
	{
		// On Enter, an existing folder becomes the working directory. Discarding the cached
		// chooser makes the next one open there.
		File folder = this.panel.getFolder();
		if (folder != null && folder.exists())
		{
			this.panel.currentWorkingDirectory = folder;
			this.panel.imageChooser = null; // force the creation of a new image chooser
		}
		// Commit listeners are notified whether or not the folder exists.
		if (this.panel.fileChangeCommitListeners != null)
		{
			ChangeEvent changeEvent = new ChangeEvent(this.panel);
			for (ChangeListener a : this.panel.fileChangeCommitListeners)
				a.stateChanged(changeEvent);
		}
	}
}
