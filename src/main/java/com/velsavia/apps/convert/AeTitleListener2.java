/*
 * Handles a click that asks for a new AE Title and rejects an empty or over-16-character answer. A
 * valid title is written to the frame's aeTitle field and label, a restart of a running server is
 * offered, and the title is passed to StorageServer.
 */
package com.velsavia.apps.convert;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JOptionPane;

/**
 * Changes the AE Title.
 */
final class AeTitleListener2
	implements ActionListener
{
	final StorageServerFrame frame;

	AeTitleListener2(final StorageServerFrame frame)
	{
		this.frame = frame;
	} // AeTitleListener2 constructor

	@Override
	public void actionPerformed(ActionEvent e)
	{
		String newAETitle = JOptionPane.showInputDialog(this.frame,
														"Enter a new AE Title:");
		// A null result means the dialog was cancelled, which is reported as a status rather than
		// as an error.
		if (newAETitle != null)
		{
			if (newAETitle.length() == 0)
				this.frame.showError("invalid AE Title");
			else if (newAETitle.length() > 16)
				this.frame.showError("invalid AE Title (max. 16 characters)");
			else
			{
				this.frame.aeTitle = newAETitle;
				this.frame.aeTitleLabel.setText(this.frame.aeTitle);
				// Runs after the field is set, because a restart builds the new server from the
				// frame's current aeTitle.
				this.frame.restartIfRunning();
				StorageServer.setAeTitle(this.frame.aeTitle);
				this.frame.showStatus("AETitle set to " + this.frame.aeTitle);
			}
		} // if
		else
			this.frame.showStatus("cancelled");
	} // actionPerformed() method

} // class AeTitleListener2
