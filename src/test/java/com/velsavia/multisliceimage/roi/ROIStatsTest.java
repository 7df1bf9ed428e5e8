package com.velsavia.multisliceimage.roi;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.velsavia.image.ComplexMode;
import com.velsavia.image.PixelDataType;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The statistics of an ROI that lies partly outside its image, as the ROI toolkit measures it:
 * the pixels outside count towards the area with a value of 0.
 */
class ROIStatsTest
{
	@Test
	void pixelsOutsideTheImageCountAsZero() throws Exception
	{
		final short[] pixels = new short[16];
		Arrays.fill(pixels, (short)8);

		// in mm from the centre of a 4x4 image of 1 mm pixels: the corner pixel and three outside it
		final ROIStats stats = new RectangularROI(1.0, 1.0, 2.0, 2.0)
			.getStats(pixels, PixelDataType.SHORT, 4, 4, 0, 1f, 1f, ComplexMode.DEFAULT_COMPLEX_MODE);

		assertArrayEquals(new double[] {4.0, 2.0, 0.0, 8.0}, new double[] {stats.area, stats.mean, stats.min, stats.max});
	}

	@Test
	void markersCombineToThePopulationStdDevOfTheirValues() throws Exception
	{
		final short[] pixels = new short[16];
		pixels[0] = 1;
		pixels[1] = 3;

		// markers on the centres of the first two pixels of a 4x4 image of 1 mm pixels
		final ROIStats stats = ROI.getStats(List.of(new Marker(-1.5, -1.5), new Marker(-0.5, -1.5)),
			pixels, PixelDataType.SHORT, 4, 4, 0, 1f, 1f, CombineMode.UNION, MaskAction.NONE, MaskMode.HALF, 0.0,
			ComplexMode.DEFAULT_COMPLEX_MODE);

		assertEquals(1.0, stats.stddev, 1e-9);
	}
}
