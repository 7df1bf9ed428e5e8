package com.velsavia.util.prefs;

import com.velsavia.util.Util;
import com.velsavia.util.VelsaviaFileSystemView;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JFileChooser;

/**
 * Listens for the 'select startup directory' button to be clicked.
 */
class StartupDirectoryListener implements ActionListener
{
	/** The panel that owns this action listener. */
	final MiscPreferencesPanel owner;

	/**
	 * Constructor.
	 *
	 * @param owner the panel that owns this action listener.
	 */
	StartupDirectoryListener(final MiscPreferencesPanel owner)
	{
		this.owner = owner;
	}

	/**
	 * Invoked when the 'select startup directory' button is clicked.
	 */
	@Override
	public void actionPerformed(ActionEvent event)
	{
		// pop up a file chooser
		File startupDir = Util.getPreferredStartupDirectory();
		// A missing preferred startup directory falls back to the user's home directory, so the
		// chooser always opens somewhere that exists.
		if (!startupDir.exists())
			startupDir = new File(System.getProperty("user.home"));
		JFileChooser fileChooser = new JFileChooser(startupDir, new VelsaviaFileSystemView());
		fileChooser.setDialogTitle("Startup directory chooser");
		fileChooser.setApproveButtonText("Select startup directory");
		// The filter is given this listener rather than the owning panel.
		fileChooser.setFileFilter(new StartupDirectoryFilter(this));
		fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		fileChooser.setFileHidingEnabled(false); // don't hide hidden files and directories
		// Passing null keeps the approve text set above; the field changes only when the user
		// approves a selection.
		if (fileChooser.showDialog(owner, null) == JFileChooser.APPROVE_OPTION)
			this.owner.startupDirectoryField.setText(fileChooser.getSelectedFile().getPath());
	}
} // class StartupDirectoryListener
