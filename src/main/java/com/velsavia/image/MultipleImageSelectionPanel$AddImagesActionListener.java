package com.velsavia.image;

import com.velsavia.util.MessageShower;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JFileChooser;

/**
 * An Add Images action listener: the selected files are added to the end of the list.
 */
class MultipleImageSelectionPanel$AddImagesActionListener
implements ActionListener {

	/**
	 * An Add Images action listener.
	 */
	MultipleImageSelectionPanel$AddImagesActionListener(MultipleImageSelectionPanel panel) {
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

			if (panel.imageChooser.showDialog((Component) e.getSource()) == JFileChooser.APPROVE_OPTION) {
				File[] files = panel.imageChooser.getSelectedFiles();
				if ((files == null) || (files.length == 0)) {
					return;
				}

				// Unlike Select Images, the current entries are kept and the files are appended.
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
