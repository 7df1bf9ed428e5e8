package com.velsavia.jpeg;

/**
 * Dequantization and inverse discrete cosine transform of the 8x8 blocks of a DCT-based JPEG
 * image (ITU-T T.81, A.3.3).
 */
final class Idct
{
	/**
	 * The block size.
	 */
	private static final int N = 8;

	/**
	 * For each index in zig-zag order, the index of the coefficient in natural (row by row)
	 * order.
	 */
	private static final int[] ZIGZAG_TO_NATURAL =
	{
		 0,  1,  8, 16,  9,  2,  3, 10,
		17, 24, 32, 25, 18, 11,  4,  5,
		12, 19, 26, 33, 40, 48, 41, 34,
		27, 20, 13,  6,  7, 14, 21, 28,
		35, 42, 49, 56, 57, 50, 43, 36,
		29, 22, 15, 23, 30, 37, 44, 51,
		58, 59, 52, 45, 38, 31, 39, 46,
		53, 60, 61, 54, 47, 55, 62, 63
	};

	/**
	 * The basis values C(u) cos((2x+1)u pi / 16) / 2, indexed [x][u].
	 */
	private static final double[][] BASIS = new double[N][N];

	static
	{
		for (int x = 0; x < N; x++)
			for (int u = 0; u < N; u++)
			{
				final double c = (u == 0) ? 1.0 / Math.sqrt(2.0) : 1.0;
				BASIS[x][u] = 0.5 * c * Math.cos((2 * x + 1) * u * Math.PI / 16.0);
			}
	}

	/**
	 * Private constructor: this class has only static methods.
	 */
	private Idct()
	{
	}

	/**
	 * Dequantizes a block of quantized DCT coefficients.
	 *
	 * @param coefficients the 64 quantized coefficients, in zig-zag order.
	 * @param table        the quantization table, whose values are also in zig-zag order.
	 * @return the dequantized coefficients as an 8x8 block, indexed [vertical frequency][horizontal frequency].
	 */
	static double[][] dequantize(final short[] coefficients,
	                             final QuantTable table)
	{
		final double[][] block = new double[N][N];
		for (int k = 0; k < QuantTable.N_VALUES; k++)
		{
			final int natural = ZIGZAG_TO_NATURAL[k];
			block[natural / N][natural % N] = coefficients[k] * (double)table.values[k];
		}
		return block;
	}

	/**
	 * Computes the inverse DCT of a block of dequantized coefficients, and level-shifts and
	 * clamps the samples to the range of the sample precision.
	 *
	 * @param coefficients the dequantized coefficients, indexed [vertical frequency][horizontal frequency].
	 * @param precision    the sample precision in bits (8 or 12).
	 * @return the 8x8 block of samples, indexed [row][column].
	 */
	static int[][] inverseDct(final double[][] coefficients,
	                          final short precision)
	{
		final int levelShift = 1 << (precision - 1);
		final int maxValue = (1 << precision) - 1;

		// separable transform: first along the rows of coefficients (horizontal frequencies),
		// then along the columns (vertical frequencies)
		final double[][] tmp = new double[N][N]; // [vertical frequency][column]
		for (int v = 0; v < N; v++)
			for (int x = 0; x < N; x++)
			{
				double sum = 0.0;
				for (int u = 0; u < N; u++)
					sum += BASIS[x][u] * coefficients[v][u];
				tmp[v][x] = sum;
			}

		final int[][] samples = new int[N][N];
		for (int y = 0; y < N; y++)
			for (int x = 0; x < N; x++)
			{
				double sum = 0.0;
				for (int v = 0; v < N; v++)
					sum += BASIS[y][v] * tmp[v][x];
				int sample = (int)Math.round(sum) + levelShift;
				if (sample < 0)
					sample = 0;
				else if (sample > maxValue)
					sample = maxValue;
				samples[y][x] = sample;
			}
		return samples;
	}

} // class Idct
