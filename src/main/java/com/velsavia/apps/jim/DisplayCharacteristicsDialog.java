/*
 * Lets the user edit three display parameters, the minimum and maximum luminance in cd/m² and the
 * gamma, in a modal dialog whose fields start from ColourMapping's current values. Button actions
 * are handled by separate listener classes that are handed this dialog. applySettings turns the
 * text into settings: it parses and range-checks each field, requires the minimum to be below the
 * maximum, stores the three values through ColourMapping.setDisplaySettings and then has the
 * owning MasterMainDisplayFrame refresh its colour mappings. Every validation error travels as a
 * NumberFormatException and ends in one beep and error message, with the settings left unchanged.
 */
package com.velsavia.apps.jim;

import com.velsavia.image.ColourMapping;
import com.velsavia.image.InvalidColourMappingException;
import com.velsavia.util.Beep;
import com.velsavia.util.ComponentUtils;
import com.velsavia.util.FrameUtils;
import com.velsavia.util.GridBagConstrainer;

import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Class to select the display characteristics parameters to be used in the display.
 */
final class DisplayCharacteristicsDialog extends JDialog {
  /** Text field for the minimum luminance of the display. */
  final JTextField minLuminanceField = new JTextField(8);
  /** Text field for the maximum luminance of the display. */
  final JTextField maxLuminanceField = new JTextField(8);
  /** Text field for the gamma setting of the display. */
  final JTextField gammaField = new JTextField(8);
   /** The MasterMainDisplayFrame this dialog is being used with. */
  private final MasterMainDisplayFrame displayFrame;

  /**
   * Constructor.
   *
   * @param displayFrame the MasterMainDisplayFrame this dialog is being used with.
   */
 public DisplayCharacteristicsDialog(final MasterMainDisplayFrame displayFrame) {
    // Modal, so input to the owner frame is blocked while the dialog is showing.
    super(displayFrame, "Display Characteristics", true); // modal dialog
    // Kept so that applySettings can have this frame redo its colour mappings after new settings
    // are stored.
    this.displayFrame = displayFrame;

    // text fields
    this.minLuminanceField.setText(Float.toString(ColourMapping.getMinLuminance()));
    // The fields open with ColourMapping's current values, so applying without edits re-submits
    // the settings already in force, still subject to the range checks.
    this.minLuminanceField.setToolTipText("The display luminance when displaying pure black under ambient light");
    this.maxLuminanceField.setText(Float.toString(ColourMapping.getMaxLuminance()));
    this.maxLuminanceField.setToolTipText("The display luminance when displaying pure white under ambient light");
    this.gammaField.setText(Float.toString(ColourMapping.getGamma()));
    this.gammaField.setToolTipText("The gamma value for the display");
    // buttons
    final JPanel buttonPanel = new JPanel();
    buttonPanel.setLayout(new GridBagLayout());

    final JButton defaultsButton = new JButton("Set Defaults");
    defaultsButton.setToolTipText("Click to put the defaults in the fields");
    // Each button's behaviour lives in a separate listener class constructed with this dialog.
    defaultsButton.addActionListener(new DisplayCharacteristicsDialog$DefaultsActionListener(this));
    defaultsButton.setMargin(ComponentUtils.NULL_INSETS);

    final JButton applyButton = new JButton("Apply");
    applyButton.setToolTipText("Click to apply the settings");
    applyButton.addActionListener(new DisplayCharacteristicsDialog$ApplyActionListener(this));
    applyButton.setMargin(ComponentUtils.NULL_INSETS);

    final JButton saveButton = new JButton("Apply & Save");
    saveButton.setToolTipText("Click to save the display settings for this computer");
    saveButton.addActionListener(new DisplayCharacteristicsDialog$SaveSettingsNodeActionListener(this));
    saveButton.setMargin(ComponentUtils.NULL_INSETS);

    final JButton doneButton = new JButton("Done");
    doneButton.setToolTipText("Click to finish");
    doneButton.addActionListener(new DisplayCharacteristicsDialog$DoneActionListener(this));
    doneButton.setMargin(ComponentUtils.NULL_INSETS);

    // The button row is one grid row: a filler of weight 1.0 at each end and fillers of weight 0.2
    // between the four buttons. Spare width is shared by weight, 1 + 3 × 0.2 + 1 = 2.6 in total,
    // so 260 spare pixels give 100 to each end and 20 to each inner gap, keeping the buttons
    // grouped near the centre.
    GridBagConstrainer.constrain(buttonPanel,
            new JPanel(),
            0,
            0,
            1,
            1,
            GridBagConstraints.BOTH,
            GridBagConstraints.WEST,
            1.0,
            1.0,
            0,
            0,
            0,
            0);
    
    // RELATIVE places each component directly after the previous one added to row 0, so the order
    // of these calls is the left-to-right order of the row.
    GridBagConstrainer.constrain(buttonPanel,
            defaultsButton,
            GridBagConstraints.RELATIVE,
            0,
            1,
            1,
            GridBagConstraints.NONE,
            GridBagConstraints.CENTER,
            0.0,
            0.0,
            5,
            0,
            5,
            0);
    GridBagConstrainer.constrain(buttonPanel,
            new JPanel(),
            GridBagConstraints.RELATIVE,
            0,
            1,
            1,
            GridBagConstraints.BOTH,
            GridBagConstraints.CENTER,
            0.2,
            0.2,
            0,
            0,
            0,
            0);
    
    GridBagConstrainer.constrain(buttonPanel,
            applyButton,
            GridBagConstraints.RELATIVE,
            0,
            1,
            1,
            GridBagConstraints.NONE,
            GridBagConstraints.CENTER,
            0.0,
            0.0,
            5,
            0,
            5,
            0);
    GridBagConstrainer.constrain(buttonPanel,
            new JPanel(),
            GridBagConstraints.RELATIVE,
            0,
            1,
            1,
            GridBagConstraints.BOTH,
            GridBagConstraints.CENTER,
            0.2,
            0.2,
            0,
            0,
            0,
            0);
    
    GridBagConstrainer.constrain(buttonPanel,
            saveButton,
            GridBagConstraints.RELATIVE,
            0,
            1,
            1,
            GridBagConstraints.NONE,
            GridBagConstraints.CENTER,
            0.0,
            0.0,
            5,
            0,
            5,
            0);
    GridBagConstrainer.constrain(buttonPanel,
            new JPanel(),
            GridBagConstraints.RELATIVE,
            0,
            1,
            1,
            GridBagConstraints.BOTH,
            GridBagConstraints.CENTER,
            0.2,
            0.2,
            0,
            0,
            0,
            0);
    
    GridBagConstrainer.constrain(buttonPanel,
            doneButton,
            GridBagConstraints.RELATIVE,
            0,
            1,
            1,
            GridBagConstraints.NONE,
            GridBagConstraints.CENTER,
            0.0,
            0.0,
            5,
            0,
            5,
            0);
    GridBagConstrainer.constrain(buttonPanel,
            new JPanel(),
            GridBagConstraints.RELATIVE,
            0,
            1,
            1,
            GridBagConstraints.BOTH,
            GridBagConstraints.EAST,
            1.0,
            1.0,
            0,
            0,
            0,
            0);
    // put components in the content pane
    final Container c = this.getContentPane();
    // The content pane is a three-column grid of name label, text field and unit label, one row
    // per parameter, with the button panel spanning the full width underneath.
    c.setLayout(new GridBagLayout());

    // min luminance
    GridBagConstrainer.constrain(c,
            new JLabel("Min. luminance"),
            0,
            0,
            1,
            1,
            GridBagConstraints.NONE,
            GridBagConstraints.EAST,
            0.0,
            0.0,
            0,
            10,
            0,
            5);
    // Fields and unit labels carry weightx 1.0 while the name labels carry 0, so widening the
    // dialog widens only the second and third columns.
    GridBagConstrainer.constrain(c,
            this.minLuminanceField,
            GridBagConstraints.RELATIVE,
            0,
            1,
            1,
            GridBagConstraints.HORIZONTAL,
            GridBagConstraints.CENTER,
            1.0,
            0.0,
            5,
            0,
            5,
            0);
    GridBagConstrainer.constrain(c,
            new JLabel("<html>Cd / m<sup>2</sup>"),
            GridBagConstraints.RELATIVE,
            0,
            1,
            1,
            GridBagConstraints.HORIZONTAL,
            GridBagConstraints.CENTER,
            1.0,
            0.0,
            5,
            0,
            5,
            0);

    // max luminance
    GridBagConstrainer.constrain(c,
            new JLabel("Max. luminance"),
            0,
            1,
            1,
            1,
            GridBagConstraints.NONE,
            GridBagConstraints.EAST,
            0.0,
            0.0,
            0,
            10,
            0,
            5);
    GridBagConstrainer.constrain(c,
            this.maxLuminanceField,
            GridBagConstraints.RELATIVE,
            1,
            1,
            1,
            GridBagConstraints.HORIZONTAL,
            GridBagConstraints.CENTER,
            1.0,
            0.0,
            5,
            0,
            5,
            0);
    GridBagConstrainer.constrain(c,
            new JLabel("<html>Cd / m<sup>2</sup>"),
            GridBagConstraints.RELATIVE,
            1,
            1,
            1,
            GridBagConstraints.HORIZONTAL,
            GridBagConstraints.CENTER,
            1.0,
            0.0,
            5,
            0,
            5,
            0);

    // gamma
    GridBagConstrainer.constrain(c,
            new JLabel("Gamma"),
            0,
            2,
            1,
            1,
            GridBagConstraints.NONE,
            GridBagConstraints.EAST,
            0.0,
            0.0,
            0,
            5,
            0,
            5);
    GridBagConstrainer.constrain(c,
            this.gammaField,
            GridBagConstraints.RELATIVE,
            2,
            1,
            1,
            GridBagConstraints.HORIZONTAL,
            GridBagConstraints.CENTER,
            1.0,
            0.0,
            5,
            0,
            5,
            5);
    // An empty label fills the gamma row's third cell, since gamma has no unit.
    GridBagConstrainer.constrain(c,
            new JLabel(""), GridBagConstraints.RELATIVE,
            2,
            1,
            1,
            GridBagConstraints.HORIZONTAL,
            GridBagConstraints.CENTER,
            1.0,
            0.0,
            5,
            0,
            5,
            0);
    // button panel
    GridBagConstrainer.constrain(c,
            buttonPanel,
            0,
            3,
            GridBagConstraints.REMAINDER,
            1,
            GridBagConstraints.HORIZONTAL,
            GridBagConstraints.CENTER,
            1.0,
            0.0,
            5,
            0,
            5,
            0);

    // end of constructor
    this.pack();
    FrameUtils.centreComponent(this, displayFrame);
  } // constructor

  /**
   * Applies the settings from the dialog's fields to the display.
   */
  final void applySettings() {
    // Unparsable text, an out-of-range value and a minimum not below the maximum all arrive as
    // NumberFormatException, so the single catch below reports every one of them.
    try {
      final float minLuminances = this.parseMinLuminance();
      final float maxLuminance = this.parseMaxLuminance();
      // Fields are parsed in the order minimum, maximum, gamma, and the first failure aborts the
      // rest, so one error is reported per attempt; the min/max comparison runs only after all
      // three parse, so an invalid gamma is reported ahead of an ordering mistake.
      final float gamma = this.parseGamma();
      // Equal values are rejected as well: a minimum of 100 with a maximum of 100 fails here.
      // Nothing is applied unless all three parses and this check pass.
      if (minLuminances >= maxLuminance) 
        throw new NumberFormatException("max luminance must be greater than min");
      
      {
        // The values are stored before the frame is asked to refresh its colour mappings; any
        // failure above skips both steps.
        ColourMapping.setDisplaySettings(minLuminances, maxLuminance, gamma);
        this.displayFrame.refreshColourMappings();
      }
    } // try
    catch (final NumberFormatException e) {
      // The message reads, for example, "Error: gamma value is above allowed maximum (3.0)."; the
      // fields keep the user's text so it can be corrected.
      Beep.boop();
      JOptionPane.showMessageDialog(this,
                                    "Error: " + e.getMessage() + ".",
                                    "NotSet!",
                                    JOptionPane.ERROR_MESSAGE);
    }
  } // applySettings method


  /**
   * Utility method for parsing the MinLuminance field. Does lots of validation and throws exceptions if not ok.
   *
   * @return the minimum luminance, as a float.
   */
  private float parseMinLuminance() {
    float minLuminance;
    try {
      // trim() tolerates surrounding spaces; an empty or non-numeric field makes parseFloat throw,
      // and it is rethrown with a message naming this field so the error dialog says which entry
      // is wrong.
      minLuminance = Float.parseFloat(this.minLuminanceField.getText().trim());
    }
    catch (final NumberFormatException e) {
      throw new NumberFormatException("minimum luminance is invalid");
    }
    // Accepted range is 0.1 to 3900.0 inclusive; e.g. 0.05 fails here while 3900 passes.
    if (minLuminance < 0.1F) {
      throw new NumberFormatException("minimum luminance is below allowed minimum (0.1)");
    }
    if (minLuminance > 3900.0F) {
      throw new NumberFormatException("minimum luminance is above allowed maximum (3900.0)");
    }
    return minLuminance;
  } // parseMinLuminance method

  /**
   * Utility method for parsing the maxLuminance field. Does lots of validation and throws exceptions if not ok.
   *
   * @return the maximum luminance, as a float.
   */
  private float parseMaxLuminance() {
    float maxLuminance;
    try {
      // Parsed and bounded like the minimum (0.1 to 3900.0 inclusive); the two luminances are
      // compared with each other only in applySettings.
      maxLuminance = Float.parseFloat(this.maxLuminanceField.getText().trim());
    }
    catch (final NumberFormatException e) {
      throw new NumberFormatException("maximum luminance is invalid");
    }
    if (maxLuminance < 0.1F) {
      throw new NumberFormatException("maximum luminance is below allowed minimum (0.1)");
    }
    if (maxLuminance > 3900.0F) {
      throw new NumberFormatException("maximum luminance is above allowed maximum (3900.0)");
    }
    return maxLuminance;
  } // parseMaxLuminance method

  /**
   * Utility method for parsing the gamma field. Does lots of validation and throws exceptions if not ok.
   *
   * @return the gamma value, as a float.
   */
  private float parseGamma() {
    float gamma;
    try {
      gamma = Float.parseFloat(this.gammaField.getText().trim());
    }
    catch (final NumberFormatException e) {
      throw new NumberFormatException("gamma value is invalid");
    }
    // Gamma must lie in 1.0 to 3.0 inclusive; a typical 2.2 passes, while 0.9 fails here and 3.5
    // fails on the next test.
    if (gamma < 1.0F) {
      throw new NumberFormatException("gamma value is below allowed minimum (1.0)");
    }
    if (gamma > 3.0F) {
      throw new NumberFormatException("gamma value is above allowed maximum (3.0)");
    }
    return gamma;
  } // parseGamma method

} // DisplayCharacteristicsDialog class
