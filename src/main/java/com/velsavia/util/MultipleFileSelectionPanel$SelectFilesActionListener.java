package com.velsavia.util;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JFileChooser;

/**
 * Action listener that selects a new set of files.
 */
class MultipleFileSelectionPanel$SelectFilesActionListener implements ActionListener
{
	final MultipleFileSelectionPanel panel;

	/**
	 * Create the listener.
	 */
	MultipleFileSelectionPanel$SelectFilesActionListener(MultipleFileSelectionPanel panel)
	{
		this.panel = panel;
	}

	@Override
	public void actionPerformed(ActionEvent e)
	{
		try
		{
			File[] files = null;
			JFileChooser jfc = this.panel.getJFileChooser();
			int returnVal = jfc.showDialog((Component) e.getSource(), "Select");
			if (returnVal == JFileChooser.APPROVE_OPTION)
			{
				files = jfc.getSelectedFiles();
				// Cancelling the dialog or selecting nothing leaves the current list as it is.
				if (files == null || files.length == 0)
					return;

				// replace the old file set with the new one
				this.panel.listModel.removeAllElements();
				// The old entries are cleared now, before the worker has found anything. A
				// cancelled or failed worker therefore leaves the list empty.
				new MultipleFileSelectionPanel$AddFilesWorker(this.panel, files).execute();

				// set the current working directory
				this.panel.setWorkingDirectory(files[0]);
			}
		}
		finally
		{
			this.panel.removeAllButton.setEnabled(this.panel.listModel.getSize() > 0);
		}
	} // actionPerformed(ActionEvent)
} // class MultipleFileSelectionPanel$SelectFilesActionListener
