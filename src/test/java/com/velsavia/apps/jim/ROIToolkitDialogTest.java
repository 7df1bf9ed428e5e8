package com.velsavia.apps.jim;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velsavia.graph.LineSeries;
import com.velsavia.image.PixelDataType;
import com.velsavia.multisliceimage.Analyze.ANZPixFormat;
import com.velsavia.multisliceimage.Analyze.NIFTIImage;
import com.velsavia.multisliceimage.roi.LineROI;
import com.velsavia.multisliceimage.roi.ROI;
import com.velsavia.multisliceimage.roi.RectangularROI;
import com.velsavia.multisliceimage.roi.StatsType;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The ROI toolkit of the main display window: ROIs drawn on the image are measured, saved to an ROI
 * file and loaded back, and a selected line shows its intensity profile. ROI coordinates are in mm
 * from the image centre; the 4x4 image of 1 mm pixels is shown in radiological orientation, its
 * rows reading 16..13, 12..9, 8..5 and 4..1.
 */
class ROIToolkitDialogTest
{
	@Test
	void measuresSavesAndLoadsAnROI(@TempDir Path dir) throws Exception
	{
		final String fileName = writeImage(dir);
		final File roiFile = dir.resolve("rois.roi").toFile();
		final File statsFile = dir.resolve("stats.txt").toFile();

		assertTimeoutPreemptively(Duration.ofSeconds(40), () -> {
			final MasterMainDisplayFrame frame = openFrame(fileName);
			try
			{
				// the middle four pixels, 11, 10, 7 and 6
				final RectangularROI square = new RectangularROI(-1.0, -1.0, 2.0, 2.0);
				square.setSlice(0);
				SwingUtilities.invokeAndWait(() -> assertTrue(frame.addROI(square), "the ROI was not added"));

				frame.writeStats(statsFile, StatsType.SLICE_NUMBER, true);
				assertTrue(waitForText(statsFile, "1\t8.5").contains("1\t8.5"), "no mean of 8.5 in slice 1");

				SwingUtilities.invokeAndWait(() -> frame.saveRois(roiFile, false, true));
				final String shape = "X=-1; Y=-1; Width=2; Height=2";
				assertTrue(waitForText(roiFile, shape).contains(shape), "the ROI file does not hold the square");

				SwingUtilities.invokeAndWait(() -> assertTrue(frame.unloadROIs(true)));
				assertEquals(0, frame.getROIs().size());
				SwingUtilities.invokeAndWait(() -> frame.loadRois(roiFile));
				List<ROI> loaded = frame.getROIs();
				while (loaded.isEmpty())
				{
					Thread.sleep(20);
					loaded = frame.getROIs();
				}
				assertEquals(1, loaded.size());
				assertEquals(square.getBoundingRectangle(4, 4, 1f, 1f), loaded.get(0).getBoundingRectangle(4, 4, 1f, 1f));
			}
			finally
			{
				SwingUtilities.invokeAndWait(frame::dispose);
			}
		});
	}

	@Test
	void showsTheLineProfileOfTheSelectedLine(@TempDir Path dir) throws Exception
	{
		final String fileName = writeImage(dir);
		assertTimeoutPreemptively(Duration.ofSeconds(40), () -> {
			final MasterMainDisplayFrame frame = openFrame(fileName);
			try
			{
				// along the second row, sampled each mm; its end, on the image's edge, reads 0
				final LineROI line = new LineROI(-2.0, -0.5, 2.0, -0.5);
				line.setSlice(0);
				SwingUtilities.invokeAndWait(() -> assertTrue(frame.addROI(line), "the ROI was not added"));
				SwingUtilities.invokeAndWait(frame::selectAllRois);
				SwingUtilities.invokeAndWait(frame.roiToolkit::showLineProfile);

				final LineSeries profile = (LineSeries)frame.roiToolkit.lineProfileDialog.graphPanel.getSeries().get(0);
				assertArrayEquals(new double[] {0.0, 1.0, 2.0, 3.0, 4.0}, profile.getXValues());
				assertArrayEquals(new double[] {12.0, 11.0, 10.0, 9.0, 0.0}, profile.getYValues());
			}
			finally
			{
				SwingUtilities.invokeAndWait(frame::dispose);
			}
		});
	}

	private static String writeImage(final Path dir) throws Exception
	{
		final NIFTIImage image = new NIFTIImage((short)4, (short)4, (short)1, (short)1, ANZPixFormat.getInstance(PixelDataType.SHORT));
		image.setPixelXSize(1f);
		image.setPixelYSize(1f);
		image.setPixelZSize(1f);
		image.putPix(new short[] {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16});
		final String fileName = image.write(dir.resolve("image").toString());
		image.close();
		return fileName;
	}

	/** Opens the image in the main display window, as the viewer does, and its ROI toolkit. */
	private static MasterMainDisplayFrame openFrame(final String fileName) throws Exception
	{
		final MasterMainDisplayFrame frame = ViewerFrames.open(fileName);
		SwingUtilities.invokeAndWait(() -> frame.openROIToolkit(null));
		return frame;
	}

	/** Waits up to 10 s for the file written by a worker to hold the given text. */
	private static String waitForText(final File file, final String text) throws Exception
	{
		String content = "";
		final long deadline = System.currentTimeMillis() + 10000L;
		while (!content.contains(text) && System.currentTimeMillis() < deadline)
		{
			Thread.sleep(20);
			if (file.exists())
				content = Files.readString(file.toPath());
		}
		return content;
	}
}
