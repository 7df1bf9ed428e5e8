package com.velsavia.apps.register;

import com.velsavia.util.GridBagConstrainer;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.prefs.Preferences;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

/**
 * A panel, shown in the "Set transform limits" dialog of the {@link TransformPanel}, in which the
 * user sets limits on how far each transform parameter may move from its starting value. Each
 * limit has a check box that turns it on, and a spinner for its size. The limits are kept in the
 * preferences, from where the {@link ParameterCostModel} reads them.
 */
class LimitsPanel
  extends JPanel
{
  /**
   * The row names, in the order translation x, y, z, rotation x, y, z, scale x, y, z, shear.
   */
  private static final String[] NAMES = {"Translation x", "Translation y", "Translation z",
                                         "Rotation x", "Rotation y", "Rotation z",
                                         "Scale x", "Scale y", "Scale z",
                                         "Shear"};

  /**
   * The units of each row: rotations are in degrees, the others in percent.
   */
  private static final String[] UNITS = {"%", "%", "%",
                                         "degrees", "degrees", "degrees",
                                         "%", "%", "%",
                                         "%"};

  /**
   * The preferences that hold the limits: the node that the ParameterCostModel reads.
   */
  private final Preferences preferences;

  private final JCheckBox[] checkBoxes = new JCheckBox[NAMES.length];
  private final JLabel[] labels = new JLabel[NAMES.length];
  private final JSpinner[] spinners = new JSpinner[NAMES.length];
  private final JLabel[] unitsLabels = new JLabel[NAMES.length];

  /**
   * Constructs a LimitsPanel showing the current limits.
   */
  LimitsPanel()
  {
    super();
    this.preferences = Preferences.userRoot().node(ImageRegistrationFrame.packagePath);

    // current limits (null when off), and the bounds and defaults of each row
    final Integer[] current = {ParameterCostModel.getTransXLimit(this.preferences),
                               ParameterCostModel.getTransYLimit(this.preferences),
                               ParameterCostModel.getTransZLimit(this.preferences),
                               ParameterCostModel.getRotXLimit(this.preferences),
                               ParameterCostModel.getRotYLimit(this.preferences),
                               ParameterCostModel.getRotZLimit(this.preferences),
                               ParameterCostModel.getScaleXLimit(this.preferences),
                               ParameterCostModel.getScaleYLimit(this.preferences),
                               ParameterCostModel.getScaleZLimit(this.preferences),
                               ParameterCostModel.getShearLimit(this.preferences)};
    final int[] defaults = {ParameterCostModel.DEFAULT_TRANS_LIMIT, ParameterCostModel.DEFAULT_TRANS_LIMIT,
                            ParameterCostModel.DEFAULT_TRANS_LIMIT, ParameterCostModel.DEFAULT_ROT_LIMIT,
                            ParameterCostModel.DEFAULT_ROT_LIMIT, ParameterCostModel.DEFAULT_ROT_LIMIT,
                            ParameterCostModel.DEFAULT_SCALE_LIMIT, ParameterCostModel.DEFAULT_SCALE_LIMIT,
                            ParameterCostModel.DEFAULT_SCALE_LIMIT, ParameterCostModel.DEFAULT_SHEAR_LIMIT};
    final int[] minima = {ParameterCostModel.MIN_TRANS_LIMIT, ParameterCostModel.MIN_TRANS_LIMIT,
                          ParameterCostModel.MIN_TRANS_LIMIT, ParameterCostModel.MIN_ROT_LIMIT,
                          ParameterCostModel.MIN_ROT_LIMIT, ParameterCostModel.MIN_ROT_LIMIT,
                          ParameterCostModel.MIN_SCALE_LIMIT, ParameterCostModel.MIN_SCALE_LIMIT,
                          ParameterCostModel.MIN_SCALE_LIMIT, ParameterCostModel.MIN_SHEAR_LIMIT};
    final int[] maxima = {ParameterCostModel.MAX_TRANS_LIMIT, ParameterCostModel.MAX_TRANS_LIMIT,
                          ParameterCostModel.MAX_TRANS_LIMIT, ParameterCostModel.MAX_ROT_LIMIT,
                          ParameterCostModel.MAX_ROT_LIMIT, ParameterCostModel.MAX_ROT_LIMIT,
                          ParameterCostModel.MAX_SCALE_LIMIT, ParameterCostModel.MAX_SCALE_LIMIT,
                          ParameterCostModel.MAX_SCALE_LIMIT, ParameterCostModel.MAX_SHEAR_LIMIT};

    this.setLayout(new GridBagLayout());
    for (int i = 0; i < NAMES.length; i++)
    {
      // a stored value outside the spinner's range is brought back into it
      int value = (current[i] != null) ? current[i] : defaults[i];
      value = Math.max(minima[i], Math.min(maxima[i], value));

      this.checkBoxes[i] = new JCheckBox();
      this.checkBoxes[i].setSelected(current[i] != null);
      this.checkBoxes[i].setToolTipText("Select to limit " + NAMES[i].toLowerCase());
      this.labels[i] = new JLabel(NAMES[i] + " limit:");
      this.spinners[i] = new JSpinner(new SpinnerNumberModel(value, minima[i], maxima[i], 1));
      this.unitsLabels[i] = new JLabel(UNITS[i]);
      this.checkBoxes[i].addActionListener(new LimitEnableActionListener(this.labels[i],
                                                                         this.spinners[i],
                                                                         this.unitsLabels[i]));
      ParameterCostModel.setLimitControlsEnabled(this.checkBoxes[i],
                                                 this.labels[i],
                                                 this.spinners[i],
                                                 this.unitsLabels[i]);

      GridBagConstrainer.constrain(this, this.checkBoxes[i],
                                   0, i,
                                   1, 1,
                                   GridBagConstraints.NONE,
                                   GridBagConstraints.WEST,
                                   0.0, 0.0,
                                   0, 0, 0, 0);
      GridBagConstrainer.constrain(this, this.labels[i],
                                   1, i,
                                   1, 1,
                                   GridBagConstraints.NONE,
                                   GridBagConstraints.WEST,
                                   0.0, 0.0,
                                   0, 0, 0, 5);
      GridBagConstrainer.constrain(this, this.spinners[i],
                                   2, i,
                                   1, 1,
                                   GridBagConstraints.HORIZONTAL,
                                   GridBagConstraints.WEST,
                                   1.0, 0.0,
                                   0, 0, 0, 5);
      GridBagConstrainer.constrain(this, this.unitsLabels[i],
                                   3, i,
                                   1, 1,
                                   GridBagConstraints.NONE,
                                   GridBagConstraints.WEST,
                                   0.0, 0.0,
                                   0, 0, 0, 0);
    }
  } // LimitsPanel()


  /**
   * Stores the limits as set in this panel: a limit whose check box is not selected is turned off.
   */
  void applyLimits()
  {
    ParameterCostModel.setTransXLimit(this.preferences, this.getLimit(0));
    ParameterCostModel.setTransYLimit(this.preferences, this.getLimit(1));
    ParameterCostModel.setTransZLimit(this.preferences, this.getLimit(2));
    ParameterCostModel.setRotXLimit(this.preferences, this.getLimit(3));
    ParameterCostModel.setRotYLimit(this.preferences, this.getLimit(4));
    ParameterCostModel.setRotZLimit(this.preferences, this.getLimit(5));
    ParameterCostModel.setScaleXLimit(this.preferences, this.getLimit(6));
    ParameterCostModel.setScaleYLimit(this.preferences, this.getLimit(7));
    ParameterCostModel.setScaleZLimit(this.preferences, this.getLimit(8));
    ParameterCostModel.setShearLimit(this.preferences, this.getLimit(9));
  } // applyLimits()


  /**
   * Gets the limit of one row.
   *
   * @param i the row index.
   * @return the limit, or null if the limit is not selected.
   */
  private Integer getLimit(final int i)
  {
    if (this.checkBoxes[i].isSelected())
      return ParameterCostModel.getSpinnerValue(this.spinners[i]);
    else
      return null;
  } // getLimit()

} // class LimitsPanel
