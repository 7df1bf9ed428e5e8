package com.velsavia.features.hog;

import com.velsavia.image.InvalidImageException;
import com.velsavia.image.PixelDataType;
import com.velsavia.image.ReadableImage;
import com.velsavia.region.edit.RegionSource;
import com.velsavia.region.edit.RegionTransform;
import com.velsavia.region.edit.RegionValues;

import java.awt.Rectangle;

/**
 * Histograms of oriented gradients of the slices of an image.
 * <p>
 * For the current slice, each pixel gets a histogram of its intensity gradient: the gradient magnitude (from central
 * differences) is shared between the two orientation bins nearest to the gradient direction. These per-pixel
 * histograms are the region data of this source; a descriptor of a region is made from them by the feature
 * extractor (a {@link RegionTransform}). Pixels outside the image have empty histograms.
 */
public class GradientHistogramSource implements RegionSource
{
	private final int nBins;
	private final boolean enabled;
	private final GradientSign gradientSign;
	private final RegionTransform featureExtractor;

	private ReadableImage image = null;
	private int nCols = 0;
	private int nRows = 0;

	/**
	 * The per-pixel histograms of the current slice, pixel by pixel, row by row; null if no slice is set.
	 */
	private double[] histograms = null;

	/**
	 * The current slice, or -1.
	 */
	private int slice = -1;

	/**
	 * Constructs a gradient histogram source.
	 *
	 * @param nBins            the number of orientation bins.
	 * @param enabled          if false, the descriptors are empty.
	 * @param gradientSign     whether gradients of opposite signs are told apart.
	 * @param featureExtractor makes a descriptor of a region from its per-pixel histograms.
	 */
	public GradientHistogramSource(final int nBins, final boolean enabled, final GradientSign gradientSign,
	                               final RegionTransform featureExtractor)
	{
		if (nBins < 1)
			throw new IllegalArgumentException("there must be at least one orientation bin");
		this.nBins = nBins;
		this.enabled = enabled;
		this.gradientSign = gradientSign;
		this.featureExtractor = featureExtractor;
	}

	/**
	 * Sets the image whose slices are described.
	 *
	 * @param image the image.
	 */
	public void setImage(final ReadableImage image)
	{
		this.image = image;
		this.nCols = image.getNCols();
		this.nRows = image.getNRows();
		this.histograms = null;
		this.slice = -1;
	}

	/**
	 * Works out the gradient histograms of a slice of the image.
	 *
	 * @param slice the slice, from 0.
	 * @throws InvalidImageException if the pixels of the slice cannot be read.
	 */
	public void setSlice(final int slice)
		throws InvalidImageException
	{
		if (this.image == null)
			throw new IllegalStateException("no image set");
		final PixelDataType type = this.image.getPresentationPixelDataType();
		final float[] pixels = type.getPixelsAsFloat(this.image.getSlice(slice));
		final double[] h = new double[this.nCols * this.nRows * this.nBins];
		for (int y = 0; y < this.nRows; y++)
			for (int x = 0; x < this.nCols; x++)
			{
				final double gx = value(pixels, x + 1, y) - value(pixels, x - 1, y);
				final double gy = value(pixels, x, y + 1) - value(pixels, x, y - 1);
				final double magnitude = Math.sqrt(gx * gx + gy * gy);
				if (magnitude == 0.0 || Double.isNaN(magnitude))
					continue;
				double angle = Math.atan2(gy, gx);
				if (angle < 0.0)
					angle += 2.0 * Math.PI;
				angle %= this.gradientSign.range;
				// share the magnitude between the two nearest bin centres
				final double position = angle / this.gradientSign.range * this.nBins - 0.5;
				final int lower = (int) Math.floor(position);
				final double fraction = position - lower;
				final int base = (y * this.nCols + x) * this.nBins;
				h[base + Math.floorMod(lower, this.nBins)] += magnitude * (1.0 - fraction);
				h[base + Math.floorMod(lower + 1, this.nBins)] += magnitude * fraction;
			}
		this.histograms = h;
		this.slice = slice;
	}

	/**
	 * Gets a pixel value, clamping the position to the slice.
	 */
	private float value(final float[] pixels, final int x, final int y)
	{
		final int cx = Math.max(0, Math.min(this.nCols - 1, x));
		final int cy = Math.max(0, Math.min(this.nRows - 1, y));
		return pixels[cy * this.nCols + cx];
	}

	/**
	 * Gets the descriptor of a region of a slice.
	 *
	 * @param region the region, which may reach outside the image.
	 * @param slice  the slice, from 0.
	 * @return the descriptor (empty if this source is not enabled).
	 * @throws InvalidImageException if the pixels of the slice cannot be read.
	 */
	public RegionValues getDescriptor(final Rectangle region, final int slice)
		throws InvalidImageException
	{
		if (!this.enabled)
			return new RegionValues(new double[0]);
		if (slice != this.slice)
			this.setSlice(slice);
		return this.featureExtractor.apply(this, region, this.getRegion(region));
	}

	@Override
	public int size()
	{
		return this.nCols * this.nRows * this.nBins;
	}

	@Override
	public RegionValues getRegion(final Rectangle region)
	{
		return this.getRegion(region.x, region.y, region.width, region.height);
	}

	@Override
	public RegionValues getRegion(final int colStart, final int rowStart, final int cols, final int rows)
	{
		if (this.histograms == null)
			throw new IllegalStateException("no slice set");
		final double[] values = new double[cols * rows * this.nBins];
		for (int r = 0; r < rows; r++)
		{
			final int y = rowStart + r;
			if (y < 0 || y >= this.nRows)
				continue;
			for (int c = 0; c < cols; c++)
			{
				final int x = colStart + c;
				if (x < 0 || x >= this.nCols)
					continue;
				System.arraycopy(this.histograms, (y * this.nCols + x) * this.nBins, values, (r * cols + c) * this.nBins,
				                 this.nBins);
			}
		}
		return new RegionValues(values);
	}

	@Override
	public void setRegion(final Rectangle region, final RegionValues values)
	{
		this.setRegion(region.x, region.y, region.width, region.height, values);
	}

	@Override
	public void setRegion(final int colStart, final int rowStart, final int cols, final int rows,
	                      final RegionValues values)
	{
		if (this.histograms == null)
			throw new IllegalStateException("no slice set");
		final double[] v = values.toArray();
		for (int r = 0; r < rows; r++)
		{
			final int y = rowStart + r;
			if (y < 0 || y >= this.nRows)
				continue;
			for (int c = 0; c < cols; c++)
			{
				final int x = colStart + c;
				if (x < 0 || x >= this.nCols)
					continue;
				System.arraycopy(v, (r * cols + c) * this.nBins, this.histograms, (y * this.nCols + x) * this.nBins,
				                 this.nBins);
			}
		}
	}
}
