/*
 * A Swing panel for the preferences dialog that shows and edits many unrelated startup settings:
 * display units, master and slave interpolation, screen rendering interpolation, complex display
 * mode, preferred image class, file-writing options for UNC, Analyze 7.5 and NIFTI images, startup
 * directory, input-field clearing, NaN on fit failure, recent-image count and table separator. The
 * constructor builds every control, groups radio buttons so each group allows one choice, lays
 * them out in one GridBagLayout grid, then calls revert. The dialog drives three entry points:
 * revert loads the stored preferences into the controls, setDefaults puts program defaults into
 * the controls without storing them, and savePreferences validates and writes the controls back to
 * each owning class. Nothing is stored until savePreferences runs.
 */
package com.velsavia.util.prefs;

import com.velsavia.apps.jim.ImageDisplayFrame;
import com.velsavia.apps.jim.UnitsButton;
import com.velsavia.graph.TableSeparator;
import com.velsavia.image.ComplexMode;
import com.velsavia.image.ImageUtils;
import com.velsavia.image.WritableImage;
import com.velsavia.image.RenderingInterpolationType;
import com.velsavia.math.NumericalPreferences;
import com.velsavia.multisliceimage.Analyze.Analyze75Image;
import com.velsavia.multisliceimage.Analyze.NIFTIImage;
import com.velsavia.multisliceimage.UNC.UNCImage;
import com.velsavia.util.ComponentUtils;
import com.velsavia.util.GridBagConstrainer;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.RecentImagesMenu;
import com.velsavia.util.Util;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.prefs.Preferences;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.TitledBorder;

/**
 * A panel used for setting miscellaneous preferences, to be added to the {@link PreferencesDialog}.
 */
@SuppressWarnings("serial")
class MiscPreferencesPanel extends JPanel {
   /**
    * Owning dialog, used only to show a one-line status after revert, setDefaults or
    * savePreferences finishes.
    */
   private final PreferencesDialog dialog;
   /**
    * Each pair or set of radio buttons below is joined in its own ButtonGroup in the constructor,
    * so selecting one clears the others. This lets revert, setDefaults and savePreferences work by
    * calling setSelected(true) on one button and testing isSelected on the rest.
    */
   private final JRadioButton mmButton;
   private final JRadioButton pixelsButton;
   private final JRadioButton masterInterpOffButton;
   private final JRadioButton masterInterpOnButton;
   private final JRadioButton slaveInterpOffButton;
   private final JRadioButton slaveInterpOnButton;
   private final JRadioButton realModeButton;
   private final JRadioButton imaginaryModeButton;
   private final JRadioButton magnitudeModeButton;
   private final JRadioButton phaseModeButton;
   private final JCheckBox overwriteUncCheckBox;
   private final JRadioButton analyzeUncompressedButton;
   private final JRadioButton analyzeCompressedButton;
   private final JRadioButton niftiUncompressedButton;
   private final JRadioButton niftiCompressedButton;
   private final JRadioButton niftiTwoFilesButton;
   private final JRadioButton niftiOneFileButton;
   /**
    * One button per writable image class, at the same index as that class in
    * ImageUtils.getWritableImageClasses(). The constructor, revert, setDefaults and
    * savePreferences each fetch that list again and index this array with it, so the list must
    * keep the same order and length for the panel's lifetime.
    */
   private final JRadioButton[] imageClassButtons;

   /**
    * Not private, unlike the other controls, so code elsewhere in the package can read or set the
    * typed directory. A blank value means no fixed startup directory; see revert and
    * savePreferences.
    */
   final JTextField startupDirectoryField;
   private final JButton chooseStartupDirectoryButton;
   private final JCheckBox clearInputFieldsCheckBox;
   private final JCheckBox writeNaNCheckBox;
   /**
    * Holds an Integer in the range 0 to 30; savePreferences casts its value straight to Integer.
    */
   private final JSpinner recentImagesSpinner;
   private final JRadioButton spaceSeparatorButton;
   private final JRadioButton tabSeparatorButton;
   private final JRadioButton commaSeparatorButton;
   /**
    * Manages its own stored value: revert, setDefaults and savePreferences each delegate to it
    * rather than reading or writing a preference here.
    */
   private final RenderingInterpolationType.ComboBox renderingInterpolationCombo;

   /**
    * Constructor.
    *
    * @param dialog dialog that this panel is to be attached to.
    */
   MiscPreferencesPanel(PreferencesDialog dialog) {
      // All final fields are assigned first, because the grouping, layout and revert steps below
      // use them.
      this.dialog = dialog;
      this.mmButton = new JRadioButton("mm");
      this.pixelsButton = new JRadioButton("pixels");
      this.masterInterpOffButton = new JRadioButton("off");
      this.masterInterpOnButton = new JRadioButton("on");
      this.slaveInterpOffButton = new JRadioButton("off");
      this.slaveInterpOnButton = new JRadioButton("on");
      this.realModeButton = new JRadioButton(ComplexMode.REAL.toString());
      this.imaginaryModeButton = new JRadioButton(ComplexMode.IMAGINARY.toString());
      this.magnitudeModeButton = new JRadioButton(ComplexMode.MAGNITUDE.toString());
      this.phaseModeButton = new JRadioButton(ComplexMode.PHASE.toString());
      // A label starting with <html> is rendered by Swing as HTML, which lets long labels and
      // tooltips use tags such as <b>, <br> and lists.
      this.overwriteUncCheckBox = new JCheckBox("<html>Overwrite existing UNC images");
      this.niftiTwoFilesButton = new JRadioButton("Two files - .hdr & .img");
      this.niftiOneFileButton = new JRadioButton("One file - .nii");
      this.analyzeUncompressedButton = new JRadioButton("Uncompressed");
      this.analyzeCompressedButton = new JRadioButton("Compressed");
      this.niftiUncompressedButton = new JRadioButton("Uncompressed");
      this.niftiCompressedButton = new JRadioButton("Compressed");
      this.startupDirectoryField = new JTextField(20);
      this.chooseStartupDirectoryButton = new JButton("Choose new startup directory");
      this.clearInputFieldsCheckBox = new JCheckBox("<html>Clear input file names when a tool is closed");
      this.writeNaNCheckBox = new JCheckBox("<html>Write Not-a-Number to image when fitting fails");
      // The initial value comes from the stored recent-image count. SpinnerNumberModel throws
      // IllegalArgumentException if that value falls outside 0 to 30, so construction fails if the
      // stored count is out of that range.
      this.recentImagesSpinner = new JSpinner(
         new SpinnerNumberModel(RecentImagesMenu.getPreferredNRecentImages(), 0, 30, 1));
      this.spaceSeparatorButton = new JRadioButton("Space");
      this.tabSeparatorButton = new JRadioButton("Tab");
      this.commaSeparatorButton = new JRadioButton("Comma (,)");
      this.renderingInterpolationCombo = new RenderingInterpolationType.ComboBox();

      // set layout
      this.setLayout(new GridBagLayout());

      // add a border
      this.setBorder(new TitledBorder("Miscellaneous settings on startup"));

      // Units choice: mm or pixels, written back through UnitsButton.storeMmPreference as a single
      // boolean.
      ButtonGroup unitsButtonGroup = new ButtonGroup();
      unitsButtonGroup.add(this.mmButton);
      unitsButtonGroup.add(this.pixelsButton);
      this.mmButton.setToolTipText("<html>Set display units to <b>mm</b> on startup</html>");
      this.pixelsButton.setToolTipText("<html>Set display units to <b>pixels</b> on startup</html>");

      // group the buttons that control whether interpolation in the master and slave displays is on at startup
      ButtonGroup masterInterpModeButtonGroup = new ButtonGroup();
      // Master and slave interpolation get separate groups so each can be on or off on its own.
      masterInterpModeButtonGroup.add(this.masterInterpOffButton);
      masterInterpModeButtonGroup.add(this.masterInterpOnButton);
      this.masterInterpOffButton.setToolTipText(
         "<html>Set interpolation in the master display to <b>off</b> at startup</html>");
      this.masterInterpOnButton.setToolTipText(
         "<html>Set interpolation in the master display to <b>on</b> at startup</html>");

      ButtonGroup slaveInterpModeButtonGroup = new ButtonGroup();
      slaveInterpModeButtonGroup.add(this.slaveInterpOffButton);
      slaveInterpModeButtonGroup.add(this.slaveInterpOnButton);
      this.slaveInterpOffButton.setToolTipText(
         "<html>Set interpolation in the slave displays to <b>off</b> at startup</html>");
      this.slaveInterpOnButton.setToolTipText(
         "<html>Set interpolation in the slave displays to <b>on</b> at startup</html>");

      // group the complex mode buttons
      ButtonGroup complexModeButtonGroup = new ButtonGroup();
      // The four complex-mode buttons share one group. Their labels come from the ComplexMode
      // constants, so the text stays in step with the enum's toString.
      complexModeButtonGroup.add(this.realModeButton);
      complexModeButtonGroup.add(this.imaginaryModeButton);
      complexModeButtonGroup.add(this.magnitudeModeButton);
      complexModeButtonGroup.add(this.phaseModeButton);
      this.realModeButton.setToolTipText("<html>Set complex display mode to <b>Real</b> at startup</html>");
      this.imaginaryModeButton.setToolTipText(
         "<html>Set complex display mode to <b>Imaginary</b> at startup</html>");
      this.magnitudeModeButton.setToolTipText(
         "<html>Set complex display mode to <b>Magnitude</b> at startup</html>");
      this.phaseModeButton.setToolTipText("<html>Set complex display mode to <b>Phase</b> at startup</html>");

      // group the image class buttons
      ButtonGroup imageClassesButtonGroup = new ButtonGroup();
      // create buttons for each writable image class
      List<?> writableImageClasses = ImageUtils.getWritableImageClasses();
      // The array is sized from the current class list so each button index maps to the class at
      // the same list index.
      this.imageClassButtons = new JRadioButton[writableImageClasses.size()];
      // For each class, a label is built from its common name, for example a common name of X
      // gives the button text "X images".
      for (int i = 0; i < writableImageClasses.size(); i++) {
         // The list is untyped, so each element is cast to a WritableImage class before asking for
         // its common name.
         String commonName = ImageUtils.getWritableImageCommonName((Class<? extends WritableImage>) writableImageClasses.get(i));
         JRadioButton button = new JRadioButton(commonName + " images");
         button.setToolTipText("<html>Select if you work most with <b>" + commonName + "</b> images</html>");
         this.imageClassButtons[i] = button;
         imageClassesButtonGroup.add(this.imageClassButtons[i]);
      }
      // Selects the first class as a starting point; revert later replaces it with the stored
      // preference if that class is in the list. This index needs at least one writable image
      // class, because an empty list leaves a zero-length array and this access throws.
      this.imageClassButtons[0].setSelected(true);

      // Tooltip describes both states of the UNC overwrite flag stored through
      // UNCImage.savePreferredOverwrite.
      this.overwriteUncCheckBox.setToolTipText("<html>When a UNC image is to be created, and an image with the same name already <br>" +
                                                  "exists on disk, then:<br>" +
                                                  "<ul><li>If this checkbox is <em>not</em> selected, the image will not be overwritten" +
                                                  "<li>If ths checkbox <em>is</em> selected, the image will be overwritten</ul>");

      // NIFTI file layout: two files (.hdr and .img) or one .nii file. It is stored as a single
      // boolean that is true for one file.
      ButtonGroup niftiFilesGroup = new ButtonGroup();
      niftiFilesGroup.add(this.niftiTwoFilesButton);
      niftiFilesGroup.add(this.niftiOneFileButton);
      this.niftiTwoFilesButton.setToolTipText(
         "Select if you like your NIFTI images in .hdr/.img files");
      this.niftiOneFileButton.setToolTipText(
         "Select if you like your NIFTI images in one .nii file");

      ButtonGroup analyzeCompressionGroup = new ButtonGroup();
      analyzeCompressionGroup.add(this.analyzeUncompressedButton);
      analyzeCompressionGroup.add(this.analyzeCompressedButton);
      this.analyzeUncompressedButton.setToolTipText("Select if you like your Analyze images uncompressed");
      this.analyzeCompressedButton.setToolTipText("Select if you like your Analyze images compressed");

      ButtonGroup niftiCompressionGroup = new ButtonGroup();
      niftiCompressionGroup.add(this.niftiUncompressedButton);
      niftiCompressionGroup.add(this.niftiCompressedButton);
      this.niftiUncompressedButton.setToolTipText("Select if you like your NIFTI images uncompressed");
      this.niftiCompressedButton.setToolTipText("Select if you like your NIFTI images compressed");

      // Three separators in one group. savePreferences maps them to TableSeparator.SPACE, TAB or
      // COMMA.
      ButtonGroup tableSeparatorGroup = new ButtonGroup();
      tableSeparatorGroup.add(this.spaceSeparatorButton);
      tableSeparatorGroup.add(this.tabSeparatorButton);
      tableSeparatorGroup.add(this.commaSeparatorButton);
      this.spaceSeparatorButton.setToolTipText("<html>Select to write graph/table data with space<br>character separators between columns.");
      this.tabSeparatorButton.setToolTipText("<html>Select to write graph/table data with TAB<br>character separators between columns.");
      this.commaSeparatorButton.setToolTipText("<html>Select to write graph/table data with comma<br>character separators between columns.");

      // units buttons panel
      JPanel unitsButtonPanel = new JPanel();
      // Each option group sits in its own small GridBagLayout panel, so its buttons stay on one
      // row and the whole panel fills a single cell of the main grid.
      unitsButtonPanel.setLayout(new GridBagLayout());
      GridBagConstrainer.constrain(unitsButtonPanel,
                                   this.mmButton,
                                   0, 0,
                                   1, 1,
                                   GridBagConstraints.NONE,
                                   GridBagConstraints.WEST,
                                   0, 0,
                                   0, 0, 0, 5);
      GridBagConstrainer.constrain(unitsButtonPanel,
                                   this.pixelsButton,
                                   1, 0,
                                   1, 1,
                                   GridBagConstraints.NONE,
                                   GridBagConstraints.WEST,
                                   0, 0,
                                   0, 0, 0, 5);
      // An empty panel with horizontal fill and weight in the last column takes up the row's spare
      // width, so the two buttons stay packed to the left.
      GridBagConstrainer.constrain(unitsButtonPanel,
                                   new JPanel(),
                                   2, 0,
                                   1, 1,
                                   GridBagConstraints.HORIZONTAL,
                                   GridBagConstraints.WEST,
                                   1, 0,
                                   0, 0, 0, 5);
      // add label and panel
      GridBagConstrainer.constrain(this,
                                   new JLabel("Units:"),
                                   0, 0,
                                   1, 1,
                                   GridBagConstraints.NONE,
                                   GridBagConstraints.WEST,
                                   0, 0,
                                   0, 0, 0, 5);
      // Rows 0 to 4 of the main grid hold units, master interpolation, slave interpolation,
      // rendering interpolation and complex mode, with labels in column 0 and controls in column
      // 1.
      GridBagConstrainer.constrain(this,
                                   unitsButtonPanel,
                                   1, 0,
                                   1, 1,
                                   GridBagConstraints.NONE,
                                   GridBagConstraints.WEST,
                                   0, 0,
                                   0, 0, 0, 0);

      // master interpolation mode control panel
      JPanel masterInterpModePanel = new JPanel();
      masterInterpModePanel.setLayout(new GridBagLayout());
      GridBagConstrainer.constrain(masterInterpModePanel,
                                   this.masterInterpOffButton,
                                   0, 0,
                                   1, 1,
                                   GridBagConstraints.NONE,
                                   GridBagConstraints.WEST,
                                   0, 0,
                                   0, 0, 0, 5);
      GridBagConstrainer.constrain(masterInterpModePanel,
                                   this.masterInterpOnButton,
                                   1, 0,
                                   1, 1,
                                   GridBagConstraints.NONE,
                                   GridBagConstraints.WEST,
                                   0, 0,
                                   0, 0, 0, 5);
      GridBagConstrainer.constrain(masterInterpModePanel,
                                   new JPanel(),
                                   2, 0,
                                   1, 1,
                                   GridBagConstraints.HORIZONTAL,
                                   GridBagConstraints.WEST,
                                   1, 0,
                                   0, 0, 0, 5);
      // add label and panel
      GridBagConstrainer.constrain(this,
                                   new JLabel("Interpolation in master display:"),
                                   0, 1,
                                   1, 1,
                                   GridBagConstraints.NONE,
                                   GridBagConstraints.WEST,
                                   0, 0,
                                   0, 0, 0, 5);
      // Placed at row 1, directly under the units row.
      GridBagConstrainer.constrain(this,
                                   masterInterpModePanel,
                                   1, 1,
                                   1, 1,
                                   GridBagConstraints.NONE,
                                   GridBagConstraints.WEST,
                                   0, 0,
                                   0, 0, 0, 0);

      // slave interpolation mode control panel
      JPanel slaveInterpModePanel = new JPanel();
      slaveInterpModePanel.setLayout(new GridBagLayout());
      GridBagConstrainer.constrain(slaveInterpModePanel,
                                   this.slaveInterpOffButton,
                                   0, 0,
                                   1, 1,
                                   GridBagConstraints.NONE,
                                   GridBagConstraints.WEST,
                                   0, 0,
                                   0, 0, 0, 5);
      GridBagConstrainer.constrain(slaveInterpModePanel,
                                   this.slaveInterpOnButton,
                                   1, 0,
                                   1, 1,
                                   GridBagConstraints.NONE,
                                   GridBagConstraints.WEST,
                                   0, 0,
                                   0, 0, 0, 5);
      GridBagConstrainer.constrain(slaveInterpModePanel,
                                   new JPanel(),
                                   2, 0,
                                   1, 1,
                                   GridBagConstraints.HORIZONTAL,
                                   GridBagConstraints.WEST,
                                   1, 0,
                                   0, 0, 0, 5);
      // add label and panel
      GridBagConstrainer.constrain(this,
                                   new JLabel("Interpolation in slave displays:"),
                                   0, 2,
                                   1, 1,
                                   GridBagConstraints.NONE,
                                   GridBagConstraints.WEST,
                                   0, 0,
                                   0, 0, 0, 5);
      // Placed at row 2, under master interpolation.
      GridBagConstrainer.constrain(this,
                                   slaveInterpModePanel,
                                   1, 2,
                                   1, 1,
                                   GridBagConstraints.NONE,
                                   GridBagConstraints.WEST,
                                   0, 0,
                                   0, 0, 0, 0);

      // add control for the rendering interpolation type
      GridBagConstrainer.constrain(this,
                                   new JLabel("<html>Screen rendering interpolation:"),
                                   0, 3,
                                   1, 1,
                                   GridBagConstraints.NONE,
                                   GridBagConstraints.NORTHWEST,
                                   0.0, 0.0,
                                   0, 0, 0, 5);
      // The label above uses NORTHWEST anchoring, so it lines up with the top of the combo box
      // cell.
      GridBagConstrainer.constrain(this,
                                   this.renderingInterpolationCombo,
                                   1, 3,
                                   1, 1,
                                   GridBagConstraints.NONE,
                                   GridBagConstraints.NORTHWEST,
                                   0.0, 0.0,
                                   0, 0, 0, 0);

      // complex modes panel
      JPanel complexModePanel = new JPanel();
      complexModePanel.setLayout(new GridBagLayout());
      GridBagConstrainer.constrain(complexModePanel,
                                   this.realModeButton,
                                   0, 0,
                                   1, 1,
                                   GridBagConstraints.NONE,
                                   GridBagConstraints.WEST,
                                   0, 0,
                                   0, 0, 0, 5);
      GridBagConstrainer.constrain(complexModePanel,
                                   this.imaginaryModeButton,
                                   1, 0,
                                   1, 1,
                                   GridBagConstraints.NONE,
                                   GridBagConstraints.WEST,
                                   0, 0,
                                   0, 0, 0, 5);
      // Complex modes form a 2 x 2 grid: Real and Imaginary on the first row, Magnitude and Phase
      // on the second.
      GridBagConstrainer.constrain(complexModePanel,
                                   this.magnitudeModeButton,
                                   0, 1,
                                   1, 1,
                                   GridBagConstraints.NONE,
                                   GridBagConstraints.WEST,
                                   0, 0,
                                   0, 0, 0, 5);
      GridBagConstrainer.constrain(complexModePanel,
                                   this.phaseModeButton,
                                   1, 1,
                                   1, 1,
                                   GridBagConstraints.NONE,
                                   GridBagConstraints.WEST,
                                   0, 0,
                                   0, 0, 0, 5);
      // This filler spans both rows of the complex-mode grid, so both rows stay left-aligned.
      GridBagConstrainer.constrain(complexModePanel,
                                   new JPanel(),
                                   2, 0,
                                   1, 2,
                                   GridBagConstraints.HORIZONTAL,
                                   GridBagConstraints.WEST,
                                   1, 0,
                                   0, 0, 0, 5);
      // add label and panel
      GridBagConstrainer.constrain(this,
                                   new JLabel("Complex mode:"),
                                   0, 4,
                                   1, 1,
                                   GridBagConstraints.NONE,
                                   GridBagConstraints.NORTHWEST,
                                   0, 0,
                                   0, 0, 0, 5);
      // NORTHWEST anchoring keeps the two-row complex panel level with the top of its label.
      GridBagConstrainer.constrain(this,
                                   complexModePanel,
                                   1, 4,
                                   1, 1,
                                   GridBagConstraints.NONE,
                                   GridBagConstraints.NORTHWEST,
                                   0, 0,
                                   0, 0, 0, 0);

      // image class buttons
      GridBagConstrainer.constrain(this,
                                   new JLabel("I work most often with:"),
                                   0, 5,
                                   1, 1,
                                   GridBagConstraints.NONE,
                                   GridBagConstraints.WEST,
                                   0, 0,
                                   0, 0, 0, 5);
      // add all the buttons to the panel
      for (int i = 0; i < writableImageClasses.size(); i++) {
         // Class buttons fill column 1 from row 5 down, one per row; the first shares row 5 with
         // the label. With 3 classes they take rows 5, 6 and 7.
         GridBagConstrainer.constrain(this,
                                      this.imageClassButtons[i],
                                      1, i + 5,
                                      1, 1,
                                      GridBagConstraints.NONE,
                                      GridBagConstraints.WEST,
                                      0, 0,
                                      0, 0, 0, 0);
      }

      // Every row from here on is offset by the class count, so these controls always sit below
      // the last class button whatever the list length. With 3 classes this checkbox lands at row
      // 9 and spans both columns.
      GridBagConstrainer.constrain(this,
                                   this.overwriteUncCheckBox,
                                   0, 6 + writableImageClasses.size(),
                                   2, 1,
                                   GridBagConstraints.HORIZONTAL,
                                   GridBagConstraints.WEST,
                                   1, 0,
                                   0, 0, 0, 5);

      // analyze compression buttons panel
      JPanel analyzeCompressionButtonPanel = new JPanel();
      analyzeCompressionButtonPanel.setLayout(new GridBagLayout());
      GridBagConstrainer.constrain(analyzeCompressionButtonPanel,
                                   this.analyzeUncompressedButton,
                                   0, 0,
                                   1, 1,
                                   GridBagConstraints.NONE,
                                   GridBagConstraints.WEST,
                                   0, 0,
                                   0, 0, 0, 5);
      GridBagConstrainer.constrain(analyzeCompressionButtonPanel,
                                   this.analyzeCompressedButton,
                                   1, 0,
                                   1, 1,
                                   GridBagConstraints.NONE,
                                   GridBagConstraints.WEST,
                                   0, 0,
                                   0, 0, 0, 5);
      GridBagConstrainer.constrain(analyzeCompressionButtonPanel,
                                   new JPanel(),
                                   2, 0,
                                   1, 1,
                                   GridBagConstraints.HORIZONTAL,
                                   GridBagConstraints.WEST,
                                   1, 0,
                                   0, 0, 0, 5);
      // add label and panel
      GridBagConstrainer.constrain(this,
                                   new JLabel("I like my Analyze 7.5 images:"),
                                   0, 7 + writableImageClasses.size(),
                                   1, 1,
                                   GridBagConstraints.NONE,
                                   GridBagConstraints.WEST,
                                   0, 0,
                                   0, 0, 0, 5);
      // The Analyze compression choice is stored as a single boolean that is true for compressed.
      GridBagConstrainer.constrain(this,
                                   analyzeCompressionButtonPanel,
                                   1, 7 + writableImageClasses.size(),
                                   1, 1,
                                   GridBagConstraints.NONE,
                                   GridBagConstraints.WEST,
                                   0, 0,
                                   0, 0, 0, 0);

      GridBagConstrainer.constrain(this,
                                   new JLabel("I like my NIFTI images in:"),
                                   0, 8 + writableImageClasses.size(),
                                   1, 1,
                                   GridBagConstraints.NONE,
                                   GridBagConstraints.WEST,
                                   0, 0,
                                   0, 0, 0, 5);
      // The two NIFTI file-layout buttons go straight into the main grid on consecutive rows, not
      // in a subpanel, so they stack vertically in column 1.
      GridBagConstrainer.constrain(this,
                                   this.niftiTwoFilesButton,
                                   1, 8 + writableImageClasses.size(),
                                   1, 1,
                                   GridBagConstraints.NONE,
                                   GridBagConstraints.WEST,
                                   0, 0,
                                   0, 0, 0, 0);
      // One row below the two-file button; with 3 classes these two buttons sit at rows 11 and 12.
      GridBagConstrainer.constrain(this,
                                   this.niftiOneFileButton,
                                   1, 9 + writableImageClasses.size(),
                                   1, 1,
                                   GridBagConstraints.NONE,
                                   GridBagConstraints.WEST,
                                   0, 0,
                                   0, 0, 0, 0);

      // nifti compression buttons panel
      JPanel niftiCompressionButtonPanel = new JPanel();
      niftiCompressionButtonPanel.setLayout(new GridBagLayout());
      GridBagConstrainer.constrain(niftiCompressionButtonPanel,
                                   this.niftiUncompressedButton,
                                   0, 0,
                                   1, 1,
                                   GridBagConstraints.NONE,
                                   GridBagConstraints.WEST,
                                   0, 0,
                                   0, 0, 0, 5);
      GridBagConstrainer.constrain(niftiCompressionButtonPanel,
                                   this.niftiCompressedButton,
                                   1, 0,
                                   1, 1,
                                   GridBagConstraints.NONE,
                                   GridBagConstraints.WEST,
                                   0, 0,
                                   0, 0, 0, 5);
      GridBagConstrainer.constrain(niftiCompressionButtonPanel,
                                   new JPanel(),
                                   2, 0,
                                   1, 1,
                                   GridBagConstraints.HORIZONTAL,
                                   GridBagConstraints.WEST,
                                   1, 0,
                                   0, 0, 0, 5);

      // add label and panel
      GridBagConstrainer.constrain(this,
                                   new JLabel("I like my NIFTI images:"),
                                   0, 10 + writableImageClasses.size(),
                                   1, 1,
                                   GridBagConstraints.NONE,
                                   GridBagConstraints.WEST,
                                   0, 0,
                                   0, 0, 0, 5);
      // NIFTI compression comes after the file-layout rows, at 10 plus the class count.
      GridBagConstrainer.constrain(this,
                                   niftiCompressionButtonPanel,
                                   1, 10 + writableImageClasses.size(),
                                   1, 1,
                                   GridBagConstraints.NONE,
                                   GridBagConstraints.WEST,
                                   0, 0,
                                   0, 0, 0, 0);

      // add the startup directory field
      this.startupDirectoryField.setToolTipText("<html>Set the working directory on startup.<br>" +
                                                   "Leave blank if you want Jim to start in whatever is the current working directory.");
      // A blank field is how the user asks for no fixed startup directory. revert shows blank when
      // the stored directory equals ".", and savePreferences stores null for blank text.
      GridBagConstrainer.constrain(this,
                                   new JLabel("Startup directory:"),
                                   0, 11 + writableImageClasses.size(),
                                   1, 1,
                                   GridBagConstraints.NONE,
                                   GridBagConstraints.WEST,
                                   0, 0,
                                   0, 0, 0, 5);
      // The text field gets horizontal fill and weight, so it widens with the panel.
      GridBagConstrainer.constrain(this,
                                   startupDirectoryField,
                                   1, 11 + writableImageClasses.size(),
                                   1, 1,
                                   GridBagConstraints.HORIZONTAL,
                                   GridBagConstraints.WEST,
                                   1, 0,
                                   0, 0, 0, 0);

      // add the button to choose the startup directory
      GridBagConstrainer.constrain(this,
                                   this.chooseStartupDirectoryButton,
                                   1, 12 + writableImageClasses.size(),
                                   1, 1,
                                   GridBagConstraints.NONE,
                                   GridBagConstraints.WEST,
                                   0, 0,
                                   0, 0, 0, 0);
      // Zero insets keep the button's text tight to its border.
      this.chooseStartupDirectoryButton.setMargin(ComponentUtils.NULL_INSETS);
      // The listener is given this panel, which lets it reach the package-visible
      // startupDirectoryField.
      this.chooseStartupDirectoryButton.addActionListener(new StartupDirectoryListener(this));
      this.chooseStartupDirectoryButton.setToolTipText("<html>Click to select the startup directory<br> or type in the directory name above.");

      this.clearInputFieldsCheckBox.setToolTipText("<html>Select if you want a toolkit's input file fields to be cleared whenever you<br>" +
                                                      "close a toolkit. This will force you to re-select all the input images and files,<br>" +
                                                      "possibly helping to prevent you from making mistakes in your processing caused<br>" +
                                                      "by using the wrong input files.");
      this.writeNaNCheckBox.setToolTipText("<html>When a pixel-by-pixel parameter estimation procedure fails, the value written to<br>" +
                                              "the corresponding pixel in the output parameter images will be either:<br>" +
                                              "<ul><li>Zero if this checkbox <em>is not</em> selected, or" +
                                              "<li>Not-a-Number (NaN) if this checkbox <em>is</em> selected.</ul>");
      // These two checkboxes span both columns, like the UNC overwrite checkbox.
      GridBagConstrainer.constrain(this,
                                   this.clearInputFieldsCheckBox,
                                   0, 13 + writableImageClasses.size(),
                                   2, 1,
                                   GridBagConstraints.HORIZONTAL,
                                   GridBagConstraints.WEST,
                                   1, 0,
                                   0, 0, 0, 5);
      GridBagConstrainer.constrain(this,
                                   new JPanel(),
                                   1, 13 + writableImageClasses.size(),
                                   1, 1,
                                   GridBagConstraints.HORIZONTAL,
                                   GridBagConstraints.WEST,
                                   1, 0,
                                   0, 0, 0, 0);

      // Fit-failure behaviour: NaN when checked, zero when unchecked, stored through
      // NumericalPreferences.setNanOnFitFailure.
      GridBagConstrainer.constrain(this,
                                   this.writeNaNCheckBox,
                                   0, 14 + writableImageClasses.size(),
                                   2, 1,
                                   GridBagConstraints.HORIZONTAL,
                                   GridBagConstraints.WEST,
                                   1, 0,
                                   0, 0, 0, 5);
      GridBagConstrainer.constrain(this,
                                   new JPanel(),
                                   1, 14 + writableImageClasses.size(),
                                   1, 1,
                                   GridBagConstraints.HORIZONTAL,
                                   GridBagConstraints.WEST,
                                   1, 0,
                                   0, 0, 0, 0);

      // add the spinner to control the number of recent images maintained
      this.recentImagesSpinner.setToolTipText("<html>Set the number of recent images maintained<br>" +
                                                 "in the <b>Recent Images</b> menu (under the <b>File</b> menu)");
      // The spinner row follows the two checkbox rows, at 15 plus the class count.
      GridBagConstrainer.constrain(this,
                                   new JLabel("Number of recent images:"),
                                   0, 15 + writableImageClasses.size(),
                                   1, 1,
                                   GridBagConstraints.NONE,
                                   GridBagConstraints.WEST,
                                   0, 0,
                                   0, 0, 0, 5);
      // No fill is set, so the spinner keeps its preferred width instead of stretching.
      GridBagConstrainer.constrain(this,
                                   this.recentImagesSpinner,
                                   1, 15 + writableImageClasses.size(),
                                   1, 1,
                                   GridBagConstraints.NONE,
                                   GridBagConstraints.WEST,
                                   0, 0,
                                   0, 0, 0, 0);

      // table separator buttons panel
      JPanel tableSeparatorButtonPanel = new JPanel();
      tableSeparatorButtonPanel.setLayout(new GridBagLayout());
      GridBagConstrainer.constrain(tableSeparatorButtonPanel,
                                   this.spaceSeparatorButton,
                                   0, 0,
                                   1, 1,
                                   GridBagConstraints.NONE,
                                   GridBagConstraints.WEST,
                                   0, 0,
                                   0, 0, 0, 5);
      GridBagConstrainer.constrain(tableSeparatorButtonPanel,
                                   this.tabSeparatorButton,
                                   1, 0,
                                   1, 1,
                                   GridBagConstraints.NONE,
                                   GridBagConstraints.WEST,
                                   0, 0,
                                   0, 0, 0, 5);
      GridBagConstrainer.constrain(tableSeparatorButtonPanel,
                                   this.commaSeparatorButton,
                                   2, 0,
                                   1, 1,
                                   GridBagConstraints.NONE,
                                   GridBagConstraints.WEST,
                                   0, 0,
                                   0, 0, 0, 5);
      GridBagConstrainer.constrain(tableSeparatorButtonPanel,
                                   new JPanel(),
                                   3, 0,
                                   1, 1,
                                   GridBagConstraints.HORIZONTAL,
                                   GridBagConstraints.WEST,
                                   1, 0,
                                   0, 0, 0, 5);
      // add label and panels
      GridBagConstrainer.constrain(this,
                                   new JLabel("<html>Separator character when writing<br>graph/table data:"),
                                   0, 16 + writableImageClasses.size(),
                                   1, 1,
                                   GridBagConstraints.NONE,
                                   GridBagConstraints.NORTHWEST,
                                   0, 0,
                                   0, 0, 0, 5);
      // The separator panel fills horizontally, and its own trailing filler keeps the three
      // buttons at the left edge.
      GridBagConstrainer.constrain(this,
                                   tableSeparatorButtonPanel,
                                   1, 16 + writableImageClasses.size(),
                                   1, 1,
                                   GridBagConstraints.HORIZONTAL,
                                   GridBagConstraints.NORTHWEST,
                                   1, 0,
                                   0, 0, 0, 0);

      // add an empty panel to take up any extra space
      GridBagConstrainer.constrain(this,
                                   new JPanel(),
                                   0, 17 + writableImageClasses.size(),
                                   0, 1,
                                   GridBagConstraints.BOTH,
                                   GridBagConstraints.CENTER,
                                   1, 1,
                                   0, 0, 0, 0);

      // The controls are filled from the stored preferences once layout is done, so a new panel
      // always opens showing the current settings.
      this.revert();
   } // constructor


   /**
    * Sets the GUI components to correspond with the current saved user preferences.
    */
   void revert() {
      // The stored boolean selects mm when true and pixels when false; the ButtonGroup deselects
      // the other button.
      if (UnitsButton.readMmPreference())
         this.mmButton.setSelected(true);
      else
         this.pixelsButton.setSelected(true);

      // set complex mode buttons according to saved preferences
      ComplexMode preferredMode = ComplexMode.getPreferredMode(Preferences.userRoot().node("/com/velsavia/apps/jim"));
      // The else branch catches any mode that is not REAL, IMAGINARY or MAGNITUDE, so PHASE and
      // any other value both select the Phase button. The same preferences node path is used in
      // savePreferences; the two must match or a saved mode would not be read back.
      if (preferredMode == ComplexMode.REAL)
         this.realModeButton.setSelected(true);
      else if (preferredMode == ComplexMode.IMAGINARY)
         this.imaginaryModeButton.setSelected(true);
      else if (preferredMode == ComplexMode.MAGNITUDE)
         this.magnitudeModeButton.setSelected(true);
      else
         this.phaseModeButton.setSelected(true);

      // set master interpolation mode according to saved preferences
      if (ImageDisplayFrame.isInterpolationEnabled())
         this.masterInterpOnButton.setSelected(true);
      else
         this.masterInterpOffButton.setSelected(true);

      // set slave interpolation mode according to saved preferences
      if (ImageDisplayFrame.isSlaveInterpolationEnabled())
         this.slaveInterpOnButton.setSelected(true);
      else
         this.slaveInterpOffButton.setSelected(true);

      // The combo box reloads its own stored choice.
      this.renderingInterpolationCombo.revert();

      // Selects the button whose class equals the stored preferred class. If the stored class is
      // not in the list, no button changes and the earlier selection stays.
      Class<?> preferredImageClass = ImageUtils.getPreferredImageClass();
      List<?> writableImageClasses = ImageUtils.getWritableImageClasses();
      // Classes are compared with equals against the same list order used to build
      // imageClassButtons.
      for (int i = 0; i < writableImageClasses.size(); i++) {
         if (preferredImageClass.equals(writableImageClasses.get(i)))
            this.imageClassButtons[i].setSelected(true);
      }

      // Loads the UNC overwrite flag straight into the checkbox.
      this.overwriteUncCheckBox.setSelected(UNCImage.getPreferredOverwrite());

      // Each boolean-backed pair picks one of its two buttons, so each pair always ends with
      // exactly one selected.
      if (Analyze75Image.getPreferredCompressed())
         this.analyzeCompressedButton.setSelected(true);
      else
         this.analyzeUncompressedButton.setSelected(true);

      if (NIFTIImage.getPreferredNIFTIOneFile())
         this.niftiOneFileButton.setSelected(true);
      else
         this.niftiTwoFilesButton.setSelected(true);

      if (NIFTIImage.getPreferredCompressed())
         this.niftiCompressedButton.setSelected(true);
      else
         this.niftiUncompressedButton.setSelected(true);

      // A stored directory equal to "." is shown as an empty field, matching the tooltip's advice
      // to leave it blank for the current working directory.
      File preferredStartupDirectory = Util.getPreferredStartupDirectory();
      if (preferredStartupDirectory.equals(new File(".")))
         this.startupDirectoryField.setText("");
      else {
         try {
            // Shows the canonical path, which resolves "..", "." and symbolic links. For example
            // "/data/../home" is shown as "/home".
            this.startupDirectoryField.setText(preferredStartupDirectory.getCanonicalPath());
         } catch (IOException e) {
            // getCanonicalPath can fail with an IOException when it touches the file system, so
            // the absolute path, which needs no such lookup, is used instead.
            this.startupDirectoryField.setText(preferredStartupDirectory.getAbsolutePath());
         }
      }

      // Loads the clear-on-close flag.
      this.clearInputFieldsCheckBox.setSelected(Util.getPreferredClearInputFieldOnToolClose());
      this.writeNaNCheckBox.setSelected(NumericalPreferences.isNanOnFitFailure());
      // The spinner's model accepts values only from 0 to 30, so a stored count outside that range
      // makes setValue throw IllegalArgumentException.
      this.recentImagesSpinner.setValue(RecentImagesMenu.getPreferredNRecentImages());

      // set the table separator character buttons
      TableSeparator preferred = TableSeparator.getPreferred();
      // The switch lists only SPACE, TAB and COMMA and has no default, so any other value leaves
      // the separator buttons as they were.
      switch (preferred) {
         case SPACE:
            this.spaceSeparatorButton.setSelected(true);
            break;
         case TAB:
            this.tabSeparatorButton.setSelected(true);
            break;
         case COMMA:
            this.commaSeparatorButton.setSelected(true);
            break;
      } // switch

      // Status is reported only after every control has been updated.
      this.dialog.showStatus("Misc settings reverted");
   } // revert()


   /**
    * Restore the program-defined default preferences.
    */
   void setDefaults() {
      // Only the controls change here; nothing is stored until savePreferences runs, so revert can
      // still undo these defaults.
      this.mmButton.setSelected(true); // default to mm

      // set complex mode preference to default
      ComplexMode mode = ComplexMode.DEFAULT_COMPLEX_MODE;
      // Same mapping as in revert: anything other than REAL, IMAGINARY or MAGNITUDE selects Phase.
      if (mode == ComplexMode.REAL)
         this.realModeButton.setSelected(true);
      else if (mode == ComplexMode.IMAGINARY)
         this.imaginaryModeButton.setSelected(true);
      else if (mode == ComplexMode.MAGNITUDE)
         this.magnitudeModeButton.setSelected(true);
      else
         this.phaseModeButton.setSelected(true);

      // Both interpolation defaults are off.
      this.masterInterpOffButton.setSelected(true);
      this.slaveInterpOffButton.setSelected(true);
      // The combo box applies its own default.
      this.renderingInterpolationCombo.setDefaults();
      // Selects the button for ImageUtils.DEFAULT_IMAGE_CLASS. If that class is missing from the
      // list, the current class selection is left unchanged.
      List<?> writableImageClasses = ImageUtils.getWritableImageClasses();
      for (int i = 0; i < writableImageClasses.size(); i++) {
         if (ImageUtils.DEFAULT_IMAGE_CLASS.equals(writableImageClasses.get(i)))
            this.imageClassButtons[i].setSelected(true);
      }
      // Defaults: no UNC overwrite, uncompressed Analyze, one-file uncompressed NIFTI, blank
      // startup directory, both checkboxes cleared.
      this.overwriteUncCheckBox.setSelected(false);
      this.analyzeUncompressedButton.setSelected(true);
      this.niftiOneFileButton.setSelected(true);
      this.niftiUncompressedButton.setSelected(true);
      this.startupDirectoryField.setText("");
      this.clearInputFieldsCheckBox.setSelected(false);
      this.writeNaNCheckBox.setSelected(false);
      // Ten recent images, within the spinner's range of 0 to 30.
      this.recentImagesSpinner.setValue(10);

      // set the table separator character buttons
      TableSeparator def = TableSeparator.DEFAULT;
      // Same three-case switch as in revert, driven by TableSeparator.DEFAULT.
      switch (def) {
         case SPACE:
            this.spaceSeparatorButton.setSelected(true);
            break;
         case TAB:
            this.tabSeparatorButton.setSelected(true);
            break;
         case COMMA:
            this.commaSeparatorButton.setSelected(true);
            break;
      } // switch

      // Reports the defaults on the dialog's status line; saving is still up to the user.
      this.dialog.showStatus("Misc defaults set");
   } // setDefaults()


   /**
    * Saves the preferences set using the dialog.
    *
    * @throws InvalidArgumentException if an invalid field is encountered.
    */
   void savePreferences()
      throws InvalidArgumentException {
      // get complex display mode preference
      ComplexMode mode = ComplexMode.REAL;
      // Starts at REAL and is replaced only if another mode button is selected, so with no button
      // selected REAL is stored.
      if (this.imaginaryModeButton.isSelected())
         mode = ComplexMode.IMAGINARY;
      else if (this.magnitudeModeButton.isSelected())
         mode = ComplexMode.MAGNITUDE;
      else if (this.phaseModeButton.isSelected())
         mode = ComplexMode.PHASE;

      // Stays null when the field is blank or only whitespace, and null is what gets stored in
      // that case.
      File startupDirectory = null;
      // The startup directory is checked before any preference is written, so an invalid path
      // throws with every stored setting unchanged.
      if (this.startupDirectoryField.getText() != null &&
          this.startupDirectoryField.getText().trim().length() > 0) {
         // Surrounding whitespace is trimmed, so "  /tmp  " is tested and stored as "/tmp".
         startupDirectory = new File(this.startupDirectoryField.getText().trim());
         // A missing path and a path that names a regular file are reported with different
         // messages.
         if (!startupDirectory.exists())
            throw new InvalidArgumentException("startup directory " + this.startupDirectoryField.getText().trim()
                                                  + " does not exist");
         // Runs only after exists() passed, so reaching here means the path exists but is not a
         // directory.
         if (!startupDirectory.isDirectory())
            throw new InvalidArgumentException("startup location " + this.startupDirectoryField.getText().trim()
                                                  + " is not a directory");
      }

      // Stores the class of the selected button. Because the buttons share one group, at most one
      // class is saved.
      List<?> writableImageClasses = ImageUtils.getWritableImageClasses();
      for (int i = 0; i < writableImageClasses.size(); i++) {
         if (this.imageClassButtons[i].isSelected())
            ImageUtils.savePreferredImageClass((Class<? extends WritableImage>) writableImageClasses.get(i));
      }
      // Each boolean-backed control is written straight through to the class that owns that
      // setting.
      UNCImage.savePreferredOverwrite(this.overwriteUncCheckBox.isSelected());
      Analyze75Image.savePreferredCompressed(this.analyzeCompressedButton.isSelected());
      NIFTIImage.savePreferredNIFTIOneFile(this.niftiOneFileButton.isSelected());
      NIFTIImage.savePreferredCompressed(this.niftiCompressedButton.isSelected());
      // Interpolation flags are true only when the "on" button is selected.
      ImageDisplayFrame.setInterpolationEnabled(this.masterInterpOnButton.isSelected());
      ImageDisplayFrame.setSlaveInterpolationEnabled(this.slaveInterpOnButton.isSelected());
      this.renderingInterpolationCombo.savePreferences();
      // mm is stored as true, pixels as false.
      UnitsButton.storeMmPreference(this.mmButton.isSelected());
      // Uses the same node path that revert reads the complex mode from.
      ComplexMode.savePreferences(mode, Preferences.userRoot().node("/com/velsavia/apps/jim"));
      // The directory validated above, or null for a blank field.
      Util.savePreferredStartupDirectory(startupDirectory);
      Util.savePreferredClearInputFieldOnToolClose(this.clearInputFieldsCheckBox.isSelected());
      NumericalPreferences.setNanOnFitFailure(this.writeNaNCheckBox.isSelected());
      // The cast to Integer holds because the spinner's model was built with int arguments.
      RecentImagesMenu.savePreferences((Integer) this.recentImagesSpinner.getValue());

      // set the table separator character preference
      TableSeparator ts = TableSeparator.DEFAULT;
      // Starts from TableSeparator.DEFAULT, so if no separator button is selected the default is
      // stored.
      if (this.spaceSeparatorButton.isSelected())
         ts = TableSeparator.SPACE;
      else if (this.tabSeparatorButton.isSelected())
         ts = TableSeparator.TAB;
      else if (this.commaSeparatorButton.isSelected())
         ts = TableSeparator.COMMA;
      // All stores are done before the confirmation below is shown.
      TableSeparator.setPreferred(ts);

      // A modal information box confirms the save. The call blocks until the user dismisses it,
      // and only then is the status line updated.
      JOptionPane.showMessageDialog(this,
                                    "Misc preferences saved.",
                                    "Saved",
                                    JOptionPane.INFORMATION_MESSAGE);
      // Reached only when nothing above threw, so the status appears only after a full save.
      this.dialog.showStatus("Misc preferences saved");
   } // savePreferences()

} // class MiscPreferencesPanel
