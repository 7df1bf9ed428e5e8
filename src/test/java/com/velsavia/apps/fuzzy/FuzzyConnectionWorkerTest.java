package com.velsavia.apps.fuzzy;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.velsavia.image.ImageUtils;
import com.velsavia.image.PixelDataType;
import com.velsavia.image.ReadableImage;
import com.velsavia.multisliceimage.Analyze.ANZPixFormat;
import com.velsavia.multisliceimage.Analyze.NIFTIImage;
import com.velsavia.multisliceimage.roi.Marker;
import com.velsavia.multisliceimage.roi.ROI;
import com.velsavia.platform.ExitStatus;
import com.velsavia.util.MonitorWorker;

import java.awt.geom.Rectangle2D;
import java.io.FileInputStream;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Grows a region from a seed marker, as the FuzzyConnector program does past its licence check with
 * its default threshold: the output ROI file outlines the bright square that holds the seed.
 */
class FuzzyConnectionWorkerTest
{
	@Test
	void theRegionGrownFromTheSeedOutlinesTheBrightSquare(@TempDir Path dir) throws Exception
	{
		final short n = 16;
		final short[] pix = new short[n * n];
		for (int r = 0; r < n; r++)
			for (int c = 0; c < n; c++)
				pix[r * n + c] = (short)(((r + c) % 2 == 0 ? 2 : -2) + ((r >= 4 && r < 12 && c >= 4 && c < 12) ? 100 : 10));
		final NIFTIImage image = new NIFTIImage(n, n, (short)1, (short)1, ANZPixFormat.getInstance(PixelDataType.SHORT));
		image.setPixelXSize(1.0f);
		image.setPixelYSize(1.0f);
		image.setPixelZSize(1.0f);
		image.putPix(pix);
		final String name = dir.resolve("square").toString();
		image.write(name);
		image.close();
		final String outName = dir.resolve("squareFeatures.roi").toString();
		final Marker seed = new Marker(0.5, 0.5);
		seed.setSlice(0);

		// the worker that FuzzyConnector's main creates, with its default options
		final FuzzyConnector connector = new FuzzyConnector();
		final MonitorWorker worker = connector.createWorker(connector, List.of(seed),
															new ReadableImage[] {ImageUtils.getReadableImage(name)},
															FuzzyConnector.getDefaultThreshold(),
															false, null, false, false, false, false, outName, false, null);
		assertEquals(ExitStatus.NORMAL, worker.doInBackground());

		try (FileInputStream in = new FileInputStream(outName))
		{
			final List<ROI> rois = ROI.getROIs(in);
			assertEquals(1, rois.size());
			final Rectangle2D bounds = rois.get(0).getBoundingRectangle(n, n, 1.0f, 1.0f);
			// the outline follows the threshold contour between the square's edge pixels and the background
			assertEquals(4.0, bounds.getX(), 0.5);
			assertEquals(4.0, bounds.getY(), 0.5);
			assertEquals(8.0, bounds.getWidth(), 0.5);
			assertEquals(8.0, bounds.getHeight(), 0.5);
		}
	}
}
