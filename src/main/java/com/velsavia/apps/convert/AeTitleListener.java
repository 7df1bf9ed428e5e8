package com.velsavia.apps.convert;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.prefs.Preferences;

import javax.swing.JOptionPane;

/**
 * Handles the AE Title menu item of the query/retrieve frame, or the AE Title button of the DICOM Send frame.
 */
class AeTitleListener implements ActionListener {

  final QueryRetrieveFrame frame;
  /**
   * The DICOM Send frame whose AE Title is changed, when the listener is not for a query/retrieve frame.
   */
  final DicomSendFrame owner;

  AeTitleListener(final QueryRetrieveFrame frame) {
    this.frame = frame;
    this.owner = null;
  }

	AeTitleListener(final DicomSendFrame owner)
	{
		this.frame = null;
		this.owner=owner;
	}

  @Override
  public void actionPerformed(final ActionEvent e) {
    if (this.frame != null) {
    // Delegates to the frame, which validates the new title and saves it.
    this.frame.promptForAeTitle();
    return;
    }
        String newTitle = JOptionPane.showInputDialog(owner,
                "Enter a new AE Title:");
        // A null result means the dialog was cancelled; an empty entry is not a cancel and is
        // reported as an error.
        if (newTitle != null)
        {
            if (newTitle.length() == 0)
                this.owner.showError("invalid AE Title");
            else if (newTitle.length() > 16)
                this.owner.showError("invalid AE Title (max. 16 characters)");
            else
            {
                // Only titles of 1 to 16 characters reach here; the value is kept on the frame,
                // shown, and saved to the user preferences.
                this.owner.aeTitle = newTitle;
                owner.aeTitleLabel.setText(this.owner.aeTitle);
                Preferences prefs =
                        Preferences.userRoot().node("/com/velsavia/apps/dicom/DicomSend");
				prefs.put("aeTitle", this.owner.aeTitle);
		        this.owner.showStatus("AETitle set to " + this.owner.aeTitle);
		    }
		}
		else
	        this.owner.showStatus("cancelled");
  } // actionPerformed()

} // class AeTitleListener
