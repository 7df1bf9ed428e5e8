package com.velsavia.license;

import com.velsavia.util.Build;

import java.awt.Desktop;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;

import javax.swing.JOptionPane;

/**
 * A listener for the "Send E-mail" button.
 *
 */
class SendEmailListener
        implements ActionListener
{
    /**
     * The body of constructed e-mail message.
     */
    final String body;

    /**
     * The parent.
     */
    final NoLicenseDialog dialog;


    /**
     * Constructor.
     *
     * @param parent the parent Dialog.
     */
    SendEmailListener(NoLicenseDialog parent, final String body)
    {
        super();
        this.dialog = parent;
        this.body = body;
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
            // URLEncoder turns spaces into '+', which a mailto body shows literally, so each '+'
            // is replaced with %20. An encoding failure is an IOException and is caught below.
            final String encodedBody = URLEncoder.encode(this.body, "UTF-8").replaceAll("\\+", "%20");
            // The major version number is put into the subject line.
            URI uri = new URI("mailto:license@vendor.example?subject=Jim%20" + Integer.toString(Build.getMajorVersion()) + "%20License%20request&body=" + encodedBody);
            // Throws IOException when no mail client can be launched; the user is then shown a
            // message.
            Desktop.getDesktop().mail(uri);
        }
        catch (URISyntaxException ise)
        {
            JOptionPane.showMessageDialog(this.dialog, "Could not send e-mail: " + ise.getMessage());
        }
        catch (IOException ioe)
        {
            JOptionPane.showMessageDialog(this.dialog, "Could not send e-mail: " + ioe.getMessage());
        }
    } // actionPerformed()

} // class SendEmailListener
