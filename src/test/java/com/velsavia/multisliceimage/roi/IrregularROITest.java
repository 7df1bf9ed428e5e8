package com.velsavia.multisliceimage.roi;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.List;

import org.jogamp.vecmath.Point2d;
import org.junit.jupiter.api.Test;

/**
 * The dilation of an irregular ROI, as CordFU dilates the cord's outline to measure the noise around it.
 */
class IrregularROITest
{
	@Test
	void dilatedOctagonIsOneROI()
	{
		// the union of the bands along its edges leaves, besides the outline, a sliver of three vertices on one line
		final List<Point2D.Double> vertices = new ArrayList<>();
		for (int i = 0; i < 8; i++)
			vertices.add(new Point2D.Double(3.75 * Math.cos(i * Math.PI / 4), 3.75 * Math.sin(i * Math.PI / 4)));
		assertEquals(1, new IrregularROI(vertices, ROIState.NORMAL).dilate(0.25).size());
	}

	@Test
	void crossedOutlineHasItsCentroidAtTheCrossing()
	{
		// a bow tie whose closing edge crosses edge 1 at (1, 1)
		final Point2d centroid = new IrregularROI(new double[] {0, 2, 2, 0}, new double[] {0, 2, 0, 2}, 4, ROIState.NORMAL).getCentroid();
		assertEquals(1.0, centroid.x, 1e-9);
		assertEquals(1.0, centroid.y, 1e-9);
	}
}
