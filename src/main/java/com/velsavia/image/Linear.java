package com.velsavia.image;

import com.velsavia.util.BitSet;

import java.util.concurrent.CancellationException;

/**
 * Interpolates image intensities in 3D volumes using trilinear interpolation.
 * <p>
 * This class cannot be instantiated publicly. It should be used through the main {@link VolumeInterpolator} class.
 * It uses the same coordinate system as the {@link VolumeInterpolator} class - i.e. in units of mm from the centre of
 * the image or tiled volume.
 * <p>
 * The interpolated point coordinates are translated to image pixel coordinates on the fly as necessary.
 */
class Linear extends VolumeInterpolator
{
	/**
	 * Constructor. For the arguments,
	 * see {@link VolumeInterpolator#VolumeInterpolator(Object, PixelDataType, int, int, int, float, float, float, BoundaryCondition, Float) the superclass constructor}.
	 * 
	 * @throws InstantiationException if one of the arguments could not be verified.
	 */
	public Linear(final Object pix,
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
	 * Interpolator method to put interpolated values into a supplied array for a list of voxel (x,y,z) coordinates.
	 * <p>
	 * Linear interpolation is used.
	 * @param xyzArray an array of (x, y, z) coordinates (size 3xN for N points). The coordinates should be in units of mm from the centre of the
	 *                 grid. The centre of the grid is taken to coincide with the centre of the principal middle voxel in the
	 *                 volume, as specified in the {@link Linear#Linear(Object, PixelDataType, int, int, int, float, float, float, BoundaryCondition, Float)  constructor} of this class.
	 *                 If the grid has an even number of any dimension, the grid will still have an absolute centre, but no voxel will fall
	 *                 on it, i.e. there will not be a voxel mid-way between left and right, anterior and posterior, or superior and inferior.
	 * @param intensityArray array into which interpolated values will be placed, at the same indexes as the points.
	 * @param startIdx points before this index will be ignored
	 * @param endIdx points at and beyond this index will be ignored
	 */
	@Override
	void interpolate(final float[] xyzArray, final float[] intensityArray, final int startIdx, final int endIdx)
	{
		float u, v, w;  // fractional amounts in x, y and z
		float uc, vc, wc; // complementary fractional amounts, i.e. 1-u, 1-v and 1-w
		float Iu0v0w0 = 0.0f, Iu1v0w0 = 0.0f, Iu0v1w0 = 0.0f, Iu1v1w0 = 0.0f; // front faces
		float Iu0v0w1 = 0.0f, Iu1v0w1 = 0.0f, Iu0v1w1 = 0.0f, Iu1v1w1 = 0.0f; // back faces

		// Each point uses three consecutive floats, so point startIdx starts at coordinate index 3
		// * startIdx.
		int q = startIdx * 3;	// pointer into the coordinates array
		final int sliceSize = nCols*nRows; // size in pixels of a slice - used in calculations
		// Converts mm from the grid centre to a pixel index. With 9 columns of 0.8 mm, halfCols is
		// 4, so x = 0 maps to column 4 and x = 0.4 mm maps to 4.5.
		final float halfCols = (this.nCols - 1) / 2.0f;
		final float halfRows = (this.nRows - 1) / 2.0f;
		final float halfSlices = (this.nSlices - 1) / 2.0f;

		// pixel coordinates
		float xPixel, yPixel, zPixel;

		// interpolation factors
        int xInt, yInt, zInt; // integer parts of pixel coordinates for interpolation

		// pixel indexes of the corners of the interpolation cube, after applying the boundary condition
		int x0, y0, z0, x1, y1, z1;

		PixelDataType dataType = this.dataType;

		// Complex types never reach here; ComplexVolumeInterpolator interpolates them as two FLOAT
		// or DOUBLE volumes.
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
			// Checked once per point, so cancellation takes effect between points.
			if (this.stopMe)
		    	throw (new CancellationException("operation cancelled"));

			// deal with the rounding on a pixel basis
			xPixel = xyzArray[q++]/this.pixelXSize + halfCols; // units of pixels from (0,0) at the left edge (note, not the half-pixel convention)
			yPixel = xyzArray[q++]/this.pixelYSize + halfRows; // units of pixels from (0,0) at the top edge
			zPixel = xyzArray[q++]/this.pixelZSize + halfSlices; // units of slices from (0,0,0) at the leftmost, topmost slice
			// qFloor is used, not a cast. A point left of the first column, e.g. xPixel = -0.3,
			// must give xInt = -1 and u = 0.7; truncation would give 0 and a negative weight.
			xInt  = qFloor(xPixel);
			yInt  = qFloor(yPixel);
			zInt  = qFloor(zPixel);

			// u, v and w lie in [0, 1) and weight the upper corners; uc, vc and wc weight the
			// lower ones. The final blend weights each corner by the product of its three factors,
			// e.g. (x1, y0, z0) by u * vc * wc. Blending in x, then z, then y gives the same
			// result as any other order.
			u = xPixel - xInt;
			v = yPixel - yInt;
			w = zPixel - zInt;
			uc = 1.0f - u;
			vc = 1.0f - v;
			wc = 1.0f - w;

			// The boundary condition may map an index back into the image or leave it outside.
			// Indexes left outside are caught by the checks below.
			x1 = this.bc.getIndex(xInt + 1, nCols);
			y1 = this.bc.getIndex(yInt + 1, nRows);
			// With a single slice and z = 0, zInt and w are both 0, so the z1 corners get no
			// weight even when they fall outside.
			z1 = this.bc.getIndex(zInt + 1, nSlices);
			x0 = this.bc.getIndex(xInt, nCols);
			y0 = this.bc.getIndex(yInt, nRows);
			z0 = this.bc.getIndex(zInt, nSlices);

			// whether each corner of the interpolation cube lies inside the image
			boolean inU1V1W1 = true;
			boolean inU1V0W1 = true;
			boolean inU1V1W0 = true;
			boolean inU1V0W0 = true;
			boolean inU0V1W1 = true;
			boolean inU0V0W1 = true;
			boolean inU0V1W0 = true;
			boolean inU0V0W0 = true;
			// Each out-of-range index marks the four cube corners that use it. Those corners take
			// fixedValue instead of a pixel value.
			if (x0 < 0 || x0 >= nCols)
			{
				inU0V1W1 = false;
				inU0V0W1 = false;
				inU0V1W0 = false;
				inU0V0W0 = false;
			}
			if (x1 < 0 || x1 >= nCols)
			{
				inU1V1W1 = false;
				inU1V0W1 = false;
				inU1V1W0 = false;
				inU1V0W0 = false;
			}
			if (y0 < 0 || y0 >= nRows)
			{
				inU1V0W1 = false;
				inU0V0W1 = false;
				inU1V0W0 = false;
				inU0V0W0 = false;
			}
			if (y1 < 0 || y1 >= nRows)
			{
				inU1V1W1 = false;
				inU0V1W1 = false;
				inU1V1W0 = false;
				inU0V1W0 = false;
			}
			if (z0 < 0 || z0 >= nSlices)
			{
				inU1V1W0 = false;
				inU0V1W0 = false;
				inU1V0W0 = false;
				inU0V0W0 = false;
			}
			if (z1 < 0 || z1 >= nSlices)
			{
				inU1V1W1 = false;
				inU0V1W1 = false;
				inU1V0W1 = false;
				inU0V0W1 = false;
			}

			// Indexes are computed for all eight corners, but a corner's index is only read when
			// that corner is flagged inside.
			final int idxU0V0W0 = z0 * sliceSize + y0 * nCols + x0;
			final int idxU1V0W0 = z0 * sliceSize + y0 * nCols + x1;
			final int idxU0V1W0 = z0 * sliceSize + y1 * nCols + x0;
			final int idxU1V1W0 = z0 * sliceSize + y1 * nCols + x1;
			final int idxU0V0W1 = z1 * sliceSize + y0 * nCols + x0;
			final int idxU1V0W1 = z1 * sliceSize + y0 * nCols + x1;
			final int idxU0V1W1 = z1 * sliceSize + y1 * nCols + x0;
			final int idxU1V1W1 = z1 * sliceSize + y1 * nCols + x1;

			if (dataType == PixelDataType.BINARY)
			{
				// Set bits read as 1 and clear bits as 0.
				Iu0v0w0 = inU0V0W0 ? (bitPixels.get(idxU0V0W0) ? 1 : 0) : this.fixedValue;
				Iu1v0w0 = inU1V0W0 ? (bitPixels.get(idxU1V0W0) ? 1 : 0) : this.fixedValue;
				Iu0v1w0 = inU0V1W0 ? (bitPixels.get(idxU0V1W0) ? 1 : 0) : this.fixedValue;
				Iu1v1w0 = inU1V1W0 ? (bitPixels.get(idxU1V1W0) ? 1 : 0) : this.fixedValue;
				Iu0v0w1 = inU0V0W1 ? (bitPixels.get(idxU0V0W1) ? 1 : 0) : this.fixedValue;
				Iu1v0w1 = inU1V0W1 ? (bitPixels.get(idxU1V0W1) ? 1 : 0) : this.fixedValue;
				Iu0v1w1 = inU0V1W1 ? (bitPixels.get(idxU0V1W1) ? 1 : 0) : this.fixedValue;
				Iu1v1w1 = inU1V1W1 ? (bitPixels.get(idxU1V1W1) ? 1 : 0) : this.fixedValue;
			}
			else if (dataType == PixelDataType.UBYTE)
			{
				// The mask reads bytes as 0 to 255; the BYTE branch below keeps the sign and reads
				// -128 to 127.
				Iu0v0w0 = inU0V0W0 ? bytePixels[idxU0V0W0] & 0xff : this.fixedValue;
				Iu1v0w0 = inU1V0W0 ? bytePixels[idxU1V0W0] & 0xff : this.fixedValue;
				Iu0v1w0 = inU0V1W0 ? bytePixels[idxU0V1W0] & 0xff : this.fixedValue;
				Iu1v1w0 = inU1V1W0 ? bytePixels[idxU1V1W0] & 0xff : this.fixedValue;
				Iu0v0w1 = inU0V0W1 ? bytePixels[idxU0V0W1] & 0xff : this.fixedValue;
				Iu1v0w1 = inU1V0W1 ? bytePixels[idxU1V0W1] & 0xff : this.fixedValue;
				Iu0v1w1 = inU0V1W1 ? bytePixels[idxU0V1W1] & 0xff : this.fixedValue;
				Iu1v1w1 = inU1V1W1 ? bytePixels[idxU1V1W1] & 0xff : this.fixedValue;
			}
			else if (dataType == PixelDataType.BYTE)
			{
				Iu0v0w0 = inU0V0W0 ? bytePixels[idxU0V0W0] : this.fixedValue;
				Iu1v0w0 = inU1V0W0 ? bytePixels[idxU1V0W0] : this.fixedValue;
				Iu0v1w0 = inU0V1W0 ? bytePixels[idxU0V1W0] : this.fixedValue;
				Iu1v1w0 = inU1V1W0 ? bytePixels[idxU1V1W0] : this.fixedValue;
				Iu0v0w1 = inU0V0W1 ? bytePixels[idxU0V0W1] : this.fixedValue;
				Iu1v0w1 = inU1V0W1 ? bytePixels[idxU1V0W1] : this.fixedValue;
				Iu0v1w1 = inU0V1W1 ? bytePixels[idxU0V1W1] : this.fixedValue;
				Iu1v1w1 = inU1V1W1 ? bytePixels[idxU1V1W1] : this.fixedValue;
			}
			else if (dataType == PixelDataType.SHORT)
			{
				Iu0v0w0 = inU0V0W0 ? shortPixels[idxU0V0W0] : this.fixedValue;
				Iu1v0w0 = inU1V0W0 ? shortPixels[idxU1V0W0] : this.fixedValue;
				Iu0v1w0 = inU0V1W0 ? shortPixels[idxU0V1W0] : this.fixedValue;
				Iu1v1w0 = inU1V1W0 ? shortPixels[idxU1V1W0] : this.fixedValue;
				Iu0v0w1 = inU0V0W1 ? shortPixels[idxU0V0W1] : this.fixedValue;
				Iu1v0w1 = inU1V0W1 ? shortPixels[idxU1V0W1] : this.fixedValue;
				Iu0v1w1 = inU0V1W1 ? shortPixels[idxU0V1W1] : this.fixedValue;
				Iu1v1w1 = inU1V1W1 ? shortPixels[idxU1V1W1] : this.fixedValue;
			}
			else if (dataType == PixelDataType.USHORT)
			{
				// The mask reads shorts as 0 to 65535.
				Iu0v0w0 = inU0V0W0 ? shortPixels[idxU0V0W0] & 0xffff : this.fixedValue;
				Iu1v0w0 = inU1V0W0 ? shortPixels[idxU1V0W0] & 0xffff : this.fixedValue;
				Iu0v1w0 = inU0V1W0 ? shortPixels[idxU0V1W0] & 0xffff : this.fixedValue;
				Iu1v1w0 = inU1V1W0 ? shortPixels[idxU1V1W0] & 0xffff : this.fixedValue;
				Iu0v0w1 = inU0V0W1 ? shortPixels[idxU0V0W1] & 0xffff : this.fixedValue;
				Iu1v0w1 = inU1V0W1 ? shortPixels[idxU1V0W1] & 0xffff : this.fixedValue;
				Iu0v1w1 = inU0V1W1 ? shortPixels[idxU0V1W1] & 0xffff : this.fixedValue;
				Iu1v1w1 = inU1V1W1 ? shortPixels[idxU1V1W1] & 0xffff : this.fixedValue;
			}
			else if (dataType == PixelDataType.INT)
			{
				Iu0v0w0 = inU0V0W0 ? intPixels[idxU0V0W0] : this.fixedValue;
				Iu1v0w0 = inU1V0W0 ? intPixels[idxU1V0W0] : this.fixedValue;
				Iu0v1w0 = inU0V1W0 ? intPixels[idxU0V1W0] : this.fixedValue;
				Iu1v1w0 = inU1V1W0 ? intPixels[idxU1V1W0] : this.fixedValue;
				Iu0v0w1 = inU0V0W1 ? intPixels[idxU0V0W1] : this.fixedValue;
				Iu1v0w1 = inU1V0W1 ? intPixels[idxU1V0W1] : this.fixedValue;
				Iu0v1w1 = inU0V1W1 ? intPixels[idxU0V1W1] : this.fixedValue;
				Iu1v1w1 = inU1V1W1 ? intPixels[idxU1V1W1] : this.fixedValue;
			}
			else if (dataType == PixelDataType.UINT)
			{
				// Masking to a long keeps values above 2147483647 positive. The float result holds
				// about 7 significant digits.
				Iu0v0w0 = inU0V0W0 ? intPixels[idxU0V0W0] & 0xffffffffL : this.fixedValue;
				Iu1v0w0 = inU1V0W0 ? intPixels[idxU1V0W0] & 0xffffffffL : this.fixedValue;
				Iu0v1w0 = inU0V1W0 ? intPixels[idxU0V1W0] & 0xffffffffL : this.fixedValue;
				Iu1v1w0 = inU1V1W0 ? intPixels[idxU1V1W0] & 0xffffffffL : this.fixedValue;
				Iu0v0w1 = inU0V0W1 ? intPixels[idxU0V0W1] & 0xffffffffL : this.fixedValue;
				Iu1v0w1 = inU1V0W1 ? intPixels[idxU1V0W1] & 0xffffffffL : this.fixedValue;
				Iu0v1w1 = inU0V1W1 ? intPixels[idxU0V1W1] & 0xffffffffL : this.fixedValue;
				Iu1v1w1 = inU1V1W1 ? intPixels[idxU1V1W1] & 0xffffffffL : this.fixedValue;
			}
			else if (dataType == PixelDataType.LONG)
			{
				Iu0v0w0 = inU0V0W0 ? longPixels[idxU0V0W0] : this.fixedValue;
				Iu1v0w0 = inU1V0W0 ? longPixels[idxU1V0W0] : this.fixedValue;
				Iu0v1w0 = inU0V1W0 ? longPixels[idxU0V1W0] : this.fixedValue;
				Iu1v1w0 = inU1V1W0 ? longPixels[idxU1V1W0] : this.fixedValue;
				Iu0v0w1 = inU0V0W1 ? longPixels[idxU0V0W1] : this.fixedValue;
				Iu1v0w1 = inU1V0W1 ? longPixels[idxU1V0W1] : this.fixedValue;
				Iu0v1w1 = inU0V1W1 ? longPixels[idxU0V1W1] : this.fixedValue;
				Iu1v1w1 = inU1V1W1 ? longPixels[idxU1V1W1] : this.fixedValue;
			}
			else if (dataType == PixelDataType.FLOAT)
			{
				Iu0v0w0 = inU0V0W0 ? floatPixels[idxU0V0W0] : this.fixedValue;
				Iu1v0w0 = inU1V0W0 ? floatPixels[idxU1V0W0] : this.fixedValue;
				Iu0v1w0 = inU0V1W0 ? floatPixels[idxU0V1W0] : this.fixedValue;
				Iu1v1w0 = inU1V1W0 ? floatPixels[idxU1V1W0] : this.fixedValue;
				Iu0v0w1 = inU0V0W1 ? floatPixels[idxU0V0W1] : this.fixedValue;
				Iu1v0w1 = inU1V0W1 ? floatPixels[idxU1V0W1] : this.fixedValue;
				Iu0v1w1 = inU0V1W1 ? floatPixels[idxU0V1W1] : this.fixedValue;
				Iu1v1w1 = inU1V1W1 ? floatPixels[idxU1V1W1] : this.fixedValue;
			}
			else if (dataType == PixelDataType.DOUBLE)
			{
				Iu0v0w0 = inU0V0W0 ? (float)doublePixels[idxU0V0W0] : this.fixedValue;
				Iu1v0w0 = inU1V0W0 ? (float)doublePixels[idxU1V0W0] : this.fixedValue;
				Iu0v1w0 = inU0V1W0 ? (float)doublePixels[idxU0V1W0] : this.fixedValue;
				Iu1v1w0 = inU1V1W0 ? (float)doublePixels[idxU1V1W0] : this.fixedValue;
				Iu0v0w1 = inU0V0W1 ? (float)doublePixels[idxU0V0W1] : this.fixedValue;
				Iu1v0w1 = inU1V0W1 ? (float)doublePixels[idxU1V0W1] : this.fixedValue;
				Iu0v1w1 = inU0V1W1 ? (float)doublePixels[idxU0V1W1] : this.fixedValue;
				Iu1v1w1 = inU1V1W1 ? (float)doublePixels[idxU1V1W1] : this.fixedValue;
			}

			// interpolate in x, then z, then y
			intensityArray[interp] = ((Iu0v0w0 * uc + u * Iu1v0w0) * wc + w * (Iu0v0w1 * uc + u * Iu1v0w1)) * vc
					+ v * ((Iu0v1w0 * uc + u * Iu1v1w0) * wc + w * (Iu0v1w1 * uc + u * Iu1v1w1));
		}
	}
} // class Linear
