/*
 * Builds a Swing panel where the user picks a 2-D or 3-D patch similarity filter and sets its
 * noise level, either as a slider percentage or as a typed standard deviation, and then turns
 * those choices into a filter. The constructor restores earlier choices from a user preferences
 * node whose name the caller supplies. It lays out a dimension column beside a sizing column and
 * adds listeners so the percent label follows the slider and only one of the two noise panels is
 * visible. getFilter reads the same widgets and builds the filter through
 * PatchSimilarityFilter.newInstance. Only after that call returns does it write the choices back
 * to the same node, so the next panel made with that node name starts from them.
 */
package com.velsavia.filter;

import com.velsavia.image.ReadableImage;
import com.velsavia.util.FixedSizeLabel;
import com.velsavia.util.GridBagConstrainer;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.UIScaling;
import com.velsavia.util.VelsaviaFormattedTextField;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.prefs.Preferences;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * The panel for specifying a PatchSimilarityFilter.
 * <p/>
 * The following parameters may be specified via Velsavia preferences:
 * <ul>
 * <li>patchSimilarity3D (default is false)</li>
 * </ul>
 */
public class PatchSimilarityFilter$PatchSimilaritySpecifierPanel extends SpatialFilter$SpecifierPanel
{
    /** Key name for the preference node. */
    public final static String THREE_D_PREFERENCE_NAME = "patchSimilarity3D";

    /** Key name for the specify noise percent preference node. */
    private final static String SPECIFY_NOISE_PERCENT_PREFERENCE_NAME = "patchSimilaritySpecifyNoisePercent";

    /** Key name for the noise percent preference node. */
    private final static String NOISE_PERCENT_PREFERENCE_NAME = "patchSimilarityNoisePercent";

    /** Key name for the noise SD preference node. */
    private final static String NOISE_SD_PREFERENCE_NAME = "patchSimilarityNoiseSD";

    /** Default 3D setting. */
    public final static boolean DEFAULT_THREE_D = false;

    /** Default noise percent check box setting. */
    private static final boolean DEFAULT_SPECIFY_NOISE_PERCENT = true;

    /** Default noise percent. */
    private static final int DEFAULT_NOISE_PERCENT = 10;

    /** Default noise SD. */
    private static final int DEFAULT_NOISE_SD = 20;

    /** The radio button for specifying a 2D filter */
    private final JRadioButton twoDButton = new JRadioButton("2-D filter");

    /** The radio button for specifying a 3D filter */
    private final JRadioButton threeDButton = new JRadioButton("3-D filter");

    /** The check box for specifying the noise percentage. */
    final JCheckBox noisePercentCheckBox = new JCheckBox("Specifiy noise level as a percentage of robust image " +
                                                             "intensity range");

    /** The slider for specifying the noise level percentage. */
    final JSlider noisePercentSlider = new JSlider(JSlider.HORIZONTAL,
                                                   1,
                                                   100,
                                                   DEFAULT_NOISE_PERCENT);

    /** The label for the noise percentage slider. */
    final FixedSizeLabel noisePercentLabel = new FixedSizeLabel("100%", Color.BLACK);

    /** The text field for specifying the noise SD. */
    private final VelsaviaFormattedTextField noiseSDTextField;

    /** The preferences key name to use. */
    private final String preferencesNodeName;

    /**
     * Initialise the panel.
     *
     * @param preferencesNodeName the preferences key name to use when getting preferences.
     */
    PatchSimilarityFilter$PatchSimilaritySpecifierPanel(final String preferencesNodeName)
    {
        super();
        this.setLayout(new GridBagLayout());
        this.preferencesNodeName = preferencesNodeName;
        // Preferences.userRoot().node creates the node if it does not exist. Each get below falls
        // back to its default when the key is absent, so a fresh node gives percent mode, 10%, an
        // SD of 20 and a 2-D filter.
        Preferences prefs = Preferences.userRoot().node(this.preferencesNodeName);
        this.noisePercentCheckBox.setSelected(prefs.getBoolean(SPECIFY_NOISE_PERCENT_PREFERENCE_NAME, DEFAULT_SPECIFY_NOISE_PERCENT));
        // The slider was built with the range 1 to 100, and JSlider clamps any value set outside
        // that range. A stored 150 would show as 100, and a stored 0 would show as 1.
        this.noisePercentSlider.setValue(prefs.getInt(NOISE_PERCENT_PREFERENCE_NAME, DEFAULT_NOISE_PERCENT));
        this.noisePercentSlider.setToolTipText("Set the noise suppression level, as a percentage of the robust image intensity range.");
        // The int default 20 widens to 20.0f for getFloat. The text field is created here, not at
        // its declaration, because its starting value comes from the preferences read just above.
        this.noiseSDTextField = new VelsaviaFormattedTextField(prefs.getFloat(NOISE_SD_PREFERENCE_NAME, DEFAULT_NOISE_SD));
        this.noiseSDTextField.setToolTipText("Set the standard deviation of the noise");

        // Grouping the buttons makes them exclusive, so selecting one clears the other. Until one
        // is clicked, neither is selected.
        ButtonGroup buttonGroup = new ButtonGroup();
        buttonGroup.add(this.twoDButton);
        buttonGroup.add(this.threeDButton);
        this.twoDButton.setToolTipText("Select a 2-D filter");
        this.threeDButton.setToolTipText("Select a 3-D filter");

        // doClick selects the button as if the user had pressed it, and it runs after grouping so
        // the other button is cleared. A stored true selects 3-D, and a missing key falls back to
        // false and selects 2-D.
        if(prefs.getBoolean(THREE_D_PREFERENCE_NAME, DEFAULT_THREE_D))
            this.threeDButton.doClick();
        else
            this.twoDButton.doClick();

        JPanel noisePercentPanel = new JPanel();
        noisePercentPanel.setLayout(new GridBagLayout());
        // The listener keeps the label in step while the slider moves. For example, a value of 37
        // shows "37%".
        this.noisePercentSlider.addChangeListener(new ChangeListener()
        {
            public void stateChanged(final ChangeEvent e)
            {
                PatchSimilarityFilter$PatchSimilaritySpecifierPanel.this.noisePercentLabel.setText(Integer.toString(noisePercentSlider.getValue())
                                                                                 + "%");
            }
        });
        // The change listener fires only on later moves, so the label is set once here. It
        // replaces the construction text "100%" with the restored value, for example "10%" for the
        // default.
        this.noisePercentLabel.setText(Integer.toString(this.noisePercentSlider.getValue()) + "%");
        // add components to the noisePercentPanel
        GridBagConstrainer.constrain(noisePercentPanel,
                                     new JLabel("Noise suppression level"),
                                     0,
                                     0,
                                     1,
                                     1,
                                     GridBagConstraints.NONE,
                                     GridBagConstraints.WEST,
                                     0.0,
                                     0.0,
                                     0,
                                     UIScaling.scaleInt(10),
                                     0,
                                     UIScaling.scaleInt(2));
        // RELATIVE as the column places the slider straight after the label in row 0. Horizontal
        // fill with a weight of 1.0 lets the slider stretch when the panel widens.
        GridBagConstrainer.constrain(noisePercentPanel,
                                     this.noisePercentSlider,
                                     GridBagConstraints.RELATIVE,
                                     0,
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
        // The percent label follows the slider in the same row, without fill, so it keeps its own
        // width.
        GridBagConstrainer.constrain(noisePercentPanel,
                                     this.noisePercentLabel,
                                     GridBagConstraints.RELATIVE,
                                     0,
                                     1,
                                     1,
                                     GridBagConstraints.NONE,
                                     GridBagConstraints.WEST,
                                     0.0,
                                     0.0,
                                     UIScaling.scaleInt(2),
                                     0,
                                     0,
                                     0);
        // An empty filler panel takes the last column of row 0 and shares spare width with the
        // slider.
        GridBagConstrainer.constrain(noisePercentPanel,
                                     new JPanel(),
                                     GridBagConstraints.RELATIVE,
                                     0,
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

        // The SD row mirrors the percent row, with a label followed by the field and a filler. It
        // is shown only when the percent check box is cleared.
        JPanel noiseSDPanel = new JPanel();
        noiseSDPanel.setLayout(new GridBagLayout());
        // add components to the noiseSDPanel
        GridBagConstrainer.constrain(noiseSDPanel,
                                     new JLabel("Noise SD"),
                                     0,
                                     0,
                                     1,
                                     1,
                                     GridBagConstraints.NONE,
                                     GridBagConstraints.WEST,
                                     0.0,
                                     0.0,
                                     0,
                                     UIScaling.scaleInt(10),
                                     0,
                                     UIScaling.scaleInt(2));
        // The text field stretches horizontally, in the same way as the slider in the percent row.
        GridBagConstrainer.constrain(noiseSDPanel,
                                     this.noiseSDTextField,
                                     GridBagConstraints.RELATIVE,
                                     0,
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
        // This filler shares spare width with the text field so the row does not collapse to the
        // left.
        GridBagConstrainer.constrain(noiseSDPanel,
                                     new JPanel(),
                                     GridBagConstraints.RELATIVE,
                                     0,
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

        // add components to the sizingPanel
        JPanel sizingPanel = new JPanel();
        // The sizing column stacks the check box in row 0, the percent panel in row 1 and the SD
        // panel in row 2, with a filler in row 3. Rows 1 and 2 take turns being visible.
        sizingPanel.setLayout(new GridBagLayout());
        GridBagConstrainer.constrain(sizingPanel,
                                     this.noisePercentCheckBox,
                                     0,
                                     0,
                                     1,
                                     1,
                                     GridBagConstraints.HORIZONTAL,
                                     GridBagConstraints.WEST,
                                     1.0,
                                     0.0,
                                     0,
                                     UIScaling.scaleInt(2),
                                     0,
                                     0);
        GridBagConstrainer.constrain(sizingPanel,
                                     noisePercentPanel,
                                     0,
                                     1,
                                     1,
                                     1,
                                     GridBagConstraints.HORIZONTAL,
                                     GridBagConstraints.WEST,
                                     1.0,
                                     0.0,
                                     0,
                                     UIScaling.scaleInt(0),
                                     0,
                                     0);
        GridBagConstrainer.constrain(sizingPanel,
                                     noiseSDPanel,
                                     0,
                                     2,
                                     1,
                                     1,
                                     GridBagConstraints.HORIZONTAL,
                                     GridBagConstraints.WEST,
                                     1.0,
                                     0.0,
                                     0,
                                     UIScaling.scaleInt(0),
                                     0,
                                     0);
        // The filler has weights of 1.0 in both directions and fills both ways, so it absorbs
        // vertical slack and keeps the rows above pinned to the top.
        GridBagConstrainer.constrain(sizingPanel,
                                     new JPanel(),
                                     0,
                                     3,
                                     1,
                                     1,
                                     GridBagConstraints.BOTH,
                                     GridBagConstraints.NORTHWEST,
                                     1.0,
                                     1.0,
                                     0,
                                     0,
                                     0,
                                     0);

        // The check box chooses the mode. The listener shows the percent panel and hides the SD
        // panel, or the reverse, so exactly one noise input is visible after each click.
        this.noisePercentCheckBox.addActionListener(new ActionListener()
        {
            public void actionPerformed(final ActionEvent e)
            {
                // By the time actionPerformed runs, isSelected already reports the new state of
                // the check box, so the panels match the box without any inversion.
                noisePercentPanel.setVisible(noisePercentCheckBox.isSelected());
                noiseSDPanel.setVisible(!noisePercentCheckBox.isSelected());
            }
        });
        // The check box was set from preferences before this listener existed, so the listener
        // never fired for it. This initial call brings the panels in line with the restored mode.
        noisePercentPanel.setVisible(this.noisePercentCheckBox.isSelected());
        noiseSDPanel.setVisible(!this.noisePercentCheckBox.isSelected());

        // add components to this panel
        JPanel dimensionPanel = new JPanel();
        // The dimension column holds the two radio buttons in rows 0 and 1, stacked under each
        // other.
        dimensionPanel.setLayout(new GridBagLayout());
        GridBagConstrainer.constrain(dimensionPanel,
                                     this.twoDButton,
                                     0,
                                     0,
                                     1,
                                     1,
                                     GridBagConstraints.NONE,
                                     GridBagConstraints.WEST,
                                     0.0,
                                     0.0,
                                     0,
                                     UIScaling.scaleInt(10),
                                     0,
                                     0);
        GridBagConstrainer.constrain(dimensionPanel,
                                     this.threeDButton,
                                     0,
                                     1,
                                     1,
                                     1,
                                     GridBagConstraints.NONE,
                                     GridBagConstraints.WEST,
                                     0.0,
                                     0.0,
                                     0,
                                     UIScaling.scaleInt(10),
                                     0,
                                     0);
        // An empty panel in row 2 takes all vertical weight and pushes the radio buttons to the
        // top.
        GridBagConstrainer.constrain(dimensionPanel, new JPanel(), 0, 2, 1, 1,
                                     GridBagConstraints.VERTICAL,
                                     GridBagConstraints.WEST, 0.0, 1.0, 0, 0, 0, 0);
        // The dimension column has a horizontal weight of 0.0, so it keeps its natural width, and
        // the sizing column beside it takes the extra width.
        GridBagConstrainer.constrain(this, dimensionPanel, 0, 0, 1, 1,
                                     GridBagConstraints.VERTICAL,
                                     GridBagConstraints.NORTHWEST, 0.0, 1.0, 0, 0, 0, 0);
        // The sizing column sits in column 1 and fills both ways with full weight, so it takes any
        // extra space the panel gains.
        GridBagConstrainer.constrain(this, sizingPanel, 1, 0, 1, 1, GridBagConstraints.BOTH,
                                     GridBagConstraints.NORTH, 1.0, 1.0, UIScaling.scaleInt(2), 0, 0, 0);
    }

    /**
     * Exactly one of the noise values is non-null when the filter is built. The percent is set in
     * check box mode, and the SD is set otherwise.
     */
    @Override
    public SpatialFilter getFilter(final ReadableImage image)
        throws InvalidArgumentException
    {
        // Both values start as null, and only the active mode assigns its own variable. The other
        // stays null when passed to newInstance.
        Float noisePercent = null;
        Float noiseSD = null;
        // In percent mode the integer slider value becomes a float percentage, for example 25
        // becomes 25.0f.
        if(this.noisePercentCheckBox.isSelected())
            noisePercent = (float)this.noisePercentSlider.getValue();
        else
        {
            try
            {
                // Float.parseFloat ignores leading and trailing whitespace, so " 12.5 " gives
                // 12.5f. Empty or non-numeric text throws NumberFormatException.
                noiseSD = Float.parseFloat(this.noiseSDTextField.getText());
            }
            catch(NumberFormatException e)
            {
                // A parse failure is turned into null so that the single check below covers every
                // bad entry.
                noiseSD = null;
            }
            // The exception message asks the user for the SD. The method returns before any
            // preference is written, so the stored values stay as they were.
            if(noiseSD == null)
                throw new InvalidArgumentException("enter the standard deviation of the noise");
        }
        // The 3-D flag comes from the radio button. The percent and SD values are passed with
        // whichever one is unused left as null.
        PatchSimilarityFilter filter = PatchSimilarityFilter.newInstance(image, noisePercent, noiseSD, this.threeDButton.isSelected());
        // Preferences are written only after newInstance returns. If the filter cannot be built,
        // the stored choices are left unchanged.
        Preferences prefs = Preferences.userRoot().node(this.preferencesNodeName);
        prefs.putBoolean(THREE_D_PREFERENCE_NAME, this.threeDButton.isSelected());
        prefs.putBoolean(SPECIFY_NOISE_PERCENT_PREFERENCE_NAME, this.noisePercentCheckBox.isSelected());
        // Only the value for the active mode is stored, and the value for the other mode keeps
        // whatever was saved before. In this branch noisePercent is non-null, so intValue turns it
        // back into the slider's integer, for example 25.0f becomes 25.
        if(this.noisePercentCheckBox.isSelected())
            prefs.putInt(NOISE_PERCENT_PREFERENCE_NAME, noisePercent.intValue());
        else
            prefs.putFloat(NOISE_SD_PREFERENCE_NAME, noiseSD);
        return filter;
    }

}
