/*
 * Lays out a preferences page of check boxes plus a coordinate-system sub-panel, and moves their
 * state to and from stored preferences held by FileUtils, Analyze75Header, NIFTIHeader and the
 * sub-panel. The owning dialog is expected to call revertSettings, resetToDefaults or
 * savePreferences; the constructor itself ends by calling revertSettings, so a new panel already
 * shows the stored values. Two boxes are phrased as "do not warn", so they hold the inverse of the
 * stored warn flags, and each is inverted again on load and on save. The FSL and SPM orientation
 * boxes share one action listener.
 */
package com.velsavia.util.prefs;

import com.velsavia.geom3d.CoordinateSystem$Panel;
import com.velsavia.multisliceimage.Analyze.Analyze75Header;
import com.velsavia.multisliceimage.Analyze.NIFTIHeader;
import com.velsavia.util.FileUtils;
import com.velsavia.util.GridBagConstrainer;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JCheckBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.border.TitledBorder;

/**
 * A JPanel with interoperability preferences to view on the PreferencesDialog.
 */
class InteroperabilityPanel extends JPanel {
  /**
   * The dialog that this panel is displayed in.
   */
  private final PreferencesDialog dialog;

  // CHECK BOXES
  private final JCheckBox posixNamesBox = new JCheckBox("<html>Conveter creates images with<br>POSIX-compliant names");
  /**
   * These two boxes are worded as the negation of the stored warn-about-negative-size preferences,
   * so a checked box means the stored warn flag is false.
   */
  private final JCheckBox ignoreNegativeWidthBox = new JCheckBox("<html>Do not warn about negative pixel widths<br>in Analyze 7.5 images");
  private final JCheckBox ignoreNegativeHeightBox = new JCheckBox("<html>Do not warn about negative pixel heights<br>in Analyze 7.5 images");
  /**
   * Only the NIFTI orientation pair below gets a shared listener; this box and the suppress-flip
   * box are loaded and saved independently of each other.
   */
  private final JCheckBox forceFlipBox = new JCheckBox("<html>Flip Analyze 7.5 images upside down,<br>even if the header says they shouldn't be");
  private final JCheckBox suppressFlipBox = new JCheckBox("<html>Do not flip Analyze 7.5 images the right way up,<br>even if the header says they should be");
  private final JCheckBox createNonFlippedBox = new JCheckBox("<html>Create new Analyze 7.5 images only with<br>non-flipped orientations");
  /**
   * Maps directly onto NIFTIHeader's FSL-compatible preference, with no inversion.
   */
  private final JCheckBox fslCompatibleBox = new JCheckBox("<html>FSL-compatibility mode for NIFTI images with<br>no orientation information");
  private final JCheckBox saveFslOrientBox = new JCheckBox("<html>Save NIFTI images in an FSL-compatible<br>orientation, when possible");
  private final JCheckBox saveSpmOrientBox = new JCheckBox("<html>Save NIFTI images in an SPM-compatible<br>orientation, when possible");

  // coordinate system preference
  private final CoordinateSystem$Panel coordinateSystemPanel = new CoordinateSystem$Panel();

  /**
   * Creates a new InteroperabilityPanel.
   *
   * @param dialog The dialog that this panel is displayed in.
   */
  InteroperabilityPanel(PreferencesDialog dialog) {
    super();
    // Kept so status messages can be shown from revertSettings and resetToDefaults; a null dialog
    // would throw there, already during construction, because the constructor calls
    // revertSettings.
    this.dialog = dialog;

    // GridBagLayout must be in place before the GridBagConstrainer calls below add components with
    // constraints.
    this.setLayout(new GridBagLayout());
    this.setBorder(new TitledBorder("Interoperability settings"));

    // Tooltips start with html so the br tags split them over several lines; the escaped
    // characters are en dashes in the listed ranges.
    this.posixNamesBox.setToolTipText("<html>Checking this box will ensure that the Image Converter will produce images with<br>" +
                                      "file names that are POSIX-compliant. A POSIX-compliant file name can contain " +
                                      "<br>only the characters A\u2013Z, a\u2013z, 0\u20139, \".\", \"_\" and \"-\".");
    this.ignoreNegativeWidthBox.setToolTipText("<html>Negative pixel widths in Analyze 7.5 images can be produced by FSL and indicate<br>" +
                                               "that an image should be flipped horizontally. Checking this box will perform<br>" +
                                               "that flip automatically without issuing a warning message.");
    this.ignoreNegativeHeightBox.setToolTipText("<html>Negative pixel heights in Analyze 7.5 images can be produced by FSL and indicate<br>" +
                                                "that an image should be flipped vertically. Checking this box will perform that<br>" +
                                                "flip automatically without issuing a warning message.");
    this.forceFlipBox.setToolTipText("<html>Some external programs write images with non-flipped orientations, even if the images<br>" +
                                     "are flipped. Checking this box will automatically cause them to be treated as flipped.");
    this.suppressFlipBox.setToolTipText("<html>Some external programs write images with flipped orientations, even if the images are<br>" +
                                        "not flipped. Checking this box will automatically cause them to be treated as non-flipped.");
    this.createNonFlippedBox.setToolTipText("<html>Some programs cannot handle images with flipped orientations. <br>" +
                                            "Checking this box will instruct <b>Jim</b> to create new images with non-flipped orientation when possible.");
    this.fslCompatibleBox.setToolTipText("<html>FSL interprets NIFTI images with both the {@code sform} and {@code qform} unset<br>" +
                                         "as having an increasing patient left coordinate with increasing stored pixel<br>" +
                                         "data column number.<br>" +
                                         "Checking this box will instruct <b>Jim</b> to so the same when reading NIFTI images,<br>" +
                                         "and will prevent <b>Jim</b> from writing NIFTI images without orientation<br>" +
                                         "information, when possible");
    this.saveFslOrientBox.setToolTipText("<html>FSL cannot correctly display NIFTI images with arbitrary orientations. <br>" +
                                         "Checking this box will instruct <b>Jim</b> to save NIFTI images with an FSL-compatible orientation, when possible.");
    this.saveSpmOrientBox.setToolTipText("<html>SPM cannot correctly display NIFTI images with arbitrary orientations. <br>" +
                                         "Checking this box will instruct <b>Jim</b> to save NIFTI images with an SPM-compatible orientation, when possible.");

    // Only this first box is pinned to row 0; every later component uses RELATIVE for its row, so
    // it goes directly below the one added before it, and the rows follow the order of these
    // calls.
    GridBagConstrainer.constrain(this, this.posixNamesBox,
                                 0, 0, 1, 1,
                                 GridBagConstraints.NONE, GridBagConstraints.WEST,
                                 0.0, 0.0,
                                 0, 0, 0, 5);
    GridBagConstrainer.constrain(this, this.ignoreNegativeWidthBox,
                                 0, GridBagConstraints.RELATIVE, 1, 1,
                                 GridBagConstraints.NONE, GridBagConstraints.WEST,
                                 0.0, 0.0,
                                 0, 0, 0, 5);
    GridBagConstrainer.constrain(this, this.ignoreNegativeHeightBox,
                                 0, GridBagConstraints.RELATIVE, 1, 1,
                                 GridBagConstraints.NONE, GridBagConstraints.WEST,
                                 0.0, 0.0,
                                 0, 0, 0, 5);
    GridBagConstrainer.constrain(this, this.forceFlipBox,
                                 0, GridBagConstraints.RELATIVE, 1, 1,
                                 GridBagConstraints.NONE, GridBagConstraints.WEST,
                                 0.0, 0.0,
                                 0, 0, 0, 5);
    GridBagConstrainer.constrain(this, this.suppressFlipBox,
                                 0, GridBagConstraints.RELATIVE, 1, 1,
                                 GridBagConstraints.NONE, GridBagConstraints.WEST,
                                 0.0, 0.0,
                                 0, 0, 0, 5);
    GridBagConstrainer.constrain(this, this.createNonFlippedBox,
                                 0, GridBagConstraints.RELATIVE, 1, 1,
                                 GridBagConstraints.NONE, GridBagConstraints.WEST,
                                 0.0, 0.0,
                                 0, 0, 0, 5);
    GridBagConstrainer.constrain(this, this.fslCompatibleBox,
                                 0, GridBagConstraints.RELATIVE, 1, 1,
                                 GridBagConstraints.NONE, GridBagConstraints.WEST,
                                 0.0, 0.0,
                                 0, 0, 0, 5);
    GridBagConstrainer.constrain(this, this.saveFslOrientBox,
                                 0, GridBagConstraints.RELATIVE, 1, 1,
                                 GridBagConstraints.NONE, GridBagConstraints.WEST,
                                 0.0, 0.0,
                                 0, 0, 0, 5);
    GridBagConstrainer.constrain(this, this.saveSpmOrientBox,
                                 0, GridBagConstraints.RELATIVE, 1, 1,
                                 GridBagConstraints.NONE, GridBagConstraints.WEST,
                                 0.0, 0.0,
                                 0, 0, 0, 5);
    // Unlike the check boxes, the coordinate-system sub-panel fills horizontally with a horizontal
    // weight of 1.0, so it widens with the page instead of keeping its preferred width.
    GridBagConstrainer.constrain(this, this.coordinateSystemPanel,
                                 0, GridBagConstraints.RELATIVE, 1, 1,
                                 GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
                                 1.0, 0.0,
                                 0, 0, 0, 5);
    // An empty filler panel that fills both ways with both weights at 1.0 takes up all the spare
    // space, which keeps the rows above packed against the top of the page.
    GridBagConstrainer.constrain(this, new JPanel(),
                                 0, GridBagConstraints.RELATIVE, 1, 1,
                                 GridBagConstraints.BOTH, GridBagConstraints.WEST,
                                 1.0, 1.0,
                                 0, 0, 0, 5);

    // one shared listener for the FSL and SPM orientation check boxes
    OrientationExclusionListener orientationListener = new OrientationExclusionListener(this.saveFslOrientBox, this.saveSpmOrientBox);
    // The same listener instance is attached to both boxes, so it can respond to a click on either
    // one. It is attached before revertSettings runs, but setSelected does not fire action events,
    // so the loading below does not trigger it.
    this.saveFslOrientBox.addActionListener(orientationListener);
    this.saveSpmOrientBox.addActionListener(orientationListener);

    // Must run last: it reads every box field and calls the dialog, so all fields and the dialog
    // reference have to be set first.
    this.revertSettings();
  }

  /**
   * Reverts the fields on the panel to the last saved preferences.
   */
  void revertSettings() {
    this.posixNamesBox.setSelected(FileUtils.getPreferredPosixCompliant());
    // Inverted load: if the stored warn-about-negative-width flag is true, the box is unchecked.
    // Saving that unchecked box writes !false, which is true again, so an untouched page keeps the
    // stored value.
    this.ignoreNegativeWidthBox.setSelected(!Analyze75Header.getPreferredWarnNegativePixelWidth());
    this.ignoreNegativeHeightBox.setSelected(!Analyze75Header.getPreferredWarnNegativePixelHeight());
    this.forceFlipBox.setSelected(Analyze75Header.getPreferredFlipNonFlipped());
    this.suppressFlipBox.setSelected(Analyze75Header.getPreferredDoNotFlipFlipped());
    this.createNonFlippedBox.setSelected(Analyze75Header.getPreferredCreateNonFlipped());
    this.fslCompatibleBox.setSelected(NIFTIHeader.getPreferredFSLCompatibleNIFTI());
    this.saveFslOrientBox.setSelected(NIFTIHeader.getPreferredSaveFSLOrient());
    this.saveSpmOrientBox.setSelected(NIFTIHeader.getPreferredSaveSPMOrient());
    // The sub-panel loads its own stored coordinate system, so this panel never handles that value
    // directly.
    this.coordinateSystemPanel.setPreferredCoordinateSystem();
    // Reports on the dialog's status line rather than in a popup, because this also runs silently
    // at construction.
    this.dialog.showStatus("Interoperability settings reverted");
  }

  /**
   * Resets the interoperability defaults.
   */
  void resetToDefaults() {
    // Unchecked ignore boxes mean warnings are on by default for negative pixel widths and
    // heights.
    this.posixNamesBox.setSelected(false);
    this.ignoreNegativeWidthBox.setSelected(false);
    this.ignoreNegativeHeightBox.setSelected(false);
    this.forceFlipBox.setSelected(false);
    this.suppressFlipBox.setSelected(false);
    this.createNonFlippedBox.setSelected(false);
    this.fslCompatibleBox.setSelected(false);
    // The only box checked by default; the SPM orientation box is cleared. As with revert,
    // setSelected raises no action event, so the shared orientation listener plays no part in
    // setting this pair.
    this.saveFslOrientBox.setSelected(true);
    this.saveSpmOrientBox.setSelected(false);
    this.coordinateSystemPanel.setDefaults();
    // Nothing is saved here; the defaults become stored preferences only if savePreferences is
    // called afterwards.
    this.dialog.showStatus("Interoperability defaults set");
  }

  /**
   * Saves the interoperability preferences.
   */
  void savePreferences() {
    // FileUtils
    FileUtils.savePreferredPosixCompliant(this.posixNamesBox.isSelected());
    // Analyze75Header
    Analyze75Header.savePreferredWarnNegativePixelWidth(!this.ignoreNegativeWidthBox.isSelected());
    Analyze75Header.savePreferredWarnNegativePixelHeight(!this.ignoreNegativeHeightBox.isSelected());
    // The width and height warn flags above are saved inverted, matching the inversion in
    // revertSettings; the flip-related boxes from here on are saved as shown.
    Analyze75Header.savePreferredFlipNonFlipped(this.forceFlipBox.isSelected());
    Analyze75Header.savePreferredDoNotFlipFlipped(this.suppressFlipBox.isSelected());
    Analyze75Header.savePreferredCreateNonFlipped(this.createNonFlippedBox.isSelected());
    // NIFTIHeader
    NIFTIHeader.savePreferredFSLCompatibleNIFTI(this.fslCompatibleBox.isSelected());
    // Both orientation flags are written exactly as the boxes currently show them; no rule between
    // the pair is enforced at save time, beyond whatever the listener has already done to the
    // boxes.
    NIFTIHeader.savePreferredSaveFSLOrient(this.saveFslOrientBox.isSelected());
    NIFTIHeader.savePreferredSaveSPMOrient(this.saveSpmOrientBox.isSelected());
    // CoordinateSystem.Panel
    this.coordinateSystemPanel.savePreferredCoordinateSystem();

    // Confirmation is shown in a modal message dialog centred on this panel; the call blocks until
    // the user dismisses it, after every preference store has already been written.
    JOptionPane.showMessageDialog(this,
                                  "Interoperability preferences saved",
                                  "Saved",
                                  JOptionPane.INFORMATION_MESSAGE);
  }
}
