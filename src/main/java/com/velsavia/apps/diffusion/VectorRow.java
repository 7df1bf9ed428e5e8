package com.velsavia.apps.diffusion;

import com.velsavia.util.GridBagConstrainer;
import com.velsavia.util.InvalidArgumentException;

import java.awt.GridBagConstraints;

import javax.swing.JLabel;
import javax.swing.event.CaretListener;

/**
 * A row of the gradient specifications editor holding one diffusion-encoding gradient vector: its
 * x, y and z components, and the b-factor in the chosen units.
 */
class VectorRow extends FieldsRow
{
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
		super(rowNumber, new String[] {"Gx", "Gy", "Gz", "b"}, " for diffusion weighting ",
			  i -> "invalid gradient vector component", caretListener);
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
		return this.getNumbers();
	}

	/**
	 * Shows a gradient vector in the row.
	 *
	 * @param vector {Gx, Gy, Gz} or {Gx, Gy, Gz, b}.
	 */
	void setVector(final float[] vector)
	{
		this.setNumbers(vector);
	}

} // class VectorRow
