/*
 * Builds a Swing window that collects the settings for turning picture files into one of the
 * writable image formats, and then starts the conversion. The constructor creates the file picker
 * before calling layoutComponents, because the layout places that picker and fills every field
 * from the user preferences node. When the user asks to convert, doIt reads the same fields,
 * checks them with the parse helpers and passes the values to a PictureConverter2 worker. The FoV
 * and pixel-size radio buttons decide which pair of size fields doIt checks and savePreferences
 * stores. setDefaults resets the same fields, and savePreferences writes them back under the keys
 * that layoutComponents reads.
 */
package com.velsavia.apps.picture;

import com.velsavia.imagedisplay.ImageViewer;
import com.velsavia.image.ImageUtils;
import com.velsavia.image.MostLikePlane;
import com.velsavia.util.CancelledException;
import com.velsavia.util.ComponentUtils;
import com.velsavia.util.FrameUtils;
import com.velsavia.util.GridBagConstrainer;
import com.velsavia.util.ImageOrganiserFrame;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.PreferencesSettable;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Toolkit;
import java.io.File;
import java.util.List;
import java.util.prefs.Preferences;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.border.TitledBorder;

/**
 * A GUI for the PictureConverter software.
 */
public class PictureConverterFrame extends ImageOrganiserFrame
        implements PreferencesSettable {
   /**
    * Preference key for the stack checkbox. layoutComponents reads it and savePreferences writes
    * it, so both must use this same constant.
    */
   private static final String stack3DKey = "stack3D";

   private final static boolean DEBUG = false;

   /**
    * Set once in the constructor with pre-choose on. Its getFiles result is the input list that
    * doIt checks and converts.
    */
   private final FilePickerPanel filePickerPanel;
   private final JCheckBox stack3DCheckBox = new JCheckBox("Stack multiple pictures in 3-D");
   /**
    * These two buttons share a ButtonGroup, so only one can be selected. The one that is selected
    * decides whether the field-of-view pair or the pixel-size pair is parsed.
    */
   final JRadioButton fovRadioButton = new JRadioButton("Set the field-of-view");
   final JRadioButton pixelSizeRadioButton = new JRadioButton("Set the pixel sizes");
   /**
    * Field-of-view values in millimetres, as the labels beside them show. At startup they are
    * enabled only when field-of-view mode was restored.
    */
   final JTextField horizFovField = new JTextField(6);
   final JTextField vertFovField = new JTextField(6);
   final JTextField pixelWidthField = new JTextField(6);
   final JTextField pixelHeightField = new JTextField(6);
   /**
    * The "1.0" set here does not survive construction, because layoutComponents replaces it with
    * the stored preference or an empty string. An empty field still parses to 1.0.
    */
   private final JTextField sliceThicknessField = new JTextField(Float.toString(1.0f));
   /**
    * Holds one toggle per writable image class, in the order ImageUtils lists them. Each button's
    * action command holds the fully qualified class name that doIt resolves.
    */
   JToggleButton formatButtons[];
   private final JTextField imageTitleField = new JTextField();
   /**
    * The button labels come from MostLikePlane.toString(). The same text is stored as the
    * orientation preference and matched against it again.
    */
   private final JToggleButton axialButton = new JToggleButton(MostLikePlane.AXIAL.toString());
   private final JToggleButton sagittalButton = new JToggleButton(MostLikePlane.SAGITTAL.toString());
   private final JToggleButton coronalButton = new JToggleButton(MostLikePlane.CORONAL.toString());
   private final JToggleButton unknownOrientationButton = new JToggleButton(MostLikePlane.UNKNOWN.toString());

   /**
    * Constructor for the PictureConverterFrame.
    */
   public PictureConverterFrame() {

      // A null viewer gives the plain title and a horizontally centred window in the other
      // constructor.
      this((ImageViewer) null);

   } // constructor PictureConverterFrame()


   /**
    * Constructor for the PictureConverterFrame with a specified ImageViewer.
    *
    * @param imageViewer the image viewer.
    */
   public PictureConverterFrame(final ImageViewer imageViewer) {

      // The third argument is the same node path that layoutComponents opens with
      // Preferences.userRoot().
      super(imageViewer, "Picture Converter", "/com/velsavia/apps/picture");

      // With a viewer present, its slice number is added to the title, for example "Picture
      // Converter (12)".
      if (imageViewer != null)
         this.setTitle("Picture Converter (" + imageViewer.getSliceNumber() + ")");

      // set the icon
      this.setIconImages(AppIcons.getIconImages());

      final boolean preChoose = true;
      // This must run before layoutComponents, which places this panel in the "Picture details"
      // grid.
      this.filePickerPanel = new FilePickerPanel(this, preChoose);

      // The layout fills in the restored preference values before pack, so the window is sized
      // around the real field contents.
      this.layoutComponents();

      // pack it and position it
      this.pack();
      // Without a viewer, the window is centred across the screen and set 25 pixels from the top.
      // For example, a 1920-wide screen and a 600-wide window give x = (1920 - 600) / 2 = 660.
      // With a viewer, the window goes to the top-left corner.
      Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
      Dimension windowSize = this.getSize();
      if (imageViewer == null)
         this.setLocation((screenSize.width - windowSize.width) / 2, 25);
      else
         this.setLocation(0, 0);
      FrameUtils.makeFullyVisible(this);

   } // constructor PictureConverterFrame()


   /**
    * Lay out components.
    */
   private void layoutComponents() {

      // Relabels the inherited action buttons for this tool.
      this.setActionDescription("picture conversion");
      this.doItButton.setText("Convert");
      this.doItButton.setToolTipText("Start the Picture Conversion");
      this.doneButton.setToolTipText("Finish with Picture Converter");

      // deal with file stuff at the top of the frame
      JPanel fileChoosePanel = new JPanel();
      fileChoosePanel.setLayout(new GridBagLayout());
      fileChoosePanel.setBorder(new TitledBorder("Picture details"));

      // Every restored value below is read from this node, with a fallback for when no key has
      // been stored yet.
      Preferences prefs = Preferences.userRoot().node("/com/velsavia/apps/picture");
      ButtonGroup pixelSizeModeGroup = new ButtonGroup();
      pixelSizeModeGroup.add(this.fovRadioButton);
      pixelSizeModeGroup.add(this.pixelSizeRadioButton);

      // One listener serves both radio buttons, so a click on either runs the same mode-switching
      // code.
      SizeModeListener sizeModeListener = new SizeModeListener(this);

      JPanel fovsPanel = new JPanel();
      fovsPanel.setLayout(new GridBagLayout());

      this.fovRadioButton.setToolTipText("Select to specify the field-of-view");
      this.pixelSizeRadioButton.setToolTipText("Select to specify the pixel sizes");
      this.fovRadioButton.addActionListener(sizeModeListener);
      this.pixelSizeRadioButton.addActionListener(sizeModeListener);

      // The checkbox starts unchecked when no preference has been stored.
      this.stack3DCheckBox.setSelected(prefs.getBoolean(stack3DKey, false));
      this.stack3DCheckBox.setToolTipText("<html>Select if you want to stack multiple <br>" +
              "pictures to make a 3-D dataset.");
      // Only a stored "byFoV", in any case, selects field-of-view mode. Any other or missing value
      // selects pixel-size mode. The opposite pair of fields is disabled here by hand, because
      // setSelected does not fire the action event that the size-mode listener handles.
      if (prefs.get("pixelSizeSpecifier", "byPixelSize").equalsIgnoreCase("byFoV")) {
         this.fovRadioButton.setSelected(true);
         this.pixelWidthField.setEnabled(false);
         this.pixelHeightField.setEnabled(false);
      }
      else {
         this.pixelSizeRadioButton.setSelected(true);
         this.horizFovField.setEnabled(false);
         this.vertFovField.setEnabled(false);
      }
      // All four size fields are filled whatever the mode, so the disabled pair still shows its
      // last saved values. A missing key leaves a field empty.
      this.pixelWidthField.setText(prefs.get("pixelXSize", ""));
      this.pixelHeightField.setText(prefs.get("pixelYSize", ""));
      this.horizFovField.setText(prefs.get("fovX", ""));
      this.vertFovField.setText(prefs.get("fovY", ""));
      // This overwrites the "1.0" from the field initializer. On a first run the field is empty,
      // and parseSliceThickness treats empty as 1.0.
      this.sliceThicknessField.setText(prefs.get("sliceThickness", ""));

      this.horizFovField.setToolTipText("Set the field of view in the horizontal direction");
      this.vertFovField.setToolTipText("Set the field of view in the vertical direction");
      // The size grid has six columns and six rows. Row 0 holds the stack checkbox, row 1 the FoV
      // radio button and row 2 the two FoV label, field and unit triples. Row 3 holds the
      // pixel-size radio button, row 4 the pixel-size triples and row 5 the slice thickness. The
      // radio buttons and checkbox span all six columns.
      GridBagConstrainer.constrain(fovsPanel,
              this.stack3DCheckBox,
              0, 0,
              6, 1,
              GridBagConstraints.HORIZONTAL,
              GridBagConstraints.WEST,
              1.0, 0.0,
              0, 0, 0, 0);
      GridBagConstrainer.constrain(fovsPanel,
              this.fovRadioButton,
              0, 1,
              6, 1,
              GridBagConstraints.HORIZONTAL,
              GridBagConstraints.WEST,
              1.0, 0.0,
              0, 0, 0, 0);
      GridBagConstrainer.constrain(fovsPanel,
              new JLabel("Horiz. FoV"),
              0, 2,
              1, 1,
              GridBagConstraints.NONE,
              GridBagConstraints.EAST,
              0.0, 0.0,
              0, 0, 0, 0);
      // The text-field columns (1 and 4) carry weightx 1.0, so they share any extra width while
      // the labels keep their preferred size.
      GridBagConstrainer.constrain(fovsPanel,
              this.horizFovField,
              1, 2,
              1, 1,
              GridBagConstraints.HORIZONTAL,
              GridBagConstraints.CENTER,
              1.0, 0.0,
              0, 0, 0, 0);
      GridBagConstrainer.constrain(fovsPanel,
              new JLabel("mm  "),
              2, 2,
              1, 1,
              GridBagConstraints.NONE,
              GridBagConstraints.WEST,
              0.0, 0.0,
              0, 0, 0, 0);
      GridBagConstrainer.constrain(fovsPanel,
              new JLabel("Vert. FoV"),
              3, 2,
              1, 1,
              GridBagConstraints.NONE,
              GridBagConstraints.EAST,
              0.0, 0.0,
              0, 0, 0, 0);
      GridBagConstrainer.constrain(fovsPanel,
              this.vertFovField,
              4, 2,
              1, 1,
              GridBagConstraints.HORIZONTAL,
              GridBagConstraints.WEST,
              1.0, 0.0,
              0, 0, 0, 0);
      GridBagConstrainer.constrain(fovsPanel,
              new JLabel("mm"),
              5, 2,
              1, 1,
              GridBagConstraints.NONE,
              GridBagConstraints.WEST,
              0.0, 0.0,
              0, 0, 0, 0);
      GridBagConstrainer.constrain(fovsPanel,
              this.pixelSizeRadioButton,
              0, 3,
              6, 1,
              GridBagConstraints.HORIZONTAL,
              GridBagConstraints.WEST,
              1.0, 0.0,
              0, 0, 0, 0);
      this.pixelWidthField.setToolTipText("Set the width of a pixel");
      this.pixelHeightField.setToolTipText("Set the height of a pixel");
      this.sliceThicknessField.setToolTipText("Set the slice thickness");
      GridBagConstrainer.constrain(fovsPanel,
              new JLabel("Horiz. size"),
              0, 4,
              1, 1,
              GridBagConstraints.NONE,
              GridBagConstraints.EAST,
              0.0, 0.0,
              0, 0, 0, 0);
      GridBagConstrainer.constrain(fovsPanel,
              this.pixelWidthField,
              1, 4,
              1, 1,
              GridBagConstraints.HORIZONTAL,
              GridBagConstraints.CENTER,
              1.0, 0.0,
              0, 0, 0, 0);
      GridBagConstrainer.constrain(fovsPanel,
              new JLabel("mm  "),
              2, 4,
              1, 1,
              GridBagConstraints.NONE,
              GridBagConstraints.WEST,
              0.0, 0.0,
              0, 0, 0, 0);
      GridBagConstrainer.constrain(fovsPanel,
              new JLabel("Vert. size"),
              3, 4,
              1, 1,
              GridBagConstraints.NONE,
              GridBagConstraints.EAST,
              0.0, 0.0,
              0, 0, 0, 0);
      GridBagConstrainer.constrain(fovsPanel,
              this.pixelHeightField,
              4, 4,
              1, 1,
              GridBagConstraints.HORIZONTAL,
              GridBagConstraints.WEST,
              1.0, 0.0,
              0, 0, 0, 0);
      GridBagConstrainer.constrain(fovsPanel,
              new JLabel("mm"),
              5, 4,
              1, 1,
              GridBagConstraints.NONE,
              GridBagConstraints.WEST,
              0.0, 0.0,
              0, 0, 0, 0);
      GridBagConstrainer.constrain(fovsPanel,
              new JLabel("Slice thickness"),
              0, 5,
              1, 1,
              GridBagConstraints.NONE,
              GridBagConstraints.EAST,
              0.0, 0.0,
              5, 0, 0, 0);
      GridBagConstrainer.constrain(fovsPanel,
              this.sliceThicknessField,
              1, 5,
              1, 1,
              GridBagConstraints.HORIZONTAL,
              GridBagConstraints.WEST,
              1.0, 0.0,
              5, 0, 0, 0);
      GridBagConstrainer.constrain(fovsPanel,
              new JLabel("mm"),
              2, 5,
              1, 1,
              GridBagConstraints.NONE,
              GridBagConstraints.WEST,
              0.0, 0.0,
              5, 0, 0, 0);

      // The file picker fills in both directions and has weighty 1.0, so it takes any spare height
      // in this panel.
      GridBagConstrainer.constrain(fileChoosePanel,
              this.filePickerPanel,
              0, 0,
              1, 1,
              GridBagConstraints.BOTH,
              GridBagConstraints.WEST,
              1.0, 1.0,
              0, 0, 0, 0);
      // With gridy set to RELATIVE, the size grid is placed in the row just below the file picker.
      GridBagConstrainer.constrain(fileChoosePanel,
              fovsPanel,
              0, GridBagConstraints.RELATIVE,
              1, 1,
              GridBagConstraints.HORIZONTAL,
              GridBagConstraints.CENTER,
              1.0, 0.0,
              0, 0, 0, 0);

      // sort out the output panel
      JPanel outputPanel = new JPanel();
      outputPanel.setLayout(new GridBagLayout());
      outputPanel.setBorder(new TitledBorder("Output format"));

      // This is a raw list of Class objects. Its size fixes how many format buttons are made and
      // the order they appear in.
      List availableOutputFormats = ImageUtils.getWritableImageClasses();

      // sort out format button panel
      JPanel formatPanel = new JPanel();
      formatPanel.setLayout(new GridBagLayout());
      GridBagConstrainer.constrain(formatPanel,
              new JLabel("Convert to: "),
              0, 0,
              1, 1,
              GridBagConstraints.NONE,
              GridBagConstraints.WEST,
              0.0, 0.0,
              0, 0, 0, 0);
      ButtonGroup formatButtonGroup = new ButtonGroup();
      this.formatButtons = new JToggleButton[availableOutputFormats.size()];
      // The button whose common name matches this preferred name, ignoring case, starts selected.
      // If no name matches, no format is selected and doIt reports "output image type not
      // selected".
      String preferredOutputFormat = ImageUtils.getWritableImageCommonName(ImageUtils.getPreferredImageClass());
      for (int i = 0; i < availableOutputFormats.size(); i++) {
         String commonName = ImageUtils.getWritableImageCommonName((Class) availableOutputFormats.get(i));
         this.formatButtons[i] = new JToggleButton(commonName);
         // The class name is stored as the action command, so doIt can look up the output class
         // again without a separate map.
         this.formatButtons[i].setActionCommand(((Class) availableOutputFormats.get(i)).getName());
         this.formatButtons[i].setMargin(ComponentUtils.SMALL_INSETS);
         this.formatButtons[i].setToolTipText("Convert pictures to " + commonName + " format");
         formatButtonGroup.add(this.formatButtons[i]);
         // With gridx set to RELATIVE, each button is placed to the right of the previous one in
         // row 0.
         GridBagConstrainer.constrain(formatPanel,
                 this.formatButtons[i],
                 GridBagConstraints.RELATIVE, 0,
                 1, 1,
                 GridBagConstraints.NONE,
                 GridBagConstraints.WEST,
                 0.0, 0.0,
                 2, 1, 2, 1);
         if (preferredOutputFormat.equalsIgnoreCase(commonName))
            this.formatButtons[i].setSelected(true);
      }

      // This empty panel has weightx 1.0, so it absorbs extra width and keeps the format buttons
      // packed against the label on the left.
      GridBagConstrainer.constrain(formatPanel,
              new JPanel(),
              GridBagConstraints.RELATIVE, 0,
              1, 1,
              GridBagConstraints.HORIZONTAL,
              GridBagConstraints.WEST,
              1.0, 0.0,
              0, 0, 0, 0);

      JPanel titlePanel = new JPanel();
      titlePanel.setLayout(new GridBagLayout());

      this.imageTitleField.setToolTipText("Enter the image title (not the image name) here");
      GridBagConstrainer.constrain(titlePanel,
              new JLabel("Image title: "),
              0, 0,
              1, 1,
              GridBagConstraints.NONE,
              GridBagConstraints.WEST,
              0.0, 0.0,
              0, 0, 0, 0);
      GridBagConstrainer.constrain(titlePanel,
              this.imageTitleField,
              GridBagConstraints.RELATIVE, 0,
              1, 1,
              GridBagConstraints.HORIZONTAL,
              GridBagConstraints.WEST,
              1.0, 0.0,
              0, 0, 0, 0);

      JPanel orientationPanel = new JPanel();
      orientationPanel.setLayout(new GridBagLayout());
      orientationPanel.setBorder(new TitledBorder("Slice orientation"));

      this.axialButton.setMargin(ComponentUtils.SMALL_INSETS);
      this.axialButton.setToolTipText("Slices are most like axial");
      this.sagittalButton.setMargin(ComponentUtils.SMALL_INSETS);
      this.sagittalButton.setToolTipText("Slices are most like sagittal");
      this.coronalButton.setMargin(ComponentUtils.SMALL_INSETS);
      this.coronalButton.setToolTipText("Slices are most like coronal");
      this.unknownOrientationButton.setMargin(ComponentUtils.SMALL_INSETS);
      this.unknownOrientationButton.setToolTipText("Slices are unknown/various orientations");
      ButtonGroup orientationGroup = new ButtonGroup();
      orientationGroup.add(this.axialButton);
      orientationGroup.add(this.sagittalButton);
      orientationGroup.add(this.coronalButton);
      orientationGroup.add(this.unknownOrientationButton);

      // The stored orientation text is compared, ignoring case, with the button labels. A missing
      // or unmatched value selects the unknown button. For example, a stored "axial" still matches
      // the AXIAL label whatever its case.
      String orientationS = prefs.get("orientation", this.unknownOrientationButton.getText());
      if (this.axialButton.getText().equalsIgnoreCase(orientationS))
         this.axialButton.setSelected(true);
      else if (this.coronalButton.getText().equalsIgnoreCase(orientationS))
         this.coronalButton.setSelected(true);
      else if (this.sagittalButton.getText().equalsIgnoreCase(orientationS))
         this.sagittalButton.setSelected(true);
      else
         this.unknownOrientationButton.setSelected(true);
      GridBagConstrainer.constrain(orientationPanel,
              this.axialButton,
              0, 0,
              1, 1,
              GridBagConstraints.NONE,
              GridBagConstraints.WEST,
              0.0, 0.0,
              2, 1, 2, 1);
      GridBagConstrainer.constrain(orientationPanel,
              this.sagittalButton,
              GridBagConstraints.RELATIVE, 0,
              1, 1,
              GridBagConstraints.NONE,
              GridBagConstraints.WEST,
              0.0, 0.0,
              2, 1, 2, 1);
      GridBagConstrainer.constrain(orientationPanel,
              this.coronalButton,
              GridBagConstraints.RELATIVE, 0,
              1, 1,
              GridBagConstraints.NONE,
              GridBagConstraints.WEST,
              0.0, 0.0,
              2, 1, 2, 1);
      GridBagConstrainer.constrain(orientationPanel,
              this.unknownOrientationButton,
              GridBagConstraints.RELATIVE, 0,
              1, 1,
              GridBagConstraints.NONE,
              GridBagConstraints.WEST,
              0.0, 0.0,
              2, 1, 2, 1);
      // This filler takes the spare width so the orientation buttons stay on the left.
      GridBagConstrainer.constrain(orientationPanel,
              new JPanel(),
              GridBagConstraints.RELATIVE, 0,
              1, 1,
              GridBagConstraints.HORIZONTAL,
              GridBagConstraints.WEST,
              1.0, 0.0,
              0, 0, 0, 0);

      // Inside the output panel, the format row, title row and orientation panel are stacked top
      // to bottom.
      GridBagConstrainer.constrain(outputPanel,
              formatPanel,
              0, 0,
              1, 1,
              GridBagConstraints.HORIZONTAL,
              GridBagConstraints.WEST,
              1.0, 0.0,
              0, 0, 0, 0);
      GridBagConstrainer.constrain(outputPanel,
              titlePanel,
              0, GridBagConstraints.RELATIVE,
              1, 1,
              GridBagConstraints.HORIZONTAL,
              GridBagConstraints.CENTER,
              1.0, 0.0,
              0, 0, 0, 0);
      GridBagConstrainer.constrain(outputPanel,
              orientationPanel,
              0, GridBagConstraints.RELATIVE,
              1, 1,
              GridBagConstraints.HORIZONTAL,
              GridBagConstraints.CENTER,
              1.0, 0.0,
              0, 0, 0, 0);

      // The main panel stacks the file section, which grows with weighty 1.0, above the output
      // section and the bottom button panel.
      JPanel mainPanel = new JPanel();
      mainPanel.setLayout(new GridBagLayout());
      GridBagConstrainer.constrain(mainPanel,
              fileChoosePanel,
              0, GridBagConstraints.RELATIVE,
              1, 1,
              GridBagConstraints.BOTH,
              GridBagConstraints.NORTH,
              1.0, 1.0,
              0, 0, 0, 0);
      GridBagConstrainer.constrain(mainPanel,
              outputPanel,
              0, GridBagConstraints.RELATIVE,
              1, 1,
              GridBagConstraints.HORIZONTAL,
              GridBagConstraints.NORTHWEST,
              1.0, 0.0,
              0, 0, 0, 0);
      GridBagConstrainer.constrain(mainPanel,
              this.bottomPanel,
              0, GridBagConstraints.RELATIVE,
              1, 1,
              GridBagConstraints.HORIZONTAL,
              GridBagConstraints.SOUTH,
              1.0, 0.0,
              0, 0, 0, 0);

      this.setScrollableContent(mainPanel);

      // The content pane stacks three rows with gridy set to RELATIVE. Only the scroll pane has
      // BOTH fill and weighty 1.0, so it alone grows when the window is resized.
      this.getContentPane().setLayout(new GridBagLayout());
      GridBagConstrainer.constrain(this.getContentPane(),
              this.outputPanel,
              0, GridBagConstraints.RELATIVE,
              1, 1,
              GridBagConstraints.HORIZONTAL,
              GridBagConstraints.NORTHWEST,
              1.0, 0.0,
              0, 0, 0, 0);
      GridBagConstrainer.constrain(this.getContentPane(),
              this.getScrollPane(),
              0, GridBagConstraints.RELATIVE,
              1, 1,
              GridBagConstraints.BOTH,
              GridBagConstraints.SOUTH,
              1.0, 1.0,
              0, 0, 0, 0);
      GridBagConstrainer.constrain(this.getContentPane(),
              this.bottomPanel,
              0, GridBagConstraints.RELATIVE,
              1, 1,
              GridBagConstraints.HORIZONTAL,
              GridBagConstraints.SOUTH,
              1.0, 0.0,
              0, 0, 0, 0);
   } // layoutComponents()


   /**
    * Actually do the image conversion.
    */
   @Override
   public void doIt() {

      // Paired with readyCursors in the finally block, so the normal cursor comes back on every
      // path, including the early returns after a failed class lookup.
      this.busyCursors();

      try {

         // A null or empty selection throws InvalidArgumentException. The catch below shows it
         // both as a status line and as an error dialog.
         File[] inputFiles = this.filePickerPanel.getFiles();
         if ((inputFiles == null) || (inputFiles.length == 0))
            throw new InvalidArgumentException("select a picture file");

         float[] pixelSizes = null;
         float[] horizAndVertFovs = null;
         // Only the selected mode's pair is parsed, so the other pair may hold anything. Exactly
         // one of pixelSizes and horizAndVertFovs ends up non-null; for example, FoV mode gives
         // horizAndVertFovs = {horizFov, vertFov} and pixelSizes = null.
         if (this.fovRadioButton.isSelected()) {
            float horizFov = this.parseHorizontalFov();
            float vertFov = this.parseVerticalFov();
            horizAndVertFovs = new float[]{horizFov, vertFov};
         }
         else {
            float pixelXSize = this.parsePixelWidth();
            float pixelYSize = this.parsePixelHeight();
            pixelSizes = new float[]{pixelXSize, pixelYSize};
         }

         // The slice thickness is read in both modes.
         float sliceThickness = this.parseSliceThickness();

         Class outputClass = null;
         // The ButtonGroup allows at most one selected format, so the loop stops at the first
         // selected button.
         for (int i = 0; i < this.formatButtons.length; i++) {
            if (this.formatButtons[i].isSelected()) {
               try {
                  outputClass = ImageUtils.getWritableImageClass(this.formatButtons[i].getActionCommand());
               }
               catch (ClassNotFoundException e) {
                  // A class name that cannot be resolved shows an error and returns. The finally
                  // block still restores the cursor.
                  this.showError("output image class " + this.formatButtons[i].getActionCommand() + " not found");
                  return;
               }
               break;
            }
         }
         if (outputClass == null) {
            this.showError("output image type not selected");
            return;
         }

         // find the slice orientation
         MostLikePlane mostLikePlane = MostLikePlane.UNKNOWN;
         if (this.axialButton.isSelected())
            mostLikePlane = MostLikePlane.AXIAL;
         else if (this.sagittalButton.isSelected())
            mostLikePlane = MostLikePlane.SAGITTAL;
         else if (this.coronalButton.isSelected())
            mostLikePlane = MostLikePlane.CORONAL;

         // All the checked values go into the worker together with this frame, the inherited image
         // displayer and the state of the save-to-disk button.
         PictureConverter2 pc2 =
                 new PictureConverter2(inputFiles,
                         this.stack3DCheckBox.isSelected(),
                         pixelSizes,
                         horizAndVertFovs,
                         sliceThickness,
                         outputClass,
                         mostLikePlane,
                         this.imageTitleField.getText(),
                         this,
                         this.imageDisplayer,
                         this.saveToDiskButton.isSelected());

         if (pc2 != null) {
            // The worker is registered with addActionWorker before execute is called on it.
            this.showStatus("conversion started ...");
            this.addActionWorker(pc2);
            pc2.execute();
         }
      }
      catch (InvalidArgumentException iae) {
         this.showStatus("conversion failed: " + iae.getMessage());
         this.showError("conversion failed: " + iae.getMessage());
      }
      catch (CancelledException ce) {
         this.showStatus("cancelled");
      }
      finally {
         this.readyCursors();
      }
   } // doIt()


   /**
    * Blank text after trimming gives a "specify" message, and text that is not a number is turned
    * into an "invalid ... positive number" message. Zero or a negative value is also rejected. For
    * example, " 2.5 " gives 2.5, while "0" and "abc" both throw. An InvalidArgumentException
    * thrown inside the try is not caught by the NumberFormatException handler.
    */
   private float parseHorizontalFov() throws InvalidArgumentException {
      try {
         if (this.horizFovField.getText().trim().equals(""))
            throw new InvalidArgumentException("specify the horizontal field-of-view");
         float fov = Float.parseFloat(this.horizFovField.getText().trim());
         if (fov <= 0.0f)
            throw new InvalidArgumentException("invalid horizontal field-of-view (must be a positive)");
         return fov;
      }
      catch (NumberFormatException nfe) {
         throw new InvalidArgumentException("invalid horizontal field-of-view (must be a positive number)");
      }
   }


   /**
    * Applies the same rules as the horizontal parser, to the vertical field-of-view field.
    */
   private float parseVerticalFov() throws InvalidArgumentException {
      try {
         if (this.vertFovField.getText().trim().equals(""))
            throw new InvalidArgumentException("specify the vertical field-of-view");
         float fov = Float.parseFloat(this.vertFovField.getText().trim());
         if (fov <= 0.0f)
            throw new InvalidArgumentException("invalid vertical field-of-view (must be a positive)");
         return fov;
      }
      catch (NumberFormatException nfe) {
         throw new InvalidArgumentException("invalid vertical field-of-view (must be a positive number)");
      }
   }


   /**
    * Applies the same blank, non-number and non-positive checks, to the pixel width field.
    */
   private float parsePixelWidth() throws InvalidArgumentException {
      try {
         if (this.pixelWidthField.getText().trim().equals(""))
            throw new InvalidArgumentException("specify the pixel width");
         float size = Float.parseFloat(this.pixelWidthField.getText().trim());
         if (size <= 0.0f)
            throw new InvalidArgumentException("invalid pixel width (must be a positive)");
         return size;
      }
      catch (NumberFormatException nfe) {
         throw new InvalidArgumentException("invalid pixel width (must be a positive number)");
      }
   }


   /**
    * Applies the same blank, non-number and non-positive checks, to the pixel height field.
    */
   private float parsePixelHeight() throws InvalidArgumentException {
      try {
         if (this.pixelHeightField.getText().trim().equals(""))
            throw new InvalidArgumentException("specify the pixel height");
         float size = Float.parseFloat(this.pixelHeightField.getText().trim());
         if (size <= 0.0f)
            throw new InvalidArgumentException("invalid pixel height (must be a positive)");
         return size;
      }
      catch (NumberFormatException nfe) {
         throw new InvalidArgumentException("invalid pixel height (must be a positive number)");
      }
   }


   /**
    * Unlike the size fields, this field may be blank or zero. Blank gives 1.0, "0" gives 0.0, "-1"
    * is rejected as negative, and "x" is rejected as not a number.
    */
   private float parseSliceThickness() throws InvalidArgumentException {
      float sliceThickness = 1.0f;
      try {
         if (!this.sliceThicknessField.getText().trim().equals("")) {
            sliceThickness = Float.parseFloat(this.sliceThicknessField.getText().trim());
            if (sliceThickness < 0.0f)
               throw new InvalidArgumentException("invalid slice thickness (must be a non-negative)");
         }
         return sliceThickness;
      }
      catch (NumberFormatException nfe) {
         throw new InvalidArgumentException("invalid slice thickness (must be a number)");
      }
   }


   /**
    * Sets the fields in the GUI to their default values.
    */
   @Override
   public void setDefaults() {

      // The inherited defaults are reset first, before this frame's own fields.
      super.setDefaults();

      this.stack3DCheckBox.setSelected(false);

      // The field texts are cleared. The click fires the size-mode listener, which sets the
      // enabled state of the fields.
      this.fovRadioButton.doClick();
      this.horizFovField.setText("");
      this.vertFovField.setText("");

      // The pixel-size fields are cleared as well, even though field-of-view mode is now active.
      this.pixelWidthField.setText("");
      this.pixelHeightField.setText("");
      // This puts back the same "1.0" text that the field initializer sets.
      this.sliceThicknessField.setText(Float.toString(1.0f));

      // The first format in list order is selected here, which is not necessarily the preferred
      // format chosen at startup.
      this.formatButtons[0].setSelected(true);

      this.imageTitleField.setText("");
      // Because the orientation buttons share a ButtonGroup, selecting this one deselects the
      // other three.
      this.unknownOrientationButton.setSelected(true);

      this.showStatus("defaults set");

   } // setDefaults()


   /**
    * Saves certain parts of the GUI to a given Preferences node.
    *
    * @param prefs the Preferences.
    */
   @Override
   public void savePreferences(Preferences prefs) throws InvalidArgumentException {

      // The inherited settings are saved first, then this frame's own keys.
      super.savePreferences(prefs);
      prefs.putBoolean(stack3DKey, this.stack3DCheckBox.isSelected());

      // save the pixel sizes / field-of-view values (if a valid value)
      Float horizFovF = null;
      Float vertFovF = null;
      Float pixelXSize = null;
      Float pixelYSize = null;
      Float sliceThicknessF = null;
      // The values are parsed in order, and the first failure skips the parses after it. For
      // example, in FoV mode with horizontal "10" and vertical "", only fovX = 10 is stored, and
      // the fovY and sliceThickness keys keep their earlier values. The inactive pair is never
      // parsed, so its stored values are left unchanged.
      try {
         if (this.fovRadioButton.isSelected()) {
            horizFovF = this.parseHorizontalFov();
            vertFovF = this.parseVerticalFov();
         }
         else {
            pixelXSize = this.parsePixelWidth();
            pixelYSize = this.parsePixelHeight();
         }
         sliceThicknessF = this.parseSliceThickness();
      } catch (InvalidArgumentException iae) {
         // invalid values are not saved
      }
      // Each stored float is later read back with prefs.get as the text of its field in
      // layoutComponents.
      if (horizFovF != null)
         prefs.putFloat("fovX", horizFovF);
      if (vertFovF != null)
         prefs.putFloat("fovY", vertFovF);
      if (pixelXSize != null)
         prefs.putFloat("pixelXSize", pixelXSize);
      if (pixelYSize != null)
         prefs.putFloat("pixelYSize", pixelYSize);
      if (sliceThicknessF != null)
         prefs.putFloat("sliceThickness", sliceThicknessF);
      // These mode strings match the "byFoV" check that layoutComponents uses to restore the mode.
      if (this.fovRadioButton.isSelected())
         prefs.put("pixelSizeSpecifier", "byFoV");
      else
         prefs.put("pixelSizeSpecifier", "byPixelSize");
      // The orientation is stored as the button text, which is the same text that layoutComponents
      // compares on restore.
      if (this.axialButton.isSelected())
         prefs.put("orientation", this.axialButton.getText());
      else if (this.coronalButton.isSelected())
         prefs.put("orientation", this.coronalButton.getText());
      else if (this.sagittalButton.isSelected())
         prefs.put("orientation", this.sagittalButton.getText());
      else if (this.unknownOrientationButton.isSelected())
         prefs.put("orientation", this.unknownOrientationButton.getText());


      this.showStatus("settings saved");

   } // savePreferences()


   /**
    * Every message gets the "Picture converter: " prefix, and a null message leaves only the
    * prefix.
    */
   @Override
   public synchronized void showStatus(final String message) {

      if (message != null)
         this.statusText.setText("Picture converter: " + message);
      else
         this.statusText.setText("Picture converter: ");
   } // showStatus()

} // class PictureConverterFrame
