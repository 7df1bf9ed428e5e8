package com.velsavia.apps.jim;

import com.velsavia.dicom.Uid;
import com.velsavia.filter.MorphologicalOperator;
import com.velsavia.image.ComplexMode;
import com.velsavia.image.PixelDataType;
import com.velsavia.imagedisplay.ImageViewer;
import com.velsavia.multisliceimage.roi.CanAddROIToFrame;
import com.velsavia.multisliceimage.roi.CombineMode;
import com.velsavia.multisliceimage.roi.ContourMode;
import com.velsavia.multisliceimage.roi.CurvedLineROI;
import com.velsavia.multisliceimage.roi.EditableOutlineROI;
import com.velsavia.multisliceimage.roi.EllipticalROI;
import com.velsavia.multisliceimage.roi.HistoryDialog;
import com.velsavia.multisliceimage.roi.HollowROI;
import com.velsavia.multisliceimage.roi.IrregularROI;
import com.velsavia.multisliceimage.roi.LineROI;
import com.velsavia.multisliceimage.roi.LogicalOperator;
import com.velsavia.multisliceimage.roi.Marker;
import com.velsavia.multisliceimage.roi.MaskAction;
import com.velsavia.multisliceimage.roi.PenSizePanel;
import com.velsavia.multisliceimage.roi.ROI;
import com.velsavia.multisliceimage.roi.ROICoordinatesFileChooser;
import com.velsavia.multisliceimage.roi.ROICreateDialog;
import com.velsavia.multisliceimage.roi.ROIEditAction;
import com.velsavia.multisliceimage.roi.ROIException;
import com.velsavia.multisliceimage.roi.ROIFileChooser;
import com.velsavia.multisliceimage.roi.ROIIntensitiesFileChooser;
import com.velsavia.multisliceimage.roi.ROIPreferencesDialog;
import com.velsavia.multisliceimage.roi.ROIStats;
import com.velsavia.multisliceimage.roi.ROIStatsFileChooser;
import com.velsavia.multisliceimage.roi.RectangularROI;
import com.velsavia.multisliceimage.roi.SplineROI;
import com.velsavia.multisliceimage.roi.Text;
import com.velsavia.platform.ErrorConsole;
import com.velsavia.util.Beep;
import com.velsavia.util.CancellableThread;
import com.velsavia.util.CancelledException;
import com.velsavia.util.ComponentUtils;
import com.velsavia.util.DoneButton;
import com.velsavia.util.FixedSizeLabel;
import com.velsavia.util.FrameUtils;
import com.velsavia.util.IntensityRelation;
import com.velsavia.util.SVG;
import com.velsavia.util.SVG$Button;
import com.velsavia.util.UndoButton;
import com.velsavia.util.VelsaviaFormattedTextField;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Point;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.geom.Point2D;
import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.TreeSet;
import java.util.prefs.Preferences;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ProgressMonitor;
import javax.swing.SpinnerListModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.border.TitledBorder;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.text.JTextComponent;

import static com.velsavia.util.GridBagConstrainer.constrain;

/**
 * The frame for detailed viewing and control of  {@link ROI}s.
 */
final class ROIToolkitDialog extends JDialog
{
  /**
   * Preferences key for pixel snap.
   */
  private static final String pixelSnapPrefKey = "pixelSnap";

  /**
   * Preferences key for the contouring propagate option.
   */
  private static final String propagate3DPrefKey = "propagate3D";

  /**
   * Preferences key for the number of slices to use for 3-D contouring.
   */
  private static final String plusMinusSlicesPrefKey = "plusMinusSlices";

  /**
   * Preferences key for the interactive previewing of contours option.
   */
  private static final String previewContoursPrefKey = "previewContours";

  /**
   * Preferences key for the contourLevel.
   */
  private static final String contourLevelPrefKey = "contourLevel";

  /**
   * Default contouring propagate option.
   */
  private static final boolean DEFAULT_PROPAGATE_3D = false;

  /**
   * Initial state of the propagate checkbox.
   */
  private static final boolean DEFAULT_PROPAGATE_3D_SELECTED = false;

  /**
   * Default pixel snap flag.
   */
  private static final boolean DEFAULT_PIXEL_SNAP = false;

  /**
   * Default plus/minus slices.
   */
  private static final short ALL_SLICES_VALUE = Short.MAX_VALUE;

  /**
   * Default interactive previewing of contours option.
   */
  private static final boolean DEFAULT_PREVIEW_CONTOURS = true;

  /**
   * Default contour level.
   */
  private static final double DEFAULT_CONTOUR_LEVEL = 1000.0;

  /**
   * This value is edited through the Set Smoothing Radius item and is always greater than zero
   * after any accepted entry. It also supplies the default text of that input box.
   */
  float areaMultiplier = 20.0f;

  /**
   * The File menu.
   */
  private final JMenu fileMenu = new JMenu("File");

  /**
   * The Edit menu.
   */
  private final JMenu editMenu = new JMenu("Edit");

  /**
   * The View menu.
   */
  private final JMenu viewMenu = new JMenu("View");

  /**
   * The Create menu.
   */
  private final JMenu createMenu = new JMenu("Create");

  /**
   * The Calc menu.
   */
  private final JMenu calcMenu = new JMenu("Calc");

  /**
   * The Mask menu.
   */
  private final JMenu maskMenu = new JMenu("Mask");

  private static final String SAVE_ROIS_TEXT = "Save ROIs ...";

  private static final String SAVE_ROIS_AS_TEXT = "Save ROIs As ...";

  private static final String SAVE_ROIS_BY_COLOUR_TEXT = "Save ROIs By Colour ...";

  private static final String LOAD_ROIS_TEXT = "Load ROIs ...";

  private static final String WRITE_STATISTICS_TEXT = "Write Statistics ...";

  private static final String WRITE_INTENSITIES_TEXT = "Write Intensities ...";

  private static final String WRITE_COORDINATES_TEXT = "Write Coordinates ...";

  private static final String MANAGE_ANNOTATION_SETS_TEXT = "Manage ROI Annotation Sets ...";

  private static final String UNLOAD_ROIS_TEXT = "Unload ROIs";

  private static final String AUTO_LOAD_ROIS_TEXT = "Auto Load ROIs";

  private static final String SELECT_AUTO_LOAD_ROIS_TEXT = "Select Auto Load ROIs ...";

  /**
   * The Load ROIs menu item.
   */
  private final JMenuItem loadROIsItem = new JMenuItem(LOAD_ROIS_TEXT);

  /**
   * The Save ROIs menu item.
   */
  private final JMenuItem saveROIsItem = new JMenuItem(SAVE_ROIS_TEXT);

  /**
   * The Save ROIs As menu item.
   */
  private final JMenuItem saveROIsAsItem = new JMenuItem(SAVE_ROIS_AS_TEXT);

  /**
   * The Save ROIs By Colour As menu item.
   */
  private final JMenuItem saveROIsByColourItem = new JMenuItem(SAVE_ROIS_BY_COLOUR_TEXT);

  /**
   * The write statistics menu item.
   */
  private final JMenuItem writeStatisticsItem = new JMenuItem(WRITE_STATISTICS_TEXT);

  /**
   * The write intensities menu item.
   */
  private final JMenuItem writeIntensitiesItem = new JMenuItem(WRITE_INTENSITIES_TEXT);

  /**
   * The write coordinates menu item.
   */
  private final JMenuItem writeCoordinatesItem = new JMenuItem(WRITE_COORDINATES_TEXT);

  /**
   * The manage annotation sets menu item.
   */
  private final JMenuItem manageAnnotationSetsItem = new JMenuItem(MANAGE_ANNOTATION_SETS_TEXT);

  /**
   * The Unload ROIs menu item.
   */
  private final JMenuItem unloadROIsItem = new JMenuItem(UNLOAD_ROIS_TEXT);

  /**
   * The Auto Load ROIs menu item.
   */
  private final JMenuItem autoLoadROIsItem = new JCheckBoxMenuItem(AUTO_LOAD_ROIS_TEXT);

  /**
   * The Select Auto Load ROIs menu item.
   */
  private final JMenuItem selectAutoLoadROIsItem = new JMenuItem(SELECT_AUTO_LOAD_ROIS_TEXT);

  /**
   * Shown after UNDO_PREFIX whenever the undo list is empty.
   */
  private static final String NOTHING_TO_UNDO_TEXT = "nothing to undo";

  /**
   * The Undo menu item's text changes with the action that can be undone. The dispatcher therefore
   * matches any command starting with this prefix rather than a fixed string.
   */
  private static final String UNDO_PREFIX = "Undo: ";

  private static final String CUT_TEXT = "Cut";

  private static final String COPY_TEXT = "Copy";

  private static final String PASTE_TEXT = "Paste";

  private static final String SELECT_ALL_TEXT = "Select All";

  private static final String PASTE_TO_ALL_SLICES_TEXT = "Paste to All Slices";

  private static final String PASTE_TO_SLICES_TEXT = "Paste to Slices ...";

  private static final String GROUP_ROIS_TEXT = "Group ROIs";

  private static final String UNGROUP_ROIS_TEXT = "Ungroup ROIs";

  private static final String CREATE_VOI_GROUPS_TEXT = "Create VOI Groups";

  private static final String EDIT_OUTLINE_TEXT = "Edit Outline";

  /**
   * Smooth outline menu item text
   */
  static final String SMOOTH_OUTLINE_TEXT = "Smooth Outline";

  /**
   * Set smoothing radius menu item text
   */
  static final String SET_SMOOTHING_RADIUS_TEXT = "Set Smoothing Radius ...";

  /**
   * The Preferences text.
   */
  static final String PREFERENCES_TEXT = "Preferences ...";

  private static final String HORIZONTALLY_TEXT = "Horizontally";

  private static final String VERTICALLY_TEXT = "Vertically";

  /**
   * The Undo menu item.
   */
  private final JMenuItem undoItem = new JMenuItem(UNDO_PREFIX + NOTHING_TO_UNDO_TEXT);

  /**
   * The Cut menu item.
   */
  private final JMenuItem cutItem = new JMenuItem(CUT_TEXT);

  /**
   * The Copy menu item.
   */
  private final JMenuItem copyItem = new JMenuItem(COPY_TEXT);

  /**
   * The Paste menu item.
   */
  private final JMenuItem pasteItem = new JMenuItem(PASTE_TEXT);

  /**
   * The select all menu item.
   */
  private final JMenuItem selectAllItem = new JMenuItem(SELECT_ALL_TEXT);

  /**
   * The Paste to All Slices menu item.
   */
  private final JMenuItem pasteToAllSlicesItem = new JMenuItem(PASTE_TO_ALL_SLICES_TEXT);

  /**
   * The Paste to Slices... menu item.
   */
  private final JMenuItem pasteToSlicesItem = new JMenuItem(PASTE_TO_SLICES_TEXT);

  /**
   * The Group ROIs menu item.
   */
  private final JMenuItem groupROIsItem = new JMenuItem(GROUP_ROIS_TEXT);

  /**
   * The Ungroup ROIs menu item.
   */
  private final JMenuItem ungroupROIsItem = new JMenuItem(UNGROUP_ROIS_TEXT);

  /**
   * The Create VOI Groups menu item.
   */
  private final JMenuItem createVOIGroupsItem = new JMenuItem(CREATE_VOI_GROUPS_TEXT);

  /**
   * The edit outline menu item.
   */
  private final JMenuItem editOutlineItem = new JMenuItem(EDIT_OUTLINE_TEXT);

  /**
   * The smooth outline menu item.
   */
  private final JMenuItem smoothOutlineItem = new JMenuItem(SMOOTH_OUTLINE_TEXT);

  /**
   * The set smoothing radius menu item.
   */
  private final JMenuItem setSmoothingRadiusItem = new JMenuItem(SET_SMOOTHING_RADIUS_TEXT);

  /**
   * The preferences menu item.
   */
  private final JMenuItem preferencesItem = new JMenuItem(PREFERENCES_TEXT);

  /**
   * The flip menu.
   */
  private final JMenu flipMenu = new JMenu("Flip");

  /**
   * The Flip Horizontally menu item.
   */
  private final JMenuItem horizontallyItem = new JMenuItem(HORIZONTALLY_TEXT);

  /**
   * The Flip Vertically menu item.
   */
  private final JMenuItem verticallyItem = new JMenuItem(VERTICALLY_TEXT);

  /**
   * The Morphological submenu.
   */
  private final JMenu morphologicalMenu = new JMenu("Morphological Operation");

  /**
   * The Erode menu item.
   */
  private final JMenuItem erodeItem = new JMenuItem(MorphologicalOperator.Op.ERODE.toString());

  /**
   * The Dilate menu item.
   */
  private final JMenuItem dilateItem = new JMenuItem(MorphologicalOperator.Op.DILATE.toString());

  /**
   * The Logical submenu.
   */
  private final JMenu logicalMenu = new JMenu("Logical Operation");

  /**
   * The ANDNOT_DESCENDING menu item.
   */
  private final JMenuItem andNotDescendingItem = new JMenuItem(LogicalOperator.ANDNOT_DESCENDING.toString());

  /**
   * The ANDNOT_ASCENDING menu item.
   */
  private final JMenuItem andNotAscendingItem = new JMenuItem(LogicalOperator.ANDNOT_ASCENDING.toString());

  /**
   * The UNION menu item.
   */
  private final JMenuItem unionItem = new JMenuItem(LogicalOperator.UNION.toString());

  /**
   * The INTERSECT menu item.
   */
  private final JMenuItem intersectItem = new JMenuItem(LogicalOperator.INTERSECT.toString());

  /**
   * The XOR menu item.
   */
  private final JMenuItem xorItem = new JMenuItem(LogicalOperator.XOR.toString());

  /**
   * The Text item label.
   */
  private static final String TEXT_LABEL = "Text";

  /**
   * The Marker item label.
   */
  private static final String MARKER_LABEL = "Marker";

  /**
   * The Line item label.
   */
  private static final String LINE_LABEL = "Line";

  /**
   * The Rectangular item label.
   */
  private static final String RECTANGULAR_LABEL = "Rectangular";

  /**
   * The Elliptical item label.
   */
  private static final String ELLIPTICAL_LABEL = "Elliptical";

  private static final String SHOW_ANNOTATION_TEXT = "Show Annotation on Image";

  private static final String SHOW_HISTOGRAM_TEXT = "Show Histogram";

  private static final String SHOW_LINE_PROFILE_TEXT = "Show Line Profile";

  private static final String SHOW_AUDIT_TRAIL_TEXT = "Show Audit Trail";

  private static final String SHOW_EXTENDED_STATS_TEXT = "Show Extended Stats";

  private static final String SHOW_DELETED_ROIS_TEXT = "Show Deleted ROIs";

  private static final String SHOW_HANDY_TOOLS_TEXT = "Show Handy Tools";

  /**
   * The New Text menu item.
   */
  private final JMenuItem textItem = new JMenuItem(TEXT_LABEL);

  /**
   * The New Marker menu item.
   */
  private final JMenuItem markerItem = new JMenuItem(MARKER_LABEL);

  /**
   * The New Line menu item.
   */
  private final JMenuItem lineItem = new JMenuItem(LINE_LABEL);

  /**
   * The New Rectangular menu item.
   */
  private final JMenuItem rectangularItem = new JMenuItem(RECTANGULAR_LABEL);

  /**
   * The New Elliptical menu item.
   */
  private final JMenuItem ellipticalItem = new JMenuItem(ELLIPTICAL_LABEL);

  /**
   * The Show Annnotation on Image menu item.
   */
  private final JMenuItem showAnnotationItem = new JCheckBoxMenuItem(SHOW_ANNOTATION_TEXT);

  /**
   * The Show Histogram menu item.
   */
  private final JMenuItem showHistogramItem = new JMenuItem(SHOW_HISTOGRAM_TEXT);

  /**
   * The Show Line Profile menu item.
   */
  private final JMenuItem showLineProfileItem = new JMenuItem(SHOW_LINE_PROFILE_TEXT);

  /**
   * The Show Audit Trail menu item.
   */
  private final JMenuItem showAuditTrailItem = new JMenuItem(SHOW_AUDIT_TRAIL_TEXT);

  /**
   * The Show Extended Stats menu item.
   */
  final JCheckBoxMenuItem showExtendedStatsItem
          = new JCheckBoxMenuItem(SHOW_EXTENDED_STATS_TEXT, ROIPreferencesDialog.getPreferredShowExtendedStats());

  /**
   * The Show Deleted ROIs menu item.
   */
  private final JCheckBoxMenuItem showDeletedROIsItem = new JCheckBoxMenuItem(SHOW_DELETED_ROIS_TEXT);

  private static final String TOTALS_TEXT = "Totals";

  /**
   * The Totals menu item.
   */
  JMenuItem totalsItem = new JMenuItem(TOTALS_TEXT);

  private static final String MASK_ALL_SLICES_TEXT = "Mask All Slices";

  /**
   * The Mask all slices menu item.
   */
  private final JMenuItem maskAllSlicesItem = new JMenuItem(MASK_ALL_SLICES_TEXT);

  /**
   * The check boxes for the different combine modes.
   */
  JRadioButtonMenuItem combineModeItems[] = new JRadioButtonMenuItem[CombineMode.values().length];


  /**
   * The buttons for selecting the units.
   */
  final UnitsButton unitsButton;

  /**
   * The edit/view mode button.
   */
  private final AbstractButton editModeButton = new JRadioButton("Edit Mode");

  /**
   * The Pixel snap checkbox.
   */
  private final JCheckBox pixelSnapCheckBox = new JCheckBox("Pixel Snap");

  /**
   * The Show Statistics checkbox.
   */
  final JCheckBox showStatisticsCheckBox = new JCheckBox("Show Statistics");

  /**
   * The Create buttons panel.
   */
  private final ROICreateButtonsPanel createButtonsPanel;

  /**
   * The Minimise button.
   */
  private final MinimiseButton minimiseButton;

  /**
   * The penSizePanel.
   */
  private final PenSizePanel penSizePanel = new PenSizePanel("Pen/eraser size", 0);

  /**
   * The details panel.
   */
  public final ROIDetailsPanel detailsPanel;

  /**
   * The Contour modes combo box.
   */
  private final ContourMode.ComboBox contourModeComboBox = new ContourMode.ComboBox();

  /**
   * The isoline/fixed level label.
   */
  private final FixedSizeLabel levelLabel = new FixedSizeLabel("Level=", Color.BLACK);

  /**
   * The threshold text field.
   */
  VelsaviaFormattedTextField contourLevelField = new VelsaviaFormattedTextField(Double.valueOf(loadContourLevel()), 4);

  /**
   * The Intensity hint button.
   */
  private final IntensityRelation.IntensityRelationButton intensityRelationButton;

  /**
   * The Propagate 3D checkbox.
   */
  final JCheckBox propagate3DCheckBox = new JCheckBox("", DEFAULT_PROPAGATE_3D_SELECTED);

  private static final String ALL_TEXT = "All";

  /**
   * The spinner offers the strings "1" to "30" followed by "All". getPlusMinusSlices and
   * SliceLimitListener parse these strings back to numbers, so every entry except ALL_TEXT must be
   * a valid integer.
   */
  private static final List<String> sliceLimitChoices = new ArrayList<String>();

  static
  {
    // The upper bound of 30 sets the largest explicit +/- slice count the user can choose.
    // Anything larger is only reachable as "All".
    for (int i = 1; i <= 30; i++)
    {
      sliceLimitChoices.add(Integer.toString(i));
    }
    // "All" is the last choice, so it follows "30" when the spinner is stepped upward.
    sliceLimitChoices.add(ALL_TEXT);
  }

  /**
   * The plus-minus slice limit text spinner.
   */
  final JSpinner sliceLimitSpinner = new JSpinner(new SpinnerListModel(sliceLimitChoices));

  /**
   * The Preview contours checkbox.
   */
  private final JCheckBox previewCheckBox = new JCheckBox();

  /**
   * The Edit mode Eraser button.
   */
  final SVG$Button eraserButton;

  /**
   * The Easy Edit mode Waisted join button.
   */
  private final SVG$Button waistedJoinButton;

  /**
   * The Easy Edit mode Make Hollow button.
   */
  private final SVG$Button makeHollowButton;

  /**
   * The Easy Edit mode Select Across Slices button.
   */
  private final SVG$Button selectAcrossSlicesButton;

  /**
   * The Paint mode Pencil button.
   */
  final PencilButton pencilButton;

  /**
   * The Paint mode Colour Picker button.
   */
  private final ColourPickerButton colourPickerButton;

  /**
   * The set paint value button.
   */
  private final JButton setPaintValueButton = new JButton("Set Paint Value");

  /**
   * The current paint value.
   */
  Object paintValue = null;

  /**
   * The type of the paint value.
   */
  private PixelDataType paintValueType = null;

  /**
   * The Mask button.
   */
  private final MaskButton maskButton = new MaskButton();

  /**
   * The In/Out button.
   */
  private final MaskToggleButton maskToggleButton = new MaskToggleButton();

  /**
   * The Mask value label.
   */
  private final JLabel backgroundValueLabel = new JLabel("Background pixel value: ");

  /**
   * The Mask value field.
   */
  final JTextField maskValueField = new JTextField("0", 4);

  /**
   * The Undo button.
   */
  final UndoButton undoButton = new UndoButton();

  /**
   * The main display frame
   */
  final MainDisplayFrame mainDisplayFrame;

  /**
   * The histogram dialog
   */
  private HistogramDialog histogramDialog = null;

  /**
   * The ROI history dialog.
   */
  private HistoryDialog historyDialog = null;

  /**
   * The ROI line profile dialog.
   */
  ROILineProfileDialog lineProfileDialog = null;

  /**
   * The Handy Tools dialog.
   */
  HandyToolsDialog handyToolsDialog = null;

  /**
   * The file chooser to use for the ROI files.
   */
  ROIFileChooser roiFileChooser = null;

  /**
   * The file chooser to use in the save operations.
   */
  private ROIFileChooser saveFileChooser = null;

  /**
   * The file to use in the save operations.
   */
  private File saveFile = null;

  /**
   * The file chooser to use for the stats files.
   */
  ROIStatsFileChooser statsFileChooser = null;

  /**
   * The file chooser to use for the intensities files.
   */
  ROIIntensitiesFileChooser intensitiesFileChooser = null;

  /**
   * The file chooser to use for the coordinates files.
   */
  ROICoordinatesFileChooser coordinatesFileChooser = null;

  /**
   * The text create dialog.
   */
  ROICreateDialog textCreateDialog = null;

  /**
   * The marker create dialog.
   */
  ROICreateDialog markerCreateDialog = null;

  /**
   * The line create dialog.
   */
  ROICreateDialog lineCreateDialog = null;

  /**
   * The rectangular create dialog.
   */
  ROICreateDialog rectangularCreateDialog = null;

  /**
   * The elliptical create dialog.
   */
  ROICreateDialog ellipticalCreateDialog = null;

  /**
   * The auto-load file.
   */
  File autoLoadFile = null;

  /**
   * The list of undoable actions.
   */
  private final List<UndoableAction> undoActions = new LinkedList<UndoableAction>();

  /**
   * The status field.
   */
  private final JTextField statusField = new JTextField();

  /**
   * The contouring panel.
   */
  final JPanel contourPanel = new JPanel();

  /**
   * The main panel.
   */
  final JPanel mainPanel = new JPanel();

  /**
   * The contouring settings panel.
   */
  private final JPanel contouringPanel = new JPanel();

  /**
   * The mask panel.
   */
  private final JPanel maskPanel = new JPanel();

  /**
   * The done button.
   */
  public final DoneButton doneButton;

  /**
   * Constructor sets up the ROI dialog, but does not display it.
   *
   * @param mainDisplayFrame the parent frame.
   */
  public ROIToolkitDialog(MainDisplayFrame mainDisplayFrame)
  {
    super(mainDisplayFrame.getFrame(), "ROI Analysis (" + mainDisplayFrame.getLabel() + ')');
    this.mainDisplayFrame = mainDisplayFrame;
    // The constructor, the contour-level load and save methods, and all preference listeners use
    // this same node. The keys must stay consistent across them.
    Preferences prefs = Preferences.userRoot().node("/com/velsavia/multisliceimage/roi");
    boolean pixelSnap = prefs.getBoolean(pixelSnapPrefKey, DEFAULT_PIXEL_SNAP);
    // The intensity relation button is given the same preferences node, so it can read and store
    // its own setting there.
    this.intensityRelationButton = new IntensityRelation.IntensityRelationButton(prefs);
    boolean propagate3D = prefs.getBoolean(propagate3DPrefKey, DEFAULT_PROPAGATE_3D);
    // The stored preference is an int and is narrowed to short here. Values outside the short
    // range wrap; for example, 40000 becomes -25536. A value that is not one of the spinner's
    // choices falls back to "All" below.
    Short plusMinusSlices = (short) prefs.getInt(plusMinusSlicesPrefKey, ALL_SLICES_VALUE);
    boolean previewContours = prefs.getBoolean(previewContoursPrefKey, DEFAULT_PREVIEW_CONTOURS);

    this.detailsPanel = new ROIDetailsPanel(this);
    this.unitsButton = new UnitsButton(this);

    JMenuBar menuBar = new JMenuBar();

    // the menu action listener for all the menu items
    ROIMenuActionListener menuActionListener = new ROIMenuActionListener();

    // File menu
    this.fileMenu.setMnemonic(KeyEvent.VK_F);
    this.saveROIsItem.addActionListener(menuActionListener);
    this.saveROIsItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S, InputEvent.CTRL_DOWN_MASK));
    this.fileMenu.add(this.saveROIsItem);

    this.saveROIsAsItem.addActionListener(menuActionListener);
    this.saveROIsAsItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S,
                                                              InputEvent.CTRL_DOWN_MASK | InputEvent.SHIFT_DOWN_MASK));
    this.fileMenu.add(this.saveROIsAsItem);

    this.saveROIsByColourItem.addActionListener(menuActionListener);
    this.fileMenu.add(this.saveROIsByColourItem);

    this.loadROIsItem.addActionListener(menuActionListener);
    this.loadROIsItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_L, InputEvent.CTRL_DOWN_MASK));
    this.fileMenu.add(this.loadROIsItem);

    this.writeStatisticsItem.addActionListener(menuActionListener);
    KeyStroke keyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_W, InputEvent.CTRL_DOWN_MASK);
    this.writeStatisticsItem.setAccelerator(keyStroke);
    this.fileMenu.add(this.writeStatisticsItem);

    this.writeIntensitiesItem.addActionListener(menuActionListener);
    this.fileMenu.add(this.writeIntensitiesItem);

    this.writeCoordinatesItem.addActionListener(menuActionListener);
    this.fileMenu.add(this.writeCoordinatesItem);

    this.fileMenu.addSeparator();

    this.manageAnnotationSetsItem.addActionListener(menuActionListener);
    this.fileMenu.add(this.manageAnnotationSetsItem);

    this.fileMenu.addSeparator();

    this.unloadROIsItem.addActionListener(menuActionListener);
    this.fileMenu.add(this.unloadROIsItem);

    this.fileMenu.addSeparator();

    // The listener prompts for a file when this item is checked and no file is set. Any other
    // toggle, including checking it while a file is already set, clears the auto-load file.
    this.autoLoadROIsItem.addActionListener(menuActionListener);
    this.fileMenu.add(this.autoLoadROIsItem);

    this.selectAutoLoadROIsItem.addActionListener(menuActionListener);
    this.fileMenu.add(this.selectAutoLoadROIsItem);

    // Edit menu
    this.editMenu.setMnemonic(KeyEvent.VK_E);

    this.undoItem.addActionListener(menuActionListener);
    this.undoItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Z, InputEvent.CTRL_DOWN_MASK));
    this.editMenu.add(this.undoItem);

    this.cutItem.addActionListener(menuActionListener);
    this.cutItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_X, InputEvent.CTRL_DOWN_MASK));
    this.editMenu.add(this.cutItem);

    this.copyItem.addActionListener(menuActionListener);
    this.copyItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_C, InputEvent.CTRL_DOWN_MASK));
    this.editMenu.add(this.copyItem);

    this.pasteItem.addActionListener(menuActionListener);
    this.pasteItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_V, InputEvent.CTRL_DOWN_MASK));
    this.editMenu.add(this.pasteItem);

    this.selectAllItem.addActionListener(menuActionListener);
    this.selectAllItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_A, InputEvent.CTRL_DOWN_MASK));
    this.editMenu.add(this.selectAllItem);

    this.pasteToAllSlicesItem.addActionListener(menuActionListener);
    this.editMenu.add(this.pasteToAllSlicesItem);

    this.pasteToSlicesItem.addActionListener(menuActionListener);
    this.editMenu.add(this.pasteToSlicesItem);

    this.editMenu.addSeparator();

    this.groupROIsItem.addActionListener(menuActionListener);
    this.groupROIsItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_G, InputEvent.CTRL_DOWN_MASK));
    this.editMenu.add(this.groupROIsItem);

    this.ungroupROIsItem.addActionListener(menuActionListener);
    this.ungroupROIsItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_U, InputEvent.CTRL_DOWN_MASK));
    this.editMenu.add(this.ungroupROIsItem);

    this.createVOIGroupsItem.addActionListener(menuActionListener);
    this.createVOIGroupsItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_3, InputEvent.CTRL_DOWN_MASK));
    this.editMenu.add(this.createVOIGroupsItem);

    this.editMenu.addSeparator();

    this.horizontallyItem.addActionListener(menuActionListener);
    this.flipMenu.add(this.horizontallyItem);

    this.verticallyItem.addActionListener(menuActionListener);
    this.flipMenu.add(this.verticallyItem);

    this.editMenu.add(this.flipMenu);

    this.erodeItem.addActionListener(menuActionListener);
    this.erodeItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_E, InputEvent.CTRL_DOWN_MASK));
    this.morphologicalMenu.add(this.erodeItem);

    this.dilateItem.addActionListener(menuActionListener);
    this.dilateItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_D, InputEvent.CTRL_DOWN_MASK));
    this.morphologicalMenu.add(this.dilateItem);

    this.editMenu.add(this.morphologicalMenu);

    this.andNotDescendingItem.addActionListener(menuActionListener);
    this.logicalMenu.add(this.andNotDescendingItem);

    this.andNotAscendingItem.addActionListener(menuActionListener);
    this.logicalMenu.add(this.andNotAscendingItem);

    this.unionItem.addActionListener(menuActionListener);
    this.logicalMenu.add(this.unionItem);

    this.intersectItem.addActionListener(menuActionListener);
    this.logicalMenu.add(this.intersectItem);

    this.xorItem.addActionListener(menuActionListener);
    this.logicalMenu.add(this.xorItem);

    this.editMenu.add(this.logicalMenu);

    this.editOutlineItem.addActionListener(menuActionListener);
    this.editOutlineItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_O, InputEvent.CTRL_DOWN_MASK));
    this.editMenu.add(this.editOutlineItem);

    this.editMenu.addSeparator();

    this.smoothOutlineItem.addActionListener(menuActionListener);
    this.smoothOutlineItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_T, InputEvent.CTRL_DOWN_MASK));
    this.editMenu.add(this.smoothOutlineItem);

    this.setSmoothingRadiusItem.addActionListener(menuActionListener);
    this.editMenu.add(this.setSmoothingRadiusItem);

    this.editMenu.addSeparator();

    this.preferencesItem.addActionListener(menuActionListener);
    this.editMenu.add(this.preferencesItem);

    // Create menu
    this.createMenu.setMnemonic(KeyEvent.VK_C);

    this.textItem.addActionListener(menuActionListener);
    this.createMenu.add(this.textItem);

    this.markerItem.addActionListener(menuActionListener);
    this.createMenu.add(this.markerItem);

    this.lineItem.addActionListener(menuActionListener);
    this.createMenu.add(this.lineItem);

    this.rectangularItem.addActionListener(menuActionListener);
    this.createMenu.add(this.rectangularItem);

    this.ellipticalItem.addActionListener(menuActionListener);
    this.createMenu.add(this.ellipticalItem);

    // View menu
    this.viewMenu.setMnemonic(KeyEvent.VK_V);

    this.showAnnotationItem.addActionListener(menuActionListener);
    this.showAnnotationItem.setActionCommand(SHOW_ANNOTATION_TEXT);
    this.viewMenu.add(this.showAnnotationItem);

    this.showHistogramItem.addActionListener(menuActionListener);
    this.viewMenu.add(this.showHistogramItem);

    this.showLineProfileItem.addActionListener(menuActionListener);
    this.viewMenu.add(this.showLineProfileItem);

    this.showAuditTrailItem.addActionListener(menuActionListener);
    this.viewMenu.add(this.showAuditTrailItem);

    this.showExtendedStatsItem.addActionListener(menuActionListener);
    this.showExtendedStatsItem.setActionCommand(SHOW_EXTENDED_STATS_TEXT);
    this.viewMenu.add(this.showExtendedStatsItem);

    this.showDeletedROIsItem.addActionListener(menuActionListener);
    this.showDeletedROIsItem.setActionCommand(SHOW_DELETED_ROIS_TEXT);
    this.viewMenu.add(this.showDeletedROIsItem);

    this.viewMenu.addSeparator();

    JMenuItem showHandyToolsItem = new JMenuItem(SHOW_HANDY_TOOLS_TEXT, KeyEvent.VK_H);
    showHandyToolsItem.addActionListener(menuActionListener);
    showHandyToolsItem.setActionCommand(SHOW_HANDY_TOOLS_TEXT);
    this.viewMenu.add(showHandyToolsItem);

    // Calc menu
    this.calcMenu.setMnemonic(KeyEvent.VK_A);
    this.totalsItem.addActionListener(menuActionListener);
    this.calcMenu.add(this.totalsItem);

    // Mask menu
    this.maskMenu.setMnemonic(KeyEvent.VK_M);

    // The button group keeps exactly one combine mode selected at a time.
    ButtonGroup combineModeButtonGroup = new ButtonGroup();
    int i = 0;
    for (CombineMode combineMode : CombineMode.values())
    {
      // The items are filled in CombineMode.values() order. getCombineMode relies on the array
      // index matching the enum ordinal.
      combineModeItems[i] = new JRadioButtonMenuItem(combineMode.toString());
      combineModeItems[i].setToolTipText("Set the ROI combination mode to " + combineMode.toString() + " for mask ops.");
      this.maskMenu.add(combineModeItems[i]);
      combineModeButtonGroup.add(combineModeItems[i]);
      i++;
    }
    // This makes the first combine mode the default for mask operations until the user picks
    // another.
    combineModeItems[0].setSelected(true);
    this.maskAllSlicesItem.addActionListener(menuActionListener);
    this.maskMenu.addSeparator();
    this.maskMenu.add(this.maskAllSlicesItem);

    // put the menus into the menu bar
    menuBar.add(this.fileMenu);
    menuBar.add(this.editMenu);
    menuBar.add(this.createMenu);
    menuBar.add(this.viewMenu);
    menuBar.add(this.calcMenu);
    menuBar.add(this.maskMenu);

    this.setJMenuBar(menuBar);

    // Contour panel
    this.contourPanel.setLayout(new GridBagLayout());
    ButtonGroup buttonGroup = new ButtonGroup();
    AbstractButton viewModeButton = new JRadioButton("View Mode");
    viewModeButton.setToolTipText("Set to viewing mode");
    this.editModeButton.setToolTipText("Set to easy editing mode");
    viewModeButton.setSelected(false);
    // Edit mode is the initial mode, and isEditMode reads this button directly. undo() refuses to
    // run unless it is selected.
    this.editModeButton.setSelected(true);
    // set up the action listener for the edit and view radio buttons
    EditViewActionListener editViewActionListener = new EditViewActionListener();
    viewModeButton.addActionListener(editViewActionListener);
    this.editModeButton.addActionListener(editViewActionListener);
    viewModeButton.setMargin(ComponentUtils.SMALL_INSETS);
    this.editModeButton.setMargin(ComponentUtils.SMALL_INSETS);
    buttonGroup.add(viewModeButton);
    buttonGroup.add(this.editModeButton);

    this.showStatisticsCheckBox.setSelected(ROIPreferencesDialog.getPreferredShowStatistics());
    this.showStatisticsCheckBox.setToolTipText("Show statistics while editing");
    StatsOnOffActionListener statsActionListener = new StatsOnOffActionListener();
    this.showStatisticsCheckBox.addActionListener(statsActionListener);
    // The extended-stats item has two listeners: the menu dispatcher refreshes column visibility,
    // and this one refreshes the statistics display.
    this.showExtendedStatsItem.addActionListener(statsActionListener);

    this.pixelSnapCheckBox.setToolTipText("Turn pixel snap on / off");
    this.pixelSnapCheckBox.setSelected(pixelSnap);
    // Pixel snap is persisted on each click and read back from preferences by the next dialog.
    this.pixelSnapCheckBox.addActionListener(new PreferencesActionListener(pixelSnapPrefKey, this.pixelSnapCheckBox));

    constrain(this.contourPanel, this.unitsButton,
              0, 0, 1, 2,
              GridBagConstraints.NONE, GridBagConstraints.NORTHWEST,
              0.0, 0.0,
              0, 0, 0, 4); // add a little horiz. padding on the right
    constrain(this.contourPanel, viewModeButton,
              1, 0, 1, 1,
              GridBagConstraints.NONE, GridBagConstraints.NORTHWEST,
              0.0, 0.0, 0, 0, 0, 0);
    constrain(this.contourPanel, editModeButton,
              1, 1, 1, 1,
              GridBagConstraints.NONE, GridBagConstraints.NORTHWEST,
              0.0, 0.0, 0, 0, 0, 0);
    constrain(this.contourPanel, this.pixelSnapCheckBox,
              2, 0, 1, 1,
              GridBagConstraints.NONE, GridBagConstraints.NORTHWEST,
              0.0, 0.0, 0, 0, 0, 0);
    constrain(this.contourPanel, this.showStatisticsCheckBox,
              2, 1, 1, 1,
              GridBagConstraints.NONE, GridBagConstraints.NORTHWEST,
              0.0, 0.0, 0, 0, 0, 0);
    // An empty panel with full weight absorbs extra width, keeping the mode controls packed to the
    // left.
    constrain(this.contourPanel, new JPanel(),
              3, 0, 1, 2,
              GridBagConstraints.BOTH, GridBagConstraints.CENTER,
              1.0, 1.0, 0, 0, 0, 0);

    //-----Create panel----
    JPanel createPanel = new JPanel();
    createPanel.setBorder(new TitledBorder("Create"));
    createPanel.setLayout(new GridBagLayout());

    this.createButtonsPanel = new ROICreateButtonsPanel(mainDisplayFrame, this);

    // Create the Contouring panel
    this.contouringPanel.setLayout(new GridBagLayout());
    this.contouringPanel.setBorder(new TitledBorder("Contouring settings"));

    this.propagate3DCheckBox.setSelected(propagate3D);
    this.propagate3DCheckBox.setToolTipText("Select to propagate contours between slices");
    // This checkbox has two listeners: one writes the preference and PropagateListener, added
    // later, toggles the spinner.
    this.propagate3DCheckBox.addActionListener(new PreferencesActionListener(propagate3DPrefKey, this.propagate3DCheckBox));
    // The spinner is enabled only when propagation is on. PropagateListener keeps this in step
    // with later clicks.
    this.sliceLimitSpinner.setEnabled(propagate3D);
    try
    {
      // Short.MAX_VALUE (32767) is the stored marker for "All". Any other value is shown as its
      // decimal text, which must be one of the spinner's list entries.
      if (plusMinusSlices == Short.MAX_VALUE)
        this.sliceLimitSpinner.setValue(ALL_TEXT);
      else
        this.sliceLimitSpinner.setValue(Short.toString(plusMinusSlices));
    }
    catch (IllegalArgumentException e)
    {
      // SpinnerListModel rejects values that are not in its list. A stored count such as 0 or 45
      // therefore shows as "All" instead of failing construction.
      this.sliceLimitSpinner.setValue(ALL_TEXT);
    }
    this.sliceLimitSpinner.setToolTipText("Set the slice limits for 3-D propagation");
    this.sliceLimitSpinner.addChangeListener(new SliceLimitListener());
    this.previewCheckBox.setSelected(previewContours);
    this.previewCheckBox.setToolTipText("Select to interactively preview ContourROIs during creation");
    this.previewCheckBox.addActionListener(new PreferencesActionListener(previewContoursPrefKey, this.previewCheckBox));
    this.intensityRelationButton.setMargin(ComponentUtils.NULL_INSETS);
    this.propagate3DCheckBox.setMargin(ComponentUtils.NULL_INSETS);
    this.previewCheckBox.setMargin(ComponentUtils.NULL_INSETS);
    // The listener is attached before the controls are first set up. updateContourControls is also
    // called directly, because adding a listener fires no event.
    this.contourModeComboBox.addItemListener(new ContourModeListener());
    // update the text on the labels according to the contouring mode
    this.updateContourControls();
    this.contourLevelField.addActionListener(new LevelEnterListener());
    this.contourLevelField.addCaretListener(new LevelCaretListener());
    JPanel levelPanel = new JPanel();
    levelPanel.setLayout(new GridBagLayout());
    constrain(levelPanel, new JLabel("Mode:"),
              0, 0, 1, 1,
              GridBagConstraints.NONE, GridBagConstraints.WEST,
              0.0, 0.0, 0, 0, 0, 4);
    constrain(levelPanel, this.contourModeComboBox,
              GridBagConstraints.RELATIVE, 0, 1, 1,
              GridBagConstraints.NONE, GridBagConstraints.EAST,
              0.0, 0.0, 0, 0, 0, 0);
    constrain(levelPanel, new JPanel(),
              GridBagConstraints.RELATIVE, 0, 1, 1,
              GridBagConstraints.HORIZONTAL, GridBagConstraints.EAST,
              0.5, 0.0, 0, 0, 0, 0);
    constrain(levelPanel, this.levelLabel,
              GridBagConstraints.RELATIVE, 0, 1, 1,
              GridBagConstraints.NONE, GridBagConstraints.WEST,
              0.0, 0.0, 0, 0, 0, 4);
    constrain(levelPanel, this.contourLevelField,
              GridBagConstraints.RELATIVE, 0, 1, 1,
              GridBagConstraints.HORIZONTAL, GridBagConstraints.EAST,
              1.0, 0.0, 0, 0, 0, 0);

    JPanel propagatePanel = new JPanel();
    propagatePanel.setLayout(new GridBagLayout());
    constrain(propagatePanel, new JLabel("Propagate in 3D:"),
              GridBagConstraints.RELATIVE, 0, 1, 1,
              GridBagConstraints.NONE, GridBagConstraints.EAST,
              0.0, 0.0, 0, 2, 0, 1);
    constrain(propagatePanel, this.propagate3DCheckBox,
              GridBagConstraints.RELATIVE, 0, 1, 1,
              GridBagConstraints.NONE, GridBagConstraints.WEST,
              0.0, 0.0, 0, 0, 0, 1);

    JPanel sliceLimitPanel = new JPanel();
    sliceLimitPanel.setLayout(new GridBagLayout());
    constrain(sliceLimitPanel, new JLabel("+/- slices:"),
              0, 0, 1, 1,
              GridBagConstraints.NONE, GridBagConstraints.WEST,
              0.0, 0.0, 0, 2, 0, 1);
    constrain(sliceLimitPanel, this.sliceLimitSpinner,
              GridBagConstraints.RELATIVE, 0, 1, 1,
              GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
              1.0, 0.0, 0, 0, 0, 1);
    this.propagate3DCheckBox.addActionListener(new PropagateListener());

    JPanel propagationPanel = new JPanel();
    propagationPanel.setLayout(new GridBagLayout());
    constrain(propagationPanel, propagatePanel,
              0, 0, 1, 1,
              GridBagConstraints.NONE, GridBagConstraints.EAST,
              0.0, 0.0, 0, 2, 0, 1);
    constrain(propagationPanel, sliceLimitPanel,
              0, GridBagConstraints.RELATIVE, 1, 1,
              GridBagConstraints.HORIZONTAL, GridBagConstraints.EAST,
              1.0, 0.0, 0, 0, 0, 1);

    JPanel previewPanel = new JPanel();
    previewPanel.setLayout(new GridBagLayout());
    constrain(previewPanel, new JLabel("Preview:"),
              GridBagConstraints.RELATIVE, 0, 1, 1,
              GridBagConstraints.NONE, GridBagConstraints.NORTH,
              0.0, 0.0, 0, 2, 0, 1);
    constrain(previewPanel, this.previewCheckBox,
              GridBagConstraints.RELATIVE, 0, 1, 1,
              GridBagConstraints.NONE, GridBagConstraints.WEST,
              0.0, 0.0, 0, 0, 0, 0);

    JPanel intensityHintPanel = new JPanel();
    intensityHintPanel.setLayout(new GridBagLayout());
    constrain(intensityHintPanel, new JLabel("Intensity hint:"),
              0, 0, 1, 1,
              GridBagConstraints.NONE, GridBagConstraints.NORTH,
              0.0, 0.0, 0, 0, 0, 1);
    constrain(intensityHintPanel, this.intensityRelationButton,
              GridBagConstraints.RELATIVE, 0, 1, 1,
              GridBagConstraints.NONE, GridBagConstraints.NORTH,
              0.0, 0.0, 0, 0, 0, 1);
    constrain(intensityHintPanel, new JPanel(),
              GridBagConstraints.RELATIVE, 0, 1, 1,
              GridBagConstraints.HORIZONTAL, GridBagConstraints.NORTH,
              1.0, 0.0, 0, 0, 0, 0);
    constrain(intensityHintPanel, propagationPanel,
              GridBagConstraints.RELATIVE, 0, 1, 1,
              GridBagConstraints.NONE, GridBagConstraints.NORTH,
              0.0, 0.0, 0, 0, 0, 1);
    constrain(intensityHintPanel, new JPanel(),
              GridBagConstraints.RELATIVE, 0, 1, 1,
              GridBagConstraints.HORIZONTAL, GridBagConstraints.NORTH,
              1.0, 0.0, 0, 0, 0, 0);
    constrain(intensityHintPanel, previewPanel,
              GridBagConstraints.RELATIVE, 0, 1, 1,
              GridBagConstraints.NONE, GridBagConstraints.NORTH,
              0.0, 0.0, 0, 0, 0, 1);
    constrain(intensityHintPanel, new JPanel(),
              GridBagConstraints.RELATIVE, 0, 1, 1,
              GridBagConstraints.HORIZONTAL, GridBagConstraints.NORTH,
              1.0, 0.0, 0, 0, 0, 0);
    constrain(this.contouringPanel, levelPanel,
              0, 0, 1, 1,
              GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
              1.0, 0.0, 0, 0, 0, 0);
    constrain(this.contouringPanel, intensityHintPanel,
              0, 1, 1, 1,
              GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
              1.0, 0.0, 0, 0, 0, 0);

    constrain(createPanel, this.createButtonsPanel,
              0, 0, 1, 1,
              GridBagConstraints.HORIZONTAL, GridBagConstraints.NORTHEAST,
              1.0, 0.0, 0, 0, 0, 0);

    // make the edit mode panel
    JPanel editPanel = new JPanel();
    editPanel.setLayout(new GridBagLayout());
    editPanel.setBorder(new TitledBorder("Edit"));

    // add the edit buttons
    this.eraserButton = new EraserButton(mainDisplayFrame);
    this.waistedJoinButton = new WaistedJoinButton(mainDisplayFrame);
    this.makeHollowButton = new MakeHollowButton(mainDisplayFrame);
    this.selectAcrossSlicesButton = new SelectAcrossSlicesButton(mainDisplayFrame);

    JPanel penPanel = new JPanel();
    penPanel.setLayout(new GridBagLayout());
    constrain(editPanel, this.eraserButton,
              0, 0, 1, 1,
              GridBagConstraints.NONE, GridBagConstraints.WEST,
              0.0, 0.0, 0, 0, 0, 0);
    constrain(editPanel, this.makeHollowButton,
              1, 0, 0, 1,
              GridBagConstraints.NONE, GridBagConstraints.WEST,
              0.0, 0.0, 0, 0, 0, 0);
    constrain(editPanel, this.waistedJoinButton,
              0, 1, 1, 1,
              GridBagConstraints.NONE, GridBagConstraints.WEST,
              0.0, 0.0, 0, 0, 0, 0);
    constrain(editPanel, this.selectAcrossSlicesButton,
              1, 1, 1, 1,
              GridBagConstraints.NONE, GridBagConstraints.WEST,
              0.0, 0.0, 0, 0, 0, 0);


    // make the paint mode panel
    JPanel paintPanel = new JPanel();
    paintPanel.setLayout(new GridBagLayout());
    paintPanel.setBorder(new TitledBorder("Paint"));

    this.pencilButton = new PencilButton(mainDisplayFrame);
    pencilButton.setEnabled(false);
    // The pencil starts disabled and is enabled only by setPaintValue, or by setBusyState once an
    // image and a paint value both exist.
    pencilButton.addActionListener(new PaintPixelActionListener(this.mainDisplayFrame));
    this.colourPickerButton = new ColourPickerButton(mainDisplayFrame);
    this.setPaintValueButton.setMargin(ComponentUtils.NULL_INSETS);
    this.setPaintValueButton.setToolTipText("Click to set the paint pixel value");
    this.setPaintValueButton.addActionListener(new SetPaintValueListener());
    constrain(paintPanel, this.pencilButton,
              0, 0, 1, 1,
              GridBagConstraints.NONE, GridBagConstraints.WEST,
              0.0, 0.0, 0, 0, 0, 0);
    constrain(paintPanel, this.colourPickerButton,
              0, 1, 0, 1,
              GridBagConstraints.NONE, GridBagConstraints.WEST,
              0.0, 0.0, 0, 0, 0, 0);
    constrain(paintPanel, this.penSizePanel,
              1, 0, 1, 1,
              GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER,
              1.0, 0.0, 0, 2, 0, 0);
    constrain(paintPanel, this.setPaintValueButton,
              1, 1, 1, 1,
              GridBagConstraints.NONE, GridBagConstraints.WEST,
              0.0, 0.0, 0, 2, 0, 0);

    // add the minimise button
    this.minimiseButton = new MinimiseButton(this);
    JPanel minimisePanel = new JPanel();
    minimisePanel.setLayout(new GridBagLayout());
    constrain(minimisePanel, new JPanel(),
              0, 0, 1, 1,
              GridBagConstraints.HORIZONTAL, GridBagConstraints.EAST,
              1.0, 0.0, 0, 0, 0, 0);
    constrain(minimisePanel, this.minimiseButton,
              1, 0, 1, 1,
              GridBagConstraints.NONE, GridBagConstraints.EAST,
              0.0, 0.0, 0, 0, 2, 2);

    this.mainPanel.setLayout(new GridBagLayout());
    constrain(this.mainPanel, createPanel,
              0, 0, 1, 2,
              GridBagConstraints.HORIZONTAL, GridBagConstraints.NORTH,
              1.0, 0.0, 0, 0, 0, 0);
    constrain(this.mainPanel, editPanel,
              1, 0, 1, 1,
              GridBagConstraints.HORIZONTAL, GridBagConstraints.NORTH,
              1.0, 0.0, 0, 0, 0, 0);
    constrain(this.mainPanel, paintPanel,
              2, 0, 1, 1,
              GridBagConstraints.HORIZONTAL, GridBagConstraints.NORTH,
              1.0, 0.0, 0, 0, 0, 0);
    constrain(this.mainPanel, minimisePanel,
              2, 1, 1, 1,
              GridBagConstraints.HORIZONTAL, GridBagConstraints.SOUTHEAST,
              1.0, 0.0, 0, 0, 0, 0);
    constrain(this.mainPanel, this.contouringPanel,
              0, 2, 0, 1,
              GridBagConstraints.HORIZONTAL, GridBagConstraints.NORTHWEST,
              1.0, 0.0, 0, 0, 0, 0);

    this.maskPanel.setLayout(new GridBagLayout());
    this.maskPanel.setBorder(new TitledBorder("Mask"));
    this.backgroundValueLabel.setToolTipText("Pixels that are not part of the mask are set to this value");
    this.maskValueField.setToolTipText("Pixels that are not part of the mask are set to this value");
    // attach an action listener to each button
    MaskActionListener maskActionListener = new MaskActionListener();
    this.maskButton.addActionListener(maskActionListener);
    this.undoButton.addActionListener(maskActionListener);
    this.undoButton.setToolTipText("Undo the last mask op.");
    // Mask undo starts disabled and is enabled only through setBusyState's canUndo argument.
    this.undoButton.setEnabled(false);
    // attach an action listener to the number field
    MaskValueActionListener maskValueActionListener = new MaskValueActionListener();
    this.maskValueField.addActionListener(maskValueActionListener);
    // put them in the panel
    constrain(this.maskPanel, this.maskButton,
              0, 0, 1, 1,
              GridBagConstraints.NONE, GridBagConstraints.WEST,
              0.0, 0.0, 0, 1, 0, 1);
    constrain(this.maskPanel, this.maskToggleButton,
              1, 0, 1, 1,
              GridBagConstraints.NONE, GridBagConstraints.WEST,
              0.0, 0.0, 0, 1, 0, 1);
    constrain(this.maskPanel, this.undoButton,
              2, 0, 1, 1,
              GridBagConstraints.NONE, GridBagConstraints.WEST,
              0.0, 0.0, 0, 1, 0, 1);
    constrain(this.maskPanel, this.backgroundValueLabel,
              3, 0, 1, 1,
              GridBagConstraints.NONE, GridBagConstraints.WEST,
              0.0, 0.0, 0, 1, 0, 1);
    constrain(this.maskPanel, this.maskValueField,
              4, 0, 1, 1,
              GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
              1.0, 0.0, 0, 0, 0, 0);

    this.statusField.setEditable(false);
    this.statusField.setBackground(Color.white);
    // setStatus never leaves the field empty. Both an empty string and null show "ROI: ".
    this.setStatus("");

    this.doneButton = new DoneButton(this, "Done", "Finish with ROI tools");
    JPanel donePanel = new JPanel();
    donePanel.setLayout(new GridBagLayout());
    constrain(donePanel, this.statusField,
              0, 0, 1, 1,
              GridBagConstraints.HORIZONTAL, GridBagConstraints.SOUTHWEST,
              1.0, 0.0, 0, 0, 0, 0);
    constrain(donePanel, this.doneButton,
              1, 0, 1, 1,
              GridBagConstraints.NONE, GridBagConstraints.SOUTHEAST,
              0.0, 0.0, 0, 0, 0, 2);

    Container contentPane = this.getContentPane();
    contentPane.setLayout(new GridBagLayout());
    constrain(contentPane, this.contourPanel,
              0, GridBagConstraints.RELATIVE, 1, 1,
              GridBagConstraints.HORIZONTAL, GridBagConstraints.NORTHWEST,
              1.0, 0.0, 0, 0, 0, 0);
    constrain(contentPane, this.mainPanel,
              0, GridBagConstraints.RELATIVE, 1, 1,
              GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER,
              1.0, 0.0, 0, 0, 0, 0);
    constrain(contentPane, this.detailsPanel,
              0, GridBagConstraints.RELATIVE, 1, 1,
              GridBagConstraints.BOTH, GridBagConstraints.CENTER,
              1.0, 1.0, 0, 0, 0, 0);
    constrain(contentPane, this.maskPanel,
              0, GridBagConstraints.RELATIVE, 1, 1,
              GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER,
              1.0, 0.0, 0, 0, 0, 0);
    constrain(contentPane, donePanel,
              0, GridBagConstraints.RELATIVE, 1, 1,
              GridBagConstraints.HORIZONTAL, GridBagConstraints.SOUTH,
              1.0, 0.0, 0, 0, 0, 0);

    // minimise the dialog if preferred and statistics are not shown
    this.setStatsMode(ROIPreferencesDialog.getPreferredMinimise() && !ROIPreferencesDialog.getPreferredShowStatistics());

    this.setAlwaysOnTop(ROIPreferencesDialog.getPreferredAlwaysOnTop());

    // pack all the components into the dialog
    this.pack();

    // position the dialog to the right of the main display frame
    Point framePosition = mainDisplayFrame.getLocation();
    Dimension frameSize = mainDisplayFrame.getSize();
    Dimension dialogSize = this.getSize();
    // The dialog sits against the right edge of the main frame, raised by a third of its own
    // height. makeFullyVisible then pulls it back on screen if that position is off-screen.
    this.setLocation((int) (framePosition.getX() + frameSize.getWidth()),
                     (int) (framePosition.getY() - dialogSize.getHeight() / 3));
    FrameUtils.makeFullyVisible(this);

    this.clearStatus();

    // add key listeners to the content pane and to the main display frame
    ImageDisplayFrame.addKeyListenerRecursive(new ROISelectKeyListener(), contentPane);
    // Separate listener instances go on the dialog and on the main frame, so ROI keys work
    // whichever window has focus.
    ImageDisplayFrame.addKeyListenerRecursive(new ROISelectKeyListener(), mainDisplayFrame);

    this.scheduleDeferredInit();
  } // ROIToolkitDialog constructor

  /**
   * Schedules the deferred initialisation of this dialog on the event dispatch thread.
   */
  private void scheduleDeferredInit()
  {
    // invokeLater runs the task after the constructor returns, once the dialog is fully built.
    SwingUtilities.invokeLater(new DeferredInitTask());
  } // scheduleDeferredInit()

  /**
   * Attaches a DropTargetListener to a Container and all of its descendant containers.
   *
   * @param dropTargetListener the DropTargetListener to attach.
   * @param c                  the Container to recurse into.
   */
  private static void addDropTargets(final DropTargetListener dropTargetListener, final Container c)
  {
    // Constructing a DropTarget on a component attaches it to that component. The local variable
    // is needed only for the construction.
    DropTarget dropTarget = new DropTarget(c, dropTargetListener);
    Component[] components = c.getComponents();
    for (Component component : components)
    {
      // Recursion gives every nested container its own drop target, so a drop anywhere inside the
      // dialog reaches the listener.
      if (component instanceof Container)
        addDropTargets(dropTargetListener, (Container) component);
    }
  } // addDropTargets()

  /**
   * The deferred initialisation task, run on the event dispatch thread after construction.
   */
  private class DeferredInitTask implements Runnable
  {
    @Override
    public void run()
    {
    } // run()
  } // DeferredInitTask class

  /**
   * Updates the GUI controls so that only the appropriate controls are available
   * for the current {@link ContourMode}.
   */
  final void updateContourControls()
  {
    ContourMode contourMode = this.getContourMode();
    // Only the fixed-level and mouse-delta modes use the typed value. In every other mode the
    // field and its label are disabled.
    this.contourLevelField.setEnabled(contourMode == ContourMode.FIXED
                                      || contourMode == ContourMode.MOUSE_MINUS_DELTA
                                      || contourMode == ContourMode.MOUSE_PLUS_DELTA);
    this.levelLabel.setEnabled(contourMode == ContourMode.FIXED
                               || contourMode == ContourMode.MOUSE_MINUS_DELTA
                               || contourMode == ContourMode.MOUSE_PLUS_DELTA);
    // set the label text according to the contour mode
    switch (contourMode)
    {
      case FIXED:
        this.levelLabel.setText("Level=");
        break;
      case MOUSE_PLUS_DELTA:
      case MOUSE_MINUS_DELTA:
        // The non-breaking spaces pad the delta label to a width similar to "Level=". Modes not
        // listed leave the label text unchanged.
        this.levelLabel.setText("<html>&nbsp;&nbsp;&nbsp;&nbsp;&Delta;=");
        break;
      default:
        break;
    }
    // The intensity hint applies only to edge seeking, which matches getIntensityRelation
    // returning null in every other mode.
    this.intensityRelationButton.setEnabled(contourMode == ContourMode.EDGE_SEEKING);
  } // updateContourControls()

  /**
   * Clears the image from the controller.
   */
  public void clearImage()
  {
    this.roiFileChooser = null;
    // The save chooser survives an image change unless the preference ties the save folder to the
    // image. The remembered save file is always cleared, so the next Save asks for a name.
    if (ROIPreferencesDialog.getPreferredSaveFolderFollowsImage())
      this.saveFileChooser = null;
    this.saveFile = null;
    this.statsFileChooser = null;
    this.intensitiesFileChooser = null;
    this.coordinatesFileChooser = null;
    if (this.histogramDialog != null)
      this.histogramDialog.unloadImage();
    if (this.lineProfileDialog != null)
      this.lineProfileDialog.unloadImage();
    // Undo entries belong to the image being cleared, so they are dropped. The paint value is
    // reset, which is why the pencil stays disabled until a new value is set.
    this.clearUndoActions();
    this.undoButton.setEnabled(false);
    this.paintValue = null;
    this.paintValueType = null;
    this.pencilButton.setEnabled(false);
    this.colourPickerButton.setEnabled(false);
    this.setPaintValueButton.setEnabled(false);
  } // clearImage()

  /**
   * Called when the paint value is set.
   *
   * @param paintValue     the new paint value.
   * @param paintValueType the new type of the paint value.
   */
  void setPaintValue(Object paintValue, PixelDataType paintValueType)
  {
    // Setting a paint value is what enables the pencil. It starts disabled and clearImage disables
    // it again.
    this.paintValue = paintValue;
    this.paintValueType = paintValueType;
    this.pencilButton.setEnabled(true);
    this.setPaintValueButton.setEnabled(true);
  } // setPaintValue()

  /**
   * Gets the current paint value, or null if it is not set.
   *
   * @return the current paint value, or null if it is not set.
   */
  Object getPaintValue()
  {
    return this.paintValue;
  } // getPaintValue()

  /**
   * Should be called when an image has been loaded.
   * <p>
   * Auto-loads ROIs if selected, and updates the menus and paint controls.
   */
  public void onImageLoaded()
  {
    // ROIs are auto-loaded only when the item is checked and a file has been chosen. The item can
    // stay checked with no file if the file selection was cancelled or rejected.
    if (this.autoLoadROIsItem.isSelected() && this.autoLoadFile != null)
      this.mainDisplayFrame.loadRois(this.autoLoadFile);

    this.updateMenuState(this.mainDisplayFrame.getViewableImage(), Jim.getRois());
    this.colourPickerButton.setEnabled(true);
    this.setPaintValueButton.setEnabled(true);
  } // onImageLoaded()

  /**
   * Defines a new save file chooser for the given image file name.
   *
   * @param imageFileName the name of the image file for which we are saving the ROIs
   *                      (the potential save file is constructed from this).
   */
  void createSaveFileChooser(String imageFileName)
  {
    // The first argument is true, which marks this as a save chooser.
    this.saveFileChooser = new ROIFileChooser(true, imageFileName);
  }// createSaveFileChooser()

  /**
   * Shows or hides the ROI dialog.
   * <p>
   * When being hidden, ROI drawing is cancelled, the ROIs are unloaded and the dependent dialogs are hidden.
   * When being shown, the menus are updated.
   *
   * @param b true to show, false to hide.
   */
  @Override
  public void setVisible(boolean b)
  {
    // deal with things if we are being made invisible
    if (!b)
    {
      // Any ROI being drawn is cancelled before unloading, so no half-drawn ROI is left behind.
      if (this.mainDisplayFrame.isInteractiveActive())
        this.mainDisplayFrame.cancelInteraction();
      // If the ROIs are not unloaded, the hide is abandoned and the dialog stays visible with its
      // other dialogs untouched.
      if (!this.mainDisplayFrame.unloadROIs())
        return;

      if (this.handyToolsDialog != null)
      {
        // Handy Tools is hidden and discarded, so the next showHandyTools creates a new one. The
        // histogram, line profile and history dialogs are only hidden and are reused.
        this.handyToolsDialog.setVisible(b);
        this.handyToolsDialog = null;
      }
      if (this.histogramDialog != null)
      {
        if (this.histogramDialog.isVisible())
          this.histogramDialog.setVisible(false);
      }
      if (this.lineProfileDialog != null)
      {
        if (this.lineProfileDialog.isVisible())
          this.lineProfileDialog.setVisible(false);
      }
      if (this.historyDialog != null)
      {
        if (this.historyDialog.isVisible())
          this.historyDialog.setVisible(false);
      }
    }
    else // we are being made visible
    {
      // Menu state is refreshed on showing, because ROIs may have changed while the dialog was
      // hidden.
      this.updateMenuState(this.mainDisplayFrame.getViewableImage(), Jim.getRois());
    }

    // The status line is always cleared when visibility changes, unless the hide was abandoned
    // above.
    this.clearStatus();
    super.setVisible(b);
  } // setVisible()

  /**
   * Sets whether or not the ROI Statistics panel is shown.
   *
   * @param minimise true if the ROI Statistics panel is hidden.
   */
  void setStatsMode(boolean minimise)
  {
    // The mode controls hide the contouring, details and mask panels together. pack then resizes
    // the dialog to the remaining content.
    this.contouringPanel.setVisible(!minimise);
    this.detailsPanel.setVisible(!minimise);
    this.maskPanel.setVisible(!minimise);
    this.minimiseButton.setSelected(minimise);
    this.pack();
  } // setStatsMode()

  /**
   * Sets the current ROI annotation set.
   *
   * @param annotationSet the new annotation set.
   */
  void setAnnotationSet(ROIAnnotationSet annotationSet)
  {
    this.detailsPanel.setAnnotationSet(annotationSet);
  } // setAnnotationSet()

  /**
   * Tells whether the annotation should be shown on the image.
   *
   * @return a boolean.
   */
  boolean isShowAnnotationOnImage()
  {
    return this.showAnnotationItem.isSelected();
  } // isShowAnnotationOnImage()

  /**
   * Tells if the extended ROI statistics should be shown.
   *
   * @return a boolean.
   */
  public boolean isShowExtendedStats()
  {
    return this.showExtendedStatsItem.isSelected();
  } // isShowExtendedStats()

  /**
   * Tells if deleted ROIS should be shown.
   *
   * @return a boolean.
   */
  public boolean isShowDeletedROIs()
  {
    return this.showDeletedROIsItem.isSelected();
  } // isShowDeletedROIs()

  /**
   * Tells whether it is in edit mode or view mode.
   *
   * @return a boolean.
   */
  public boolean isEditMode()
  {
    return this.editModeButton.isSelected();
  } // isEditMode()

  /**
   * Tells if drawing should be to pixel boundaries.
   *
   * @return a boolean.
   */
  public boolean isPixelSnap()
  {
    return this.pixelSnapCheckBox.isSelected();
  } // isPixelSnap()

  /**
   * Tells if the statistics should be shown.
   *
   * @return a boolean.
   */
  public boolean isStatisticsShown()
  {
    // Statistics count as shown when either the checkbox is on or the histogram is visible. An
    // open histogram keeps statistics updating even with the checkbox off.
    return this.showStatisticsCheckBox.isSelected() ||
      (this.histogramDialog != null && this.histogramDialog.isVisible());
  } // isStatisticsShown()

  /**
   * Gets the contour mode.
   *
   * @return the contour mode as a {@link ContourMode}.
   */
  ContourMode getContourMode()
  {
    return this.contourModeComboBox.getContourMode();
  } // getContourMode()

  /**
   * Gets the level.
   *
   * @return the user-provided level.
   */
  double getContourLevel()
  {
    // The field is created with a Double and setContourLevel boxes a double, so this cast assumes
    // the field's value stays a Double.
    return (Double) this.contourLevelField.getValue();
  } // getContourLevel()

  /**
   * Sets the level.
   *
   * @param level the new level.
   */
  void setContourLevel(double level)
  {
    this.contourLevelField.setValue(level);
  } // setContourLevel()

  /**
   * Loads the default contour level from the preferences.
   *
   * @return the default contourLevel retrieved from preferences.
   */
  private double loadContourLevel()
  {
    Preferences prefs = Preferences.userRoot().node("/com/velsavia/multisliceimage/roi");
    return prefs.getDouble(contourLevelPrefKey, DEFAULT_CONTOUR_LEVEL);
  } // loadContourLevel()

  /**
   * Saves the contourLevel setting into the preferences.
   *
   * @param level the new default level that the user has supplied (and should be saved in preferences).
   */
  private static void saveContourLevel(double level)
  {
    Preferences prefs = Preferences.userRoot().node("/com/velsavia/multisliceimage/roi");
    prefs.putDouble(contourLevelPrefKey, level);
  } // saveContourLevel()

  /**
   * Gets the intensity relation to use.
   * <p>
   * This is only relevant if the {@link ContourMode} is edge seeking.
   *
   * @return the intensity relation to use, or null if not relevant.
   */
  IntensityRelation getIntensityRelation()
  {
    // Callers receive null outside edge-seeking mode, whatever the button shows.
    if (this.getContourMode() == ContourMode.EDGE_SEEKING)
      return this.intensityRelationButton.getIntensityRelation();
    else
      return (IntensityRelation) null;
  } // getIntensityRelation()

  /**
   * Tells whether we should propagate contour lines in 3D.
   *
   * @return a boolean.
   */
  public boolean isPropagate3D()
  {
    return this.propagate3DCheckBox.isSelected();
  } // isPropagate3D()

  /**
   * Gets the number of slices to propagate the contours +/-.
   * @return the +/- number of slices to propagate the contours.
   */
  public short getPlusMinusSlices()
  {
    String text = (String) this.sliceLimitSpinner.getValue();
    // Short.MAX_VALUE stands for "All" and is also returned if parsing fails. Callers see an
    // unlimited range rather than an exception.
    short plusMinusSlices = Short.MAX_VALUE;
    if (text.equals(ALL_TEXT))
      plusMinusSlices = Short.MAX_VALUE;
    else
      try
      {
        plusMinusSlices = Short.parseShort(text);
      }
      catch (NumberFormatException e)
      {
        // shouldn't happen, if so, do nothing, return the default value
        assert false : e.getMessage();
      }
    return plusMinusSlices;
  } // getPlusMinusSlices()

  /**
   * Tells if we should preview the contours interactively.
   * @return true if we should preview the contours.
   */
  public boolean isPreviewContours()
  {
    return this.previewCheckBox.isSelected();
  } // isPreviewContours()

  /**
   * Updates the ROI statistics panel with statistics for any selected ROIs.
   *
   * @param rois                the list of ROIs whose details have changed.
   * @param stats               a ROIStats object containing the computed stats, or null if there are none.
   * @param slice               the slice number, or null if there are no ROIs.
   * @param histogramRange      the range of the histogram as [min, max], or null to use the image range.
   * @param minimumPixelValue   the minimum value in the displayed image.
   * @param maximumPixelValue   the maximum value in the displayed image.
   * @param presentationType    the presentation pixel type for the current image.
   * @param presentationComplexMode the presentation complex mode for the current image.
   */
  void updateStats(List<ROI> rois,
                   ROIStats stats,
                   Integer slice,
                   double[] histogramRange,
                   float minimumPixelValue,
                   float maximumPixelValue,
                   PixelDataType presentationType,
                   ComplexMode presentationComplexMode)
  {
    this.detailsPanel.setROIStats(rois,
                                  stats,
                                  slice,
                                  minimumPixelValue,
                                  maximumPixelValue,
                                  UnitsButton.isPixSelected(),
                                  presentationType,
                                  presentationComplexMode);
    // must also update the histogram if it is visible
    if (this.histogramDialog != null && this.histogramDialog.isVisible())
    {
      // With no statistics, the histogram is emptied rather than left showing old data.
      if (stats != null)
      {
        // The histogram range is [min, max]. When it is null, the displayed image's minimum and
        // maximum are used instead.
        if (histogramRange != null)
          this.histogramDialog.showHistogram(histogramRange[0], histogramRange[1], stats.histo, presentationType, presentationComplexMode);
        else // histogramRange is null, so use the image range
        {
          ViewableImage image = this.mainDisplayFrame.getViewableImage();
          this.histogramDialog.showHistogram(image.getMin().doubleValue(), image.getMax().doubleValue(), stats.histo, presentationType, presentationComplexMode);
        }
      }
      else // stats is null, so don't show anything
        this.histogramDialog.removeAllDataSets();
      this.histogramDialog.repaint();
    }
  } // updateStats()

  /**
   * Clears the statistics panel and histogram (if visible).
   */
  void clearStats()
  {
    // Clearing passes slice 0 and a zero intensity range along with null statistics.
    this.detailsPanel.setROIStats((List) null, (ROIStats) null, Integer.valueOf(0), 0.0f, 0.0f, false,
                                  (PixelDataType) null, (ComplexMode) null);
    if (this.histogramDialog != null && this.histogramDialog.isVisible())
    {
      this.histogramDialog.removeAllDataSets();
      this.histogramDialog.repaint();
    }
  } // clearStats()

  /**
   * Updates the ROI line profile.
   *
   * @param profileData         the profile pixel values.
   * @param histogramRange      the range of the histogram as [min, max], or null to use the image range.
   * @param presentationType    the presentation pixel type for the current image.
   * @param presentationComplexMode the presentation complex mode for the current image.
   */
  void updateLineProfile(Point2D[] profileData, double[] histogramRange, PixelDataType presentationType, ComplexMode presentationComplexMode)
  {
    if (this.lineProfileDialog != null)
    {
      // The same rule applies here: null means use the image's minimum and maximum.
      if (histogramRange != null)
        this.lineProfileDialog.plotProfile(histogramRange[0], histogramRange[1], profileData, presentationType, presentationComplexMode);
      else
      {
        ViewableImage image = this.mainDisplayFrame.getViewableImage();
        this.lineProfileDialog.plotProfile(image.getMin().doubleValue(), image.getMax().doubleValue(), profileData, presentationType, presentationComplexMode);
      }
      this.lineProfileDialog.repaint();
    }
  } // updateLineProfile()


  /**
   * Clears the line profile (if shown).
   */
  void clearLineProfile()
  {
    if (this.lineProfileDialog != null)
    {
      this.lineProfileDialog.removeAllDataSets();
      this.lineProfileDialog.repaint();
    }
  } // clearLineProfile()


  /**
   * Sets the selection text in the details panel.
   *
   * @param text the text to show.
   */
  public void setSelectionText(String text)
  {
    this.detailsPanel.setUnits(text);
  } // setSelectionText()

  /**
   * Selects the ROI file to auto load.
   * <p>
   * The file name selection dialog will pop up.
   */
  void selectAutoLoadROIs()
  {
    // In this class the first ROIFileChooser argument is true for the save chooser and false for
    // load choosers. No image name is given here, because the auto-load file is chosen
    // independently of the current image.
    ROIFileChooser autoLoadChooser = new ROIFileChooser(false, (String) null);
    int returnVal = autoLoadChooser.showDialog(this, "Select");
    if (returnVal == JFileChooser.APPROVE_OPTION)
    {
      File file = autoLoadChooser.getSelectedFile();
      this.setStatus("selecting ROIs from " + file.toString());

      // The auto-load file changes only when the chosen file exists and is readable. A failed
      // selection keeps the previously selected file.
      if (!file.exists())
      {
        this.mainDisplayFrame.showError("auto load ROI file " + file.toString() + " does not exist");
        this.setStatus("auto load ROI file does not exist");
        return;
      }

      if (!file.canRead())
      {
        this.mainDisplayFrame.showError("auto load ROI file " + file.toString() + " cannot be read");
        this.setStatus("auto load ROI file cannot be read");
        return;
      }

      this.autoLoadFile = file;
    }
    else
    {
      this.setStatus("auto load ROI selection cancelled.");
    }
  } // selectAutoLoadROIs()

  /**
   * Refreshes the colour choices of the details panel.
   */
  void refreshDetails()
  {
    this.detailsPanel.refreshColourChoices();
  } // refreshDetails()

  /**
   * Gets the colour index selected in the details panel.
   *
   * @return the colour index.
   */
  byte getDisplayUnits()
  {
    return this.detailsPanel.getColourIndex();
  } // getDisplayUnits()

  /**
   * Show the preferences dialog.
   */
  void showPreferences()
  {
    // A new preferences dialog is created on each request; none is kept between calls.
    ROIPreferencesDialog prefsDialog = new ROIPreferencesDialog(this, this.mainDisplayFrame);
    prefsDialog.setVisible(true);
  } // showPreferences()

  /**
   * Show the ROI history dialog.
   */
  public void showHistory()
  {
    // These auxiliary dialogs are created on first use and reused after that.
    if (this.historyDialog == null)
      this.historyDialog = new HistoryDialog(this);
    this.historyDialog.setVisible(true);
    // History is requested after the dialog becomes visible, because showROIHistory does nothing
    // while it is hidden.
    this.mainDisplayFrame.updateHistory();
  } // showHistory()

  /**
   * Show the Handy Tools dialog.
   */
  public void showHandyTools()
  {
    if (this.handyToolsDialog == null)
      this.handyToolsDialog = new HandyToolsDialog(this.mainDisplayFrame, this);
    // A Handy Tools dialog opened during a long operation starts disabled. setBusyState enables it
    // again when the operation ends.
    if (this.mainDisplayFrame.isRoiEditing())
      this.handyToolsDialog.setEnabled(false);
    this.handyToolsDialog.setVisible(true);
  } // showHandyTools()

  /**
   * Show extended stats as appropriate.
   */
  public void showExtendedStats()
  {
    this.detailsPanel.updateColumnVisibility();
  } // showExtendedStats()

  /**
   * Shows the history of the specified ROI, if the history dialog is visible.
   *
   * @param roi the ROI whose history is to be shown.
   */
  void showROIHistory(ROI roi)
  {
    if (this.historyDialog != null)
    {
      if (this.historyDialog.isVisible())
        this.historyDialog.showHistory(roi);
    }
  } // showROIHistory()

  /**
   * Show the histogram for the currently selected ROIs.
   */
  public void showHistogram()
  {
    if (this.histogramDialog == null)
      this.histogramDialog = new HistogramDialog(this);
    this.histogramDialog.setVisible(true);
    // The dialog is made visible before requesting statistics, because updateStats fills the
    // histogram only when it is visible.
    this.mainDisplayFrame.refreshStats();
  } // showHistogram()

  /**
   * Gets the colour for new ROIs: the one chosen in the details panel.
   *
   * @return the colour index.
   */
  byte getROIColour()
  {
    return this.detailsPanel.getColourIndex();
  } // getROIColour()

  /**
   * Shows the histogram of one ROI, if the histogram dialog is visible; with no ROI, the histogram
   * is emptied.
   *
   * @param roi the ROI, or null for none.
   */
  void showHistogram(ROI roi)
  {
    if (this.histogramDialog != null && this.histogramDialog.isVisible())
    {
      if (roi == null)
      {
        this.histogramDialog.removeAllDataSets();
        this.histogramDialog.repaint();
      }
      else // updateStats fills the histogram with the statistics of the displayed ROI
        this.mainDisplayFrame.refreshStats();
    }
  } // showHistogram(ROI)

  /**
   * Show a line profile for a single selected ROI.
   */
  public void showLineProfile()
  {
    if (this.lineProfileDialog == null)
      this.lineProfileDialog = new ROILineProfileDialog(this);
    this.lineProfileDialog.setVisible(true);
    // The dialog is shown first and the profile refreshed afterwards, so the new dialog receives
    // data straight away.
    this.mainDisplayFrame.refreshProfile();
  } // showLineProfile()

  /**
   * Updates the ROI menu and buttons according to the ROIs in an image.
   *
   * @param imageViewer the image for which this menu is current.
   * @param pasteBuffer the paste buffer.
   */
  public void updateMenuState(ViewableImage imageViewer, List<ROI> pasteBuffer)
  {
    // These flags start true and stay true when nothing is selected. Every control that uses them
    // also requires a minimum selection count.
    boolean allEditableOutlineROIs = true, allClosedROIs = true, allOnSameSlice = true;
    boolean allIrregularROIs = true;
    List<ROI> imageROIs;
    // With no image, an empty list stands in, so all counts are zero and the selection-dependent
    // controls are disabled.
    if (imageViewer == null)
      imageROIs = new LinkedList<ROI>();
    else
      imageROIs = imageViewer.getROIs();
    Integer selectedSlice = null;
    int nROIs = imageROIs.size();
    int nSelected = 0;
    TreeSet<Uid> groupUids = new TreeSet<Uid>();
    for (Iterator<ROI> it = imageROIs.iterator(); it.hasNext(); )
    {
      ROI roi = it.next();
      // Only selected ROIs affect the type and slice flags. nROIs counts every ROI in the image.
      if (roi.isSelected())
      {
        nSelected++;
        // we have a selected ROI
        // check if it is an editable outline
        if (!(roi instanceof EditableOutlineROI))
          allEditableOutlineROIs = false;
        // check if it is an irregular outline
        if (!(roi instanceof IrregularROI))
          allIrregularROIs = false;
        // check if it is on the same slice as all the others
        if (selectedSlice == null)
          selectedSlice = Integer.valueOf(roi.getSlice());
        else if (roi.getSlice() != selectedSlice.intValue())
          allOnSameSlice = false;
        // check it is a closed outline
        boolean isOpenSpline = roi instanceof SplineROI && !((SplineROI) roi).isClosed();
        // Markers, lines, curved lines, hollow ROIs and open splines count as not closed. Make
        // Hollow needs every selected ROI to be closed.
        if (roi instanceof Marker ||
            roi instanceof LineROI ||
            roi instanceof CurvedLineROI ||
            roi instanceof HollowROI ||
            isOpenSpline)
        {
          allClosedROIs = false;
        }
        // check its group UID
        Uid roiGroupUid = roi.getGroupUid();
        // Distinct group UIDs are collected in a set. Several selected ROIs in one group count as
        // a single group.
        if (roiGroupUid != null)
          groupUids.add(roiGroupUid);
      }
    } // for ...

    int nGroups = groupUids.size();
    int nPasted = 0;
    if (pasteBuffer != null)
      nPasted = pasteBuffer.size();

    // The save and unload items depend on hasROIsToSave, while the write, totals and mask-all
    // items depend on hasCurrentROIs.
    boolean currentROIsAvailable = this.mainDisplayFrame.hasUnsavedRois();
    this.loadROIsItem.setEnabled(true); // enabled regardless of whether an image is loaded
    this.saveROIsItem.setEnabled(currentROIsAvailable);
    this.saveROIsAsItem.setEnabled(currentROIsAvailable);
    this.saveROIsByColourItem.setEnabled(currentROIsAvailable);
    this.unloadROIsItem.setEnabled(currentROIsAvailable);
    // Undo is disabled when the list is empty. updateUndoItem applies the same rule.
    this.undoItem.setEnabled(this.undoActions.size() > 0);
    this.cutItem.setEnabled(nSelected > 0);
    this.flipMenu.setEnabled(nSelected > 0);
    this.morphologicalMenu.setEnabled(nSelected > 0);
    // Logical operations and grouping need at least two selected ROIs.
    this.logicalMenu.setEnabled(nSelected > 1);
    this.copyItem.setEnabled(nSelected > 0);
    this.pasteItem.setEnabled(nPasted > 0);
    this.selectAllItem.setEnabled(nROIs > 0);
    this.pasteToAllSlicesItem.setEnabled(nPasted > 0);
    this.pasteToSlicesItem.setEnabled(nPasted > 0);
    this.groupROIsItem.setEnabled(nSelected > 1);
    this.ungroupROIsItem.setEnabled(nGroups > 0);
    // Outline editing and smoothing work on exactly one selected ROI of the matching type.
    this.editOutlineItem.setEnabled(nSelected == 1 && allEditableOutlineROIs == true);
    this.smoothOutlineItem.setEnabled(nSelected == 1 && allIrregularROIs == true);
    try
    {
      boolean roisAvailable = this.mainDisplayFrame.hasCurrentROIs();
      this.writeStatisticsItem.setEnabled(roisAvailable);
      this.writeIntensitiesItem.setEnabled(roisAvailable);
      this.writeCoordinatesItem.setEnabled(roisAvailable);
      this.totalsItem.setEnabled(roisAvailable);
      this.maskAllSlicesItem.setEnabled(roisAvailable);
    }
    catch (ROIException e)
    {
      // If the frame cannot report its current ROIs, every item that writes or uses them is
      // disabled.
      this.writeStatisticsItem.setEnabled(false);
      this.writeIntensitiesItem.setEnabled(false);
      this.writeCoordinatesItem.setEnabled(false);
      this.totalsItem.setEnabled(false);
      this.maskAllSlicesItem.setEnabled(false);
    }

    // the Eraser button
    this.eraserButton.setEnabled(nSelected == 1 && allIrregularROIs == true);
    // The Handy Tools copy of the eraser follows the same rule as the main eraser: exactly one
    // selected irregular ROI. Waisted Join needs several irregular ROIs on one slice. Make Hollow
    // needs several closed ROIs on one slice. Select Across Slices needs some, but not all, ROIs
    // selected.
    if (this.handyToolsDialog != null)
      this.handyToolsDialog.eraserButton.setEnabled(nSelected == 1 && allIrregularROIs == true);
    // the Waisted Join button
    this.waistedJoinButton.setEnabled(nSelected > 1 && allIrregularROIs == true && allOnSameSlice == true);
    // the Make Hollow button
    this.makeHollowButton.setEnabled(nSelected > 1 &&
                                     allClosedROIs == true &&
                                     allOnSameSlice == true);
    // the Select Across Slices button
    this.selectAcrossSlicesButton.setEnabled(nSelected > 0 && nSelected < nROIs);
    // the Mask button
    this.maskButton.setEnabled(nSelected > 0);
  } // updateMenuState()

  /**
   * Gets the selected pen size in pixels.
   *
   * @return the pen size in pixels.
   */
  public int getPenSize()
  {
    // The pen size is read from the panel at each call, so there is no cached value to keep in
    // step.
    return this.penSizePanel.getPenSize();
  } // getPenSize()

  /**
   * Saves the ROIs, asking for a file if no save file is set or if saving by colour.
   *
   * @param byColour true to save the ROIs by colour.
   */
  void saveROIs(boolean byColour)
  {
    if (this.mainDisplayFrame.hasUnsavedRois())
    {
      // if the file chooser is not null, but points to a non-existent directory, set it to null
      if (this.saveFileChooser != null && !this.saveFileChooser.getCurrentDirectory().exists())
        this.saveFileChooser = null;
      // A chooser whose directory no longer exists was discarded just above and is rebuilt here
      // from the image file name. A surviving chooser is rescanned so that files added since it
      // was last shown appear.
      if (this.saveFileChooser == null)
        this.saveFileChooser = new ROIFileChooser(true, this.mainDisplayFrame.getCurrentFileName());
      else
        this.saveFileChooser.rescanCurrentDirectory();

      // A plain Save reuses the remembered file without asking, and the file returned replaces it.
      // By-colour saves always ask.
      if (this.saveFile != null && !byColour)
        this.saveFile = this.mainDisplayFrame.saveRois(this.saveFile, false, true);
      else if (this.saveFileChooser.showDialog(this, "Save") == JFileChooser.APPROVE_OPTION)
      {
        File file = this.saveFileChooser.getSelectedFile();
        this.setStatus("saving to " + file.toString());
        // Saving by colour never records saveFile. A later plain Save still prompts unless an
        // earlier plain save set one.
        if (byColour)
          this.mainDisplayFrame.saveRois(file, byColour, true);
        else
          this.saveFile = this.mainDisplayFrame.saveRois(file, byColour, false);
      }
      else
        this.setStatus("save of ROIs cancelled.");
    }
    else
      this.mainDisplayFrame.showError("there are no ROIs to save");
  } // saveROIs()

  /**
   * Resets the save file.
   */
  void clearSaveFile()
  {
    this.saveFile = null;
  } // clearSaveFile()

  /**
   * Gets the mask action selected by the user.
   *
   * @return a {@link MaskAction}.
   */
  MaskAction getMaskAction()
  {
    return this.maskToggleButton.getMaskAction();
  } // getMaskAction()

  /**
   * Gets the mask value entered by the user.
   *
   * @return the mask value entered by the user as a double.
   *
   * @throws NumberFormatException if there was an error parsing the value.
   */
  double getMaskValue()
  {
    ViewableImage imageViewer = this.mainDisplayFrame.getViewableImage();
    // A missing image is reported as NumberFormatException so that callers' bad-value handlers
    // also cover this case.
    if (imageViewer == null)
      throw new NumberFormatException("no image is loaded");
    // Parsing happens before the range checks. Text that is not a number fails here, with the
    // parser's own message, regardless of image type.
    double maskValue = Double.parseDouble(this.maskValueField.getText().trim()); // will throw a NumberFormatException if there is a problem
    // Ranges are checked against the presentation pixel type, not the stored type, of the loaded
    // image.
    PixelDataType type = imageViewer.getPresentationPixelDataType();
    switch (type)
    {
      case BINARY:
        // Binary images accept only exactly 0 or 1. For example, 0.5 is rejected even though it
        // lies between them.
        if (maskValue != 0.0D && maskValue != 1.0D)
          throw new NumberFormatException("invalid mask value for a " + type + " image: must be 0 or 1");
        break;
      // Each RGB and packed-colour type is limited to 0..255, the same range as unsigned bytes.
      case UBYTE:
      case RGB_BY_PLANE:
      case RGB_INTERLACED:
      case COLOURPACKED:
        if (maskValue < 0.0D || maskValue > 255.0D)
          throw new NumberFormatException("invalid mask value for a " + type + " image: must be between 0 or 255 inclusive");
        break;
      case BYTE:
        if (maskValue < -128.0D || maskValue > 127.0D)
          throw new NumberFormatException("invalid mask value for a " + type + " image: must be between -128 and 127 inclusive");
        break;
      case USHORT:
        if (maskValue < 0.0D || maskValue > 65535.0D)
          throw new NumberFormatException("invalid mask value for a " + type + " image: must be between 0 or 65535 inclusive");
        break;
      case SHORT:
        if (maskValue < -32768.0D || maskValue > 32767.0D)
          throw new NumberFormatException("invalid mask value for a " + type + " image: must be between -32768 and 32767 inclusive");
        break;
      // UINT allows 0..4294967295, which is 2^32 - 1 expressed as a double.
      case UINT:
        if (maskValue < 0.0D || maskValue > 4.294967295E09)
          throw new NumberFormatException("invalid mask value for a " + type + " image: must be between 0 or 4294967295 inclusive");
        break;
      case INT:
        if (maskValue < -2.147483648E09 || maskValue > 2.147483647E09)
          throw new NumberFormatException("invalid mask value for a " + type + " image: must be between -2147483648 and 2147483647 inclusive");
        break;
      // The LONG bounds are the doubles nearest to -2^63 and 2^63, because the value is held as a
      // double.
      case LONG:
        if (maskValue < -9.223372036854776E18 || maskValue > 9.223372036854776E18)
          throw new NumberFormatException("invalid mask value for a " + type + " image: must be between -9223372036854775808 and 9223372036854775807 inclusive");
        break;
      // COMPLEX uses the same range as FLOAT, which is the largest finite float magnitude.
      case FLOAT:
      case COMPLEX:
        if (maskValue < -3.4028234663852886E38 || maskValue > 3.4028234663852886E38)
          throw new NumberFormatException("invalid mask value for a " + type + " image: must be between -3.4028235E38 and 3.4028235E38 inclusive");
        break;
      // Any other type passes whatever value Double.parseDouble accepted.
      default:
        break;
    }
    return maskValue;
  } // getMaskValue()

  /**
   * Gets the masking {@link CombineMode} that we should use to combine the mask with the image.
   *
   * @return the {@link CombineMode} that we should use.
   */
  CombineMode getCombineMode()
  {
    // The first mode is the fallback when no item is selected. The constructor also selects index
    // 0 at start-up.
    CombineMode combineMode =CombineMode.values()[0];
    // The item index is mapped back to the enum constant by position. This relies on
    // combineModeItems being built in CombineMode.values() order.
    for (int i = 0; i < combineModeItems.length; i++)
    {
      if (combineModeItems[i].isSelected())
        combineMode = CombineMode.values()[i];
    }
    return combineMode;
  } // getCombineMode()

  /**
   * Invokes the masking operation across the whole image.
   */
  final void maskAllSlices()
  {
    ViewableImage image = this.mainDisplayFrame.getViewableImage();
    if (image != null)
    {
      // Masking all slices records no undoable action, so the user must confirm before anything is
      // changed.
      String[] question = {"This operation is not undoable!", "Do you want to go ahead?"};
      int option = JOptionPane.showConfirmDialog(this, question, "Image Masking", JOptionPane.YES_NO_OPTION,
                                                 JOptionPane.WARNING_MESSAGE);
      if (option == JOptionPane.YES_OPTION)
      {
        try
        {
          // masking has been requested, so get the info and do the work in a background thread
          MaskAllSlicesWorker worker = new MaskAllSlicesWorker(this.mainDisplayFrame, image, this);
          // The worker is constructed before this call so that an invalid mask value is rejected
          // before slice state is touched. done() undoes this call with setSliceEnabled(false).
          this.mainDisplayFrame.setSliceEnabled(true);
          // short pause before repainting
          try
          {
            // The short pause and the repaint let the dialog redraw after the confirmation box
            // closes, before the background work starts. An interrupt only shortens the pause.
            Thread.sleep(50);
          }
          catch (InterruptedException e)
          {
          }
          this.repaint();
          worker.execute(); // will cause doInBackground() to be called
        }
        catch (NumberFormatException e)
        {
          // This catches the NumberFormatException thrown from the worker constructor through
          // getMaskValue. The message says either that the value is out of range for the pixel
          // type or that no image is loaded.
          this.mainDisplayFrame.showError(e.getMessage());
        }
      }
    }
  } // maskAllSlices()

  /**
   * Clears the undo actions currently stored.
   */
  void clearUndoActions()
  {
    this.undoActions.clear();
    this.updateUndoItem();
  } // clearUndoActions()

  /**
   * Add an action to those that can be undone.
   *
   * @param actionType        the type of the action.
   * @param deletedROIs       a list of the ROIs affected by the action.
   * @param undeletedROIs     a list of the ROIs affected by the action.
   */
  void addUndoableAction(ROIEditAction actionType, List<ROI> deletedROIs, List<ROI> undeletedROIs)
  {
    UndoableAction undoableAction = new UndoableAction(actionType, deletedROIs, undeletedROIs);
    synchronized (this.undoActions)
    {
      // The newest action is always at index 0. popUndoAction, peekUndoAction, undo and
      // updateUndoItem all read from that end.
      this.undoActions.add(0, undoableAction);
      // The oldest actions are dropped from the tail until the list fits the preferred maximum. A
      // negative maximum means no limit. A maximum of 0 empties the list straight away, so nothing
      // can be undone. For example, with a maximum of 5, adding a sixth action drops the oldest
      // one.
      while (this.undoActions.size() > ROIPreferencesDialog.getPreferredMaxUndos() &&
             ROIPreferencesDialog.getPreferredMaxUndos() >= 0)
        this.undoActions.remove(this.undoActions.size() - 1);
      this.updateUndoItem();
    }
  } // addUndoableAction()

  /**
   * Add a paint action to those that can be undone.
   *
   * @param painted the painted pixels.
   */
  void addUndoableAction(TreeSet<Pixel> painted)
  {
    UndoableAction undoableAction = new UndoableAction(painted);
    synchronized (this.undoActions)
    {
      this.undoActions.add(0, undoableAction);
      // Paint actions share the same list and the same trimming rule as ROI edit actions, so the
      // two kinds are undone in one combined order.
      while (this.undoActions.size() > ROIPreferencesDialog.getPreferredMaxUndos() &&
             ROIPreferencesDialog.getPreferredMaxUndos() >= 0)
        this.undoActions.remove(this.undoActions.size() - 1);
      this.updateUndoItem();
    }
  } // addUndoableAction()

  /**
   * Removes the last undoable action from the undoable actions queue.
   *
   * @return the last undoable action.
   */
  UndoableAction popUndoAction()
  {
    UndoableAction undoable = null;
    if (this.undoActions.size() > 0)
    {
      undoable = this.undoActions.remove(0);
      this.updateUndoItem();
    }

    return undoable;
  } // popUndoAction()


  /**
   * Gets the last undoable action from the undoable actions queue without removing it.
   *
   * @return the last undoable action.
   */
  UndoableAction peekUndoAction()
  {
    UndoableAction undoable = null;
    if (this.undoActions != null && this.undoActions.size() > 0)
      undoable = this.undoActions.get(0);

    return undoable;
  } // peekUndoAction()

  /**
   * Undo the last action.
   */
  void undo()
  {
    // Undo is refused outside edit mode. The undo stack is left unchanged, so the action can still
    // be undone after switching to edit mode.
    if (!this.isEditMode())
    {
      this.mainDisplayFrame.showError("you can only Undo when in Edit mode");
      this.setStatus("change to edit mode to perform this action");
    }
    else
    {
      boolean undoDone = false;
      if (this.undoActions.size() > 0)
      {
        synchronized (this.undoActions)
        {
          // The most recent action is removed before it is applied. If applyUndo fails, that
          // action is not put back.
          UndoableAction undoable = this.undoActions.remove(0);
          this.mainDisplayFrame.undoAction(undoable);
          this.updateUndoItem();
          this.setStatus(undoable.getActionType().toString() + " undone");
          undoDone = true;
        }
      }

      // Beeping and reporting "nothing to undo" happens only when the list was empty at the moment
      // of the check.
      if (!undoDone)
      {
        Beep.boop();
        this.setStatus("nothing to undo");
      }
    }
  } // undo()

  /**
   * Updates the Undo menu item's text to indicate what operation can be undone.
   */
  private void updateUndoItem()
  {
    // this modifies the menu's undo text to show what is to be undone
    if (this.undoActions.size() == 0)
    {
      // With nothing to undo, the item shows UNDO_PREFIX + NOTHING_TO_UNDO_TEXT. Its text still
      // starts with the prefix, so the menu dispatcher routes it to undo().
      this.undoItem.setText(UNDO_PREFIX + NOTHING_TO_UNDO_TEXT);
      this.undoItem.setEnabled(false);
    }
    else
    {
      UndoableAction undoable = this.undoActions.get(0);
      List<ROI> unDeletedROIs = undoable.getUndeletedROIs();
      List<ROI> deletedROIs = undoable.getDeletedROIs();
      String undoText = UNDO_PREFIX + undoable.getActionType().toString() + ' ';
      // A single deleted ROI is named first, then a single undeleted ROI. Any other count falls
      // back to the plural. Example: "Undo: " + action + " " + description + " ROI".
      if (deletedROIs != null && deletedROIs.size() == 1)
        undoText += deletedROIs.get(0).getDescription() + " ROI";
      else if (unDeletedROIs != null && unDeletedROIs.size() == 1)
        undoText += unDeletedROIs.get(0).getDescription() + " ROI";
      else
        undoText += "ROIs";
      this.undoItem.setText(undoText);
      this.undoItem.setEnabled(true);
    }
  } // updateUndoItem()

  /**
   * Called when the system starts/stops some operation that takes a long time.
   *
   * @param busy            true if the system is busy, false otherwise.
   * @param currentImage    the current image being shown in the viewer.
   * @param pasteBuffer     the ROI paste buffer.
   * @param canUndo         true if there are actions which can be undone.
   */
  void setBusyState(boolean busy, ViewableImage currentImage, List<ROI> pasteBuffer, boolean canUndo)
  {
    // Visible ROIs are read only to decide whether Mask can be enabled once the busy state ends.
    List<ROI> visibleROIs = null;
    if (currentImage != null)
      visibleROIs = currentImage.getAllVisibleROIs();
    // While busy, every control that could change ROIs or the image is disabled, including Done.
    if (busy)
    {
      this.loadROIsItem.setEnabled(false);
      this.saveROIsItem.setEnabled(false);
      this.saveROIsAsItem.setEnabled(false);
      this.saveROIsByColourItem.setEnabled(false);
      this.writeStatisticsItem.setEnabled(false);
      this.writeIntensitiesItem.setEnabled(false);
      this.writeCoordinatesItem.setEnabled(false);
      this.unloadROIsItem.setEnabled(false);
      this.undoItem.setEnabled(false);
      this.cutItem.setEnabled(false);
      this.flipMenu.setEnabled(false);
      this.morphologicalMenu.setEnabled(false);
      this.copyItem.setEnabled(false);
      this.pasteItem.setEnabled(false);
      this.selectAllItem.setEnabled(false);
      this.pasteToAllSlicesItem.setEnabled(false);
      this.pasteToSlicesItem.setEnabled(false);
      this.groupROIsItem.setEnabled(false);
      this.ungroupROIsItem.setEnabled(false);
      this.selectAllItem.setEnabled(false);
      this.editOutlineItem.setEnabled(false);
      this.smoothOutlineItem.setEnabled(false);
      this.maskAllSlicesItem.setEnabled(false);
      this.eraserButton.setEnabled(false);
      this.waistedJoinButton.setEnabled(false);
      this.makeHollowButton.setEnabled(false);
      this.selectAcrossSlicesButton.setEnabled(false);
      this.pencilButton.setEnabled(false);
      this.colourPickerButton.setEnabled(false);
      this.penSizePanel.setEnabled(false);
      this.setPaintValueButton.setEnabled(false);
      this.maskButton.setEnabled(false);
      this.undoButton.setEnabled(false);
      this.doneButton.setEnabled(false);
    }
    else // make some controls active again
    {
      // the pencil button should only be enabled if an image is loaded, and the
      // paint value set
      this.pencilButton.setEnabled(currentImage != null && this.paintValue != null);
      // Ending the busy state restores the paint controls here. updateMenuState below then
      // recomputes everything that depends on the selection.
      this.colourPickerButton.setEnabled(currentImage != null);
      this.penSizePanel.setEnabled(true);
      this.setPaintValueButton.setEnabled(currentImage != null);
      this.maskButton.setEnabled(visibleROIs != null && visibleROIs.size() > 0);
      this.undoButton.setEnabled(canUndo);
      this.doneButton.setEnabled(true);
      // update the menu to show what can be done now
      this.updateMenuState(currentImage, pasteBuffer);
    }
    // The create buttons, Handy Tools and details panel follow the busy flag in both directions.
    this.createButtonsPanel.setEnabled(!busy);
    if (this.handyToolsDialog != null)
    {
      this.handyToolsDialog.setEnabled(!busy);
      // Handy Tools is shown again when work finishes. It may have been hidden by being disabled
      // during the busy period.
      if (!busy)
        this.handyToolsDialog.setVisible(true);
    }
    this.detailsPanel.setEnabled(!busy);
  } // setBusyState()

  /**
   * Clears the status message.
   */
  public void clearStatus()
  {
    this.setStatus(null);
  } // clearStatus()

  /**
   * Set the status message.
   *
   * @param newStatus the new status text.
   */
  public synchronized void setStatus(String newStatus)
  {
    // Null and empty status both produce the bare "ROI: " prefix.
    if (newStatus != null)
      this.statusField.setText("ROI: " + newStatus);
    else
      this.statusField.setText("ROI: ");
  } // setStatus()

  /**
   * The listener for the contour mode controls.
   */
  private class ContourModeListener implements ItemListener
  {
    /**
     * Handler for changes to the contour mode.
     */
    @Override
    public void itemStateChanged(ItemEvent itemEvent)
    {
      ROIToolkitDialog.this.updateContourControls();
      // Focus goes back to the image frame after a mode change, so the frame's key handling keeps
      // working.
      if (ROIToolkitDialog.this.mainDisplayFrame.getViewableImage() != null)
        ROIToolkitDialog.this.mainDisplayFrame.requestFocus();
    } // itemStateChanged()
  } // ContourModeListener

  /**
   * The listener for the contour level field.
   * <p>
   * Saves the contour level to preferences for future use.
   */
  private class LevelCaretListener implements CaretListener
  {
    /**
     * Saves the contour level when the field changes.
     *
     * @param caretEvent the event that triggered this call.
     */
    @Override
    public void caretUpdate(CaretEvent caretEvent)
    {
      // save the value in the preferences
      ROIToolkitDialog.saveContourLevel(((Number)contourLevelField.getValue()).doubleValue());
    } // caretUpdate()
  } // LevelCaretListener class

  /**
   * The listener for the contour level field ENTER key.
   */
  private class LevelEnterListener implements ActionListener
  {
    /**
     * Re-displays the contours according to the new level.
     */
    @Override
    public void actionPerformed(ActionEvent actionEvent)
    {
      // reapply all current line contours
      ROIToolkitDialog.this.mainDisplayFrame.startContouring(false);
    }
  } // LevelEnterListener class


  /**
   * The listener for the Propagate checkbox.
   */
  private class PropagateListener implements ActionListener
  {
    /**
     * Listens for user interaction with the Propagate checkbox.
     */
    @Override
    public void actionPerformed(ActionEvent e)
    {
      // The slice limit only matters when propagation is on. The constructor applies the same rule
      // at start-up.
      ROIToolkitDialog.this.sliceLimitSpinner.setEnabled(ROIToolkitDialog.this.propagate3DCheckBox.isSelected());
    }
  } // PropagateListener class

  /**
   * The listener for the slice limiting spinner.
   */
  private class SliceLimitListener implements ChangeListener
  {
    /**
     * Listens for user interaction with the slice limit spinner.
     *
     * @param e the event that caused this listener to be called.
     */
    @Override
    public void stateChanged(ChangeEvent e)
    {
      String value = (String) ROIToolkitDialog.this.sliceLimitSpinner.getValue();
      Preferences prefs = Preferences.userRoot().node("/com/velsavia/multisliceimage/roi");
      // "All" is stored as ALL_SLICES_VALUE, which is 32767. When the constructor reads it back
      // with getInt and casts it to short, it compares equal to Short.MAX_VALUE, so the choice
      // survives a restart.
      if (value.equals(ALL_TEXT))
        prefs.putInt(plusMinusSlicesPrefKey, ROIToolkitDialog.ALL_SLICES_VALUE);
      else
        try
        {
          // This stores the chosen count at once. Every spinner change is persisted, not just the
          // value when the dialog closes.
          int plusMinusSlices = Integer.parseInt(value);
          prefs.putInt(plusMinusSlicesPrefKey, plusMinusSlices);
        }
        catch (NumberFormatException e2)
        {
          assert false : e2.getMessage();
        }
    } // stateChanged()
  } // SliceLimitListener class

  /**
   * The listener for user interaction with the Set Paint Value button.
   */
  private class SetPaintValueListener implements ActionListener
  {
    /**
     * Listens for user interaction with the Set Paint Value button.
     */
    @Override
    public void actionPerformed(final ActionEvent e)
    {
      // This uses the loaded image's presentation type. The button is enabled only while an image
      // is loaded: onImageLoaded and setBusyState enable it, and clearImage disables it.
      PixelValueSelectionDialog dialog = new PixelValueSelectionDialog(ROIToolkitDialog.this,
                                                                       ROIToolkitDialog.this.mainDisplayFrame.getViewableImage().getPresentationPixelDataType(),
                                                                       ROIToolkitDialog.this.paintValue);
      dialog.setVisible(true); // causes the dialog to appear
    } // actionPerformed()
  } // SetPaintValueListener class


  /**
   * Private class for the edit/view button action listener.
   */
  private final class EditViewActionListener implements ActionListener
  {
    /**
     * Listens for user interaction with the Edit/View button.
     */
    @Override
    public void actionPerformed(ActionEvent e)
    {
      // flip between edit and view
      ROIToolkitDialog.this.mainDisplayFrame.toggleEditMode();
    } // actionPerformed()
  } // EditViewActionListener class


  /**
   * The listener for the preferences checkboxes.
   */
  static class PreferencesActionListener implements ActionListener
  {
    private final String prefsKey;

    private final JCheckBox checkBox;

    /**
     * Constructor.
     *
     * @param prefsKey the preferences key for the boolean preference.
     * @param checkBox the checkbox associated with the preferences key.
     */
    PreferencesActionListener(String prefsKey,
                              JCheckBox checkBox)
    {
      this.prefsKey = prefsKey;
      this.checkBox = checkBox;
    } // PreferencesActionListener constructor

    /**
     * Listens for user interaction with the preferences checkboxes.
     */
    @Override
    public void actionPerformed(ActionEvent actionEvent)
    {
      // Each click writes the checkbox state under its own key in the shared preferences node that
      // the constructor reads.
      Preferences prefs = Preferences.userRoot().node("/com/velsavia/multisliceimage/roi");
      prefs.putBoolean(this.prefsKey, this.checkBox.isSelected());
    } // actionPerformed()
  } // PreferencesActionListener class


  /**
   * Private class for the mask action listener.
   */
  private final class MaskActionListener implements ActionListener
  {
    /**
     * Listens for user interaction with the Mask and Undo buttons.
     */
    @Override
    public void actionPerformed(ActionEvent e)
    {
      // The Mask and Undo buttons share this listener and are told apart by their action commands.
      String actionCommand = ((JButton) e.getSource()).getActionCommand();
      if (actionCommand.equals("Mask"))
      {
        try
        {
          // The mask value is read and validated here, so a bad value or a missing image reaches
          // the NumberFormatException handler before maskAllSlices runs.
          ROIToolkitDialog.this.mainDisplayFrame.maskAllSlices(ROIToolkitDialog.this.getMaskAction(),
                                                               ROIToolkitDialog.this.getMaskValue(),
                                                               ROIToolkitDialog.this.getCombineMode());
        }
        catch (ROIException e1)
        {
          ROIToolkitDialog.this.mainDisplayFrame.showError(e1.getMessage());
        }
        catch (NumberFormatException e1)
        {
          ROIToolkitDialog.this.setStatus("invalid mask value");
          JOptionPane.showMessageDialog(ROIToolkitDialog.this.maskValueField,
                                        "Invalid mask value: " + e1.getMessage(),
                                        "Invalid mask value",
                                        JOptionPane.ERROR_MESSAGE);
        }
      }
      else if (actionCommand.equals("Undo"))
      {
        ROIToolkitDialog.this.mainDisplayFrame.undoMask();
      }
    } // actionPerformed()
  } // MaskActionListener class


  /**
   * The listener for the mask value field.
   */
  private final class MaskValueActionListener implements ActionListener
  {
    /**
     * Checks the mask value entered by the user.
     */
    @Override
    public void actionPerformed(ActionEvent e)
    {
      try
      {
        // Pressing Enter validates the value straight away, instead of waiting until Mask is
        // pressed.
        ROIToolkitDialog.this.getMaskValue();
        ROIToolkitDialog.this.clearStatus();
      }
      catch (NumberFormatException e1)
      {
        ROIToolkitDialog.this.setStatus("invalid mask value");
        JOptionPane.showMessageDialog(ROIToolkitDialog.this.maskValueField,
                                      "Invalid mask value: " + e1.getMessage(),
                                      "Invalid mask value",
                                      JOptionPane.ERROR_MESSAGE);
      }
    } // actionPerformed()
  } // MaskValueActionListener class


  /**
   * The worker for masking ROIs across the whole image in a background thread.
   */
  private class MaskAllSlicesWorker extends SwingWorker<Void, Integer>
  {
    ImageViewer frame;
    ViewableImage image;
    ROIToolkitDialog dialog;
    private final MaskAction maskAction;
    private final double maskValue;
    private final CombineMode combineMode;
    private final int sliceCount;
    private final ProgressMonitor progressMonitor;
    private final CancellableThread.Flag cancelFlag = new CancellableThread.Flag();
    private String errorMessage = null;

    /**
     * Constructs the SwingWorker for masking across all slices.
     *
     * @param frame  the ImageViewer frame.
     * @param image  the viewable image.
     * @param dialog the ROIToolkitDialog.
     */
    public MaskAllSlicesWorker(ImageViewer frame,
                               ViewableImage image,
                               ROIToolkitDialog dialog)
    {
      super();
      this.frame = frame;
      this.image = image;
      this.dialog = dialog;
      // Mask action, value and combine mode are read once here on the event thread. Changes made
      // in the dialog while the worker runs do not affect this masking pass.
      this.maskAction = this.dialog.getMaskAction();
      // This can throw NumberFormatException for a bad mask value or when no image is loaded.
      // maskAllSlices catches it, so a failed construction aborts before any slice state is
      // changed.
      this.maskValue = this.dialog.getMaskValue();
      this.combineMode = this.dialog.getCombineMode();
      // The slice count is fixed when the worker is built. The loop in doMasking runs over exactly
      // this many slices, from 0 to sliceCount - 1.
      this.sliceCount = this.image.getTotalNSlices();
      // The maximum is sliceCount - 1 because progress is set to the zero-based slice index. For
      // example, 10 slices run progress from 0 to 9, and the last note reads "Masked 10 slices".
      // ProgressMonitor closes itself once progress reaches the maximum.
      this.progressMonitor = new ProgressMonitor(this.dialog,
                                                 "Masking ...",
                                                 "",
                                                 0,
                                                 this.sliceCount - 1);
    }// constructor

    /**
     * Masks across all slices.
     *
     * @return null.
     */
    public Void doMasking()
    {
      try
      {
        // Busy cursors set here are restored in done(), which runs on the event thread whatever
        // way this method ends.
        this.frame.busyCursors();
        for (int slice = 0; slice < this.sliceCount; slice++)
        {
          this.publishSlice(slice);
          List<ROI> sliceROIs = ((CanAddROIToFrame) this.frame).getROIs(slice);
          // Slices without ROIs are skipped but still published, so progress advances for every
          // slice.
          if (sliceROIs != null && sliceROIs.size() > 0)
            ((CanAddROIToFrame) this.frame).maskImage(slice,
                                                      sliceROIs,
                                                      this.maskAction,
                                                      this.maskValue,
                                                      this.combineMode);
        }
        this.dialog.setStatus("masks applied");
      }
      catch (ROIException e)
      {
        // The error is kept and shown in done() on the event thread, not from this worker thread.
        this.errorMessage = e.getMessage();
      }
      catch (CancelledException e)
      {
        ROIToolkitDialog.this.setStatus("cancelled");
      }
      catch (OutOfMemoryError e)
      {
        ROIToolkitDialog.this.setStatus("not enough memory");
      }
      catch (Throwable t)
      {
        // Unexpected failures are logged to the error console. The specific exceptions above
        // already cover cancellation and low memory.
        ErrorConsole.report(t);
        ROIToolkitDialog.this.setStatus(t.toString());
      }

      return null;
    } // doMasking()

    /**
     * Called when a slice has been selected for masking.
     *
     * @param slice the slice number selected for masking, counted from zero.
     *
     * @throws CancelledException if the user has cancelled the masking.
     */
    void publishSlice(int slice)
            throws CancelledException
    {
      // This check runs on the worker thread before each slice. A cancel therefore takes effect
      // before the next slice is masked, and slices already masked stay masked.
      if (this.cancelFlag.isSet())
        throw new CancelledException("cancelled");
      publish(slice);
    } // publishSlice()


    /**
     * Called by SwingWorker to process the slices selected for masking.
     *
     * @param selectedSlices selected slices numbers, counted from zero.
     */
    @Override
    protected void process(List<Integer> selectedSlices)
    {
      // Publishes from the worker thread can be merged, so one call may carry several slice
      // indices. Only the last one is used for the note and the progress bar. The list is never
      // empty because SwingWorker only calls process with published chunks.
      Integer lastSelectedSlice = selectedSlices.get(selectedSlices.size() - 1);
      // A cancel from the progress monitor or from the SwingWorker is not acted on here. Setting
      // the flag makes the worker thread throw CancelledException at its next publishSlice, so
      // masking stops between slices and never in the middle of one.
      if (this.progressMonitor.isCanceled() || this.isCancelled())
        this.cancelFlag.set();
      else
      {
        // display how many slices have been masked
        this.progressMonitor.setNote("Masked " + (lastSelectedSlice + 1) + " slices");
        // The progress value is zero-based, while the note above counts from one.
        this.progressMonitor.setProgress(lastSelectedSlice);
      }
    } // process()

    /**
     * Called by SwingWorker when masking is complete.
     */
    @Override
    public void done()
    {
      // get rid of the progress monitor
      this.progressMonitor.close();
      // This undoes the setSliceEnabled(true) made before execute().
      this.frame.setSliceEnabled(false);
      this.frame.setMarkersVisible(true);
      this.frame.readyCursors();
      if (this.errorMessage != null)
        this.frame.showError(this.errorMessage);
    } // done()

    @Override
    public Void doInBackground()
    {
      // SwingWorker calls this on a background thread. Only process() and done() run on the event
      // thread.
      return this.doMasking();
    } // doInBackground()
  } // MaskAllSlicesWorker class


  /**
   * The ROI menu action listener.
   */
  private final class ROIMenuActionListener implements ActionListener
  {
    /**
     * Listens for user interaction with the ROI menu items.
     */
    @Override
    public void actionPerformed(ActionEvent e)
    {
      // All menu items share this listener, and the branches below compare the action command with
      // the label constants. Renaming a label constant also changes which branch runs.
      String menuItem = e.getActionCommand();
      JMenuItem source = (JMenuItem) e.getSource();
      try
      {
        if (menuItem.equals(LOAD_ROIS_TEXT))
        {
          String defaultFilename = ROIToolkitDialog.this.mainDisplayFrame.getCurrentFileName();
          // Loading ROIs needs an image name to seed the chooser, so it is refused with no image
          // loaded.
          if (defaultFilename == null)
          {
            ROIToolkitDialog.this.mainDisplayFrame.showError("no image is loaded");
            return;
          }
          // if the file chooser is not null, but points to a non-existent directory, set it to null
          if (ROIToolkitDialog.this.roiFileChooser != null)
          {
            // A chooser whose directory has vanished is discarded and rebuilt from the current
            // image name.
            if (!ROIToolkitDialog.this.roiFileChooser.getCurrentDirectory().exists())
              ROIToolkitDialog.this.roiFileChooser = null;
          }
          if (ROIToolkitDialog.this.roiFileChooser == null)
            ROIToolkitDialog.this.roiFileChooser = new ROIFileChooser(false, defaultFilename);
          else
            ROIToolkitDialog.this.roiFileChooser.rescanCurrentDirectory();

          // pop up the ROI file chooser
          int returnVal = ROIToolkitDialog.this.roiFileChooser.showDialog(ROIToolkitDialog.this, "Load");
          if (returnVal == JFileChooser.APPROVE_OPTION)
          {
            File file = ROIToolkitDialog.this.roiFileChooser.getSelectedFile();
            ROIToolkitDialog.this.setStatus("loading from " + file.toString());
            ROIToolkitDialog.this.mainDisplayFrame.loadRois(file);
          }
          else
          {
            ROIToolkitDialog.this.setStatus("load of ROIs cancelled.");
          }
        }
        else if (menuItem.equals(SAVE_ROIS_TEXT)) // save the ROIs to a ROI file
        {
          ROIToolkitDialog.this.saveROIs(false);
        }
        else if (menuItem.equals(SAVE_ROIS_AS_TEXT)) // save the ROIs to a ROI file
        {
          // Clearing the remembered file forces saveROIs to show the chooser.
          ROIToolkitDialog.this.clearSaveFile(); // stops default file name being reused
          ROIToolkitDialog.this.saveROIs(false);
        }
        else if (menuItem.equals(SAVE_ROIS_BY_COLOUR_TEXT)) // save the ROIs to a ROI file
        {
          ROIToolkitDialog.this.clearSaveFile(); // stops default file name being reused
          ROIToolkitDialog.this.saveROIs(true);
        }
        else if (menuItem.equals(WRITE_STATISTICS_TEXT)) // save statistics for the ROI to a stats file
        {
          try
          {
            if (ROIToolkitDialog.this.mainDisplayFrame.hasCurrentROIs())
            {
              if (ROIToolkitDialog.this.statsFileChooser != null)
              {
                // if the file chooser is not null, but points to a non-existent directory, set it to null
                if (!ROIToolkitDialog.this.statsFileChooser.getCurrentDirectory().exists())
                  ROIToolkitDialog.this.statsFileChooser = null;
              }
              if (ROIToolkitDialog.this.statsFileChooser == null)
                ROIToolkitDialog.this.statsFileChooser = new ROIStatsFileChooser(ROIToolkitDialog.this.mainDisplayFrame.getCurrentFileName());
              else
                ROIToolkitDialog.this.statsFileChooser.rescanCurrentDirectory();

              // pop up the stats file chooser
              int returnVal = ROIToolkitDialog.this.statsFileChooser.showDialog(ROIToolkitDialog.this, "Write");
              if (returnVal == JFileChooser.APPROVE_OPTION)
              {
                File statsFile = ROIToolkitDialog.this.statsFileChooser.getSelectedFile();
                ROIToolkitDialog.this.setStatus("writing to " + statsFile.toString());
                ROIToolkitDialog.this.mainDisplayFrame.writeStats(statsFile,
                                                                     ROIToolkitDialog.this.detailsPanel.getStatsType(),
                                                                     ROIToolkitDialog.this.isShowExtendedStats());
              }
              else
              {
                ROIToolkitDialog.this.setStatus("write of ROI stats cancelled.");
              }
            }
            else
              ROIToolkitDialog.this.mainDisplayFrame.showError("there are no ROIs for which to write statistics");
          }
          catch (ROIException e1)
          {
            ROIToolkitDialog.this.mainDisplayFrame.showError(e1.getMessage());
          }
        }
        else if (menuItem.equals(WRITE_INTENSITIES_TEXT)) // save intensities for the selected ROIs to a text file
        {
          try
          {
            if (ROIToolkitDialog.this.mainDisplayFrame.hasCurrentROIs())
            {
              if (ROIToolkitDialog.this.intensitiesFileChooser != null)
              {
                // if the file chooser is not null, but points to a non-existent directory, set it to null
                if (!ROIToolkitDialog.this.intensitiesFileChooser.getCurrentDirectory().exists())
                  ROIToolkitDialog.this.intensitiesFileChooser = null;
              }
              if (ROIToolkitDialog.this.intensitiesFileChooser == null)
                ROIToolkitDialog.this.intensitiesFileChooser = new ROIIntensitiesFileChooser(ROIToolkitDialog.this.mainDisplayFrame.getCurrentFileName());
              else
                ROIToolkitDialog.this.intensitiesFileChooser.rescanCurrentDirectory();

              // pop up the intensities file chooser
              int returnVal = ROIToolkitDialog.this.intensitiesFileChooser.showDialog(ROIToolkitDialog.this, "Write");
              if (returnVal == JFileChooser.APPROVE_OPTION)
              {
                File intensitiesFile = ROIToolkitDialog.this.intensitiesFileChooser.getSelectedFile();
                ROIToolkitDialog.this.setStatus("writing to " + intensitiesFile.toString());
                ROIToolkitDialog.this.mainDisplayFrame.writeIntensities(intensitiesFile);
              }
              else
              {
                ROIToolkitDialog.this.setStatus("write of ROI intensities cancelled.");
              }
            }
            else
              ROIToolkitDialog.this.mainDisplayFrame.showError("there are no ROIs for which to write intensties");
          }
          catch (ROIException e1)
          {
            ROIToolkitDialog.this.mainDisplayFrame.showError(e1.getMessage());
          }
        }
        else if (menuItem.equals(WRITE_COORDINATES_TEXT)) // save coordinates for the ROI to a coordinates file
        {
          try
          {
            if (ROIToolkitDialog.this.mainDisplayFrame.hasCurrentROIs())
            {
              if (ROIToolkitDialog.this.coordinatesFileChooser != null)
              {
                // if the file chooser is not null, but points to a non-existent directory, set it to null
                if (!ROIToolkitDialog.this.coordinatesFileChooser.getCurrentDirectory().exists())
                  ROIToolkitDialog.this.coordinatesFileChooser = null;
              }
              if (ROIToolkitDialog.this.coordinatesFileChooser == null)
                ROIToolkitDialog.this.coordinatesFileChooser = new ROICoordinatesFileChooser(ROIToolkitDialog.this.mainDisplayFrame.getCurrentFileName());
              else
                ROIToolkitDialog.this.coordinatesFileChooser.rescanCurrentDirectory();

              // pop up the coordinates file chooser
              int returnVal = ROIToolkitDialog.this.coordinatesFileChooser.showDialog(ROIToolkitDialog.this, "Write");
              if (returnVal == JFileChooser.APPROVE_OPTION)
              {
                File coordinatesFile = ROIToolkitDialog.this.coordinatesFileChooser.getSelectedFile();
                ROIToolkitDialog.this.setStatus("writing to " + coordinatesFile.toString());
                ROIToolkitDialog.this.mainDisplayFrame.writeCoordinates(coordinatesFile);
              }
              else
              {
                ROIToolkitDialog.this.setStatus("write of ROI coordinates cancelled.");
              }
            }
            else
              ROIToolkitDialog.this.mainDisplayFrame.showError("there are no ROIs for which to write coordinates");
          }
          catch (ROIException e1)
          {
            ROIToolkitDialog.this.mainDisplayFrame.showError(e1.getMessage());
          }
        }
        else if (menuItem.equals(MANAGE_ANNOTATION_SETS_TEXT))
        {
          new ROIAnnotationSet$ManageROIAnnotationSetDialog(ROIToolkitDialog.this).setVisible(true);
        }
        else if (menuItem.equals(UNLOAD_ROIS_TEXT))
        {
          ROIToolkitDialog.this.mainDisplayFrame.unloadROIs();
        }
        else if (menuItem.equals(AUTO_LOAD_ROIS_TEXT))
        {
          // take action depending on whether the menu item is checked
          if (ROIToolkitDialog.this.autoLoadFile == null && ((JCheckBoxMenuItem) source).isSelected())
            ROIToolkitDialog.this.selectAutoLoadROIs();
          else
            ROIToolkitDialog.this.autoLoadFile = null;
        }
        else if (menuItem.equals(SELECT_AUTO_LOAD_ROIS_TEXT))
        {
          ROIToolkitDialog.this.selectAutoLoadROIs();
        }
        else if (menuItem.length() >= UNDO_PREFIX.length() && menuItem.substring(0, UNDO_PREFIX.length()).equals(UNDO_PREFIX))
        {
          ROIToolkitDialog.this.undo();
        }
        else if (menuItem.equals(CUT_TEXT)) // cut the selected ROIs to the paste buffer
        {
          ROIToolkitDialog.this.mainDisplayFrame.cutRois();
        }
        else if (menuItem.equals(COPY_TEXT)) // copy the selected ROIs to the paste buffer
        {
          ROIToolkitDialog.this.mainDisplayFrame.copyRois();
        }
        else if (menuItem.equals(PASTE_TEXT)) // paste the ROIs in the paste buffer
        {
          ROIToolkitDialog.this.mainDisplayFrame.pasteRois();
        }
        else if (menuItem.equals(SELECT_ALL_TEXT)) // select all the ROIs in the image
        {
          ROIToolkitDialog.this.mainDisplayFrame.selectAllRois();
        }
        else if (menuItem.equals(PASTE_TO_ALL_SLICES_TEXT)) // paste the ROIs in the paste buffer over every slice
        {
          ROIToolkitDialog.this.mainDisplayFrame.pasteRoisToAll();
        }
        else if (menuItem.equals(PASTE_TO_SLICES_TEXT)) // paste the ROIs in the paste buffer over selected slices
        {
          ROIToolkitDialog.this.mainDisplayFrame.pasteRoisToRange();
        }
        else if (menuItem.equals(GROUP_ROIS_TEXT)) // group the selected ROIs
        {
          ROIToolkitDialog.this.mainDisplayFrame.groupRois();
        }
        else if (menuItem.equals(UNGROUP_ROIS_TEXT)) // ungroup the ROIs in the image
        {
          ROIToolkitDialog.this.mainDisplayFrame.ungroupRois();
        }
        else if (menuItem.equals(CREATE_VOI_GROUPS_TEXT)) // create VOI groups
        {
          ROIToolkitDialog.this.mainDisplayFrame.groupSelectedRois();
        }
        else if (menuItem.equals(HORIZONTALLY_TEXT))
        {
          ROIToolkitDialog.this.mainDisplayFrame.flipRois(SwingConstants.HORIZONTAL);
        }
        else if (menuItem.equals(VERTICALLY_TEXT))
        {
          ROIToolkitDialog.this.mainDisplayFrame.flipRois(SwingConstants.VERTICAL);
        }
        else
        {
          boolean found = false;
          // The morphological and logical items are labelled with their enum's toString(), so they
          // are matched by looping over the enum values. These loops run before the remaining
          // fixed labels are tested, so an enum label equal to one of those labels would be
          // dispatched here.
          for (MorphologicalOperator.Op Op : MorphologicalOperator.Op.values())
          {
            if (menuItem.equals(Op.toString()))
            {
              ROIToolkitDialog.this.mainDisplayFrame.morphologicalOp(Op);
              found = true;
              break;
            }
          }
          if (!found)
          {
            // This runs only if no morphological operator matched.
            for (LogicalOperator LogicalOperator : LogicalOperator.values())
            {
              if (menuItem.equals(LogicalOperator.toString()))
              {
                ROIToolkitDialog.this.mainDisplayFrame.logicalOp(LogicalOperator);
                found = true;
                break;
              }
            }
          }
          // The remaining commands are compared only after both enum loops have failed to match.
          if (!found)
          {
            if (menuItem.equals(EDIT_OUTLINE_TEXT)) // display the selected ROIs an an editable outline
            {
              ROIToolkitDialog.this.mainDisplayFrame.editOutlines();
            }
            else if (menuItem.equals(SMOOTH_OUTLINE_TEXT)) // smooth the outline of the selected ROIs
            {
              ROIToolkitDialog.this.mainDisplayFrame.editAction(menuItem);
            }
            else if (menuItem.equals(SET_SMOOTHING_RADIUS_TEXT))
            {
              // The input box is pre-filled with the current value of areaMultiplier. The returned
              // string is null when the user cancels.
              String radiusString = (String) JOptionPane.showInputDialog(ROIToolkitDialog.this,
                                                                         new Object[]{"Enter the miniumum (concave)", "radius of curvature in mm."},
                                                                         "Smoothing radius of curvature",
                                                                         JOptionPane.QUESTION_MESSAGE,
                                                                         null,
                                                                         null,
                                                                         "" + ROIToolkitDialog.this.areaMultiplier);
              // Returning here still passes through the finally block below, so the dialog is
              // repainted.
              if (radiusString == null) // the user has hit cancel
                return;
              try
              {
                Float newMultiplier = Float.valueOf(radiusString);
                // Only values greater than zero are accepted. For example, "0" and "-1" are
                // rejected, "abc" fails to parse, and in each case areaMultiplier keeps its old
                // value.
                if (newMultiplier <= 0.0f)
                  throw new NumberFormatException("must be positive");
                ROIToolkitDialog.this.areaMultiplier = newMultiplier.floatValue();
              }
              catch (NumberFormatException e1)
              {
                ROIToolkitDialog.this.mainDisplayFrame.showError("invalid minimum radius: " + radiusString);
                return;
              }
            }
            else if (menuItem.equals(PREFERENCES_TEXT)) // display the preferences dialog
            {
              ROIToolkitDialog.this.showPreferences();
            }
            else if (menuItem.equals(SHOW_ANNOTATION_TEXT))
            {
              ROIToolkitDialog.this.mainDisplayFrame.updateDisplay();
            }
            else if (menuItem.equals(SHOW_HISTOGRAM_TEXT)) // display the histogram
            {
              ROIToolkitDialog.this.showHistogram();
            }
            else if (menuItem.equals(SHOW_EXTENDED_STATS_TEXT)) // display the extended stats of current ROIs
            {
              ROIToolkitDialog.this.showExtendedStats();
            }
            else if (menuItem.equals(SHOW_DELETED_ROIS_TEXT))
            {
              ROIToolkitDialog.this.mainDisplayFrame.updateDisplay();
            }
            else if (menuItem.equals(SHOW_LINE_PROFILE_TEXT))
            {
              ROIToolkitDialog.this.showLineProfile();
            }
            else if (menuItem.equals(SHOW_AUDIT_TRAIL_TEXT)) // display the ROI history
            {
              ROIToolkitDialog.this.showHistory();
            }
            else if (menuItem.equals(SHOW_HANDY_TOOLS_TEXT)) // show the handy tools dialog
            {
              ROIToolkitDialog.this.showHandyTools();
            }
            else if (menuItem.equals(TEXT_LABEL))
            {
              if (ROIToolkitDialog.this.textCreateDialog == null)
                ROIToolkitDialog.this.textCreateDialog = Text.getCreateDialog(ROIToolkitDialog.this.mainDisplayFrame);
              ROIToolkitDialog.this.textCreateDialog.setVisible(true);
            }
            else if (menuItem.equals(MARKER_LABEL))
            {
              if (ROIToolkitDialog.this.markerCreateDialog == null)
                ROIToolkitDialog.this.markerCreateDialog = Marker.getCreateDialog(ROIToolkitDialog.this.mainDisplayFrame);
              ROIToolkitDialog.this.markerCreateDialog.setVisible(true);
            }
            else if (menuItem.equals(LINE_LABEL))
            {
              if (ROIToolkitDialog.this.lineCreateDialog == null)
                ROIToolkitDialog.this.lineCreateDialog = LineROI.getCreateDialog(ROIToolkitDialog.this.mainDisplayFrame);
              ROIToolkitDialog.this.lineCreateDialog.setVisible(true);
            }
            else if (menuItem.equals(RECTANGULAR_LABEL))
            {
              if (ROIToolkitDialog.this.rectangularCreateDialog == null)
                ROIToolkitDialog.this.rectangularCreateDialog = RectangularROI.getCreateDialog(ROIToolkitDialog.this.mainDisplayFrame);
              ROIToolkitDialog.this.rectangularCreateDialog.setVisible(true);
            }
            else if (menuItem.equals(ELLIPTICAL_LABEL))
            {
              if (ROIToolkitDialog.this.ellipticalCreateDialog == null)
                ROIToolkitDialog.this.ellipticalCreateDialog = EllipticalROI.getCreateDialog(ROIToolkitDialog.this.mainDisplayFrame);
              ROIToolkitDialog.this.ellipticalCreateDialog.setVisible(true);
            }
            else if (menuItem.equals(TOTALS_TEXT))
            {
              ROIToolkitDialog.this.mainDisplayFrame.runTotaliser();
            }
            else if (menuItem.equals(MASK_ALL_SLICES_TEXT))
            {
              ROIToolkitDialog.this.maskAllSlices();
            }
            else
              System.err.println("Jim: ERROR: " + menuItem + " not implemented in ROIToolkitDialog.ROIMenuActionListener");
          }
        }
      }
      finally
      {
        // This runs on every path, including the early returns for a missing image or a cancelled
        // radius entry. The dialog is always repainted after a menu action.
        try
        {
          Thread.sleep(50);
        }
        catch (InterruptedException e1)
        {
        }
        ROIToolkitDialog.this.repaint();
      }
    } // actionPerformed()
  } // ROIMenuActionListener class

  /**
   * Private class for handling key presses that act on the ROIs.
   */
  private final class ROISelectKeyListener implements KeyListener
  {
    @Override
    public void keyPressed(KeyEvent e)
    {
    } // keyPressed()


    @Override
    public void keyTyped(KeyEvent e)
    {
      // Modified keys are skipped so that menu accelerators such as Ctrl+S are not also treated as
      // ROI keys.
      if (e.isAltDown() || e.isMetaDown() || e.isControlDown())
        return;
      // don't handle a key press if it comes from a text component
      if (e.getComponent() instanceof JTextComponent || e.getComponent() instanceof JMenuItem)
        return;
      ViewableImage imageViewer = ROIToolkitDialog.this.mainDisplayFrame.getViewableImage();
      // The key listener is also registered on the main frame. This check makes keys act on ROIs
      // only while the toolkit dialog is visible and an image is loaded.
      if (imageViewer != null && ROIToolkitDialog.this.mainDisplayFrame.roiToolkit != null && ROIToolkitDialog.this.mainDisplayFrame.roiToolkit.isVisible())
      {
        // Escape is tested before the remapping below. VK_ESCAPE is 27, the same value as the
        // escape character.
        List<ROI> visibleROIs = imageViewer.getAllVisibleROIs();
        // key typed events carry the character, not the key code
        if (e.getKeyChar() == KeyEvent.VK_ESCAPE)
        {
          // user is requesting to quit ROI drawing
          ROIToolkitDialog.this.mainDisplayFrame.cancelInteraction();
          return;
        }

        // Digit, slice and delete keys are handled only when no ROI is being drawn. Escape, tested
        // above, works in either case.
        char c = AcceleratorMapping.remapKey(e.getKeyChar()); // handle remappings for different keyboards
        if (!ROIToolkitDialog.this.mainDisplayFrame.isInteractiveActive()) // if we are not drawing ROIs
        {
          // change the colour if a digit key is pushed
          switch (c)
          {
            // Digits 0 to 8 set every visible ROI's colour to that index; for example, '3' sets
            // colour 3. '9' is ignored.
            case '0':
            case '1':
            case '2':
            case '3':
            case '4':
            case '5':
            case '6':
            case '7':
            case '8':
              // Colouring with no visible ROIs beeps and reports an error instead of doing nothing
              // silently.
              if (visibleROIs.size() > 0)
              {
                for (ROI roi : visibleROIs)
                {
                  roi.setUserColour((byte)(c-'0'));
                  imageViewer.setROIsChanged(true);
                }
                ROIToolkitDialog.this.mainDisplayFrame.updateHistory();
                ROIToolkitDialog.this.mainDisplayFrame.updateDisplay();
                ROIToolkitDialog.this.mainDisplayFrame.refreshAll();
              }
              else
              {
                // make an error beep and display an error
                Beep.boop();
                ROIToolkitDialog.this.setStatus("invalid keyboard action");
                ROIToolkitDialog.this.mainDisplayFrame.showStatus("invalid keyboard action");
              }
              break;
            case '<':
              // go to previous slice
              ROIToolkitDialog.this.mainDisplayFrame.shiftSlices(-1);
              break;

            case '>':
              // go to next slice
              ROIToolkitDialog.this.mainDisplayFrame.shiftSlices(1);
              break;

            case 'j':
              // jump to selected ROI
              ROIToolkitDialog.this.mainDisplayFrame.jumpToROIs(visibleROIs);
              break;

            // Character 127 is DEL.
            case (char) 127: // delete
              // delete selected ROIs
              ROIToolkitDialog.this.mainDisplayFrame.deleteRois();
              break;

            default:
              // ignore
              break;
          } // switch()
        } // if not drawing ROIs
      }
    } // keyTyped()


    @Override
    public void keyReleased(KeyEvent e)
    {
    } // keyReleased()
  } // ROISelectKeyListener class


  /**
   * Private class for the Show Statistics action listener.
   */
  private final class StatsOnOffActionListener implements ActionListener
  {
    /**
     * Listens for user interaction with the Show Statistics checkbox and the Show Extended Stats item.
     */
    @Override
    public void actionPerformed(final ActionEvent e)
    {
      // if showing extended stats has been selected, show extended stats
      if (ROIToolkitDialog.this.showExtendedStatsItem.isSelected())
      {
        ROIToolkitDialog.this.showExtendedStats();
      }

      // Turning statistics on also restores the minimised panels. Turning them off leaves the
      // layout as it is and only clears the figures.
      if (ROIToolkitDialog.this.showStatisticsCheckBox.isSelected()) // switch on the statistics
      {
        ROIToolkitDialog.this.setStatsMode(false);
      }
      if (!ROIToolkitDialog.this.showStatisticsCheckBox.isSelected()) // turn stats off and update display
      {
        ROIToolkitDialog.this.detailsPanel.clearStats();
      }
      else
      {
        try
        {
          // make sure the statistics of the ROIs are shown
          ROIToolkitDialog.this.mainDisplayFrame.busyCursors();
          ROIToolkitDialog.this.mainDisplayFrame.refreshStats();
        }
        finally
        {
          // The cursors are restored even if updating the statistics throws.
          ROIToolkitDialog.this.mainDisplayFrame.readyCursors();
        }
      }
    } // actionPerformed()
  } // StatsOnOffActionListener class

} // ROIToolkitDialog class
