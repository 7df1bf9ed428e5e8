/*
 * Presents a Swing form that collects the parameters for reading raw pixel data from one or more
 * files and writing it out as an image, then hands the work to a RawConverterWorker. The
 * constructor calls buildLayout, which seeds each control from a Preferences node and falls back
 * to fixed defaults when a key is absent. doIt reads the controls through the read* helpers, which
 * throw InvalidArgumentException on bad text, asks about clipping when needed, and starts the
 * worker. setDefaults resets the controls, and savePreferences writes them back under the same
 * keys that buildLayout reads.
 */
package com.velsavia.apps.rawconvert;

import com.velsavia.image.ImageUtils;
import com.velsavia.image.MostLikePlane;
import com.velsavia.imagedisplay.ImageViewer;
import com.velsavia.util.CancelledException;
import com.velsavia.util.ComponentUtils;
import com.velsavia.util.FrameUtils;
import com.velsavia.util.GridBagConstrainer;
import com.velsavia.util.ImageOrganiserFrame;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.MultipleFileSelectionPanel;
import com.velsavia.util.PreferencesSettable;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Toolkit;
import java.io.File;
import java.nio.ByteOrder;
import java.util.List;
import java.util.prefs.Preferences;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.border.TitledBorder;

/**
 * RawConverterFrame extends a JFrame, creating a Graphical User Interface to the RawConverter application.
 */
public class RawConverterFrame extends ImageOrganiserFrame implements PreferencesSettable
{

  // preferences keys
  private static final String AUTO_LABEL = "Auto";
  /**
   * Keys in the preferences node. buildLayout reads each one with a default, and savePreferences
   * writes it back, so a renamed key silently drops the stored value on the next start.
   */
  private static final String INITIAL_OFFSET_KEY = "initialOffset";
  private static final String INTER_SLICE_OFFSET_KEY = "interSliceOffset";
  private static final String N_COLS_KEY = "nCols";
  private static final String N_ROWS_KEY = "nRows";
  /**
   * These size and orientation keys are public, so code outside this class can name the same
   * stored settings. The offset and count keys above are private.
   */
  public static final String FOV_X_KEY = "fovX";
  public static final String FOV_Y_KEY = "fovY";
  public static final String PIXEL_X_SIZE_KEY = "pixelXSize";
  public static final String PIXEL_Y_SIZE_KEY = "pixelYSize";
  public static final String SLICE_THICKNESS_KEY = "sliceThickness";

  // handle input data parameters
  private static final String INPUT_TYPE_KEY = "inputType";
  /**
   * Holds a boolean that is true for little-endian. When the key is missing, the default is
   * whether the native byte order is little-endian.
   */
  private static final String BYTE_ORDER_LITTLE_ENDIAN_KEY = "byteOrderLittleEndian";

  // the FoV / pixel size specifier
  public static final String PIXEL_SIZE_SPECIFIER_KEY = "pixelSizeSpecifier";
  /**
   * Values stored under PIXEL_SIZE_SPECIFIER_KEY. buildLayout compares them ignoring case, and any
   * value other than BY_FOV, including a missing key, selects pixel-size mode.
   */
  public static final String BY_FOV = "byFoV";
  public static final String BY_PIXEL_SIZE = "byPixelSize";

  // flip image options
  private static final String FLIP_X_KEY = "flipX";
  /**
   * Each flip flag is stored as a boolean and defaults to false when absent.
   */
  private static final String FLIP_Y_KEY = "flipY";
  private static final String FLIP_Z_KEY = "flipZ";

  // output format key
  private static final String OUTPUT_TYPE_KEY = "outputType";

  // the image orientation
  public static final String ORIENTATION_KEY = "orientation";

  /**
   * Set once in the constructor, before buildLayout places it at the top of the input panel.
   */
  private final MultipleFileSelectionPanel fileSelectionPanel;

  /**
   * One radio button per InputDataType, in enum order. Each label is the constant's name(), which
   * is how doIt and savePreferences map a selected button back to its constant.
   */
  private final JRadioButton inputTypeButtons[] = new JRadioButton[InputDataType.values().length];
  /**
   * The labels come from ByteOrder.toString, which gives "LITTLE_ENDIAN" or "BIG_ENDIAN". Only the
   * little-endian button's state is read back; big-endian is assumed whenever it is not selected.
   */
  private final JRadioButton littleEndianButton = new JRadioButton(ByteOrder.LITTLE_ENDIAN.toString());
  private final JRadioButton bigEndianButton = new JRadioButton(ByteOrder.BIG_ENDIAN.toString());
  /**
   * The constructor argument is a width in columns, not text. The content is filled from
   * preferences in buildLayout.
   */
  private final JTextField initialOffsetField = new JTextField(6);
  private final JTextField interSliceOffsetField = new JTextField(6);
  /**
   * The "256" set here is replaced in buildLayout by the stored count, which also defaults to 256.
   */
  private final JTextField nColsField = new JTextField(Integer.toString(256));
  private final JTextField nRowsField = new JTextField(Integer.toString(256));
  /**
   * These mode buttons and FoV/pixel-size fields have package visibility, so other classes in this
   * package, such as the shared mode listener created in buildLayout, can reach them.
   */
  final JRadioButton fovModeButton = new JRadioButton("Set the field-of-view");
  final JRadioButton pixelSizeModeButton = new JRadioButton("Set the pixel sizes");
  final JTextField horizFovField = new JTextField(6);
  final JTextField vertFovField = new JTextField(6);
  final JTextField horizPixelSizeField = new JTextField(6);
  final JTextField vertPixelSizeField = new JTextField(6);
  /**
   * The initial "1.0" is overwritten in buildLayout by the stored thickness, or by an empty string
   * when none is stored. readSliceThickness then treats empty as 1.0.
   */
  private final JTextField sliceThicknessField = new JTextField(Float.toString(1.0f));
  private final JCheckBox flipXCheckBox = new JCheckBox("Upside-down");
  private final JCheckBox flipYCheckBox = new JCheckBox("Left-right");
  private final JCheckBox flipZCheckBox = new JCheckBox("Reverse slices");

  /**
   * One toggle per writable image class, allocated in buildLayout. Each action command holds the
   * fully qualified class name that doIt resolves. The array is null until buildLayout runs.
   */
  JToggleButton convertButtons[];
  /**
   * Holds only the explicit pixel types. The Auto choice is the separate button below, in the same
   * ButtonGroup, so no element is selected when Auto is chosen.
   */
  private JRadioButton outputPixelTypeButtons[];
  private final JRadioButton autoOutputTypeButton = new JRadioButton(AUTO_LABEL);

  private final JTextField imageTitleField = new JTextField();
  /**
   * The labels are MostLikePlane.toString() values. The same text is saved under ORIENTATION_KEY
   * and matched ignoring case when restoring.
   */
  private final JToggleButton axialButton = new JToggleButton(MostLikePlane.AXIAL.toString());
  private final JToggleButton sagittalButton = new JToggleButton(MostLikePlane.SAGITTAL.toString());
  private final JToggleButton coronalButton = new JToggleButton(MostLikePlane.CORONAL.toString());
  private final JToggleButton unknownOrientationButton = new JToggleButton(MostLikePlane.UNKNOWN.toString());

  /**
   * Constructs a blank frame with default layout.
   */
  public RawConverterFrame()
  {
    // Delegates with no parent viewer. The title stays plain and the frame is centred horizontally
    // rather than placed at the origin.
    this((ImageViewer)null); // call main constructor
  } // default constructor

  /**
   * Constructs a frame to run the RawConverter, optionally launched from an ImageViewer frame.
   *
   * @param parentFrame the parent ImageViewer.
   */
  public RawConverterFrame(ImageViewer parentFrame)
  {
    // The node path passed here is the same string buildLayout uses to read stored settings.
    super(parentFrame, "Raw Converter", "/com/velsavia/apps/rawconvert");
    // With a parent viewer, the title shows that viewer's slice number.
    if (parentFrame != null)
      this.setTitle("Raw Converter (" + parentFrame.getSliceNumber() + ")");

    this.setIconImages(AppIcons.getIconImages());

    // This must be created before buildLayout, which adds it to the input panel.
    fileSelectionPanel = new MultipleFileSelectionPanel(this);

    // pack must follow buildLayout so the frame size reflects the finished layout before it is
    // used for placement.
    buildLayout();

    // set a nice small size
    this.pack();

    // centre on the screen (if not launched from an ImageViewer) or put in top left hand corner (if launched from
    // an ImageViewer)
    Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
    // Example: with a 1920-pixel-wide screen and a 600-pixel-wide frame, the frame is placed at x
    // = (1920 - 600) / 2 = 660, always 25 pixels from the top.
    Dimension frameSize = this.getSize();
    if (parentFrame == null)
      this.setLocation((screenSize.width - frameSize.width) / 2, 25);
    else
      this.setLocation(0, 0);

    // Runs after positioning, so it acts on the final location and size.
    FrameUtils.makeFullyVisible(this);
  } // RawConverterFrame constructor

  /**
   * Sets the GUI layout for the RawConverterFrame.
   */
  private void buildLayout()
  {
    // Relabels the inherited action buttons. doItButton becomes "Convert", which leads to doIt.
    this.setActionDescription("raw conversion");

    doItButton.setText("Convert");
    doItButton.setToolTipText("Start the Raw Conversion");
    doneButton.setToolTipText("Finish with Raw Converter");

    // build the panel with the input image parameters
    JPanel inputPanel = new JPanel();
    inputPanel.setLayout(new GridBagLayout());
    inputPanel.setBorder(new TitledBorder("Input data"));

    // the image data type
    ButtonGroup inputTypeButtonGroup = new ButtonGroup();
    JPanel inputTypePanel = new JPanel();
    inputTypePanel.setLayout(new GridBagLayout());
    inputTypePanel.setBorder(new TitledBorder("Data type"));
    // get any previously saved value
    Preferences prefs = Preferences.userRoot().node("/com/velsavia/apps/rawconvert");
    // The default stands unless the stored name parses. An unknown stored name is printed and
    // ignored, so a stale preference cannot block startup.
    InputDataType inputDataType = RawConverterWorker.DEFAULT_PIXEL_FORMAT;
    try
    {
      inputDataType = InputDataType.fromName(prefs.get(INPUT_TYPE_KEY, RawConverterWorker.DEFAULT_PIXEL_FORMAT.name()));
    }
    catch (InvalidArgumentException e)
    {
      System.out.println(e.getMessage());
    }

    // x and y place the buttons in a grid. Because x wraps once it passes 3, each row holds four
    // buttons: the fifth type goes to x=0, y=1.
    int buttonNum = 0;
    int x = 0;
    int y = 0;
    for (InputDataType dt : InputDataType.values())
    {
      this.inputTypeButtons[buttonNum] = new JRadioButton(dt.name());
      this.inputTypeButtons[buttonNum].setToolTipText("Set input data to " + dt.toString());
      inputTypeButtonGroup.add(inputTypeButtons[buttonNum]);
      // The restored type is matched by identity against the enum constant. The ButtonGroup keeps
      // at most one selected.
      if (dt == inputDataType)
        this.inputTypeButtons[buttonNum].setSelected(true);
      GridBagConstrainer.constrain(inputTypePanel, this.inputTypeButtons[buttonNum], x, y, 1, 1, GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST, 1.0, 0.0, 0, 0, 0, 0);
      this.inputTypeButtons[buttonNum].setMargin(ComponentUtils.NULL_INSETS);
      x++;
      if (x > 3)
      {
        x = 0;
        y++;
      }
      buttonNum++;
    }

    // the byte order
    JPanel byteOrderPanel = new JPanel();
    byteOrderPanel.setLayout(new GridBagLayout());
    byteOrderPanel.setBorder(new TitledBorder("Byte order"));
    this.littleEndianButton.setToolTipText("Select Windows / PC / Linux native byte order");
    this.bigEndianButton.setToolTipText("Select Sun/SGI native byte order");
    // The stored boolean decides the button. With no stored value, the little-endian button is
    // chosen exactly when the native byte order is little-endian; otherwise big-endian is
    // selected.
    if (prefs.getBoolean(BYTE_ORDER_LITTLE_ENDIAN_KEY, RawConverterWorker.NATIVE_BYTE_ORDER == ByteOrder.LITTLE_ENDIAN))
      littleEndianButton.setSelected(true);
    else
      bigEndianButton.setSelected(true);
    ButtonGroup byteOrderButtonGroup = new ButtonGroup();
    byteOrderButtonGroup.add(littleEndianButton);
    byteOrderButtonGroup.add(bigEndianButton);
    GridBagConstrainer.constrain(byteOrderPanel, littleEndianButton, 0, 0, 1, 1, GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST, 1.0, 0.0, 0, 0, 0, 0);
    GridBagConstrainer.constrain(byteOrderPanel, bigEndianButton, 1, 0, 1, 1, GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST, 1.0, 0.0, 0, 0, 0, 0);

    // the data offsets
    JPanel offsetPanel = new JPanel();
    offsetPanel.setLayout(new GridBagLayout());
    offsetPanel.setBorder(new TitledBorder("Data offsets"));
    // Missing offsets default to 0 bytes. The stored ints are shown as text and checked again only
    // when read in doIt or savePreferences.
    int offsetVal = prefs.getInt(INITIAL_OFFSET_KEY, 0);
    this.initialOffsetField.setText(Integer.toString(offsetVal));
    this.initialOffsetField.setToolTipText("Set the number of bytes from the start of the file to the start of image data");
    offsetVal = prefs.getInt(INTER_SLICE_OFFSET_KEY, 0);
    this.interSliceOffsetField.setText(Integer.toString(offsetVal));
    this.interSliceOffsetField.setToolTipText("Set the number of bytes between slices (if the file contains multiple slices)");
    GridBagConstrainer.constrain(offsetPanel, new JLabel("Offset from start of file: "), 0, 0, 1, 1, GridBagConstraints.NONE, GridBagConstraints.WEST, 0.0, 0.0, 0, 0, 0, 0);
    GridBagConstrainer.constrain(offsetPanel, initialOffsetField, 1, 0, 1, 1, GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST, 1.0, 0.0, 0, 0, 0, 0);
    GridBagConstrainer.constrain(offsetPanel, new JLabel("bytes"), 2, 0, 1, 1, GridBagConstraints.NONE, GridBagConstraints.WEST, 0.0, 0.0, 0, 0, 0, 0);
    GridBagConstrainer.constrain(offsetPanel, new JLabel("Offset between slices: "), 0, 1, 1, 1, GridBagConstraints.NONE, GridBagConstraints.WEST, 0.0, 0.0, 0, 0, 0, 0);
    GridBagConstrainer.constrain(offsetPanel, interSliceOffsetField, 1, 1, 1, 1, GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST, 1.0, 0.0, 0, 0, 0, 0);
    GridBagConstrainer.constrain(offsetPanel, new JLabel("bytes"), 2, 1, 1, 1, GridBagConstraints.NONE, GridBagConstraints.WEST, 0.0, 0.0, 0, 0, 0, 0);

    // the dimension panel
    JPanel dimensionPanel = new JPanel();
    dimensionPanel.setLayout(new GridBagLayout());
    dimensionPanel.setBorder(new TitledBorder("Image dimensions"));

    ButtonGroup fovModeButtonGroup = new ButtonGroup();
    fovModeButtonGroup.add(fovModeButton);
    fovModeButtonGroup.add(pixelSizeModeButton);

    // One listener instance serves both mode buttons, so switching either way runs the same
    // handler.
    FovModeListener fovModeListener = new FovModeListener(this);

    GridBagConstrainer.constrain(dimensionPanel, new JLabel("# columns"), 0, 0, 1, 1, GridBagConstraints.NONE, GridBagConstraints.EAST, 0.0, 0.0, 0, 0, 0, 0);
    nColsField.setText(Integer.toString(prefs.getInt(N_COLS_KEY, 256)));
    // RELATIVE places each control right after the previous one in row 0. Each field spans two
    // grid columns, so the column count, row label and row count share the row.
    GridBagConstrainer.constrain(dimensionPanel, nColsField, GridBagConstraints.RELATIVE, 0, 2, 1, GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST, 1.0, 0.0, 0, 0, 0, 0);
    GridBagConstrainer.constrain(dimensionPanel, new JLabel("# rows"), GridBagConstraints.RELATIVE, 0, 1, 1, GridBagConstraints.NONE, GridBagConstraints.EAST, 0.0, 0.0, 0, 0, 0, 0);
    nRowsField.setText(Integer.toString(prefs.getInt(N_ROWS_KEY, 256)));
    GridBagConstrainer.constrain(dimensionPanel, nRowsField, GridBagConstraints.RELATIVE, 0, 2, 1, GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST, 1.0, 0.0, 0, 0, 0, 0);
    this.nColsField.setToolTipText("Set the number of image columns");
    this.nRowsField.setToolTipText("Set the number of image rows");

    GridBagConstrainer.constrain(dimensionPanel, this.fovModeButton, 0, 1, 6, 1, GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST, 1.0, 0.0, 0, 0, 0, 0);
    this.fovModeButton.setToolTipText("Select to specify the field-of-view");
    this.pixelSizeModeButton.setToolTipText("Select to specify the pixel sizes");
    this.fovModeButton.addActionListener(fovModeListener);
    this.pixelSizeModeButton.addActionListener(fovModeListener);
    // setSelected does not fire an ActionEvent, so the listener is not triggered here. The fields
    // of the inactive mode are disabled directly instead. Only an exact BY_FOV, ignoring case,
    // selects FoV mode.
    if (prefs.get(PIXEL_SIZE_SPECIFIER_KEY, BY_PIXEL_SIZE).equalsIgnoreCase(BY_FOV))
    {
      this.fovModeButton.setSelected(true);
      this.horizPixelSizeField.setEnabled(false);
      this.vertPixelSizeField.setEnabled(false);
    }
    else
    {
      this.pixelSizeModeButton.setSelected(true);
      this.horizFovField.setEnabled(false);
      this.vertFovField.setEnabled(false);
    }
    // Every size field is filled, including the disabled pair, so switching modes later shows the
    // last stored values. Missing keys leave the field empty.
    this.horizPixelSizeField.setText(prefs.get(PIXEL_X_SIZE_KEY, ""));
    this.vertPixelSizeField.setText(prefs.get(PIXEL_Y_SIZE_KEY, ""));
    this.horizFovField.setText(prefs.get(FOV_X_KEY, ""));
    this.vertFovField.setText(prefs.get(FOV_Y_KEY, ""));
    // An empty stored thickness leaves the field blank, which readSliceThickness reads as 1.0.
    this.sliceThicknessField.setText(prefs.get(SLICE_THICKNESS_KEY, ""));

    this.horizFovField.setToolTipText("Set the field of view in the horizontal direction");
    this.vertFovField.setToolTipText("Set the field of view in the vertical direction");
    // The FoV row uses six grid columns: label, field and unit, twice. The mode buttons above and
    // below span all six.
    GridBagConstrainer.constrain(dimensionPanel, new JLabel("Horiz. FoV"), 0, 2, 1, 1, GridBagConstraints.NONE, GridBagConstraints.EAST, 0.0, 0.0, 0, 0, 0, 0);
    GridBagConstrainer.constrain(dimensionPanel, this.horizFovField, 1, 2, 1, 1, GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER, 1.0, 0.0, 0, 0, 0, 0);
    GridBagConstrainer.constrain(dimensionPanel, new JLabel("mm  "), 2, 2, 1, 1, GridBagConstraints.NONE, GridBagConstraints.WEST, 0.0, 0.0, 0, 0, 0, 0);
    GridBagConstrainer.constrain(dimensionPanel, new JLabel("Vert. FoV"), 3, 2, 1, 1, GridBagConstraints.NONE, GridBagConstraints.EAST, 0.0, 0.0, 0, 0, 0, 0);
    GridBagConstrainer.constrain(dimensionPanel, this.vertFovField, 4, 2, 1, 1, GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST, 1.0, 0.0, 0, 0, 0, 0);
    GridBagConstrainer.constrain(dimensionPanel, new JLabel("mm"), 5, 2, 1, 1, GridBagConstraints.NONE, GridBagConstraints.WEST, 0.0, 0.0, 0, 0, 0, 0);

    GridBagConstrainer.constrain(dimensionPanel, this.pixelSizeModeButton, 0, 3, 6, 1, GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST, 1.0, 0.0, 0, 0, 0, 0);
    this.horizPixelSizeField.setToolTipText("Set the width of a pixel");
    this.vertPixelSizeField.setToolTipText("Set the height of a pixel");
    this.sliceThicknessField.setToolTipText("Set the slice thickness");
    GridBagConstrainer.constrain(dimensionPanel, new JLabel("Horiz. size"), 0, 4, 1, 1, GridBagConstraints.NONE, GridBagConstraints.EAST, 0.0, 0.0, 0, 0, 0, 0);
    GridBagConstrainer.constrain(dimensionPanel, this.horizPixelSizeField, 1, 4, 1, 1, GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER, 1.0, 0.0, 0, 0, 0, 0);
    GridBagConstrainer.constrain(dimensionPanel, new JLabel("mm  "), 2, 4, 1, 1, GridBagConstraints.NONE, GridBagConstraints.WEST, 0.0, 0.0, 0, 0, 0, 0);

    GridBagConstrainer.constrain(dimensionPanel, new JLabel("Vert. size"), 3, 4, 1, 1, GridBagConstraints.NONE, GridBagConstraints.EAST, 0.0, 0.0, 0, 0, 0, 0);
    GridBagConstrainer.constrain(dimensionPanel, this.vertPixelSizeField, 4, 4, 1, 1, GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST, 1.0, 0.0, 0, 0, 0, 0);
    GridBagConstrainer.constrain(dimensionPanel, new JLabel("mm"), 5, 4, 1, 1, GridBagConstraints.NONE, GridBagConstraints.WEST, 0.0, 0.0, 0, 0, 0, 0);

    // The top inset of 5 separates the slice thickness and flip rows from the pixel-size rows.
    GridBagConstrainer.constrain(dimensionPanel, new JLabel("Slice thickness"), 0, 5, 1, 1, GridBagConstraints.NONE, GridBagConstraints.EAST, 0.0, 0.0, 5, 0, 0, 0);
    GridBagConstrainer.constrain(dimensionPanel, this.sliceThicknessField, 1, 5, 1, 1, GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST, 1.0, 0.0, 5, 0, 0, 0);
    GridBagConstrainer.constrain(dimensionPanel, new JLabel("mm"), 2, 5, 1, 1, GridBagConstraints.NONE, GridBagConstraints.WEST, 0.0, 0.0, 5, 0, 0, 0);

    this.flipXCheckBox.setSelected(prefs.getBoolean(FLIP_X_KEY, false));
    this.flipYCheckBox.setSelected(prefs.getBoolean(FLIP_Y_KEY, false));
    this.flipZCheckBox.setSelected(prefs.getBoolean(FLIP_Z_KEY, false));
    this.flipXCheckBox.setToolTipText("Select to flip the image upside down");
    this.flipYCheckBox.setToolTipText("Select to reverse the images left-right");
    this.flipZCheckBox.setToolTipText("Select to reverse the slice order");
    GridBagConstrainer.constrain(dimensionPanel, new JLabel("Flip:  "), 0, 6, 1, 1, GridBagConstraints.NONE, GridBagConstraints.EAST, 0.0, 0.0, 5, 0, 0, 0);
    // The flip boxes sit in column 1 and span the remaining five columns, one per row, under a
    // single "Flip:" label.
    GridBagConstrainer.constrain(dimensionPanel, this.flipXCheckBox, 1, 6, 5, 1, GridBagConstraints.NONE, GridBagConstraints.WEST, 0.0, 0.0, 5, 0, 0, 0);
    GridBagConstrainer.constrain(dimensionPanel, this.flipYCheckBox, 1, 7, 5, 1, GridBagConstraints.NONE, GridBagConstraints.WEST, 0.0, 0.0, 0, 0, 0, 0);
    GridBagConstrainer.constrain(dimensionPanel, this.flipZCheckBox, 1, 8, 5, 1, GridBagConstraints.NONE, GridBagConstraints.WEST, 0.0, 0.0, 0, 0, 0, 0);

    // The file selection panel alone gets vertical weight, so extra height goes to it rather than
    // to the parameter panels stacked below.
    GridBagConstrainer.constrain(inputPanel, fileSelectionPanel, 0, 0, 1, 1, GridBagConstraints.BOTH, GridBagConstraints.WEST, 1.0, 1.0, 0, 0, 0, 0);
    GridBagConstrainer.constrain(inputPanel, inputTypePanel, 0, GridBagConstraints.RELATIVE, 1, 1, GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER, 1.0, 0.0, 0, 0, 0, 0);
    GridBagConstrainer.constrain(inputPanel, byteOrderPanel, 0, GridBagConstraints.RELATIVE, 1, 1, GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER, 1.0, 0.0, 0, 0, 0, 0);
    GridBagConstrainer.constrain(inputPanel, offsetPanel, 0, GridBagConstraints.RELATIVE, 1, 1, GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER, 1.0, 0.0, 0, 0, 0, 0);
    GridBagConstrainer.constrain(inputPanel, dimensionPanel, 0, GridBagConstraints.RELATIVE, 1, 1, GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER, 1.0, 0.0, 0, 0, 0, 0);

    // build the panel with the output image parameters
    JPanel outputParametersPanel = new JPanel();
    outputParametersPanel.setLayout(new GridBagLayout());
    outputParametersPanel.setBorder(new TitledBorder("Output format"));

    // the list of types we could convert to
    List<? extends Class> writableImageClasses = ImageUtils.getWritableImageClasses();

    // a sub-panel for the output file format options
    JPanel convertPanel = new JPanel();
    convertPanel.setLayout(new GridBagLayout());
    JLabel convertLabel = new JLabel("Convert to: ");
    GridBagConstrainer.constrain(convertPanel, convertLabel, 0, 0, 1, 1, GridBagConstraints.NONE, GridBagConstraints.WEST, 0.0, 0.0, 0, 0, 0, 0);
    ButtonGroup convertButtonGroup = new ButtonGroup();
    this.convertButtons = new JToggleButton[writableImageClasses.size()];
    for (int classIdx = 0; classIdx < writableImageClasses.size(); classIdx++)
    {
      String commonName = ImageUtils.getWritableImageCommonName(writableImageClasses.get(classIdx));
      this.convertButtons[classIdx] = new JToggleButton(commonName);
      // The class name goes into the action command, so doIt can resolve the class later without a
      // parallel array.
      this.convertButtons[classIdx].setActionCommand(writableImageClasses.get(classIdx).getName());
      this.convertButtons[classIdx].setMargin(ComponentUtils.SMALL_INSETS);
      this.convertButtons[classIdx].setToolTipText("Convert raw data to " + commonName + " format");
      convertButtonGroup.add(this.convertButtons[classIdx]);
      GridBagConstrainer.constrain(convertPanel, this.convertButtons[classIdx], GridBagConstraints.RELATIVE, 0, 1, 1, GridBagConstraints.NONE, GridBagConstraints.WEST, 0.0, 0.0, 0, 1, 0, 1);
    }
    JPanel formatPanelFill = new JPanel();
    // A weighted empty panel after the buttons absorbs spare width and keeps the format buttons
    // packed to the left.
    GridBagConstrainer.constrain(convertPanel, formatPanelFill, GridBagConstraints.RELATIVE, 0, 1, 1, GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST, 1.0, 0.0, 0, 0, 0, 0);
    // This needs at least one writable class; with an empty list, index 0 does not exist.
    this.convertButtons[0].setSelected(true);

    // the pixel type panel
    JPanel outputPixelTypePanel = new JPanel();
    outputPixelTypePanel.setLayout(new GridBagLayout());
    outputPixelTypePanel.setBorder(new TitledBorder("Pixel type"));
    this.outputPixelTypeButtons = new JRadioButton[OutputDataType.values().length];
    ButtonGroup outpuPixelTypeButtonGroup = new ButtonGroup();
    this.autoOutputTypeButton.setToolTipText("Automatically select output pixel type");
    outpuPixelTypeButtonGroup.add(this.autoOutputTypeButton);
    // Auto is selected first. Selecting a matching typed button in the same group later deselects
    // it, so Auto remains only when the stored value matches no type name.
    this.autoOutputTypeButton.setSelected(true);
    String oPType = prefs.get(OUTPUT_TYPE_KEY, AUTO_LABEL);
    // Auto takes cell (0,1) and the types start at x=1. The first row therefore holds Auto plus
    // three types, and later rows hold four, since x wraps after 3.
    x = 0;
    y = 1;
    GridBagConstrainer.constrain(outputPixelTypePanel, this.autoOutputTypeButton, x, y, 1, 1, GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST, 1.0, 0.0, 0, 0, 0, 0);
    x++;
    buttonNum = 0;
    for (OutputDataType dt : OutputDataType.values())
    {
      this.outputPixelTypeButtons[buttonNum] = new JRadioButton(dt.name());
      this.outputPixelTypeButtons[buttonNum].setToolTipText("Save image data as " + dt.toString());
      this.outputPixelTypeButtons[buttonNum].setMargin(ComponentUtils.NULL_INSETS);
      outpuPixelTypeButtonGroup.add(this.outputPixelTypeButtons[buttonNum]);
      // The stored value is compared ignoring case with each name. The stored "Auto" matches none,
      // which leaves the Auto button selected.
      if (dt.name().equalsIgnoreCase(oPType))
        this.outputPixelTypeButtons[buttonNum].setSelected(true);
      GridBagConstrainer.constrain(outputPixelTypePanel, this.outputPixelTypeButtons[buttonNum], x, y, 1, 1, GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST, 1.0, 0.0, 0, 0, 0, 0);
      x++;
      if (x > 3)
      {
        x = 0;
        y++;
      }
      buttonNum++;
    }

    // the image title field panel
    JPanel imageTitlePanel = new JPanel();
    imageTitlePanel.setLayout(new GridBagLayout());
    this.imageTitleField.setToolTipText("Enter the image title (not the image name) here");
    GridBagConstrainer.constrain(imageTitlePanel, new JLabel("Image title: "), 0, 0, 1, 1, GridBagConstraints.NONE, GridBagConstraints.WEST, 0.0, 0.0, 0, 0, 0, 0);
    GridBagConstrainer.constrain(imageTitlePanel, this.imageTitleField, GridBagConstraints.RELATIVE, 0, 1, 1, GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST, 1.0, 0.0, 0, 0, 0, 0);

    // the orientation panel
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
    ButtonGroup oButtonGroup = new ButtonGroup();
    oButtonGroup.add(axialButton);
    oButtonGroup.add(sagittalButton);
    oButtonGroup.add(coronalButton);
    oButtonGroup.add(unknownOrientationButton);
    // With no stored orientation, the default is the unknown button's own text, which falls
    // through to the final branch.
    String o = prefs.get(ORIENTATION_KEY, unknownOrientationButton.getText());
    if (this.axialButton.getText().equalsIgnoreCase(o))
      this.axialButton.setSelected(true);
    else if (this.coronalButton.getText().equalsIgnoreCase(o))
      this.coronalButton.setSelected(true);
    else if (this.sagittalButton.getText().equalsIgnoreCase(o))
      this.sagittalButton.setSelected(true);
    else
      this.unknownOrientationButton.setSelected(true);
    GridBagConstrainer.constrain(orientationPanel, this.axialButton, 0, 0, 1, 1, GridBagConstraints.NONE, GridBagConstraints.WEST, 0.0, 0.0, 0, 1, 0, 1);
    GridBagConstrainer.constrain(orientationPanel, this.sagittalButton, GridBagConstraints.RELATIVE, 0, 1, 1, GridBagConstraints.NONE, GridBagConstraints.WEST, 0.0, 0.0, 0, 1, 0, 1);
    GridBagConstrainer.constrain(orientationPanel, this.coronalButton, GridBagConstraints.RELATIVE, 0, 1, 1, GridBagConstraints.NONE, GridBagConstraints.WEST, 0.0, 0.0, 0, 1, 0, 1);
    GridBagConstrainer.constrain(orientationPanel, this.unknownOrientationButton, GridBagConstraints.RELATIVE, 0, 1, 1, GridBagConstraints.NONE, GridBagConstraints.WEST, 0.0, 0.0, 0, 1, 0, 1);
    JPanel orientationPanelFill = new JPanel();
    // A weighted filler to the right keeps the orientation toggles left-aligned, as in the convert
    // panel.
    GridBagConstrainer.constrain(orientationPanel, orientationPanelFill, GridBagConstraints.RELATIVE, 0, 1, 1, GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST, 1.0, 0.0, 0, 0, 0, 0);

    GridBagConstrainer.constrain(outputParametersPanel, convertPanel, 0, 0, 1, 1, GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST, 1.0, 0.0, 0, 0, 0, 0);
    GridBagConstrainer.constrain(outputParametersPanel, outputPixelTypePanel, 0, GridBagConstraints.RELATIVE, 1, 1, GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER, 1.0, 0.0, 0, 0, 0, 0);
    GridBagConstrainer.constrain(outputParametersPanel, imageTitlePanel, 0, GridBagConstraints.RELATIVE, 1, 1, GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER, 1.0, 0.0, 0, 0, 0, 0);
    GridBagConstrainer.constrain(outputParametersPanel, orientationPanel, 0, GridBagConstraints.RELATIVE, 1, 1, GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER, 1.0, 0.0, 0, 0, 0, 0);

    JPanel scrollPanel = new JPanel();
    scrollPanel.setLayout(new GridBagLayout());
    // The input panel takes all spare space in the scrollable area. The output panel keeps its
    // preferred height.
    GridBagConstrainer.constrain(scrollPanel, inputPanel, 0, GridBagConstraints.RELATIVE, 1, 1, GridBagConstraints.BOTH, GridBagConstraints.NORTH, 1.0, 1.0, 0, 0, 0, 0);
    GridBagConstrainer.constrain(scrollPanel, outputParametersPanel, 0, GridBagConstraints.RELATIVE, 1, 1, GridBagConstraints.HORIZONTAL, GridBagConstraints.NORTHWEST, 1.0, 0.0, 0, 0, 0, 0);
    GridBagConstrainer.constrain(scrollPanel, this.bottomPanel, 0, GridBagConstraints.RELATIVE, 1, 1, GridBagConstraints.HORIZONTAL, GridBagConstraints.SOUTH, 1.0, 0.0, 0, 0, 0, 0);

    // The assembled panel becomes the content of the inherited scroll pane, which the content pane
    // holds below.
    this.setScrollableContent(scrollPanel);

    // The content pane stacks the inherited outputPanel on top, the scroll pane filling the
    // middle, and bottomPanel at the foot. Only the scroll pane has vertical weight.
    this.getContentPane().setLayout(new GridBagLayout());
    GridBagConstrainer.constrain(this.getContentPane(), this.outputPanel, 0, GridBagConstraints.RELATIVE, 1, 1, GridBagConstraints.HORIZONTAL, GridBagConstraints.NORTHWEST, 1.0, 0.0, 0, 0, 0, 0);
    GridBagConstrainer.constrain(this.getContentPane(), this.getScrollPane(), 0, GridBagConstraints.RELATIVE, 1, 1, GridBagConstraints.BOTH, GridBagConstraints.SOUTH, 1.0, 1.0, 0, 0, 0, 0);
    GridBagConstrainer.constrain(this.getContentPane(), bottomPanel, 0, GridBagConstraints.RELATIVE, 1, 1, GridBagConstraints.HORIZONTAL, GridBagConstraints.SOUTH, 1.0, 0.0, 0, 0, 0, 0);
  } // buildLayout()

  @Override
  public void doIt()
  {
    // Busy cursors stay until the finally block. The early returns inside the try also pass
    // through it, so cursors are always restored.
    this.busyCursors();

    try
    {
      // get and check the input files
      File inputFiles[] = this.fileSelectionPanel.getFiles();
      // A null result and an empty array give the same message. It is thrown and reported by the
      // InvalidArgumentException handler below.
      if (inputFiles == null)
        throw new InvalidArgumentException("select one or more input files");
      if (inputFiles.length < 1)
        throw new InvalidArgumentException("select one or more input files");

      // Big-endian unless the little-endian button is selected. The two buttons share a group, so
      // exactly one state is read.
      ByteOrder byteOrder = ByteOrder.BIG_ENDIAN;
      if (this.littleEndianButton.isSelected())
        byteOrder = ByteOrder.LITTLE_ENDIAN;

      // The selected button's label is matched back to its enum constant by exact name. If nothing
      // matches, the error is shown and no worker starts.
      InputDataType inputDataType = null;
      for (int i = 0; i < this.inputTypeButtons.length; i++)
        if (this.inputTypeButtons[i].isSelected())
          for (InputDataType dt : InputDataType.values())
            if (dt.name().equals(this.inputTypeButtons[i].getText()))
              inputDataType = dt;
      if (inputDataType == null)
      {
        this.showError("input image data type not defined");
        return;
      }
      // This stays null when Auto is selected, because Auto is not in the array. Null is passed to
      // the worker and, below, selects the no-clipping-question path.
      OutputDataType outputPixelType = null;
      for (int i = 0; i < this.outputPixelTypeButtons.length; i++)
        if (this.outputPixelTypeButtons[i].isSelected())
          for (OutputDataType dt : OutputDataType.values())
            if (dt.name().equals(this.outputPixelTypeButtons[i].getText()))
              outputPixelType = dt;
      // The reads run in this order, and the first invalid field throws. Its message is reported
      // by the handler below, and later fields are not checked.
      int initialOffset = readInitialOffset();
      int interSliceOffset = readInterSliceOffset();
      int nCols = readNCols();
      int nRows = readNRows();
      Dimension nColsNRows = new Dimension(nCols, nRows);
      // Index 0 is the pixel width and index 1 is the height, both in the units of the size
      // fields.
      float pixelDims[] = new float[2];
      if (fovModeButton.isSelected())
      {
        // In FoV mode the size is derived from the grid. Example: a 240 mm horizontal FoV over 256
        // columns gives 240 / 256 = 0.9375 mm per pixel.
        pixelDims[0] = readHorizFov() / (float)nCols;
        pixelDims[1] = readVertFov() / (float)nRows;
      }
      else
      {
        // In pixel-size mode the FoV fields are not read at all, so they may hold any text.
        pixelDims[0] = readHorizPixelSize();
        pixelDims[1] = readVertPixelSize();
      }
      float sliceThickness = readSliceThickness();
      Class outputClass = null;
      // Only the first selected format is used. The loop breaks after resolving it, and an unknown
      // class name shows an error and aborts.
      for (int i = 0; i < this.convertButtons.length; i++)
      {
        if (this.convertButtons[i].isSelected())
        {
          try
          {
            outputClass = ImageUtils.getWritableImageClass(this.convertButtons[i].getActionCommand());
          }
          catch (ClassNotFoundException ex)
          {
            this.showError("output image class " + this.convertButtons[i].getActionCommand() + " not found");
            return;
          }
          break;
        }
      }
      if (outputClass == null)
      {
        this.showError("output image type not selected");
        return;
      }

      // get image orientation
      MostLikePlane orientation = MostLikePlane.UNKNOWN;
      if (this.axialButton.isSelected())
        orientation = MostLikePlane.AXIAL;
      else if (this.sagittalButton.isSelected())
        orientation = MostLikePlane.SAGITTAL;
      else if (this.coronalButton.isSelected())
        orientation = MostLikePlane.CORONAL;

      boolean ignoreClipping = false;
      // The clipping question is asked only when an explicit output type has a smaller range than
      // the input type, that is a negative compareRange. Otherwise ignoreClipping stays false.
      // An automatic output type always sets it true.
      if (outputPixelType != null)
      {
        if (inputDataType.compareRange(outputPixelType) < 0)
        {
          // clipping may be needed; ask the user
          String options[] = {"Clip if necessary", "Cancel"};
          // The options array replaces the standard labels. YES_OPTION (0) is the index of "Clip
          // if necessary", and "Cancel" or closing the dialog returns another value, which falls
          // to the default branch.
          switch (JOptionPane.showOptionDialog(this,
                  "<html>It may be necessary to clip the input data<br>" +
                          "to create a " + outputPixelType + " image.<br>" +
                          "What do you want to do?",
                  "Clip input data?", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null, options, options[0]))
          {
            case JOptionPane.YES_OPTION: // clip if necessary
              ignoreClipping = true;
              break;
            default: // cancelled
              this.showStatus("conversion cancelled");
              return;
          } // switch
        } // clipping may be necessary
      } // not automatic pixel type
      else
        ignoreClipping = true; // automatic pixel type

      // Every validated value and the UI state go to the worker in one call. The frame and its
      // image displayer are passed too, with the save-to-disk toggle deciding whether output is
      // written to disk.
      RawConverterWorker action = new RawConverterWorker(inputDataType, outputPixelType, inputFiles, byteOrder,
              initialOffset, interSliceOffset, nColsNRows, sliceThickness, pixelDims, outputClass,
              this.imageTitleField.getText(), orientation,
              this.flipXCheckBox.isSelected(), this.flipYCheckBox.isSelected(), this.flipZCheckBox.isSelected(),
              this, this.imageDisplayer, this.saveToDiskButton.isSelected(), ignoreClipping);
      if (action != null)
      {
        this.showStatus("conversion started ...");
        // The worker is registered with the frame before it is started on its own thread by
        // execute().
        this.addActionWorker(action);
        action.execute();
      }
    }
    catch (InvalidArgumentException extraPRG)
    {
      this.showStatus("conversion failed: " + extraPRG.getMessage());
      this.showError("conversion failed: " + extraPRG.getMessage());
    }
    catch (CancelledException extraPRG)
    {
      this.showStatus("cancelled");
    }
    finally
    {
      this.readyCursors();
    }
  } // doIt()

  /**
   * Reads and verifies the initial file offset field.
   *
   * @return the initial file offset.
   * @throws InvalidArgumentException if the initial offset wa snot a non-negative integer.
   */
  private int readInitialOffset() throws InvalidArgumentException
  {
    // An empty or blank field means an offset of 0.
    int initialOffset = 0;

    try
    {
      if (!this.initialOffsetField.getText().trim().equals(""))
      {
        // Text is trimmed before parsing. Example: " 512 " gives 512. "-4" parses but fails the
        // sign check, and "12a" or a value beyond int range raises NumberFormatException, which is
        // turned into the "must be integer" message.
        initialOffset = Integer.parseInt(this.initialOffsetField.getText().trim());
        // This exception is not a NumberFormatException, so it leaves the method with its own
        // message rather than through the catch below.
        if (initialOffset < 0)
          throw new InvalidArgumentException("invalid initial offset (must be a non-negative integer)");
      }
    }
    catch (NumberFormatException Ex)
    {
      throw new InvalidArgumentException("invalid initial offset (must be integer)");
    }
    return initialOffset;
  } // readInitialOffset()

  /**
   * Reads and verifies the inter-slice offset field.
   *
   * @return the inter-slice offset.
   * @throws InvalidArgumentException if the inter-slice offset wa snot a non-negative integer.
   */
  private int readInterSliceOffset() throws InvalidArgumentException
  {
    // As with the initial offset, a blank field means 0 bytes between slices.
    int interSliceOffset = 0;

    try
    {
      if (!this.interSliceOffsetField.getText().trim().equals(""))
      {
        interSliceOffset = Integer.parseInt(this.interSliceOffsetField.getText().trim());
        if (interSliceOffset < 0)
          throw new InvalidArgumentException("invalid inter-slice offset (must be a non-negative integer)");
      }
    }
    catch (NumberFormatException Ex)
    {
      throw new InvalidArgumentException("invalid inter-slice offset (must be integer)");
    }
    return interSliceOffset;
  } // readInterSliceOffset()

  /**
   * Reads and verifies the numnber of columns field.
   *
   * @return the number of columns
   * @throws InvalidArgumentException if the number of columns was not a non-negative integer.
   */
  private int readNCols() throws InvalidArgumentException
  {
    try
    {
      // Unlike the offsets, a blank column count is rejected instead of defaulted. Zero passes the
      // sign check.
      if (this.nColsField.getText().trim().equals(""))
        throw new InvalidArgumentException("specify the number of image columns");
      else
      {
        int nCols = Integer.parseInt(this.nColsField.getText().trim());
        if (nCols < 0)
          throw new InvalidArgumentException("invalid number of columns (must be a non-negative integer)");
        return nCols;
      }
    }
    catch (NumberFormatException Ex)
    {
      throw new InvalidArgumentException("invalid number of columns (must be integer)");
    }
  } // readNCols()

  /**
   * Reads and verifies the numnber of rows field.
   *
   * @return the number of rows
   * @throws InvalidArgumentException if the number of rows was not a non-negative integer.
   */
  private int readNRows() throws InvalidArgumentException
  {
    try
    {
      // The same rules as the column count apply: blank is rejected, negatives are rejected, and
      // zero is accepted.
      if (this.nRowsField.getText().trim().equals(""))
        throw new InvalidArgumentException("specify the number of image rows");
      else
      {
        int nRows = Integer.parseInt(this.nRowsField.getText().trim());
        if (nRows < 0)
          throw new InvalidArgumentException("invalid number of rows (must be a non-negative integer)");
        return nRows;
      }
    }
    catch (NumberFormatException Ex)
    {
      throw new InvalidArgumentException("invalid number of rows (must be integer)");
    }
  } // readNRows()

  /**
   * Reads and verifies the horizontal field-of-view field.
   *
   * @return the horizontal field-of-view.
   * @throws InvalidArgumentException if the horizontal field-of-view was not a positive floating point number.
   */
  private float readHorizFov() throws InvalidArgumentException
  {
    try
    {
      // FoV values must be strictly positive. Zero and negatives are rejected, and blank text is
      // reported separately from unparseable text.
      if (this.horizFovField.getText().trim().equals(""))
        throw new InvalidArgumentException("specify the horizontal field-of-view");
      else
      {
        // Float.parseFloat accepts forms such as "2.5e2", so "2.5e2" yields 250.
        float horizFov = Float.parseFloat(this.horizFovField.getText().trim());
        if (horizFov <= 0.0f)
          throw new InvalidArgumentException("invalid horizontal field-of-view (must be a positive)");
        return horizFov;
      }
    }
    catch (NumberFormatException Ex)
    {
      throw new InvalidArgumentException("invalid horizontal field-of-view (must be a positive number)");
    }
  } // readHorizFov()

  /**
   * Reads and verifies the vertical field-of-view field.
   *
   * @return the vertical field-of-view.
   * @throws InvalidArgumentException if the vertical field-of-view was not a positive floating point number.
   */
  private float readVertFov() throws InvalidArgumentException
  {
    try
    {
      // The vertical FoV follows the horizontal rules: blank, non-numeric and non-positive values
      // each throw with their own message.
      if (this.vertFovField.getText().trim().equals(""))
        throw new InvalidArgumentException("specify the vertical field-of-view");
      else
      {
        float vertFov = Float.parseFloat(this.vertFovField.getText().trim());
        if (vertFov <= 0.0f)
          throw new InvalidArgumentException("invalid vertical field-of-view (must be a positive)");
        return vertFov;
      }
    }
    catch (NumberFormatException Ex)
    {
      throw new InvalidArgumentException("invalid vertical field-of-view (must be a positive number)");
    }
  } // readVertFov()

  /**
   * Reads and verifies the horizontal pixel size field.
   *
   * @return the pixel width.
   * @throws InvalidArgumentException if the horizontal pixel size was not a positive floating point number.
   */
  private float readHorizPixelSize() throws InvalidArgumentException
  {
    try
    {
      if (this.horizPixelSizeField.getText().trim().equals(""))
        throw new InvalidArgumentException("specify the pixel width");
      else
      {
        // Pixel sizes, like the FoVs, must be strictly greater than zero.
        float horizPixelSize = Float.parseFloat(this.horizPixelSizeField.getText().trim());
        if (horizPixelSize <= 0.0f)
          throw new InvalidArgumentException("invalid pixel width (must be a positive)");
        return horizPixelSize;
      }
    }
    catch (NumberFormatException Ex)
    {
      throw new InvalidArgumentException("invalid pixel width (must be a positive number)");
    }
  } // readHorizPixelSize()

  /**
   * Reads and verifies the vertical pixel size field.
   *
   * @return the pixel height.
   * @throws InvalidArgumentException if the vertical pixel size was not a positive floating point number.
   */
  private float readVertPixelSize() throws InvalidArgumentException
  {
    try
    {
      if (this.vertPixelSizeField.getText().trim().equals(""))
        throw new InvalidArgumentException("specify the pixel height");
      else
      {
        // The same checks as the pixel width apply to the height.
        float vertPixelSize = Float.parseFloat(this.vertPixelSizeField.getText().trim());
        if (vertPixelSize <= 0.0f)
          throw new InvalidArgumentException("invalid pixel height (must be a positive)");
        return vertPixelSize;
      }
    }
    catch (NumberFormatException Ex)
    {
      throw new InvalidArgumentException("invalid pixel height (must be a positive number)");
    }
  } // readVertPixelSize()

  /**
   * Reads and verifies the slice thickness field.
   *
   * @return the slice thickness.
   * @throws InvalidArgumentException if the slice thickness was not a non-negative number.
   */
  private float readSliceThickness() throws InvalidArgumentException
  {
    // Blank text gives a thickness of 1.0.
    float sliceThickness = 1.0f;

    try
    {
      if (!this.sliceThicknessField.getText().trim().equals(""))
      {
        sliceThickness = Float.parseFloat(this.sliceThicknessField.getText().trim());
        // Zero is accepted and only negatives are rejected, unlike the strictly positive pixel
        // sizes and FoVs.
        if (sliceThickness < 0.0f)
          throw new InvalidArgumentException("invalid slice thickness (must be a non-negative)");
      }
    }
    catch (NumberFormatException Ex)
    {
      throw new InvalidArgumentException("invalid slice thickness (must be a number)");
    }
    return sliceThickness;
  } // readSliceThickness()

  @Override
  public void setDefaults()
  {
    // The superclass resets its own controls first. The rest restores the fixed defaults used
    // here.
    super.setDefaults();

    // The default input type is matched by name ignoring case, and the ButtonGroup deselects any
    // other choice.
    for (JRadioButton button : this.inputTypeButtons)
      if (button.getText().equalsIgnoreCase(RawConverterWorker.DEFAULT_PIXEL_FORMAT.name()))
        button.setSelected(true);

    // default for native byte order
    if (RawConverterWorker.NATIVE_BYTE_ORDER == ByteOrder.LITTLE_ENDIAN)
      this.littleEndianButton.setSelected(true);
    else
      this.bigEndianButton.setSelected(true);

    // default offsets
    this.initialOffsetField.setText(Integer.toString(0));
    this.interSliceOffsetField.setText(Integer.toString(0));
    // 256 by 256 is the same grid the fields start with and the default used when no count is
    // stored.
    this.nColsField.setText(Integer.toString(256));
    this.nRowsField.setText(Integer.toString(256));

    this.fovModeButton.doClick();   // the mode listener enables the field-of-view fields
    this.horizFovField.setText("");
    this.vertFovField.setText("");
    this.horizPixelSizeField.setText("");
    this.vertPixelSizeField.setText("");
    this.sliceThicknessField.setText(Float.toString(1.0f));
    this.flipXCheckBox.setSelected(false);
    this.flipYCheckBox.setSelected(false);
    this.flipZCheckBox.setSelected(false);

    // Like buildLayout, this needs at least one writable class.
    this.convertButtons[0].setSelected(true); // select the first output format

    // Selecting Auto clears any explicit pixel-type button, since they share a group.
    this.autoOutputTypeButton.setSelected(true);

    this.imageTitleField.setText("");

    // Selecting unknown deselects the other orientation toggles, which share its group.
    this.unknownOrientationButton.setSelected(true);

    this.showStatus("defaults set");
  } // setDefaults()

  @Override
  public void savePreferences(Preferences prefs) throws InvalidArgumentException
  {
    // The superclass saves its settings first. An invalid offset below then throws out of this
    // method, leaving every key written here unchanged.
    super.savePreferences(prefs);

    // These reads are not guarded. A bad offset is reported to the caller as
    // InvalidArgumentException, while bad counts and sizes below are skipped.
    Integer initialOffset = this.readInitialOffset();
    Integer interSliceOffset = this.readInterSliceOffset();

    Integer nCols = null;
    Integer nRows = null;
    try
    {
      // Both counts share one try. If the column count is invalid, the row count is not read, so
      // neither is saved.
      nCols = this.readNCols();
      nRows = this.readNRows();
    }
    catch (InvalidArgumentException unused)
    {
      // do nothing - we don't need nCols or nRows to be saved in prefs
    }

    Float horizFov = null;
    Float vertFov = null;
    Float horizPixelSize = null;
    Float vertPixelSize = null;
    Float sliceThickness = null;
    try
    {
      // Only the active mode's pair is read and saved. The other pair keeps whatever value was
      // stored before.
      if (this.fovModeButton.isSelected())
      {
        horizFov = this.readHorizFov();
        vertFov = this.readVertFov();
      }
      else
      {
        horizPixelSize = this.readHorizPixelSize();
        vertPixelSize = this.readVertPixelSize();
      }
      // The thickness is read after the sizes in the same try, so an invalid size also stops the
      // thickness from being saved.
      sliceThickness = this.readSliceThickness();
    }
    catch (InvalidArgumentException unused)
    {
      // do nothing - invalid sizes are simply not saved in prefs
    }

    // save preferences

    if (initialOffset != null)
      prefs.putInt(INITIAL_OFFSET_KEY, initialOffset);
    if (interSliceOffset != null)
      prefs.putInt(INTER_SLICE_OFFSET_KEY, interSliceOffset);
    // Each null check skips a value that failed validation, keeping the previously stored value
    // under that key.
    if (nCols != null)
      prefs.putInt(N_COLS_KEY, nCols);
    if (nRows != null)
      prefs.putInt(N_ROWS_KEY, nRows);
    // putFloat stores the value as a string, so buildLayout's get on the same key returns that
    // text for the field.
    if (horizFov != null)
      prefs.putFloat(FOV_X_KEY, horizFov);
    if (vertFov != null)
      prefs.putFloat(FOV_Y_KEY, vertFov);
    if (horizPixelSize != null)
      prefs.putFloat(PIXEL_X_SIZE_KEY, horizPixelSize);
    if (vertPixelSize != null)
      prefs.putFloat(PIXEL_Y_SIZE_KEY, vertPixelSize);
    if (sliceThickness != null)
      prefs.putFloat(SLICE_THICKNESS_KEY, sliceThickness);

    // The saved text is the enum name, the form buildLayout passes to fromName when restoring.
    for (JRadioButton button : this.inputTypeButtons)
      if (button.isSelected())
        prefs.put(INPUT_TYPE_KEY, button.getText());

    // save the byte order
    prefs.putBoolean(BYTE_ORDER_LITTLE_ENDIAN_KEY, this.littleEndianButton.isSelected());

    // The stored mode is one of the two specifier constants, which buildLayout compares ignoring
    // case.
    if (this.fovModeButton.isSelected())
      prefs.put(PIXEL_SIZE_SPECIFIER_KEY, BY_FOV);
    else
      prefs.put(PIXEL_SIZE_SPECIFIER_KEY, BY_PIXEL_SIZE);
    prefs.putBoolean(FLIP_X_KEY, this.flipXCheckBox.isSelected());
    prefs.putBoolean(FLIP_Y_KEY, this.flipYCheckBox.isSelected());
    prefs.putBoolean(FLIP_Z_KEY, this.flipZCheckBox.isSelected());

    // Auto is stored as its label, which matches no type name when restored and so leaves Auto
    // selected.
    if (this.autoOutputTypeButton.isSelected())
      prefs.put(OUTPUT_TYPE_KEY, AUTO_LABEL);
    else
    {
      for (JRadioButton button : this.outputPixelTypeButtons)
        if (button.isSelected())
          prefs.put(OUTPUT_TYPE_KEY, button.getText());
    }

    // The button text is stored, which is the MostLikePlane string that buildLayout matches when
    // restoring.
    if (this.axialButton.isSelected())
      prefs.put(ORIENTATION_KEY, this.axialButton.getText());
    else if (this.coronalButton.isSelected())
      prefs.put(ORIENTATION_KEY, this.coronalButton.getText());
    else if (this.sagittalButton.isSelected())
      prefs.put(ORIENTATION_KEY, this.sagittalButton.getText());
    else if (this.unknownOrientationButton.isSelected())
      prefs.put(ORIENTATION_KEY, this.unknownOrientationButton.getText());

    this.showStatus("settings saved");
  } // savePreferences()

  /**
   * Show a status message.
   *
   * @param status the new status to be displayed.
   */
  @Override
  public synchronized void showStatus(String status)
  {
    // Every message gets the "Raw converter: " prefix. A null status leaves only the prefix and
    // clears the previous message.
    if (status != null)
      this.statusText.setText("Raw converter: " + status);
    else
      this.statusText.setText("Raw converter: ");
  } // showStatus(String)

} // RawConverterFrame
