package com.velsavia.apps.diffusion;

import com.velsavia.util.InvalidArgumentException;

import javax.swing.event.CaretListener;

/**
 * A row of the gradient specifications editor holding one b-matrix: the six unique elements
 * Bxx, Bxy, Bxz, Byy, Byz and Bzz of the symmetric matrix.
 */
class MatrixRow extends FieldsRow
{
	private static final String[] NAMES = {"Bxx", "Bxy", "Bxz", "Byy", "Byz", "Bzz"};

	/**
	 * Constructs a row.
	 *
	 * @param rowNumber     the number of the row shown to the user, from 1.
	 * @param caretListener a listener told of every edit of the row.
	 */
	MatrixRow(final int rowNumber, final CaretListener caretListener)
	{
		super(rowNumber, NAMES, " of b-matrix ", i -> "invalid b-matrix element " + NAMES[i], caretListener);
	}

	/**
	 * Gets the b-matrix of the row.
	 *
	 * @return {Bxx, Bxy, Bxz, Byy, Byz, Bzz}.
	 * @throws InvalidArgumentException if an element is not a number.
	 */
	float[] getMatrix() throws InvalidArgumentException
	{
		return this.getNumbers();
	}

	/**
	 * Shows a b-matrix in the row.
	 *
	 * @param matrix {Bxx, Bxy, Bxz, Byy, Byz, Bzz}.
	 */
	void setMatrix(final float[] matrix)
	{
		this.setNumbers(matrix);
	}

} // class MatrixRow
