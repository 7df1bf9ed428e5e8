package com.velsavia.apps.cord;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.velsavia.image.ImageUtils;
import com.velsavia.image.PixelDataType;
import com.velsavia.image.ReadableImage;
import com.velsavia.multisliceimage.Analyze.ANZPixFormat;
import com.velsavia.multisliceimage.Analyze.NIFTIImage;
import com.velsavia.multisliceimage.roi.Marker;
import com.velsavia.multisliceimage.roi.ROI;
import com.velsavia.platform.ExitStatus;

import java.awt.geom.Rectangle2D;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Outlines the cord from centre-line markers, as the CordFinder program does past its licence check
 * with its default options (no -refine, so no trained model is needed): a bright cylinder, 8 mm
 * across with a 2 mm edge, in a darker volume; every slice gets an outline centred on the cylinder.
 */
class CordFinder3Test
{
	static final short n = 20, nSlices = 6;
	static final float pixel = 1.0f, thickness = 3.0f;
	static final double cx = 11.0, cy = 9.0, radius = 4.0;                // pixels

	/** Writes the cylinder image and, beside it (its name with .roi), the centre-line markers. */
	static String writeCord(final Path dir, final String fileName) throws Exception
	{
		final short[] pix = new short[n * n * nSlices];
		for (int s = 0, i = 0; s < nSlices; s++)
			for (int r = 0; r < n; r++)
				for (int c = 0; c < n; c++, i++)
					pix[i] = (short)(300 + 700 * Math.min(1.0, Math.max(0.0, (radius + 1.0 - Math.hypot(c + 0.5 - cx, r + 0.5 - cy)) / 2.0)));
		final NIFTIImage image = new NIFTIImage(n, n, nSlices, (short)1, ANZPixFormat.getInstance(PixelDataType.SHORT));
		image.setPixelXSize(pixel);
		image.setPixelYSize(pixel);
		image.setPixelZSize(thickness);
		image.putPix(pix);
		final String name = dir.resolve(fileName).toString();
		image.write(name);
		image.close();

		// markers on the centre line, on the first, a middle and the last slice
		final List<ROI> markers = new ArrayList<>();
		for (int slice : new int[] {0, 3, nSlices - 1})
		{
			final Marker marker = new Marker(ROI.pixPosToMm(cx, n, pixel), ROI.pixPosToMm(cy, n, pixel));
			marker.setSlice(slice);
			markers.add(marker);
		}
		try (FileWriter writer = new FileWriter(name + ".roi"))
		{
			ROI.write(markers, writer, name, null, n, n, pixel, pixel, PixelDataType.SHORT, null);
		}
		return name;
	}

	@Test
	void theOutlinesFollowTheCylinder(@TempDir Path dir) throws Exception
	{
		final String name = writeCord(dir, "cord");
		final String markerFile = name + ".roi";
		final String outputFile = dir.resolve("cordOutline.roi").toString();

		try (ReadableImage input = ImageUtils.getReadableImage(name))
		{
			// as CordFinder's main: default 8 mm diameter halved, not hypointense, 24 coefficients, order 8
			final CordFinder3 finder = new CordFinder3(input, markerFile, null, null, outputFile, 8.0f / 2.0f,
													   false, 24, 8, false, true, null, false);
			assertEquals(ExitStatus.NORMAL, finder.doInBackground(), finder.errorMessage);

			final List<ROI> outlines;
			try (FileInputStream in = new FileInputStream(outputFile))
			{
				outlines = ROI.getROIs(in);
			}
			assertEquals(nSlices, outlines.size());
			for (ROI outline : outlines)
			{
				final Rectangle2D bounds = outline.getBoundingRectangle(n, n, pixel, pixel);
				assertEquals(cx, bounds.getCenterX(), 1.0, "slice " + outline.getSlice());
				assertEquals(cy, bounds.getCenterY(), 1.0, "slice " + outline.getSlice());
			}

			// the second stage, on the outlines just written
			final CordFinder2 areas = new CordFinder2(null, input, outlines, true, false, true, false, true,
													  false, false, null, false);
			assertEquals(ExitStatus.NORMAL, areas.doInBackground(), areas.errorMessage);
		}
	}
}
