package com.velsavia.apps.jim;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.nio.file.Path;
import java.time.Duration;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import com.velsavia.image.ColourMapping;
import com.velsavia.image.ComplexMode;
import com.velsavia.image.Histogram;
import com.velsavia.image.PixelDataType;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Image Stats of the main display window, opened from its menu: the dialog, which the window keeps
 * for later use, names in its title (which also heads its PDF) the slice whose statistics it shows,
 * as the slice key selects one slice after another. Statistics of a complex slice asked for in a
 * mode other than the one it is shown in change neither its image nor its statistics in either mode.
 */
class ImageStatsDialogTest
{
	@Test
	void theTitleNamesTheSliceWhoseStatisticsAreShown(@TempDir Path dir) throws Exception
	{
		// two slices: 1..16 (mean 8.5), then 17..32 (mean 24.5)
		final short[] pix = new short[32];
		for (int i = 0; i < pix.length; i++)
			pix[i] = (short)(i + 1);
		final String fileName = ViewerFrames.writeImage(dir.resolve("image"), new int[] {4, 4, 2}, pix);

		assertTimeoutPreemptively(Duration.ofSeconds(40), () -> {
			final MasterMainDisplayFrame frame = ViewerFrames.open(fileName);
			try
			{
				SwingUtilities.invokeAndWait(frame.imageStatsMenuItem::doClick);
				assertEquals("Image Statistics ", shown(frame, "16.5"));

				nextSlice(frame);
				assertEquals("Image Statistics  (slice 1)", shown(frame, "8.5"));
				nextSlice(frame);
				assertEquals("Image Statistics  (slice 2)", shown(frame, "24.5"));
			}
			finally
			{
				SwingUtilities.invokeAndWait(frame::dispose);
			}
		});
	}

	@Test
	void aRebinnedHistogramCountsFromItsRangeStart() throws Exception
	{
		// bins of width 1 from 0 hold their own index; the range 100..8291 is shown in bars of
		// width 2, so the first bar holds bins 100 and 101
		final double[] counts = new double[10000];
		for (int i = 0; i < counts.length; i++)
			counts[i] = i;
		final JFrame parent = new JFrame();
		final HistogramDialog dialog = new HistogramDialog(parent, 1);
		try
		{
			dialog.showHistogram(100, 8291, new Histogram(counts, 0, 1), PixelDataType.SHORT, null);
			assertEquals(201, dialog.graphPanel.getSeries().get(0).getYValues()[0]);
		}
		finally
		{
			SwingUtilities.invokeAndWait(() -> { dialog.dispose(); parent.dispose(); });
		}
	}

	@Test
	void statisticsOfAComplexSliceInAnotherModeLeaveItsImageAndStatisticsToThatMode() throws Exception
	{
		// 1 and i: the same magnitude, phases 0 and pi/2
		final float[] pix = {1f, 0f, 0f, 1f};
		final ViewableSlice slice = ViewableSlice.create(pix, PixelDataType.COMPLEX, ColourMapping.HOBS, 2, 1, 0, false, ComplexMode.MAGNITUDE);
		final ViewableSlice phase = ViewableSlice.create(pix, PixelDataType.COMPLEX, ColourMapping.HOBS, 2, 1, 0, false, ComplexMode.PHASE);
		slice.setDisplayRange(0, 2);
		phase.setDisplayRange(0, 2);

		// shown in magnitude, then the statistics and image are asked for in phase
		slice.getBufferedImage(false, ComplexMode.MAGNITUDE);
		slice.getHistogram(ComplexMode.PHASE);
		assertArrayEquals(pixels(phase.getBufferedImage(false, ComplexMode.PHASE)), pixels(slice.getBufferedImage(false, ComplexMode.PHASE)));

		// and once it is shown in magnitude again, the statistics asked for in magnitude
		slice.getBufferedImage(false, ComplexMode.MAGNITUDE);
		assertArrayEquals(new double[] {1, 1}, slice.getMinMax(ComplexMode.MAGNITUDE));
	}

	private static byte[] pixels(final BufferedImage image)
	{
		return ((DataBufferByte)image.getRaster().getDataBuffer()).getData().clone();
	}

	/** Types the key that selects the next slice, on the image. */
	private static void nextSlice(final MasterMainDisplayFrame frame) throws Exception
	{
		final LayoutPanel panel = frame.getScrollableDisplay().getLayoutPanel();
		SwingUtilities.invokeAndWait(() -> panel.dispatchEvent(
			new KeyEvent(panel, KeyEvent.KEY_TYPED, System.currentTimeMillis(), 0, KeyEvent.VK_UNDEFINED, AcceleratorMapping.nextSliceChar)));
	}

	/** Waits for the statistics dialog to show the given mean, and gives its title. */
	private static String shown(final MasterMainDisplayFrame frame, final String mean) throws Exception
	{
		while (!frame.imageStatsDialog.meanValue.getText().equals(mean))
			Thread.sleep(20);
		final String[] title = new String[1];
		SwingUtilities.invokeAndWait(() -> title[0] = frame.imageStatsDialog.getTitle());
		return title[0];
	}
}
