package com.velsavia.image;

import com.velsavia.util.BitSet;

import java.util.concurrent.CancellationException;

/**
 * Interpolates image intensities in 3D volumes using sinc interpolation with a Blackman-Harris window.
 * <p>
 * This class cannot be instantiated publicly. It should be used through the main {@link VolumeInterpolator} class.
 * It uses the same coordinate system as the {@link VolumeInterpolator} class - i.e.
 * in units of mm from the centre of the image or tiled volume.
 */
class WindowedSinc extends VolumeInterpolator
{
	/**
	 * Constructor. For the arguments,
	 * see {@link VolumeInterpolator#VolumeInterpolator(Object, PixelDataType, int, int, int, float, float, float, BoundaryCondition, Float) the superclass constructor}.
	 * 
	 * @throws InstantiationException if one of the arguments could not be verified.
	 */
	public WindowedSinc(final Object pix,
						final PixelDataType dataType,
						final int nCols,
						final int nRows,
						final int nSlices,
						final float pixelXSize,
						final float pixelYSize,
						final float pixelZSize,
						final BoundaryCondition bc,
						final Float fixedValue) throws InstantiationException
	{
		super(pix, dataType, nCols, nRows, nSlices, pixelXSize, pixelYSize, pixelZSize, bc, fixedValue);
	}

	/**
	 * Method to put interpolated values into a supplied array for a list of voxel (x,y,z) coordinates.
	 * <p>
	 * Sinc interpolation with a Blackman-Harris window is used.
	 * @param xyzArray an array of (x, y, z) coordinates (size 3xN for N points). The coordinates should be in units of mm from the centre of the
	 *                 grid. The centre of the grid is taken to coincide with the centre of the principal middle voxel in the
	 *                 volume, as specified in the {@link WindowedSinc#WindowedSinc(Object, PixelDataType, int, int, int, float, float, float, BoundaryCondition, Float) constructor} of this class.
	 *                 If the grid has an even number of any dimension, the grid will still have an absolute centre, but no voxel will fall
	 *                 on it, i.e. there will not be a voxel mid-way between left and right, anterior and posterior, or superior and inferior.
	 * @param intensityArray array into which interpolated values will be placed, at the same indexes as the points.
	 * @param startIdx points before this index will be ignored
	 * @param endIdx points at and beyond this index will be ignored
	 */
	@Override
	void interpolate(final float[] xyzArray, final float[] intensityArray, final int startIdx, final int endIdx)
	{
		float x, y, z;   // position of interpolation point relative to a window point, in units of x, y, z pixels

		int xInt, yInt, zInt; // nearest pixel coordinates to the interpolation point

		int j, i, k; // loop counters
		int n;	// index into the interpolation window in the z direction
		int m;	// index into the interpolation window in the y direction

		int xWinMin, yWinMin, zWinMin, xWinMax, yWinMax, zWinMax; // bounds of interpolation window
		int indexX, indexY, indexZ; // pixel indexes after applying the boundary condition
		int sliceOffset, rowOffset; // offsets into the pixel array

		// Each point uses three consecutive floats, so point startIdx starts at coordinate index 3
		// * startIdx.
		int q = startIdx * 3;	// pointer into the coordinates array
		final int sliceSize = nCols*nRows; // size in pixels of a slice - used in calculations
		final float halfCols = (this.nCols - 1) / 2.0f;
		final float halfRows = (this.nRows - 1) / 2.0f;
		final float halfSlices = (this.nSlices - 1) / 2.0f;

		// pixel coordinates in units of pixels from the first pixel
		float xPixel, yPixel, zPixel;

		// buffers to hold the interpolation window
		final float[][] window = new float[N_OVER_2*2+1][N_OVER_2*2+1];     // buffer to temporarily hold values interpolated in x, per slice and row
		// window[n][m] holds, for slice n and row m of the 7x7x7 neighbourhood, the weighted sum
		// over that row's columns. windowValues[n] then holds the slice's weighted sum over rows.
		final float[] windowValues = new float[N_OVER_2*2+1]; // buffer to temporarily hold values interpolated in x and y, per slice

		float pixelValue; // value of the current pixel in the window

		PixelDataType dataType = this.dataType;

		if (dataType != PixelDataType.BINARY &&
			dataType != PixelDataType.BYTE &&
			dataType != PixelDataType.UBYTE  &&
			dataType != PixelDataType.SHORT &&
			dataType != PixelDataType.USHORT &&
			dataType != PixelDataType.INT &&
			dataType != PixelDataType.UINT &&
			dataType != PixelDataType.LONG &&
			dataType != PixelDataType.FLOAT &&
			dataType != PixelDataType.DOUBLE)
	    // we should probably throw an InvalidImageException here, but we aren't able to
	    // declare this in the abstract superclass,
		// complex data pixels are held as two float or two double volumes
		{
			throw(new InternalError("volume interpolation of " + dataType + " images is not implemented"));
		}

		// pixel buffers
		BitSet bitPixels = null; // will be assigned if pix is a BitSet
		byte[] bytePixels = null; // will be assigned if pix is a byte array
		short[] shortPixels = null; // will be assigned if pix is a short array
		int[] intPixels = null; // will be assigned if pix is an int array
		long[] longPixels = null; // will be assigned if pix is an long array
		float[] floatPixels = null; // will be assigned if pix is an float array
		double[] doublePixels = null; // will be assigned if pix is an double array

		// assign the appropriate pixel array
		if (dataType == PixelDataType.BINARY)
			bitPixels = (BitSet)this.pix;
	    else if ((dataType == PixelDataType.BYTE) || (dataType == PixelDataType.UBYTE))
			bytePixels = (byte[])this.pix;
	    else if ((dataType == PixelDataType.SHORT) || (dataType == PixelDataType.USHORT))
			shortPixels = (short[])this.pix;
	    else if ((dataType == PixelDataType.INT) || (dataType == PixelDataType.UINT))
			intPixels = (int[])this.pix;
	    else if (dataType == PixelDataType.LONG)
			longPixels = (long[])this.pix;
	    else if (dataType == PixelDataType.FLOAT)
			floatPixels = (float[])this.pix;
	    else if (dataType == PixelDataType.DOUBLE)
			doublePixels = (double[])this.pix;

		for (int interp = startIdx; interp < endIdx; ++interp)
		{
			if (this.stopMe)
		    	throw (new CancellationException("operation cancelled"));

			// clear any remaining values from the last run
			for (m = 0; m <= 6; m++)
			{
				// The bound 6 is the last window index while N_OVER_2 is 3. Both buffers
				// accumulate with +=, so they must be zeroed for every point.
				for (n = 0; n <= 6; n++)
					window[m][n] = 0.0f;
				windowValues[m] = 0.0f;
			} // clear temporary arrays
			intensityArray[interp] = this.fixedValue;

			// deal with the rounding on a per pixel basis
			xPixel = xyzArray[q++]/this.pixelXSize + halfCols; // units of x pixels
			yPixel = xyzArray[q++]/this.pixelYSize + halfRows; // units of y pixels from TOP edge
			zPixel = xyzArray[q++]/this.pixelZSize + halfSlices; // units of z slices

			// Adding 0.5 before flooring picks the nearest pixel. For xPixel = 4.3, the window
			// covers columns 1 to 7 and the offsets run from 3.3 down to -2.7; offsets always stay
			// within ±3.5, inside the sinc table.
			xInt  = qFloor(xPixel+0.5f); // the nearest pixel to the interpolation point, at the centre of the window
			yInt  = qFloor(yPixel+0.5f);
			zInt  = qFloor(zPixel+0.5f);

			// bounds of the window around the nearest pixel
			xWinMin = xInt-N_OVER_2;
			xWinMax = xInt+N_OVER_2; // 7 points
			yWinMin = yInt-N_OVER_2;
			yWinMax = yInt+N_OVER_2; // 7 points
			zWinMin = zInt-N_OVER_2;
			zWinMax = zInt+N_OVER_2; // 7 points

			// first, we fill the window with values interpolated in the x direction
			for (k = zWinMin, n = 0; k <= zWinMax; ++k, ++n) // slices
			{ // k loop
				// Each axis applies the boundary condition separately. A slice left outside gives
				// fixedValue for all its rows instead of a weighted row sum.
				indexZ = bc.getIndex(k, nSlices);
				sliceOffset = indexZ * sliceSize;
				if ((indexZ >= 0) && (indexZ < nSlices))
				{
					for (j = yWinMin, m = 0; j <= yWinMax; ++j, ++m) // rows from top
					{ // j loop
						indexY = bc.getIndex(j, nRows);
						rowOffset = sliceOffset + indexY * nCols;
						if ((indexY >= 0) && (indexY < nRows))
						{
							for (i = xWinMin; i <= xWinMax; ++i) // columns from left
							{ // i loop
								// apply the boundary condition if necessary
								indexX = bc.getIndex(i, nCols);
								// Offset in pixels of the interpolation point from column i. That
								// column's weight is blackmanHarrisWeight(x) * qSinc(x).
								x = xPixel-i;

								if ((indexX >= 0) && (indexX < nCols))
								{
									if (dataType == PixelDataType.BINARY)
										pixelValue = bitPixels.get(rowOffset + indexX) ? 1.0f : 0.0f;
								    else if (dataType == PixelDataType.UBYTE)
										pixelValue = bytePixels[rowOffset + indexX] & 0xff;
								    else if (dataType == PixelDataType.BYTE)
										pixelValue = bytePixels[rowOffset + indexX];
								    else if (dataType == PixelDataType.SHORT)
										pixelValue = shortPixels[rowOffset + indexX];
								    else if (dataType == PixelDataType.USHORT)
										pixelValue = shortPixels[rowOffset + indexX] & 0xffff;
								    else if (dataType == PixelDataType.INT)
										pixelValue = intPixels[rowOffset + indexX];
								    else if (dataType == PixelDataType.UINT)
										pixelValue = intPixels[rowOffset + indexX] & 0xffffffffL;
								    else if (dataType == PixelDataType.LONG)
										pixelValue = longPixels[rowOffset + indexX];
								    else if (dataType == PixelDataType.FLOAT)
										pixelValue = floatPixels[rowOffset + indexX];
								    else if (dataType == PixelDataType.DOUBLE)
										pixelValue = (float)doublePixels[rowOffset + indexX];
									else
									{
										throw(new InternalError("interpolation of " + dataType + " pixels is not implemented"));
									}
								}
								else // outside box
								{
									pixelValue = this.fixedValue;
								}
								// The kernel is separable: this is the x pass, then y goes into
								// windowValues, then z into the output. Each pixel is weighted by
								// the product of its three per-axis weights.
								window[n][m] += pixelValue * blackmanHarrisWeight(x) * qSinc(x);
							} // i loop
						} // if indexY is within the bounds
						else
						{
							// A row outside the image takes fixedValue directly, not a weighted
							// sum over its columns.
							window[n][m] = this.fixedValue;
						}
					} // j loop
				} // if indexZ is within the bounds
				else
				{
					// Fills all 7 rows of the window for a slice outside the image.
					for (m = 0; m <= 6; m++) // rows from top
					{
						window[n][m] = this.fixedValue;
					} // m loop
				}
			} // k loop

			// now calculate the interpolation in the y direction from the window array
			for (k = zWinMin, n = 0; k <= zWinMax; ++k, ++n) // slices
			{ // k loop
				for (j = yWinMin, m = 0; j <= yWinMax; ++j, ++m) // rows
				{ // j loop
					y = yPixel-j;
					windowValues[n] += window[n][m] * blackmanHarrisWeight(y) * qSinc(y);
				} // j loop
			} // k loop

			// sum up, giving due weight to each slice
			intensityArray[interp] = 0.0f;

			for (k = zWinMin, n = 0; k <= zWinMax; ++k, ++n) // slices
			{ // k loop
				// For a single slice with z = 0, the offsets to the other slices are whole
				// numbers, where qSinc is near 0. Those slices therefore add almost nothing.
				z = zPixel-k;
				intensityArray[interp] += windowValues[n] * blackmanHarrisWeight(z) * qSinc(z);
			} // k loop
		} // interp loop
	}
}
