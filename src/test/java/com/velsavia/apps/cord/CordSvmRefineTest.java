package com.velsavia.apps.cord;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velsavia.image.ComplexMode;
import com.velsavia.image.ImageUtils;
import com.velsavia.image.PixelDataType;
import com.velsavia.image.ReadableImage;
import com.velsavia.multisliceimage.Analyze.ANZPixFormat;
import com.velsavia.multisliceimage.Analyze.NIFTIImage;
import com.velsavia.multisliceimage.roi.Marker;
import com.velsavia.multisliceimage.roi.ROI;
import com.velsavia.platform.ExitStatus;

import java.awt.geom.Rectangle2D;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The refining path of the cord finder (its -refine option; the follow-up program's default), with
 * the trained model that the build packs as a *cord.jar on the test class path: markers placed
 * 4 pixels off the centre of a cylinder are moved back onto it, so that every outline is centred on
 * the cylinder and has its area.
 */
class CordSvmRefineTest
{
	static final short n = 20, nSlices = 6;
	static final double centre = 10.0;                                   // pixels, on both axes

	/** Writes a bright cylinder, 8 mm across with a 2 mm edge, centred on the image, and markers at (x, y) on every slice. */
	static String writeCord(final Path dir, final double x, final double y) throws Exception
	{
		final short[] pix = new short[n * n * nSlices];
		for (int s = 0, i = 0; s < nSlices; s++)
			for (int r = 0; r < n; r++)
				for (int c = 0; c < n; c++, i++)
					pix[i] = (short)(300 + 700 * Math.min(1.0, Math.max(0.0, (5.0 - Math.hypot(c + 0.5 - centre, r + 0.5 - centre)) / 2.0)));
		return writeCord(dir, n, nSlices, pix, x, y);
	}

	/** Writes the n x n x nSlices image of 1 mm pixels and 3 mm slices, and markers at (x, y) on every slice. */
	static String writeCord(final Path dir, final short n, final short nSlices, final short[] pix, final double x, final double y) throws Exception
	{
		final NIFTIImage image = new NIFTIImage(n, n, nSlices, (short)1, ANZPixFormat.getInstance(PixelDataType.SHORT));
		image.setPixelSpacing(new Float[] {1.0f, 1.0f, 3.0f});
		image.putPix(pix);
		final String name = dir.resolve("cord").toString();
		image.write(name);
		image.close();
		final List<ROI> markers = new ArrayList<>();
		for (int slice = 0; slice < nSlices; slice++)
		{
			final Marker marker = new Marker(ROI.pixPosToMm(x, n, 1.0f), ROI.pixPosToMm(y, n, 1.0f));
			marker.setSlice(slice);
			markers.add(marker);
		}
		try (FileWriter writer = new FileWriter(name + ".roi"))
		{
			ROI.write(markers, writer, name, null, n, n, 1.0f, 1.0f, PixelDataType.SHORT, null);
		}
		return name;
	}

	@Test
	void theShippedModelRefinesTheMarkers(@TempDir Path dir) throws Exception
	{
		// markers 4 pixels off the centre towards the last column and row, so that the classifier's
		// window reaches the image's edge: unrefined, the outlines would follow them
		final String name = writeCord(dir, centre + 4.0, centre + 4.0);
		final String outputFile = dir.resolve("cordOutline.roi").toString();
		try (ReadableImage input = ImageUtils.getReadableImage(name))
		{
			// as CordFinder's main with -r: 8 mm diameter halved, 24 coefficients, order 8
			final CordFinder3 finder = new CordFinder3(input, name + ".roi", null, null, outputFile, 8.0f / 2.0f, false,
													   24, 8, true, true, null, false);
			assertEquals(ExitStatus.NORMAL, finder.doInBackground(), finder.errorMessage);
		}

		assertTrue(new File(name + "_refined.roi").exists());
		final List<ROI> outlines;
		try (FileInputStream in = new FileInputStream(outputFile))
		{
			outlines = ROI.getROIs(in);
		}
		assertEquals(nSlices, outlines.size());
		for (ROI outline : outlines)
		{
			final Rectangle2D bounds = outline.getBoundingRectangle(n, n, 1.0f, 1.0f);
			assertEquals(centre, bounds.getCenterX(), 1.0, "slice " + outline.getSlice());
			assertEquals(centre, bounds.getCenterY(), 1.0, "slice " + outline.getSlice());
			// the cylinder's area, 16 pi = 50.27 sq. mm, as CordFinder's second stage measures it
			final double area = outline.getStats(null, (PixelDataType)null, n, n, 0, 1.0f, 1.0f, (ComplexMode)null).area;
			assertEquals(16.0 * Math.PI, area, 2.0, "slice " + outline.getSlice());
		}
	}
}
