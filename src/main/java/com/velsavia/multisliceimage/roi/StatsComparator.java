package com.velsavia.multisliceimage.roi;

import com.velsavia.image.ComplexMode;
import com.velsavia.image.PixelDataType;

import java.util.Comparator;

/**
 * Orders ROIs by one of their statistics ({@link StatsType}), in ascending order. Intensity
 * statistics are taken from the pixels of the whole volume, each ROI on its own slice.
 */
public class StatsComparator implements Comparator<ROI>
{
	private final StatsType type;
	private final Object pix;
	private final PixelDataType pixelDataType;
	private final int width;
	private final int height;
	private final float pixelWidth;
	private final float pixelHeight;
	private final ComplexMode complexMode;

	/**
	 * @param type          the statistic to order by.
	 * @param pix           the pixels of the whole volume.
	 * @param pixelDataType the data type of the pixels.
	 * @param width         the image width.
	 * @param height        the image height.
	 * @param pixelWidth    the width of the pixels, in mm.
	 * @param pixelHeight   the height of the pixels, in mm.
	 * @param complexMode   for complex pixels, the component to use.
	 */
	public StatsComparator(final StatsType type, final Object pix, final PixelDataType pixelDataType,
						   final int width, final int height, final float pixelWidth, final float pixelHeight,
						   final ComplexMode complexMode)
	{
		this.type = type;
		this.pix = pix;
		this.pixelDataType = pixelDataType;
		this.width = width;
		this.height = height;
		this.pixelWidth = pixelWidth;
		this.pixelHeight = pixelHeight;
		this.complexMode = complexMode;
	}

	@Override
	public int compare(final ROI a, final ROI b)
	{
		switch (this.type)
		{
			case ANNOTATION:
				return String.valueOf(a.getAnnotation()).compareTo(String.valueOf(b.getAnnotation()));
			case SLICE_NUMBER:
				return Integer.compare(a.getSlice(), b.getSlice());
			default:
				return Double.compare(this.value(a), this.value(b));
		}
	}

	/**
	 * Gets the statistic of an ROI.
	 */
	private double value(final ROI roi)
	{
		final ROIStats stats = roi.getStats(this.pix, this.pixelDataType, this.width, this.height,
			roi.getSlice() * this.width * this.height, this.pixelWidth, this.pixelHeight, this.complexMode);
		switch (this.type)
		{
			case AREA:
				return stats.area;
			case MEAN:
				return stats.mean;
			case MIN:
				return stats.min;
			case MAX:
				return stats.max;
			default:
				try
				{
					return stats.getMedian();
				}
				catch (ROIException e)
				{
					return Double.NaN;
				}
		}
	}
}
