/*
 * Builds the input form for tractography inside a DiffusionAnalysisFrame. The form has an image
 * selector at the top, a scrollable column of parameter sub-panels, a preferences panel and a
 * Track Fibres button. Initial values come from a Preferences node named by preferencesKey, and
 * values that can go out of range are clamped first; the same node is passed to each sub-panel
 * that reads its own settings. Button and checkbox listeners send actions back to this panel or to
 * its owning frame. The getters turn widget state into checked values and throw
 * InvalidArgumentException on bad input. setDefaults and savePreferences use the same keys and
 * fallback values as the constructor, so saved settings load back the same way.
 */
package com.velsavia.apps.diffusion;

import com.velsavia.image.InputImageSelectionPanel;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.ReadableImage;
import com.velsavia.io.UnsetImageException;
import com.velsavia.multisliceimage.roi.ROIFileSelectionPanel;
import com.velsavia.util.ComponentUtils;
import com.velsavia.util.GridBagConstrainer;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.PreferencesPanel;
import com.velsavia.util.PreferencesSettable;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.io.File;
import java.util.prefs.Preferences;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.TitledBorder;

/**
 * A Panel for providing input into the tractography algorithm.
 */
class TractPanel extends JPanel implements PreferencesSettable
{
  /**
   * Key for the add/replace choice, read in the constructor and written in savePreferences, so
   * both must keep the same string.
   */
  private static final String ADD_TRACTS_KEY = "addTracts";
  /**
   * Key for the target checkbox state, shared by the constructor and savePreferences in the same
   * way.
   */
  private static final String USE_TARGET_KEY = "useTarget";
  /**
   * Named fallbacks for the two boolean keys: adding tracts defaults to on and using target ROIs
   * defaults to off.
   */
  private static final boolean DEFAULT_TRUE = true;
  private static final boolean DEFAULT_FALSE = false;

  /**
   * Owning frame; the listeners reach it as owner.owner to load, remove or compute tracts, and
   * showError forwards to it.
   */
  final DiffusionAnalysisFrame owner;

  final InputImageSelectionPanel imageSelector;
  final ROIFileSelectionPanel seedROIPanel;
  final ROIFileSelectionPanel targetROIPanel;
  /**
   * Drives whether targetROIPanel is enabled: TargetCheckListener handles user clicks, while the
   * constructor and setDefaults set it directly.
   */
  final JCheckBox useTargetCheckBox = new JCheckBox("Use target ROIs");
  final TractAccuracyPanel accuracyPanel;
  final SeedReplicationPanel seedReplicationPanel;
  /**
   * Filter width in mm, from 0 to 5 in steps of 0.1. The model holds Float values, which
   * getFilterWidth casts back, so values set here must be floats rather than doubles.
   */
  final JSpinner filterWidthSpinner = new JSpinner(new SpinnerNumberModel(Float.valueOf(0.0f),
                                                                          Float.valueOf(0.0f),
                                                                          Float.valueOf(5.0f),
                                                                          Float.valueOf(0.1f)));
  /**
   * FA threshold from 0.001 to 0.999 in steps of 0.001, starting at 0.15; its value is cast to
   * Float the same way as the filter width.
   */
  final JSpinner fractionalAnisotropySpinner = new JSpinner(new SpinnerNumberModel(Float.valueOf(0.15f),
                                                                                   Float.valueOf(0.001f),
                                                                                   Float.valueOf(0.999f),
                                                                                   Float.valueOf(0.001f)));
  /**
   * Free-text radius; blank text means "use the default" and reads back as null from
   * getMinRadiusOfCurvature.
   */
  final JTextField minRadiusField = new JTextField(5);
  final TractColourPanel colourPanel;
  final TractRenderingPanel renderingPanel;
  final GradientConventionPanel gradientConventionPanel;
  /**
   * Grouped with replaceTractsButton in the constructor so only one can be selected; only this
   * button's state is stored, and false means replace.
   */
  final JRadioButton addTractsButton = new JRadioButton("Add new tracts to the image");
  final JRadioButton replaceTractsButton = new JRadioButton("Replace existing tracts in the image");
  final JButton removeTractsButton = new JButton("Remove All Tracts");
  final JButton loadTractsButton = new JButton("Load Tracts From Disk");
  final TractOutputPanel outputPanel;
  final PreferencesPanel preferencesPanel;

  /**
   * Starts a run through TrackFibresListener, which calls owner.runTractography().
   */
  final JButton trackFibresButton = new JButton("Track Fibres");

  /**
   * The constructor.
   * <p>
   * Normal opening point for any instance of this class.
   *
   * @param owner          the parent DiffusionAnalysisFrame.
   * @param preferencesKey in the users node, to identify this class.
   */
  TractPanel(DiffusionAnalysisFrame owner, String preferencesKey)
  {
    super();
    this.owner = owner;

    // set the layout
    this.setLayout(new GridBagLayout());

    // the input image
    this.imageSelector = new InputImageSelectionPanel(owner);

    // we need a preferences object to assist with settings
    Preferences prefs = Preferences.userRoot().node(preferencesKey);

    // the tract Panel
    float filterWidth = prefs.getFloat("filterWidth", 0.0f);
    // The stored width is clamped to the spinner's own bounds before it is shown: a stored 7.5
    // becomes 5.0 and a stored -1.0 becomes 0.0.
    if (filterWidth < (Float) ((SpinnerNumberModel)this.filterWidthSpinner.getModel()).getMinimum())
      filterWidth = (Float) ((SpinnerNumberModel)this.filterWidthSpinner.getModel()).getMinimum();
    else if (filterWidth > (Float) ((SpinnerNumberModel)this.filterWidthSpinner.getModel()).getMaximum())
      filterWidth = (Float) ((SpinnerNumberModel)this.filterWidthSpinner.getModel()).getMaximum();
    this.filterWidthSpinner.setValue(filterWidth);
    // Same clamp for the FA threshold: a stored 0.0 becomes 0.001 and a stored 1.0 becomes 0.999.
    float faThreshold = prefs.getFloat("fractionalAnisotropyThreshold", 0.15f);
    if (faThreshold < (Float) ((SpinnerNumberModel)this.fractionalAnisotropySpinner.getModel()).getMinimum())
      faThreshold = (Float) ((SpinnerNumberModel)this.fractionalAnisotropySpinner.getModel()).getMinimum();
    else if (faThreshold > (Float) ((SpinnerNumberModel)this.fractionalAnisotropySpinner.getModel()).getMaximum())
      faThreshold = (Float) ((SpinnerNumberModel)this.fractionalAnisotropySpinner.getModel()).getMaximum();
    this.fractionalAnisotropySpinner.setValue(faThreshold);
    // Starts at NULL_FLOAT, so if the stored text fails to parse, the caught NumberFormatException
    // leaves this default in place.
    Float minRadius = TractographySettings.NULL_FLOAT;
    try
    {
      // NULL_FLOAT may be null. In that case the fallback string is "null", which the check below
      // maps to a null radius, so a missing key shows an empty field.
      String defaultRadiusString = TractographySettings.NULL_FLOAT == null ? "null" : TractographySettings.NULL_FLOAT.toString();
      // savePreferences writes the literal "null" for a blank field, so a blank field reloads as
      // blank.
      String minRadiusString = prefs.get("minRadiusOfCurvature", defaultRadiusString);
      if (minRadiusString.equalsIgnoreCase("null"))
        minRadius = null;
      else
      {
        // A stored negative radius is shown as 0.0; getMinRadiusOfCurvature accepts only values
        // above zero.
        minRadius = Float.valueOf(minRadiusString);
        if (minRadius < 0.0f)
          minRadius = 0.0f;
      }
    }
    catch (NumberFormatException nfe)
    {
      // ignore
    }
    // A null radius shows as empty text, which getMinRadiusOfCurvature turns back into null.
    if (minRadius == null)
      this.minRadiusField.setText("");
    else
      this.minRadiusField.setText(Float.toString(minRadius));
    // These sub-panels restore their own settings from the same preferences node.
    this.seedReplicationPanel = new SeedReplicationPanel(prefs);
    this.colourPanel = new TractColourPanel(prefs);
    this.renderingPanel = new TractRenderingPanel(prefs);
    // filterPanel lays out four rows of label, control and unit, so the labels and values line up
    // in columns.
    JPanel filterPanel = new JPanel();
    filterPanel.setLayout(new GridBagLayout());
    // Row 0: the smoothing filter width spinner, with an mm unit label.
    GridBagConstrainer.constrain(filterPanel,
                                 new JLabel("Tract smoothing filter width:"),
                                 0,
                                 0,
                                 1,
                                 1,
                                 GridBagConstraints.NONE,
                                 GridBagConstraints.WEST,
                                 0.0,
                                 0.0,
                                 0,
                                 6,
                                 0,
                                 4);
    GridBagConstrainer.constrain(filterPanel,
                                 this.filterWidthSpinner,
                                 1,
                                 0,
                                 1,
                                 1,
                                 GridBagConstraints.HORIZONTAL,
                                 GridBagConstraints.WEST,
                                 0.5,
                                 0.0,
                                 0,
                                 0,
                                 0,
                                 0);
    GridBagConstrainer.constrain(filterPanel,
                                 new JLabel("mm"),
                                 2,
                                 0,
                                 1,
                                 1,
                                 GridBagConstraints.HORIZONTAL,
                                 GridBagConstraints.WEST,
                                 1.0,
                                 0.0,
                                 0,
                                 2,
                                 0,
                                 0);

    // Row 1: the seed replication control, with a "seeds per voxel" unit label.
    GridBagConstrainer.constrain(filterPanel,
                                 new JLabel("Seed replication factor:"),
                                 0,
                                 1,
                                 1,
                                 1,
                                 GridBagConstraints.NONE,
                                 GridBagConstraints.WEST,
                                 0.0,
                                 0.0,
                                 0,
                                 6,
                                 0,
                                 4);
    GridBagConstrainer.constrain(filterPanel,
                                 this.seedReplicationPanel,
                                 1,
                                 1,
                                 1,
                                 1,
                                 GridBagConstraints.HORIZONTAL,
                                 GridBagConstraints.WEST,
                                 0.5,
                                 0.0,
                                 0,
                                 0,
                                 0,
                                 0);
    GridBagConstrainer.constrain(filterPanel,
                                 new JLabel("seeds per voxel"),
                                 2,
                                 1,
                                 1,
                                 1,
                                 GridBagConstraints.HORIZONTAL,
                                 GridBagConstraints.WEST,
                                 1.0,
                                 0.0,
                                 0,
                                 2,
                                 0,
                                 0);

    // Row 2: the FA threshold spinner, which has no unit.
    GridBagConstrainer.constrain(filterPanel,
                                 new JLabel("FA threshold:"),
                                 0,
                                 2,
                                 1,
                                 1,
                                 GridBagConstraints.NONE,
                                 GridBagConstraints.WEST,
                                 0.0,
                                 0.0,
                                 0,
                                 6,
                                 0,
                                 4);
    GridBagConstrainer.constrain(filterPanel,
                                 this.fractionalAnisotropySpinner,
                                 1,
                                 2,
                                 1,
                                 1,
                                 GridBagConstraints.HORIZONTAL,
                                 GridBagConstraints.WEST,
                                 0.5,
                                 0.0,
                                 0,
                                 0,
                                 0,
                                 0);
    // An empty panel fills the unit cell of the FA row so that column keeps the same layout as the
    // other rows.
    GridBagConstrainer.constrain(filterPanel,
                                 new JPanel(),
                                 2,
                                 2,
                                 1,
                                 1,
                                 GridBagConstraints.HORIZONTAL,
                                 GridBagConstraints.WEST,
                                 1.0,
                                 0.0,
                                 0,
                                 0,
                                 0,
                                 0);
    // Row 3: the minimum radius of curvature text field, with an mm unit label.
    GridBagConstrainer.constrain(filterPanel,
                                 new JLabel("Min. radius of curvature:"),
                                 0,
                                 3,
                                 1,
                                 1,
                                 GridBagConstraints.NONE,
                                 GridBagConstraints.WEST,
                                 0.0,
                                 0.0,
                                 0,
                                 6,
                                 0,
                                 0);
    GridBagConstrainer.constrain(filterPanel,
                                 this.minRadiusField,
                                 1,
                                 3,
                                 1,
                                 1,
                                 GridBagConstraints.HORIZONTAL,
                                 GridBagConstraints.WEST,
                                 0.5,
                                 0.0,
                                 0,
                                 0,
                                 0,
                                 0);
    GridBagConstrainer.constrain(filterPanel,
                                 new JLabel("mm"),
                                 2,
                                 3,
                                 1,
                                 1,
                                 GridBagConstraints.HORIZONTAL,
                                 GridBagConstraints.WEST,
                                 1.0,
                                 0.0,
                                 0,
                                 2,
                                 0,
                                 0);
    // the seed ROI panel
    this.seedROIPanel = new ROIFileSelectionPanel(owner, "defines the tract seeds");
    // The titled border and tooltip tell the seed ROI file apart from the target ROI file that
    // follows.
    this.seedROIPanel.setBorder(new TitledBorder("ROI file to define the seeds"));
    this.seedROIPanel.setToolTipText("contains the ROIs that define the tract seeds");

    // the target ROI panel
    this.targetROIPanel = new ROIFileSelectionPanel(owner, "define the tract target areas");
    this.targetROIPanel.setBorder(new TitledBorder("ROI file to define the tract target areas"));
    this.targetROIPanel.setToolTipText("contains the ROIs that define the tract target areas");
    // Restores the target checkbox; the default is off.
    boolean useTarget = prefs.getBoolean(TractPanel.USE_TARGET_KEY, TractPanel.DEFAULT_FALSE);
    this.useTargetCheckBox.setSelected(useTarget);
    // setSelected does not fire action events, and the listener is attached only afterwards, so
    // the target panel's enabled state must be set by hand here.
    this.targetROIPanel.setEnabled(useTarget);
    this.useTargetCheckBox.addActionListener(new TargetCheckListener(this));
    this.filterWidthSpinner.setToolTipText("<html>Set the smoothing filter width<br>");
    this.fractionalAnisotropySpinner.setToolTipText("<html>Tracts will terminate when the fractional anisotopy<br>falls below this threshold");
    this.minRadiusField.setToolTipText("<html>Tracts will terminate when the radius of curvature falls below this value.<br><b>Leave blank to use a default value calculated from pixel the sizes.</b>");
    this.useTargetCheckBox.setToolTipText("<html>Select if you want to find only those tracts that<br>pass through a given target region.");

    // the tract gradient convention panel
    this.gradientConventionPanel = new GradientConventionPanel(prefs);

    // tool tips for the main control buttons
    this.imageSelector.setImageButtonToolTipText("Click to select the diffusion tensor (DT) image");

    // radio buttons for whether we want to add the tracts or not
    ButtonGroup bg1 = new ButtonGroup();
    bg1.add(this.addTractsButton);
    bg1.add(this.replaceTractsButton);
    this.addTractsButton.setToolTipText("Select to add newly-found tracts to those already present");
    this.replaceTractsButton.setToolTipText("Select to replace alll existing tracts with the newly-found tracts");
    // If the stored value is true, or missing, the add option is selected; otherwise replace is
    // selected.
    boolean addTracts = prefs.getBoolean(TractPanel.ADD_TRACTS_KEY, TractPanel.DEFAULT_TRUE);
    if (addTracts)
      this.addTractsButton.setSelected(true);
    else
      this.replaceTractsButton.setSelected(true);

    // tract removal and load buttons
    this.removeTractsButton.setMargin(ComponentUtils.NULL_INSETS);
    this.removeTractsButton.setToolTipText("Click to remove all current tracts");
    // RemoveTractsListener forwards the click to owner.removeTractGeometries().
    this.removeTractsButton.addActionListener(new RemoveTractsListener(this));
    this.loadTractsButton.setMargin(ComponentUtils.NULL_INSETS);
    this.loadTractsButton.setToolTipText("Click to load previously-found tracts from a disk-file");
    // LoadTractsListener forwards the click to owner.openTractFile().
    this.loadTractsButton.addActionListener(new LoadTractsListener(this));

    // panel for the add/replace choice, tract removal and load buttons
    JPanel resetPanel = new JPanel();
    resetPanel.setLayout(new GridBagLayout());
    // buttonPanel puts empty panels on both sides of and between the remove and load buttons, so
    // the spare width goes to the fillers and the buttons keep their natural size.
    JPanel buttonPanel = new JPanel();
    buttonPanel.setLayout(new GridBagLayout());
    GridBagConstrainer.constrain(buttonPanel,
                                 new JPanel(),
                                 0,
                                 0,
                                 1,
                                 1,
                                 GridBagConstraints.HORIZONTAL,
                                 GridBagConstraints.CENTER,
                                 1.0,
                                 0.0,
                                 0,
                                 0,
                                 0,
                                 0);
    GridBagConstrainer.constrain(buttonPanel,
                                 this.removeTractsButton,
                                 1,
                                 0,
                                 1,
                                 1,
                                 GridBagConstraints.NONE,
                                 GridBagConstraints.WEST,
                                 0.0,
                                 0.0,
                                 0,
                                 0,
                                 0,
                                 0);
    GridBagConstrainer.constrain(buttonPanel,
                                 new JPanel(),
                                 2,
                                 0,
                                 1,
                                 1,
                                 GridBagConstraints.HORIZONTAL,
                                 GridBagConstraints.CENTER,
                                 0.5,
                                 0.0,
                                 0,
                                 0,
                                 0,
                                 0);
    GridBagConstrainer.constrain(buttonPanel,
                                 this.loadTractsButton,
                                 3,
                                 0,
                                 1,
                                 1,
                                 GridBagConstraints.NONE,
                                 GridBagConstraints.WEST,
                                 0.0,
                                 0.0,
                                 0,
                                 0,
                                 0,
                                 0);
    GridBagConstrainer.constrain(buttonPanel,
                                 new JPanel(),
                                 4,
                                 0,
                                 1,
                                 1,
                                 GridBagConstraints.HORIZONTAL,
                                 GridBagConstraints.CENTER,
                                 1.0,
                                 0.0,
                                 0,
                                 0,
                                 0,
                                 0);
    // resetPanel stacks the add option, the replace option and the button row in one column.
    GridBagConstrainer.constrain(resetPanel,
                                 this.addTractsButton,
                                 0,
                                 0,
                                 1,
                                 1,
                                 GridBagConstraints.NONE,
                                 GridBagConstraints.WEST,
                                 0.0,
                                 0.0,
                                 0,
                                 0,
                                 0,
                                 0);
    GridBagConstrainer.constrain(resetPanel,
                                 this.replaceTractsButton,
                                 0,
                                 1,
                                 1,
                                 1,
                                 GridBagConstraints.NONE,
                                 GridBagConstraints.WEST,
                                 0.0,
                                 0.0,
                                 0,
                                 0,
                                 0,
                                 0);
    GridBagConstrainer.constrain(resetPanel,
                                 buttonPanel,
                                 0,
                                 2,
                                 1,
                                 1,
                                 GridBagConstraints.HORIZONTAL,
                                 GridBagConstraints.CENTER,
                                 1.0,
                                 0.0,
                                 0,
                                 0,
                                 0,
                                 0);

    // accuracy panel
    this.accuracyPanel = new TractAccuracyPanel(prefs);

    // the output panel
    this.outputPanel = new TractOutputPanel(this.owner, prefs);

    // the parameter saving and restoring buttons
    this.preferencesPanel = new PreferencesPanel(this, preferencesKey);

    // and now for the tracking button
    this.trackFibresButton.setMargin(ComponentUtils.NULL_INSETS);
    // The Track Fibres button sits outside the scroll pane, so it stays visible however long the
    // form grows.
    this.trackFibresButton.setToolTipText("Click to start tracking");
    this.trackFibresButton.addActionListener(new TrackFibresListener(this));

    // interiorPanel stacks every parameter sub-panel in a single column; each RELATIVE row puts a
    // component just below the one added before it, so the order of these calls is the order on
    // screen.
    JPanel interiorPanel = new JPanel();
    interiorPanel.setLayout(new GridBagLayout());
    GridBagConstrainer.constrain(interiorPanel,
                                 this.accuracyPanel, 0, GridBagConstraints.RELATIVE, 1, 1,
                                 GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
                                 1.0, 0.0,
                                 0, 0, 0, 4);
    GridBagConstrainer.constrain(interiorPanel,
                                 filterPanel, 0, GridBagConstraints.RELATIVE, 1, 1,
                                 GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
                                 1.0, 0.0,
                                 0, 0, 0, 0);
    GridBagConstrainer.constrain(interiorPanel,
                                 this.seedROIPanel, 0, GridBagConstraints.RELATIVE, 1, 1,
                                 GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
                                 1.0, 0.0,
                                 0, 0, 0, 0);
    // The checkbox sits directly above the target ROI panel it enables.
    GridBagConstrainer.constrain(interiorPanel,
                                 this.useTargetCheckBox, 0, GridBagConstraints.RELATIVE, 1, 1,
                                 GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
                                 1.0, 0.0,
                                 0, 0, 0, 0);
    GridBagConstrainer.constrain(interiorPanel,
                                 this.targetROIPanel, 0, GridBagConstraints.RELATIVE, 1, 1,
                                 GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
                                 1.0, 0.0,
                                 0, 0, 0, 0);
    GridBagConstrainer.constrain(interiorPanel,
                                 this.colourPanel, 0, GridBagConstraints.RELATIVE, 1, 1,
                                 GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
                                 1.0, 0.0,
                                 0, 0, 0, 0);
    GridBagConstrainer.constrain(interiorPanel,
                                 this.renderingPanel, 0, GridBagConstraints.RELATIVE, 1, 1,
                                 GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
                                 1.0, 0.0,
                                 0, 0, 0, 0);
    GridBagConstrainer.constrain(interiorPanel,
                                 this.gradientConventionPanel, 0, GridBagConstraints.RELATIVE, 1, 1,
                                 GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
                                 1.0, 0.0,
                                 0, 0, 0, 0);
    GridBagConstrainer.constrain(interiorPanel,
                                 resetPanel, 0, GridBagConstraints.RELATIVE, 1, 1,
                                 GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
                                 1.0, 0.0,
                                 0, 0, 0, 0);
    GridBagConstrainer.constrain(interiorPanel,
                                 this.outputPanel, 0, GridBagConstraints.RELATIVE, 1, 1,
                                 GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
                                 1.0, 0.0,
                                 0, 0, 0, 0);
    // The last empty panel fills in both directions and takes the spare height, so the sub-panels
    // stay packed at the top instead of spreading apart.
    GridBagConstrainer.constrain(interiorPanel,
                                 new JPanel(), 0, GridBagConstraints.RELATIVE, 1, 1,
                                 GridBagConstraints.BOTH, GridBagConstraints.WEST,
                                 1.0, 1.0,
                                 0, 0, 0, 0);
    // Only the parameter column scrolls; the image selector, the preferences panel and the Track
    // Fibres button stay fixed.
    JScrollPane scrollPane = new JScrollPane(interiorPanel);

    // Outer layout, top to bottom: image selector, scroll pane, preferences panel, Track Fibres
    // button.
    GridBagConstrainer.constrain(this,
                                 this.imageSelector, 0, 0, 1, 1,
                                 GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
                                 1.0, 0.0,
                                 0, 0, 0, 0);
    // The scroll pane is the only outer component that fills in both directions, so it takes all
    // resizing.
    GridBagConstrainer.constrain(this,
                                 scrollPane, 0, GridBagConstraints.RELATIVE, 1, 1,
                                 GridBagConstraints.BOTH, GridBagConstraints.WEST,
                                 1.0, 1.0,
                                 0, 0, 0, 0);
    GridBagConstrainer.constrain(this,
                                 this.preferencesPanel, 0, GridBagConstraints.RELATIVE, 1, 1,
                                 GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
                                 1.0, 0.0,
                                 0, 0, 0, 0);
    GridBagConstrainer.constrain(this,
                                 this.trackFibresButton, 0, GridBagConstraints.RELATIVE, 1, 1,
                                 GridBagConstraints.NONE, GridBagConstraints.CENTER,
                                 0.0, 0.0,
                                 0, 0, 0, 0);

  } // constructor


  /**
   * Get the DiffusionTensorField input image.
   *
   * @throws InvalidArgumentException if there is no image or the image is invalid
   */
  ReadableImage getDiffusionImage()
    throws InvalidArgumentException
  {
    // Both failure modes of the selector are turned into InvalidArgumentException, so callers
    // handle a single exception type.
    try
    {
      return this.imageSelector.getReadableImage();
    }
    catch (UnsetImageException ue)
    {
      // Raised when no image has been chosen.
      throw new InvalidArgumentException("the diffusion tensor input image is not set");
    }
    catch (InvalidImageException e)
    {
      // Raised when the chosen image cannot be used; the selector's message is kept in the text.
      throw new InvalidArgumentException("invalid diffusion tensor input image: " + e.getMessage());
    }
  } // getDiffusionImage()


  /**
   * Get the current filter width, in mm.
   *
   * @return the filter width in mm.
   */
  float getFilterWidth()
  {
    // The model was built from Float values, so the value unboxes directly.
    return (Float) this.filterWidthSpinner.getValue();
  }


  /**
   * Get the current FA threshold: tracking will stop when the FA falls below this value.
   *
   * @return the FA threshold, between 0 and 1.
   */
  float getFractionalAnisotropyThreshold()
  {
    // Always inside the model's 0.001 to 0.999 range.
    return (Float) this.fractionalAnisotropySpinner.getValue();
  }


  /**
   * Get the current minimum radius of curvature in mm.
   * <p>
   * Tracking will stop when the radius of curvature falls below this value (i.e. the tract gets too sharp).
   *
   * @return the minimum radius of curvature in mm or <code>null</code> if a default value should be used.
   * @throws InvalidArgumentException if invalid value.
   */
  Float getMinRadiusOfCurvature()
    throws InvalidArgumentException
  {
    // Surrounding whitespace is removed first, so text made only of spaces counts as blank and
    // returns null, meaning the default.
    String minString = this.minRadiusField.getText().trim();
    if (minString == null || minString.length() == 0)
      return null;

    try
    {
      // For example, "2.5" returns 2.5, while "0" or "-1" is rejected as not positive.
      Float minRadius = Float.parseFloat(minString);
      // This exception is not a NumberFormatException, so it passes straight out past the catch
      // below.
      if (minRadius <= 0.0f)
        throw new InvalidArgumentException("bad minimum radius of curvature (must be positive)");

      return minRadius;
    }
    catch (NumberFormatException e)
    {
      // Text such as "abc" ends up here, and the parse error is kept as the cause.
      throw new InvalidArgumentException("bad minimum radius of curvature: " + e.getMessage(), e);
    }
  } // getMinRadiusOfCurvature()


  /**
   * Clears the images and ROI file panels.
   */
  void clearFiles()
  {
    // Resets all three file choosers; the cast picks the File overload of setFile.
    this.imageSelector.setFile((File) null);
    this.seedROIPanel.setFile((File) null);
    this.targetROIPanel.setFile((File) null);
  } // clearFiles()


  /**
   * Resets every control to the same fallbacks the constructor uses when a key is missing, then
   * lets each sub-panel reset itself. It does not write to preferences.
   */
  @Override
  public void setDefaults()
  {
    this.accuracyPanel.setDefaults();
    this.seedReplicationPanel.setDefaults();
    // The float literal boxes to Float, which matches the model's value type.
    this.filterWidthSpinner.setValue(0.0f);
    this.fractionalAnisotropySpinner.setValue(0.15f);
    // Applies the same rule as the constructor: a null default shows as blank.
    if (TractographySettings.NULL_FLOAT == null)
      this.minRadiusField.setText("");
    else
      this.minRadiusField.setText(Float.toString(TractographySettings.NULL_FLOAT));
    this.colourPanel.setDefaults();
    this.renderingPanel.setDefaults();
    this.gradientConventionPanel.setDefaults();
    // setSelected fires no action event, so the target panel is disabled explicitly to match.
    this.useTargetCheckBox.setSelected(false);
    this.targetROIPanel.setEnabled(false);
    // Selecting add clears replace through the ButtonGroup.
    this.addTractsButton.setSelected(true);
    this.outputPanel.setDefaults();
  } // setDefaults()


  /**
   * Writes the same keys the constructor reads, so a save followed by a reload gives back the same
   * form.
   */
  @Override
  public void savePreferences(Preferences prefs)
    throws InvalidArgumentException
  {
    // The sub-panels write their own keys into the same node.
    this.accuracyPanel.savePreferences(prefs);
    this.seedReplicationPanel.savePreferences(prefs);

    prefs.putFloat("filterWidth", this.getFilterWidth());
    prefs.putFloat("fractionalAnisotropyThreshold", this.getFractionalAnisotropyThreshold());
    // A bad radius throws here and stops the save after the earlier values have already been
    // written. A blank radius is stored as the literal "null", which the constructor turns back
    // into an empty field.
    if (this.getMinRadiusOfCurvature() != null)
      prefs.putFloat("minRadiusOfCurvature", this.getMinRadiusOfCurvature());
    else
      prefs.put("minRadiusOfCurvature", "null");
    this.colourPanel.savePreferences(prefs);
    this.renderingPanel.savePreferences(prefs);
    this.gradientConventionPanel.savePreferences(prefs);

    // Only the checkbox state is stored; the target panel's enabled state is rebuilt from it on
    // load.
    prefs.putBoolean(TractPanel.USE_TARGET_KEY, this.useTargetCheckBox.isSelected());
    // Only the add option's state is stored, since replace is its opposite.
    prefs.putBoolean(TractPanel.ADD_TRACTS_KEY, this.addTractsButton.isSelected());
    this.outputPanel.savePreferences(prefs);
  } // savePreferences()


  @Override
  public void showError(final String message)
  {
    // Errors are shown by the owning frame rather than by this panel.
    this.owner.showError(message);
  } // showError()


} // class TractPanel
