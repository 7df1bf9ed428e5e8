/*
 * Builds a Swing panel where the user picks a 2-D or 3-D median filter and a kernel size, then
 * turns that choice into a MedianFilter with a fixed boundary condition. The constructor reads the
 * saved 2-D/3-D choice from a user Preferences node, selects the matching radio button and lays
 * out the controls in a grid. Each getFilter call reads the controls, builds the filter and writes
 * the 3-D choice back to the same node, so the next panel made with that node name opens with it.
 * The kernel size is not saved.
 */
package com.velsavia.filter;

import com.velsavia.image.BoundaryCondition;
import com.velsavia.image.ReadableImage;
import com.velsavia.util.GridBagConstrainer;
import com.velsavia.util.UIScaling;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.prefs.Preferences;

import javax.swing.ButtonGroup;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

/**
 * A specifier panel for Median filters.
 */
public class MedianSpecifierPanel extends SpatialFilter.SpecifierPanel {
  /**
   * The name of the preferences parameter for whether we want a 3D filter.
   */
  private static final String THREE_D_PREFERENCE_NAME = "median3D";

  /**
   * The default value of THREE_D_PREFERENCE_NAME.
   */
  private static final boolean DEFAULT_THREE_D = false;

  /**
   * Both buttons join one ButtonGroup in the constructor, so selecting one clears the other;
   * getFilter relies on this by testing only twoDButton.
   */
  private final JRadioButton twoDButton = new JRadioButton("2-D filter");
  private final JRadioButton threeDButton = new JRadioButton("3-D filter");
  /**
   * Offers only odd sizes, which matters because the MedianFilter constructor throws
   * IllegalArgumentException for an even kernel size.
   */
  private final JComboBox<Integer> kernelSizeComboBox;
  /**
   * Kept so that getFilter writes the preference to the same node that the constructor read it
   * from.
   */
  private final String preferencesNodeName;

  /**
   * Constructor.
   *
   * @param preferencesNodeName the name of a Preferences node, used to store and retrieve default settings.
   */
  MedianSpecifierPanel(String preferencesNodeName) {
    // A JComboBox built from an array selects its first item, so the kernel size starts at 3
    // whatever was chosen last time.
    Integer[] comboBoxItems = new Integer[]{3, 5, 7, 9, 11, 13, 15};
    this.kernelSizeComboBox = new JComboBox<>(comboBoxItems);
    this.kernelSizeComboBox.setToolTipText("Select the filter kernel size");
    this.preferencesNodeName = preferencesNodeName;
    this.setLayout(new GridBagLayout());

    // Preferences.node creates the node if it does not yet exist, so a first run simply falls back
    // to DEFAULT_THREE_D.
    Preferences preferences = Preferences.userRoot().node(preferencesNodeName);

    ButtonGroup group = new ButtonGroup();
    group.add(twoDButton);
    group.add(threeDButton);
    twoDButton.setToolTipText("Select a 2-D median filter");
    threeDButton.setToolTipText("Select a 3-D median filter");

    // doClick selects the button through the group; with no stored value the default of false
    // selects the 2-D button.
    if (preferences.getBoolean(THREE_D_PREFERENCE_NAME, DEFAULT_THREE_D))
      threeDButton.doClick();
    else
      twoDButton.doClick();

    // The radio buttons fill column 0, rows 0 and 1, with scaled insets of 10 on the left and 5 on
    // the right.
    GridBagConstrainer.constrain(this,
                                 twoDButton,
                                 0, 0,
                                 1, 1,
                                 GridBagConstraints.HORIZONTAL,
                                 GridBagConstraints.WEST,
                                 1.0, 0.0,
                                 0,
                                 UIScaling.scaleInt(10),
                                 0,
                                 UIScaling.scaleInt(5));
    GridBagConstrainer.constrain(this,
                                 threeDButton,
                                 0, 1,
                                 1, 1,
                                 GridBagConstraints.HORIZONTAL,
                                 GridBagConstraints.WEST,
                                 1.0, 0.0,
                                 0,
                                 UIScaling.scaleInt(10),
                                 0,
                                 UIScaling.scaleInt(5));
    // This empty panel in row 2 has a vertical weight of 1, so it takes up spare height and keeps
    // the buttons at the top.
    GridBagConstrainer.constrain(this,
                                 new JPanel(),
                                 0, 2,
                                 1, 1,
                                 GridBagConstraints.VERTICAL,
                                 GridBagConstraints.WEST,
                                 0.0, 1.0,
                                 0,
                                 0,
                                 0,
                                 0);
    GridBagConstrainer.constrain(this,
                                 new JLabel("Kernel size: "),
                                 1, 0,
                                 1, 1,
                                 GridBagConstraints.NONE,
                                 GridBagConstraints.WEST,
                                 0.0, 0.0,
                                 0,
                                 0,
                                 0,
                                 0);
    GridBagConstrainer.constrain(this,
                                 kernelSizeComboBox,
                                 2, 0,
                                 1, 1,
                                 GridBagConstraints.NONE,
                                 GridBagConstraints.WEST,
                                 0.0, 0.0,
                                 0,
                                 0,
                                 0,
                                 0);
    // These empty panels, below and to the right of the kernel-size controls, take the remaining
    // width and height, so the label and combo box stay in the top-left area.
    GridBagConstrainer.constrain(this,
                                 new JPanel(),
                                 1, 1,
                                 2, 3,
                                 GridBagConstraints.BOTH,
                                 GridBagConstraints.WEST,
                                 1.0, 1.0,
                                 0,
                                 0,
                                 0,
                                 0);
    GridBagConstrainer.constrain(this,
                                 new JPanel(),
                                 3, 0,
                                 1, 3,
                                 GridBagConstraints.BOTH,
                                 GridBagConstraints.WEST,
                                 1.0, 1.0,
                                 0,
                                 0,
                                 0,
                                 0);
  }

  @Override
  public SpatialFilter getFilter(ReadableImage image) {
    MedianFilter filter;

    // The cast unboxes the selected Integer; the items are all odd, so the MedianFilter
    // constructor accepts the size.
    int kernelSize = (Integer) this.kernelSizeComboBox.getSelectedItem();

    // A 2-D filter keeps a single z slice, so a choice of 5 gives 5x5x1, while 3-D gives 5x5x5.
    if (twoDButton.isSelected())
      filter = new MedianFilter(new int[]{kernelSize, kernelSize, 1},
                                BoundaryCondition.FIXED);
    else
      filter = new MedianFilter(new int[]{kernelSize, kernelSize, kernelSize},
                                BoundaryCondition.FIXED);

    // store the user's preferences for next time
    Preferences.userRoot().node(this.preferencesNodeName).putBoolean(THREE_D_PREFERENCE_NAME,
                                                                     threeDButton.isSelected());

    // The 3-D choice has already been written to Preferences before the filter is returned.
    return filter;
  }

}
