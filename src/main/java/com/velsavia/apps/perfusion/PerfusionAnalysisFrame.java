/*
 * Builds and runs the settings window for a perfusion analysis of dynamic image series, with
 * modality, echo time, relaxivity, haematocrit, SVD threshold, contrast arrival, analysis end and
 * arterial input function controls. The constructor fills the fields from user preferences, lays
 * out the panels and registers listeners. Each getter parses one text field, reports a bad value
 * in the status line and throws InvalidArgumentException. doIt collects the validated values,
 * checks the timing against the steady states and hands everything to a PerfusionWorker.
 * getAnalysisSettings and applySettings turn the form into a preset and back, and savePreferences
 * stores it. The arrival and end fields hold seconds or scan numbers, depending on the units
 * chosen in arrivalTimePanel.
 */
package com.velsavia.apps.perfusion;

import com.velsavia.dicom.Modality;
import com.velsavia.dynamic.AbstractDynamicFrame;
import com.velsavia.imagedisplay.ImageViewer;
import com.velsavia.preset.Preset;
import com.velsavia.preset.PresetHost;
import com.velsavia.preset.PresetMenu;
import com.velsavia.util.FrameUtils;
import com.velsavia.util.GridBagConstrainer;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.InvalidComponentStateException;
import com.velsavia.util.LocaleIndependentFormats;
import com.velsavia.util.Util;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Toolkit;
import java.io.File;
import java.util.LinkedList;
import java.util.prefs.Preferences;

import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.TitledBorder;

/**
 * The Perfusion Frame.
 */
public class PerfusionAnalysisFrame extends AbstractDynamicFrame implements PresetHost {
  /**
   * Window title used by the one- and two-argument constructors; extension classes pass their own
   * title to the three-argument constructor.
   */
  private static final String APP_TITLE = "Perfusion Analysis";

  /**
   * Preferences path used by the shorter constructors, and the value getPresetsNodeName returns
   * whatever node the constructor was given.
   */
  static final String PREFS_NODE = "/com/velsavia/apps/perfusion";
  /**
   * Echo time key. The constructor reads this key and the keys below it; savePreferences writes TE
   * and both relaxivities only while the MRI button is selected.
   */
  static final String SCAN_TE_KEY = "scanTE";

  final static String ARTERIAL_RELAXIVITY_KEY = "arterialRelaxivity";
  final static String TISSUE_RELAXIVITY_KEY = "tissueRelaxivity";
  final static String ARTERIAL_HAEMATOCRIT_KEY = "arterialHaematocrit";
  final static String TISSUE_HAEMATOCRIT_KEY = "tissueHaematocrit";
  /**
   * The spinner holds whole percentages, but the value is stored with putFloat, so the constructor
   * reads it with getFloat and rounds it back to an int.
   */
  final static String SVD_THRESHOLD_KEY = "svdThresholdPercent";
  /**
   * Stores the number exactly as typed, seconds or scan number; savePreferences writes the unit
   * choice separately under the arrivalTimeUnits key.
   */
  static final String CONTRAST_ARRIVAL_KEY = "contrastArrivalTimeOrScan";
  /**
   * savePreferences removes this entry when the end field is blank. On load a missing entry falls
   * back to -1, and any value not above zero leaves the field empty.
   */
  static final String ANALYSIS_END_KEY = "analysisEndTimeOrScan";

  /**
   * Used when no modality is stored or the stored text fails Modality.parse, and by setDefaults to
   * choose which button to click.
   */
  static final Modality DEFAULT_MODALITY = Modality.MAGNETIC_RESONANCE;
  final static float DEFAULT_SCAN_TE = 60.0f;
  final static float DEFAULT_ARTERIAL_RELAXIVITY = 1.0f;
  final static float DEFAULT_TISSUE_RELAXIVITY = 1.0f;
  /**
   * Both haematocrit defaults lie inside the range [0, 1) that the haematocrit getters accept.
   */
  final static float DEFAULT_ARTERIAL_HAEMATOCRIT = 0.45f;
  final static float DEFAULT_TISSUE_HAEMATOCRIT = 0.45f;
  /**
   * Same value as DEFAULT_SVD_PERCENT; setDefaults uses this int form so the spinner keeps holding
   * an Integer.
   */
  final static int DEFAULT_SVD_PERCENT_INT = 20;
  /**
   * Seconds or scan number, following the chosen units. It equals the literal 2.0f fallback the
   * constructor uses when reading preferences.
   */
  final static float DEFAULT_CONTRAST_ARRIVAL = 2.0f;
  final static float DEFAULT_ANALYSIS_END = -1;  // no default end time

  // general GUI settings
  private static final String TIME_UNITS_LABEL = "seconds";
  /**
   * A blank end field means no end limit: getAnalysisEndTime returns null and doIt skips the
   * end-time check.
   */
  private static final String EMPTY_TEXT = "";
  private static final String CONTRAST_ARRIVAL_LABEL = "Time of contrast arrival";
  private static final String SCAN_AT_CONTRAST_LABEL = "Scan number at contrast arrival";
  private static final String ANALYSIS_END_LABEL = "Analysis end time";
  private static final String ANALYSIS_END_SCAN_LABEL = "Analysis end scan number";

  /**
   * Starting value of the SVD spinner, and also the default passed to TissueLagPanel.
   */
  final static int DEFAULT_SVD_PERCENT = 20;

  // widgets
  private final PresetMenu<AnalysisOptions> menuBarPanel;      // the presets menu for the menu bar
  /**
   * Null when the frame is a DCEMRIFrame, so every read here checks for null first; with no
   * buttons, modality-dependent code takes the non-CT path.
   */
  final JRadioButton mriButton;               // modality is MRI
  private final JRadioButton ctButton;        // modality is CT
  private final JTextField scanTeField = new JTextField();
  /**
   * Created only for a DCEMRIFrame and null otherwise, so that the final field is definitely
   * assigned on both constructor branches.
   */
  protected final ImageTypePanel roiPanel;

  protected JPanel arterialPanel = new JPanel();   // panel for specifying relaxivities
  protected JPanel scanTePanel = new JPanel();     // panel for specifying echo time
  protected JLabel arterialRelaxivityLabel = new JLabel("Arterial relaxivity:");
  protected JLabel tissueRelaxivityLabel = new JLabel("Tissue relaxivity:");
  protected JLabel arterialHaematocritLabel = new JLabel("Arterial haematocrit:");
  private JTextField arterialRelaxivityField = new JTextField();
  protected JTextField tissueRelaxivityField = new JTextField();
  protected JTextField arterialHaematocritField = new JTextField();
  private JTextField tissueHaematocritField = new JTextField();
  protected JPanel arterialHaematocritPanel = new JPanel();
  protected JPanel tissueHaematocritPanel = new JPanel();
  /**
   * Integer model from 1 to 100 in steps of 1, so getValue yields an Integer.
   * getSvdThresholdPercent relies on this when it casts.
   */
  private JSpinner svdThresholdSpinner = new JSpinner(new SpinnerNumberModel(DEFAULT_SVD_PERCENT, 1, 100, 1));
  protected JPanel svdPanel = new JPanel();

  /**
   * The units chosen here decide how the arrival and end fields are read and converted, and which
   * x axis the roaming graph uses.
   */
  final ContrastArrivalPanel arrivalTimePanel; // chooses the units of the arrival time
  final JTextField arrivalTimeField = new JTextField();
  final JLabel arrivalTimeLabel = new JLabel();
  final JLabel arrivalTimeUnitsLabel = new JLabel();

  /**
   * May be left blank, which means no analysis end limit.
   */
  final JTextField analysisEndField = new JTextField();
  final JLabel analysisEndLabel = new JLabel();
  final JLabel analysisEndUnitsLabel = new JLabel();
  /**
   * Supplies the tissue lag for presets and for the worker; setDefaults resets it and
   * savePreferences stores it.
   */
  protected final TissueLagPanel svdSettingsPanel;
  /**
   * Supplies the AIF mode, ROI and file paths, pixel counts and output flags; it is built against
   * the fixed presets node.
   */
  protected final AifSelectionPanel aifSelectionPanel;          // panel for choosing arterial input function

  /**
   * Constructor.  Sets up the frame.
   */
  public PerfusionAnalysisFrame() {
    // With no viewer, the frame is centred on the screen when it is first shown.
    this((ImageViewer) null, APP_TITLE, PREFS_NODE);
  }

  /**
   * Constructor.  Sets up the frame.
   *
   * @param imageViewer the {@code ImageViewer} to use for display, or {@code null} if not required.
   */
  public PerfusionAnalysisFrame(ImageViewer imageViewer) {
    this(imageViewer, APP_TITLE, PREFS_NODE);
  }

  /**
   * Constructor for use by extension classes.
   * Sets up the frame.
   *
   * @param imageViewer the {@code ImageViewer} to use for display, or {@code null} if not required.
   * @param windowTitle the window title.
   * @param prefsNode   the preferences node.
   */
  public PerfusionAnalysisFrame(ImageViewer imageViewer,
                                String windowTitle,
                                String prefsNode) {
    // do the basic layout of the tool
    super(imageViewer,
          windowTitle,
          PerfusionIcons.getIcons(),
          prefsNode);

    // menu bar
    menuBarPanel = this.getPresetMenu();
    // getPresetMenu builds a new menu on each call, so the constructor keeps the one instance it
    // adds to the menu bar.
    this.getJMenuBar().add(this.menuBarPanel);

    // get user preferences, set defaults
    Preferences prefs = Preferences.userRoot().node(prefsNode);

    Modality defaultModality = DEFAULT_MODALITY;
    // Stored as the Modality's string form; savePreferences writes it with the same toString, so a
    // saved value should parse back.
    String defaultModalityStr = prefs.get("modality", DEFAULT_MODALITY.toString());
    Modality modality;
    try {
      // Unreadable stored text falls back to the default modality rather than stopping
      // construction.
      modality = Modality.parse(defaultModalityStr);
    } catch (InvalidArgumentException ex) {
      modality = DEFAULT_MODALITY;
    }
    // Float.toString gives, for example, "60.0" for the 60 ms default. The later setters use fixed
    // decimal formats instead.
    scanTeField.setText(Float.toString(prefs.getFloat(SCAN_TE_KEY, DEFAULT_SCAN_TE)));
    scanTeField.setToolTipText("Enter the scan TE in milliseconds");
    arterialRelaxivityField.setText(Float.toString(prefs.getFloat(ARTERIAL_RELAXIVITY_KEY, DEFAULT_ARTERIAL_RELAXIVITY)));
    tissueRelaxivityField.setText(Float.toString(prefs.getFloat(TISSUE_RELAXIVITY_KEY, DEFAULT_TISSUE_RELAXIVITY)));
    arterialHaematocritField.setText(Float.toString(prefs.getFloat(ARTERIAL_HAEMATOCRIT_KEY, DEFAULT_ARTERIAL_HAEMATOCRIT)));
    tissueHaematocritField.setText(Float.toString(prefs.getFloat(TISSUE_HAEMATOCRIT_KEY, DEFAULT_TISSUE_HAEMATOCRIT)));
    // the threshold is saved as a float
    svdThresholdSpinner.setValue(Math.round(prefs.getFloat(SVD_THRESHOLD_KEY, DEFAULT_SVD_PERCENT)));
    // The raw stored number goes into the field unchanged; how it is read depends on the units
    // ContrastArrivalPanel restores.
    float contrastArrivalTimeOrScanNumber = prefs.getFloat(CONTRAST_ARRIVAL_KEY, 2.0f);
    arrivalTimeField.setText(Float.toString(contrastArrivalTimeOrScanNumber));

    // -1 is a sentinel for no end time. Only a stored value above zero is shown; otherwise the
    // field stays blank.
    float analysisEndTimeOrScan = prefs.getFloat(ANALYSIS_END_KEY, -1.0f);
    if (analysisEndTimeOrScan > 0)
      analysisEndField.setText(Float.toString(analysisEndTimeOrScan));
    else
      analysisEndField.setText(EMPTY_TEXT);  // no default

    // tool tips
    arterialRelaxivityField.setToolTipText("<html>Enter the molar relaxivity in <b>large vessels</b>");
    tissueRelaxivityField.setToolTipText("<html>Enter the molar relaxivity in the <b>capillary bed</b>");
    arterialHaematocritField.setToolTipText("<html>Enter the haematocrit in <b>large vessels</b>");
    tissueHaematocritField.setToolTipText("<html>Enter the haematocrit in the <b>capillary bed</b>");
    this.svdThresholdSpinner.setToolTipText("<html>Enter the threshold for singular value decomposition<br>as a percentage of the maximum singular value");

    // set up the SVD tissue lag chooser
    this.svdSettingsPanel = new TissueLagPanel(prefs, DEFAULT_SVD_PERCENT);

    // set up the contrast arrival time units option
    this.arrivalTimePanel = new ContrastArrivalPanel(this, prefsNode);

    // set up the modality buttons
    if (this instanceof DCEMRIFrame) {
      this.mriButton = null;
      this.ctButton = null;
      this.roiPanel = new ImageTypePanel(this, prefsNode);
      // Each branch assigns the AIF panel; on this branch no modality click follows.
      this.aifSelectionPanel = new AifSelectionPanel(this, this.getPresetsNodeName());
    } else {
      this.mriButton = new JRadioButton("MRI");
      this.ctButton = new JRadioButton("X-ray CT");
      // set up tool tips
      this.mriButton.setToolTipText("<html>Select if this is a T<sub>2</sub>- or T<sub>2</sub><sup>*</sup>-weighted <b>MRI</b> scan");
      this.ctButton.setToolTipText("<html>Select if this is an x-ray <b>CT</b> scan");
      // group the radio buttons
      ButtonGroup phaseGroup = new ButtonGroup();
      phaseGroup.add(this.mriButton);
      phaseGroup.add(this.ctButton);
      // One listener instance is shared by both buttons, so switching modality in either direction
      // notifies it.
      BrainFinderToggleListener brainFinderToggleListener = new BrainFinderToggleListener(this);
      this.mriButton.addActionListener(brainFinderToggleListener);
      this.ctButton.addActionListener(brainFinderToggleListener);

      // Assigned before the doClick below. doClick fires the action listeners at once, on this
      // thread, so they can already see this panel.
      this.aifSelectionPanel = new AifSelectionPanel(this, this.getPresetsNodeName());
      // doClick, not setSelected, so the listeners run just as they would for a user click.
      if (modality == Modality.COMPUTED_TOMOGRAPHY) {
        this.ctButton.doClick();  // sets modality to CT
      } else {
        this.mriButton.doClick(); // sets modality to MRI
      }
      this.roiPanel = null;
    }

    this.outputImageSelectionPanel.setToolTipText("Set the base name for the output images");
    this.outputImageSelectionPanel.setFileLabel("Output base name: ");

    this.doItButton.setText("Apply");
    this.doItButton.setToolTipText("Analyse perfusion");
    this.doneButton.setToolTipText("Finish with Image Perfusion");

    // update the AIF selection panel for MR or CT
    this.aifSelectionPanel.updateForSequence(this.getSequenceType());

    // make the modality panel - not needed for the DCE-MRI frame
    JPanel modalityPanel = null;
    // Without the modality panel, row 0 of dynamicModelPanel stays empty, and the scan TE panel in
    // row 1 becomes the first visible row.
    if (!(this instanceof DCEMRIFrame)) {
      modalityPanel = new JPanel();
      modalityPanel.setLayout(new GridBagLayout());
      GridBagConstrainer.constrain(modalityPanel,
                                   new JLabel("Modality:"),
                                   0, 0,
                                   1, 1,
                                   GridBagConstraints.NONE,
                                   GridBagConstraints.WEST,
                                   0.0, 0.0,
                                   0, 0, 0, 4);
      GridBagConstrainer.constrain(modalityPanel,
                                   this.mriButton,
                                   1, 0,
                                   1, 1,
                                   GridBagConstraints.NONE,
                                   GridBagConstraints.WEST,
                                   0.0, 0.0,
                                   0, 0, 0, 0);

      GridBagConstrainer.constrain(modalityPanel,
                                   this.ctButton,
                                   2, 0,
                                   1, 1,
                                   GridBagConstraints.NONE,
                                   GridBagConstraints.WEST,
                                   0.0, 0.0,
                                   0, 0, 0, 0);
      // An empty panel with weightx 1.0 takes up the spare width, so the label and buttons stay
      // packed to the left. Each row panel below repeats this filler pattern.
      GridBagConstrainer.constrain(modalityPanel,
                                   new JPanel(),   // skip
                                   3, 0,
                                   1, 1,
                                   GridBagConstraints.HORIZONTAL,
                                   GridBagConstraints.WEST,
                                   1.0, 0.0,
                                   0, 0, 0, 0);
    }

    // make the scan TE panel
    this.scanTePanel.setLayout(new GridBagLayout());
    GridBagConstrainer.constrain(this.scanTePanel,
                                 new JLabel("Scan TE:"),
                                 0, 0, // gridx, gridy
                                 1, 1, // gridwidth, gridheight
                                 GridBagConstraints.NONE,
                                 GridBagConstraints.WEST,
                                 0.0, 0.0,   // extra space
                                 0, 0, 0, 4);
    // weightx 0.5 lets the text field grow, while the unit label to its right stays at its
    // preferred width.
    GridBagConstrainer.constrain(this.scanTePanel,
                                 this.scanTeField,
                                 1, 0,
                                 1, 1,
                                 GridBagConstraints.HORIZONTAL,
                                 GridBagConstraints.WEST,
                                 0.5, 0.0,
                                 0, 0, 0, 4);
    GridBagConstrainer.constrain(this.scanTePanel,
                                 new JLabel("milliseconds"),
                                 2, 0,
                                 1, 1,
                                 GridBagConstraints.NONE,
                                 GridBagConstraints.WEST,
                                 0.0, 0.0,
                                 0, 0, 0, 0);
    GridBagConstrainer.constrain(this.scanTePanel,
                                 new JPanel(),   // skip
                                 3, 0,
                                 1, 1,
                                 GridBagConstraints.HORIZONTAL,
                                 GridBagConstraints.WEST,
                                 1.0, 0.0,
                                 0, 0, 0, 0);

    // make the arterial haematocrit panel
    this.arterialHaematocritPanel.setLayout(new GridBagLayout());
    GridBagConstrainer.constrain(this.arterialHaematocritPanel,
                                 new JLabel("Arterial haematocrit:"),
                                 0, 0, // gridx, gridy
                                 1, 1, // gridwidth, gridheight
                                 GridBagConstraints.NONE,
                                 GridBagConstraints.WEST,
                                 0.0, 0.0,   // extra space
                                 0, 0, 0, 4);

    GridBagConstrainer.constrain(this.arterialHaematocritPanel,
                                 this.arterialHaematocritField,
                                 1, 0,
                                 1, 1,
                                 GridBagConstraints.HORIZONTAL,
                                 GridBagConstraints.WEST,
                                 0.5, 0.0,
                                 0, 0, 0, 4);

    // The filler spans two columns so this row lines up with the four-column rows around it.
    GridBagConstrainer.constrain(this.arterialHaematocritPanel,
                                 new JPanel(),   // skip
                                 2, 0,
                                 2, 1,
                                 GridBagConstraints.HORIZONTAL,
                                 GridBagConstraints.WEST,
                                 1.0, 0.0,
                                 0, 0, 0, 0);

    // make the tissue haematocrit panel
    this.tissueHaematocritPanel.setLayout(new GridBagLayout());
    GridBagConstrainer.constrain(this.tissueHaematocritPanel,
                                 new JLabel("Tissue haematocrit:"),
                                 0, 0, // gridx, gridy
                                 1, 1, // gridwidth, gridheight
                                 GridBagConstraints.NONE,
                                 GridBagConstraints.WEST,
                                 0.0, 0.0,   // extra space
                                 0, 0, 0, 4);
    GridBagConstrainer.constrain(this.tissueHaematocritPanel,
                                 this.tissueHaematocritField,
                                 1, 0,
                                 1, 1,
                                 GridBagConstraints.HORIZONTAL,
                                 GridBagConstraints.WEST,
                                 0.5, 0.0,
                                 0, 0, 0, 4);

    GridBagConstrainer.constrain(this.tissueHaematocritPanel,
                                 new JPanel(),   // skip
                                 2, 0,
                                 2, 1,
                                 GridBagConstraints.HORIZONTAL,
                                 GridBagConstraints.WEST,
                                 1.0, 0.0,
                                 0, 0, 0, 0);

    // make the SVD threshold panel
    this.svdPanel.setLayout(new GridBagLayout());
    GridBagConstrainer.constrain(this.svdPanel,
                                 new JLabel("SVD threshold:"),
                                 0, 0, // gridx, gridy
                                 1, 1, // gridwidth, gridheight
                                 GridBagConstraints.NONE,
                                 GridBagConstraints.WEST,
                                 0.0, 0.0,   // extra space
                                 0, 0, 0, 4);
    GridBagConstrainer.constrain(this.svdPanel,
                                 this.svdThresholdSpinner,
                                 1, 0, // gridx, gridy
                                 1, 1, // gridwidth, gridheight
                                 GridBagConstraints.NONE,
                                 GridBagConstraints.WEST,
                                 0.0, 0.0,   // extra space
                                 0, 0, 0, 4);

    GridBagConstrainer.constrain(this.svdPanel,
                                 new JLabel("% of maximum singular value"),
                                 2, 0,
                                 1, 1,
                                 GridBagConstraints.NONE,
                                 GridBagConstraints.WEST,
                                 0.0, 0.0,
                                 0, 0, 0, 0);

    GridBagConstrainer.constrain(this.svdPanel,
                                 new JPanel(),   // skip
                                 3, 0,
                                 1, 1,
                                 GridBagConstraints.HORIZONTAL,
                                 GridBagConstraints.WEST,
                                 1.0, 0.0,
                                 0, 0, 0, 0);

    // make the arterial and tissue relaxivity panel
    this.arterialPanel.setLayout(new GridBagLayout());
    GridBagConstrainer.constrain(this.arterialPanel,
                                 this.arterialRelaxivityLabel,
                                 0, 0, // gridx, gridy
                                 1, 1, // gridwidth, gridheight
                                 GridBagConstraints.NONE,
                                 GridBagConstraints.WEST,
                                 0.0, 0.0,   // extra space
                                 0, 0, 0, 4);
    GridBagConstrainer.constrain(this.arterialPanel,
                                 this.arterialRelaxivityField,
                                 1, 0, // gridx, gridy
                                 1, 1, // gridwidth, gridheight
                                 GridBagConstraints.HORIZONTAL,
                                 GridBagConstraints.WEST,
                                 0.5, 0.0,   // extra space
                                 0, 0, 0, 4);
    // The unit label for molar relaxivity, per litre per second per mole.
    GridBagConstrainer.constrain(this.arterialPanel,
                                 new JLabel("<html>L s<sup>-1</sup>mol<sup>-1</sup>"),
                                 2, 0, // gridx, gridy
                                 1, 1, // gridwidth, gridheight
                                 GridBagConstraints.NONE,
                                 GridBagConstraints.WEST,
                                 0.0, 0.0,   // extra space
                                 0, 0, 0, 4);
    GridBagConstrainer.constrain(this.arterialPanel,
                                 new JPanel(),   // skip
                                 3, 0, // gridx, gridy
                                 2, 1, // gridwidth, gridheight
                                 GridBagConstraints.HORIZONTAL,
                                 GridBagConstraints.WEST,
                                 1.0, 0.0,   // extra space
                                 0, 0, 0, 0);

    GridBagConstrainer.constrain(this.arterialPanel,
                                 this.tissueRelaxivityLabel,
                                 0, 1, // gridx, gridy
                                 1, 1, // gridwidth, gridheight
                                 GridBagConstraints.NONE,
                                 GridBagConstraints.WEST,
                                 0.0, 0.0,   // extra space
                                 0, 0, 0, 4);
    GridBagConstrainer.constrain(this.arterialPanel,
                                 this.tissueRelaxivityField,
                                 1, 1, // gridx, gridy
                                 1, 1, // gridwidth, gridheight
                                 GridBagConstraints.HORIZONTAL,
                                 GridBagConstraints.WEST,
                                 0.5, 0.0,   // extra space
                                 0, 0, 0, 4);
    GridBagConstrainer.constrain(this.arterialPanel,
                                 new JLabel("<html>L s<sup>-1</sup>mol<sup>-1</sup>"),
                                 2, 1, // gridx, gridy
                                 1, 1, // gridwidth, gridheight
                                 GridBagConstraints.NONE,
                                 GridBagConstraints.WEST,
                                 0.0, 0.0,   // extra space
                                 0, 0, 0, 4);
    GridBagConstrainer.constrain(this.arterialPanel,
                                 new JPanel(),   // skip
                                 3, 1, // gridx, gridy
                                 2, 1, // gridwidth, gridheight
                                 GridBagConstraints.HORIZONTAL,
                                 GridBagConstraints.WEST,
                                 1.0, 0.0,   // extra space
                                 0, 0, 0, 0);

    // add components to the analysis panel in dynamicModelPanel
    if (modalityPanel != null)
      GridBagConstrainer.constrain(this.dynamicModelPanel,
                                   modalityPanel,
                                   0, 0,
                                   4, 1,
                                   GridBagConstraints.HORIZONTAL,
                                   GridBagConstraints.WEST,
                                   1.0, 0.0,
                                   0, 0, 0, 0);
    // Every row panel spans 4 columns of dynamicModelPanel and stretches horizontally with weight
    // 1.0.
    GridBagConstrainer.constrain(this.dynamicModelPanel,
                                 this.scanTePanel,
                                 0, 1,
                                 4, 1,
                                 GridBagConstraints.HORIZONTAL,
                                 GridBagConstraints.WEST,
                                 1.0, 0.0,
                                 0, 0, 0, 0);
    GridBagConstrainer.constrain(this.dynamicModelPanel,
                                 this.arterialPanel,
                                 0, 2,
                                 4, 1,
                                 GridBagConstraints.HORIZONTAL,
                                 GridBagConstraints.WEST,
                                 1.0, 0.0,
                                 0, 0, 0, 0);
    GridBagConstrainer.constrain(this.dynamicModelPanel,
                                 this.arterialHaematocritPanel,
                                 0, 3,
                                 4, 1,
                                 GridBagConstraints.HORIZONTAL,
                                 GridBagConstraints.WEST,
                                 1.0, 0.0,
                                 0, 0, 0, 0);
    GridBagConstrainer.constrain(this.dynamicModelPanel,
                                 this.tissueHaematocritPanel,
                                 0, 4,
                                 4, 1,
                                 GridBagConstraints.HORIZONTAL,
                                 GridBagConstraints.WEST,
                                 1.0, 0.0,
                                 0, 0, 0, 0);
    GridBagConstrainer.constrain(this.dynamicModelPanel,
                                 this.svdPanel,
                                 0, 5,
                                 4, 1,
                                 GridBagConstraints.HORIZONTAL,
                                 GridBagConstraints.WEST,
                                 1.0, 0.0,
                                 0, 0, 0, 0);

    // add contrast arrival time panel etc.
    JPanel arterialInputPanel = new JPanel();
    arterialInputPanel.setLayout(new GridBagLayout());
    arterialInputPanel.setBorder(new TitledBorder("Arterial Input Function"));
    // The listener is tied to the units panel, so changing between seconds and scan number
    // triggers it.
    ScanModeLabelListener scanModeLabelListener = new ScanModeLabelListener(this);
    this.arrivalTimePanel.addActionListener(scanModeLabelListener);
    // A gridwidth of 0 is the value of GridBagConstraints.REMAINDER, meaning the component runs to
    // the end of its row.
    GridBagConstrainer.constrain(arterialInputPanel,
                                 this.arrivalTimePanel,
                                 0, 0,
                                 0, 1,
                                 GridBagConstraints.NONE,
                                 GridBagConstraints.WEST,
                                 0.0, 0.0,
                                 0, 0, 0, 4);
    GridBagConstrainer.constrain(arterialInputPanel,
                                 this.arrivalTimeLabel,
                                 0, 1,
                                 1, 1,
                                 GridBagConstraints.NONE,
                                 GridBagConstraints.WEST,
                                 0.0, 0.0,
                                 0, 0, 0, 4);

    GridBagConstrainer.constrain(arterialInputPanel,
                                 arrivalTimeField,
                                 1, 1,
                                 1, 1,
                                 GridBagConstraints.HORIZONTAL,
                                 GridBagConstraints.WEST,
                                 0.5, 0.0,
                                 0, 0, 0, 4);
    GridBagConstrainer.constrain(arterialInputPanel,
                                 this.arrivalTimeUnitsLabel,
                                 2, 1,
                                 1, 1,
                                 GridBagConstraints.NONE,
                                 GridBagConstraints.WEST,
                                 0.0, 0.0,
                                 0, 0, 0, 0);
    GridBagConstrainer.constrain(arterialInputPanel,
                                 new JPanel(),   // skip
                                 3, 1,
                                 1, 1,
                                 GridBagConstraints.HORIZONTAL,
                                 GridBagConstraints.WEST,
                                 1.0, 0.0,
                                 0, 0, 0, 0);

    GridBagConstrainer.constrain(arterialInputPanel,
                                 this.analysisEndLabel,
                                 0, 2,
                                 1, 1,
                                 GridBagConstraints.NONE,
                                 GridBagConstraints.WEST,
                                 0.0, 0.0,
                                 0, 0, 0, 4);
    GridBagConstrainer.constrain(arterialInputPanel,
                                 this.analysisEndField,
                                 1, 2,
                                 1, 1,
                                 GridBagConstraints.HORIZONTAL,
                                 GridBagConstraints.WEST,
                                 0.5, 0.0,
                                 0, 0, 0, 4);
    GridBagConstrainer.constrain(arterialInputPanel,
                                 this.analysisEndUnitsLabel,
                                 2, 2,
                                 1, 1,
                                 GridBagConstraints.NONE,
                                 GridBagConstraints.WEST,
                                 0.0, 0.0,
                                 0, 0, 0, 0);
    GridBagConstrainer.constrain(arterialInputPanel,
                                 new JPanel(),   // skip
                                 3, 2,
                                 1, 1,
                                 GridBagConstraints.HORIZONTAL,
                                 GridBagConstraints.WEST,
                                 1.0, 0.0,
                                 0, 0, 0, 0);

    GridBagConstrainer.constrain(arterialInputPanel,
                                 svdSettingsPanel,
                                 0, 3,
                                 0, 1,
                                 GridBagConstraints.HORIZONTAL,
                                 GridBagConstraints.WEST,
                                 1.0, 0.0,
                                 0, 0, 0, 0);

    // add AIF selection panels
    GridBagConstrainer.constrain(arterialInputPanel,
                                 aifSelectionPanel,
                                 0, 4,
                                 0, 1,
                                 GridBagConstraints.HORIZONTAL,
                                 GridBagConstraints.WEST,
                                 1.0, 0.0,
                                 0, 0, 0, 0);

    // A gridy of -1 is the value of GridBagConstraints.RELATIVE, which places the panel below the
    // rows already added.
    GridBagConstrainer.constrain(this.dynamicModelPanel,
                                 arterialInputPanel,
                                 0, -1,
                                 1, 1,
                                 GridBagConstraints.HORIZONTAL,
                                 GridBagConstraints.WEST,
                                 1.0, 0.0,
                                 0, 0, 0, 0);
    this.setActionDescription("Perfusion analysis");

    // add listeners

    // roaming dialog listener
    this.timeBetweenImagesField.addActionListener(new UpdateRoamingListener(this));
    this.arrivalTimeField.addActionListener(new ModelRefreshListener(this));
    this.analysisEndField.addActionListener(new ModelUpdateListener(this));

    // pack and show the frame
    this.pack();
    // Centring example: on a 1920x1080 screen, an 800x600 frame is placed at (560, 240).
    Dimension screenDimension = Toolkit.getDefaultToolkit().getScreenSize();
    Dimension frameDimension = this.getSize();
    if (imageViewer == null) {
      this.setLocation((screenDimension.width - frameDimension.width) / 2,
                       (screenDimension.height - frameDimension.height) / 2);
    } else {
      // With a viewer present, the frame goes to the top-left corner instead.
      this.setLocation(0, 0);
    }
    // Runs after placement and may still move the frame so that it lies within the screen.
    FrameUtils.makeFullyVisible(this);
    this.showStatus();
  }

  @Override
  public String getPresetsNodeName() {
    // Returns the class constant, not the prefsNode passed to the constructor, so presets use this
    // node whichever constructor was called.
    return PREFS_NODE;
  }

  @Override
  public PresetMenu<AnalysisOptions> getPresetMenu() {
    // Builds a new menu from the currently stored presets each time it is called. The empty list
    // is the one commented as record tools.
    return new PresetMenu<>(this,
                                                     new LinkedList<>(),   // record tools
                                                     PerfusionPreset.listPresets(this));
  }

  /**
   * Gets the settings specified by this Frame.
   * The returned {@link AnalysisOptions} specifies the settings that this Frame will apply.
   *
   * @return an {@link AnalysisOptions} object containing the settings specified in this Frame.
   * @throws com.velsavia.util.InvalidComponentStateException if the settings are not all valid.
   */
  public AnalysisOptions getAnalysisSettings()
          throws InvalidComponentStateException {
    // Only the threshold is mandatory here; its failure becomes InvalidComponentStateException.
    // Every other bad or missing value below becomes null, so a partly filled form can still be
    // saved as a preset.
    Double aktThreshold = null;
    try {
      aktThreshold = this.getThreshold();
    } catch (InvalidArgumentException ex) {
      throw new InvalidComponentStateException(ex.getMessage());
    }

    // image input panel
    Integer nContrasts = null;
    try {
      // getNContrasts may throw, for example when there are several input images; nContrasts then
      // stays null.
      nContrasts = this.getNContrasts();
    } catch (InvalidArgumentException ex) {
      // this may not be set in a multi input image situation
    }

    Float timeBetweenImages = null;
    try {
      timeBetweenImages = this.getTimeBetweenImages();
    } catch (NumberFormatException ex) {
      // this may not be set yet if no input images have been specified
    }

    Float fwhmMM = null;
    try {
      fwhmMM = this.getSmoothingFWHMmm();
    } catch (InvalidArgumentException ex) {
      // this may not be set if there is no smoothing
    }
    Float te = null;
    try {
      te = this.getScanTE();
    } catch (InvalidArgumentException ex) {
      // this may not be set yet
    }

    Modality modality = null;
    // In the DCE-MRI frame both buttons are null, so modality stays null, and so do both
    // relaxivities below.
    if (this.ctButton != null && this.ctButton.isSelected()) {
      modality = Modality.COMPUTED_TOMOGRAPHY;
      te = null;  // no TE if CT modality is selected
    } else if (this.mriButton != null && this.mriButton.isSelected()) {
      modality = Modality.MAGNETIC_RESONANCE;
    }

    // arterial parameters panel
    Float arterialRelaxivity = null;
    Float tissueRelaxivity = null;
    // Relaxivities are read only for MRI. For CT the getters would return a fixed 1.0, and that
    // value is not wanted in the preset.
    if (this.mriButton != null && this.mriButton.isSelected()) {
      try {
        arterialRelaxivity = this.getArterialRelaxivity();
      } catch (InvalidArgumentException ex) {
        // this may not be set
      }
      try {
        tissueRelaxivity = this.getTissueRelaxivity();
      } catch (InvalidArgumentException ex) {
        // this may not be set yet
      }
    }

    Float arterialHaematocrit = null;
    Float tissueHaematocrit = null;
    try {
      arterialHaematocrit = this.getArterialHaematocrit();
    } catch (InvalidArgumentException ex) {
      // this may not yet be set
    }
    try {
      tissueHaematocrit = this.getTissueHaematocrit();
    } catch (InvalidArgumentException ex) {
      // this may not yet be set
    }

    // analysis settings panel
    AnalysisTimeUnit arrivalUnits = this.arrivalTimePanel.getUnits();
    // Parsed as a plain number with no range check and no scan-to-seconds conversion, so the
    // preset keeps the field's own units. arrivalUnits records which units those are.
    Float contrastArrivalTimeOrScan = null;
    String arrivalText = this.arrivalTimeField.getText().trim();
    if (!arrivalText.isEmpty()) {
      try {
        contrastArrivalTimeOrScan = Float.valueOf(arrivalText);
      } catch (NumberFormatException ex) {
        // this may not yet be set
      }
    }
    // A blank or non-numeric end field gives null, which applySettings later treats as leaving the
    // field unchanged.
    Float analysisEndTimeOrScan = null;
    String analysisEndText = this.analysisEndField.getText().trim();
    if (!analysisEndText.isEmpty()) {
      try {
        analysisEndTimeOrScan = Float.valueOf(analysisEndText);
      } catch (NumberFormatException ex) {
        // this may not yet be set
      }
    }

    {
      // Argument order must match the PerfusionPreset constructor exactly; many arguments share
      // the Float type, so a swap would still compile.
      return new PerfusionPreset(aktThreshold,
                                 this.imageInputPanel.isSingleInputImage(),
                                 this.getContiguousContrasts(),
                                 nContrasts,
                                 timeBetweenImages,
                                 this.getNSteadyStates(),
                                 this.registerCheckBox.isSelected(),
                                 this.smoothingFilterCheckBox.isSelected(),
                                 fwhmMM,
                                 modality,
                                 te,
                                 arterialRelaxivity,
                                 tissueRelaxivity,
                                 arterialHaematocrit,
                                 tissueHaematocrit,
                                 this.getSvdThresholdPercent(),
                                 arrivalUnits,
                                 contrastArrivalTimeOrScan,
                                 analysisEndTimeOrScan,
                                 this.aifSelectionPanel.getSelectedMode(),
                                 this.aifSelectionPanel.getCandidatePixels(),
                                 this.aifSelectionPanel.getPixels(),
                                 this.aifSelectionPanel.getShowAif(),
                                 this.aifSelectionPanel.getWriteRois(),
                                 this.svdSettingsPanel.getLag()
      );
    }
  }

  /**
   * Applies the settings to this Frame.
   * Locks in the passed analysis settings into this Frame,
   * as though the user had set them.
   *
   * @param settings the settings to apply to this Frame.
   */
  public void applySettings(AnalysisOptions settings) {
    // Settings are applied one after another and nothing is rolled back. Most setters ignore null,
    // so unspecified preset values leave the current field text as it is.
    this.setThreshold(settings.getThreshold());
    // image input panel
    this.imageInputPanel.setInputImageConfiguration(settings.getSingleInputImage(), settings.getContiguousContrasts());
    // A null number of contrasts leaves the current count unchanged.
    if (settings.getNumberOfContrasts() != null)
      this.imageInputPanel.setNContrasts(settings.getNumberOfContrasts());
    this.setTimeBetweenImages(settings.getTimeBetweenImages());
    // settings may not be specified
    if (settings.getPreRegister() != null)
      this.registerCheckBox.setSelected(settings.getPreRegister());
    this.smoothingFilterCheckBox.setSelected(settings.getApplySmoothing());
    // The width is written only when smoothing is on and the stored width is positive. Otherwise
    // the FWHM field keeps its current text.
    if (settings.getApplySmoothing() && settings.getFwhmMM() != null) {
      float fwhmMM = settings.getFwhmMM();
      if (fwhmMM > 0.0f)    // only if fwhm is currently set
        this.fwhmTextField.setText(Float.toString(fwhmMM));
    }
    // dynamic model panel
    if (settings.getModality() != null) {
      // Clicking, rather than selecting, runs the modality listeners. A null button in the DCE
      // frame means the stored modality is ignored.
      if (settings.getModality() == Modality.MAGNETIC_RESONANCE) {
        if (this.mriButton != null)
          this.mriButton.doClick(); // sets the MR modality
      } else if (settings.getModality() == Modality.COMPUTED_TOMOGRAPHY) {
        if (this.ctButton != null)
          this.ctButton.doClick(); // sets the CT modality
      }
    }
    // The preset's relaxation delay is taken as the scan TE in milliseconds.
    this.setScanTE(settings.getRelaxationDelay());
    this.setArterialRelaxivity(settings.getArterialRelaxivity());
    this.setTissueRelaxivity(settings.getTissueRelaxivity());
    this.setArterialHaematocrit(settings.getArterialHaematocrit());
    this.setTissueHaematocrit(settings.getTissueHaematocrit());
    this.setSvdThresholdPercent(settings.getSvdThresholdPercent());
    // analysis settings panel
    this.arrivalTimePanel.setUnits(settings.getArrivalTimeUnits());
    // Must come after setUnits above, since both time setters format their text according to the
    // units then current: a whole number for scan numbers, four decimals for seconds.
    this.setContrastArrivalTime(settings.getContrastArrivalTimeOrScan());
    this.setAnalysisEndTime(settings.getAnalysisEndTimeOrScan());
    // AIF selection
    this.aifSelectionPanel.setSelectedMode(settings.getAifSelectionMode());
    // automatic
    this.aifSelectionPanel.setCandidatePixels(settings.getAutoAIFNCandidatePixels());
    this.aifSelectionPanel.setPixels(settings.getAutoAIFNPixels());
    // SVD
    this.svdSettingsPanel.setLag(settings.getTissueLag());
    this.aifSelectionPanel.setWriteRois(settings.getShowAIF());
    this.aifSelectionPanel.setShowAif(settings.getSelectedFlag());

    // Re-packs the frame, because changing modality and other settings can change the preferred
    // sizes of the panels.
    this.pack();
  }

  /**
   * Set the message to display in the status text area.
   *
   * @param message the status message.
   */
  @Override
  public synchronized void showStatus(String message) {
    // A null message leaves only the "Perfusion: " prefix.
    if (message != null)
      this.statusText.setText("Perfusion: " + message);
    else
      this.statusText.setText("Perfusion: ");
  } // method showStatus()

  /**
   * Reads the output file field and starts the deconvolution worker.
   *
   * @throws com.velsavia.util.InvalidArgumentException if the perfusion analysis could not be started because
   *                                                   one or more of the input parameters is invalid.
   */
  @Override
  public void doIt()
          throws InvalidArgumentException {
    // Most of the calculation is delegated to the worker class.

    this.busyCursors();
    // Every step below is checked before the worker is created, so a failure at any check leaves
    // no worker running.
    try {
      Double aktThreshold = this.getThreshold();
      int nSteadyStates = this.getNSteadyStates();
      float timeBetweenImages = this.getTimeBetweenImages();
      float contrastArrivalTime = this.getContrastArrivalTime();
      Float analysisEndTime = this.getAnalysisEndTime();
      // The arrival time is turned into a scan count and rounded up: at 10 s with 2 s between
      // images that is 5. With 6 steady states, 5 - 6 = -1 fails here.
      if (Math.ceil(contrastArrivalTime / timeBetweenImages) - nSteadyStates < 0) {
        this.showStatus("invalid contrast arrival time");
        throw new InvalidArgumentException("contrast arrival before steady state reached");
      }
      // Needs at least one scan between the end of the steady states and the arrival: 5 - 4 = 1
      // passes, while 5 - 5 = 0 fails here.
      if (Math.ceil(contrastArrivalTime / timeBetweenImages) - nSteadyStates < 1) {
        this.showStatus("invalid contrast arrival time");
        throw new InvalidArgumentException("not enough time between end of the steady states and contrast arrival");
      }
      if (analysisEndTime != null) {
        // Needs at least two image intervals after arrival: an end of 14 s with arrival 10 s and 2
        // s spacing gives ceil(2) = 2 and passes, but 12 s gives 1 and fails.
        if (Math.ceil((analysisEndTime - contrastArrivalTime) / timeBetweenImages) < 2) {
          this.showStatus("invalid analysis end time");
          throw new InvalidArgumentException("not enough time between contrast arrival and end of analysis");
        }
      }

      String aifFile = this.aifSelectionPanel.getAifRoiFilePath();
      String preAIFFile = this.aifSelectionPanel.getAifFilePath();

      // TE must parse and be positive even when CT is selected, whereas both relaxivity getters
      // return 1.0 for CT without reading their fields.
      float scanTE = this.getScanTE();
      float arterialRelaxivity = this.getArterialRelaxivity();
      float tissueRelaxivity = this.getTissueRelaxivity();
      float arterialHaematocrit = this.getArterialHaematocrit();
      float tissueHaematocrit = this.getTissueHaematocrit();
      // An AIF defined from an ROI file cannot be combined with pre-registration. This check
      // throws without setting a status message.
      if (this.registerCheckBox.isSelected() && aifFile != null)
        throw new InvalidArgumentException("definition of AIF from ROIs is not compatible with image registration");
      boolean contiguousContrasts = this.getContiguousContrasts();
      String outputBaseName = this.getOutputImagesBaseName();
      int nContrasts = this.getNContrasts();

      SequenceType sequenceType = this.getSequenceType();
      boolean useBrainFinder = this.getUseBrainFinder();
      // The brain finder is switched off for CT whatever the user chose.
      if (sequenceType == SequenceType.CT)
        useBrainFinder = false;   // brain finder is not used for CT
      Float bt = this.getBT();
      PerfusionWorker worker = new PerfusionWorker(this,
                                                   outputBaseName,
                                                   contiguousContrasts,
                                                   nContrasts,
                                                   nSteadyStates,
                                                   timeBetweenImages,
                                                   contrastArrivalTime,
                                                   analysisEndTime,
                                                   sequenceType,
                                                   null,
                                                   scanTE,
                                                   arterialRelaxivity,
                                                   tissueRelaxivity,
                                                   arterialHaematocrit,
                                                   tissueHaematocrit,
                                                   aktThreshold,
                                                   this.svdSettingsPanel.getLag(),
                                                   aifFile,
                                                   preAIFFile,
                                                   this.aifSelectionPanel.getCandidatePixels(),
                                                   this.aifSelectionPanel.getPixels(),
                                                   this.aifSelectionPanel.getWriteRois(),
                                                   this.aifSelectionPanel.getShowAif(),
                                                   this.getSvdThresholdPercent(),
                                                   useBrainFinder,
                                                   bt,
                                                   this.getBinaryMask(),
                                                   this.getMaskROIFile(),
                                                   this.registerCheckBox.isSelected(),
                                                   this.getSmoothingFWHMmm()
      );
      // The worker is registered with the frame before it starts executing.
      this.addActionWorker(worker);
      worker.execute();
      this.showStatus("analysis started ...");
    } catch (NumberFormatException ex) {
      // NumberFormatException thrown by any of the calls above, such as getTimeBetweenImages, is
      // turned into the InvalidArgumentException this method declares.
      throw new InvalidArgumentException(ex.getMessage());
    } finally {
      // Input panels are re-enabled on every path, including straight after the worker is started,
      // not when it finishes.
      this.readyCursors();
    }
  } // method doIt()

  /**
   * Anything other than a selected CT button is treated as T2. The DCE-MRI frame, where the
   * buttons are null, overrides this with the type chosen on its image type panel.
   */
  SequenceType getSequenceType() {
    if (this.ctButton != null && this.ctButton.isSelected())
      return SequenceType.CT;
    else
      return SequenceType.T2;
  }

  @Override
  public float getXStart() {
    // Scan numbers count from 1, whereas time counts from 0 s. This matches how the getters
    // convert scan n to (n - 1) times the spacing.
    if (this.arrivalTimePanel.getUnits() == AnalysisTimeUnit.SCAN_NUMBER) {
      return 1.0f;
    }

    return 0.0f;
  }

  @Override
  public float getDeltaX() {
    // In scan-number mode each point is one scan apart; in time mode the step is the spacing
    // between images in seconds.
    if (this.arrivalTimePanel.getUnits() == AnalysisTimeUnit.SCAN_NUMBER) {
      return 1.0f;
    }

    return this.getTimeBetweenImages();
  }

  @Override
  public String getXAxisLabel() {
    // The axis label follows the same unit choice as the start value and the step.
    if (this.arrivalTimePanel.getUnits() == AnalysisTimeUnit.SCAN_NUMBER) {
      return "scan number";
    }

    return "time / s";
  }

  /**
   * Gets the contrast arrival time.  The time is in seconds.
   *
   * @return the contrast arrival time.
   * @throws com.velsavia.util.InvalidArgumentException if the contrast arrival time has not been set properly
   */
  float getContrastArrivalTime()
          throws InvalidArgumentException {
    if (!this.arrivalTimeField.getText().trim().equals("")) {
      try {
        float parsedArrivalTime = Float.parseFloat(this.arrivalTimeField.getText().trim());
        // Any value not above zero is rejected before the unit check. The InvalidArgumentException
        // thrown here is not caught by the NumberFormatException handler below.
        if (parsedArrivalTime <= 0.0f) {    // non-positive arrival time
          this.showStatus("invalid contrast arrival time");
          throw new InvalidArgumentException("invalid non-positive contrast arrival time: " + this.arrivalTimeField.getText().trim());
        }
        // Scan-number mode: the value must round to at least 1 and be a whole number. It is then
        // converted, so scan 6 with 1.5 s spacing gives (6 - 1) * 1.5 = 7.5 s.
        if (this.arrivalTimePanel.getUnits() == AnalysisTimeUnit.SCAN_NUMBER) {
          if (Math.round(parsedArrivalTime) < 1) {
            this.showStatus("invalid contrast arrival scan number");
            throw new InvalidArgumentException("invalid contrast arrival scan number: must be at least 1)");
          }
          // Comparing the rounded int with the float rejects fractions, so 4.5 fails and 4.0
          // passes.
          if (Math.round(parsedArrivalTime) != parsedArrivalTime) {
            this.showStatus("invalid contrast arrival scan number");
            throw new InvalidArgumentException("invalid contrast arrival scan number (must be integer)");
          }
          // convert scan number to time
          parsedArrivalTime = (float) (parsedArrivalTime - 1) * this.getTimeBetweenImages();
        }
        // The result is always in seconds, so callers that want a scan number have to convert it
        // back, as updateRoamingGraph does.
        return parsedArrivalTime;
      } catch (NumberFormatException ex) {
        this.showStatus("invalid contrast arrival time");
        throw new InvalidArgumentException("invalid contrast arrival time: " + this.arrivalTimeField.getText().trim());
      }
    } else {
      // no string specified
      this.showStatus("invalid contrast arrival time");
      throw new InvalidArgumentException("the contrast arrival time has not been set");
    }
  } // method getContrastArrivalTime()

  /**
   * Sets the contrast arrival time.
   *
   * @param contrastArrivalTime the contrast arrival time (seconds or scan number, depending on settings).
   */
  void setContrastArrivalTime(Float contrastArrivalTime) {
    // Null leaves the field unchanged. In scan-number mode the value is rounded, so 7.6 is shown
    // as "8".
    if (contrastArrivalTime != null) {
      if (this.arrivalTimePanel.getUnits() == AnalysisTimeUnit.SCAN_NUMBER)
        this.arrivalTimeField.setText(Integer.toString(Math.round(contrastArrivalTime)));
      else
        this.arrivalTimeField.setText(LocaleIndependentFormats.FOUR_DP_FORMAT.format(contrastArrivalTime));
    }
  } // method setContrastArrivalTime()

  /**
   * Gets the analysis end time. The time is in seconds.
   *
   * @return the analysis end time, or {@code null} if not set.
   * @throws InvalidArgumentException if an invalid analysis end time has been set.
   */
  Float getAnalysisEndTime()
          throws InvalidArgumentException {
    // Blank input is valid here, unlike the arrival time, and gives null.
    if (!this.analysisEndField.getText().trim().equals("")) {
      try {
        Float parsedEndTime = Float.valueOf(this.analysisEndField.getText().trim());
        if (parsedEndTime <= 0.0f) {    // non-positive end time
          this.showStatus("invalid analysis end time");
          throw new InvalidArgumentException("invalid non-positive analysis end time: " + this.analysisEndField.getText().trim());
        }
        if (this.arrivalTimePanel.getUnits() == AnalysisTimeUnit.SCAN_NUMBER) {
          // Rounding to 1 or less is rejected, so in scan-number mode the smallest accepted end is
          // scan 2. Converted with 2 s spacing, scan 8 becomes (8 - 1) * 2 = 14 s.
          if (Math.round(parsedEndTime) <= 1) {
            this.showStatus("invalid analysis end scan number");
            throw new InvalidArgumentException("invalid analysis end scan number (must be at least 1)");
          }
          if (Math.round(parsedEndTime) != parsedEndTime) {
            this.showStatus("invalid analysis end scan number");
            throw new InvalidArgumentException("invalid analysis end scan number (must be integer)");
          }
          // convert scan number to time
          parsedEndTime = (float) (parsedEndTime - 1) * this.getTimeBetweenImages();
        }
        return parsedEndTime;
      } catch (NumberFormatException ex) {
        this.showStatus("invalid analysis end time");
        throw new InvalidArgumentException("invalid analysis end time: " + this.analysisEndField.getText().trim());
      }
    } else {
      // don't complain, don't set status: blank is valid input
      return (Float) null;
    }
  } // method getAnalysisEndTime()

  /**
   * Sets the analysis end time.
   *
   * @param analysisEndTime the analysis end time (seconds or scan number, depending on settings).
   */
  void setAnalysisEndTime(Float analysisEndTime) {
    if (analysisEndTime != null) {
      // Formats the value in the current units: a rounded whole number for scans, four decimal
      // places for seconds.
      if (this.arrivalTimePanel.getUnits() == AnalysisTimeUnit.SCAN_NUMBER)
        this.analysisEndField.setText(Integer.toString(Math.round(analysisEndTime)));
      else
        this.analysisEndField.setText(LocaleIndependentFormats.FOUR_DP_FORMAT.format(analysisEndTime));
    }
  } // method setAnalysisEndTime()

  /**
   * Gets the scan's TE in milliseconds.
   *
   * @return the TE.
   * @throws InvalidArgumentException if the TE has not been set correctly.
   */
  float getScanTE()
          throws InvalidArgumentException {
    // TE must be a number greater than zero. A blank field is an error, not a default.
    if (!this.scanTeField.getText().trim().equals("")) {
      try {
        float parsedTE = Float.parseFloat(this.scanTeField.getText().trim());
        if (parsedTE <= 0.0f) {    // non-positive TE
          this.showStatus("invalid echo time");
          throw new InvalidArgumentException("invalid TE: " + this.scanTeField.getText().trim() + " (must be greater than zero)");
        }
        return parsedTE;
      } catch (NumberFormatException ex) {
        this.showStatus("invalid echo time");
        throw new InvalidArgumentException("invalid TE: " + this.scanTeField.getText().trim());
      }
    } else {
      // no string specified
      this.showStatus("invalid echo time");
      throw new InvalidArgumentException("invalid TE");
    }
  } // method getScanTE()

  /**
   * Sets the scan TE.
   *
   * @param teValue the scan TE in milliseconds.
   */
  void setScanTE(Float teValue) {
    // Null leaves the field as it is; otherwise the value is written with four decimal places.
    if (teValue != null)
      this.scanTeField.setText(LocaleIndependentFormats.FOUR_DP_FORMAT.format(teValue.floatValue()));
  } // method setScanTE()

  /**
   * Gets the molar relaxivity for arterial blood.
   *
   * @return the arterial blood relaxivity.
   * @throws InvalidArgumentException if the relaxivity has not been set correctly.
   */
  float getArterialRelaxivity()
          throws InvalidArgumentException {
    // For CT the field is never read and 1.0 is returned, so an invalid or empty relaxivity field
    // does not block a CT run.
    if (this.ctButton != null && this.ctButton.isSelected())
      return 1.0f;  // not required for CT
    if (!this.arterialRelaxivityField.getText().trim().equals("")) {
      try {
        float parsedRelaxivity = Float.parseFloat(this.arterialRelaxivityField.getText().trim());
        if (parsedRelaxivity <= 0.0f) {    // non-positive relaxivity
          this.showStatus("invalid arterial relaxivity");
          throw new InvalidArgumentException("invalid arterial relaxivity: " + this.arterialRelaxivityField.getText().trim() + " (must be greater than zero)");
        }
        return parsedRelaxivity;
      } catch (NumberFormatException ex) {
        this.showStatus("invalid arterial relaxivity");
        throw new InvalidArgumentException("invalid arterial relaxivity: " + this.arterialRelaxivityField.getText().trim());
      }
    } else {
      // no string specified
      this.showStatus("invalid arterial relaxivity");
      throw new InvalidArgumentException("invalid arterial relaxivity");
    }
  } // method getArterialRelaxivity()

  /**
   * Sets the arterial relaxivity.
   *
   * @param arterialRelaxivity the arterial relaxivity.
   */
  void setArterialRelaxivity(Float arterialRelaxivity) {
    // Relaxivity is written with six decimal places, while TE and haematocrit use four.
    if (arterialRelaxivity != null)
      this.arterialRelaxivityField.setText(LocaleIndependentFormats.SIX_DP_FORMAT.format(arterialRelaxivity.floatValue()));
  } // method setArterialRelaxivity()

  /**
   * Gets the molar relaxivity for tissue.
   *
   * @return the tissue relaxivity.
   * @throws InvalidArgumentException if the relaxivity has not been set correctly.
   */
  float getTissueRelaxivity()
          throws InvalidArgumentException {
    // Same CT shortcut as the arterial getter: 1.0 is returned without reading the field.
    if (this.ctButton != null && this.ctButton.isSelected())
      return 1.0f;  // not required for CT
    if (!this.tissueRelaxivityField.getText().trim().equals("")) {
      try {
        float parsedRelaxivity = Float.parseFloat(this.tissueRelaxivityField.getText().trim());
        if (parsedRelaxivity <= 0.0f) {    // non-positive relaxivity
          this.showStatus("invalid tissue relaxivity");
          throw new InvalidArgumentException("invalid tissue relaxivity: " + this.tissueRelaxivityField.getText().trim() + " (must be greater than zero)");
        }
        return parsedRelaxivity;
      } catch (NumberFormatException ex) {
        this.showStatus("invalid tissue relaxivity");
        throw new InvalidArgumentException("invalid tissue relaxivity: " + this.tissueRelaxivityField.getText().trim());
      }
    } else {
      // no string specified
      this.showStatus("invalid tissue relaxivity");
      throw new InvalidArgumentException("invalid tissue relaxivity");
    }
  } // method getTissueRelaxivity()

  /**
   * Sets the tissue relaxivity.
   *
   * @param tissueRelaxivity the tissue relaxivity.
   */
  void setTissueRelaxivity(Float tissueRelaxivity) {
    if (tissueRelaxivity != null)
      this.tissueRelaxivityField.setText(LocaleIndependentFormats.SIX_DP_FORMAT.format(tissueRelaxivity.floatValue()));
  } // method setTissueRelaxivity()

  /**
   * Gets the arterial haematocrit.
   *
   * @return the arterial haematocrit.
   * @throws InvalidArgumentException if the haematocrit has not been set correctly.
   */
  float getArterialHaematocrit()
          throws InvalidArgumentException {
    // Accepts values in the range [0, 1): 0.0 passes and 1.0 is rejected.
    if (!this.arterialHaematocritField.getText().trim().equals("")) {
      try {
        float parsedHaematocrit = Float.parseFloat(this.arterialHaematocritField.getText().trim());
        if (parsedHaematocrit < 0.0f) {    // negative haematocrit
          this.showStatus("invalid arterial haematocrit");
          throw new InvalidArgumentException("invalid arterial haematocrit: " + this.arterialHaematocritField.getText().trim() + " (must not be negative)");
        }
        if (parsedHaematocrit >= 1.0f) {    // >= 1 haematocrit
          this.showStatus("invalid arterial haematocrit");
          throw new InvalidArgumentException("invalid arterial haematocrit: " + this.arterialHaematocritField.getText().trim() + " (must be less than 1)");
        }
        return parsedHaematocrit;
      } catch (NumberFormatException ex) {
        this.showStatus("invalid arterial haematocrit");
        throw new InvalidArgumentException("invalid arterial haematocrit: " + this.arterialHaematocritField.getText().trim());
      }
    } else {
      // no string specified
      this.showStatus("invalid arterial haematocrit");
      throw new InvalidArgumentException("invalid arterial haematocrit");
    }
  } // method getArterialHaematocrit()

  /**
   * Sets the arterial haematocrit.
   *
   * @param arterialHaematocrit the arterial haematocrit.
   */
  void setArterialHaematocrit(Float arterialHaematocrit) {
    // Null leaves the field as it is; otherwise the value is written with four decimal places.
    if (arterialHaematocrit != null)
      this.arterialHaematocritField.setText(LocaleIndependentFormats.FOUR_DP_FORMAT.format(arterialHaematocrit.floatValue()));
  } // method setArterialHaematocrit()

  /**
   * Gets the tissue haematocrit.
   *
   * @return the tissue haematocrit.
   * @throws InvalidArgumentException if the haematocrit has not been set correctly.
   */
  private float getTissueHaematocrit()
          throws InvalidArgumentException {
    // Same [0, 1) range and error handling as the arterial haematocrit.
    if (!this.tissueHaematocritField.getText().trim().equals("")) {
      try {
        float parsedHaematocrit = Float.parseFloat(this.tissueHaematocritField.getText().trim());
        if (parsedHaematocrit < 0.0f) {    // negative haematocrit
          this.showStatus("invalid tissue haematocrit");
          throw new InvalidArgumentException("invalid tissue haematocrit: " + this.tissueHaematocritField.getText().trim() + " (must not be negative)");
        }
        if (parsedHaematocrit >= 1.0f) {    // >= 1 haematocrit
          this.showStatus("invalid tissue haematocrit");
          throw new InvalidArgumentException("invalid tissue haematocrit: " + this.tissueHaematocritField.getText().trim() + " (must be less than 1)");
        }
        return parsedHaematocrit;
      } catch (NumberFormatException ex) {
        this.showStatus("invalid tissue haematocrit");
        throw new InvalidArgumentException("invalid tissue haematocrit: " + this.tissueHaematocritField.getText().trim());
      }
    } else {
      // no string specified
      this.showStatus("invalid tissue haematocrit");
      throw new InvalidArgumentException("invalid tissue haematocrit");
    }
  } // method getTissueHaematocrit()

  /**
   * Sets the tissue haematocrit.
   *
   * @param tissueHaematocrit the tissue haematocrit.
   */
  void setTissueHaematocrit(Float tissueHaematocrit) {
    if (tissueHaematocrit != null)
      this.tissueHaematocritField.setText(LocaleIndependentFormats.FOUR_DP_FORMAT.format(tissueHaematocrit.floatValue()));
  } // method setTissueHaematocrit()

  /**
   * Gets the threshold for singular value decomposition to calculate the residue function.
   *
   * @return the SVD threshold as a percentage of the maximum singular value.
   */
  private float getSvdThresholdPercent() {
    // The cast relies on the spinner holding Integer values; all three places that set it in this
    // class pass int values.
    Integer thresholdInteger = (Integer) this.svdThresholdSpinner.getValue();
    return thresholdInteger.floatValue();
  } // method getSvdThresholdPercent()

  /**
   * Sets the SVD threshold.
   *
   * @param svdThresholdPercent the SVD threshold as a percentage of the maximum singular value.
   */
  void setSvdThresholdPercent(Float svdThresholdPercent) {
    // Rounds to the nearest whole percentage, so 12.6 becomes 13, and the result is stored as an
    // Integer.
    if (svdThresholdPercent != null)
      this.svdThresholdSpinner.setValue(Math.round(svdThresholdPercent.floatValue()));
  } // method setSvdThresholdPercent()

  /**
   * Sets all the parameters to their default values.
   */
  @Override
  public void setDefaults() {
    // The superclass resets its own fields first; this method then resets the perfusion fields.
    super.setDefaults();

    // DEFAULT_MODALITY is magnetic resonance, so the MRI button is clicked, except in the DCE
    // frame, where both buttons are null and neither branch does anything.
    if (DEFAULT_MODALITY == Modality.COMPUTED_TOMOGRAPHY) {
      if (this.ctButton != null)
        this.ctButton.doClick();
    } else {
      if (this.mriButton != null)
        this.mriButton.doClick();
    }
    this.scanTeField.setText(Float.toString(DEFAULT_SCAN_TE));
    this.arterialRelaxivityField.setText(Float.toString(DEFAULT_ARTERIAL_RELAXIVITY));
    this.tissueRelaxivityField.setText(Float.toString(DEFAULT_TISSUE_RELAXIVITY));
    this.arterialHaematocritField.setText(Float.toString(DEFAULT_ARTERIAL_HAEMATOCRIT));
    this.tissueHaematocritField.setText(Float.toString(DEFAULT_TISSUE_HAEMATOCRIT));
    // The int constant is passed so the spinner keeps an Integer value.
    this.svdThresholdSpinner.setValue(DEFAULT_SVD_PERCENT_INT);

    // AIF selection
    this.arrivalTimePanel.setDefaults();
    // arrivalTimePanel.setDefaults runs first, so this default is read in the units it restores.
    this.arrivalTimeField.setText(Float.toString(DEFAULT_CONTRAST_ARRIVAL));
    this.analysisEndField.setText(EMPTY_TEXT);  // no default
    this.aifSelectionPanel.setDefaults();
    this.svdSettingsPanel.resetLag();
    this.showStatus("defaults set");
  }

  @Override
  public void savePreferences(Preferences prefs)
          throws InvalidArgumentException {
    // The superclass settings are saved before any of the validation below, so a later exception
    // leaves them saved and the perfusion values unsaved.
    super.savePreferences(prefs);

    Float teValue = null;
    Float arterialRelaxivity = null;
    Float tissueRelaxivity = null;
    // In MRI mode an invalid TE or relaxivity throws here and stops the save; in CT or DCE mode
    // these three values are neither checked nor saved.
    if (this.mriButton != null && this.mriButton.isSelected()) {
      teValue = this.getScanTE();
      arterialRelaxivity = this.getArterialRelaxivity();
      tissueRelaxivity = this.getTissueRelaxivity();
    }

    Float arterialHaematocrit = null;
    // A blank haematocrit is skipped, but text that does not pass the getter's checks throws and
    // stops the save.
    if (!this.arterialHaematocritField.getText().trim().equals(""))
      arterialHaematocrit = this.getArterialHaematocrit();
    Float tissueHaematocrit = null;
    if (!this.tissueHaematocritField.getText().trim().equals(""))
      tissueHaematocrit = this.getTissueHaematocrit();

    // save preferences
    if (this.ctButton != null && this.ctButton.isSelected())
      prefs.put("modality", Modality.COMPUTED_TOMOGRAPHY.toString());
    else
      prefs.put("modality", Modality.MAGNETIC_RESONANCE.toString());
    // The modality written just above is CT only when the CT button exists and is selected, and MR
    // otherwise, so the DCE frame always stores MR. Null values below leave earlier stored entries
    // as they were.
    if (teValue != null)
      prefs.putFloat(SCAN_TE_KEY, teValue.floatValue());
    if (arterialRelaxivity != null)
      prefs.putFloat(ARTERIAL_RELAXIVITY_KEY, arterialRelaxivity.floatValue());
    if (tissueRelaxivity != null)
      prefs.putFloat(TISSUE_RELAXIVITY_KEY, tissueRelaxivity.floatValue());
    if (arterialHaematocrit != null)
      prefs.putFloat(ARTERIAL_HAEMATOCRIT_KEY, arterialHaematocrit.floatValue());
    if (tissueHaematocrit != null)
      prefs.putFloat(TISSUE_HAEMATOCRIT_KEY, tissueHaematocrit.floatValue());

    // The unit choice is stored as its toString, next to the raw arrival and end numbers written
    // below.
    prefs.put("arrivalTimeUnits", this.arrivalTimePanel.getUnits().toString());
    String arrivalText = this.arrivalTimeField.getText().trim();
    if (!arrivalText.isEmpty()) {
      try {
        float contrastArrivalTime = Float.parseFloat(arrivalText);
        // Stored without the checks of getContrastArrivalTime, so zero or a fractional scan number
        // can be saved. Unparsable text is skipped, and the previous entry stays.
        prefs.putFloat(CONTRAST_ARRIVAL_KEY, contrastArrivalTime);
      } catch (NumberFormatException ex) {
        // this may not yet be set
      }
    }
    String analysisEndText = this.analysisEndField.getText().trim();
    if (!analysisEndText.isEmpty()) {
      try {
        float analysisEndTime = Float.parseFloat(analysisEndText);
        // Saved as typed, with no unit conversion; a blank field removes the key, so the
        // constructor's -1 fallback restores an empty field.
        prefs.putFloat(ANALYSIS_END_KEY, analysisEndTime);
      } catch (NumberFormatException ex) {
        // this may not yet be set
      }
    } else {
      // delete any existing analysis end entry
      prefs.remove(ANALYSIS_END_KEY);
    }

    this.aifSelectionPanel.savePreferences(prefs);
    this.svdSettingsPanel.savePreferences(prefs);
    // Saved with putFloat as a whole number such as 20.0; the constructor rounds it back.
    prefs.putFloat(SVD_THRESHOLD_KEY, this.getSvdThresholdPercent());

    this.showStatus("settings saved");
  }

  @Override
  public void showRoamingResponseDialog() {
    // The markers can only be drawn once the superclass has shown the dialog.
    super.showRoamingResponseDialog();
    updateRoamingGraph();
  }

  /**
   * Redraws the roaming graph's markers for contrast arrival and, if one is set, analysis end.
   * Both are converted back into the axis units.
   */
  final void updateRoamingGraph() {
    // update the markers if the dialog is being shown
    if (this.roamingResponseDialog != null) {
      // clear the existing markers
      this.roamingResponseDialog.graphPanel.clearMarkers();

      // The old markers have just been cleared, so a failed parse leaves that marker off the
      // graph; the error goes to the status line instead of propagating.
      try {
        float contrastArrivalTime = this.getContrastArrivalTime();
        if (this.arrivalTimePanel.getUnits() == AnalysisTimeUnit.SCAN_NUMBER) {
          // method returns in seconds - convert to scan number
          contrastArrivalTime = Math.round(contrastArrivalTime / this.getTimeBetweenImages() + 1);
        }
        // In scan mode the time is converted back to a scan number: 7.5 s with 1.5 s spacing gives
        // round(5 + 1) = 6, the scan the user typed.
        this.roamingResponseDialog.graphPanel.addMarker(contrastArrivalTime);
      } catch (InvalidArgumentException ex) {
        this.showStatus(ex.getMessage());
      }

      try {
        // A blank end field gives null, and no end marker is drawn.
        Float analysisEndTime = this.getAnalysisEndTime();
        if (analysisEndTime != null) {
          if (this.arrivalTimePanel.getUnits() == AnalysisTimeUnit.SCAN_NUMBER) {
            // method returns in seconds - convert to scan number
            analysisEndTime = (float) (Math.round(analysisEndTime / this.getTimeBetweenImages()) + 1);
          }
          this.roamingResponseDialog.graphPanel.addMarker(analysisEndTime);
        }
      } catch (InvalidArgumentException ex) {
        this.showStatus(ex.getMessage());
      }
      // Repaints the dialog so that clearing and adding markers shows up straight away.
      this.roamingResponseDialog.repaint();
    }
  }

  @Override
  public void busyCursors() {
    super.busyCursors();
    // The input and output panels are disabled along with the cursor change, so the images cannot
    // be changed while doIt is preparing the run.
    this.imageInputPanel.setEnabled(false);
    this.outputImageSelectionPanel.setEnabled(false);
  }

  @Override
  public void readyCursors() {
    super.readyCursors();
    // Re-enables the input and output panels that busyCursors disabled.
    this.imageInputPanel.setEnabled(true);
    this.outputImageSelectionPanel.setEnabled(true);
  }

  @Override
  public void setVisible(boolean show) {
    super.setVisible(show);

    // The visibility is checked again after super.setVisible, and the output field is cleared only
    // if the frame really ended up hidden.
    if (!show) {
      // the Frame is being made invisible
      if (!this.isVisible()
          && Util.getPreferredClearInputFieldOnToolClose()) {
        // The output base name is cleared only when the user preference asks for input fields to
        // be cleared on close.
        this.outputImageSelectionPanel.setFile((File) null);  // clear the output images
      }
    }
  }

  @Override
  public void applyPreset(Preset s) {
    // The cast throws ClassCastException if the preset passed in is not an AnalysisOptions.
    this.applySettings((AnalysisOptions) s);
  }

  @Override
  public Preset createPreset() throws InvalidComponentStateException {
    // Throws InvalidComponentStateException when the threshold is invalid; other bad fields are
    // stored in the preset as nulls.
    return this.getAnalysisSettings();
  }
}
