/*
 * Opens a debug dialog owned by the frame, then refreshes the frame's debug label from
 * debugLoggingDescription() and reports the change in the status line.
 */
package com.velsavia.apps.convert;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import com.velsavia.dicom.DicomDebugDialog;

final class DebugLogListener implements ActionListener 
{
	final DicomSendFrame owner;
	
	DebugLogListener(final DicomSendFrame owner)
	{
		this.owner=owner;
	}
    @Override
    public void actionPerformed(ActionEvent evt) 
    {	
		DicomDebugDialog dicomDebugDialog = new DicomDebugDialog(this.owner);
		dicomDebugDialog.setVisible(true);
		
		// update the debug state in the label
		this.owner.debugLabel.setText(this.owner.debugLoggingDescription());
		this.owner.showStatus("debug logging set");
    }
}
