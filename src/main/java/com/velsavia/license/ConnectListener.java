/*
 * Handles the Connect press of a ServerConnectDialog. It reads the address and port from the
 * dialog, stores both through the dialog's static save methods, then hides the dialog. If reading
 * fails, it beeps and shows an error instead.
 */
package com.velsavia.license;

import com.velsavia.util.Beep;
import com.velsavia.util.InvalidArgumentException;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.InetAddress;

import javax.swing.JOptionPane;

/**
 * A listener for the "Connect" button.
 *
 */
class ConnectListener implements ActionListener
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
    ConnectListener(ServerConnectDialog parent)
    {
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
            // Both values are read before anything is saved, so an InvalidArgumentException from
            // either one leaves the stored settings unchanged and the dialog still open.
            InetAddress address = this.dialog.getAddress();
            int port = this.dialog.getPort();
            ServerConnectDialog.saveAddress(address);
            ServerConnectDialog.savePort(port);
            this.dialog.confirmed = false;
            this.dialog.setVisible(false);
        }
        catch (InvalidArgumentException iae)
        {
            Beep.boop();
            JOptionPane.showMessageDialog(this.dialog,
                    "Error: " + iae.getMessage() + ".",
                    "Connection Failed!",
                    JOptionPane.ERROR_MESSAGE);
        }
    } // actionPerformed()

} // class ConnectListener
