/*
 * Builds a Swing panel for choosing which of fifteen transform parameters (three translations,
 * three rotations, three scales and six shears) a registration may vary, and turns those choices
 * into a TransformParams. The constructor creates five preset buttons, one radio button per
 * parameter and, when withLimits is true, a starting-value text field per parameter plus
 * set-limits and reset buttons, then stacks a presets box above a degrees-of-freedom grid. Radio
 * selections and the rescale checkbox are read from Preferences at construction and written back
 * by savePreferences; field text is never stored. getTransform passes each button/field pair
 * through parseParameter, giving null for unselected parameters and a typed or default value for
 * selected ones, with rotations converted from degrees to radians. setEnabled keeps each field
 * editable only while the panel is enabled and its own button is selected.
 */
package com.velsavia.apps.register;

import com.velsavia.util.ComponentUtils;
import com.velsavia.util.GridBagConstrainer;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.PreferencesSettable;
import com.velsavia.util.UIScaling;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.prefs.Preferences;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;

/**
 * A JPanel which allows the user to specify a registration transform.
 */
public class TransformPanel
  extends JPanel
  implements PreferencesSettable
{
  // constants

  /**
   * Preference key for the "translate x" setting.
   */
  private static final String TX_KEY         = "Tx";
  /**
   * Preference key for the "translate y" setting.
   */
  private static final String TY_KEY         = "Ty";
  /**
   * Preference key for the "translate z" setting.
   */
  private static final String TZ_KEY         = "Tz";
  /**
   * Preference key for the "rotate x" setting.
   */
  private static final String RX_KEY        = "Rx";
  /**
   * Preference key for the "rotate y" setting.
   */
  private static final String RY_KEY        = "Ry";
  /**
   * Preference key for the "rotate z" setting.
   */
  private static final String RZ_KEY        = "Rz";
  /**
   * Preference key for the "scale x" setting.
   */
  private static final String SX_KEY  = "Sx";
  /**
   * Preference key for the "scale y" setting.
   */
  private static final String SY_KEY  = "Sy";
  /**
   * Preference key for the "scale z" setting.
   */
  private static final String SZ_KEY  = "Sz";
  /**
   * Preference key for the "shear xy" setting.
   */
  private static final String SXY_KEY = "Sxy";
  /**
   * Preference key for the "shear xz" setting.
   */
  private static final String SXZ_KEY = "Sxz";
  /**
   * Preference key for the "shear yx" setting.
   */
  private static final String SYX_KEY = "Syx";
  /**
   * Preference key for the "shear yz" setting.
   */
  private static final String SYZ_KEY = "Syz";
  /**
   * Preference key for the "shear zx" setting.
   */
  private static final String SZX_KEY = "Szx";
  /**
   * Preference key for the "shear zy" setting.
   */
  private static final String SZY_KEY = "Szy";

  /**
   * Preference key for the "rescale intensity" setting.
   */
  private static final String INTENSITY_RESCALE_KEY = "intensityRescale";

  /** The label for the rescale intensities checkbox. */
  public static final String RESCALE_LABEL = "Rescale intensities";    

  // private instance variables

  private final JPanel presetPanel;
  /**
   * Holds the fifteen parameter radio buttons, their fields or empty filler panels, and a final
   * row with the rescale checkbox and the optional limit and reset buttons.
   */
  private final JPanel dofPanel;

  // subcomponents
  final JButton translationOnlyButton; // preset for translation parameters only
  /**
   * The five preset buttons share a single PresetListener built with a reference to this panel, so
   * that listener must work out which preset was pressed from the event.
   */
  final JButton rotationOnlyButton;    // preset for rotation parameters only
  final JButton rigidBodyButton;       // preset for rigid body registration
  final JButton rigidBodyScaleButton;  // preset for rigid body plus scale
  final JButton fullAffineButton;      // preset for full affine registration with all parameters allowed
  /**
   * The radio buttons are not put in a ButtonGroup, so each acts as an independent on/off toggle;
   * getTransform passes null for any parameter whose button is off.
   */
  final JRadioButton transXButton;        // translation in x dof
  final JRadioButton transYButton;        // translation in y dof
  final JRadioButton transZButton;        // translation in z dof
  final JRadioButton rotateXButton;       // rotation about x-axis dof
  final JRadioButton rotateYButton;       // rotation about y-axis dof
  final JRadioButton rotateZButton;       // rotation about z-axis dof
  final JRadioButton scaleXButton;        // scale in x direction dof
  final JRadioButton scaleYButton;        // scale in y direction dof
  final JRadioButton scaleZButton;        // scale in z direction dof
  final JRadioButton shearXYButton;       // shear x with respect to y dof
  final JRadioButton shearXZButton;       // shear x with respect to z dof
  final JRadioButton shearYXButton;       // shear y with respect to x dof
  final JRadioButton shearYZButton;       // shear y with respect to z dof
  final JRadioButton shearZXButton;       // shear z with respect to x dof
  final JRadioButton shearZYButton;       // shear z with respect to y dof
  /**
   * All fifteen fields and both extra buttons exist only when the panel is built with withLimits
   * true; otherwise each is null, and this class guards every use with a null check or, in
   * resetFields, relies on them being null or non-null together.
   */
  final JTextField transXField;           // translation in x (mm)
  final JTextField transYField;           // translation in y (mm)
  final JTextField transZField;           // translation in z (mm)
  final JTextField rotateXField;          // rotation about x-axis in degrees
  final JTextField rotateYField;          // rotation about y-axis in degrees
  final JTextField rotateZField;          // rotation about z-axis in degrees
  final JTextField scaleXField;           // scale in x direction
  final JTextField scaleYField;           // scale in y direction
  final JTextField scaleZField;           // scale in z direction
  final JTextField shearXYField;          // shear in x direction with respect to y
  final JTextField shearXZField;          // shear in x direction with respect to z
  final JTextField shearYXField;          // shear in y direction with respect to x
  final JTextField shearYZField;          // shear in y direction with respect to z
  final JTextField shearZXField;          // shear in z direction with respect to x
  final JTextField shearZYField;          // shear in z direction with respect to y

  /** The checkbox for intensity rescaling. */
  private final JCheckBox rescaleCheckBox;

  /**
   * Null when withLimits is false; showLimitsDialog also uses this button as the dialog's parent
   * component.
   */
  private final JButton setLimitsButton;  
  // opens the transform limits dialog

  private final JButton resetButton;
  // resets to the identity transform

  /**
   * Constructs a TranformPanel, and adds the sub-components.
   *
   * @param preferences the user preferences to use.
   */
  TransformPanel(final Preferences preferences)
  {
    // Delegates with withLimits true, so this form always includes the starting-value fields and
    // the set-limits and reset buttons.
    this(true, preferences);
  } // TransformPanel(Preferences)

  /**
   * Constructs a TranformPanel, and adds the sub-components.
   *
   * @param withLimits if true, include the starting-value fields and the set limits and reset transform
   *                   buttons, otherwise just supply the basics.
   * @param preferences the user preferences to use.
   */
  TransformPanel(final boolean withLimits, final Preferences preferences)
  {
    // JPanel starts with its default layout; a GridBagLayout replaces it near the end of the
    // constructor, before the two sub-panels are added.
    super();

    // Both sub-panels are created first so that setEnabled, called part-way through construction,
    // can reach them.
    this.presetPanel = new JPanel();
    this.dofPanel = new JPanel();

    // create the subcomponents
    this.translationOnlyButton = new JButton("Translation Only");
    this.rotationOnlyButton = new JButton("Rotation Only");
    this.rigidBodyButton = new JButton("Rigid Body");
    this.rigidBodyScaleButton = new JButton("Rigid Body & Scale");
    this.fullAffineButton = new JButton("Full Affine");
    this.transXButton = new JRadioButton("Trans x");    
    this.transYButton = new JRadioButton("Trans y");    
    this.transZButton = new JRadioButton("Trans z");    
    this.rotateXButton = new JRadioButton("Rotate x");  
    this.rotateYButton = new JRadioButton("Rotate y"); 
    this.rotateZButton = new JRadioButton("Rotate z");   
    this.scaleXButton = new JRadioButton("Scale x");    
    this.scaleYButton = new JRadioButton("Scale y");    
    this.scaleZButton = new JRadioButton("Scale z");    
    this.shearXYButton = new JRadioButton("Shear xy");  
    this.shearXZButton = new JRadioButton("Shear xz");  
    this.shearYXButton = new JRadioButton("Shear yx"); 
    this.shearYZButton = new JRadioButton("Shear yz"); 
    this.shearZXButton = new JRadioButton("Shear zx"); 
    this.shearZYButton = new JRadioButton("Shear zy");

    // Built unconditionally, unlike the fields, because isRescaleIntensities, savePreferences and
    // setEnabled use it without a null check.
    this.rescaleCheckBox = new JCheckBox(RESCALE_LABEL);

    // Because the fields and buttons are final, every one of them must be assigned on both
    // branches; the else branch assigns null to exactly the same set, which keeps them all null or
    // all present together.
    if (withLimits)
    {
      // The starting texts describe the identity transform: zero translation, rotation and shear,
      // and a scale of 1; resetFields writes the same texts, so the two lists must be changed
      // together.
      this.transXField = new JTextField("0");
      this.transYField = new JTextField("0");
      this.transZField = new JTextField("0");
      this.rotateXField = new JTextField("0");
      this.rotateYField = new JTextField("0");
      this.rotateZField = new JTextField("0");
      this.scaleXField = new JTextField("1");
      this.scaleYField = new JTextField("1");
      this.scaleZField = new JTextField("1");
      this.shearXYField = new JTextField("0");
      this.shearXZField = new JTextField("0");
      this.shearYXField = new JTextField("0");
      this.shearYZField = new JTextField("0");
      this.shearZXField = new JTextField("0");
      this.shearZYField = new JTextField("0");
      // Only the height is taken from the field's own preferred size, read before any field is
      // resized; every field gets the same height and a fixed scaled width, and the HORIZONTAL
      // fill with weight 1.0 used in the grid lets them stretch wider.
      Dimension prefSize = this.transXField.getPreferredSize();
      // One scaled width is computed once and shared by all fifteen fields so the grid columns
      // line up.
      int scaledWidth = UIScaling.scaleInt(15);
      this.transXField.setPreferredSize(new Dimension(scaledWidth, prefSize.height));
      this.transYField.setPreferredSize(new Dimension(scaledWidth, prefSize.height));
      this.transZField.setPreferredSize(new Dimension(scaledWidth, prefSize.height));
      this.rotateXField.setPreferredSize(new Dimension(scaledWidth, prefSize.height));
      this.rotateYField.setPreferredSize(new Dimension(scaledWidth, prefSize.height));
      this.rotateZField.setPreferredSize(new Dimension(scaledWidth, prefSize.height));
      this.scaleXField.setPreferredSize(new Dimension(scaledWidth, prefSize.height));
      this.scaleYField.setPreferredSize(new Dimension(scaledWidth, prefSize.height));
      this.scaleZField.setPreferredSize(new Dimension(scaledWidth, prefSize.height));
      this.shearXYField.setPreferredSize(new Dimension(scaledWidth, prefSize.height));
      this.shearXZField.setPreferredSize(new Dimension(scaledWidth, prefSize.height));
      this.shearYXField.setPreferredSize(new Dimension(scaledWidth, prefSize.height));
      this.shearYZField.setPreferredSize(new Dimension(scaledWidth, prefSize.height));
      this.shearZXField.setPreferredSize(new Dimension(scaledWidth, prefSize.height));
      this.shearZYField.setPreferredSize(new Dimension(scaledWidth, prefSize.height));

      // A blank field is accepted: parseParameter returns the default (0, or 1 for scale) when the
      // trimmed text is empty.
      this.transXField.setToolTipText("Enter the starting guess for x translation (mm) (or leave blank)");
      this.transYField.setToolTipText("Enter the starting guess for y translation (mm) (or leave blank)");
      this.transZField.setToolTipText("Enter the starting guess for z translation (mm) (or leave blank)");
      this.rotateXField.setToolTipText("Enter the starting guess for x rotation (degrees) (or leave blank)");
      this.rotateYField.setToolTipText("Enter the starting guess for y rotation (degrees) (or leave blank)");
      this.rotateZField.setToolTipText("Enter the starting guess for z rotation (degrees) (or leave blank)");
      this.scaleXField.setToolTipText("Enter the starting guess for x scale (or leave blank)");
      this.scaleYField.setToolTipText("Enter the starting guess for y scale (or leave blank)");
      this.scaleZField.setToolTipText("Enter the starting guess for z scale (or leave blank)");
      this.shearXYField.setToolTipText("Enter the starting guess for xy shear (or leave blank)");
      this.shearXZField.setToolTipText("Enter the starting guess for xz shear (or leave blank)");
      this.shearYXField.setToolTipText("Enter the starting guess for yx shear (or leave blank)");
      this.shearYZField.setToolTipText("Enter the starting guess for yz shear (or leave blank)");
      this.shearZXField.setToolTipText("Enter the starting guess for zx shear (or leave blank)");
      this.shearZYField.setToolTipText("Enter the starting guess for zy shear (or leave blank)");

      // Zero margins keep this and the other small buttons compact; its action object is given
      // this panel so it can act on it when clicked.
      this.setLimitsButton = new JButton("Set Limits");
      this.setLimitsButton.setMargin(ComponentUtils.NULL_INSETS);
      this.setLimitsButton.setToolTipText("Click to set limits on the transform parameters");
      this.setLimitsButton.addActionListener(new SetLimitsAction(this));

      // The reset action also receives this panel; resetFields is the routine here that restores
      // the identity texts.
      this.resetButton = new JButton("Reset Transform");
      this.resetButton.setMargin(ComponentUtils.NULL_INSETS);
      this.resetButton.setToolTipText("Click to reset to the Identity transform");
      this.resetButton.addActionListener(new ResetTransformAction(this));
    }
    else
    {
      // Without limits every field is null, so getTransform falls back to defaults for selected
      // parameters: for example, a selected Trans x yields 0 and a selected Scale y yields 1.
      this.transXField = null;
      this.transYField = null;
      this.transZField = null;
      this.rotateXField = null;
      this.rotateYField = null;
      this.rotateZField = null;
      this.scaleXField = null;
      this.scaleYField = null;
      this.scaleZField = null;
      this.shearXYField = null;
      this.shearXZField = null;
      this.shearYXField = null;
      this.shearYZField = null;
      this.shearZXField = null;
      this.shearZYField = null;
      this.setLimitsButton = null;
      this.resetButton = null;
    }

    // set the tool-tips
    this.translationOnlyButton.setToolTipText("Restrict transform to translation only");
    // Tooltips describe each preset; the preset's effect on the radio buttons is handled by the
    // shared listener, not here.
    this.rotationOnlyButton.setToolTipText("Restrict transform to rotation only");
    this.rigidBodyButton.setToolTipText("Restrict transform to rigid body");
    this.rigidBodyScaleButton.setToolTipText("Restrict transform to rigid body and scaling");
    this.fullAffineButton.setToolTipText("Allow full affine transformation");

    // set margins and add action listeners
    this.translationOnlyButton.setMargin(ComponentUtils.NULL_INSETS);
    // NULL_INSETS from ComponentUtils is applied to all five preset buttons so their margins
    // match.
    this.rotationOnlyButton.setMargin(ComponentUtils.NULL_INSETS);
    this.rigidBodyButton.setMargin(ComponentUtils.NULL_INSETS);
    this.rigidBodyScaleButton.setMargin(ComponentUtils.NULL_INSETS);
    this.fullAffineButton.setMargin(ComponentUtils.NULL_INSETS);

    // A single listener instance serves all five preset buttons rather than one per button.
    final PresetListener presetListener = new PresetListener(this);
    this.translationOnlyButton.addActionListener(presetListener);
    this.rotationOnlyButton.addActionListener(presetListener);
    this.rigidBodyButton.addActionListener(presetListener);
    this.rigidBodyScaleButton.addActionListener(presetListener);
    this.fullAffineButton.addActionListener(presetListener);

    // set initial values
    this.transXButton.setSelected(preferences.getBoolean(TX_KEY, true));
    // Stored selections win; with no stored value, translation and rotation default to selected
    // and scale and shear to unselected. setDefaults uses the same pattern, so both places must be
    // changed together.
    this.transYButton.setSelected(preferences.getBoolean(TY_KEY, true));
    this.transZButton.setSelected(preferences.getBoolean(TZ_KEY, true));
    this.rotateXButton.setSelected(preferences.getBoolean(RX_KEY, true));
    this.rotateYButton.setSelected(preferences.getBoolean(RY_KEY, true));
    this.rotateZButton.setSelected(preferences.getBoolean(RZ_KEY, true));
    this.scaleXButton.setSelected(preferences.getBoolean(SX_KEY, false));
    this.scaleYButton.setSelected(preferences.getBoolean(SY_KEY, false));
    this.scaleZButton.setSelected(preferences.getBoolean(SZ_KEY, false));
    this.shearXYButton.setSelected(preferences.getBoolean(SXY_KEY, false));
    this.shearXZButton.setSelected(preferences.getBoolean(SXZ_KEY, false));
    this.shearYXButton.setSelected(preferences.getBoolean(SYX_KEY, false));
    this.shearYZButton.setSelected(preferences.getBoolean(SYZ_KEY, false));
    this.shearZXButton.setSelected(preferences.getBoolean(SZX_KEY, false));
    this.shearZYButton.setSelected(preferences.getBoolean(SZY_KEY, false));
    // Runs the overridden setEnabled so each field's enabled state matches its button as loaded
    // from preferences. It must stay after every component above is assigned, since setEnabled
    // touches all of them and would meet null references earlier.
    this.setEnabled(true); // set up enabled state of button

    // add the tool-tips to the radio buttons
    this.transXButton.setToolTipText("Select to allow translation in the x direction");
    // Each tooltip states the degree of freedom its button allows; the fields carry their own
    // starting-guess tooltips.
    this.transYButton.setToolTipText("Select to allow translation in the y direction");
    this.transZButton.setToolTipText("Select to allow translation in the z direction");
    this.rotateXButton.setToolTipText("Select to allow rotation about the x-axis");
    this.rotateYButton.setToolTipText("Select to allow rotation about the y-axis");
    this.rotateZButton.setToolTipText("Select to allow rotation about the z-axis");
    this.scaleXButton.setToolTipText("Select to allow scaling in the x direction");
    this.scaleYButton.setToolTipText("Select to allow scaling in the y direction");
    this.scaleZButton.setToolTipText("Select to allow scaling in the z direction");
    this.shearXYButton.setToolTipText("Select to allow shear in the x direction w.r.t. y");
    this.shearXZButton.setToolTipText("Select to allow shear in the x direction w.r.t. z");
    this.shearYXButton.setToolTipText("Select to allow shear in the y direction w.r.t. x");
    this.shearYZButton.setToolTipText("Select to allow shear in the y direction w.r.t. z");
    this.shearZXButton.setToolTipText("Select to allow shear in the z direction w.r.t. x");
    this.shearZYButton.setToolTipText("Select to allow shear in the z direction w.r.t. y");

    // add action listeners to the radio buttons
    this.transXButton.addActionListener(new FieldToggleListener(this.transXButton, this.transXField));
    // Each button is paired with its own field; when withLimits is false the field passed here is
    // null, so the listener receives null.
    this.transYButton.addActionListener(new FieldToggleListener(this.transYButton, this.transYField));
    this.transZButton.addActionListener(new FieldToggleListener(this.transZButton, this.transZField));
    this.rotateXButton.addActionListener(new FieldToggleListener(this.rotateXButton, this.rotateXField));
    this.rotateYButton.addActionListener(new FieldToggleListener(this.rotateYButton, this.rotateYField));
    this.rotateZButton.addActionListener(new FieldToggleListener(this.rotateZButton, this.rotateZField));
    this.scaleXButton.addActionListener(new FieldToggleListener(this.scaleXButton, this.scaleXField));
    this.scaleYButton.addActionListener(new FieldToggleListener(this.scaleYButton, this.scaleYField));
    this.scaleZButton.addActionListener(new FieldToggleListener(this.scaleZButton, this.scaleZField));
    this.shearXYButton.addActionListener(new FieldToggleListener(this.shearXYButton, this.shearXYField));
    this.shearXZButton.addActionListener(new FieldToggleListener(this.shearXZButton, this.shearXZField));
    this.shearYXButton.addActionListener(new FieldToggleListener(this.shearYXButton, this.shearYXField));
    this.shearYZButton.addActionListener(new FieldToggleListener(this.shearYZButton, this.shearYZField));
    this.shearZXButton.addActionListener(new FieldToggleListener(this.shearZXButton, this.shearZXField));
    this.shearZYButton.addActionListener(new FieldToggleListener(this.shearZYButton, this.shearZYField));

    // initialise rescaling option
    this.rescaleCheckBox.setSelected(preferences.getBoolean(INTENSITY_RESCALE_KEY,
                                                            false));
    // The rescale tooltip set here can be replaced later through setRescaleToolTip.
    this.rescaleCheckBox.setToolTipText("Select to match the intensity of the " +
                                        "registered image to the fixed image");

    // add the subcomponents to the preset panel
    this.presetPanel.setBorder(new TitledBorder("Presets"));
    // The presets sit in a grid of three columns and two rows, each with horizontal fill and
    // weight 1.0 so the buttons share the width evenly.
    this.presetPanel.setLayout(new GridBagLayout());
    // Row 0 holds the translation, rotation and rigid-body presets; row 1 holds
    // rigid-body-with-scale and full affine.
    GridBagConstrainer.constrain(this.presetPanel,
                                 this.translationOnlyButton,
                                 0, 0,
                                 1, 1,
                                 GridBagConstraints.HORIZONTAL,
                                 GridBagConstraints.CENTER,
                                 1.0, 0.0,
                                 0, 0, 0, 0);
    GridBagConstrainer.constrain(this.presetPanel,
                                 this.rotationOnlyButton,
                                 1, 0,
                                 1, 1,
                                 GridBagConstraints.HORIZONTAL,
                                 GridBagConstraints.CENTER,
                                 1.0, 0.0,
                                 0, 0, 0, 0);
    GridBagConstrainer.constrain(this.presetPanel,
                                 this.rigidBodyButton,
                                 2, 0,
                                 1, 1,
                                 GridBagConstraints.HORIZONTAL,
                                 GridBagConstraints.CENTER,
                                 1.0, 0.0,
                                 0, 0, 0, 0);
    GridBagConstrainer.constrain(this.presetPanel,
                                 this.rigidBodyScaleButton,
                                 0, 1,
                                 1, 1,
                                 GridBagConstraints.HORIZONTAL,
                                 GridBagConstraints.CENTER,
                                 1.0, 0.0,
                                 0, 0, 0, 0);
    GridBagConstrainer.constrain(this.presetPanel,
                                 this.fullAffineButton,
                                 1, 1,
                                 1, 1,
                                 GridBagConstraints.HORIZONTAL,
                                 GridBagConstraints.CENTER,
                                 1.0, 0.0,
                                 0, 0, 0, 0);
    // An empty panel takes the sixth cell so the second row has three weighted columns like the
    // first and the two preset buttons there keep the same widths.
    GridBagConstrainer.constrain(this.presetPanel,
                                 new JPanel(),
                                 2, 1,
                                 1, 1,
                                 GridBagConstraints.HORIZONTAL,
                                 GridBagConstraints.CENTER,
                                 1.0, 0.0,
                                 0, 0, 0, 0);

    // add the subcomponents to the dofPanel
    this.dofPanel.setLayout(new GridBagLayout());
    // The grid has five parameter rows (translation, rotation, scale, then two shear rows), each
    // holding three button/field pairs across six columns, and a sixth row for the options panel.
    this.dofPanel.setBorder(new TitledBorder("Degrees of freedom"));
    
    // add the radio buttons and text fields
    GridBagConstrainer.constrain(this.dofPanel,
                                 this.transXButton,
                                 0, 0,
                                 1, 1,
                                 GridBagConstraints.NONE,
                                 GridBagConstraints.WEST,
                                 0.0, 0.0,
                                 0, 0, 0, 0);
    // When there is no field, an empty panel with the same constraints takes its cell, so the
    // following radio buttons stay in the same columns in both modes.
    if (this.transXField != null)
      GridBagConstrainer.constrain(this.dofPanel,
                                   this.transXField,
                                   GridBagConstraints.RELATIVE, 0,
                                   1, 1,
                                   GridBagConstraints.HORIZONTAL,
                                   GridBagConstraints.WEST,
                                   1.0, 0.0,
                                   0, 0, 0, 0);
    else
      GridBagConstrainer.constrain(this.dofPanel,
                                   new JPanel(),
                                   GridBagConstraints.RELATIVE, 0,
                                   1, 1,
                                   GridBagConstraints.HORIZONTAL,
                                   GridBagConstraints.WEST,
                                   1.0, 0.0,
                                   0, 0, 0, 0);
    // RELATIVE places the component after the ones already added to the same row, so the order of
    // these calls sets the column order.
    GridBagConstrainer.constrain(this.dofPanel,
                                 this.transYButton,
                                 GridBagConstraints.RELATIVE, 0,
                                 1, 1,
                                 GridBagConstraints.NONE,
                                 GridBagConstraints.WEST,
                                 0.0, 0.0,
                                 0, 0, 0, 0);
    if (this.transYField != null)
      GridBagConstrainer.constrain(this.dofPanel,
                                   this.transYField,
                                   GridBagConstraints.RELATIVE, 0,
                                   1, 1,
                                   GridBagConstraints.HORIZONTAL,
                                   GridBagConstraints.WEST,
                                   1.0, 0.0,
                                   0, 0, 0, 0);
    else
      GridBagConstrainer.constrain(this.dofPanel,
                                   new JPanel(),
                                   GridBagConstraints.RELATIVE, 0,
                                   1, 1,
                                   GridBagConstraints.HORIZONTAL,
                                   GridBagConstraints.WEST,
                                   1.0, 0.0,
                                   0, 0, 0, 0);
    GridBagConstrainer.constrain(this.dofPanel,
                                 this.transZButton,
                                 GridBagConstraints.RELATIVE, 0,
                                 1, 1,
                                 GridBagConstraints.NONE,
                                 GridBagConstraints.WEST,
                                 0.0, 0.0,
                                 0, 0, 0, 0);
    if (this.transZField != null)
      GridBagConstrainer.constrain(this.dofPanel,
                                   this.transZField,
                                   GridBagConstraints.RELATIVE, 0,
                                   1, 1,
                                   GridBagConstraints.HORIZONTAL,
                                   GridBagConstraints.WEST,
                                   1.0, 0.0,
                                   0, 0, 0, 0);
    else
      GridBagConstrainer.constrain(this.dofPanel,
                                   new JPanel(),
                                   GridBagConstraints.RELATIVE, 0,
                                   1, 1,
                                   GridBagConstraints.HORIZONTAL,
                                   GridBagConstraints.WEST,
                                   1.0, 0.0,
                                   0, 0, 0, 0);
    // Each row starts with an explicit column 0 and then relies on RELATIVE for its remaining five
    // cells; the rotation row follows the translation pattern.
    GridBagConstrainer.constrain(this.dofPanel,
                                 this.rotateXButton,
                                 0, 1,
                                 1, 1,
                                 GridBagConstraints.NONE,
                                 GridBagConstraints.WEST,
                                 0.0, 0.0,
                                 0, 0, 0, 0);
    if (this.rotateXField != null)
      GridBagConstrainer.constrain(this.dofPanel,
                                   this.rotateXField,
                                   GridBagConstraints.RELATIVE, 1,
                                   1, 1,
                                   GridBagConstraints.HORIZONTAL,
                                   GridBagConstraints.WEST,
                                   1.0, 0.0,
                                   0, 0, 0, 0);
    else
      GridBagConstrainer.constrain(this.dofPanel,
                                   new JPanel(),
                                   GridBagConstraints.RELATIVE, 1,
                                   1, 1,
                                   GridBagConstraints.HORIZONTAL,
                                   GridBagConstraints.WEST,
                                   1.0, 0.0,
                                   0, 0, 0, 0);
    GridBagConstrainer.constrain(this.dofPanel,
                                 this.rotateYButton,
                                 GridBagConstraints.RELATIVE, 1,
                                 1, 1,
                                 GridBagConstraints.NONE,
                                 GridBagConstraints.WEST,
                                 0.0, 0.0,
                                 0, 0, 0, 0);
    if (this.rotateYField != null)
      GridBagConstrainer.constrain(this.dofPanel,
                                   this.rotateYField,
                                   GridBagConstraints.RELATIVE, 1,
                                   1, 1,
                                   GridBagConstraints.HORIZONTAL,
                                   GridBagConstraints.WEST,
                                   1.0, 0.0,
                                   0, 0, 0, 0);
    else
      GridBagConstrainer.constrain(this.dofPanel,
                                   new JPanel(),
                                   GridBagConstraints.RELATIVE, 1,
                                   1, 1,
                                   GridBagConstraints.HORIZONTAL,
                                   GridBagConstraints.WEST,
                                   1.0, 0.0,
                                   0, 0, 0, 0);
    GridBagConstrainer.constrain(this.dofPanel,
                                 this.rotateZButton,
                                 GridBagConstraints.RELATIVE, 1,
                                 1, 1,
                                 GridBagConstraints.NONE,
                                 GridBagConstraints.WEST,
                                 0.0, 0.0,
                                 0, 0, 0, 0);
    if (this.rotateZField != null)
      GridBagConstrainer.constrain(this.dofPanel,
                                   this.rotateZField,
                                   GridBagConstraints.RELATIVE, 1,
                                   1, 1,
                                   GridBagConstraints.HORIZONTAL,
                                   GridBagConstraints.WEST,
                                   1.0, 0.0,
                                   0, 0, 0, 0);
    else
      GridBagConstrainer.constrain(this.dofPanel,
                                   new JPanel(),
                                   GridBagConstraints.RELATIVE, 1,
                                   1, 1,
                                   GridBagConstraints.HORIZONTAL,
                                   GridBagConstraints.WEST,
                                   1.0, 0.0,
                                   0, 0, 0, 0);
    // The scale row follows the same pattern; its fields start at "1" rather than "0".
    GridBagConstrainer.constrain(this.dofPanel,
                                 this.scaleXButton,
                                 0, 2,
                                 1, 1,
                                 GridBagConstraints.NONE,
                                 GridBagConstraints.WEST,
                                 0.0, 0.0,
                                 0, 0, 0, 0);
    if (this.scaleXField != null)
      GridBagConstrainer.constrain(this.dofPanel,
                                   this.scaleXField,
                                   GridBagConstraints.RELATIVE, 2,
                                   1, 1,
                                   GridBagConstraints.HORIZONTAL,
                                   GridBagConstraints.WEST,
                                   1.0, 0.0,
                                   0, 0, 0, 0);
    else
      GridBagConstrainer.constrain(this.dofPanel,
                                   new JPanel(),
                                   GridBagConstraints.RELATIVE, 2,
                                   1, 1,
                                   GridBagConstraints.HORIZONTAL,
                                   GridBagConstraints.WEST,
                                   1.0, 0.0,
                                   0, 0, 0, 0);
    GridBagConstrainer.constrain(this.dofPanel,
                                 this.scaleYButton,
                                 GridBagConstraints.RELATIVE, 2,
                                 1, 1,
                                 GridBagConstraints.NONE,
                                 GridBagConstraints.WEST,
                                 0.0, 0.0,
                                 0, 0, 0, 0);
    if (this.scaleYField != null)
      GridBagConstrainer.constrain(this.dofPanel,
                                   this.scaleYField,
                                   GridBagConstraints.RELATIVE, 2,
                                   1, 1,
                                   GridBagConstraints.HORIZONTAL,
                                   GridBagConstraints.WEST,
                                   1.0, 0.0,
                                   0, 0, 0, 0);
    else
      GridBagConstrainer.constrain(this.dofPanel,
                                   new JPanel(),
                                   GridBagConstraints.RELATIVE, 2,
                                   1, 1,
                                   GridBagConstraints.HORIZONTAL,
                                   GridBagConstraints.WEST,
                                   1.0, 0.0,
                                   0, 0, 0, 0);
    GridBagConstrainer.constrain(this.dofPanel,
                                 this.scaleZButton,
                                 GridBagConstraints.RELATIVE, 2,
                                 1, 1,
                                 GridBagConstraints.NONE,
                                 GridBagConstraints.WEST,
                                 0.0, 0.0,
                                 0, 0, 0, 0);
    if (this.scaleZField != null)
      GridBagConstrainer.constrain(this.dofPanel,
                                   this.scaleZField,
                                   GridBagConstraints.RELATIVE, 2,
                                   1, 1,
                                   GridBagConstraints.HORIZONTAL,
                                   GridBagConstraints.WEST,
                                   1.0, 0.0,
                                   0, 0, 0, 0);
    else
      GridBagConstrainer.constrain(this.dofPanel,
                                   new JPanel(),
                                   GridBagConstraints.RELATIVE, 2,
                                   1, 1,
                                   GridBagConstraints.HORIZONTAL,
                                   GridBagConstraints.WEST,
                                   1.0, 0.0,
                                   0, 0, 0, 0);
    // Shear is split over two rows: this row holds xy, yx and zx, and the next holds xz, yz and
    // zy, so the grid order differs from the field declaration order.
    GridBagConstrainer.constrain(this.dofPanel,
                                 this.shearXYButton,
                                 0, 3,
                                 1, 1,
                                 GridBagConstraints.NONE,
                                 GridBagConstraints.WEST,
                                 0.0, 0.0,
                                 0, 0, 0, 0);
    if (this.shearXYField != null)
      GridBagConstrainer.constrain(this.dofPanel,
                                   this.shearXYField,
                                   GridBagConstraints.RELATIVE, 3,
                                   1, 1,
                                   GridBagConstraints.HORIZONTAL,
                                   GridBagConstraints.WEST,
                                   1.0, 0.0,
                                   0, 0, 0, 0);
    else
      GridBagConstrainer.constrain(this.dofPanel,
                                   new JPanel(),
                                   GridBagConstraints.RELATIVE, 3,
                                   1, 1,
                                   GridBagConstraints.HORIZONTAL,
                                   GridBagConstraints.WEST,
                                   1.0, 0.0,
                                   0, 0, 0, 0);
    GridBagConstrainer.constrain(this.dofPanel,
                                 this.shearYXButton,
                                 GridBagConstraints.RELATIVE, 3,
                                 1, 1,
                                 GridBagConstraints.NONE,
                                 GridBagConstraints.WEST,
                                 0.0, 0.0,
                                 0, 0, 0, 0);
    if (this.shearYXField != null)
      GridBagConstrainer.constrain(this.dofPanel,
                                   this.shearYXField,
                                   GridBagConstraints.RELATIVE, 3,
                                   1, 1,
                                   GridBagConstraints.HORIZONTAL,
                                   GridBagConstraints.WEST,
                                   1.0, 0.0,
                                   0, 0, 0, 0);
    else
      GridBagConstrainer.constrain(this.dofPanel,
                                   new JPanel(),
                                   GridBagConstraints.RELATIVE, 3,
                                   1, 1,
                                   GridBagConstraints.HORIZONTAL,
                                   GridBagConstraints.WEST,
                                   1.0, 0.0,
                                   0, 0, 0, 0);
    GridBagConstrainer.constrain(this.dofPanel,
                                 this.shearZXButton,
                                 GridBagConstraints.RELATIVE, 3,
                                 1, 1,
                                 GridBagConstraints.NONE,
                                 GridBagConstraints.WEST,
                                 0.0, 0.0,
                                 0, 0, 0, 0);
    if (this.shearZXField != null)
      GridBagConstrainer.constrain(this.dofPanel,
                                   this.shearZXField,
                                   GridBagConstraints.RELATIVE, 3,
                                   1, 1,
                                   GridBagConstraints.HORIZONTAL,
                                   GridBagConstraints.WEST,
                                   1.0, 0.0,
                                   0, 0, 0, 0);
    else
      GridBagConstrainer.constrain(this.dofPanel,
                                   new JPanel(),
                                   GridBagConstraints.RELATIVE, 3,
                                   1, 1,
                                   GridBagConstraints.HORIZONTAL,
                                   GridBagConstraints.WEST,
                                   1.0, 0.0,
                                   0, 0, 0, 0);
    // Second shear row: xz, yz and zy, each with a field or filler after its button.
    GridBagConstrainer.constrain(this.dofPanel,
                                 this.shearXZButton,
                                 0, 4,
                                 1, 1,
                                 GridBagConstraints.NONE,
                                 GridBagConstraints.WEST,
                                 0.0, 0.0,
                                 0, 0, 0, 0);
    if (this.shearXZField != null)
      GridBagConstrainer.constrain(this.dofPanel,
                                   this.shearXZField,
                                   GridBagConstraints.RELATIVE, 4,
                                   1, 1,
                                   GridBagConstraints.HORIZONTAL,
                                   GridBagConstraints.WEST,
                                   1.0, 0.0,
                                   0, 0, 0, 0);
    else
      GridBagConstrainer.constrain(this.dofPanel,
                                   new JPanel(),
                                   GridBagConstraints.RELATIVE, 4,
                                   1, 1,
                                   GridBagConstraints.HORIZONTAL,
                                   GridBagConstraints.WEST,
                                   1.0, 0.0,
                                   0, 0, 0, 0);
    GridBagConstrainer.constrain(this.dofPanel,
                                 this.shearYZButton,
                                 GridBagConstraints.RELATIVE, 4,
                                 1, 1,
                                 GridBagConstraints.NONE,
                                 GridBagConstraints.WEST,
                                 0.0, 0.0,
                                 0, 0, 0, 0);
    if (this.shearYZField != null)
      GridBagConstrainer.constrain(this.dofPanel,
                                   this.shearYZField,
                                   GridBagConstraints.RELATIVE, 4,
                                   1, 1,
                                   GridBagConstraints.HORIZONTAL,
                                   GridBagConstraints.WEST,
                                   1.0, 0.0,
                                   0, 0, 0, 0);
    else
      GridBagConstrainer.constrain(this.dofPanel,
                                   new JPanel(),
                                   GridBagConstraints.RELATIVE, 4,
                                   1, 1,
                                   GridBagConstraints.HORIZONTAL,
                                   GridBagConstraints.WEST,
                                   1.0, 0.0,
                                   0, 0, 0, 0);
    GridBagConstrainer.constrain(this.dofPanel,
                                 this.shearZYButton,
                                 GridBagConstraints.RELATIVE, 4,
                                 1, 1,
                                 GridBagConstraints.NONE,
                                 GridBagConstraints.WEST,
                                 0.0, 0.0,
                                 0, 0, 0, 0);
    if (this.shearZYField != null)
      GridBagConstrainer.constrain(this.dofPanel,
                                   this.shearZYField,
                                   GridBagConstraints.RELATIVE, 4,
                                   1, 1,
                                   GridBagConstraints.HORIZONTAL,
                                   GridBagConstraints.WEST,
                                   1.0, 0.0,
                                   0, 0, 0, 0);
    else
      GridBagConstrainer.constrain(this.dofPanel,
                                   new JPanel(),
                                   GridBagConstraints.RELATIVE, 4,
                                   1, 1,
                                   GridBagConstraints.HORIZONTAL,
                                   GridBagConstraints.WEST,
                                   1.0, 0.0,
                                   0, 0, 0, 0);

    // add the rescaling checkbox and the set limits and reset transform buttons, if present
    final JPanel optionsPanel = new JPanel();
    // The options row gets its own GridBagLayout so the checkbox, filler and buttons can be
    // aligned independently of the six columns above.
    optionsPanel.setLayout(new GridBagLayout());
    // The checkbox keeps its natural size at the left; the weighted filler after it soaks up the
    // spare width, pushing any buttons to the right.
    GridBagConstrainer.constrain(optionsPanel,
                                 this.rescaleCheckBox,
                                 0, 0,
                                 1, 1,
                                 GridBagConstraints.NONE,
                                 GridBagConstraints.WEST,
                                 0.0, 0.0,
                                 0, 0, 0, 0);

    // add a filler
    GridBagConstrainer.constrain(optionsPanel,
                                 new JPanel(),
                                 1, 0,
                                 1, 1,
                                 GridBagConstraints.HORIZONTAL,
                                 GridBagConstraints.WEST,
                                 1.0, 0.0,
                                 0, 0, 0, 0);

    // The set-limits and reset buttons are added only in this mode, since both are null otherwise;
    // without them the row holds only the checkbox and filler.
    if (withLimits)
    {
      // This is the only constraint in the file with a non-zero inset value (10), which puts a gap
      // next to the set-limits button.
      GridBagConstrainer.constrain(optionsPanel,
                                   this.setLimitsButton,
                                   2, 0,
                                   1, 1,
                                   GridBagConstraints.NONE,
                                   GridBagConstraints.EAST,
                                   0.0, 0.0,
                                   0, 0, 0, 10);
      // The reset button takes the last cell, so it appears rightmost.
      GridBagConstrainer.constrain(optionsPanel,
                                   this.resetButton,
                                   3, 0,
                                   1, 1,
                                   GridBagConstraints.NONE,
                                   GridBagConstraints.EAST,
                                   0.0, 0.0,
                                   0, 0, 0, 0);
    }
    // The options panel spans all six columns of the parameter grid, on row 5 below the second
    // shear row.
    GridBagConstrainer.constrain(this.dofPanel,
                                 optionsPanel,
                                 0, 5,
                                 6, 1,
                                 GridBagConstraints.HORIZONTAL,
                                 GridBagConstraints.WEST,
                                 1.0, 0.0,
                                 0, 0, 0, 0);

    // add the presets and dof panels
    this.setLayout(new GridBagLayout());
    // Both sub-panels fill in both directions with equal weights, so extra height is shared
    // between the presets box and the degrees-of-freedom box.
    GridBagConstrainer.constrain(this,
                                 this.presetPanel,
                                 0, 0,
                                 1, 1,
                                 GridBagConstraints.BOTH,
                                 GridBagConstraints.CENTER,
                                 1.0, 1.0,
                                 0, 0, 0, 0);
    // The degrees-of-freedom panel sits directly below the presets panel in a single column.
    GridBagConstrainer.constrain(this,
                                 this.dofPanel,
                                 0, 1,
                                 1, 1,
                                 GridBagConstraints.BOTH,
                                 GridBagConstraints.CENTER,
                                 1.0, 1.0,
                                 0, 0, 0, 0);

  } // TransformPanel(withLimits)


  /**
   * Returns a TransformParams object parsed from the Transform Panel.
   *
   * @return the TransformParams value
   *
   * @throws InvalidArgumentException if a setting is invalid in the panel
   */
  TransformParams getTransform()
    throws InvalidArgumentException
  {
    // Boxed Float is used so a parameter can be null, meaning its button is not selected.
    Float rx, ry, rz, tx, ty, tz, sx, sy, sz, sxy, sxz, syx, syz, szx, szy;

    // Each call yields null (unselected), the parsed field value, or the default given here; the
    // first invalid field stops the method with an InvalidArgumentException, so later fields are
    // not checked.
    tx = parseParameter(this.transXButton, this.transXField, 0.0f);
    ty = parseParameter(this.transYButton, this.transYField, 0.0f);
    tz = parseParameter(this.transZButton, this.transZField, 0.0f);
    // Rotations are typed in degrees and converted to radians only when non-null; for example 90
    // becomes 90 * 3.1415927 / 180, about 1.5708, and a blank field stays 0.
    rx = parseParameter(this.rotateXButton, this.rotateXField, 0.0f);
    if (rx != null)
      rx = rx * (float) Math.PI / 180.0f;
    ry = parseParameter(this.rotateYButton, this.rotateYField, 0.0f);
    if (ry != null)
      ry = ry * (float) Math.PI / 180.0f;
    rz = parseParameter(this.rotateZButton, this.rotateZField, 0.0f);
    if (rz != null)
      rz = rz * (float) Math.PI / 180.0f;
    // Scale defaults to 1 rather than 0, so a selected scale with a blank field or no field means
    // no scaling.
    sx = parseParameter(this.scaleXButton, this.scaleXField, 1.0f);
    sy = parseParameter(this.scaleYButton, this.scaleYField, 1.0f);
    sz = parseParameter(this.scaleZButton, this.scaleZField, 1.0f);
    // Shear parameters default to 0, the same as translation.
    sxy = parseParameter(this.shearXYButton, this.shearXYField, 0.0f);
    sxz = parseParameter(this.shearXZButton, this.shearXZField, 0.0f);
    syx = parseParameter(this.shearYXButton, this.shearYXField, 0.0f);
    syz = parseParameter(this.shearYZButton, this.shearYZField, 0.0f);
    szx = parseParameter(this.shearZXButton, this.shearZXField, 0.0f);
    szy = parseParameter(this.shearZYButton, this.shearZYField, 0.0f);

    // The argument order is translation, rotation, scale, then the six shears in xy, xz, yx, yz,
    // zx, zy order, matching the local variables above.
    return new TransformParams(tx, ty, tz,
                               rx, ry, rz,
                               sx, sy, sz,
                               sxy, sxz, syx, syz, szx, szy);
  } // getTransform()


  /**
   * Determines if intensities should be rescaled.
   *
   * @return true if intentensities should be rescaled, otherwise false.
   */
  boolean isRescaleIntensities()
  {
    // Reads the checkbox live, so the result reflects the current UI state, not the stored
    // preference.
    return this.rescaleCheckBox.isSelected();
  } // isRescaleIntensities()


  /**
   * Sets a new tooltip for the rescale checkbox.
   *
   * @param toolTip the new tooltip text.
   */
  void setRescaleToolTip(final String toolTip)
  {
    // Replaces the tooltip set in the constructor; a later call overwrites an earlier one.
    this.rescaleCheckBox.setToolTipText(toolTip);
  } // setRescaleToolTip()


  /**
   * Parse the dof field if the radiobutton is selected and return a Float. If the button is not selected,
   * return null. If the value is valid, return it, otherwise throw an InvalidArgumentException.
   *
   * @param button       the selection button (e.g. this.transXButton)
   * @param field        the corresponding text field (this.transXField)
   * @param defaultValue the default value to use if the field is null or empty.
   *
   * @return the parsed parameter, or a default value, or null
   *
   * @throws InvalidArgumentException if the field does not hold a valid number
   */
  private static Float parseParameter(final JRadioButton button,
                                      final JTextField field,
                                      final float defaultValue)
    throws InvalidArgumentException
  {
    // An unselected button returns null before the field is looked at, so text in a disabled field
    // is ignored.
    if (button.isSelected())
    {
      // A null field, as in a panel built without limits, is treated like a blank one and gives
      // the default.
      if (field != null)
      {
        // The text is trimmed once here, so the further trims below leave it unchanged.
        final String s = field.getText().trim();
        if (s != null && s.trim().length() > 0)
        {
          try
          {
            // Float.valueOf accepts forms such as 1e-3 or NaN as well as plain decimals; for
            // example " 2.5 " becomes 2.5f.
            return Float.valueOf(s.trim());
          }
          catch (NumberFormatException e)
          {
            // The message names the parameter by the button label; for example typing abc in the x
            // translation field gives "Trans x: abc is not a valid number".
            throw new InvalidArgumentException(button.getText().trim() + ": " +
                                               s + " is not a valid number");
          }
        }
        else
          return defaultValue;
      }
      else
        return defaultValue;
    }
    else
      return null;
  } // parseParameter()


  /**
   * Turns the subcomponents enabled or disabled.
   *
   * @param enabled defines whether the components should be enabled or disabled.
   */
  @Override
  public void setEnabled(final boolean enabled)
  {
    // JPanel.setEnabled does not cascade to child components, so each sub-panel and control below
    // is switched explicitly.
    super.setEnabled(enabled);

    // The two sub-panels are switched too, so their own enabled state follows the outer panel.
    this.presetPanel.setEnabled(enabled);
    this.dofPanel.setEnabled(enabled);
    // Preset and radio buttons simply follow the requested state, whatever their selection.
    this.translationOnlyButton.setEnabled(enabled);
    this.rotationOnlyButton.setEnabled(enabled);
    this.rigidBodyButton.setEnabled(enabled);
    this.rigidBodyScaleButton.setEnabled(enabled);
    this.fullAffineButton.setEnabled(enabled);
    // Radio buttons stay enabled even when unselected, so the user can turn a parameter back on.
    this.transXButton.setEnabled(enabled);
    this.transYButton.setEnabled(enabled);
    this.transZButton.setEnabled(enabled);
    this.rotateXButton.setEnabled(enabled);
    this.rotateYButton.setEnabled(enabled);
    this.rotateZButton.setEnabled(enabled);
    this.scaleXButton.setEnabled(enabled);
    this.scaleYButton.setEnabled(enabled);
    this.scaleZButton.setEnabled(enabled);
    this.shearXYButton.setEnabled(enabled);
    this.shearXZButton.setEnabled(enabled);
    this.shearYXButton.setEnabled(enabled);
    this.shearYZButton.setEnabled(enabled);
    this.shearZXButton.setEnabled(enabled);
    this.shearZYButton.setEnabled(enabled);

    // A field is editable only when the panel is enabled and its button is selected; for example
    // setEnabled(true) with Scale x unselected leaves scaleXField disabled.
    if (this.transXField != null)
      this.transXField.setEnabled(enabled && this.transXButton.isSelected());
    if (this.transYField != null)
      this.transYField.setEnabled(enabled && this.transYButton.isSelected());
    if (this.transZField != null)
      this.transZField.setEnabled(enabled && this.transZButton.isSelected());
    if (this.rotateXField != null)
      this.rotateXField.setEnabled(enabled && this.rotateXButton.isSelected());
    if (this.rotateYField != null)
      this.rotateYField.setEnabled(enabled && this.rotateYButton.isSelected());
    if (this.rotateZField != null)
      this.rotateZField.setEnabled(enabled && this.rotateZButton.isSelected());
    if (this.scaleXField != null)
      this.scaleXField.setEnabled(enabled && this.scaleXButton.isSelected());
    if (this.scaleYField != null)
      this.scaleYField.setEnabled(enabled && this.scaleYButton.isSelected());
    if (this.scaleZField != null)
      this.scaleZField.setEnabled(enabled && this.scaleZButton.isSelected());
    if (this.shearXYField != null)
      this.shearXYField.setEnabled(enabled && this.shearXYButton.isSelected());
    if (this.shearXZField != null)
      this.shearXZField.setEnabled(enabled && this.shearXZButton.isSelected());
    if (this.shearYXField != null)
      this.shearYXField.setEnabled(enabled && this.shearYXButton.isSelected());
    if (this.shearYZField != null)
      this.shearYZField.setEnabled(enabled && this.shearYZButton.isSelected());
    if (this.shearZXField != null)
      this.shearZXField.setEnabled(enabled && this.shearZXButton.isSelected());
    if (this.shearZYField != null)
      this.shearZYField.setEnabled(enabled && this.shearZYButton.isSelected());
    // The rescale checkbox has no paired field and simply follows the requested state.
    this.rescaleCheckBox.setEnabled(enabled);
    // These buttons exist only in a panel built with limits, so each is checked for null.
    if (this.setLimitsButton != null)
      this.setLimitsButton.setEnabled(enabled);
    if (this.resetButton != null)
      this.resetButton.setEnabled(enabled);
  } // setEnabled()


  /**
   * Sets default component settings.
   */
  @Override
  public void setDefaults()
  {
    // Restores the same selection pattern as the constructor's preference fallbacks: translation
    // and rotation on, scale and shear off. Calling setSelected does not fire action events, so
    // the FieldToggleListeners are not run by these lines.
    this.transXButton.setSelected(true);
    this.transYButton.setSelected(true);
    this.transZButton.setSelected(true);
    this.rotateXButton.setSelected(true);
    this.rotateYButton.setSelected(true);
    this.rotateZButton.setSelected(true);
    this.scaleXButton.setSelected(false);
    this.scaleYButton.setSelected(false);
    this.scaleZButton.setSelected(false);
    this.shearXYButton.setSelected(false);
    this.shearXZButton.setSelected(false);
    this.shearYXButton.setSelected(false);
    this.shearYZButton.setSelected(false);
    this.shearZXButton.setSelected(false);
    this.shearZYButton.setSelected(false);

    // Rescaling defaults to off, matching the constructor's preference fallback.
    this.rescaleCheckBox.setSelected(false);

    // Field texts are reset to the identity values after the selections change; for a panel built
    // without limits this does nothing.
    this.resetFields();
  } // setDefaults()

  /*
   * Implement the PreferencesSettable interface
   ********************************************************************************************************************/

  /**
   * Save the current component settings to the preferences.
   *
   * @param preferences a Preferences object to use to save the settings.
   */
  @Override
  public void savePreferences(final Preferences preferences)
  {
    // Only selection states are stored under the keys the constructor reads; starting values typed
    // in the fields are not saved.
    preferences.putBoolean(TX_KEY, this.transXButton.isSelected());
    preferences.putBoolean(TY_KEY, this.transYButton.isSelected());
    preferences.putBoolean(TZ_KEY, this.transZButton.isSelected());
    preferences.putBoolean(RX_KEY, this.rotateXButton.isSelected());
    preferences.putBoolean(RY_KEY, this.rotateYButton.isSelected());
    preferences.putBoolean(RZ_KEY, this.rotateZButton.isSelected());
    preferences.putBoolean(SX_KEY, this.scaleXButton.isSelected());
    preferences.putBoolean(SY_KEY, this.scaleYButton.isSelected());
    preferences.putBoolean(SZ_KEY, this.scaleZButton.isSelected());
    preferences.putBoolean(SXY_KEY, this.shearXYButton.isSelected());
    preferences.putBoolean(SXZ_KEY, this.shearXZButton.isSelected());
    preferences.putBoolean(SYX_KEY, this.shearYXButton.isSelected());
    preferences.putBoolean(SYZ_KEY, this.shearYZButton.isSelected());
    preferences.putBoolean(SZX_KEY, this.shearZXButton.isSelected());
    preferences.putBoolean(SZY_KEY, this.shearZYButton.isSelected());
    // The rescale choice is stored under its own key alongside the fifteen parameter flags.
    preferences.putBoolean(INTENSITY_RESCALE_KEY, this.rescaleCheckBox.isSelected());
  } // savePreferences()

  /**
   * Required by PreferencesSettable; the message passed in, whether text or null, is discarded.
   */
  @Override
  public void showError(String s)
  {
    // errors are not displayed by this panel
  } // showError()

  /**
   * Builds a new LimitsPanel each time it runs, so any choices left in an earlier dialog that was
   * cancelled are not kept.
   */
  final void showLimitsDialog ()
  {
    // display a dialog box to collect the limits settings from the user
    final LimitsPanel limitsPanel = new LimitsPanel();
    // The dialog is modal and placed relative to the set-limits button; the call returns only
    // after the user dismisses it.
    final int result = JOptionPane.showConfirmDialog(this.setLimitsButton,
                                                     limitsPanel,
                                                     "Set transform limits",
                                                     JOptionPane.OK_CANCEL_OPTION,
                                                     JOptionPane.PLAIN_MESSAGE);
    // Limits are applied only on OK; Cancel or closing the window returns a different value and
    // leaves the limits untouched.
    if (result == JOptionPane.OK_OPTION)
      limitsPanel.applyLimits();
  } // showLimitsDialog()

  /**
   * Writes the identity texts into all fifteen fields without changing any radio selection or
   * enabled state.
   */
  final void resetFields()
  {
    // Checking transXField alone is enough because the constructor creates all fields together or
    // sets them all to null.
    if (this.transXField != null)
    {
      // The texts match the constructor's initial values: "0" for translation, rotation and shear,
      // "1" for scale.
      this.transXField.setText("0");
      this.transYField.setText("0");
      this.transZField.setText("0");
      this.rotateXField.setText("0");
      this.rotateYField.setText("0");
      this.rotateZField.setText("0");
      this.scaleXField.setText("1");
      this.scaleYField.setText("1");
      this.scaleZField.setText("1");
      this.shearXYField.setText("0");
      this.shearXZField.setText("0");
      this.shearYXField.setText("0");
      this.shearYZField.setText("0");
      this.shearZXField.setText("0");
      this.shearZYField.setText("0");
    }
  } // resetFields()

} // class TransformPanel
