package com.velsavia.license;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;

/**
 * An ActionListener for dialog buttons.
 */
class DialogButtonListener
        implements ActionListener
{
    /**
     * The dialog.
     */
    private final NoLicenseDialog dialog;


    /**
     * Creates an ActionListener for the dialog's buttons.
     *
     * @param dialog the dialog to which this Listener is attached.
     */
    DialogButtonListener(NoLicenseDialog dialog)
    {
        this.dialog = dialog;
    }


    /**
     * Handles a button click.
     * Records which button was clicked and closes the dialog.
     *
     * @param e the event.
     */
    @Override
    public void actionPerformed(ActionEvent e)
    {
        // The source is cast to JButton, so this listener must only be attached to buttons. Any
        // button other than Debug or Connect counts as Cancel.
        JButton button = (JButton) e.getSource();
        if (button == this.dialog.debugButton)
            this.dialog.result = 0; // Debug
        else if (button == this.dialog.connectButton)
            this.dialog.result = 1; // Connect
        else // Cancel button
            this.dialog.result = 2;

        // The result is set before hiding. Hiding ends the polling loop in showAndWait, which then
        // reads the result; dispose frees the window.
        this.dialog.setVisible(false);
        this.dialog.dispose();

    } // actionPerformed()

} // class DialogButtonListener
