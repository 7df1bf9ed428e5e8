package com.velsavia.image;

import com.velsavia.util.BitSet;

import java.util.concurrent.CancellationException;

/**
 * Interpolates image intensities in 3D volumes using nearest-neighbour interpolation.
 * <p>
 * This class cannot be instantiated publicly. It should be used through the main {@link VolumeInterpolator} class.
 * It uses the same coordinate system as the {@link VolumeInterpolator} class - i.e.
 * in units of mm from the centre of the image or tiled volume.
 */
class NearestNeighbour extends VolumeInterpolator
{
	/**
	 * Constructor. For the arguments,
	 * see {@link VolumeInterpolator#VolumeInterpolator(Object, PixelDataType, int, int, int, float, float, float, BoundaryCondition, Float) the superclass constructor}.
	 * 
	 * @throws InstantiationException if one of the arguments could not be verified.
	 */
	public NearestNeighbour(final Object pix,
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
	 * Nearest neighbour interpolation method to put interpolated values into a supplied array for a list of
	 * voxel (x,y,z) coordinates.
	 * <p>
	 * Nearest neighbour interpolation is used.
	 *
	 * @param xyzArray an array of (x, y, z) coordinates (size 3xN for N points). The coordinates should be in units of mm from the centre of the
	 *                 grid. The centre of the grid is taken to coincide with the centre of the principal middle voxel in the
	 *                 volume, as specified in the {@link VolumeInterpolator#VolumeInterpolator(Object, PixelDataType, int, int, int, float, float, float, BoundaryCondition, Float) constructor}.
	 *                 If the grid has an even number of any dimension, the grid will still have an absolute centre, but no voxel will fall
	 *                 on it, i.e. there will not be a voxel mid-way between left and right, anterior and posterior, or superior and inferior.
	 * @param intensityArray array into which interpolated values will be placed, at the same indexes as the points.
	 * @param startIdx points before this index will be ignored
	 * @param endIdx points at and beyond this index will be ignored
	 */
	@Override
	void interpolate(final float[] xyzArray, final float[] intensityArray, final int startIdx, final int endIdx)
	{
		int xPixel, yPixel, zPixel;

		// Each point uses three consecutive floats, so point startIdx starts at coordinate index 3
		// * startIdx.
		int q = startIdx * 3;	// pointer into the coordinates array
		final int sliceSize = this.nCols*this.nRows; // size in pixels of a slice - used in calculations
		// Converts mm from the grid centre to a pixel index. With 9 columns of 0.8 mm, x = 0 maps
		// to column 4.
		final float halfCols = (this.nCols - 1) / 2.0f;
		final float halfRows = (this.nRows - 1) / 2.0f;
		final float halfSlices = (this.nSlices - 1) / 2.0f;

        int xInt, yInt, zInt; // pixel indexes after applying the boundary condition

		PixelDataType dataType = this.dataType;

		if (dataType == PixelDataType.BINARY)
		{
			// Each data type has its own loop, so the pixel array is cast once per call and not
			// once per point.
			BitSet bitPixels = (BitSet)this.pix;
			for (int interp = startIdx; interp < endIdx; ++interp)
			{
				// Checked once per point, so cancellation takes effect between points.
				if (this.stopMe)
			    	throw (new CancellationException("operation cancelled"));
				// round to nearest pixel - note, because no translation is required to simplify the coordinates as in the Linear case,
				// it is not necessary to take the floor. This means that we don't need the qFloor() method
				// translate the interpolation coordinate into the image pixel coordinate
				xPixel = Math.round(xyzArray[q++]/this.pixelXSize + halfCols); // units of pixels from (0,0) at the left edge (note, not the half pixel convention)
				yPixel = Math.round(xyzArray[q++]/this.pixelYSize + halfRows); // units of pixels from (0,0) at the top edge
				zPixel = Math.round(xyzArray[q++]/this.pixelZSize + halfSlices); // units of slices from (0,0,0) at the leftmost, topmost slice
				// Math.round puts each coordinate on the nearest index, with halves going up: 3.5
				// gives 4, -0.5 gives 0, and -0.6 gives -1, which lies outside. The boundary
				// condition may map such an index back into the image or leave it outside.
				xInt = this.bc.getIndex(xPixel, nCols);
				yInt = this.bc.getIndex(yPixel, nRows);
				zInt = this.bc.getIndex(zPixel, nSlices);

				// If any index is still outside after the boundary condition, the whole point
				// takes fixedValue.
				if ((xInt >= 0) && (xInt < this.nCols) &&
					(yInt >= 0) && (yInt < this.nRows) &&
					(zInt >= 0) && (zInt < this.nSlices)) // deal with boundaries
				{
					// Set bits give 1.0 and clear bits give 0.0.
					intensityArray[interp] = bitPixels.get(zInt*sliceSize + yInt*nCols + xInt) ? 1.0f : 0.0f;
				}
				else // outside box
				{
					intensityArray[interp] = this.fixedValue;
				}
			}
		} // BINARY
		else if ((dataType == PixelDataType.UBYTE) || (dataType == PixelDataType.BYTE))
		{
			// BYTE and UBYTE share the byte array and differ only in masking.
			byte[] bytePixels = (byte[])this.pix;
			for (int interp = startIdx; interp < endIdx; ++interp)
			{
				if (this.stopMe)
			    	throw (new CancellationException("operation cancelled"));
				// round to nearest pixel - note, because no translation is required to simplify the coordinates as in the Linear case,
				// it is not necessary to take the floor. This means that we don't need the qFloor() method
				// translate the interpolation coordinate into the image pixel coordinate
				xPixel = Math.round(xyzArray[q++]/this.pixelXSize + halfCols); // units of pixels from (0,0) at the left edge (note, not the half pixel convention)
				yPixel = Math.round(xyzArray[q++]/this.pixelYSize + halfRows); // units of pixels from (0,0) at the top edge
				zPixel = Math.round(xyzArray[q++]/this.pixelZSize + halfSlices); // units of slices from (0,0,0) at the leftmost, topmost slice
				xInt = this.bc.getIndex(xPixel, nCols);
				yInt = this.bc.getIndex(yPixel, nRows);
				zInt = this.bc.getIndex(zPixel, nSlices);

				if ((xInt >= 0) && (xInt < this.nCols) &&
					(yInt >= 0) && (yInt < this.nRows) &&
					(zInt >= 0) && (zInt < this.nSlices)) // deal with boundaries
				{
					// UBYTE masks to 0 to 255; BYTE keeps the sign, -128 to 127.
					if (dataType == PixelDataType.UBYTE)
						intensityArray[interp] = (float)(bytePixels[zInt*sliceSize + yInt*nCols + xInt] & 0xff);
					else
						intensityArray[interp] = bytePixels[zInt*sliceSize + yInt*nCols + xInt];
				}
				else // outside box
				{
					intensityArray[interp] = this.fixedValue;
				}
			}
		} // BYTE or UBYTE
		else if ((dataType == PixelDataType.SHORT) || (dataType == PixelDataType.USHORT))
		{
			short[] shortPixels = (short[])this.pix;
			for (int interp = startIdx; interp < endIdx; ++interp)
			{
				if (this.stopMe)
			    	throw (new CancellationException("operation cancelled"));
				// round to nearest pixel - note, because no translation is required to simplify the coordinates as in the Linear case,
				// it is not necessary to take the floor. This means that we don't need the qFloor() method
				// translate the interpolation coordinate into the image pixel coordinate
				xPixel = Math.round(xyzArray[q++]/this.pixelXSize + halfCols); // units of pixels from (0,0) at the left edge (note, not the half pixel convention)
				yPixel = Math.round(xyzArray[q++]/this.pixelYSize + halfRows); // units of pixels from (0,0) at the top edge
				zPixel = Math.round(xyzArray[q++]/this.pixelZSize + halfSlices); // units of slices from (0,0,0) at the leftmost, topmost slice
				xInt = this.bc.getIndex(xPixel, nCols);
				yInt = this.bc.getIndex(yPixel, nRows);
				zInt = this.bc.getIndex(zPixel, nSlices);

				if ((xInt >= 0) && (xInt < this.nCols) &&
					(yInt >= 0) && (yInt < this.nRows) &&
					(zInt >= 0) && (zInt < this.nSlices)) // deal with boundaries
				{
					// USHORT masks to 0 to 65535; SHORT keeps the sign.
					if (dataType == PixelDataType.USHORT)
						intensityArray[interp] = (float)(shortPixels[zInt*sliceSize + yInt*nCols + xInt] & 0xffff);
					else
						intensityArray[interp] = shortPixels[zInt*sliceSize + yInt*nCols + xInt];
				}
				else // outside box
				{
					intensityArray[interp] = this.fixedValue;
				}
			}
		} // SHORT or USHORT
		else if ((dataType == PixelDataType.INT) || (dataType == PixelDataType.UINT))
		{
			int[] intPixels = (int[])this.pix;
			for (int interp = startIdx; interp < endIdx; ++interp)
			{
				if (this.stopMe)
			    	throw (new CancellationException("operation cancelled"));
				// round to nearest pixel - note, because no translation is required to simplify the coordinates as in the Linear case,
				// it is not necessary to take the floor. This means that we don't need the qFloor() method
				// translate the interpolation coordinate into the image pixel coordinate
				xPixel = Math.round(xyzArray[q++]/this.pixelXSize + halfCols); // units of pixels from (0,0) at the left edge (note, not the half pixel convention)
				yPixel = Math.round(xyzArray[q++]/this.pixelYSize + halfRows); // units of pixels from (0,0) at the top edge
				zPixel = Math.round(xyzArray[q++]/this.pixelZSize + halfSlices); // units of slices from (0,0,0) at the leftmost, topmost slice
				xInt = this.bc.getIndex(xPixel, nCols);
				yInt = this.bc.getIndex(yPixel, nRows);
				zInt = this.bc.getIndex(zPixel, nSlices);

				if ((xInt >= 0) && (xInt < this.nCols) &&
					(yInt >= 0) && (yInt < this.nRows) &&
					(zInt >= 0) && (zInt < this.nSlices)) // deal with boundaries
				{
					// UINT is masked to a long so values above 2147483647 stay positive.
					// Converting to float keeps about 7 significant digits.
					if (dataType == PixelDataType.INT)
						intensityArray[interp] = intPixels[zInt*sliceSize + yInt*nCols + xInt];
					else
						intensityArray[interp] = (float)(intPixels[zInt*sliceSize + yInt*nCols + xInt] & 0xffffffffL);
				}
				else // outside box
				{
					intensityArray[interp] = this.fixedValue;
				}
			}
		} // INT or UINT
		else if (dataType == PixelDataType.LONG)
		{
			long[] longPixels = (long[])this.pix;
			for (int interp = startIdx; interp < endIdx; ++interp)
			{
				if (this.stopMe)
			    	throw (new CancellationException("operation cancelled"));
				// round to nearest pixel - note, because no translation is required to simplify the coordinates as in the Linear case,
				// it is not necessary to take the floor. This means that we don't need the qFloor() method
				// translate the interpolation coordinate into the image pixel coordinate
				xPixel = Math.round(xyzArray[q++]/this.pixelXSize + halfCols); // units of pixels from (0,0) at the left edge (note, not the half pixel convention)
				yPixel = Math.round(xyzArray[q++]/this.pixelYSize + halfRows); // units of pixels from (0,0) at the top edge
				zPixel = Math.round(xyzArray[q++]/this.pixelZSize + halfSlices); // units of slices from (0,0,0) at the leftmost, topmost slice
				xInt = this.bc.getIndex(xPixel, nCols);
				yInt = this.bc.getIndex(yPixel, nRows);
				zInt = this.bc.getIndex(zPixel, nSlices);

				if ((xInt >= 0) && (xInt < this.nCols) &&
					(yInt >= 0) && (yInt < this.nRows) &&
					(zInt >= 0) && (zInt < this.nSlices)) // deal with boundaries
				{
					// Values beyond 2^24 in magnitude are rounded to the nearest float.
					intensityArray[interp] = (float)longPixels[zInt*sliceSize + yInt*nCols + xInt];
				}
				else // outside box
				{
					intensityArray[interp] = this.fixedValue;
				}
			}
		} // LONG
		else if (dataType == PixelDataType.FLOAT)
		{
			float[] floatPixels = (float[])this.pix;
			for (int interp = startIdx; interp < endIdx; ++interp)
			{
				if (this.stopMe)
			    	throw (new CancellationException("operation cancelled"));
				// round to nearest pixel - note, because no translation is required to simplify the coordinates as in the Linear case,
				// it is not necessary to take the floor. This means that we don't need the qFloor() method
				// translate the interpolation coordinate into the image pixel coordinate
				xPixel = Math.round(xyzArray[q++]/this.pixelXSize + halfCols); // units of pixels from (0,0) at the left edge (note, not the half pixel convention)
				yPixel = Math.round(xyzArray[q++]/this.pixelYSize + halfRows); // units of pixels from (0,0) at the top edge
				zPixel = Math.round(xyzArray[q++]/this.pixelZSize + halfSlices); // units of slices from (0,0,0) at the leftmost, topmost slice
				xInt = this.bc.getIndex(xPixel, nCols);
				yInt = this.bc.getIndex(yPixel, nRows);
				zInt = this.bc.getIndex(zPixel, nSlices);

				if ((xInt >= 0) && (xInt < this.nCols) &&
					(yInt >= 0) && (yInt < this.nRows) &&
					(zInt >= 0) && (zInt < this.nSlices)) // deal with boundaries
				{
					intensityArray[interp] = floatPixels[zInt*sliceSize + yInt*nCols + xInt];
				}
				else // outside box
				{
					intensityArray[interp] = this.fixedValue;
				}
			}
		} // FLOAT
		else if (dataType == PixelDataType.DOUBLE)
		{
			double[] doublePixels = (double[])this.pix;
			for (int interp = startIdx; interp < endIdx; ++interp)
			{
				if (this.stopMe)
			    	throw (new CancellationException("operation cancelled"));
				// round to nearest pixel - note, because no translation is required to simplify the coordinates as in the Linear case,
				// it is not necessary to take the floor. This means that we don't need the qFloor() method
				// translate the interpolation coordinate into the image pixel coordinate
				xPixel = Math.round(xyzArray[q++]/this.pixelXSize + halfCols); // units of pixels from (0,0) at the left edge (note, not the half pixel convention)
				yPixel = Math.round(xyzArray[q++]/this.pixelYSize + halfRows); // units of pixels from (0,0) at the top edge
				zPixel = Math.round(xyzArray[q++]/this.pixelZSize + halfSlices); // units of slices from (0,0,0) at the leftmost, topmost slice
				xInt = this.bc.getIndex(xPixel, nCols);
				yInt = this.bc.getIndex(yPixel, nRows);
				zInt = this.bc.getIndex(zPixel, nSlices);

				if ((xInt >= 0) && (xInt < this.nCols) &&
					(yInt >= 0) && (yInt < this.nRows) &&
					(zInt >= 0) && (zInt < this.nSlices)) // deal with boundaries
				{
					// The double value is rounded to float precision.
					intensityArray[interp] = (float)doublePixels[zInt*sliceSize + yInt*nCols + xInt];
				}
				else // outside box
				{
					intensityArray[interp] = this.fixedValue;
				}
			}
		} // DOUBLE

		else
		{
		    // we should probably throw an InvalidImageException here, but we aren't able to
		    // declare this in the abstract superclass,
			// complex data pixels are held as two float or two double volumes
			throw(new InternalError("volume interpolation of " + dataType + " images is not implemented"));
		} // general case
	} // NearestNeighbour.interpolate()
}
