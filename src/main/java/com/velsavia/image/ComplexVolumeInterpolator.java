package com.velsavia.image;

import java.util.concurrent.CancellationException;

/**
 * Interpolates image intensities in 3D volumes where the intensities in each voxel are complex (i.e. consist of a real
 * and an imaginary part).
 * <p>
 * Though this class cannot be instantiated publicly, it is important to realise that it can be used to perform
 * interpolations with
 * any of the {@link com.velsavia.image.InterpolationType InterpolationType}s that are implemented for real-valued
 * interpolations. The kernel used to calculate intensity values at the interpolation (x,y,z) point will be exactly
 * that used for real-valued interpolations, the difference simply being that inputs and outputs are complex.
 * <p>
 * The complex volume interpolation is done using two instances of one of the real-valued interpolator types, one
 * for the real part and one for the imaginary part - see the {@link VolumeInterpolator} base class.
 * <p>
 * The real and imaginary pixel values are supplied on instantiation in a single array, with the real and
 * imaginary elements interleaved. This kind of
 * instantiation is done using the
 * {@link VolumeInterpolator#getInstance(Object, PixelDataType, int, int, int, float, float, float, BoundaryCondition, Float, InterpolationType) getInstance()}
 * method,
 * with the array for the complex-valued image supplied as the {@code pix} argument.
 * This class uses the same coordinate system as used in the real-valued
 * {@link VolumeInterpolator} class. Note that, in the case of complex pixel data in an image, this is not the same
 * as conventional image coordinates used to identify the
 * position of pixels in an image, since the middle of the first pixel is numbered (0,0) and this corresponds to the
 * volume coordinate position (-(n-1)/2*pixel width,-(m-1)/2*pixel height,-(p-1)/2*pixel depth) where n, m, and p are
 * the number of columns, rows and slices respectively.
 * <p>
 * See the {@link com.velsavia.image.VolumeInterpolator VolumeInterpolator} class for details of the interpolation
 * and instantiation.
 *
 * @see com.velsavia.image.VolumeInterpolator VolumeInterpolator
 */

class ComplexVolumeInterpolator extends VolumeInterpolator
{
    /**
     * Real and imaginary parts are held as two real-valued interpolators built on de-interleaved
     * copies of the pixel data. This object's own pix keeps the interleaved array.
     */
    private final VolumeInterpolator realInterpolator, imagInterpolator;

	/**
	 * Constructor for complex data.
	 *
	 * @param pix         pixel data, either one of a double array for DOUBLECOMPLEX pixels, or a float array for COMPLEX pixels. The array is assumed to hold the real and imaginary elements interleaved.
	 * @param dataType    the data type. One of COMPLEX or DOUBLECOMPLEX.
	 * @param nCols       number of columns in the image.
	 * @param nRows       number of rows in the image.
	 * @param nSlices     the number of slices in the image.
	 * @param pixelXSize  the pixel size in the x (columns) dimension.
	 * @param pixelYSize  the pixel size in the y (rows) dimension.
	 * @param pixelZSize  the pixel size in the z dimension.
	 * @param interpolationType the type of interpolation to use.
	 * @param boundaryCondition the boundary condition to be used to deal with interpolations falling outside the image.
	 * @param fixedValue  the constant value to use outside image boundaries for the real part.
	 *
	 * @throws InstantiationException if the data type is not complex, or the arguments could not be verified.
	 */
	ComplexVolumeInterpolator(final Object pix,
							  final PixelDataType dataType,
							  final int nCols,
							  final int nRows,
							  final int nSlices,
							  final float pixelXSize,
							  final float pixelYSize,
							  final float pixelZSize,
							  final InterpolationType interpolationType,
							  final BoundaryCondition boundaryCondition,
							  final Float fixedValue) throws InstantiationException
	{
		// The short base constructor is used because the full one rejects complex data types.
		// dataType is set at the end of this constructor.
		super(pix, boundaryCondition, fixedValue);
		if (dataType == PixelDataType.COMPLEX)
		{
			final float[] xyArray = (float[])pix;
			// Pixel i has its real part at index 2i and its imaginary part at 2i + 1. An array of
			// odd length leaves its last element unused.
			final int nPixels = xyArray.length / 2;
			float[] h = new float[nPixels];
			// first, do real part
			for (int i = 0; i < nPixels; i++)
				h[i] = xyArray[2 * i];
			// now, make the real interpolator
			this.realInterpolator = VolumeInterpolator.getInstance(h, PixelDataType.FLOAT,
					nCols, nRows, nSlices,
					pixelXSize, pixelYSize, pixelZSize,
					boundaryCondition, fixedValue, interpolationType);
			// tell the garbage collector that we have finished with h
			h = null;

			// now make the imaginary interpolator
			h = new float[nPixels];
			// first, extract the imaginary values from xyArray
			for (int i = 0; i < nPixels; i++)
				h[i] = xyArray[2 * i + 1];
			// now, make the imaginary interpolator
			this.imagInterpolator = VolumeInterpolator.getInstance(h, PixelDataType.FLOAT,
					nCols, nRows, nSlices,
					pixelXSize, pixelYSize, pixelZSize,
					boundaryCondition, 0.0f, interpolationType); // don't pass on the fixed value to the second one
		}
		else if (dataType == PixelDataType.DOUBLECOMPLEX)
		{
			final double[] xyArray = (double[])pix;
			final int nPixels = xyArray.length / 2;
			double[] h = new double[nPixels];
			// first, do real part
			for (int i = 0; i < nPixels; i++)
				h[i] = xyArray[2 * i];
			// now, make the real interpolator
			this.realInterpolator = VolumeInterpolator.getInstance(h, PixelDataType.DOUBLE,
					nCols, nRows, nSlices,
					pixelXSize, pixelYSize, pixelZSize,
					boundaryCondition, fixedValue, interpolationType);
			// tell the garbage collector that we have finished with h
			h = null;

			// now make the imaginary interpolator
			h = new double[nPixels];
			// first, extract the imaginary values from xyArray
			for (int i = 0; i < nPixels; i++)
				h[i] = xyArray[2 * i + 1];
			// now, make the imaginary interpolator
			this.imagInterpolator = VolumeInterpolator.getInstance(h, PixelDataType.DOUBLE,
					nCols, nRows, nSlices,
					pixelXSize, pixelYSize, pixelZSize,
					boundaryCondition, 0.0f, interpolationType); // don't pass on the fixed value to the second one
		}
		else
			throw (new InstantiationException("cannot create a ComplexVolumeInterpolator for data type " + dataType));

		// Set last because the base constructor used here leaves dataType unset. The public
		// interpolate() reads it to double the output length.
		this.dataType = dataType;
	} // constructor

	/**
	 * Constructor for from an existing VolumeInterpolator for complex data, but e.g. with a different interpolation type.
	 *
	 * @param complexInterpolator the ComplexVolumeInterpolator from which to make a copy.
	 * @param interpolationType   the interpolation type for the new interpolator.
	 * @throws InstantiationException if the part interpolators could not be made with this interpolation type.
	 */
	ComplexVolumeInterpolator(final ComplexVolumeInterpolator complexInterpolator,
							  final InterpolationType interpolationType) throws InstantiationException
	{
		// The interleaved array is shared with the source. The two part interpolators are rebuilt
		// from the existing ones, so the parts are not extracted again.
		super(complexInterpolator.pix, complexInterpolator.bc, complexInterpolator.fixedValue);
		this.realInterpolator = VolumeInterpolator.getInstance(complexInterpolator.realInterpolator, interpolationType);
		this.imagInterpolator = VolumeInterpolator.getInstance(complexInterpolator.imagInterpolator, interpolationType);
		this.dataType = complexInterpolator.dataType;
	} // copy constructor

	@Override
	void interpolate(final float[] xyzArray, float[] intensityArray, final int startIdx, final int endIdx)
	{
		final int nSamples = endIdx - startIdx;
		// The buffer is indexed by point number, so half the output length covers every index
		// below endIdx. Each call allocates its own buffer, so concurrent chunks never share one.
		final float[] buffer = new float[intensityArray.length / 2]; // temporary buffer to hold half of the values at a time
		// first, get the real part of the interpolations
		if (this.stopMe)
			throw (new CancellationException("operation cancelled"));
		// Both passes use the same points and range. Results go to the even (real) and then the
		// odd (imaginary) output entries.
		this.realInterpolator.interpolate(xyzArray, buffer, startIdx, endIdx);
		if (this.stopMe)
			throw (new CancellationException("operation cancelled"));
		for (int i = startIdx; i < endIdx; i++)
			intensityArray[2 * i] = buffer[i];
		if (this.stopMe)
			throw (new CancellationException("operation cancelled"));
		this.imagInterpolator.interpolate(xyzArray, buffer, startIdx, endIdx);
		if (this.stopMe)
			throw (new CancellationException("operation cancelled"));
		for (int i = startIdx; i < endIdx; i++)
			intensityArray[2 * i + 1] = buffer[i];
	} // interpolate()

} // class ComplexVolumeInterpolator
