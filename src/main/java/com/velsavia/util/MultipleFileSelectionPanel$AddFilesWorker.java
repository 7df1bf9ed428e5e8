package com.velsavia.util;

import com.velsavia.platform.ErrorConsole;

import java.awt.Cursor;
import java.io.File;
import java.util.TreeSet;

import javax.swing.SwingWorker;

/**
 * A worker class for adding files to the MultipleFileSelectionPanel list.
 */
class MultipleFileSelectionPanel$AddFilesWorker extends SwingWorker<TreeSet<String>, Object>
{
	/** The multiple file selection panel to which files are being added. */
	private final MultipleFileSelectionPanel panel;

	/** The files to be added. */
	private final File[] inputFiles;

	/** The list returned from the doInBackground method. */
	private TreeSet<String> filesToAdd = new TreeSet<String>();

	/** The progress dialog. */
	private final IndeterminateProgressMonitor monitor;

	/**
	 * Creates a new instance of this class.
	 * @param panel the panel to which the files are added.
	 * @param inputFiles the files we want to add.
	 */
	MultipleFileSelectionPanel$AddFilesWorker(final MultipleFileSelectionPanel panel, final File[] inputFiles)
	{
		this.panel = panel;
		this.inputFiles = inputFiles;
		// The frame is disabled and shows a wait cursor until done() restores it, which blocks
		// other input while the scan runs.
		if (panel.parentFrame != null)
		{
			panel.parentFrame.setEnabled(false);
			panel.parentFrame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		}
		this.monitor = new IndeterminateProgressMonitor(panel,
				"Selecting files ...", "Multiple file selection");
	} // end of AddFilesWorker constructor

	/**
	 * Adds the files in a background thread.
	 * @return the new files to add, or null if the method was cancelled.
	 */
	@Override
	public TreeSet<String> doInBackground()
	{
		try
		{
			// for each input file the user wants to add
			for (File inputFile : this.inputFiles)
			{
				if (this.isCancelled())
				{
					// Null tells done() to leave the list unchanged.
					this.filesToAdd = null;
					break;
				}

				// collect the files to add
				String filepath = inputFile.getAbsolutePath();
				// Results from all inputs merge into one sorted set, so the new block is sorted as
				// a whole. Duplicates within this batch are dropped, but not paths already in the
				// list.
				this.filesToAdd.addAll(this.panel.addFile(filepath, this.monitor));
			}
		}
		catch (CancelledException ce)
		{
			this.filesToAdd = null; // indicate a cancel
		}
		catch (Throwable t)
		{
			// Any other failure is reported and nothing is added.
			ErrorConsole.report(t);
			this.filesToAdd = null;
		}
		return this.filesToAdd;
	} // end of doInBackground() method

	/**
     * Executed in event dispatching thread.
	 */
	@Override
	public void done()
	{
		// Runs on the event dispatch thread, and runs whether the scan succeeded, failed or was
		// cancelled, so the monitor and frame are always restored.
		monitor.close();
		if (this.panel.parentFrame != null)
		{
			this.panel.parentFrame.setEnabled(true);
			this.panel.parentFrame.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		}

		if (this.filesToAdd != null)
		{
			synchronized (this.panel.listModel)
			{
				// append the new files to the list
				for (String f : this.filesToAdd)
					this.panel.listModel.addElement(f);
				this.panel.removeAllButton.setEnabled(this.panel.listModel.getSize() > 0);
				// Clears the selection left over from before the new entries were appended.
				this.panel.filesList.clearSelection();
			}
		}
	} // end of done() method

} // end of AddFilesWorker class
