package com.velsavia.apps.fitter;

import com.velsavia.util.GridBagConstrainer;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * A panel that displays an input field where you can enter the value of the independent variable for the image.
 */
class IndependentVariablePanel
    extends JPanel
	{
	// private data
	private final JLabel nameLabel = new JLabel();
	private final JTextField valueField;
	private final JLabel unitsLabel = new JLabel();

	final ImageComponentGenerator owner;

	/**
	 * Creates an IndependentVariablePanel for the given owner.
	 *
	 * @param owner the owner ImageComponentGenerator.
	 * @param value not used.
	 * @param enabled     true if this component is enabled.
	 */
	IndependentVariablePanel(final ImageComponentGenerator owner,
							 final int value,
							 final boolean enabled)
	{
		super();
		this.owner = owner;
		this.valueField = new JTextField(5);
		this.valueField.setToolTipText("Enter the independent variable value for this image");
		// owner.panel must be set before this panel is built; a null name falls back to "x".
		String varName = owner.panel.getIndependentVariableName();
		if ( varName == null )
			varName = "x";
		this.nameLabel.setText(varName + "=");
		this.unitsLabel.setText(owner.panel.getIndependentVariableUnits());

		// layout the components
		this.setLayout(new GridBagLayout());
		GridBagConstrainer.constrain(this,
			this.nameLabel,
			0, 0,                       // gridx, gridy
			1, 1,                       // gridwidth, gridheight
			GridBagConstraints.NONE,    // fill
			GridBagConstraints.WEST,    // anchor
			0.0, 0.0,                   // weightx, weighty
			0, 2,                       // top, left padding
			0, 0);                      // bottom, right padding

		// Only the value field has horizontal weight, so it takes any extra width.
		GridBagConstrainer.constrain(this,
			this.valueField,
			1, 0,                          // gridx, gridy
			1, 1,                          // gridwidth, gridheight
			GridBagConstraints.HORIZONTAL, // fill
			GridBagConstraints.WEST,       // anchor
			1.0, 0.0,                      // weightx, weighty
			0, 0,                          // top, left padding
			0, 0);                         // bottom, right padding

		GridBagConstrainer.constrain(this,
			this.unitsLabel,
			2, 0,                       // gridx, gridy
			1, 1,                       // gridwidth, gridheight
			GridBagConstraints.NONE,    // fill
			GridBagConstraints.WEST,    // anchor
			0.0, 0.0,                   // weightx, weighty
			0, 0,                       // top, left padding
			0, 0);                      // bottom, right padding

		// An empty filler in row 1, spanning all three columns, takes the spare space and keeps
		// the controls at the top.
		GridBagConstrainer.constrain(this,
			new JPanel(),
			0, 1,                       // gridx, gridy
			3, 1,                       // gridwidth, gridheight
			GridBagConstraints.BOTH,    // fill
			GridBagConstraints.CENTER,  // anchor
			1.0, 1.0,                   // weightx, weighty
			0, 0,                       // top, left padding
			0, 0);                      // bottom, right padding

		this.setEnabled(enabled);
	}

	/**
	 * Gets the value of the independent variable for the image.
	 * @return the value of the independent variable for the image.
	 * @throws NumberFormatException if the value could not be parsed as a float.
	 */
	float getValue()
		{
		String valueString = this.valueField.getText().trim();

		// Blank input and unparseable text both raise NumberFormatException, each with its own
		// message. Float.parseFloat also accepts forms such as "NaN", "Infinity" and "1.5f".
		if (valueString.length() == 0)
			throw new NumberFormatException("no variable value is set");
		try
			{
			return Float.parseFloat(valueString);
			}
		catch (NumberFormatException e)
			{
			throw new NumberFormatException("could not interpret no variable value");
			}

		}


	/**
	 * Sets the value.
	 * @param value the variable value to set.
	 */
	void setValue(final float value)
		{
		this.valueField.setText(Float.toString(value));
		}

	/**
	 * Sets the variable name.
	 * @param varName the variable name.
	 */
	void setVariableName(String varName)
		{
		// varName must not be null.
		varName = varName.trim();
		this.nameLabel.setText(varName + "=");
		this.valueField.setToolTipText("Enter the " + varName + " value for this image");
		}

	/**
	 * Sets the units.
	 * @param units the units to set.
	 */
	void setUnits(String units)
		{
		if (units == null)
			units = "";
		units = units.trim();
		this.unitsLabel.setText(units);
		}

	/**
	 * Enables or disables this component.
	 * @param enabled if true - enable this component.
	 */
	@Override
	public void setEnabled(final boolean enabled)
		{
		// Swing does not pass enabled state on to child components, so each one is set explicitly.
		super.setEnabled(enabled);
		this.nameLabel.setEnabled(enabled);
		this.valueField.setEnabled(enabled);
		this.unitsLabel.setEnabled(enabled);
		}
	} // class IndependentVariablePanel
