/*
 * Handles the dialog's Apply button. It copies the two check box states into the static DicomDebug
 * flags. If either box is ticked, it then warns the user when debug output has no stream or still
 * goes to System.err.
 */
package com.velsavia.dicom;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JOptionPane;

/**
 * Listens for events to do with applying the DICOM debugging options.
 */
class DebugApplyListener
		implements ActionListener
{
	/**
	 * The dialog to be watched.
	 */
	final DicomDebugDialog dialog;

	/**
	 * Constructor.
	 *
	 * @param dialog the dialog being watched
	 */
	DebugApplyListener(final DicomDebugDialog dialog)
	{
		// Keeps the dialog so the handler can read its package-visible check boxes and use it as
		// the parent of any warning box.
		this.dialog = dialog;
	}

	public void actionPerformed(final ActionEvent ae)
	{
		DicomDebug.setServicesDebug(this.dialog.upperLayerCheckBox.isSelected());
		DicomDebug.setUpperLayerDebug(this.dialog.servicesCheckBox.isSelected());

		if (this.dialog.upperLayerCheckBox.isSelected() || this.dialog.servicesCheckBox.isSelected())
		{
			// With no stream, printDebug writes nothing; System.err is the DicomDebug default
			// until a log file is chosen through DebugLogFileListener.
			if (DicomDebug.getDebugStream() == null)
				JOptionPane.showMessageDialog(this.dialog,
											  "Output stream for debugging is not set.",
											  "No messages will be written",
											  JOptionPane.WARNING_MESSAGE);
			else if (DicomDebug.getDebugStream() == System.err)
				JOptionPane.showMessageDialog(this.dialog,
											  "Debugging messages will be written to System.err.",
											  "Messages will not be logged",
											  JOptionPane.WARNING_MESSAGE);
		}
	}
}
