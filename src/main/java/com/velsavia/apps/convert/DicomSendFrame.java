/*
 * Sends the image shown by an ImageViewer to a remote DICOM node, and shows the connection
 * settings and a scrolling log of activity in one window. The constructor builds the node-list
 * menu, a configuration grid and the log panel, then restores the last chosen remote node from
 * user preferences. Pressing Send runs doIt, which reads the displayed image and any ROI bytes,
 * builds an ImageSender from the aeTitle, timeoutSeconds, loggingEnabled and remoteNode fields,
 * and starts it on a SendQueueThread. The sendWorker and pendingSends fields, which isSending
 * reads, describe the current send and the requests waiting behind it; the Change and Clear log
 * buttons are handed to listener objects that receive this frame.
 */
package com.velsavia.apps.convert;

import com.velsavia.dicom.DicomDebug;
import com.velsavia.dicom.association.DicomNode;
import com.velsavia.dicom.association.LocalApplicationEntity;
import com.velsavia.dicom.association.NodeList2;
import com.velsavia.imagedisplay.DisplayableImage;
import com.velsavia.imagedisplay.ImageViewer;
import com.velsavia.multisliceimage.roi.CanAddROIToFrame;
import com.velsavia.util.CancelledException;
import com.velsavia.util.FrameUtils;
import com.velsavia.util.GridBagConstrainer;
import com.velsavia.util.ImageOrganiserFrame;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.UIScaling;

import java.awt.Color;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.prefs.Preferences;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JMenuBar;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.border.TitledBorder;

/**
 * An Image Displayer for sending DICOM images over the network.
 */
public final class DicomSendFrame extends ImageOrganiserFrame implements LocalApplicationEntity {
    // class constants:
    private static final String SEND_LABEL = "Send";
    private static final String ENABLED_LABEL = "Enabled";
    private static final String DISABLED_LABEL = "Disabled";

    // connection settings:
    String aeTitle = DicomSend.defaultAeTitle;
    /**
     * Held in seconds; doIt multiplies it by 1000 before handing it to ImageSender, so a value of
     * 30 is passed as 30000.
     */
    int timeoutSeconds = DicomSend.defaultTimeout;
    /**
     * Passed unchanged to every new ImageSender; it starts as true, so the logging label first
     * reads Enabled.
     */
    boolean loggingEnabled = true;

    /**
     * Stays null until setRemoteNode runs. While it is null, doIt shows an error instead of
     * sending.
     */
    private DicomNode remoteNode = null;
    // the remote node that we wish to send data to

    private final JLabel remoteNodeLabel;  // show details of remote node
    final JLabel aeTitleLabel;  // show details of AE Title
    final JLabel timeoutLabel;  // show the timeout
    final JLabel loggingLabel;  // show the logging state

    final JLabel debugLabel;  // show details of debug options

    private final JButton aeTitleButton = new JButton("Change"); // set the AE Title
    private final JButton timeoutButton = new JButton("Change"); // set the timeout
    private final JButton loggingButton = new JButton("Change"); // enable/disable logging
    private final JButton debugButton = new JButton("Change"); // change debug logging

    /**
     * One shared text area of 8 rows by 40 columns; each ImageSender receives this same area.
     */
    JTextArea logArea = new JTextArea(8, 40);

    JButton clearLogButton = new JButton("Clear log");

    private ImageViewer imageDisplayer;

    // other instance variables
    ImageSender sendWorker = null; // the current send
    /**
     * isSending counts a non-empty list as busy even when no worker is alive.
     */
    List<ImageSender> pendingSends = new LinkedList<>(); // the queue of pending send requests


    /**
     * Constructor - creates the DICOM Send window with default AE title and timeouts.
     *
     * @param imageDisplayer the image displayer whose image will be sent.
     */
    public DicomSendFrame(ImageViewer imageDisplayer) {
        // Delegates so that both constructors share a single setup path.
        this(imageDisplayer, DicomSend.defaultAeTitle, DicomSend.defaultTimeout);
    } // constructor

    /**
     * Constructor - creates the Dicom Send window with specified AE title and timeout.
     *
     * @param imageDisplayer the image displayer whose image will be sent.
     * @param aeTitle        the Application Entity Title for this application.
     * @param timeoutSeconds the timeout associated with sending the data.
     */
    public DicomSendFrame(final ImageViewer imageDisplayer, String aeTitle, int timeoutSeconds) {
        // The null casts select the superclass constructor overload; the real displayer is kept in
        // this class's own field on the next line rather than given to the superclass.
        super((ImageViewer) null, "DICOM Send", (String) null);

        this.imageDisplayer = imageDisplayer;

        this.setIconImages(ConvertIcons.getIcons());

        // connection parameters
        this.aeTitle = aeTitle;
        this.timeoutSeconds = timeoutSeconds;

        // create a nodelist
        final NodeList2 nodeList = new NodeList2(this);

        // create a menu bar with the nodelist menu in it.
        final JMenuBar menuBar = new JMenuBar();
        menuBar.add(nodeList);
        this.setJMenuBar(menuBar);

        // log area
        this.logArea.setTransferHandler(null);
        JScrollPane textScrollPane = new JScrollPane(this.logArea);

        this.setActionDescription("DICOM send");

        this.doItButton.setText(SEND_LABEL);
        this.doItButton.setActionCommand(SEND_LABEL);
        // Send starts enabled only when a displayer exists and it currently holds an image;
        // enableSend and disableSend change this later.
        this.doItButton.setEnabled(imageDisplayer != null && imageDisplayer.getDisplayableImage() != null);
        this.doItButton.setToolTipText("Send the displayed image to the remote DICOM node");

        this.doneButton.setToolTipText("Finish with DICOM send");

        // The info panel is a grid of five rows and four columns: caption, current value, Change
        // button, and a filler panel that takes spare width.
        JPanel infoPanel = new JPanel();
        infoPanel.setLayout(new GridBagLayout());
        infoPanel.setBorder(new TitledBorder("Current configuration"));

        this.remoteNodeLabel = new JLabel("unset");
        this.remoteNodeLabel.setForeground(Color.blue);
        this.remoteNodeLabel.setToolTipText("Shows the current remote node to which images will be sent");

        this.aeTitleLabel = new JLabel(aeTitle);
        this.aeTitleLabel.setForeground(Color.blue);
        this.aeTitleLabel.setToolTipText("Shows this application's AE Title");

        this.timeoutLabel = new JLabel(Integer.toString(timeoutSeconds));
        this.timeoutLabel.setForeground(Color.blue);
        this.timeoutLabel.setToolTipText("Shows the current timeout in seconds");

        // Chosen from the field's starting value, since neither constructor takes a logging
        // argument.
        this.loggingLabel = new JLabel(this.loggingEnabled ? ENABLED_LABEL : DISABLED_LABEL);
        this.loggingLabel.setForeground(Color.blue);
        this.loggingLabel.setToolTipText("Shows whether logging is enabled");

        // Computed once here from the DicomDebug flags, so this label keeps this text until other
        // code resets it.
        this.debugLabel = new JLabel(this.debugLoggingDescription());
        this.debugLabel.setForeground(Color.blue);
        this.debugLabel.setToolTipText("Shows what sort of Debug logging enabled");

        // One scaled inset is shared by all the small buttons so they stay compact at any UI
        // scale.
        final Insets smallInsets = UIScaling.scaleInsets(new Insets(1, 1, 1, 1));
        this.aeTitleButton.setMargin(smallInsets);
        this.aeTitleButton.setToolTipText("Click to change this application's AE title");
        this.timeoutButton.setMargin(smallInsets);
        this.timeoutButton.setToolTipText("Click to change the timeout");
        this.loggingButton.setMargin(smallInsets);
        this.loggingButton.setToolTipText("Click to change logging state");
        this.debugButton.setMargin(smallInsets);
        this.debugButton.setToolTipText("Click to change debug logging");

        this.aeTitleButton.addActionListener(new AeTitleListener(this));
        this.timeoutButton.addActionListener(new TimeoutListener(this));
        this.loggingButton.addActionListener(new LoggingToggleListener(this));
        this.debugButton.addActionListener(new DebugLogListener(this));

        // add the components to the infoPanel
        GridBagConstrainer.constrain(infoPanel, new JLabel("Remote node: "),
                0, 0, // gridx, gridy
                1, 1,
                GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER,
                1.0, 0.0,
                0, 5,
                0, 0);
        GridBagConstrainer.constrain(infoPanel, this.remoteNodeLabel,
                1, 0,
                1, 1,
                GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER,
                1.0, 0.0,
                0, 0,
                0, 5);
        // The remote node row has no Change button; an empty panel fills column 2 so the row lines
        // up with the rows below.
        GridBagConstrainer.constrain(infoPanel, new JPanel(),
                2, 0,
                1, 1,
                GridBagConstraints.NONE, GridBagConstraints.CENTER,
                0.0, 0.0,
                0, 0,
                0, 5);
        GridBagConstrainer.constrain(infoPanel, new JPanel(),
                3, 0,
                1, 1,
                GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER,
                1.0, 0.0,
                0, 0,
                0, 5);

        GridBagConstrainer.constrain(infoPanel, new JLabel("AE Title: "),
                0, 1,
                1, 1,
                GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER,
                1.0, 0.0,
                0, 5,
                0, 0);
        GridBagConstrainer.constrain(infoPanel, this.aeTitleLabel,
                1, 1,
                1, 1,
                GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER,
                1.0, 0.0,
                0, 0,
                0, 5);
        GridBagConstrainer.constrain(infoPanel, this.aeTitleButton,
                2, 1,
                1, 1,
                GridBagConstraints.NONE, GridBagConstraints.CENTER,
                0.0, 0.0,
                0, 0,
                0, 5);
        GridBagConstrainer.constrain(infoPanel, new JPanel(),
                3, 1,
                1, 1,
                GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER,
                1.0, 0.0,
                0, 0,
                0, 5);

        GridBagConstrainer.constrain(infoPanel, new JLabel("Timeout: "),
                0, 2,
                1, 1,
                GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER,
                1.0, 0.0,
                0, 5,
                0, 0);
        GridBagConstrainer.constrain(infoPanel, this.timeoutLabel,
                1, 2,
                1, 1,
                GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER,
                1.0, 0.0,
                0, 0,
                0, 5);
        GridBagConstrainer.constrain(infoPanel, this.timeoutButton,
                2, 2,
                1, 1,
                GridBagConstraints.NONE, GridBagConstraints.CENTER,
                0.0, 0.0,
                0, 0,
                0, 5);
        GridBagConstrainer.constrain(infoPanel, new JPanel(),
                3, 2,
                1, 1,
                GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER,
                1.0, 0.0,
                0, 0,
                0, 5);

        GridBagConstrainer.constrain(infoPanel, new JLabel("Logging: "),
                0, 3,
                1, 1,
                GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER,
                1.0, 0.0,
                0, 5,
                0, 0);
        GridBagConstrainer.constrain(infoPanel, this.loggingLabel,
                1, 3,
                1, 1,
                GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER,
                1.0, 0.0,
                0, 0,
                0, 5);
        GridBagConstrainer.constrain(infoPanel, this.loggingButton,
                2, 3,
                1, 1,
                GridBagConstraints.NONE, GridBagConstraints.CENTER,
                0.0, 0.0,
                0, 0,
                0, 5);
        GridBagConstrainer.constrain(infoPanel, new JPanel(),
                3, 3,
                1, 1,
                GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER,
                1.0, 0.0,
                0, 0,
                0, 5);

        GridBagConstrainer.constrain(infoPanel, new JLabel("Debug logging: "),
                0, 4,
                1, 1,
                GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER,
                1.0, 0.0,
                0, 5,
                0, 0);
        GridBagConstrainer.constrain(infoPanel, this.debugLabel,
                1, 4,
                1, 1,
                GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER,
                1.0, 0.0,
                0, 0,
                0, 5);
        GridBagConstrainer.constrain(infoPanel, this.debugButton,
                2, 4,
                1, 1,
                GridBagConstraints.NONE, GridBagConstraints.CENTER,
                0.0, 0.0,
                0, 0,
                0, 5);
        GridBagConstrainer.constrain(infoPanel, new JPanel(),
                3, 4,
                1, 1,
                GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER,
                1.0, 0.0,
                0, 0,
                0, 5);

        // the log panel:
        final JPanel openPanel = new JPanel();
        // Three rows: a caption with a filler, the scroll pane spanning all three columns, and the
        // Clear log button centred between two fillers.
        openPanel.setLayout(new GridBagLayout());
        this.clearLogButton.setMargin(smallInsets);
        this.clearLogButton.setToolTipText("Click to clear the log of activity");
        this.clearLogButton.addActionListener(new ClearTextListener(this));

        GridBagConstrainer.constrain(openPanel, new JLabel("Log: "),
                0, 0, // gridx, gridy
                1, 1,
                GridBagConstraints.NONE, GridBagConstraints.NORTHWEST,
                0.0, 0.0, // weightx, weighty
                0, 0,
                0, 0);
        GridBagConstrainer.constrain(openPanel, new JPanel(),
                1, 0,
                2, 1,
                GridBagConstraints.HORIZONTAL, GridBagConstraints.NORTH,
                1.0, 0.0,
                0, 0,
                0, 0);
        // Weight 1.0 in both directions with BOTH fill lets the log take all extra space when the
        // window is resized.
        GridBagConstrainer.constrain(openPanel, textScrollPane,
                0, 1,
                3, 1,
                GridBagConstraints.BOTH, GridBagConstraints.CENTER,
                1.0, 1.0,
                0, 0,
                0, 0);
        GridBagConstrainer.constrain(openPanel, new JPanel(),
                0, 2,
                1, 1,
                GridBagConstraints.HORIZONTAL, GridBagConstraints.NORTH,
                1.0, 0.0,
                0, 0,
                0, 0);
        GridBagConstrainer.constrain(openPanel, this.clearLogButton,
                1, 2,
                1, 1,
                GridBagConstraints.NONE, GridBagConstraints.CENTER,
                0.0, 0.0,
                0, 0,
                0, 0);
        GridBagConstrainer.constrain(openPanel, new JPanel(),
                2, 2,
                1, 1,
                GridBagConstraints.HORIZONTAL, GridBagConstraints.NORTH,
                1.0, 0.0,
                0, 0,
                0, 0);

        // layout the frame:
        final Container cp = this.getContentPane();
        // The four panels stack top to bottom through RELATIVE gridy; only the log panel has
        // vertical weight, so it alone grows in height.
        cp.setLayout(new GridBagLayout());

        GridBagConstrainer.constrain(cp, this.outputPanel,
                0, GridBagConstraints.RELATIVE, // gridx, gridy
                1, 1,
                GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER,
                1.0, 0.0,
                0, 0,
                0, 0);
        GridBagConstrainer.constrain(cp, infoPanel,
                0, GridBagConstraints.RELATIVE, // gridx, gridy
                1, 1,
                GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER,
                1.0, 0.0,
                0, 0,
                0, 0);
        GridBagConstrainer.constrain(cp, openPanel,
                0, GridBagConstraints.RELATIVE, // gridx, gridy
                1, 1,
                GridBagConstraints.BOTH, GridBagConstraints.CENTER,
                1.0, 1.0,
                0, 0,
                0, 0);

        GridBagConstrainer.constrain(cp, this.bottomPanel,
                0, GridBagConstraints.RELATIVE, // gridx, gridy
                1, 1,
                GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER,
                1.0, 0.0,
                0, 0,
                0, 0);

        // read the remote node configuration
        try {
            // A null or empty list skips the block, leaving remoteNode null and the label reading
            // unset.
            final List<DicomNode> nodes = DicomNode.loadNodes();
            if (nodes != null && nodes.size() > 0) {
                // do we have a good default node?
                final Preferences prefs = Preferences.userRoot().node("/com/velsavia/apps/dicom/DicomSend");
                // An empty string here means no preference has been stored yet.
                final String defaultNode = prefs.get("remoteNode", "");
                // With no stored name the first node is used, and setRemoteNode then stores that
                // node as the new default.
                if (defaultNode == null || defaultNode.length() == 0)
                    this.setRemoteNode(nodes.get(0)); // just set the first node in the list
                else {
                    // search for the default node
                    for (int i = 0; i < nodes.size(); i++) {
                        // The loop does not stop at a match, so if several nodes share the stored
                        // name the last one wins; if none matches, remoteNode stays null.
                        DicomNode node = nodes.get(i);
                        if (node.getName().equals(defaultNode)) {
                            this.setRemoteNode(node); // match: set it as the default
                        }
                    }
                }
            }
        } catch (InvalidArgumentException ex) {
            // The frame still finishes building after this error, just with no remote node set.
            this.showError("corrupt remote node configuration: " + ex.getMessage());
        }

        // Packing must come after all components are added so the preferred size covers them; the
        // frame is then placed near the top-left corner and shifted if needed to fit the screen.
        this.pack();
        this.setLocation(0, 20); // top corner
        FrameUtils.makeFullyVisible(this);
    } // constructor


    /**
     * Called when the user clicks the "Send" button in the outputPanel.
     * It sends the displayed image to the remote node.
     */
    @Override
    public void doIt() {
        // make sure there's a remote node
        if (this.remoteNode == null)
            this.showError("remote node is not set");
        else {
            final DisplayableImage image = this.imageDisplayer.getDisplayableImage();
            if (image != null) {
                // do we have any ROIs?
                byte[] roiBytes = null;
                // Only a displayer implementing CanAddROIToFrame can supply ROI bytes; for any
                // other displayer roiBytes stays null and the image is sent without ROIs.
                if (this.imageDisplayer instanceof CanAddROIToFrame) {
                    try {
                        roiBytes = ((CanAddROIToFrame) this.imageDisplayer).getROIOutput();
                    } catch (IOException ioe) {
                        // An ROI failure is only a warning: roiBytes stays null and the send still
                        // goes ahead.
                        this.showWarning("couldn't save ROIs to DICOM image: " + ioe.getMessage());
                    }
                }

                // The ImageSender constructor may throw InvalidArgumentException or
                // CancelledException, so creating and starting the thread share one try block and
                // nothing starts if creation fails.
                try {
                    // create the sender, with any ROIs
                    ImageSender sendWorker = new ImageSender(image,
                            this.remoteNode,
                            this.aeTitle,
                            this.timeoutSeconds * 1000,
                            this.logArea,
                            this.loggingEnabled,
                            this,
                            roiBytes);

                    // start the worker
                    SendQueueThread sendQueueThread = new SendQueueThread(this, sendWorker);
                    // The send thread gets the lowest priority and is started at once; doIt
                    // returns without waiting for the transfer to finish.
                    sendQueueThread.setPriority(Thread.MIN_PRIORITY);
                    sendQueueThread.start();
                } catch (InvalidArgumentException iae) {
                    // A creation failure is shown both as an error dialog and in the status bar,
                    // whereas a cancellation only updates the status bar.
                    this.showError("couldn't send image: " + iae.getMessage());
                    this.showStatus(iae.getMessage());
                } catch (CancelledException ce) {
                    this.showStatus(ce.getMessage());
                }
            } else {  // no image loaded
                this.showError("no image is loaded");
                this.showStatus("no image is loaded");
            }
        } // remoteNode is not null
    } // doIt() method


    /**
     * Shows a status message in the statusText text field.
     */
    @Override
    public synchronized void showStatus(String statusMessage) {
        // Every status message is prefixed, so "done" appears as "Send: done".
        this.statusText.setText("Send: " + statusMessage);
    } // showStatus()

    /**
     * Enables the Send button.
     */
    public void enableSend() {
        this.doItButton.setEnabled(true);
    }

    /**
     * Disables the Send button.
     */
    public void disableSend() {
        this.doItButton.setEnabled(false);
    }

    // description of what sort of debugging we're doing:
    String debugLoggingDescription() {
        String description;
        // Each true DicomDebug flag appends a short tag and a space; for example, with only
        // isServicesDebug and isUpperLayerDebug true, the condition here is false and the result
        // is "Debugging: DUL SRV ".
        if (!DicomDebug.isDebugDisabled() && !DicomDebug.isServicesDebug() && !DicomDebug.isUpperLayerDebug())
            description = "No debug logging";
        else {
            description = "Debugging: ";
            if (DicomDebug.isDebugDisabled())
                description += "DCM ";
            if (DicomDebug.isServicesDebug())
                description += "DUL ";
            if (DicomDebug.isUpperLayerDebug()) description += "SRV ";
        }

        return description;
    } // debugLoggingDescription()

    /**
     * Tells whether we are currently sending data.
     */
    public boolean isSending() {
        // Busy means the current worker is alive or at least one request is queued; a null field
        // counts as idle.
        return (this.sendWorker != null && this.sendWorker.isAlive()) ||
                (this.pendingSends != null && this.pendingSends.size() > 0);
    }

    /**
     * Gets the AE Title for this Application Entity.
     *
     * @return the local AE Title as a String.
     */
    @Override
    public String getAeTitle() {
        return this.aeTitle;
    }

    /**
     * Sets the remote DICOM node to which we are sending stuff.
     *
     * @param node the remote DICOM node to which we are sending stuff.
     */
    @Override
    public void setRemoteNode(DicomNode node) {
        // The node must not be null, because its name is read for the label and the preference.
        this.remoteNode = node;
        this.remoteNodeLabel.setText(node.getName());

        // store node as the default node in the preference space
        final Preferences prefs = Preferences.userRoot().node("/com/velsavia/apps/dicom/DicomSend");
        // Stored under the same preference node and key that the constructor reads, so the next
        // frame opens with this node already chosen.
        prefs.put("remoteNode", this.remoteNode.getName());
    }

} // Class DicomSendFrame
