package com.velsavia.multisliceimage.roi;

import com.velsavia.image.ComplexMode;
import com.velsavia.image.Histogram;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.PixelDataType;

import java.awt.Rectangle;
import java.awt.geom.Area;

/**
 * The running sums from which the statistics of the pixels within a ROI shape are worked out.
 * <p>
 * Each pixel is added weighted by the fraction of its area that lies within the shape. When there is pixel
 * data, a histogram is kept too; its bins span the values of the pixels under the shape's bounds (and the mask
 * value, if pixels are masked, since masked pixels are read back after they are set).
 */
class ROI$Cumulants
    {
        /**
         * The summed (fractional) area of the pixels, in pixels.
         */
        double area = 0.0;

        /**
         * The area-weighted sum of the pixel values.
         */
        double sum = 0.0;

        /**
         * The area-weighted sum of the squared pixel values.
         */
        double sumsq = 0.0;

        /**
         * The least pixel value seen.
         */
        double min = Double.POSITIVE_INFINITY;

        /**
         * The greatest pixel value seen.
         */
        double max = Double.NEGATIVE_INFINITY;

        /**
         * The area-weighted count in each histogram bin, or null if no histogram is kept.
         */
        double[] count = null;

        /**
         * The left edge of the first histogram bin.
         */
        double histoMin = 0.0;

        /**
         * The histogram bin width.
         */
        double binWidth = 1.0;

        /**
         * Constructor, which sets up the histogram bins for the pixels that the shape may cover.
         *
         * @param shape       the shape within which statistics are gathered.
         * @param data        the pixel values, or null if only the area is wanted.
         * @param type        the data type of the pixel data.
         * @param width       the image width.
         * @param height      the image height.
         * @param slice       the slice offset into the pixel data.
         * @param action      the masking action that will be used.
         * @param maskValue   the value that masked pixels are set to.
         * @param complexMode if the image is complex, how pixel values are converted to real values.
         */
        ROI$Cumulants(final Area shape,
                      final Object data,
                      final PixelDataType type,
                      final int width,
                      final int height,
                      final int slice,
                      final MaskAction action,
                      final double maskValue,
                      final ComplexMode complexMode)
            {
            if (data == null || type == null)
                return;

            // find the range of the pixel values under the shape's bounds
            double rangeMin = Double.POSITIVE_INFINITY;
            double rangeMax = Double.NEGATIVE_INFINITY;
            final Rectangle bounds = shape.getBounds().intersection(new Rectangle(0, 0, width, height));
            for (int y = bounds.y; y < bounds.y + bounds.height; y++)
                for (int x = bounds.x; x < bounds.x + bounds.width; x++)
                    {
                    final Object pixelValue = type.getPixelValue(data, x, y, width, height, slice);
                    if (pixelValue == null)
                        continue;
                    final double value = type.getDoubleValue(pixelValue, complexMode);
                    if (Double.isNaN(value) || Double.isInfinite(value))
                        continue;
                    if (value < rangeMin)
                        rangeMin = value;
                    if (value > rangeMax)
                        rangeMax = value;
                    }
            // pixels of the shape outside the image are accumulated as 0.0, so the bins must reach it
            if (!bounds.equals(shape.getBounds()))
                {
                rangeMin = Math.min(rangeMin, 0.0);
                rangeMax = Math.max(rangeMax, 0.0);
                }
            if (action != null && action != MaskAction.NONE)
                {
                if (maskValue < rangeMin)
                    rangeMin = maskValue;
                if (maskValue > rangeMax)
                    rangeMax = maskValue;
                }

            // No finite pixel value under the shape: there is nothing to make a histogram of.
            if (rangeMin > rangeMax)
                return;

            try
                {
                final Histogram.BinSpec binSpec = Histogram.calcBins(rangeMin, rangeMax, type, complexMode);
                this.count = new double[binSpec.nBins];
                this.histoMin = binSpec.min;
                this.binWidth = binSpec.binWidth;
                }
            catch (InvalidImageException e)
                {
                // The bins cannot be worked out for this range: the statistics are gathered without a histogram.
                this.count = null;
                }
            }
    }
