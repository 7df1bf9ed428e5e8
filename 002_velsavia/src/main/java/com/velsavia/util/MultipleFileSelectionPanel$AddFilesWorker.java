package com.velsavia.util;

import com.velsavia.platform.l;

import java.awt.Cursor;
import java.io.File;
import java.util.TreeSet;

import javax.swing.SwingWorker;

/**
 * Worker to add files in the background.
 */
class MultipleFileSelectionPanel$AddFilesWorker extends SwingWorker<TreeSet<String>, Object>
{
	private final MultipleFileSelectionPanel panel;
	private final File[] inputFiles;

	private TreeSet<String> filesToAdd;
	/**
	 * A cancel through this monitor surfaces as a CancelledException thrown from addFile.
	 */
	private final IndeterminateProgressMonitor monitor;

	/**
	 * Construct worker from the required parameters.
	 *
	 * @param panel      the MultipleFileSelectionPanel calling this worker.
	 * @param inputFiles the files (and/or directories) to be added.
	 */
	MultipleFileSelectionPanel$AddFilesWorker(MultipleFileSelectionPanel panel,
											  File[] inputFiles)
	{
		// stuff for the background thread
		this.filesToAdd = new TreeSet<>();
		// The constructor runs on the calling thread, normally the event dispatch thread. The
		// frame stays disabled until done() re-enables it.
		this.panel = panel;
		this.inputFiles = inputFiles;
		if (this.panel.parentFrame != null)
		{
			this.panel.parentFrame.setEnabled(false);
			this.panel.parentFrame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		}

		// stuff for the progress monitor
		this.monitor = new IndeterminateProgressMonitor(this.panel, "Selecting files ...", "Multiple file selection");
	}

	@Override
	public TreeSet<String> doInBackground()
	{
		try
		{
			for (File f : inputFiles)
			{
				// isCancelled covers SwingWorker.cancel. A cancel through the monitor arrives as
				// CancelledException instead.
				if (isCancelled()) // the user has pressed Cancel on the Progress Monitor
				{
					filesToAdd = null;
					break;
				}
				String s = f.getAbsolutePath();
				// this is a recursive method
				filesToAdd.addAll(panel.addFile(s, monitor));
			} // for
		}
		catch (CancelledException e)
		{
			filesToAdd = null; // throw out partial lists
		}
		catch (Throwable e)
		{
			l.a(e);
			// Any failure adds nothing at all.
			filesToAdd = null; // throw out partial lists
		}
		return filesToAdd;
	} // doInBackground

	@Override
	public void done()
	{
		monitor.close();
		if (panel.parentFrame != null)
		{
			panel.parentFrame.setEnabled(true);
			panel.parentFrame.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		}

		// Null means cancelled or failed, and the list is left as it was.
		if (filesToAdd != null)
		{
			// Names are appended in sorted order. Duplicates are merged within this batch only,
			// not against entries already listed.
			synchronized (panel.listModel)
			{
				// copy the files into the listModel
				for (String s : filesToAdd)
					panel.listModel.addElement(s);
				panel.removeAllButton.setEnabled(panel.listModel.getSize() > 0);
				panel.filesList.clearSelection();
			}
		}
	}
} // class MultipleFileSelectionPanel$AddFilesWorker
