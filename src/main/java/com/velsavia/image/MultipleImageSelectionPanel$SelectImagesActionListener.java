/*
 * Handles the Select Images button by showing a multi-selection image file chooser. If the user
 * approves a non-empty selection, it replaces the panel's list: the list is cleared and an
 * AddFilesWorker is started for the chosen files. Busy cursors are set on a MessageShower parent
 * for the duration. The finally block restores them, and it also runs on the early return.
 */
package com.velsavia.image;

import com.velsavia.util.MessageShower;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JFileChooser;

/**
 * A FileSelection action listener.
 */
class MultipleImageSelectionPanel$SelectImagesActionListener
implements ActionListener {
	
	/**
	 * A FileSelection action listener.
	 */
	MultipleImageSelectionPanel$SelectImagesActionListener(MultipleImageSelectionPanel panel) {
		super();

		this.panel = panel;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		try {
			if (this.panel.parentWindow != null
					&& this.panel.parentWindow instanceof MessageShower) {
				((MessageShower) this.panel.parentWindow).busyCursors();
			}

			// If the remembered directory no longer exists, fall back to the user directory and
			// drop the cached chooser so that a fresh one opens there.
			if (!panel.currentWorkingDirectory.exists()) {
				panel.imageChooser = null;
				panel.currentWorkingDirectory = new File(System.getProperty("user.dir"));
			}

			if (panel.imageChooser == null) { // create a new ImageFileChooser:
				panel.imageChooser = new ImageFileChooser.LoadChooser(
						panel.currentWorkingDirectory,
						panel.imageClassToFilter);
				panel.imageChooser.setMultiSelectionEnabled(true);
			} else { // already got an ImageFileChooser - rescan the current
						// directory:
				panel.imageChooser.rescanCurrentDirectory();
			}

			File[] files = null;
			if (panel.imageChooser.showDialog((Component) e.getSource()) == JFileChooser.APPROVE_OPTION) {
				files = panel.imageChooser.getSelectedFiles();
				if ((files == null) || (files.length == 0)) {
					return;
				}

				// The list is emptied before the worker starts, so the worker later appends to an
				// empty list; Remove All stays disabled until the worker's done re-enables it.
				synchronized (panel.listModel) {
					panel.listModel.removeAllElements();
				}
				panel.removeAllButton.setEnabled(false);

				MultipleImageSelectionPanel$AddFilesWorker addFilesWorker = new MultipleImageSelectionPanel$AddFilesWorker(
						panel, files); // use worker to prevent GUI locking
				addFilesWorker.execute();
			} // the user approved a selection
		} // try
		finally {
			if (this.panel.parentWindow != null
					&& this.panel.parentWindow instanceof MessageShower) {
				((MessageShower) this.panel.parentWindow).readyCursors();
			}
		}
	} // actionPerformed()
	final MultipleImageSelectionPanel panel;

}
