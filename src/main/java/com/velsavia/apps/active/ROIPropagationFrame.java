/*
 * Gives the user a window that reads ROIs from a file and propagates them across the time points
 * of a set of images, then runs a selected calculation on the propagated ROIs. The mode is fixed
 * at construction: with no ImageViewer, the images come from a contrast selection panel; with one,
 * they come from the viewer's displayed image, and a time-point contiguity panel is built instead.
 * The Propagate and Calculate buttons lead to propagateROIs and calculate, each of which builds a
 * background worker, disables the buttons and starts it. The propagated ROI array and the last
 * chosen output ROI file name are shared between these two steps. Coefficient settings are loaded
 * from user preferences at construction and can be reset or saved through setDefaults and
 * savePreferences.
 */
package com.velsavia.apps.active;

import com.velsavia.image.InvalidImageException;
import com.velsavia.image.ReadableImage;
import com.velsavia.imagedisplay.DisplayableImage;
import com.velsavia.imagedisplay.ImageViewer;
import com.velsavia.io.UnsetFileException;
import com.velsavia.plugin.PluginMenu;
import com.velsavia.multisliceimage.roi.CanAddROIToFrame;
import com.velsavia.multisliceimage.roi.ROI;
import com.velsavia.multisliceimage.roi.ROIException;
import com.velsavia.multisliceimage.roi.ROIFileChooser;
import com.velsavia.multisliceimage.roi.ROIFileSelectionPanel;
import com.velsavia.multisliceimage.roi.SplineROI;
import com.velsavia.util.AlreadyProcessedException;
import com.velsavia.util.CancelledException;
import com.velsavia.util.ComponentUtils;
import com.velsavia.util.ContiguousPanel;
import com.velsavia.util.FrameUtils;
import com.velsavia.util.GridBagConstrainer;
import com.velsavia.util.ImageOrganiserFrame;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.MultiContrastSelectionPanel;
import com.velsavia.util.PreferencesSettable;
import com.velsavia.util.Util;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Toolkit;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;
import java.util.prefs.Preferences;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenuBar;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.TitledBorder;

/**
 * A Frame for the propagation of ROIs across one or more time points.
 */
public final class ROIPropagationFrame extends ImageOrganiserFrame
    implements PreferencesSettable {

  // constants
  private final static boolean DEFAULT_SET_SHAPE_COEFFS = false; // don't manually set the number of shape coefficients
  /**
   * 32 lies inside the shape spinner's range of 1 to 64, so it is a valid starting value for that
   * spinner.
   */
  private final static int DEFAULT_N_SHAPE_COEFFS = 32;  // default number of shape coefficients
  /**
   * When false, getTimeCoeffs returns null, and the tooltip says the number of time coefficients
   * then equals the number of time points.
   */
  private final static boolean DEFAULT_SET_TIME_COEFFS = false; // don't manually set the number of time coefficients
  /**
   * 5 lies inside both time spinner ranges, 1 to 12 when not periodic and 1 to 64 when periodic,
   * so the same default suits either model.
   */
  private final static int DEFAULT_N_TIME_COEFFS = 5; // default number of time coefficients

  // preference keys
  private static final String SET_SHAPE_COEFFS_KEY = "setShapeCoeffs";
  /**
   * These keys are stored under the "/com/velsavia/apps/active" preferences node. Renaming one
   * means the saved value is no longer found and the default is used.
   */
  private static final String N_SHAPE_COEFFS_KEY = "nShapeCoeffs";
  /**
   * Only the periodic flag is read back with a literal default of false rather than a named
   * constant; setDefaults uses the same false.
   */
  private static final String PERIODIC_KEY = "periodic";
  /**
   * Read at construction to preset the time check box and the spinner's enabled state.
   */
  private static final String SET_TIME_COEFFS_KEY = "setTimeCoeffs";
  /**
   * Written only while the time check box is selected, so an unselected box leaves the previously
   * saved number in place.
   */
  private static final String N_TIME_COEFFS_KEY = "nTimeCoeffs";

  /**
   * List of input images, one per time point.
   */
  public final MultiContrastSelectionPanel contrastSelectionPanel;

  /**
   * ContiguousPanel, used only if invoked as a plug-in to display a multi-frame image ROIs.
   */
  private final ContiguousPanel timePointPanel;

  /**
   * The selection panel for the ROI file containing the ROIs to propagate.
   */
  private final ROIFileSelectionPanel roiFileSelectionPanel;

  /**
   * Checkbox to set the number of shape coefficients.
   */
  final JCheckBox setShapeCoeffsCheckBox = new JCheckBox("Manually set number of shape coefficients");

  /**
   * Label for the shape coefficient chooser.
   */
  final JLabel shapeCoeffsLabel = new JLabel("Number of shape coefficients:");

  /**
   * Spinner for number of shape coefficients.
   */
  final JSpinner shapeCoeffsSpinner = new JSpinner(new SpinnerNumberModel(DEFAULT_N_SHAPE_COEFFS,
                                                                          1,
                                                                          64,
                                                                          1));

  /**
   * Checkbox to set the number of time coefficients.
   */
  final JCheckBox setTimeCoeffsCheckBox = new JCheckBox("Manually set number of time coefficients");

  /**
   * Label for the time coefficient chooser.
   */
  final JLabel timeCoeffsLabel = new JLabel("Number of time coefficients:");

  /**
   * Checkbox to flag a periodic time series.
   */
  final JCheckBox periodicCheckBox = new JCheckBox("Changes are periodic with time");

  /**
   * Spinner for number of time coefficients.
   */
  final JSpinner timeCoeffsSpinner;

  /**
   * The Propagate button.
   */
  private final JButton propagateButton = new JButton("Propagate ROIs");

  /**
   * The panel containing all the available ROI calculations.
   */
  private final ROICalculationPanel calculationPanel;

  /**
   * The Calculate button.
   */
  private final JButton calculateButton = new JButton("Calculate");

  /**
   * The propagated ROIs used for the calculations.
   */
  SplineROI[][][] propagatedROIs; // [slice #][time point #][ROI #]

  /**
   * Output ROI file name.
   */
  private String outputROIFileName = null;

  /**
   * Constructs a new ROI Propagation frame, not a plug-in to another image display frame.
   */
  public ROIPropagationFrame() {

    // The cast picks the ImageViewer constructor over any other one-argument overload; null
    // selects stand-alone mode.
    this((ImageViewer)null);
  }

  /**
   * Constructs a new ROI Propagation frame.
   *
   * @param imageDisplayer An ImageViewer to display propagated ROIs, or <code>null</code> if propagated ROIs should
   *                       not be displayed.
   */
  public ROIPropagationFrame(ImageViewer imageDisplayer) {

    // The same node path is used here, for the plug-in menu, for the local Preferences node and
    // for the calculation panel, so all settings of this tool share one node.
    super("ROI Propagation", "/com/velsavia/apps/active");

    // In plug-in mode the title carries the viewer's slice number, so that several propagators
    // attached to different viewers can be told apart.
    if (imageDisplayer != null)
      this.setTitle("ROI Propagator (" + imageDisplayer.getSliceNumber() + ")");

    // set up menu
    final JMenuBar menuBar = new JMenuBar();
    // The menu is built from SelectableROICalculation plug-ins, with this frame passed as its
    // owner.
    menuBar.add(new PluginMenu(SelectableROICalculation.class,
                               this,
                               "/com/velsavia/apps/active"));
    // The menu bar must be set before pack() at the end of the constructor so that its height
    // counts in the packed size.
    this.setJMenuBar(menuBar);

    // doneButton and the status text come from the superclass; only their wording is set here.
    this.setActionDescription("ROI propagation");
    // The Done button keeps its superclass behaviour; only its tooltip is changed.
    this.doneButton.setToolTipText("Finish with ROI Propagator");

    // set the icons for this application
    this.setIconImages(ApplicationIcons.getIconImages());

    // keep track of our display frame
    this.imageDisplayer = imageDisplayer;

    // Each preference read below falls back to its constant when no value is stored, for example
    // on first use.
    final Preferences preferences = Preferences.userRoot().node("/com/velsavia/apps/active");

    // create Swing components
    boolean setShapeCoeffs = preferences.getBoolean(SET_SHAPE_COEFFS_KEY, DEFAULT_SET_SHAPE_COEFFS);
    // The check box, spinner and label are set together so the spinner and label start enabled
    // only when manual shape coefficients were last chosen.
    this.setShapeCoeffsCheckBox.setSelected(setShapeCoeffs);
    // A disabled spinner still holds a value; getShapeCoeffs ignores it while the check box is
    // unselected.
    this.shapeCoeffsSpinner.setEnabled(setShapeCoeffs);
    // Reads back the check box just set, so the label follows the same stored flag as the spinner.
    this.shapeCoeffsLabel.setEnabled(this.setShapeCoeffsCheckBox.isSelected());
    // Only read here; it is applied to the spinner later, after the spinner's panel is built.
    int nShapeCoeffs = preferences.getInt(N_SHAPE_COEFFS_KEY, DEFAULT_N_SHAPE_COEFFS);
    // Same pattern as the shape settings: the stored flag drives the time check box, spinner and
    // label.
    boolean setTimeCoeffs = preferences.getBoolean(SET_TIME_COEFFS_KEY, DEFAULT_SET_TIME_COEFFS);
    this.setTimeCoeffsCheckBox.setSelected(setTimeCoeffs);
    // The periodic flag must be read before the time spinner is created, because it decides that
    // spinner's maximum.
    boolean periodic = preferences.getBoolean(PERIODIC_KEY, false);
    // Restores the periodic check box so that it matches the spinner range chosen just below.
    this.periodicCheckBox.setSelected(periodic);
    // timeCoeffsSpinner is final, so its model is chosen once here: a periodic series allows up to
    // 64 time coefficients, a non-periodic one up to 12.
    if (periodic) // if be periodic, the max number of time coefficients is larger
      this.timeCoeffsSpinner = new JSpinner(new SpinnerNumberModel(DEFAULT_N_TIME_COEFFS,
                                                                   1,
                                                                   64,
                                                                   1));
    else
      this.timeCoeffsSpinner = new JSpinner(new SpinnerNumberModel(DEFAULT_N_TIME_COEFFS,
                                                                   1,
                                                                   12,
                                                                   1));
    // Enabled only when manual time coefficients were stored as selected.
    this.timeCoeffsSpinner.setEnabled(setTimeCoeffs);
    // Same as for the shape label: it follows the check box just set.
    this.timeCoeffsLabel.setEnabled(this.setTimeCoeffsCheckBox.isSelected());
    // Applied to the spinner only after the periodic check box listener is attached further down.
    int nTimeCoeffs = preferences.getInt(N_TIME_COEFFS_KEY, DEFAULT_N_TIME_COEFFS);

    // make the Frame container panel and set its layout
    final Container contentPane = this.getContentPane();
    // Every sub-panel below is placed with GridBagConstrainer, which needs this GridBagLayout on
    // the content pane.
    contentPane.setLayout(new GridBagLayout());

    // make the panel for input image selection
    final JPanel inputPanel = new JPanel();
    // This panel holds only whichever input control suits the mode.
    inputPanel.setBorder(new TitledBorder("Input image(s)"));
    // GridBagLayout so the single input control can stretch horizontally.
    inputPanel.setLayout(new GridBagLayout());

    // add the ROI file containing ROIs that will be propagated
    this.roiFileSelectionPanel = new ROIFileSelectionPanel(this,
                                                           "contains the ROIs to propagate");
    // The ROI file panel is created in both modes, because ROIs to propagate are always read from
    // a file.
    this.roiFileSelectionPanel.setBorder(new TitledBorder("ROIs to propagate"));
    // Tooltip for the whole panel; the file itself is read later by propagateROIs.
    this.roiFileSelectionPanel.setToolTipText("contains the ROIs that will be propagated");

    // if invoked as a stand-alone user interface, add a panel for selecting input image files
    if (this.imageDisplayer == null) {
      // In stand-alone mode contrastSelectionPanel is set and timePointPanel is null; in plug-in
      // mode it is the reverse. propagateROIs, calculate, setEnabled and setVisible all rely on
      // this to tell which panel they may use.
      this.contrastSelectionPanel = new MultiContrastSelectionPanel(this,
                                                                    "time point",
                                                                    5,
                                                                    "/com/velsavia/apps/active");
      // RELATIVE places the panel after any earlier one in row 0, and it stretches horizontally.
      GridBagConstrainer.constrain(inputPanel,
                                   this.contrastSelectionPanel,
                                   GridBagConstraints.RELATIVE, 0, 1, 1,
                                   GridBagConstraints.HORIZONTAL,
                                   GridBagConstraints.CENTER,
                                   1.0, 0.0,
                                   0, 0, 0, 0);
      // Both final fields must be assigned on every path, so the unused one is set to null
      // explicitly.
      this.timePointPanel = null;
    } else { // otherwise only add a panel for selecting data interleaving
      // Null in plug-in mode; setEnabled and setVisible test for this before touching the panel.
      this.contrastSelectionPanel = null;
      // Takes the shared preferences node, so its contiguity setting is restored from the same
      // place as the coefficient settings.
      this.timePointPanel = new ContiguousPanel("time point",
                                                this,
                                                preferences);
      // Placed in the same grid cell the contrast panel would take in stand-alone mode.
      GridBagConstrainer.constrain(inputPanel,
                                   this.timePointPanel,
                                   GridBagConstraints.RELATIVE, 0, 1, 1,
                                   GridBagConstraints.HORIZONTAL,
                                   GridBagConstraints.CENTER,
                                   1.0, 0.0,
                                   0, 0, 0, 0);
    }

    // add listeners to  buttons
    this.propagateButton.setMargin(ComponentUtils.NULL_INSETS);
    // The Propagate button leads to propagateROIs through its listener.
    this.propagateButton.setToolTipText("Propagate the ROIs");
    // The listener is given this frame so it can call back into propagateROIs.
    this.propagateButton.addActionListener(new PropagateButtonListener(this));
    // NULL_INSETS strips the button's default margin, as for the Propagate button.
    this.calculateButton.setMargin(ComponentUtils.NULL_INSETS);
    // Tooltip for the button that starts calculate on the propagated ROIs.
    this.calculateButton.setToolTipText("Perform the selected calculation on the propagated ROIs");
    // The Calculate button leads to calculate through its listener.
    this.calculateButton.addActionListener(new CalculateButtonListener(this));

    // make the whole ROI propagation panel
    JPanel propagatePanel = new JPanel();
    // Holds the scrolling settings area above and the Propagate button below.
    propagatePanel.setLayout(new GridBagLayout());
    // Selects the check box again with the stored flag before its listener is attached, so no
    // listener reacts to this setup.
    this.setShapeCoeffsCheckBox.setSelected(setShapeCoeffs);
    // From now on user clicks on the check box go through SetShapeCoeffsListener.
    this.setShapeCoeffsCheckBox.addActionListener(new SetShapeCoeffsListener(this));
    // Applies the stored shape coefficient count read earlier.
    this.shapeCoeffsSpinner.setValue(nShapeCoeffs);
    JPanel shapeCoeffsPanel = new JPanel();
    // Check box on row 0; label and spinner side by side on row 1.
    shapeCoeffsPanel.setLayout(new GridBagLayout());
    // Row 0, full width, with a right inset of 5.
    GridBagConstrainer.constrain(shapeCoeffsPanel,
                                 this.setShapeCoeffsCheckBox,
                                 0, 0, 1, 1,
                                 GridBagConstraints.HORIZONTAL,
                                 GridBagConstraints.WEST,
                                 1.0, 0.0,
                                 0, 0, 0, 5);
    // A left inset of 10 indents the label beneath its check box.
    GridBagConstrainer.constrain(shapeCoeffsPanel,
                                 this.shapeCoeffsLabel,
                                 0, 1, 1, 1,
                                 GridBagConstraints.HORIZONTAL,
                                 GridBagConstraints.WEST,
                                 1.0, 0.0,
                                 0, 10, 0, 5);
    // Column 1 of row 1 with half weight, so the label takes most of the extra width.
    GridBagConstrainer.constrain(shapeCoeffsPanel,
                                 this.shapeCoeffsSpinner,
                                 1, 1, 1, 1,
                                 GridBagConstraints.HORIZONTAL,
                                 GridBagConstraints.WEST,
                                 0.5, 0.0,
                                 0, 0, 0, 0);

    // Attached after the spinner exists, because the periodic setting and the time spinner are
    // tied together.
    this.periodicCheckBox.addActionListener(new PeriodicCheckBoxListener(this));
    // Same reselect-before-listener order as the shape check box.
    this.setTimeCoeffsCheckBox.setSelected(setTimeCoeffs);
    // User changes to manual time coefficients go through SetTimeCoeffsListener from here on.
    this.setTimeCoeffsCheckBox.addActionListener(new SetTimeCoeffsListener(this));
    // Applied after the model is chosen, so the stored value is set against the periodic or
    // non-periodic range.
    this.timeCoeffsSpinner.setValue(nTimeCoeffs);

    // set tool tip texts
    this.setShapeCoeffsCheckBox.setToolTipText("<html>Select to set the number of ROI shape coefficients manually.<br>" +
                                               "If unselected, the number will be calculated automatically from the input ROI shape.");
    // Per this tooltip, fewer shape coefficients give smoother ROI outlines.
    this.shapeCoeffsSpinner.setToolTipText("<html>The number of coefficients that determine the allowed complexity<br>" +
                                           "of the ROI outline shape.<br>" +
                                           "Setting a lower number results in smoother ROIs.");
    // The unselected case matches getTimeCoeffs returning null.
    this.setTimeCoeffsCheckBox.setToolTipText("<html>Select to set the number of time coefficients manually.<br>" +
                                              "If unselected, the number will be equal to the number of time points.");
    // Per this tooltip, fewer time coefficients smooth the change in shape over time more
    // strongly.
    this.timeCoeffsSpinner.setToolTipText("<html>The number of coefficients that determine the smoothness<br>" +
                                          "of the change in ROI outline shape over time.<br>" +
                                          "Setting a lower number causes more smoothing over time.");
    // The periodic flag is read in propagateROIs and passed to RoiPropagator.
    this.periodicCheckBox.setToolTipText("<html>Select if this is a periodic time series and the images cover one period.");

    // time coefficient panel
    JPanel timeCoeffsPanel = new JPanel();
    // Periodic box on row 0, manual-time box on row 1, label and spinner on row 2.
    timeCoeffsPanel.setLayout(new GridBagLayout());
    // NONE keeps the periodic check box at its natural width.
    GridBagConstrainer.constrain(timeCoeffsPanel,
                                 this.periodicCheckBox,
                                 0, 0, 1, 1,
                                 GridBagConstraints.NONE,
                                 GridBagConstraints.WEST,
                                 1.0, 0.0,
                                 0, 0, 0, 5);
    // Full-width row for the manual time check box.
    GridBagConstrainer.constrain(timeCoeffsPanel,
                                 this.setTimeCoeffsCheckBox,
                                 0, 1, 1, 1,
                                 GridBagConstraints.HORIZONTAL,
                                 GridBagConstraints.WEST,
                                 1.0, 0.0,
                                 0, 0, 0, 5);
    // Indented by 10 to line up with the shape coefficient label.
    GridBagConstrainer.constrain(timeCoeffsPanel,
                                 this.timeCoeffsLabel,
                                 0, 2, 1, 1,
                                 GridBagConstraints.HORIZONTAL,
                                 GridBagConstraints.WEST,
                                 1.0, 0.0,
                                 0, 10, 0, 5);
    // Same half weight as the shape spinner, so both spinner columns line up.
    GridBagConstrainer.constrain(timeCoeffsPanel,
                                 this.timeCoeffsSpinner,
                                 1, 2, 1, 1,
                                 GridBagConstraints.HORIZONTAL,
                                 GridBagConstraints.WEST,
                                 0.5, 0.0,
                                 0, 0, 0, 0);

    // add in to scroll pane
    JPanel scrollContent = new JPanel();
    // Everything above the Propagate button goes into this panel so it can scroll on small
    // screens.
    scrollContent.setLayout(new GridBagLayout());
    // The scroll pane wraps the content panel; it is the scroll pane that goes into the layout,
    // not the panel.
    JScrollPane scrollPane = new JScrollPane(scrollContent);
    if (this.imageDisplayer == null)
      GridBagConstrainer.constrain(scrollContent,
                                   inputPanel,
                                   0, GridBagConstraints.RELATIVE, 1, 1,
                                   GridBagConstraints.HORIZONTAL,
                                   GridBagConstraints.CENTER,
                                   1.0, 0.0,
                                   0, 0, 0, 0);
    // Each block stacks in column 0, one per row, in the order added.
    GridBagConstrainer.constrain(scrollContent,
                                 this.roiFileSelectionPanel,
                                 0, GridBagConstraints.RELATIVE, 1, 1,
                                 GridBagConstraints.HORIZONTAL,
                                 GridBagConstraints.CENTER,
                                 1.0, 0.0,
                                 0, 0, 0, 0);
    // WEST anchoring keeps the coefficient panels left aligned.
    GridBagConstrainer.constrain(scrollContent,
                                 shapeCoeffsPanel,
                                 0, GridBagConstraints.RELATIVE, 1, 1,
                                 GridBagConstraints.HORIZONTAL,
                                 GridBagConstraints.WEST,
                                 1.0, 0.0,
                                 0, 0, 0, 0);
    // The time coefficient panel is the last row of the scrolling area.
    GridBagConstrainer.constrain(scrollContent,
                                 timeCoeffsPanel,
                                 0, GridBagConstraints.RELATIVE, 1, 1,
                                 GridBagConstraints.HORIZONTAL,
                                 GridBagConstraints.WEST,
                                 1.0, 0.0,
                                 0, 0, 0, 0);

    // make the propagation panel
    GridBagConstrainer.constrain(propagatePanel,
                                 scrollPane,
                                 0, GridBagConstraints.RELATIVE, 1, 1,
                                 GridBagConstraints.BOTH,
                                 GridBagConstraints.CENTER,
                                 1.0, 1.0,
                                 0, 0, 0, 0);
    // NONE with zero weights keeps the button at its preferred size, centred beneath the scroll
    // pane.
    GridBagConstrainer.constrain(propagatePanel,
                                 this.propagateButton,
                                 0, GridBagConstraints.RELATIVE, 1, 1,
                                 GridBagConstraints.NONE,
                                 GridBagConstraints.CENTER,
                                 0.0, 0.0,
                                 0, 0, 0, 0);

    // make the calculation panel
    this.calculationPanel = new ROICalculationPanel(this,
                                                    "/com/velsavia/apps/active");
    // The calculation panel and the Calculate button sit in their own titled panel below the
    // propagation area.
    JPanel calculationsPanel = new JPanel();
    // GridBagLayout so the calculation panel fills the space and the button stays below it.
    calculationsPanel.setLayout(new GridBagLayout());
    // Titled so this block reads as separate from the propagation settings.
    calculationsPanel.setBorder(new TitledBorder("Propagated ROI Calculations"));
    // Fills both directions so a long list of calculations can grow with the window.
    GridBagConstrainer.constrain(calculationsPanel,
                                 this.calculationPanel,
                                 0, 0, 1, 1,
                                 GridBagConstraints.BOTH,
                                 GridBagConstraints.CENTER,
                                 1.0, 1.0,
                                 0, 0, 0, 0);
    // Row 1, preferred size, under the calculation list.
    GridBagConstrainer.constrain(calculationsPanel,
                                 this.calculateButton,
                                 0, 1, 1, 1,
                                 GridBagConstraints.NONE,
                                 GridBagConstraints.CENTER,
                                 0.0, 0.0,
                                 0, 0, 0, 0);

    // remove the Do It button from the bottom panel
    bottomPanel.remove(this.doItButton);

    // add sub-panels to content pane
    GridBagConstrainer.constrain(contentPane,
                                 propagatePanel,
                                 0, GridBagConstraints.RELATIVE, 1, 1,
                                 GridBagConstraints.BOTH,
                                 GridBagConstraints.CENTER,
                                 1.0, 1.0,
                                 0, 0, 0, 0);
    // Both main panels have vertical weight 1.0, so extra height is shared between propagation and
    // calculation.
    GridBagConstrainer.constrain(contentPane,
                                 calculationsPanel,
                                 0, GridBagConstraints.RELATIVE, 1, 1,
                                 GridBagConstraints.BOTH,
                                 GridBagConstraints.CENTER,
                                 1.0, 1.0,
                                 0, 0, 0, 0);
    // The bottom panel from the superclass, with the Do It button removed, goes last with a
    // 1-pixel inset.
    GridBagConstrainer.constrain(contentPane,
                                 this.bottomPanel,
                                 0, GridBagConstraints.RELATIVE, 1, 1,
                                 GridBagConstraints.HORIZONTAL,
                                 GridBagConstraints.CENTER,
                                 1.0, 0.0,
                                 1, 1, 1, 1);
    // set size
    this.pack();

    // position frame on the screen
    Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
    // The size comes from pack() just above, so it is the laid-out preferred size.
    Dimension frameSize = this.getSize();
    // A stand-alone frame is centred, for example a 600 by 800 frame on a 1920 by 1080 screen goes
    // to (660, 140); a plug-in frame is placed at (25, 50).
    if (this.imageDisplayer == null)
      this.setLocation((screenSize.width - frameSize.width) / 2,
                       (screenSize.height - frameSize.height) / 2);
    else
      this.setLocation(25, 50);

    // Called after positioning so the helper works with the frame's final location.
    FrameUtils.makeFullyVisible(this);
  }

  /**
   * Empty because the Do It button is removed from the bottom panel; work starts from the
   * Propagate and Calculate buttons.
   */
  @Override
  public void doIt() {
    // nothing to do: all the action is started from separate buttons
  }

  /**
   * Called when the Propagate button is pressed.
   */
  final void propagateROIs() {

    // These four are final and assigned once in each branch below; any branch that cannot assign
    // them returns first, so Java's definite assignment holds.
    final ReadableImage[] images;
    final DisplayableImage displayableImage;
    final Integer nContrasts;
    // In stand-alone mode this comes straight from the contrast panel; in plug-in mode it is
    // inverted from the time-point panel.
    final boolean contiguousContrasts;

    // sort input data
    if (this.imageDisplayer == null) {
      // get image(s) from the contrast selection panel
      displayableImage = null;

      // Any InvalidArgumentException from the contrast panel shows its message and ends the method
      // before the ROI file is looked at.
      try {
        // propagateROIs passes true here, while calculate passes false.
        images = this.contrastSelectionPanel.getInputImages(true);
        // Used as the time point count for the RoiPropagator.
        nContrasts = this.contrastSelectionPanel.getNContrasts();
        // Passed to the RoiPropagator to tell it how time points are laid out in the input.
        contiguousContrasts = this.contrastSelectionPanel.getContiguousContrasts();
      } catch (InvalidArgumentException e) {
        // The status names the missing step, while the error shows the panel's own message.
        this.showStatus("set input image(s)");
        this.showError(e.getMessage());
        return;
      }

    } else { // invoked from ImageViewer - get image from display frame
      // A null images array marks plug-in mode for the constructor choice and for the cleanup
      // after a failure.
      images = null;
      // Takes whatever image the viewer shows when the button is pressed.
      displayableImage = this.imageDisplayer.getDisplayableImage();
      // Nothing can be propagated without an image, so the method stops here.
      if (displayableImage == null) {
        this.showError("load an image in the display");
        return;
      }

      // In plug-in mode each frame of the displayed image is a time point.
      nContrasts = displayableImage.getNFrames();
      // Time points are stored as frames, so the panel's contiguous-slices flag is negated to give
      // contiguity of time points.
      contiguousContrasts = !this.timePointPanel.getContiguousSlices(); // time points are frames, so the
      // contiguity setting is inverted.
    }

    // check input ROI file
    RoiPropagator roiPropagator = null;
    // Not final: it is assigned inside the try block below.
    File inputROIFile;
    // Each of the three checked cases shows its own message and returns before any file is opened.
    try {
      // getFile reports an unset name with UnsetFileException and a missing file with
      // FileNotFoundException.
      inputROIFile = this.roiFileSelectionPanel.getFile();
      // A null result shows the same error as an unset file name.
      if (inputROIFile == null) {
        this.showError("set the name for the ROI file that contains the ROIs to propagate");
      }
    } catch (UnsetFileException e) {
      // An unset file name gets the same wording as a null file.
      this.showError("set the name for the ROI file that contains the ROIs to propagate");
      return;
    } catch (FileNotFoundException e) {
      // FileNotFoundException is caught before IOException, its superclass, so the more specific
      // message wins.
      this.showError("ROI file containing the ROIs to propagate not found");
      return;
    } catch (IOException e) {
      // Any other I/O failure shows its own message.
      this.showError("ROI file containing the ROIs to propagate: " + e.getMessage());
      return;
    }

    // read input ROIs
    final List<ROI> inputROIs;
    // The outer try catches opening and reading errors; the inner try-with-resources closes the
    // stream on every exit, including the early return for an empty file.
    try {
      try (FileInputStream roiInputStream = new FileInputStream(inputROIFile)) {
        // getROIs parses every ROI in the stream into a list.
        inputROIs = ROI.getROIs(roiInputStream);
        // Both a null and an empty list count as a file with no ROIs.
        if (inputROIs == null || inputROIs.size() == 0) {
          this.showError("marker ROI file contains no ROIs");
          return;
        }
      }
    } catch (FileNotFoundException e) {
      // Here a missing file is only found when the stream is opened.
      this.showError("could not read input ROIs from " + inputROIFile +
                         ": file not found");
      return;
    } catch (IOException e) {
      this.showError("could not read input ROIs from " + inputROIFile +
                         ": " + e.getMessage());
      return;
    }

    // make the RoiPropagator
    try {
      // Cursors turn busy before any worker is built; the finally block decides whether they are
      // turned back.
      this.busyCursors();
      // Read once and passed to both RoiPropagator constructors.
      final boolean periodic = this.periodicCheckBox.isSelected();
      // Stand-alone mode passes the image array and asks for an output ROI file; plug-in mode
      // passes the displayed image and the viewer, with no output file.
      if (images != null) {
        // chooseOutputROIFile runs while these arguments are evaluated, so cancelling its dialog
        // throws InvalidArgumentException("cancelled"). The catch below closes the images and
        // shows "cancelled" as an error.
        roiPropagator = new RoiPropagator(this,
                                          images,
                                          nContrasts,
                                          contiguousContrasts,
                                          inputROIs,
                                          this.chooseOutputROIFile(),
                                          this.getShapeCoeffs(),
                                          periodic,
                                          this.getTimeCoeffs(),
                                          null,
                                          false);
      } else { // invoked from ImageViewer
        // Plug-in construction; the viewer is passed so propagated ROIs can be displayed.
        roiPropagator = new RoiPropagator(this,
                                          displayableImage,
                                          inputROIs,
                                          this.imageDisplayer,
                                          nContrasts,
                                          contiguousContrasts,
                                          this.getShapeCoeffs(),
                                          periodic,
                                          this.getTimeCoeffs(),
                                          null);
      }
      // Calls the override below, which disables the Propagate and Calculate buttons while the
      // worker runs; it does not call the superclass version.
      this.setEnabled(false);
      // The worker is registered with the frame before it starts.
      this.addActionWorker(roiPropagator);
      // The status is set before execute, so it shows as soon as the worker is started.
      this.showStatus("ROI propagation started ...");
      // execute starts the worker in the background and returns at once.
      roiPropagator.execute();
    } catch (Throwable e) {
      // release the images
      if (images != null) {
        // Only stand-alone images are closed here; a displayed image belongs to the viewer. Errors
        // while closing are ignored so every image gets a close attempt.
        for (ReadableImage image : images) {
          try {
            // Each close has its own try, so a failing image does not stop the others from
            // closing.
            image.close();
          } catch (InvalidImageException | IOException e2) {
            // got an error closing the file: nothing we can do about this.
          }
        }
      }
      // An AlreadyProcessedException ends the method with no error dialog, after the images are
      // closed.
      if (e instanceof AlreadyProcessedException)
        return;
      // Any other failure, including the cancelled output file dialog, shows its message.
      this.showError(e.getMessage());
      // Ends the method after the error; the finally block still runs.
      return;
    } finally {
      // Cursors go back to ready in stand-alone mode, or when no propagator was built; in plug-in
      // mode with a running propagator this method leaves them busy.
      if (this.imageDisplayer == null || roiPropagator == null) this.readyCursors();
    }

  } // end of propagateROIs()


  /**
   * Called when the Calculate button is pressed.
   */
  final void calculate() {
    // Kept outside the try so the finally block can tell whether a worker was built.
    ROIPropagateWorker worker = null;
    // Stays null in plug-in mode, which later chooses the plug-in worker constructor.
    ReadableImage[] images = null;

    // Each checked failure below shows a message and returns; cancelling the file dialog only sets
    // the status.
    try {
      // Turned back to ready by the finally block under the same rule as in propagateROIs.
      this.busyCursors();
      // The calculation is taken first so a problem with it stops the method before any ROIs are
      // sorted.
      ROICalculation calculation = this.calculationPanel.getCalculation();

      // work out slice interleaving
      if (this.imageDisplayer != null) {
        // Plug-in mode reads the ROIs already attached to the viewer, not a file.
        DisplayableImage displayableImage = this.imageDisplayer.getDisplayableImage();
        // Without an image there is nothing to calculate on.
        if (displayableImage == null) {
          this.showError("no image is loaded");
          return;
        }
        // Frames are time points; the slice count gives the number of slice locations.
        int nTimePoints = displayableImage.getNFrames();
        // Kept only while the image has more than one frame.
        int nSlices = displayableImage.getNSlices();
        // A single-frame stack treats its slices as time points, for example 1 frame and 20 slices
        // gives 20 time points at 1 slice location.
        if (nTimePoints == 1) { // single frame: treat the slices as time points
          nTimePoints = displayableImage.getNSlices();
          nSlices = 1;
        }
        // Same inversion as in propagateROIs: non-contiguous slices mean interleaved time points.
        boolean interleaved = !this.timePointPanel.getContiguousSlices();

        // The viewer must also implement CanAddROIToFrame for its ROIs to be read here.
        List<ROI> rois = ((CanAddROIToFrame)this.imageDisplayer).getROIs();
        // A viewer with no ROIs cannot supply propagated ones.
        if (rois == null || rois.size() == 0) {
          this.showError("image has no ROIs");
          return;
        }
        // sortROIs arranges the flat list as [slice][time point][ROI]; a null result is reported
        // as ROIs not yet propagated.
        this.propagatedROIs = RoiPropagator.sortROIs(rois, nTimePoints, nSlices, interleaved, null);
        // A null array ends the method with an error before any worker is built.
        if (this.propagatedROIs == null) {
          this.showError("ROIs have not yet been propagated");
          return;
        } else { // check integrity of propagatedROIs array, e.g. have correct data dimensions
          // Each slice is checked to have at least one time point, a non-null row for each time
          // point, and the same ROI count in every row as in row 0.
          for (int z = 0; z < nSlices; z++) {
            // Number of time points that sortROIs gave this slice.
            int n = this.propagatedROIs[z].length;
            // A slice with no time points has no ROIs to check.
            if (n == 0) {
              this.showError("image has no ROIs");
              return;
            }
            // The ROI count of time point 0 becomes the count every other time point of this slice
            // must match.
            int r = this.propagatedROIs[z][0].length;
            // Walks every time point of this slice, row 0 included.
            for (int t = 0; t < n; t++) {
              // A null row means that time point has no ROIs at all.
              if (this.propagatedROIs[z][t] == null) {
                this.showError("slice " + (z + 1) + ", time point " + (t + 1) +
                                   " does not have the correct number of ROIs (" + r + "), it has none");
                return;
              }
              // A row of a different length means that time point has a different number of ROIs
              // from time point 0.
              if (this.propagatedROIs[z][t].length != r) {
                this.showError("slice " + (z + 1) + ", time point " + (t + 1) +
                                   " does not have the correct number of ROIs (" + r +
                                   "), it has " + this.propagatedROIs[z][t].length);
                return;
              }
              // Each ROI must be present before its slice index is set.
              for (int i = 0; i < r; i++) {
                // The message reports i + 1 as the count found at the first null entry.
                if (this.propagatedROIs[z][t][i] == null) {
                  this.showError("time point " + (t + 1) + " does not have the correct number of ROIs (" + r +
                                     "), it has " + Integer.toString(i + 1));
                  return;
                }
                // Each ROI's slice index is set from its position. Interleaved uses z * n + t, for
                // example n = 10, z = 1, t = 3 gives 13; otherwise t * nSlices + z, for example
                // nSlices = 3, t = 3, z = 1 gives 10.
                if (interleaved)
                  this.propagatedROIs[z][t][i].setSlice(z * n + t);
                else
                  this.propagatedROIs[z][t][i].setSlice(t * nSlices + z);
              }
            }
          }
        }
      } else { // stand-alone: the images come from the input panel, the ROIs from the propagated ROI file
        // Stand-alone mode reopens the input images from the contrast panel, here with false.
        images = this.contrastSelectionPanel.getInputImages(false);
        // In stand-alone mode the contrast count is the time point count.
        int nTimePoints = this.contrastSelectionPanel.getNContrasts();
        // The panel supplies the number of slice locations.
        int nSlices = this.contrastSelectionPanel.getNSliceLocations();
        // One contrast with several slices is treated as time points along z, for example 1
        // contrast and 12 slices gives 12 time points and 1 slice.
        if ((nTimePoints == 1) && (nSlices > 1)) { // time points along z, as propagateROIs() takes them
          // Swaps the slices into the time point count.
          nTimePoints = nSlices;
          nSlices = 1;
        }
        // The ROIs come from a file the user picks; the contrast panel's contiguity flag is passed
        // unchanged as the sortROIs layout flag.
        this.propagatedROIs = RoiPropagator.sortROIs(this.loadPropagatedROIs(), nTimePoints, nSlices,
                                                     this.contrastSelectionPanel.getContiguousContrasts(), null);
      }

      // The image array decides the constructor: stand-alone passes the images, plug-in passes the
      // viewer.
      if (images != null)
        worker = new ROIPropagateWorker(images, this, this.propagatedROIs, calculation);
      else
        worker = new ROIPropagateWorker(this,
                                        this.propagatedROIs,
                                        calculation,
                                        this.imageDisplayer);
      // Disables the buttons through the override below, the same as before propagation.
      this.setEnabled(false);
      // Registered before execute, as in propagateROIs.
      this.addActionWorker(worker);
      // Shown before the worker starts so the user sees it at once.
      this.showStatus("ROI calculation started ...");
      // execute starts the worker in the background and returns at once.
      worker.execute();
    } catch (InvalidArgumentException e) {
      // The message may come from the calculation panel, the contrast panel or the propagated file
      // loader.
      this.showError(e.getMessage());
      return;
    } catch (InvalidImageException e) {
      // Image errors show their own message.
      this.showError(e.getMessage());
      return;
    } catch (ROIException e) {
      // ROI errors show their own message.
      this.showError(e.getMessage());
      return;
    } catch (CancelledException ce) {
      // CancelledException, thrown when the propagated ROI file dialog is cancelled, is treated as
      // a normal stop and only sets the status.
      this.showStatus("cancelled");
      return;
    } finally {
      // Same rule as in propagateROIs: plug-in mode with a running worker leaves the cursors busy.
      if (this.imageDisplayer == null || worker == null) this.readyCursors();
    }

  } // end of calculate()


  /**
   * Queries for the output ROI file to write the propagated ROIs to.
   *
   * @return the name of the ROI file to save the propagated ROIs to, or null for no save.
   * @throws InvalidArgumentException if the dialog was cancelled.
   */
  private String chooseOutputROIFile()
      throws InvalidArgumentException {

    // Plug-in mode shows no dialog and returns null, which means no save.
    String outputROIFileName = null;
    // Only stand-alone mode asks for a file.
    if (this.imageDisplayer == null) {

      // Passes true here, while loadPropagatedROIs passes false and the last output name.
      final ROIFileChooser chooser = new ROIFileChooser(true, null);
      // Any result other than APPROVE_OPTION, such as cancel or closing the dialog, counts as
      // cancelled.
      if (chooser.showDialog(this, "Select Output ROI File") ==
          JFileChooser.APPROVE_OPTION) {
        // The path is taken from the file the user approved.
        outputROIFileName = chooser.getSelectedFile().getPath();
      } else {
        // Thrown rather than returning null, because null already means no save.
        throw new InvalidArgumentException("cancelled");
      }
    }
    // Saved in the field so loadPropagatedROIs can offer it as the default; in plug-in mode this
    // clears the field to null.
    this.outputROIFileName = outputROIFileName;
    // The same name is returned to the RoiPropagator constructor.
    return outputROIFileName;
  }

  /**
   * Queries for the file containing the propagated ROIs.
   *
   * @return A List of the loaded ROIs.
   * @throws CancelledException       if the dialog was cancelled.
   * @throws InvalidArgumentException if there was some problem with the selected propagated ROI file.
   */
  private List<ROI> loadPropagatedROIs()
      throws CancelledException, InvalidArgumentException {

    // Stays null only on paths that throw, so a normal return always gives a non-empty list.
    List<ROI> rois = null;
    // The file chosen in the last stand-alone propagation is preselected, so propagate followed by
    // calculate needs no browsing.
    final ROIFileChooser chooser = new ROIFileChooser(false, this.outputROIFileName); // set last selected file as default
    // Any result other than APPROVE_OPTION goes to the CancelledException at the end.
    if (chooser.showDialog(this, "Select propagated ROI File") == JFileChooser.APPROVE_OPTION) {
      // The path the user approved is used to open the file.
      String propagatedROIFileName = chooser.getSelectedFile().getPath();

      // read input ROIs
      try {
        // try-with-resources closes the stream before any exception here, including the empty-file
        // one, leaves the block.
        try (FileInputStream roiInputStream = new FileInputStream(propagatedROIFileName)) {
          // The file is parsed into a list of ROIs.
          rois = ROI.getROIs(roiInputStream);
          // A null or empty list is rejected so calculate never sorts an empty list.
          if (rois == null || rois.size() == 0)
            throw new InvalidArgumentException("propagated ROI file contains no ROIs");
        }
      } catch (FileNotFoundException e) {
        // Reading errors are turned into InvalidArgumentException, which calculate shows as an
        // error.
        throw new InvalidArgumentException("could not read propagated ROIs from " + propagatedROIFileName +
                                               ": file not found");
      } catch (IOException e) {
        // Any other I/O error shows its own message.
        throw new InvalidArgumentException("could not read propagated ROIs from " + propagatedROIFileName +
                                               ": " + e.getMessage());
      }
    } else {
      // A cancelled dialog throws CancelledException, which calculate shows only as status.
      throw new CancelledException("cancelled");
    }

    // Always non-empty here, since every other path throws.
    return rois;

  } // end of loadPropagatedROIs()


  /**
   * Enables or disables some elements of this Frame.
   *
   * @param enabled true to enable them, false to disable them.
   */
  @Override
  public void setEnabled(boolean enabled) {
    // The contrast panel exists only in stand-alone mode, hence the null test.
    if (this.contrastSelectionPanel != null) this.contrastSelectionPanel.setEnabled(enabled);
    // Only the buttons are toggled; the coefficient controls stay usable while a worker runs.
    this.propagateButton.setEnabled(enabled);
    // Both action buttons change together, so neither action can start while the other runs.
    this.calculateButton.setEnabled(enabled);
    // Only plug-in mode has a viewer whose slice control is set here.
    if (this.imageDisplayer != null) {
      // When disabling, the viewer's slice control follows the save-to-disk button; when enabling,
      // it is set to false.
      if (!enabled)
        this.imageDisplayer.setSliceEnabled(this.saveToDiskButton.isSelected());
      else
        this.imageDisplayer.setSliceEnabled(false);
    }
  } // end of setEnabled()


  /**
   * Gets the number of shape coefficients.
   *
   * @return The number if they have been set manually, or null if not.
   */
  Integer getShapeCoeffs() {
    // Null tells the propagator to work out the shape coefficient count from the input ROI, as the
    // tooltip says.
    if (this.setShapeCoeffsCheckBox.isSelected())
      return (Integer)this.shapeCoeffsSpinner.getValue();
    else
      return null;
  }

  /**
   * Gets the number of time coefficients.
   *
   * @return The number if they have been set manually, or null if not.
   */
  Integer getTimeCoeffs() {
    // Null means the time coefficient count is left to the propagator, which the tooltip says
    // equals the number of time points.
    if (this.setTimeCoeffsCheckBox.isSelected())
      return (Integer)this.timeCoeffsSpinner.getValue();
    else
      return null;
  }

  /**
   * Stops all the ROI calculations.
   */
  public void stopCalculations() {

    // Workers are stopped first, then quitMe from the superclass is set.
    super.stopActionWorkers();
    // quitMe is a superclass flag set after the workers are stopped.
    this.quitMe = true;
    // Clears the status line with an empty message.
    this.showStatus("");

  } // end of stopCalculations()


  /**
   * Restores every setting of this frame and its calculation panel to the constants, without
   * saving them.
   */
  @Override
  public void setDefaults() {

    // The superclass defaults are restored before this frame's own controls.
    super.setDefaults();

    // setSelected fires no ActionEvent, so the controls that the check boxes' listeners set are
    // set here.
    this.setShapeCoeffsCheckBox.setSelected(DEFAULT_SET_SHAPE_COEFFS);
    // The spinner and label follow the check box, as in the constructor.
    this.shapeCoeffsSpinner.setEnabled(DEFAULT_SET_SHAPE_COEFFS);
    // The label is disabled together with its spinner.
    this.shapeCoeffsLabel.setEnabled(DEFAULT_SET_SHAPE_COEFFS);
    // Resets to 32.
    this.shapeCoeffsSpinner.setValue(DEFAULT_N_SHAPE_COEFFS);
    // Time settings are reset in the same way as the shape settings.
    this.setTimeCoeffsCheckBox.setSelected(DEFAULT_SET_TIME_COEFFS);
    // The time spinner follows its check box.
    this.timeCoeffsSpinner.setEnabled(DEFAULT_SET_TIME_COEFFS);
    // The time label follows its check box.
    this.timeCoeffsLabel.setEnabled(DEFAULT_SET_TIME_COEFFS);
    // Periodic is cleared, so the next line sets the non-periodic maximum of 12, the same as the
    // constructor uses when not periodic.
    this.periodicCheckBox.setSelected(false);
    // The value 5 fits under the maximum of 12 set next.
    this.timeCoeffsSpinner.setValue(DEFAULT_N_TIME_COEFFS);
    ((SpinnerNumberModel)this.timeCoeffsSpinner.getModel()).setMaximum(12);

    // The calculation panel resets its own settings.
    this.calculationPanel.setDefaults();

    // Confirms the reset on the status line.
    this.showStatus("defaults set");
  }


  /**
   * Writes this frame's settings into the given node, which the calculation panel also writes to.
   */
  @Override
  public void savePreferences(Preferences prefs)
      throws InvalidArgumentException {

    // The superclass settings are saved first, then this frame's own.
    super.savePreferences(prefs);
    // The check box state is always saved.
    prefs.putBoolean(SET_SHAPE_COEFFS_KEY, this.setShapeCoeffsCheckBox.isSelected());
    // The count is written only when the check box is selected, so getShapeCoeffs is non-null
    // there and the Integer unboxes.
    if (this.setShapeCoeffsCheckBox.isSelected())
      prefs.putInt(N_SHAPE_COEFFS_KEY, this.getShapeCoeffs());
    // The periodic flag is always saved, so the next construction picks the matching spinner
    // range.
    prefs.putBoolean(PERIODIC_KEY, this.periodicCheckBox.isSelected());
    // The time check box state is always saved.
    prefs.putBoolean(SET_TIME_COEFFS_KEY, this.setTimeCoeffsCheckBox.isSelected());
    // Same guard as for shape coefficients, so the non-null Integer unboxes.
    if (this.setTimeCoeffsCheckBox.isSelected())
      prefs.putInt(N_TIME_COEFFS_KEY, this.getTimeCoeffs());
    // Written to the same node as the coefficient settings.
    this.calculationPanel.savePreferences(prefs);

    // Confirms the save on the status line.
    this.showStatus("settings saved");

  } // savePreferences()


  /**
   * Hiding can also clear the file choices, depending on a global preference.
   */
  @Override
  public void setVisible(boolean show) {

    // The superclass shows or hides first, so isVisible reports the new state.
    super.setVisible(show);
    // Clears only when hiding, the frame is really hidden and the global clear-on-close preference
    // is set.
    if (!show && !this.isVisible() && Util.getPreferredClearInputFieldOnToolClose()) {
      // clear the contrast and ROI file selections
      if (this.contrastSelectionPanel != null) this.contrastSelectionPanel.clearFiles();
      // The ROI file panel exists in both modes, so it is always cleared; the contrast panel only
      // in stand-alone mode.
      this.roiFileSelectionPanel.setFile((File)null);
    }
  }


  /**
   * Every status message of this frame gets the same prefix.
   */
  @Override
  public synchronized void showStatus(final String text) {

    // For example, showStatus("cancelled") shows "ROI Propagate: cancelled".
    this.statusText.setText("ROI Propagate: " + text);
  }

} // end of class ROIPropagationFrame
