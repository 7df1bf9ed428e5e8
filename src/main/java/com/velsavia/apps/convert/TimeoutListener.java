/*
 * Asks the user for a new send timeout in seconds and accepts only a positive integer. An accepted
 * value updates the owner frame's field and label and is stored under the "timeout" key in the
 * user preferences node.
 */
package com.velsavia.apps.convert;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.prefs.Preferences;

import javax.swing.JOptionPane;

final class TimeoutListener implements ActionListener
{
	final DicomSendFrame owner;
	
    TimeoutListener(final DicomSendFrame owner)
    {
    	this.owner=owner;
    }
    @Override
    public void actionPerformed(ActionEvent evt)
    {
        String timeoutString = JOptionPane.showInputDialog(owner,
                "Enter a new Timeout (seconds):");
        // A null result means the dialog was cancelled.
        if (timeoutString != null)
        {
            try
            {
                int newTimeout = Integer.parseInt(timeoutString);
                // For example, "0" or "-5" is rejected here, while "abc" or "1.5" fails parsing
                // and is caught below.
                if (newTimeout < 1)
                    this.owner.showError(Integer.toString(newTimeout) + " is an invalid"
                    		+ " timeout - should be positive");
                else
				{
					owner.timeoutSeconds = newTimeout;
                    owner.timeoutLabel.setText(Integer.toString(owner.timeoutSeconds));
					Preferences prefs = Preferences.userRoot().node("/com/velsavia/apps/dicom/DicomSend");
					prefs.putInt("timeout", owner.timeoutSeconds);
					this.owner.showStatus("timeout set to " + owner.timeoutSeconds + " seconds");
				}
            } 
            catch (NumberFormatException nfe)
            {
                this.owner.showError("\"" + timeoutString + "\" is an invalid"
                                    + " timeout - should be an integer");
            }
        } 
		else
            this.owner.showStatus("cancelled");
    }
}
