package com.velsavia.apps.fuzzy;

import com.velsavia.image.ComplexMode;
import com.velsavia.image.PixelDataType;
import com.velsavia.multisliceimage.roi.ROI;

import org.jogamp.vecmath.Point3i;

/**
 * Seed point.
 */
public class SeedPoint extends Point3i
{
	/**
	 * The intensities for this seed point, one for each input image.
	 */
	final double[] intensities;

	/**
	 * The number of pixels in a plane.
	 */
	final int planeSize;

	/**
	 * The worker that created the seed point.
	 */
	final FuzzyConnectionWorker worker;

	/**
	 * Creates a seed point and records the pixel intensities at it.
	 *
	 * @param col        the X coordinate.
	 * @param row        the Y coordinate.
	 * @param slice      the Z coordinate.
	 * @param pixelData  the input image data.
	 * @param pixelTypes the input pixel types.
	 * @param nCols      the number of columns.
	 * @param nRows      the number of rows.
	 * @param worker     the FuzzyConnectionWorker that created this seed.
	 */
	SeedPoint(FuzzyConnectionWorker worker,
			  final int col,
			  final int row,
			  final int slice,
			  Object[] pixelData,
			  PixelDataType[] pixelTypes,
			  int nCols,
			  int nRows)
	{
		// x, y and z hold column, row and slice.
		super(col, row, slice);
		this.worker = worker;
		this.planeSize = nCols * nRows;
		// work out offset to beginning of this slice
		int sliceOffset = slice * nCols * nRows;

		// One intensity per input image, read as magnitude for complex data.
		int nChannels = pixelData.length;
		this.intensities = new double[nChannels];
		for (int ch = 0; ch < nChannels; ch++)
		{
			// get the intensity of the seed pixel
			this.intensities[ch] = ROI.getPixelValue(pixelData[ch],
													 pixelTypes[ch],
													 ComplexMode.MAGNITUDE,
													 col,
													 row,
													 nCols,
													 nRows,
													 sliceOffset
			);
		}

	} // constructor

	/**
	 * Does this equal another seed point?
	 * The intensity values are not considered.
	 *
	 * @param obj the object to compare with.
	 * @return true if obj is a seed point at the same position, false otherwise.
	 */
	@Override
	public boolean equals(Object obj)
	{
		// Position only: two seeds at the same voxel are equal whatever their intensities.
		if (obj instanceof SeedPoint)
		{
			SeedPoint p = (SeedPoint)obj;
			return p.x == this.x && p.y == this.y && p.z == this.z;
		}
		else
			return false;
	}

	/**
	 * Returns a hash code value for this object.
	 * The hashcode is computed as the offset into a 1D array.
	 *
	 * @return the hashcode.
	 */
	@Override
	public int hashCode()
	{
		// The linear voxel index; e.g. (4,3,2) in 256x256 slices gives 131844. It is distinct for
		// every voxel of one volume, and relies on worker.nCols equalling the nCols given at
		// construction.
		return this.z * this.planeSize + this.y * this.worker.nCols + this.x;
	}

	/**
	 * Creates a String representation of the object.
	 *
	 * @return a String representation of the object.
	 */
	@Override
	public String toString()
	{
		StringBuilder b = new StringBuilder(" Intensity=");
		for (int i = 0; i < this.intensities.length; i++)
		{
			b.append(Double.toString(this.intensities[i]));
			if (i != this.intensities.length - 1)
				b.append(",");
		}
		return super.toString() + b;
	}
} // class SeedPoint
