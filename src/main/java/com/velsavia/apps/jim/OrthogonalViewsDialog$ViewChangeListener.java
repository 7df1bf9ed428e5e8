package com.velsavia.apps.jim;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.prefs.Preferences;

import javax.swing.JCheckBox;

/**
 * Listener which reacts when one of the buttons or check boxes in the Orthogonal Views dialog
 * is pressed.
 */
final class OrthogonalViewsDialog$ViewChangeListener implements ActionListener
{
    final OrthogonalViewsDialog dialog;

    /**
     * Constructor.
     *
     * @param dialog The dialog to which this is a ViewChangeListener.
     */
    OrthogonalViewsDialog$ViewChangeListener(final OrthogonalViewsDialog dialog)
    {
        this.dialog = dialog;
    }

    /**
     * This method is run when an action is performed
     *
     * @param e Details of the action performed.
     */
    @Override
    public void actionPerformed(final ActionEvent e)
    {
        // Any control change re-syncs linked images and repaints the frame, so the views are
        // rebuilt with the new settings.
        this.dialog.displayFrame.syncLinkedImages();
        this.dialog.displayFrame.repaint();

        // Keeps Fill and Transparent usable only while Show ROIs is selected, matching the state
        // set in the constructor.
        if (this.dialog.showRoisCheckBox.isSelected())
        {
            this.dialog.fillRoisCheckBox.setEnabled(true);
            this.dialog.transparentRoisCheckBox.setEnabled(true);
        } else
        {
            this.dialog.fillRoisCheckBox.setEnabled(false);
            this.dialog.transparentRoisCheckBox.setEnabled(false);
        }

        // Only check-box actions save preferences, so orientation and cursor type are not stored.
        // All four flags are written together, and Flip is not among them.
        if (e.getSource() instanceof JCheckBox)
        {
            // change Java preferences
            Preferences prefs = Preferences.userRoot().node("/com/velsavia/apps/jim");
            // These literal keys must equal the key constants in OrthogonalViewsDialog, or saved
            // values will not be read back.
            prefs.putBoolean("interpolatedSlices", this.dialog.interpolateCheckBox.isSelected());
            prefs.putBoolean("showROIs", this.dialog.showRoisCheckBox.isSelected());
            prefs.putBoolean("fillROIs", this.dialog.fillRoisCheckBox.isSelected());
            prefs.putBoolean("transparentROIs", this.dialog.transparentRoisCheckBox.isSelected());
        }
    } // actionPerformed()
}
