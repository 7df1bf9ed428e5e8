/*
 * Collects image file paths off the event thread and then appends them to the panel's list. The
 * constructor disables the parent window and shows a wait cursor. doInBackground passes each input
 * file's absolute path to the panel's addFile, which descends into directories, and merges the
 * results. done, run on the event thread, closes the monitor and restores the window. Unless the
 * work was cancelled, it then appends one entry per path under the list-model lock and notifies
 * listeners.
 */
package com.velsavia.image;

import com.velsavia.platform.ErrorConsole;
import com.velsavia.util.CancelledException;
import com.velsavia.util.IndeterminateProgressMonitor;
import com.velsavia.util.MessageShower;

import java.awt.Cursor;
import java.io.File;
import java.util.TreeSet;

import javax.swing.SwingWorker;

/**
 * This worker adds a given File as an image file to be loaded. If the File
 * is actually a directory, all sub-files are added. The files are collected
 * on a background thread.
 */
class MultipleImageSelectionPanel$AddFilesWorker
extends SwingWorker<TreeSet<String>, Object> {

	private final File[] inputFiles;

	/**
	 * Sorted, duplicate-free paths gathered from all inputs; set to null to mark cancellation.
	 */
	private TreeSet<String> filesToAdd = new TreeSet<String>();

	private final IndeterminateProgressMonitor monitor;

	MultipleImageSelectionPanel$AddFilesWorker(MultipleImageSelectionPanel panel, final File[] files) {
		super();

		this.panel = panel;
		this.inputFiles = files;

		// change the cursor into an hourglass:
		if (panel.parentWindow != null) {
			panel.parentWindow.setEnabled(false);
			panel.parentWindow.setCursor(Cursor
					.getPredefinedCursor(Cursor.WAIT_CURSOR));
		}
		this.monitor = new IndeterminateProgressMonitor(panel,
				"Selecting images ...", "Multiple image selection");
	} // constructor

	@Override
	public TreeSet<String> doInBackground() {
		try {
			for (File file : this.inputFiles) {
				if (this.isCancelled()) {
					this.filesToAdd = null;
					break;
				}

				String path = file.getAbsolutePath();
				this.filesToAdd.addAll(this.panel.addFile(path, this.monitor));
			}
		} catch (CancelledException cE) { // if cancelled, simply delete
											// potential files:
			this.filesToAdd = null;
		} catch (Throwable t) {
			// Other failures are only reported, so paths collected before the failure are still
			// returned and added.
			ErrorConsole.report(t);
		}

		return this.filesToAdd;
	}

	@Override
	public void done() {
		this.monitor.close();

		if (panel.parentWindow != null) {
			panel.parentWindow.setEnabled(true);
			panel.parentWindow.setCursor(Cursor
					.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		}

		// Null means cancelled: the window has already been restored above, and the list stays
		// unchanged.
		if (this.filesToAdd == null) {
			return;
		}

		synchronized (this.panel.listModel) {
			MessageShower shower = null;
			if (this.panel.parentWindow != null) {
				if (this.panel.parentWindow instanceof MessageShower) {
					shower = (MessageShower) this.panel.parentWindow;
				}
			}

			for (String path : this.filesToAdd) {
				this.panel.listModel
						.addElement(new SelectedImagePanel(new File(path)));
			}
			this.panel.removeAllButton
					.setEnabled(this.panel.listModel
							.getSize() > 0);

			this.panel.imagesList.clearSelection();

			this.panel.showNImages();
		}
		// Listeners are called only after the list-model lock has been released.
		this.panel.notifyChangeListeners();
	} // done()

	private final MultipleImageSelectionPanel panel;

}
