/*
 * Shows the disclaimer text in a modal, scrollable HTML pane with an accept button and a decline
 * button, and blocks inside its own constructor until the dialog is hidden. Accepting stores a
 * true flag under ACKNOWLEDGED_KEY in the user preferences node, then hides and disposes the
 * dialog; declining ends the process. The overridden setVisible refuses every hide request until
 * that stored flag is true, so closing the window from its title bar only brings up a reminder,
 * and the accept handler has to write the flag before it hides the dialog.
 */
package com.velsavia.apps.jim;

import com.velsavia.util.FrameUtils;
import com.velsavia.util.GridBagConstrainer;
import com.velsavia.util.UIScaling;
import com.velsavia.util.VelsaviaEditorPane;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.prefs.Preferences;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * A modal dialog that presents the clinical-use disclaimer to the user, and requires acknowledgement before proceeding.
 * 
 */

class DisclaimerDialog extends JDialog {

  /** Width of the scrolling disclaimer text pane in pixels. */
  private static final int PANE_WIDTH = 800;

  /** Height of the scrolling disclaimer text pane in pixels. */
  private static final int PANE_HEIGHT = 550;

  /**
   * The preferences key under which the acknowledgement flag is stored once the
   * user has accepted the disclaimer.
   */
  static final String ACKNOWLEDGED_KEY = "disclaimerAcknowledged";

  /** HTML text of the clinical-use disclaimer shown in the scrolling pane. */
  private static final String DISCLAIMER_TEXT = "<HTML><p><b>Jim</b> is designed, intended and licensed for research use or investigational purposes only, and it is not licensed for clinical use. " +
          "<p>The Department of Health and Human Services (DHHS) National Institute of Health (NIH) defines \"research\" as... <blockquote>" +
          "<p>\" ... a systematic investigation, including research development, testing and evaluation, designed to develop or contribute to generalizable knowledge... \" " +
          "(Cf. 45 CFR 46.102(d)) </blockquote> <p>The \"human subject\" in research is... <blockquote><p>\" ... a living individual about whom an investigator... " +
          "conducting research obtains (1) data through intervention or interaction with the individual, or (2) identifiable private information. Intervention includes " +
          "both physical procedures by which data are gathered and manipulations of the subject or the subject's environment that are performed for research purposes. " +
          "Interaction includes communication or interpersonal contact between the investigator and subject... \"" +
          "(Cf. 45 CFR 46.102(f)) </blockquote> <p>Similarly, the DHHS Food and Drug Administration (FDA) defines an \"investigation\" as... <blockquote>" +
          "<p>\"... a clinical investigation or research involving one or more subjects to determine the safety or effectiveness of a device... \"" +
          "(Cf. 21 CFR 812.3(h)) </blockquote> <p>The FDA definition of a \"subject\" is... <blockquote> <p>\" ... a human who participates in an investigation, either as an " +
          "individual on whom... an investigational device is used or as a control. A subject may be in normal health or may have a medical condition or disease... \" " +
          "(Cf. 21 CFR 812.3(p)) </blockquote> <p>A clinical investigation is a form of research in which the data and information collected are intended to be used to support " +
          "the claims of a device's safety or effectiveness. The FDA regards software used in medical applications to be a medical device. " +
          "<p>Northwind Imaging Ltd makes no claims that <b>Jim</b>, or any products supplied by Northwind Imaging, is approved for clinical use. All licensees and users of " +
          "products supplied by Northwind Imaging understand and accept that any information gained by using these products, whether the information comes from display, " +
          "processing, analysis or measurement, may not in any way be used for clinical purposes. Northwind Imaging Ltd makes no representation that <b>Jim</b>, or any " +
          "products supplied by Northwind Imaging is either safe or effective for any intended use for which research may currently be performed. " +
          "<p>It is expressly stated here that: <blockquote> <p><b>Jim</b>, or any products supplied by Northwind Imaging Ltd ARE TO BE USED FOR RESEARCH PURPOSES ONLY. " +
          "USE FOR CLINICAL PURPOSES IS EXPRESSLY FORBIDDEN.</blockquote> <p>Approval of <b>Jim</b> and other software products for clinical use has neither been applied " +
          "for, nor received, in any country, including the United States of America. " +
          "</p>" +
          "You should contact your governing ethical approvals board or risk manager if you have any questions or concerns. " +
          "This disclaimer and the statements above are to make clear the regulatory status of <b>Jim</b> and other software products supplied by Northwind Imaging Ltd. " +
          "</html>";

  /**
   * Constructs a new DisclaimerDialog as a modal dialog.
   */
  DisclaimerDialog(final Frame parent) {
    // The third argument makes the dialog modal, so the setVisible(true) at the end of this
    // constructor does not return until the dialog is hidden; whoever constructs it resumes only
    // after acceptance, since declining exits instead.
    super(parent, "Jim Clinical Use Disclaimer", true);

    VelsaviaEditorPane disclaimerPane = new VelsaviaEditorPane("text/html", DISCLAIMER_TEXT);
    // The preferred size starts as 800 by 550 and goes through UIScaling before use; pack() below
    // then sizes the dialog around it.
    disclaimerPane.setPreferredSize(UIScaling.scaleDimension(new Dimension(PANE_WIDTH, PANE_HEIGHT)));
    disclaimerPane.setCaretPosition(0);
    JScrollPane scrollPane = new JScrollPane(disclaimerPane);

    JButton acknowledgeButton = new JButton("I have read and accept this Disclaimer");
    JButton declineButton = new JButton("I do not accept");

    Container contentPane = this.getContentPane();
    contentPane.setLayout(new GridBagLayout());

    // Row 0 holds the scroll pane across all five columns with both weights 1.0, so it takes the
    // extra height when the dialog is resized.
    GridBagConstrainer.constrain(contentPane, scrollPane, 0, 0, 5, 1,
            GridBagConstraints.BOTH, GridBagConstraints.NORTH, 1.0, 1.0, 0, 0, 0, 0);
    // Row 1 alternates empty panels (columns 0, 2 and 4, each weightx 1.0) with the two buttons
    // (columns 1 and 3, weight 0); spare width is split equally between the three fillers, e.g.
    // 300 spare pixels give 100 to each, keeping the buttons evenly spaced.
    GridBagConstrainer.constrain(contentPane, new JPanel(), 0, 1, 1, 1,
            GridBagConstraints.HORIZONTAL, GridBagConstraints.SOUTH, 1.0, 0.0, 0, 0, 0, 0);
    GridBagConstrainer.constrain(contentPane, acknowledgeButton, 1, 1, 1, 1,
            GridBagConstraints.NONE, GridBagConstraints.SOUTH, 0.0, 0.0, 0, 0, 0, 0);
    GridBagConstrainer.constrain(contentPane, new JPanel(), 2, 1, 1, 1,
            GridBagConstraints.HORIZONTAL, GridBagConstraints.SOUTH, 1.0, 0.0, 0, 0, 0, 0);
    GridBagConstrainer.constrain(contentPane, declineButton, 3, 1, 1, 1,
            GridBagConstraints.NONE, GridBagConstraints.SOUTH, 0.0, 0.0, 0, 0, 0, 0);
    GridBagConstrainer.constrain(contentPane, new JPanel(), 4, 1, 1, 1,
            GridBagConstraints.HORIZONTAL, GridBagConstraints.SOUTH, 1.0, 0.0, 0, 0, 0, 0);

    this.setBackground(Color.WHITE);
    // pack() has to run before getSize() below, because the centring arithmetic needs the packed
    // size.
    this.pack();

    acknowledgeButton.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent evt) {
        // The flag is stored before setVisible(false) because the overridden setVisible reads it
        // and would otherwise refuse to hide the dialog.
        Preferences.userRoot().node("/com/velsavia/apps/jim").putBoolean(ACKNOWLEDGED_KEY, true);
        setVisible(false);
        dispose();
      }
    });

    declineButton.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent evt) {
        // Declining ends the whole process with status 0, so the caller's code after the
        // constructor never runs.
        System.exit(0);
      }
    });

    // centre frame
    Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
    Dimension frameSize = this.getSize();
    // Top-left corner that centres the packed dialog; e.g. a 1920-wide screen and an 820-wide
    // dialog give x = (1920 - 820) / 2 = 550.
    this.setLocation((screenSize.width - frameSize.width) / 2, (screenSize.height - frameSize.height) / 2);
    FrameUtils.makeFullyVisible(this);

    // this will block until the user accepts or declines the disclaimer
    this.setVisible(true);
  } // constructor

  /**
   * Every hide request passes through here, including the accept handler's and the one JDialog's
   * default HIDE_ON_CLOSE handling makes when the window is closed from its title bar.
   */
  @Override
  public void setVisible(final boolean b) {
    // prevent the dialog from closing unless the disclaimer has been acknowledged
    if (!b) {
      // The test reads the stored preference rather than a field, so a flag already saved earlier
      // also lets the dialog hide.
      if (!Preferences.userRoot().node("/com/velsavia/apps/jim").getBoolean(ACKNOWLEDGED_KEY, false)) {
        JOptionPane.showMessageDialog(this,
                "Please accept or decline the Disclaimer",
                "Accept or Decline",
                JOptionPane.INFORMATION_MESSAGE);
        // Returning without calling super keeps the dialog showing, so the modal setVisible(true)
        // in the constructor keeps blocking.
        return;
      }
    }
    // Showing (b true) is never intercepted; hiding reaches this call only once the flag is true.
    super.setVisible(b);
  } // setVisible method

} // class DisclaimerDialog
