package com.velsavia.spline.matrix;

/**
 * A dense matrix of doubles, with the few operations that the spline code needs.
 */
public class Matrix
{
	/**
	 * The elements, by row then column.
	 */
	private final double[][] elements;

	/**
	 * Constructs a matrix holding a copy of a two-dimensional array.
	 *
	 * @param elements the elements, by row then column; every row must be the same length.
	 */
	public Matrix(final double[][] elements)
	{
		this.elements = new double[elements.length][];
		for (int r = 0; r < elements.length; r++)
			this.elements[r] = elements[r].clone();
	}

	/**
	 * Gets the number of rows.
	 */
	public int getRowCount()
	{
		return this.elements.length;
	}

	/**
	 * Gets the number of columns.
	 */
	public int getColumnCount()
	{
		return this.elements.length == 0 ? 0 : this.elements[0].length;
	}

	/**
	 * Gets an element.
	 *
	 * @param row    the row.
	 * @param column the column.
	 * @return the element.
	 */
	public double get(final int row, final int column)
	{
		return this.elements[row][column];
	}

	/**
	 * Gets the transpose of this matrix.
	 */
	public Matrix transpose()
	{
		final double[][] t = new double[this.getColumnCount()][this.getRowCount()];
		for (int r = 0; r < this.getRowCount(); r++)
			for (int c = 0; c < this.getColumnCount(); c++)
				t[c][r] = this.elements[r][c];
		return new Matrix(t);
	}

	/**
	 * Gets this matrix with its rows in the reverse order.
	 */
	public Matrix reverse()
	{
		final int n = this.getRowCount();
		final double[][] r = new double[n][];
		for (int i = 0; i < n; i++)
			r[i] = this.elements[n - 1 - i];
		return new Matrix(r);
	}

	/**
	 * Gets the product of this matrix and another (this times other).
	 *
	 * @param other the matrix to multiply by; it must have as many rows as this one has columns.
	 * @return the product.
	 */
	public Matrix times(final Matrix other)
	{
		if (this.getColumnCount() != other.getRowCount())
			throw new IllegalArgumentException("cannot multiply a " + this.getRowCount() + "x" + this.getColumnCount() +
			                                   " matrix by a " + other.getRowCount() + "x" + other.getColumnCount() + " one");
		final double[][] p = new double[this.getRowCount()][other.getColumnCount()];
		for (int r = 0; r < this.getRowCount(); r++)
			for (int c = 0; c < other.getColumnCount(); c++)
			{
				double sum = 0.0;
				for (int k = 0; k < this.getColumnCount(); k++)
					sum += this.elements[r][k] * other.elements[k][c];
				p[r][c] = sum;
			}
		return new Matrix(p);
	}

	/**
	 * Gets the inverse of this (square) matrix, by Gauss-Jordan elimination with partial pivoting.
	 *
	 * @return the inverse.
	 * @throws ArithmeticException if the matrix is singular.
	 */
	public Matrix inverse()
	{
		final int n = this.getRowCount();
		if (n != this.getColumnCount())
			throw new IllegalArgumentException("cannot invert a non-square matrix");
		final double[][] a = new double[n][2 * n];
		for (int r = 0; r < n; r++)
		{
			System.arraycopy(this.elements[r], 0, a[r], 0, n);
			a[r][n + r] = 1.0;
		}
		for (int col = 0; col < n; col++)
		{
			int pivot = col;
			for (int r = col + 1; r < n; r++)
				if (Math.abs(a[r][col]) > Math.abs(a[pivot][col]))
					pivot = r;
			if (a[pivot][col] == 0.0)
				throw new ArithmeticException("singular matrix");
			final double[] swap = a[col];
			a[col] = a[pivot];
			a[pivot] = swap;
			final double scale = a[col][col];
			for (int c = 0; c < 2 * n; c++)
				a[col][c] /= scale;
			for (int r = 0; r < n; r++)
			{
				if (r == col || a[r][col] == 0.0)
					continue;
				final double factor = a[r][col];
				for (int c = 0; c < 2 * n; c++)
					a[r][c] -= factor * a[col][c];
			}
		}
		final double[][] inv = new double[n][n];
		for (int r = 0; r < n; r++)
			System.arraycopy(a[r], n, inv[r], 0, n);
		return new Matrix(inv);
	}

	/**
	 * Gets the top-left part of this matrix.
	 *
	 * @param rows    the number of rows to take.
	 * @param columns the number of columns to take.
	 * @return the part.
	 */
	public Matrix subMatrix(final int rows, final int columns)
	{
		final double[][] s = new double[rows][columns];
		for (int r = 0; r < rows; r++)
			System.arraycopy(this.elements[r], 0, s[r], 0, columns);
		return new Matrix(s);
	}
}
