package com.velsavia.filter;

import com.velsavia.image.InvalidImageException;
import com.velsavia.image.PixelDataType;
import com.velsavia.image.ReadableImage;
import com.velsavia.image.WritableImage;
import com.velsavia.util.CancelledException;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.MonitorWorker;

/**
 * Sobel filter that magnitude-filters an image.
 */
public class SobelFilter$MagnitudeFilter implements SpatialFilter
{
	/**
	 * x filter.
	 */
	final private SobelFilter xFilter;

	/**
	 * y filter.
	 */
	final private SobelFilter yFilter;

	/**
	 * z filter (null if this is a 2D filter).
	 */
	final private SobelFilter zFilter;

	/**
	 * Constructor - performs no checks.
	 *
	 * @param xf the x filter.
	 * @param yf the y filter.
	 * @param zf the z filter.
	 */
	private SobelFilter$MagnitudeFilter(final SobelFilter xf, final SobelFilter yf, final SobelFilter zf)
	{
		// Performs no checks: a null zf marks a 2D filter, and filterInPlace then skips the z
		// pass.
		this.xFilter = xf;
		this.yFilter = yf;
		this.zFilter = zf;
	}

	/**
	 * Sets up a new Sobel MagnitudeFilter using the supplied image.
	 *
	 * @param image the image to be filtered.
	 * @throws InvalidArgumentException if the image has more than one array element per pixel.
	 */
	public static SobelFilter$MagnitudeFilter new2DInstance(final ReadableImage image) throws InvalidArgumentException
	{
		// Rejected before any sub-filter is built, because the magnitude combines exactly one
		// scalar value per voxel.
		if (image.getStoredPixelDataType().getArrayElementsPerPixel() > 1)
			throw new InvalidArgumentException("cannot magnitude filter a " + image.getStoredPixelDataType() + " image");

		// Only x and y gradients are built here; a null z filter makes this a 2D instance.
		final SobelFilter xFilter = SobelFilter.new2DXInstance(image);
		final SobelFilter yFilter = SobelFilter.new2DYInstance(image);
		return new SobelFilter$MagnitudeFilter(xFilter, yFilter, null);
	}

	/**
	 * Sets up a new 2D Sobel MagnitudeFilter using the given pixel size.
	 *
	 * @param xPixelSize the x pixel size to use.
	 * @param yPixelSize the y pixel size to use.
	 */
	public static SobelFilter$MagnitudeFilter new2DInstance(final float xPixelSize, final float yPixelSize)
	{
		// No pixel type is known here, so unlike the image-based factory, nothing is checked.
		final SobelFilter xFilter = SobelFilter.new2DXInstance(xPixelSize);
		final SobelFilter yFilter = SobelFilter.new2DYInstance(yPixelSize);
		return new SobelFilter$MagnitudeFilter(xFilter, yFilter, null);
	}

	/**
	 * Sets up a new 3D Sobel MagnitudeFilter using the supplied image.
	 *
	 * @param image the image to be filtered.
	 * @throws InvalidArgumentException if the image has more than one array element per pixel.
	 */
	public static SobelFilter$MagnitudeFilter new3DInstance(ReadableImage image) throws InvalidArgumentException
	{
		if (image.getStoredPixelDataType().getArrayElementsPerPixel() > 1)
			throw new InvalidArgumentException("cannot magnitude filter a " + image.getStoredPixelDataType() + " image");

		// A 3D instance always has all three filters non-null.
		final SobelFilter xFilter = SobelFilter.new3DXInstance(image);
		final SobelFilter yFilter = SobelFilter.new3DYInstance(image);
		final SobelFilter zFilter = SobelFilter.new3DZInstance(image);
		return new SobelFilter$MagnitudeFilter(xFilter, yFilter, zFilter);
	}

	/**
	 * Sets up a new 3D Sobel MagnitudeFilter using the given pixel size.
	 *
	 * @param xPixelSize the x pixel size to use.
	 * @param yPixelSize the y pixel size to use.
	 * @param zPixelSize the z pixel size to use.
	 */
	public static SobelFilter$MagnitudeFilter new3DInstance(final float xPixelSize, final float yPixelSize, final float zPixelSize)
	{
		final SobelFilter xFilter = SobelFilter.new3DXInstance(xPixelSize);
		final SobelFilter yFilter = SobelFilter.new3DYInstance(yPixelSize);
		final SobelFilter zFilter = SobelFilter.new3DZInstance(zPixelSize);
		return new SobelFilter$MagnitudeFilter(xFilter, yFilter, zFilter);
	}

	@Override
	public WritableImage filter(final ReadableImage image) throws InvalidImageException
	{
		try
		{
			// With no worker nothing can cancel, so a CancelledException here is unexpected and
			// becomes an InternalError.
			return AbstractKernelFilter.filter(this, image, null, false);
		}
		catch (CancelledException e)
		{
			throw new InternalError("unexpected cancellation: " + e.getMessage());
		}
	}

	@Override
	public WritableImage filter(final ReadableImage image,
								final MonitorWorker worker,
								final boolean calcCRLB) throws InvalidImageException, CancelledException
	{
		// The worker and calcCRLB are passed through unchanged to the shared kernel-filter code.
		return AbstractKernelFilter.filter(this, image, worker, calcCRLB);
	}

	@Override
	public void filterInPlace(final WritableImage image) throws InvalidImageException
	{
		AbstractKernelFilter.filterInPlace(this, image);
	}

	@Override
	public void filterInPlace(final WritableImage image,
							  final MonitorWorker worker,
							  final boolean calcCRLB) throws InvalidImageException, CancelledException
	{
		AbstractKernelFilter.filterInPlace(this, image, worker, calcCRLB);
	}

	@Override
	public void filterInPlace(final Object data, PixelDataType pixelDataType, int width, int height, int depth)
	{
		try
		{
			// Delegates with no worker, so cancellation is not expected.
			this.filterInPlace(data, pixelDataType, width, height, depth, null, false);
		}
		catch (CancelledException e)
		{
			// With assertions disabled, a cancellation here is silently swallowed and data is left
			// as the sub-filters left it.
			assert false : "unexpected cancellation " + e.getMessage();
		}
	}

	@Override
	public void filterInPlace(final Object data,
							  PixelDataType pixelDataType,
							  int width,
							  int height,
							  int depth,
							  final MonitorWorker worker,
							  final boolean calcCRLB)
		throws CancelledException
	{
		// Number of elements combined below: width*height*depth, e.g. 4*3*2 = 24.
		final int nVoxels = width * height * depth;
		// calculate x, y, (and z) filtered data sets
		final double[] xFiltered = (double[])pixelDataType.coerce(data, PixelDataType.DOUBLE, true);
		// Each gradient is computed from data before the loop below writes any magnitude back, so
		// all components see the original values.
		this.xFilter.filterInPlace(xFiltered, PixelDataType.DOUBLE, width, height, depth, worker, calcCRLB);
		final double[] yFiltered = (double[])pixelDataType.coerce(data, PixelDataType.DOUBLE, true);
		this.yFilter.filterInPlace(yFiltered, PixelDataType.DOUBLE, width, height, depth, worker, calcCRLB);
		// Stays null for a 2D filter; the loop then uses z = 0.
		double[] zFiltered = null;
		if (this.zFilter != null)
		{
			zFiltered = (double[])pixelDataType.coerce(data, PixelDataType.DOUBLE, true);
			this.zFilter.filterInPlace(zFiltered, PixelDataType.DOUBLE, width, height, depth, worker, calcCRLB);
		}

		for (int i = 0; i < nVoxels; i++)
		{
			final double x = xFiltered[i];
			final double y = yFiltered[i];
			double z = 0.0;
			if (zFiltered != null)
				z = zFiltered[i];
			// The result is written back in the caller's own pixel type, e.g. x=3, y=4, z=0 gives
			// 5.
			pixelDataType.setValue(data, i, Math.sqrt(x*x + y*y + z*z));
		}
	}


}
