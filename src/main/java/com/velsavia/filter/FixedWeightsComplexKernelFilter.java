package com.velsavia.filter;

import com.velsavia.image.BoundaryCondition;
import com.velsavia.image.DoubleComplex;
import com.velsavia.image.FloatComplex;
import com.velsavia.image.PixelDataType;

import java.util.Arrays;

/**
 * A class which filters complex images using a complexWeights matrix.
 */
public class FixedWeightsComplexKernelFilter extends AbstractComplexKernelFilter implements SpatialFilter
{
	/**
	 * The complex filter kernel. Complexs are stored interleaved. The first float along
	 * each row is the real part of the first Complex in that row.
	 */
	protected final float[][][] complexWeights;

	/**
	 * The boundary condition to apply at edges of the image when filtering.
	 */
	private final BoundaryCondition bc;

	/**
	 * Constructor.
	 * Not public, as the default constructor only used by subclasses.
	 * <p>
	 * The default filter does nothing - it filters using the unit Complex
	 */
	protected FixedWeightsComplexKernelFilter()
	{
		// The default kernel is a single weight 1+0i in a 1x1x1 kernel, so filtering with it
		// leaves the image unchanged.
		this.complexWeights = new float[1][][];
		this.complexWeights[0] = new float[1][];
		this.complexWeights[0][0] = new float[2];
		this.complexWeights[0][0][0] = 1.0F;
		this.complexWeights[0][0][1] = 0.0F;
		this.bc = BoundaryCondition.FIXED;
	} // empty constructor

	/**
	 * Constructor which creates a 2-D filter with the given complex 2-D complexWeights matrix.
	 *
	 * @param weights   the weights matrix.
	 * @param normalise if true, the weights will be normalised so that their magnitudes sum to one.
	 * @param bc        the boundary condition that the filter should implement.
	 */
	public FixedWeightsComplexKernelFilter(final FloatComplex[][] weights,
										   final boolean normalise,
										   final BoundaryCondition bc)
	{
		this(FixedWeightsComplexKernelFilter.to3DArray(weights), normalise, bc);
	} // Constructor

	/**
	 * Convert a 2D FloatComplex array to a 3D FloatComplex array.
	 *
	 * @param inWeights the input 2-D weights array.
	 * @return a corresponding 3D weights array.
	 */
	private static FloatComplex[][][] to3DArray(final FloatComplex[][] inWeights)
	{
		// The result is one slice, and the column count comes from the first row, so rows are
		// taken to be equal in length. An empty input fails on inWeights[0].
		FloatComplex[][][] inWeights3D = new FloatComplex[1][inWeights.length][inWeights[0].length];
		for (int row = 0; row < inWeights.length; row++)
			for (int col = 0; col < inWeights[0].length; col++)
				inWeights3D[0][row][col] = inWeights[row][col];

		return inWeights3D;
	}

	/**
	 * Constructor which creates a 3-D filter with the given complex 3-D complexWeights matrix.
	 *
	 * @param weights   the weights matrix. 3 dimensions, [slice][row][column].
	 *                  Each slice should have the same number of rows and columns.
	 *                  The weights array must have odd dimensions
	 *                  (e.g. 3x3, 3x5, 5x5x1, but not 4x3).
	 *                  If the third dimension is 1, then it's a 2-D filter.
	 * @param normalise if false, the weights will be used as is.
	 * @param bc        the boundary condition that the filter should implement.
	 */
	public FixedWeightsComplexKernelFilter(final FloatComplex[][][] weights,
										   final boolean normalise,
										   final BoundaryCondition bc)
	{
		this.bc = bc;

		// firstly check that the weights matrix is all odds:
		if ((weights.length % 2) == 0)
			throw new IllegalArgumentException("invalid non-odd weights matrix size");
		if ((weights[0].length % 2) == 0)
			throw new IllegalArgumentException("invalid non-odd weights matrix size");
		if ((weights[0][0].length % 2) == 0)
			throw new IllegalArgumentException("invalid non-odd weights matrix size");

		this.complexWeights = new float[weights.length][][];
		for (int slice = 0; slice < weights.length; slice++)
		{
			this.complexWeights[slice] = new float[weights[slice].length][];
			for (int row = 0; row < weights[slice].length; row++)
			{
				// A row of n complex weights becomes 2n floats: the real part is at 2*col and the
				// imaginary part at 2*col+1. For example, 3 weights become 6 floats.
				this.complexWeights[slice][row] = new float[weights[slice][row].length * 2];
				for (int col = 0; col < weights[slice][row].length; col++)
				{
					this.complexWeights[slice][row][2 * col] = (float) weights[slice][row][col].getReal();
					this.complexWeights[slice][row][2 * col + 1] = (float) weights[slice][row][col].getImag();
				}
			}
		}

		if (normalise)
			this.normaliseWeights();
	} // Constructor

	/**
	 * Get the number of columns in the filter kernel.
	 *
	 * @return the number of columns in the filter kernel.
	 */
	@Override
	public int getNKernelCols()
	{
		// Interleaved storage holds twice as many floats as complex columns.
		return this.complexWeights[0][0].length / 2; // remember weights are stored interleaved
	}

	/**
	 * Get the number of rows in the filter kernel.
	 *
	 * @return the number of rows in the filter kernel.
	 */
	@Override
	public int getNKernelRows()
	{
		return this.complexWeights[0].length;
	}

	/**
	 * Get the number of slices in the filter kernel.
	 *
	 * @return the number of slices in the filter kernel.
	 */
	@Override
	public int getNKernelSlices()
	{
		return this.complexWeights.length;
	}

	/**
	 * Scale the weights by a constant.
	 * Allows images to be scaled up and down.
	 *
	 * @param factor denotes the factor by which to scale each weight
	 *               (real and imaginary)
	 */
	public void scale(final float factor)
	{
		// The full interleaved length is looped over, so real and imaginary parts are scaled
		// alike.
		for (int slice = 0; slice < this.complexWeights.length; slice++)
			for (int row = 0; row < this.complexWeights[0].length; row++)
				for (int col = 0; col < this.complexWeights[0][0].length; col++)
					this.complexWeights[slice][row][col] *= factor;
	} // scale() method

	/**
	 * Normalise the filter so that the sum of the magnitudes
	 * of the weights is 1.
	 */
	private void normaliseWeights()
	{
		float sumWeights = this.sumWeights();
		// A zero magnitude sum leaves the weights unchanged rather than dividing by zero. For
		// example, weights 3+4i and 0+0i sum to 5, so they scale by 0.2 to 0.6+0.8i and 0+0i.
		if (sumWeights != 0.0F)
			this.scale(1.0F / sumWeights);
	} // normaliseWeights() method

	/**
	 * Get the sum of the magnitude of the filter weights
	 *
	 * @return the sum of the filter weights
	 */
	public float sumWeights()
	{
		float sumWeights = 0;
		for (int slice = 0; slice < this.complexWeights.length; slice++)
			for (int row = 0; row < this.complexWeights[0].length; row++)
				for (int col = 0; col < this.complexWeights[0][0].length / 2; col++)
					sumWeights += (float) Math.sqrt(
							this.complexWeights[slice][row][2 * col] *
									this.complexWeights[slice][row][2 * col] +
									this.complexWeights[slice][row][2 * col + 1] *
											this.complexWeights[slice][row][2 * col + 1]);
		return sumWeights;
	} // sumWeights() method

	/**
	 * Get real weights in a real filter.
	 *
	 * @return an AbstractKernelFilter object which filters real numbers.
	 */
	@Override
	AbstractKernelFilter getRealFilter()
	{
		// Only the real parts are taken, and normalise is false so they are copied unscaled. The
		// imaginary filter below does the same with the odd-indexed floats.
		float[][][] weights = new float[this.complexWeights.length][this.complexWeights[0].length][this.complexWeights[0][0].length / 2];
		for (int slice = 0; slice < this.complexWeights.length; slice++)
			for (int row = 0; row < this.complexWeights[0].length; row++)
				for (int col = 0; col < this.complexWeights[0][0].length / 2; col++)
					weights[slice][row][col] = this.complexWeights[slice][row][2 * col];

		return new FixedWeightsKernelFilter(weights, false, this.bc);
	}

	/**
	 * Get imaginary weights in a real filter.
	 *
	 * @return an AbstractKernelFilter object which filters real numbers.
	 */
	@Override
	AbstractKernelFilter getImaginaryFilter()
	{
		float[][][] weights = new float[this.complexWeights.length][this.complexWeights[0].length][this.complexWeights[0][0].length / 2];
		for (int slice = 0; slice < this.complexWeights.length; slice++)
			for (int row = 0; row < this.complexWeights[0].length; row++)
				for (int col = 0; col < this.complexWeights[0][0].length / 2; col++)
					weights[slice][row][col] = this.complexWeights[slice][row][col * 2 + 1];

		return new FixedWeightsKernelFilter(weights, false, this.bc);
	}

	/**
	 * Add another FixedWeightsComplexKernelFilter to this filter, overwriting this filter in the process.
	 * The boundary condition does not change.
	 *
	 * @param other another FixedWeightsComplexKernelFilter of the same size.
	 */
	public void add(final FixedWeightsComplexKernelFilter other)
	{
		// Sizes are compared in stored floats, so the column check compares twice the complex
		// column count.
		if (this.complexWeights.length != other.complexWeights.length)
			throw new IllegalArgumentException("mismatched filter size");
		if (this.complexWeights[0].length != other.complexWeights[0].length)
			throw new IllegalArgumentException("mismatched filter size");
		if (this.complexWeights[0][0].length != other.complexWeights[0][0].length)
			throw new IllegalArgumentException("mismatched filter size");

		// Addition is element-wise on the interleaved floats, so real adds to real and imaginary
		// to imaginary.
		for (int slice = 0; slice < this.complexWeights.length; slice++)
			for (int row = 0; row < this.complexWeights[0].length; row++)
				for (int col = 0; col < this.complexWeights[0][0].length; col++)
					this.complexWeights[slice][row][col] += other.complexWeights[slice][row][col];
	} // add() method

	/**
	 * Add another FixedWeightsComplexKernelFilter to this filter, returning the sum in a new FixedWeightsComplexKernelFilter.
	 * This filter and other are left unmodified.
	 * The boundary condition does not change.
	 *
	 * @param first  one FixedWeightsComplexKernelFilter of the same size.
	 * @param second another FixedWeightsComplexKernelFilter of the same size.
	 * @return the sum of the two filters, as a new FixedWeightsComplexKernelFilter.
	 */
	public static FixedWeightsComplexKernelFilter add(final FixedWeightsComplexKernelFilter first,
													  final FixedWeightsComplexKernelFilter second)
	{
		FloatComplex[][][] sumWeights = new FloatComplex[first.complexWeights.length]
				[first.complexWeights[0].length]
				[first.complexWeights[0][0].length / 2];
		// start from all-zero weights
		for (FloatComplex[][] slice : sumWeights)
			for (FloatComplex[] row : slice)
				Arrays.fill(row, new FloatComplex(0.0F, 0.0F));

		// The sum takes the first filter's boundary condition, and both inputs must match its
		// size.
		FixedWeightsComplexKernelFilter sum = new FixedWeightsComplexKernelFilter(sumWeights, false, first.bc);
		sum.add(first);
		sum.add(second);

		return sum;
	}

	/**
	 * Create a copy of this filter resized according to the given size specifier.
	 * Weights are copied from the middle of this filter.
	 *
	 * @param kernelSize the size of the new kernel. This must be 3-D, with odd dimensions.
	 * @param normalise  if true, the new filter will be normalised.
	 * @return a copy of this filter, resized. The boundary condition as copied as-is from this filter.
	 */
	public FixedWeightsComplexKernelFilter copyResize(final int[] kernelSize,
													  final boolean normalise)
	{
		// kernelSize is ordered as columns, rows, slices. Entries beyond the third are only
		// checked for oddness.
		if (kernelSize.length < 3)
			throw new IllegalArgumentException("illegal kernel size specifier length " + kernelSize.length + " (must be 3 or more)");
		for (int s : kernelSize)
			if ((s % 2) == 0)
				throw new IllegalArgumentException("invalid non-odd kernel size " + s);

		FloatComplex[][][] resizedWeights = new FloatComplex[kernelSize[2]][kernelSize[1]][kernelSize[0]];
		// weights outside this filter's support are zero
		for (FloatComplex[][] slice : resizedWeights)
			for (FloatComplex[] row : slice)
				Arrays.fill(row, new FloatComplex(0.0F, 0.0F));

		// Both sizes are odd, so their difference is even and the offset centres exactly.
		// Shrinking 5 rows to 3 gives offset 1 and copies rows 1 to 3. Growing 5 rows to 7 gives
		// offset -1, so new rows 0 and 6 stay zero.
		int sliceOffset = (this.complexWeights.length - resizedWeights.length) / 2;
		int rowOffset = (this.complexWeights[0].length - resizedWeights[0].length) / 2;
		int colOffset = (this.complexWeights[0][0].length / 2 - resizedWeights[0][0].length) / 2;

		for (int slice = 0; slice < resizedWeights.length; slice++)
		{
			int srcSlice = slice + sliceOffset;
			if (srcSlice < 0 || srcSlice >= this.complexWeights.length)
				continue;
			for (int row = 0; row < resizedWeights[0].length; row++)
			{
				int srcRow = row + rowOffset;
				if (srcRow < 0 || srcRow >= this.complexWeights[0].length)
					continue;
				for (int col = 0; col < resizedWeights[0][0].length; col++)
				{
					int srcCol = col + colOffset;
					if (srcCol < 0 || srcCol >= this.complexWeights[0][0].length / 2)
						continue;
					resizedWeights[slice][row][col] = new FloatComplex(this.complexWeights[srcSlice][srcRow][2 * srcCol],
							this.complexWeights[srcSlice][srcRow][2 * srcCol + 1]);
				}
			}
		}

		return new FixedWeightsComplexKernelFilter(resizedWeights, normalise, this.bc);
	}

	/**
	 * Convolve another filter with this one.
	 * Normally this filter will be copyResized to enable the convolved filter to be created, and
	 * this filter's bc will be used in place of the calling method's bc.
	 *
	 * @param other the other filter to be convolved with.
	 * @return the convolved filter. The BC will be the same as for this filter (other's bc is ignored).
	 */
	public FixedWeightsComplexKernelFilter convolve(final FixedWeightsComplexKernelFilter other)
	{
		// work out size of the convolved filter -
		int[] resizedFilterSize = new int[]{(this.complexWeights[0][0].length + other.complexWeights[0][0].length) / 2 - 1,
				this.complexWeights[0].length + other.complexWeights[0].length - 1,
				this.complexWeights.length + other.complexWeights.length - 1};
		// create a copy wrt other filter
		FixedWeightsComplexKernelFilter copy = this.copyResize(resizedFilterSize, false);
		// apply the other filter to the copy's buffer, and pad beyond this filter's support with zeros
		DoubleComplex[] copyBuffer = new DoubleComplex[(copy.complexWeights.length *
				copy.complexWeights[0].length *
				copy.complexWeights[0][0].length) / 2];
		// The buffer is filled slice by slice, then row by row, with the column varying fastest,
		// and it is read back in the same order below.
		int index = 0;
		for (int slice = 0; slice < copy.complexWeights.length; slice++)
			for (int row = 0; row < copy.complexWeights[0].length; row++)
				for (int col = 0; col < copy.complexWeights[0][0].length / 2; col++)
					copyBuffer[index++] = new DoubleComplex(copy.complexWeights[slice][row][2 * col],
							copy.complexWeights[slice][row][2 * col + 1]);
		// The centred, zero-padded copy of this kernel is filtered by other as if it were an image
		// of size columns x rows x slices.
		other.filterInPlace(copyBuffer, PixelDataType.DOUBLECOMPLEX, resizedFilterSize[0], resizedFilterSize[1], resizedFilterSize[2]);
		// finally, rebuild the complexWeights
		index = 0;
		for (int slice = 0; slice < copy.complexWeights.length; slice++)
			for (int row = 0; row < copy.complexWeights[0].length; row++)
				for (int col = 0; col < copy.complexWeights[0][0].length / 2; col++)
				{
					copy.complexWeights[slice][row][2 * col] = (float) copyBuffer[index].getReal();
					// index advances once per complex value, only after both its parts have been
					// read.
					copy.complexWeights[slice][row][2 * col + 1] = (float) copyBuffer[index++].getImag();
				}

		// The result keeps this filter's boundary condition, and no normalisation is applied.
		return copy;
	} // convolve() method

	/**
	 * Get a String representation of this filter.
	 *
	 * @return a String representation of this filter.
	 */
	@Override
	public String toString()
	{
		// The third size printed is the interleaved float count, twice the number of kernel
		// columns.
		StringBuilder stringBuilder = new StringBuilder(this.getClass().getSimpleName() + " " +
				this.complexWeights.length + "x" + this.complexWeights[0].length + "x" + this.complexWeights[0][0].length + " weights ");
		stringBuilder.append("[");
		for (int slice = 0; slice < this.complexWeights.length; slice++)
		{
			stringBuilder.append("[");
			for (int row = 0; row < this.complexWeights[slice].length; row++)
			{
				stringBuilder.append("[");
				for (int col = 0; col < this.complexWeights[slice][row].length / 2; col++)
				{
					stringBuilder.append(Float.toString(this.complexWeights[slice][row][2 * col]) + "+" +
							Float.toString(this.complexWeights[slice][row][2 * col + 1]) + "i");
					// Commas go only between values within a row.
					if (col != this.complexWeights[slice][row].length / 2 - 1)
						stringBuilder.append(",");
				}
				stringBuilder.append("]");
			}
			stringBuilder.append("]");
		}
		stringBuilder.append("]");

		return stringBuilder.toString();
	}

} // FixedWeightsComplexKernelFilter class
