/*
 * Handles the Verify press of a ServerConnectDialog. It reads the address and port from the dialog
 * and starts a LicenseVerifier thread for them, with the dialog as its parent. Bad input gives a
 * beep and an error message.
 */
package com.velsavia.license;

import com.velsavia.util.Beep;
import com.velsavia.util.InvalidArgumentException;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.InetAddress;

import javax.swing.JOptionPane;

/**
 * A listener for the "Verify" button.
 *
 */
class VerifyListener implements ActionListener
{
    /**
     * The parent.
     */
    final ServerConnectDialog dialog;


    /**
     * Constructor.
     *
     * @param parent the parent Dialog.
     */
    VerifyListener(ServerConnectDialog parent)
    {
        super();
        this.dialog = parent;
    }

    /**
     * Handles a button press.
     *
     * @param e the event.
     */
    @Override
    public void actionPerformed(ActionEvent e)
    {
        try
        {
            InetAddress address = this.dialog.getAddress();
            int port = this.dialog.getPort();

            LicenseVerifier lv = new LicenseVerifier(this.dialog,
                    address,
                    port);
            lv.setPriority(Thread.MIN_PRIORITY);
            // start() returns at once and nothing joins the thread, so this event handler does not
            // wait for the check, which runs at the lowest thread priority.
            lv.start();
        }
        catch (InvalidArgumentException iae)
        {
            Beep.boop();
            JOptionPane.showMessageDialog(this.dialog,
                    "Error: " + iae.getMessage() + ".",
                    "Verify Failed!",
                    JOptionPane.ERROR_MESSAGE);
        }
    } // actionPerformed()

} // class VerifyListener
