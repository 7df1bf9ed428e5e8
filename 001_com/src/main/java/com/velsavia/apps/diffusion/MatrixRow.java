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
 * A row of the gradient specifications editor holding one b-matrix: the six unique elements
 * Bxx, Bxy, Bxz, Byy, Byz and Bzz of the symmetric matrix.
 */
class MatrixRow extends JPanel
{
	private static final String[] NAMES = {"Bxx", "Bxy", "Bxz", "Byy", "Byz", "Bzz"};

	private final JTextField[] fields = new JTextField[NAMES.length];

	/**
	 * Constructs a row.
	 *
	 * @param rowNumber     the number of the row shown to the user, from 1.
	 * @param caretListener a listener told of every edit of the row.
	 */
	MatrixRow(final int rowNumber, final CaretListener caretListener)
	{
		this.setLayout(new GridBagLayout());
		GridBagConstrainer.constrain(this, new JLabel(rowNumber + ":"),
									 GridBagConstraints.RELATIVE, 0, 1, 1,
									 GridBagConstraints.NONE, GridBagConstraints.EAST,
									 0.0, 0.0, 0, 0, 0, 5);
		for (int i = 0; i < this.fields.length; i++)
		{
			this.fields[i] = new JTextField(6);
			this.fields[i].setToolTipText("Enter " + NAMES[i] + " of b-matrix " + rowNumber);
			this.fields[i].addCaretListener(caretListener);
			GridBagConstrainer.constrain(this, new JLabel(NAMES[i] + "="),
										 GridBagConstraints.RELATIVE, 0, 1, 1,
										 GridBagConstraints.NONE, GridBagConstraints.EAST,
										 0.0, 0.0, 0, 5, 0, 0);
			GridBagConstrainer.constrain(this, this.fields[i],
										 GridBagConstraints.RELATIVE, 0, 1, 1,
										 GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
										 1.0, 0.0, 0, 0, 0, 0);
		}
	}

	/**
	 * Gets the b-matrix of the row.
	 *
	 * @return {Bxx, Bxy, Bxz, Byy, Byz, Bzz}.
	 * @throws InvalidArgumentException if an element is not a number.
	 */
	float[] getMatrix() throws InvalidArgumentException
	{
		final float[] matrix = new float[this.fields.length];
		for (int i = 0; i < this.fields.length; i++)
		{
			final String text = this.fields[i].getText().trim();
			try
			{
				matrix[i] = Float.parseFloat(text);
			}
			catch (NumberFormatException e)
			{
				throw new InvalidArgumentException("invalid b-matrix element " + NAMES[i] + ": \"" + text + "\"");
			}
		}
		return matrix;
	}

	/**
	 * Shows a b-matrix in the row.
	 *
	 * @param matrix {Bxx, Bxy, Bxz, Byy, Byz, Bzz}.
	 */
	void setMatrix(final float[] matrix)
	{
		for (int i = 0; i < this.fields.length; i++)
			this.fields[i].setText(i < matrix.length ? Float.toString(matrix[i]) : "");
	}

} // class MatrixRow
