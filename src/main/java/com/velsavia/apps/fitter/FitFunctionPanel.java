package com.velsavia.apps.fitter;

import com.velsavia.expression.ExpressionParser;
import com.velsavia.expression.FunctionDescriptor;
import com.velsavia.expression.NamedVariable;
import com.velsavia.preset.Preset;
import com.velsavia.util.GridBagConstrainer;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.InvalidComponentStateException;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.text.ParseException;

import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;

/**
 * A JPanel for setting a fittable expression together with names for the independent variables in the expression,
 * and names for any fit variables.
 *
 */

class FitFunctionPanel extends FunctionPanel
{
    // instance variables
    private final String name;
    private final FitVariablesPanel fitVarsPanel;
    private final ConstantsPanel constantsPanel;
    /**
     * The owning frame, used for status messages, the input image name and the single-image and
     * contiguous-slices controls.
     */
    final ImageFitterFrame settings;

    // GUI components
    final JTextField formulaField = new JTextField();
    /**
     * "x" is also the name applyPreset restores when a preset has no varName.
     */
    private final JTextField varNameField = new JTextField("x");
    /**
     * Matches getScaleFactor, which reads a blank field as 1.0 too.
     */
    private final JTextField scaleField = new JTextField("1.0");

    /**
     * Creates a FitFunctionPanel with the given name.
     *
     * @param name the name of the function.
     */
    FitFunctionPanel(final ImageFitterFrame imageFitterFrame,
                     final String name)
    {
        super(imageFitterFrame);
        this.settings = imageFitterFrame;
        this.name = name;

        // create the menu bar
        JMenuBar insertTextMenuBar = new JMenuBar();

        // functions menu
        JMenu functionsMenu = new JMenu("Functions");
        functionsMenu.setToolTipText("Insert a new function template into the fit function");
        functionsMenu.setMnemonic(KeyEvent.VK_F);
        insertTextMenuBar.add(functionsMenu);

        // set up the listener for the menu
        InsertTextMenuListener insertTextListener = new InsertTextMenuListener(this);

        // generate the function menu items
        FunctionDescriptor[] functions = ExpressionParser.getFunctionDescriptors();
        JMenuItem oneItem;
        for (int i = 0; i < functions.length; i++)
        {
            oneItem = new JMenuItem(functions[i].label);
            oneItem.setToolTipText("Insert " + functions[i].description + " into the fit function");
            // The action command holds this entry's insertText, which the shared listener
            // receives.
            oneItem.setActionCommand(functions[i].insertText);
            oneItem.addActionListener(insertTextListener);
            functionsMenu.add(oneItem);
        }

        // constants menu
        JMenu constantsMenu = new JMenu();
        // The Constants menu is added to the bar only after Operators, so the bar reads Functions,
        // Operators, Constants.
        constantsMenu.setToolTipText("Insert a new constant into the fit function");
        constantsMenu.setMnemonic(KeyEvent.VK_C);
        constantsMenu.setText("Constants");

        // generate the constant menu items
        FunctionDescriptor[] constants = ExpressionParser.getConstantDescriptors();
        for (int i = 0; i < constants.length; i++)
        {
            oneItem = new JMenuItem(constants[i].label);
            oneItem.setToolTipText("Insert " + constants[i].description + " into the function");
            oneItem.setActionCommand(constants[i].insertText);
            oneItem.addActionListener(insertTextListener);
            constantsMenu.add(oneItem);
        }

        // operators menu
        JMenu operatorsMenu = new JMenu("Operators");
        operatorsMenu.setToolTipText("Insert an new operator into the fit function");
        operatorsMenu.setMnemonic(KeyEvent.VK_O);
        insertTextMenuBar.add(operatorsMenu);

        // generate the operator menu items
        FunctionDescriptor[] operators = ExpressionParser.getOperatorDescriptors();
        for (int i = 0; i < operators.length; i++)
        {
            oneItem = new JMenuItem(operators[i].label);
            oneItem.setToolTipText("Insert " + operators[i].description + " into the function");
            oneItem.setActionCommand(operators[i].insertText);
            oneItem.addActionListener(insertTextListener);
            operatorsMenu.add(oneItem);
        }

        // add in the constants menu bar
        insertTextMenuBar.add(constantsMenu);

        // create the fit variables panel
        this.fitVarsPanel = new FitVariablesPanel(imageFitterFrame);

        // create the constants panel
        this.constantsPanel = new ConstantsPanel(imageFitterFrame);

        // create the data panel
        JPanel funcPanel = new JPanel();
        funcPanel.setLayout(new GridBagLayout());
        funcPanel.setBorder(new TitledBorder("Fit function"));

        // create the formula components
        JLabel formulaLabel = new JLabel("y = ");
        this.formulaField.setToolTipText("Type in the function to be fitted here");
        // Pressing Enter in the formula field fires ToggleOnActionListener.
        this.formulaField.addActionListener(new ToggleOnActionListener(this, imageFitterFrame));

        JLabel varLabel = new JLabel("Indpendent variable name ");
        this.varNameField.setToolTipText("Set the name of the independent variable in the function");
        // The name field carries two action listeners: this one and the RunAfterUpdateListener
        // added below.
        this.varNameField.addActionListener(new TextFieldEntryListener(this));

        JLabel scaleLabel = new JLabel("Scale values by: ");
        this.scaleField.setToolTipText("Scale all independent variable values by this factor (default: 1.0)");
        this.varNameField.addActionListener(new RunAfterUpdateListener(this, imageFitterFrame));

        // add in the formula components
        JPanel varPanel = new JPanel();
        varPanel.setLayout(new GridBagLayout());
        // One row: name label, name field, scale label, scale field; only the two fields have
        // weightx 1.0, so they share any extra width.
        GridBagConstrainer.constrain(varPanel, varLabel,
                0, 0,
                1, 1,
                GridBagConstraints.NONE,
                GridBagConstraints.NORTHWEST,
                0.0, 0.0,
                0, 0, 0, 0);
        GridBagConstrainer.constrain(varPanel, this.varNameField,
                GridBagConstraints.RELATIVE, 0,
                1, 1,
                GridBagConstraints.HORIZONTAL,
                GridBagConstraints.NORTHWEST,
                1.0, 0.0,
                0, 0, 0, 0);
        GridBagConstrainer.constrain(varPanel, scaleLabel,
                GridBagConstraints.RELATIVE, 0,
                1, 1,
                GridBagConstraints.NONE,
                GridBagConstraints.NORTHWEST,
                0.0, 0.0,
                0, 0, 0, 0);
        GridBagConstrainer.constrain(varPanel, this.scaleField,
                GridBagConstraints.RELATIVE, 0,
                1, 1,
                GridBagConstraints.HORIZONTAL,
                GridBagConstraints.NORTHWEST,
                1.0, 0.0,
                0, 0, 0, 0);

        GridBagConstrainer.constrain(funcPanel, formulaLabel,
                0, 0,
                1, 1,
                GridBagConstraints.NONE,
                GridBagConstraints.NORTHWEST,
                0.0, 0.0,
                0, 0, 0, 0);
        GridBagConstrainer.constrain(funcPanel, this.formulaField,
                GridBagConstraints.RELATIVE, 0,
                1, 1,
                GridBagConstraints.HORIZONTAL,
                GridBagConstraints.NORTHWEST,
                1.0, 0.0,
                0, 0, 0, 0);
        // The variable row spans both columns beneath the "y = " label and the formula field.
        GridBagConstrainer.constrain(funcPanel, varPanel,
                0, 1,
                2, 1,
                GridBagConstraints.HORIZONTAL,
                GridBagConstraints.NORTHWEST,
                1.0, 0.0,
                0, 0, 0, 0);

        // layout the main components
        this.setLayout(new GridBagLayout());
        // Column 0 stacks menu bar, function panel, fit variables and constants top to bottom,
        // each at full width.
        GridBagConstrainer.constrain(this, insertTextMenuBar,
                0, 0,
                1, 1,
                GridBagConstraints.HORIZONTAL,
                GridBagConstraints.NORTHWEST,
                1.0, 0.0,
                0, 0, 0, 0);
        GridBagConstrainer.constrain(this, funcPanel,
                0, GridBagConstraints.RELATIVE,
                1, 1,
                GridBagConstraints.HORIZONTAL,
                GridBagConstraints.NORTHWEST,
                1.0, 0.0,
                0, 0, 0, 0);
        GridBagConstrainer.constrain(this, this.fitVarsPanel,
                0, GridBagConstraints.RELATIVE,
                1, 1,
                GridBagConstraints.HORIZONTAL,
                GridBagConstraints.NORTHWEST,
                1.0, 0.0,
                0, 0, 0, 0);
        GridBagConstrainer.constrain(this, this.constantsPanel,
                0, GridBagConstraints.RELATIVE,
                1, 1,
                GridBagConstraints.HORIZONTAL,
                GridBagConstraints.NORTHWEST,
                1.0, 0.0,
                0, 0, 0, 0);

    } // end FitFunctionPanel constructor


    /**
     * Gets the name of the GeneralNLLSQ type function, as there are no specific functions of this type.
     */
    @Override
    public String getFunctionName()
    {
        // The same name is returned whatever formula is entered.
        return new GeneralNLLSQ().getFunctionName();
    }

    /**
     * Creates the function represented by the contents of the tab.
     *
     * @throws InvalidArgumentException if the function cannot be created.
     */
    public GeneralNLLSQ createFunction()
            throws InvalidArgumentException
    {
        // Reading stops at the first invalid part: blank formula, blank variable name, unparsable
        // scale, no fit variables or bad constants, each raising InvalidArgumentException.
        String formula = this.getFormula();
        FitVariable[] fitVars = this.getFitVars();
        NamedVariable[] constants = this.getConstants();
        String varName = this.getParameterName();
        double scaleFactor = this.getScaleFactor();
        return new GeneralNLLSQ(formula,
                fitVars,
                constants,
                varName,
                scaleFactor);

    } // end createFunction()

    /**
     * Gets the name of the independent variable
     *
     * @return the varName, or null if it is not specified.
     */
    @Override
    public String getParameterName()
    {
        try
        {
            // A blank name gives null here instead of an exception; use getVarNameChecked where a
            // name is required.
            return this.getVarNameChecked();
        }
        catch (InvalidArgumentException e)
        {
            return (String) null;
        }
    }

    /**
     * Gets the units of the independent variable: a general function has none.
     *
     * @return the units, always empty.
     */
    @Override
    public String getUnits()
    {
        return "";
    }

    /**
     * Sets the independent variable name in the function panel.
     */
    void setVarName(String name)
    {
        // Null or empty names are ignored, and the frame's input image name is updated only when
        // the text actually changes.
        if (name != null && name.length() > 0)
        {
            if (!varNameField.getText().equals(name))
            {
                this.varNameField.setText(name);
                settings.setInputImageName(name);
            }
        }
    }

    /**
     * Sets the scale factor for the independent variables.
     */
    void setScaleFactor(Float scaleFactor)
    {
        // A null factor blanks the field, which getScaleFactor then reads as 1.0.
        if (scaleFactor == null)
            this.scaleField.setText("");
        else
            this.scaleField.setText(scaleFactor.toString());
    }

    /**
     * Get a Preset string for this FitFunctionPanel that can be saved.
     *
     * @throws InvalidComponentStateException if one of the components contains an invalid value.
     */
    @Override
    public String toPresetString()
            throws InvalidComponentStateException
    {
        try
        {
            StringBuilder buf = new StringBuilder();
            // Produces, for example,
            // "formula=a*x+b,varName=x,varScaleFactor=1.0,#fitVars=2,fitVars=[...],constants=[c=3.0]".
            buf.append("formula=" + getFormula());
            buf.append(",varName=" + this.getVarNameChecked());
            buf.append(",varScaleFactor=" + Float.toString(this.getScaleFactor()));
            FitVariable[] fitVars = this.getFitVars();
            int fitVarCount = fitVars.length;
            // getFitVars throws when there are no fit variables, so this block is always written.
            if (fitVarCount > 0)
            {
                buf.append(",#fitVars=" + fitVarCount + ",fitVars=[");
                for (int i = 0; i < fitVarCount; i++)
                {
                    buf.append(fitVars[i].describe());
                    if (i < fitVarCount - 1)
                        buf.append(",");
                }
                buf.append("]");
            }
            NamedVariable[] constants = this.getConstants();
            int constantCount = constants.length;
            // No constants list is written when there are none; applyPreset then leaves the
            // constants panel unchanged.
            if (constantCount > 0)
            {
                buf.append(",constants=[");
                for (int i = 0; i < constantCount; i++)
                {
                    buf.append(constants[i].getName() + "=" + constants[i].getValue());
                    if (i < constantCount - 1)
                        buf.append(",");
                }
                buf.append("]");
            }
            return buf.toString();
        }
        catch (InvalidArgumentException e)
        {
            // The message goes to the frame's status line before the exception is rethrown.
            settings.showStatus(e.getMessage());
            throw new InvalidComponentStateException(e.getMessage());
        }
    }

    /**
     * Applies a Preset to this FitterPanel.
     *
     * @param presetString the Preset that defines this FitterPanel.
     */
    @Override
    public void applyPreset(String presetString)
    {
        // get the formula
        try
        {
            // A missing or unreadable formula clears the field.
            String func = Preset.extractValue(presetString, "formula", true);
            this.formulaField.setText(func);
        }
        catch (ParseException e)
        {
            this.formulaField.setText("");
        }

        // get the variable name
        String varNameString = null;
        try
        {
            varNameString = Preset.extractValue(presetString, "varName", false);
        }
        catch (ParseException e)
        {
            // do nothing
        }
        if (varNameString != null)
        {
            this.varNameField.setText(varNameString);
        }
        else
        {
            this.varNameField.setText("x");
        }

        // get the independent variable scale factor
        Double scaleFactorDouble = 1.0;
        try
        {
            scaleFactorDouble = Preset.extractDouble(presetString, "varScaleFactor", false);
        }
        catch (ParseException e)
        {
            // do nothing
        }
        if (scaleFactorDouble != null)
        {
            this.scaleField.setText(scaleFactorDouble.toString());
        }
        else
        {
            this.scaleField.setText("1.0"); // set a default value
        }

        // get the fit variables
        try
        {
            // The count is applied to the panel before the array is read and must equal its
            // length. Any failure abandons the remaining fit variables silently, possibly leaving
            // the panel partly filled.
            int numFitVars = Preset.extractInteger(presetString, "#fitVars", false);
            this.fitVarsPanel.setVariableCount(numFitVars);

            // get the fit variables as a string array
            String[] fitVarStrings = Preset.extractArray(presetString, "fitVars", false);
            if (numFitVars != fitVarStrings.length)
                throw new ParseException("mismatch in number of fit vars", 0);
            int i = 0;
            for (String varString : fitVarStrings)
            {
                try
                {
                    final FitVariable fitVar = new FitVariable(varString);
                    // Variables are placed in the order they appear in the preset.
                    this.fitVarsPanel.setVariable(i++, fitVar);
                }
                catch (IOException e)
                {
                    throw new ParseException("couldn't parse Preset: " + e.getMessage(), 0);
                }
            }
        }
        catch (ParseException e)
        {
        }
        catch (InvalidArgumentException e)
        {
        }

        // get the named variables
        try
        {
            // The constant count is set only when a list is present; any failure stops the
            // remaining constants silently.
            String[] constantStrings = Preset.extractArray(presetString, "constants", false);
            if (constantStrings != null)
            {
                int numConstants = constantStrings.length;
                this.constantsPanel.setCount(numConstants);
                int i = 0;
                for (String constantString : constantStrings)
                {
                    NamedVariable var = parseConstant(constantString);
                    this.constantsPanel.setConstantFrom(i++, var);
                }
            }
            // else it may be zero
        }
        catch (ParseException e)
        {
        }
        catch (InvalidArgumentException e)
        {
        }

    } // end applyPreset()

    /**
     * Gets the formula in the tab.
     *
     * @throws InvalidArgumentException if the formula is blank.
     */
    String getFormula()
            throws InvalidArgumentException
    {
        // Surrounding whitespace is removed, so a formula of only spaces counts as blank.
        String formula = this.formulaField.getText().trim();
        if (formula.equals(""))
            throw new InvalidArgumentException("enter a function to fit");
        return formula;
    } // end getFormula()

    /**
     * Gets the name of the independent variable n the function.
     *
     * @throws InvalidArgumentException if the varName name is blank.
     */
    String getVarNameChecked()
            throws InvalidArgumentException
    {
        String varName = this.varNameField.getText().trim();
        if (varName.equals(""))
            throw new InvalidArgumentException("type in the name of the independent variable");
        return varName;
    } // end getVarNameChecked()

    /**
     * Gets the scale factor in the tab.
     *
     * @throws InvalidArgumentException if the scale factor cannot be parsed.
     */
    float getScaleFactor()
            throws InvalidArgumentException
    {
        String scale = this.scaleField.getText().trim();
        float scaleFactor = 1.0F;
        // A blank field means 1.0; "2.5" gives 2.5, while "abc" throws InvalidArgumentException
        // naming the text.
        if (scale != null && !scale.equals(""))
        {
            try
            {
                scaleFactor = Float.parseFloat(scale);
            }
            catch (NumberFormatException e)
            {
                throw new InvalidArgumentException("invalid independent variable scaling factor: " + scale);
            }
        }
        return scaleFactor;
    } // end getScaleFactor()

    /**
     * Gets the fit variables specified in the tab.
     *
     * @throws InvalidArgumentException if the fit variables cannot be created.
     */
    FitVariable[] getFitVars()
            throws InvalidArgumentException
    {
        try
        {
            FitVariable[] fitVars = this.fitVarsPanel.getVariables();
            // Null or empty both mean nothing to fit; a panel state error is rewrapped keeping its
            // cause.
            if (fitVars == null || fitVars.length < 1)
                throw new InvalidArgumentException("no fit variables specified");
            return fitVars;
        }
        catch (InvalidComponentStateException e)
        {
            throw new InvalidArgumentException(e.getMessage(), e);
        }
    } // end getFitVars()

    /**
     * Gets the constants specified in the tabs.
     *
     * @throws InvalidArgumentException if the constants cannot be parsed.
     */
    NamedVariable[] getConstants()
            throws InvalidArgumentException
    {
        try
        {
            return this.constantsPanel.getConstants();
        }
        catch (InvalidComponentStateException e)
        {
            throw new InvalidArgumentException(e.getMessage(), e);
        }
    } // end getConstants()

    /**
     * Parse a constant string to get a NamedVariable object.
     *
     * @param constantString the string to parse.
     * @throws ParseException if the string cannot be parsed.
     */
    static NamedVariable parseConstant(final String constantString)
            throws ParseException
    {
        // Same rules as FitterPreset.parseConstant: "k=0.5" gives name "k" and value 0.5; fewer
        // than two parts throws ParseException.
        try
        {
            String[] elements = constantString.split("=");
            if (elements.length < 2)
                throw new ParseException("couldn't parse Preset: could not get constant from \"" + constantString + "\"", 0);
            return new NamedVariable(elements[0].trim(), Double.parseDouble(elements[1]));
        }
        catch (ParseException | NumberFormatException e)
        {
            throw new ParseException("couldn't parse Preset constant value: " + e.getMessage(), 0);
        }
    } // end parseConstant()

    /**
     * Checks whether a single input image is selected whose slices are not contiguous (e.g. a DWI set).
     *
     * @return true if a single, non-contiguous input image is selected.
     */
    boolean isNonContiguousSingleImage()
    {
        // True only when single-image input is selected and the slices are marked non-contiguous.
        return settings.singleImageButton.isSelected() &&
                !settings.contiguousSlicesPanel.getContiguousSlices();
    }

    @Override
    public FittableFunction getFunction()
            throws InvalidArgumentException
    {
        // A new function is built from the current panel contents on every call.
        return this.createFunction();
    }
} // end class FitFunctionPanel
