package com.velsavia.apps.fitter;

import com.velsavia.util.GridBagConstrainer;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.InvalidComponentStateException;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * A panel for a fit variable.
 */
class FitVariablePanel extends JPanel
{
    /**
     * Empty text in any of these fields means the value is unset.
     */
    private JTextField nameField = new JTextField();
    private JTextField minField = new JTextField();
    private JTextField maxField = new JTextField();
    private JTextField initGuessField = new JTextField();
    private JTextField scaleField = new JTextField();


    /**
     * Constructs a new FitVariablePanel.
     */
    FitVariablePanel()
    {
        // All five label/field pairs sit on row 0. The labels keep their natural width, and the
        // fields share the spare width equally.
        this.setLayout(new GridBagLayout());
        JLabel nameLabel = new JLabel("Name: ");
        JLabel minLabel = new JLabel("min: ");
        JLabel maxLabel = new JLabel("max: ");
        JLabel initGuessLabel = new JLabel("init. guess: ");
        JLabel scaleLabel = new JLabel("o/p scale: ");

        nameLabel.setToolTipText("Set the name of this variable");
        nameField.setToolTipText("Set the name of this variable");
        minLabel.setToolTipText("Set the minimum limit for this variable");
        minField.setToolTipText("Set the minimum limit for this variable");
        maxLabel.setToolTipText("Set the maximum limit for this variable");
        maxField.setToolTipText("Set the maximum limit for this variable");
        initGuessLabel.setToolTipText("Set the initial guess for this variable");
        initGuessField.setToolTipText("Set the initial guess for this variable");
        scaleLabel.setToolTipText("Set the output scaling factor for this variable");
        scaleField.setToolTipText("Set the output scaling factor for this variable");

        GridBagConstrainer.constrain(this,
            nameLabel,
            0, 0, 1, 1,
            GridBagConstraints.NONE, GridBagConstraints.WEST,
            0.0, 0.0, 0, 0, 0, 0);
        GridBagConstrainer.constrain(this,
            nameField,
            GridBagConstraints.RELATIVE, 0, 1, 1,
            GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
            1.0, 0.0, 0, 0, 0, 0);

        GridBagConstrainer.constrain(this,
            minLabel,
            GridBagConstraints.RELATIVE, 0, 1, 1,
            GridBagConstraints.NONE, GridBagConstraints.WEST,
            0.0, 0.0, 0, 0, 0, 0);
        GridBagConstrainer.constrain(this,
            minField,
            GridBagConstraints.RELATIVE, 0, 1, 1,
            GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
            1.0, 0.0, 0, 0, 0, 0);

        GridBagConstrainer.constrain(this,
            maxLabel,
            GridBagConstraints.RELATIVE, 0, 1, 1,
            GridBagConstraints.NONE, GridBagConstraints.WEST,
            0.0, 0.0, 0, 0, 0, 0);
        GridBagConstrainer.constrain(this,
            maxField,
            GridBagConstraints.RELATIVE, 0, 1, 1,
            GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
            1.0, 0.0, 0, 0, 0, 0);

        GridBagConstrainer.constrain(this,
            initGuessLabel,
            GridBagConstraints.RELATIVE, 0, 1, 1,
            GridBagConstraints.NONE, GridBagConstraints.WEST,
            0.0, 0.0, 0, 0, 0, 0);
        GridBagConstrainer.constrain(this,
            initGuessField,
            GridBagConstraints.RELATIVE, 0, 1, 1,
            GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
            1.0, 0.0, 0, 0, 0, 0);

        GridBagConstrainer.constrain(this,
            scaleLabel,
            GridBagConstraints.RELATIVE, 0, 1, 1,
            GridBagConstraints.NONE, GridBagConstraints.WEST,
            0.0, 0.0, 0, 0, 0, 0);
        GridBagConstrainer.constrain(this,
            scaleField,
            GridBagConstraints.RELATIVE, 0, 1, 1,
            GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
            1.0, 0.0, 0, 0, 0, 0);

    } // constructor


    /**
     * Gets a FitVariable object from the values set in this panel.
     *
     * @return A FitVariable object containing the values set up in this panel.
     * @throws InvalidComponentStateException if any of the values are missing or invalid
     */
    FitVariable getFitVariable() throws InvalidArgumentException, InvalidComponentStateException
    {
        // The name is checked first and throws if blank, which lets the initial-guess error name
        // the variable. min, max and scale may be null. Text in them that does not parse is
        // treated as unset rather than rejected.
        String name = this.getVariableName();
        Double min = this.getMin();
        Double max = this.getMax();
        Double initGuess = this.getInitGuess();
        // The initial guess is the only numeric value that must be present.
        if (initGuess == null)
            throw new InvalidComponentStateException("initial guess must be set for fit variable " +
                name);
        Double scale = this.getScale();

        return new FitVariable(name, min, max, initGuess.doubleValue(), scale);
    } // getFitVariable()


    /**
     * Sets the values set in this panel.
     * <p>
     * We use <code>null</code> for min and/or max to indicate unlimited.
     *
     * @param name      The name of the variable
     * @param min       The minimum value, or null (if unlimited).
     * @param max       The maximum value, or null (if unlimited).
     * @param initGuess The initial guess value, or null (if unset).
     * @param scale     The output scaling factor, or null (if unset).
     */
    void setValues(String name, Double min, Double max, Double initGuess, Double scale)
    {
        this.setVariableName(name);
        this.setMin(min);
        this.setMax(max);
        this.setInitGuess(initGuess);
        this.setScale(scale);
    } // setValues()


    /**
     * Sets the name.
     *
     * @param name The name of the variable, or <code>null</code> if unset.
     */
    void setVariableName(String name)
    {
        if (name == null)
            this.nameField.setText("");
        else
            this.nameField.setText(name);
    } // setVariableName()


    /**
     * Gets the name set in the nameField.
     *
     * @return the name of the variable as a String.
     * @throws InvalidComponentStateException if the name is not set.
     */
    String getVariableName()
        throws InvalidComponentStateException
    {
        String name = this.nameField.getText().trim();
        if (name.equals(""))
            throw new InvalidComponentStateException("fit variable name must be set");
        return name;
    } // getVariableName()


    /**
     * Sets the min.
     *
     * @param min The min value, or null if none.
     */
    void setMin(Double min)
    {
        // -Double.MAX_VALUE is shown as empty, the same as null, so an unbounded minimum reads
        // back as null from getMin.
        if (min == null || min.doubleValue() == -Double.MAX_VALUE)
            this.minField.setText("");
        else
            this.minField.setText(min.toString());
    } // setMin()


    /**
     * Gets the min set in the minField.
     *
     * @return the min value, or null if it is not set or cannot be parsed.
     */
    Double getMin()
    {
        return parseField(this.minField);
    } // getMin()


    /**
     * Sets the max.
     *
     * @param max The max value, or null if none.
     */
    void setMax(Double max)
    {
        // Double.MAX_VALUE is shown as empty, the same as null, so an unbounded maximum reads back
        // as null from getMax.
        if (max == null || max.doubleValue() == Double.MAX_VALUE)
            this.maxField.setText("");
        else
            this.maxField.setText(Double.toString(max.doubleValue()));
    } // setMax()


    /**
     * Gets the max set in the maxField.
     *
     * @return the max value, or null if it is not set or cannot be parsed.
     */
    Double getMax()
    {
        return parseField(this.maxField);
    } // getMax()


    /**
     * Sets the initial guess value.
     *
     * @param initGuess The initial guess value, or null if none.
     */
    void setInitGuess(Double initGuess)
    {
        if (initGuess == null)
            this.initGuessField.setText("");
        else
            this.initGuessField.setText(Double.toString(initGuess.doubleValue()));
    } // setInitGuess()


    /**
     * Gets the initial guess set in the initGuessField.
     *
     * @return the initial guess value, or null if it is not set or cannot be parsed.
     */
    Double getInitGuess()
    {
        return parseField(this.initGuessField);
    } // getInitGuess()


    /**
     * Sets the output scaling factor.
     *
     * @param scale The scale value, or null if none.
     */
    void setScale(Double scale)
    {
        if (scale == null)
            this.scaleField.setText("");
        else
            this.scaleField.setText(Double.toString(scale.doubleValue()));
    } // setScale()


    /**
     * Gets the output scaling factor set in the scaleField.
     *
     * @return the scale value, or null if it is not set or cannot be parsed.
     */
    Double getScale()
    {
        return parseField(this.scaleField);
    } // getScale()


    /**
     * Parses a JTextField as a Double.
     * <p>
     * Will return null if the text cannot be parsed.
     *
     * @param field the text field to parse.
     * @return a Double corresponding to the value of the text in the field, or null if it cannot be parsed.
     */
    static Double parseField(JTextField field)
    {
        // Whitespace is trimmed, so " 1e3 " gives 1000.0. Both "" and "abc" give null, so callers
        // cannot tell a blank field from malformed text.
        String text = field.getText().trim();
        Double result = null;

        if (text.equals(""))
            return null;
        try
        {
            result = Double.valueOf(text);
        }
        catch (NumberFormatException e)
        {
            // do nothing, since result is already null.
        }

        return result;
    } // parseField()


} // class FitVariablePanel
