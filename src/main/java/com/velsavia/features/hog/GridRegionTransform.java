package com.velsavia.features.hog;

import com.velsavia.region.edit.RegionSource;
import com.velsavia.region.edit.RegionTransform;
import com.velsavia.region.edit.RegionValues;

import java.awt.Rectangle;

/**
 * Pools per-pixel histograms over a grid of windows within a region, giving one normalised histogram for each
 * window.
 * <p>
 * The region is first shrunk by the margins; windows of the kernel size are then placed in it, moving by the steps.
 * The histograms of the pixels in each window are added up, and the sum is normalised. The windows are taken row by
 * row, and their histograms are joined in that order.
 */
public class GridRegionTransform implements RegionTransform
{
	private final int marginX;
	private final int marginY;
	private final int kernelWidth;
	private final int kernelHeight;
	private final int stepX;
	private final int stepY;
	private final BlockNorm blockNorm;

	/**
	 * Constructs a transform.
	 *
	 * @param marginX      the margin left out at the left and right of the region, in pixels.
	 * @param marginY      the margin left out at the top and bottom of the region, in pixels.
	 * @param kernelWidth  the width of each window, in pixels.
	 * @param kernelHeight the height of each window, in pixels.
	 * @param stepX        the step between windows across, in pixels.
	 * @param stepY        the step between windows down, in pixels.
	 * @param blockNorm    how each window's histogram is normalised.
	 */
	public GridRegionTransform(final int marginX, final int marginY, final int kernelWidth, final int kernelHeight,
	                           final int stepX, final int stepY, final BlockNorm blockNorm)
	{
		if (kernelWidth < 1 || kernelHeight < 1 || stepX < 1 || stepY < 1)
			throw new IllegalArgumentException("kernel sizes and steps must be at least 1");
		this.marginX = marginX;
		this.marginY = marginY;
		this.kernelWidth = kernelWidth;
		this.kernelHeight = kernelHeight;
		this.stepX = stepX;
		this.stepY = stepY;
		this.blockNorm = blockNorm;
	}

	/**
	 * Pools the histograms of the pixels of a region.
	 *
	 * @param regionSource    the source of the per-pixel histograms, used if input is null.
	 * @param replacementDims the region.
	 * @param input           the per-pixel histograms of the region (row by row, one histogram per pixel), or null
	 *                        to read them from the source.
	 * @return the joined, normalised histograms of the windows.
	 */
	@Override
	public RegionValues apply(final RegionSource regionSource, final Rectangle replacementDims,
	                                 final RegionValues input)
	{
		final double[] values = (input != null ? input : regionSource.getRegion(replacementDims)).toArray();
		final int width = replacementDims.width;
		final int height = replacementDims.height;
		final int nPixels = width * height;
		final int nBins = nPixels == 0 ? 0 : values.length / nPixels;

		final int innerWidth = width - 2 * this.marginX;
		final int innerHeight = height - 2 * this.marginY;
		final int nAcross = innerWidth < this.kernelWidth ? 0 : (innerWidth - this.kernelWidth) / this.stepX + 1;
		final int nDown = innerHeight < this.kernelHeight ? 0 : (innerHeight - this.kernelHeight) / this.stepY + 1;
		final double[] descriptor = new double[nAcross * nDown * nBins];
		int d = 0;
		for (int j = 0; j < nDown; j++)
		{
			final int top = this.marginY + j * this.stepY;
			for (int i = 0; i < nAcross; i++)
			{
				final int left = this.marginX + i * this.stepX;
				for (int y = top; y < top + this.kernelHeight; y++)
					for (int x = left; x < left + this.kernelWidth; x++)
					{
						final int p = (y * width + x) * nBins;
						for (int b = 0; b < nBins; b++)
							descriptor[d + b] += values[p + b];
					}
				this.blockNorm.normalise(descriptor, d, nBins);
				d += nBins;
			}
		}
		return new RegionValues(descriptor);
	}
}
