package com.velsavia.license;

import com.velsavia.apps.jim.JimIcon;
import com.velsavia.util.FrameUtils;
import com.velsavia.util.GridBagConstrainer;
import com.velsavia.util.UIScaling;

import java.awt.Container;
import java.awt.Desktop;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * A class defining a dialog telling the user that no valid licence was found for a program.
 *
 */
@SuppressWarnings("serial")
class NoLicenseDialog extends JFrame
{
    /**
     * The message written to the user.
     */
    private final String message;

    /**
     * The button for sending an e-mail message.
     */
    private final JButton emailButton = new JButton("Send E-mail");

    /**
     * The Debug! button.
     */
    final JButton debugButton = new JButton("Debug");

    /**
     * The Connect button.
     */
    final JButton connectButton = new JButton("Connect to License Server");

    /**
     * The Cancel button.
     */
    private final JButton cancelButton = new JButton("Cancel");

    /**
     * The result: 0 for Debug, 1 for Connect, 2 for Cancel.
     */
    int result = 2;


    /**
     * Constructs a NoLicenceDialog.
     *
     * @param message        the message.
     * @param programName    the program name.
     * @param majorVersionNumber the major version number.
     */
    NoLicenseDialog(final String message,
                    final String programName,
                    final int majorVersionNumber)
    {
        // For example, the title reads "No License for Jim 9".
        super("No License for " + programName + " " + majorVersionNumber);
        this.setIconImages(JimIcon.getImages());
        this.message = message;

        JTextArea textArea = new JTextArea();
        textArea.setEditable(false);
        textArea.setText(message);

        JScrollPane textScrollPane = new JScrollPane(textArea);
        // The preferred size is scaled for the display.
        textScrollPane.setPreferredSize(UIScaling.scaleDimension(new Dimension(512, 512)));

        // The <html> prefix lets a tooltip break lines with <br>.
        this.emailButton.setToolTipText("<html>Click to send an e-mail requesting a license");
        this.debugButton.setToolTipText("<html>Click to see a debugging message about the search for a license");
        this.connectButton.setToolTipText("<html>Click to connect to a license server if you have a<br>floating (network) license");
        this.cancelButton.setToolTipText("<html>Click to quit");

        JPanel buttonPanel = new JPanel();
        buttonPanel.setLayout(new GridBagLayout());
        final int anchor = GridBagConstraints.CENTER;
        final int fill = GridBagConstraints.HORIZONTAL;

        // Empty panels with weightx 1.0 sit between fixed-size buttons, so the spare width is
        // shared out and the buttons are spread evenly along the row.
        int buttonRow = 0;
        GridBagConstrainer.constrain(buttonPanel, new JPanel(), 0, buttonRow, 1, 1, fill, anchor, 1.0, 0.0, 0, 0, 0, 0);
        // The e-mail button is added only where the desktop supports mail. The same test guards
        // its listener below, so an unsupported button is never shown or wired.
        if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.MAIL))
        {
            GridBagConstrainer.constrain(buttonPanel, this.emailButton, GridBagConstraints.RELATIVE, buttonRow, 1, 1, GridBagConstraints.NONE, anchor, 0.0, 0.0, 0, 0, 0, 0);
            GridBagConstrainer.constrain(buttonPanel, new JPanel(), GridBagConstraints.RELATIVE, buttonRow, 1, 1, fill, anchor, 1.0, 0.0, 0, 0, 0, 0);
        }
        GridBagConstrainer.constrain(buttonPanel, this.debugButton, GridBagConstraints.RELATIVE, buttonRow, 1, 1, GridBagConstraints.NONE, anchor, 0.0, 0.0, 0, 0, 0, 0);
        GridBagConstrainer.constrain(buttonPanel, new JPanel(), GridBagConstraints.RELATIVE, buttonRow, 1, 1, fill, anchor, 1.0, 0.0, 0, 0, 0, 0);
        GridBagConstrainer.constrain(buttonPanel, this.connectButton, GridBagConstraints.RELATIVE, buttonRow, 1, 1, GridBagConstraints.NONE, anchor, 0.0, 0.0, 0, 0, 0, 0);
        GridBagConstrainer.constrain(buttonPanel, new JPanel(), GridBagConstraints.RELATIVE, buttonRow, 1, 1, fill, anchor, 1.0, 0.0, 0, 0, 0, 0);
        GridBagConstrainer.constrain(buttonPanel, this.cancelButton, GridBagConstraints.RELATIVE, buttonRow, 1, 1, GridBagConstraints.NONE, anchor, 0.0, 0.0, 0, 0, 0, 0);
        GridBagConstrainer.constrain(buttonPanel, new JPanel(), GridBagConstraints.RELATIVE, buttonRow, 1, 1, fill, anchor, 1.0, 0.0, 0, 0, 0, 0);

        // now lay out contentPane
        Container contentPane = this.getContentPane();
        contentPane.setLayout(new GridBagLayout());
        // The text area takes all extra space in both directions; the button panel below it
        // stretches only horizontally.
        GridBagConstrainer.constrain(contentPane, textScrollPane, 0, 0, 1, 1, GridBagConstraints.BOTH, anchor, 1.0, 1.0, 0, 0, 0, 0);
        GridBagConstrainer.constrain(contentPane, buttonPanel, 0, GridBagConstraints.RELATIVE, 1, 1, GridBagConstraints.HORIZONTAL, anchor, 1.0, 0.0, 0, 0, 0, 0);

        // Packing first gives the frame its final size, so centring uses the real dimensions.
        this.pack();
        FrameUtils.centreComponent(this, (JFrame) null);

        // Close operations
        this.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        this.setModalExclusionType(Dialog.ModalExclusionType.TOOLKIT_EXCLUDE);   // so we can send e-mail (or conenct) even if there is a modal dialog up
        // Kept above other windows so the license problem cannot be hidden behind them.
        this.setAlwaysOnTop(true);

        // add event listeners
        if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.MAIL))
            this.emailButton.addActionListener(new SendEmailListener(this, this.message));
        // Each of these buttons records a result and disposes the frame. Closing from the title
        // bar instead exits the JVM because of EXIT_ON_CLOSE.
        this.debugButton.addActionListener(new DialogButtonListener(this));
        this.connectButton.addActionListener(new DialogButtonListener(this));
        this.cancelButton.addActionListener(new DialogButtonListener(this));

    } // constructor


    /**
     * Sets the dialog visible, then loops until it is closed.
     *
     * @return the result: 0 for Debug, 1 for Connect, 2 for Cancel.
     */
    public int showAndWait()
    {
        // Must not be called on the event dispatch thread. The polling loop would block it, so no
        // button could ever hide the frame.
        this.setVisible(true);
        while (this.isVisible())
        {
            try
            {
                // Interrupts are ignored, and polling continues until the frame is hidden.
                Thread.sleep(100);   // sleep for a while
            }
            catch (InterruptedException ie)
            {
                /** do nothing */
            }
        }
        // Stays 2 (Cancel) unless a button listener changed it.
        return this.result;
    }

} // class NoLicenseDialog
