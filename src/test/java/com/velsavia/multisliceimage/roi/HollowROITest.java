package com.velsavia.multisliceimage.roi;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.LinkedList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The erosion of a ROI with holes, as the ROI erode/dilate operation does it.
 */
class HollowROITest
{
	private static IrregularROI polygon(final double[] xs, final double[] ys)
	{
		return new IrregularROI(xs, ys, xs.length, ROIState.NORMAL);
	}

	private static IrregularROI square(final double x0, final double y0, final double x1, final double y1)
	{
		return polygon(new double[] {x0, x1, x1, x0}, new double[] {y0, y0, y1, y1});
	}

	/** Counts the holes of the pieces that come out of eroding a 30 x 10 mm dumbbell, whose 2 mm bridge goes, by 1.5 mm. */
	private static int holesAfterErodingDumbbell(final IrregularROI... holes) throws ROIException
	{
		final List<ROI> rois = new LinkedList<>();
		rois.add(polygon(new double[] {0, 10, 10, 20, 20, 30, 30, 20, 20, 10, 10, 0},
				new double[] {0, 0, 4, 4, 0, 0, 10, 10, 6, 6, 10, 10}));
		for (final IrregularROI hole : holes)
			rois.add(hole);
		final List<ROI> pieces = new HollowROI(rois, ROIState.NORMAL).dilate(-1.5);
		assertEquals(2, pieces.size());
		int nHoles = 0;
		for (final ROI piece : pieces)
			if (piece instanceof HollowROI)
				nHoles += ((HollowROI) piece).getInnerROIs().size();
		return nHoles;
	}

	@Test
	void erodedDumbbellKeepsTheHoleInEitherLobe() throws ROIException
	{
		assertEquals(1, holesAfterErodingDumbbell(square(4, 4, 6, 6)));
		assertEquals(1, holesAfterErodingDumbbell(square(24, 4, 26, 6)));
	}

	@Test
	void erodedDumbbellKeepsTheHolesInBothLobes() throws ROIException
	{
		assertEquals(2, holesAfterErodingDumbbell(square(4, 4, 6, 6), square(24, 4, 26, 6)));
	}
}
