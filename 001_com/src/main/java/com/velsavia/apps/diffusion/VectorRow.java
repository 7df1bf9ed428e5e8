package com.velsavia.apps.diffusion;

import com.velsavia.util.GridBagConstrainer;
import com.velsavia.util.InvalidArgumentException;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.CaretListener;

/**
 * A row of the gradient specifications editor holding one diffusion-encoding gradient vector: its
 * x, y and z components, and the b-factor in the chosen units.
 */
class VectorRow extends JPanel
{
	private final JTextField[] fields = new JTextField[4];

	private final JLabel unitsLabel = new JLabel();

	/**
	 * Constructs a row.
	 *
	 * @param rowNumber     the number of the row shown to the user, from 1.
	 * @param units         the units of the b-factor.
	 * @param caretListener a listener told of every edit of the row.
	 */
	VectorRow(final int rowNumber, final BFactorUnits units, final CaretListener caretListener)
	{
		final String[] names = {"Gx", "Gy", "Gz", "b"};
		this.setLayout(new GridBagLayout());
		GridBagConstrainer.constrain(this, new JLabel(rowNumber + ":"),
									 GridBagConstraints.RELATIVE, 0, 1, 1,
									 GridBagConstraints.NONE, GridBagConstraints.EAST,
									 0.0, 0.0, 0, 0, 0, 5);
		for (int i = 0; i < this.fields.length; i++)
		{
			this.fields[i] = new JTextField(6);
			this.fields[i].setToolTipText("Enter " + names[i] + " for diffusion weighting " + rowNumber);
			this.fields[i].addCaretListener(caretListener);
			GridBagConstrainer.constrain(this, new JLabel(names[i] + "="),
										 GridBagConstraints.RELATIVE, 0, 1, 1,
										 GridBagConstraints.NONE, GridBagConstraints.EAST,
										 0.0, 0.0, 0, 5, 0, 0);
			GridBagConstrainer.constrain(this, this.fields[i],
										 GridBagConstraints.RELATIVE, 0, 1, 1,
										 GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
										 1.0, 0.0, 0, 0, 0, 0);
		}
		GridBagConstrainer.constrain(this, this.unitsLabel,
									 GridBagConstraints.RELATIVE, 0, 1, 1,
									 GridBagConstraints.NONE, GridBagConstraints.WEST,
									 0.0, 0.0, 0, 2, 0, 0);
		this.setUnits(units);
	}

	/**
	 * Sets the units shown for the b-factor.
	 *
	 * @param units the units.
	 */
	void setUnits(final BFactorUnits units)
	{
		this.unitsLabel.setText(units.toString());
	}

	/**
	 * Gets the gradient vector of the row.
	 *
	 * @return {Gx, Gy, Gz, b}.
	 * @throws InvalidArgumentException if a component is not a number.
	 */
	float[] getVector() throws InvalidArgumentException
	{
		final float[] vector = new float[this.fields.length];
		for (int i = 0; i < this.fields.length; i++)
		{
			final String text = this.fields[i].getText().trim();
			try
			{
				vector[i] = Float.parseFloat(text);
			}
			catch (NumberFormatException e)
			{
				throw new InvalidArgumentException("invalid gradient vector component: \"" + text + "\"");
			}
		}
		return vector;
	}

	/**
	 * Shows a gradient vector in the row.
	 *
	 * @param vector {Gx, Gy, Gz} or {Gx, Gy, Gz, b}.
	 */
	void setVector(final float[] vector)
	{
		for (int i = 0; i < this.fields.length; i++)
			this.fields[i].setText(i < vector.length ? Float.toString(vector[i]) : "");
	}

} // class VectorRow
