/*
 * Builds the Find Text dialog for an InfoViewerFrame: a search field, Previous and Next buttons, a
 * match-case box and a done button. One FindDialog$FindListener listens to the field's caret and
 * key events and to both arrow buttons, and runs each search through the parent frame. The
 * components and the searchBackwards flag are package-private because that listener reads and
 * writes them directly, enabling the buttons and recolouring the field. Construction lays out
 * three grid rows, packs the dialog and places it beside the parent.
 */
package com.velsavia.apps.jim;

import com.velsavia.util.ComponentUtils;
import com.velsavia.util.DoneButton;
import com.velsavia.util.FrameUtils;
import com.velsavia.util.GridBagConstrainer;
import com.velsavia.util.SVG;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Point;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;

/**
 * The Find Dialog displayed by the Information Viewer Frame.
 *
 */
class FindDialog extends JDialog {
   /**
    * The listener paints this background, with white text, onto the search field when the frame's
    * search returns a negative result; a later successful or empty search restores black on white.
    */
   static final Color errorBackground = new Color(0xff, 0x66, 0x66);

   private final static String forwardIconPath = "svg/SearchForward.svg";
   private final static String backwardIconPath = "svg/SearchBackward.svg";

   /**
    * Loaded once when the class initialises, as 12 by 12 icons shared by the Previous and Next
    * buttons of every dialog instance.
    */
   private final static Icon forwardIcon = SVG.getIcon(FindDialog.class, forwardIconPath, 12, 12);
   private final static Icon backwardIcon = SVG.getIcon(FindDialog.class, backwardIconPath, 12, 12);

   /**
    * No action command is set on the buttons, so Swing reports each button's text as its action
    * command; these labels must stay equal to the "Previous" and "Next" strings the listener
    * compares, or the buttons would do nothing.
    */
   private final static String previousLabel = "Previous";
   private final static String nextLabel = "Next";
   private final static String matchCaseLabel = "Match case";

   final JTextField searchField = new JTextField(15);
   final JButton previousButton = new JButton(previousLabel, backwardIcon);
   final JButton nextButton = new JButton(nextLabel, forwardIcon);
   final JCheckBox matchCaseCheckBox = new JCheckBox(matchCaseLabel);
   /**
    * Direction of the last search: the listener sets it from whichever arrow button was pressed,
    * and caret and Enter-key searches reuse it unchanged, so they go forward until Previous is
    * pressed.
    */
   boolean searchBackwards = false;

   /**
    * Constructor for a dialog with an InfoViewerFrame parent.
    */
   public FindDialog(InfoViewerFrame parent) {
      super(parent, "Find Text");

      DoneButton doneButton = new DoneButton(this);

      this.searchField.setToolTipText("Enter a phrase for which to search");
      this.previousButton.setToolTipText("Search for the previous occurrence of this text");
      this.nextButton.setToolTipText("Search for the next occurrence of this text");
      this.matchCaseCheckBox.setToolTipText("Select to perform a case-sensitive search");
      doneButton.setToolTipText("Finish with text search");

      this.previousButton.setMargin(ComponentUtils.NULL_INSETS);
      this.nextButton.setMargin(ComponentUtils.NULL_INSETS);

      // listeners
      FindDialog$FindListener findListener = new FindDialog$FindListener(this, parent);
      // Every caret move in the field, including each typed character, runs an incremental search
      // with first set to false; the key listener reacts only to Enter, which searches with first
      // set to true, as the arrow buttons do.
      this.searchField.addCaretListener(findListener);
      this.searchField.addKeyListener(findListener);
      this.previousButton.addActionListener(findListener);
      this.nextButton.addActionListener(findListener);

      // Both arrows start disabled because the field starts empty; the listener enables them once
      // it sees text and disables them when it finds the field empty.
      this.previousButton.setEnabled(false);
      this.nextButton.setEnabled(false);

      // Construct button panel
      JPanel buttonPanel = new JPanel();
      buttonPanel.setLayout(new GridBagLayout());
      GridBagConstrainer.constrain(buttonPanel,
                                   this.previousButton,
                                   0, 0,
                                   1, 1,
                                   GridBagConstraints.NONE, GridBagConstraints.WEST,
                                   0.0, 0.0,
                                   0, 0, 0, 0);
      GridBagConstrainer.constrain(buttonPanel,
                                   this.nextButton,
                                   1, 0,
                                   1, 1,
                                   GridBagConstraints.NONE, GridBagConstraints.WEST,
                                   0.0, 0.0,
                                   0, 0, 0, 0);
      GridBagConstrainer.constrain(buttonPanel,
                                   this.matchCaseCheckBox,
                                   2, 0,
                                   1, 1,
                                   GridBagConstraints.NONE, GridBagConstraints.WEST,
                                   0.0, 0.0,
                                   0, 0, 0, 0);
      // This spacer in column 3 is the only cell in the row with horizontal fill and a weight of
      // 1.0, so it takes all spare width and pushes the done button to the right edge.
      GridBagConstrainer.constrain(buttonPanel,
                                   new JPanel(), // spacer
                                   3, 0,
                                   1, 1,
                                   GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
                                   1.0, 0.0,
                                   0, 0, 0, 0);
      GridBagConstrainer.constrain(buttonPanel,
                                   doneButton,
                                   4, 0,
                                   1, 1,
                                   GridBagConstraints.NONE, GridBagConstraints.WEST,
                                   0.0, 0.0,
                                   0, 0, 0, 2);

      // construct search panel
      JPanel searchPanel = new JPanel();
      searchPanel.setLayout(new GridBagLayout());
      JLabel iconLabel = new JLabel((Icon) UIManager.get("OptionPane.questionIcon"));
      iconLabel.setBorder(new EmptyBorder(5, 5, 5, 5));
      GridBagConstrainer.constrain(searchPanel, iconLabel,
                                   0, 0,
                                   1, 1,
                                   GridBagConstraints.NONE, GridBagConstraints.CENTER,
                                   0.0, 0.0,
                                   0, 0, 0, 0);
      GridBagConstrainer.constrain(searchPanel, new JLabel("Find:"), 1, 0, 1, 1,
                                   GridBagConstraints.NONE, GridBagConstraints.WEST,
                                   0.0, 0.0, 0, 0, 0, 5);
      // The field has the row's only non-zero horizontal weight, so it stretches when the dialog
      // is widened.
      GridBagConstrainer.constrain(searchPanel, this.searchField, 2, 0, 1, 1,
                                   GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
                                   1.0, 0.0, 0, 0, 0, 0);

      Container contentPane = this.getContentPane();
      contentPane.setLayout(new GridBagLayout());
      GridBagConstrainer.constrain(contentPane, searchPanel,
                                   0, 0,
                                   1, 1,
                                   GridBagConstraints.BOTH, GridBagConstraints.WEST,
                                   1.0, 1.0,
                                   0, 0, 0, 0);
      // Empty middle row that shares the vertical weight with the search panel, so extra height is
      // split between them and the button row stays at the bottom.
      GridBagConstrainer.constrain(contentPane, new JPanel(), // spacer
                                   0, 1,
                                   1, 1,
                                   GridBagConstraints.BOTH, GridBagConstraints.CENTER,
                                   1.0, 1.0,
                                   0, 0, 0, 0);
      GridBagConstrainer.constrain(contentPane, buttonPanel,
                                   0, 2,
                                   1, 1,
                                   GridBagConstraints.HORIZONTAL, GridBagConstraints.SOUTH,
                                   1.0, 0.0,
                                   0, 0, 0, 0);

      // Packing first gives the dialog its final size before it is positioned.
      this.pack();

      // position just to the right of the parent frame
      Point rootLoc = parent.getLocation();
      Dimension rootSize = parent.getSize();
      // The left edge goes 10 pixels past the parent's right edge and 20 pixels below its top; a
      // parent at (100, 50) that is 800 wide puts the dialog at (910, 70).
      this.setLocation((int) (rootLoc.getX() + rootSize.getWidth() + 10.0), (int) (rootLoc.getY() + 20.0));

      FrameUtils.makeFullyVisible(this);
   } // constructor

} // class FindDialog
