package com.velsavia.apps.fitter;

import com.velsavia.preset.Preset;
import com.velsavia.util.GridBagConstrainer;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.InvalidComponentStateException;
import com.velsavia.util.LocaleIndependentFormats;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.text.ParseException;
import java.util.prefs.Preferences;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * A panel for setting up a function to estimate either T<sub>1</sub> or R<sub>1</sub>.
 */
class R1T1FitPanel extends FunctionPanel
{
    /**
     * The state of this checkbox decides which keys the max value is read from and written to
     * (maxR1 or maxT1). It also decides the texts that updateLabels shows.
     */
    protected final JCheckBox estimateR1Box = new JCheckBox("Estimate R1, rather than T1");
    protected final JCheckBox unitsSecondsBox = new JCheckBox();
    private final JLabel maxLabel = new JLabel();
    /**
     * An empty field means there is no maximum. Any other text must parse to a positive number, as
     * checked in getMaxValue.
     */
    protected final JTextField maxField = new JTextField(3);
    private final JLabel unitsLabel = new JLabel();
    /**
     * This panel is placed in the last row and takes all the spare vertical weight, so the rows
     * above stay at the top. It is protected, so other classes in the package and subclasses can
     * add components to its own GridBagLayout.
     */
    protected final JPanel fillPanel = new JPanel();

    protected final String prefsNodeName;

    /**
     * Constructs a new R1T1FitPanel.
     *
     * @param parentFrame   The parent frame.
     * @param prefsNodeName the name of the preferences node for this function
     */
    R1T1FitPanel(final ImageFitterFrame parentFrame,
                 final String prefsNodeName)
    {
        super(parentFrame);

        this.prefsNodeName = prefsNodeName;

        // Settings come from the preferences node passed in, so panels built with different node
        // names keep separate settings.
        Preferences prefs = Preferences.userRoot().node(this.prefsNodeName);
        // read in R1 option from preferences
        boolean estimateR1 = prefs.getBoolean("fitR1", false);
        this.estimateR1Box.setSelected(estimateR1);
        this.estimateR1Box.setToolTipText("<html>" +
            "Select to estimate the R<sub>1</sub> value, rather than T<sub>1</sub>." +
            "<br>" +
            "<b>Note:</b> be sure to create floating-point images if this option is selected.");

        boolean unitsSeconds = prefs.getBoolean("unitsSeconds", false);
        this.unitsSecondsBox.setSelected(unitsSeconds);

        // This must run after both checkboxes are restored, because the label and tooltip texts
        // depend on the R1/T1 choice.
        this.updateLabels();

        // read in max field contents from preferences
        String maxText = null;
        // The stored max is looked up under the key for the mode just restored, so a saved T1
        // limit is never shown as an R1 limit. A missing key gives "", which leaves the field
        // empty.
        if (this.estimateR1Box.isSelected())
            maxText = prefs.get("maxR1", "");
        else
            maxText = prefs.get("maxT1", "");
        if (maxText != null && maxText.length() > 0)
        {
            try
            {
                // A stored value that does not parse is ignored, and the field stays empty (no
                // maximum).
                this.maxField.setText(Double.valueOf(maxText).toString());
            }
            catch (NumberFormatException e)
            {
                // do nothing
            }
        }

        // attach actionListener to checkbox
        this.estimateR1Box.addActionListener(new R1FitPanelListener(this));

        // attach the layout managers to the panel
        this.fillPanel.setLayout(new GridBagLayout());
        this.setLayout(new GridBagLayout());

        int row = 0;
        GridBagConstrainer.constrain(this,
            this.estimateR1Box,
            0, GridBagConstraints.RELATIVE, 1, 1,
            GridBagConstraints.NONE, GridBagConstraints.WEST,
            0.0, 0.0, 0, 0, 0, 0);
        // This spacer takes the horizontal weight on row 0, which pushes the max label, field and
        // units to the right of the checkbox.
        GridBagConstrainer.constrain(this,
            new JPanel(),
            GridBagConstraints.RELATIVE, 0, 1, 1,
            GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
            1.0, 0.0, 0, 0, 0, 0);
        GridBagConstrainer.constrain(this,
            this.maxLabel,
            GridBagConstraints.RELATIVE, 0, 1, 1,
            GridBagConstraints.NONE, GridBagConstraints.WEST,
            0.0, 0.0, 0, 0, 0, 0);
        GridBagConstrainer.constrain(this,
            this.maxField,
            GridBagConstraints.RELATIVE, 0, 1, 1,
            GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
            1.0, 0.0, 0, 5, 0, 0);
        GridBagConstrainer.constrain(this,
            this.unitsLabel,
            GridBagConstraints.RELATIVE, 0, 1, 1,
            GridBagConstraints.NONE, GridBagConstraints.WEST,
            0.0, 0.0, 0, 2, 0, 0);
        row++;
        // The checkbox spans the rest of row 1, below all of row 0.
        GridBagConstrainer.constrain(this,
            this.unitsSecondsBox,
            0, row, GridBagConstraints.REMAINDER, 1,
            GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
            1.0, 0.0, 0, 0, 0, 0);
        row++;
        GridBagConstrainer.constrain(this,
            this.fillPanel,
            0, row, GridBagConstraints.REMAINDER, 1,
            GridBagConstraints.BOTH, GridBagConstraints.NORTHWEST,
            1.0, 1.0, 0, 0, 0, 0);
    } // constructor


    /**
     * Sets the option string.
     * <p>
     * This method is used to ensure the panel settings correspond to a preset option.
     *
     * @param optionString the option string to set up the panel
     */
    @Override
    public void applyPreset(final String optionString)
    {
        // set estimate checkbox
        boolean estimateR1;
        // A missing or malformed key falls back to unchecked (false).
        try
        {
            Boolean seqBool = Preset.extractBoolean(optionString, "fitR1");
            estimateR1 = (seqBool != null) ? seqBool.booleanValue() : false;
        }
        catch (ParseException pe)
        {
            estimateR1 = false;
        }
        this.estimateR1Box.setSelected(estimateR1);
        this.updateLabels();

        // set units checkbox
        boolean unitsSeconds;
        try
        {
            Boolean seqBool = Preset.extractBoolean(optionString, "unitsSeconds");
            unitsSeconds = (seqBool != null) ? seqBool.booleanValue() : false;
        }
        catch (ParseException pe)
        {
            unitsSeconds = false;
        }
        this.unitsSecondsBox.setSelected(unitsSeconds);

        // set maxField contents
        Double maxTValue = null;
        try
        {
            // The max key follows the mode just set from the string. If there is no such key the
            // field is cleared. A malformed value leaves the field as it was.
            if (estimateR1)
                maxTValue = Preset.extractDouble(optionString, "maxR1", false);
            else
                maxTValue = Preset.extractDouble(optionString, "maxT1", false);
            if (maxTValue != null)
                this.maxField.setText(maxTValue.toString());
            else
                this.maxField.setText("");
        }
        catch (ParseException pe)
        {
            // do nothing
        }

    } // applyPreset()


    /**
     * Gets the options in a String form, suitable for storage in a preset.
     * <p>
     * The option string is in "name=value,name=value,..." format.  This string can
     * be passed to applyPreset() to set up the panel again.
     *
     * @return An option string suitable for storage in a preset.
     * @throws InvalidComponentStateException if any of the components is in an invalid state.
     */
    @Override
    public String toPresetString() throws InvalidComponentStateException
    {
        // The result looks like "fitR1=true,unitsSeconds=false,maxR1=0.05". The max entry is left
        // out when the field is empty. A malformed or non-positive max becomes an
        // InvalidComponentStateException.
        try
        {
            StringBuilder result = new StringBuilder();

            // get estimate checkbox
            result.append("fitR1=" + Boolean.toString(this.estimateR1Box.isSelected()));

            // get units checkbox
            result.append("," + "unitsSeconds=" + Boolean.toString(this.unitsSecondsBox.isSelected()));

            // get maxField values
            Double maxT1 = this.getMaxValue();
            if (maxT1 != null)
            {
                if (this.estimateR1Box.isSelected())
                    result.append(",maxR1=" + maxT1);
                else
                    result.append(",maxT1=" + maxT1);
            }

            return result.toString();
        }
        catch (InvalidArgumentException e)
        {
            throw new InvalidComponentStateException(e.getMessage());
        }

    } // toPresetString()


    void updateLabels()
    {
        // In R1 mode the max is a rate in 1/ms; in T1 mode it is a time in ms.
        if (this.estimateR1Box.isSelected())
        { // estimate R1
            this.maxLabel.setText("Max. R1:");
            this.unitsLabel.setText("1/ms");
            this.unitsSecondsBox.setText("Calculate results with units of 1/seconds");
            this.maxLabel.setToolTipText("<html>" +
                "Enter the maximum allowed R<sub>1</sub> value," +
                "<br>" +
                "in ms<sup>-1</sup>");
            this.maxField.setToolTipText("<html>" +
                "Enter the maximum allowed R<sub>1</sub> value," +
                "<br>" +
                "in ms<sup>-1</sup>");
            this.unitsSecondsBox.setToolTipText("<html>" +
                "If selected, the resulting R<sub>1</sub> images will have" +
                "<br>" +
                "intensity units of seconds<sup>-1</sup>");
        }
        else
        { // estimate T1
            this.maxLabel.setText("Max. T1:");
            this.unitsLabel.setText("ms");
            this.unitsSecondsBox.setText("Calculate results with units of seconds");
            this.maxLabel.setToolTipText("<html>" +
                "Enter the maximum allowed T<sub>1</sub> value," +
                "<br>" +
                "in ms");
            this.maxField.setToolTipText("<html>" +
                "Enter the maximum allowed T<sub>1</sub> value," +
                "<br>" +
                "in ms");
            this.unitsSecondsBox.setToolTipText("<html>" +
                "If selected, the resulting T<sub>1</sub> images will have intensity units of seconds.<br>" +
                "<b>Note:</b> be sure to create floating-point images if this option isselected.");

        }
    } // updateLabels()


    /**
     * Gets the name of the function set up by this panel.
     *
     * @return the function name.
     */
    @Override
    public String getFunctionName()
    {
        // A default SRT1 is built only to read its name, so the name never depends on the panel
        // settings.
        return (new SRT1()).getFunctionName();
    } // getFunctionName()


    /**
     * Creates the SRT1 function based on the GUI, and stores the settings in the preferences.
     *
     * @return an SRT1 Function
     * @throws InvalidArgumentException if the maxT1 field is set to an invalid value
     */
    public SRT1 createFunction() throws InvalidArgumentException
    {
        boolean estimateR1 = this.estimateR1Box.isSelected();
        boolean unitsInSeconds = this.unitsSecondsBox.isSelected();
        // The max is validated before anything is written, so an invalid field throws and leaves
        // the stored preferences unchanged.
        Double maxTValue = this.getMaxValue();

        // Every successful call saves the settings, including calls made through getFunction.
        Preferences prefs = Preferences.userRoot().node(this.prefsNodeName);
        // write option selections to preferences
        prefs.putBoolean("fitR1", estimateR1);
        prefs.putBoolean("unitsSeconds", unitsInSeconds);
        // Only the key for the current mode is written or removed. The other mode's stored max is
        // kept, and the constructor reads it if that mode is restored.
        if (estimateR1)
            if (maxTValue != null)
                prefs.put("maxR1", maxTValue.toString());
            else
                prefs.remove("maxR1");
        else if (maxTValue != null)
            prefs.put("maxT1", maxTValue.toString());
        else
            prefs.remove("maxT1");

        // return the T1 function
        return new SRT1(estimateR1, this.unitsSecondsBox.isSelected(), maxTValue);
    } // createFunction()


    /**
     * Gets the maximum value if one is set.
     *
     * @return the maximum value in the maxField, or null if not set.
     * @throws InvalidArgumentException if the maxT1 field is set to an invalid value
     */
    private Double getMaxValue() throws InvalidArgumentException
    {
        // For example, " 2000 " gives 2000.0 and "" gives null (no limit). "0", "-5" and "abc"
        // each throw InvalidArgumentException.
        Double maxVal = null;
        String maxText = this.maxField.getText().trim();
        if (maxText.length() > 0)
        {
            try
            {
                maxVal = Double.parseDouble(maxText);
            }
            catch (NumberFormatException e)
            {
                throw new InvalidArgumentException("invalid maximum value: " + maxText);
            }
            if (maxVal <= 0.0)
                throw new InvalidArgumentException("invalid non-positive maximum value");
        }
        return maxVal;
    } // getMaxValue()


    /**
     * Gets the name of the independent parameter used when fitting.
     * <p>
     * In this case it is TR.
     *
     * @return the name of the parameter
     */
    @Override
    public String getParameterName()
    {
        // TR is the independent variable for this fit, given in ms (see getUnits).
        return "TR";
    }


    /**
     * Gets the units of the independent parameter used when fitting.
     * <p>
     * In this case it is ms.
     *
     * @return the units of the parameter
     */
    @Override
    public String getUnits()
    {
        return "ms";
    }


    /**
     * Gets the function being fitted.
     *
     * @return the function to be fitted.
     * @throws InvalidArgumentException if the maximum value is invalid.
     */
    @Override
    public FittableFunction getFunction() throws InvalidArgumentException
    {
        return this.createFunction();
    }


} // class R1T1FitPanel
