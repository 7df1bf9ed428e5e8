package com.velsavia.apps.fitter;

import com.velsavia.util.GridBagConstrainer;
import com.velsavia.util.InvalidComponentStateException;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * A panel for entering a constant.
 */
class ConstantPanel extends JPanel
{
	/** the name. */
	private JTextField nameField = new JTextField();
	
	/** the value. */
	private JTextField valueField = new JTextField();
	
	/** Constructor. */
	ConstantPanel()
	{
		this.setLayout(new GridBagLayout());
		
		// names
		JLabel nameLabel = new JLabel("Name: ");
		JLabel valueLabel = new JLabel("value: ");
		
		nameLabel.setToolTipText("Set the name of this constant");
		this.nameField.setToolTipText("Set the name of this constant");
		valueLabel.setToolTipText("Set the value of this constant");
		this.valueField.setToolTipText("Set the value of this constant");
		
		GridBagConstrainer.constrain(this,
								nameLabel,
								0, 0,
								1, 1,
								GridBagConstraints.NONE, GridBagConstraints.WEST,
								0.0D, 0.0D,
								0, 0, 0, 0);

		// The name and value fields each have a weight of 0.5 and share the spare width with the
		// trailing filler, which has weight 1.0.
		GridBagConstrainer.constrain(this,
								this.nameField,
								GridBagConstraints.RELATIVE, 0,
								1, 1,
								GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
								0.5D, 0.0D,
								0, 0, 0, 0);

		GridBagConstrainer.constrain(this,
								valueLabel,
								GridBagConstraints.RELATIVE, 0,
								1, 1,
								GridBagConstraints.NONE, GridBagConstraints.WEST,
								0.0D, 0.0D,
								0, 2, 0, 0);

		GridBagConstrainer.constrain(this,
								this.valueField,
								GridBagConstraints.RELATIVE, 0,
								1, 1,
								GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
								0.5D, 0.0D,
								0, 0, 0, 0);	

		// filler
		GridBagConstrainer.constrain(this,
								new JPanel(),
								GridBagConstraints.RELATIVE, 0,
								1, 1,
								GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
								1.0D, 0.0D,
								0, 0, 0, 0);
	} // constructor
	
	/**
	 * Gets the constant from the panel.
	 * @return the constant.
	 * @throws InvalidComponentStateException if the name or value is not set.
	 */
	com.velsavia.expression.NamedVariable getConstant()
		throws InvalidComponentStateException
	{
		// The name is checked first, so an empty name is reported before a missing value.
		String name = this.getConstantName();
		Double value = this.getValue();
		if (value == null)
			throw new InvalidComponentStateException("the value of constant \"" + name +"\" must be set");
		return new com.velsavia.expression.NamedVariable(name, value);
	} // getConstant() method
	
	/**
	 * Sets this panel variable to the specified settings.
	 * @param name the name of the variable
	 * @param value the value of the variable
	 */
	void setConstant(final String name, final Double value)
	{
		this.setConstantName(name);
		this.setValue(value);
	} // setConstant() method
	
	/**
	 * Sets the name to the given value.
	 * @param name the name, or null to clear it
	 */
	void setConstantName(final String name)
	{
		if (name == null)
			this.nameField.setText("");
		else
			this.nameField.setText(name);
	}
	
	/**
	 * Gets the variable name.
	 * @return the variable name
	 * @throws InvalidComponentStateException if the name field is not set
	 */
	String getConstantName() throws InvalidComponentStateException
	{
		String nameFieldValue = this.nameField.getText().trim();
		// Because the text is trimmed, a name made only of whitespace counts as unset.
		if (nameFieldValue.equals(""))
			throw new InvalidComponentStateException("constant name must be set");
		return nameFieldValue;
	} // getConstantName() method

	/**
	 * Sets the value of the variable.
	 * @param value the value to set it to
	 */
	void setValue(final Double value)
	{
		// NaN is shown as an empty field, so getValue() reads it back as null rather than NaN.
		if (value == null || value.isNaN())
			this.valueField.setText("");
		else
			this.valueField.setText(value.toString());
	}
	
	/**
	 * Gets the value of this constant.
	 * @return the value, or null if it's not set.
	 */
	Double getValue()
	{
		return parseField(this.valueField);
	}
	
	/**
	 * Parses a field to return a double value.
	 * @param field the field to parse.
	 * @return the value, or null if the field is empty or not a number.
	 */
	static Double parseField(final JTextField field)
	{
		// Returns null for an empty field or unparseable text. Double.valueOf also accepts forms
		// such as "NaN", "Infinity" and a trailing d or f suffix, so those come back as numbers.
		final String field_String = field.getText().trim();
		if (field_String.equals(""))
			return null;
		
		double field_double;
		
		try
		{
			field_double = Double.valueOf(field_String);
		}
		catch (NumberFormatException e)
		{
			return null;
		}
		
		return field_double;
		
	} //parseField() method
	
} // class ConstantPanel
