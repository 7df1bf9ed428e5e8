/*
 * Flips the owner frame's loggingEnabled flag on each action and mirrors the new value in both the
 * frame's logging label and its status line, so all three stay in step.
 */
package com.velsavia.apps.convert;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class LoggingToggleListener implements ActionListener 
{

	final DicomSendFrame owner;
	
	LoggingToggleListener(final DicomSendFrame owner)
	{
		this.owner=owner;		
	}
    @Override
    public void actionPerformed(ActionEvent evt) 
    {
		this.owner.loggingEnabled = !this.owner.loggingEnabled;
		
		// show change in label
		this.owner.loggingLabel.setText(this.owner.loggingEnabled 
								   ? "Enabled" : "Disabled");
		this.owner.showStatus("logging " + 
						 (this.owner.loggingEnabled ? "enabled" : "disabled"));
    }
}
