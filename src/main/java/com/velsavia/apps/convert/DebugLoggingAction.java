package com.velsavia.apps.convert;

import com.velsavia.dicom.DicomDebugDialog;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Called by the StorageServer service to set debug logging options.
 */
final class DebugLoggingAction
	implements ActionListener
{
	/** Reference to the owner StorageServerFrame. */
	final StorageServerFrame owner;

	/** Constructor. */
	DebugLoggingAction(final StorageServerFrame owner)
	{
		this.owner = owner;
	}

	@Override
	/** Display the debug logging dialog. */
	public void actionPerformed(final ActionEvent e)
	{
		// The label and status are refreshed once setVisible returns, so they reflect whatever the
		// dialog left set.
		final DicomDebugDialog debugDialog = new DicomDebugDialog(this.owner);
		debugDialog.setVisible(true);
		this.owner.debugLoggingLabel.setText(this.owner.describeDebugLogging());
		this.owner.showStatus("debug logging set");

	} // actionPerformed()

} // DebugLoggingAction
