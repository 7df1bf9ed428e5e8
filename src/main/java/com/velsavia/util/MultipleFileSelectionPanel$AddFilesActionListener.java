package com.velsavia.util;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JFileChooser;

/**
 * An action listener that selects files to add to the list of files.
 */
class MultipleFileSelectionPanel$AddFilesActionListener implements ActionListener
{

	final MultipleFileSelectionPanel panel;

	/**
	 * Create the listener.
	 */
	MultipleFileSelectionPanel$AddFilesActionListener(MultipleFileSelectionPanel panel)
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
				// A dialog approved with nothing selected adds nothing.
				if (files == null || files.length == 0)
					return;

				// The worker runs asynchronously, so the list is unchanged when the finally block
				// runs. The worker's done() refreshes the button again once the files arrive.
				new MultipleFileSelectionPanel$AddFilesWorker(this.panel, files).execute();

				// set the current working directory
				panel.setWorkingDirectory(files[0]);
			}
		}
		finally
		{
			synchronized (this.panel.listModel)
			{
				this.panel.removeAllButton.setEnabled(this.panel.listModel.getSize() > 0);
			}
		}
	} // actionPerformed(ActionEvent)
} // class MultipleFileSelectionPanel$AddFilesActionListener
