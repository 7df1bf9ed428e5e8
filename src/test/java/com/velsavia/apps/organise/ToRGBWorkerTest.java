package com.velsavia.apps.organise;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import com.velsavia.apps.jim.MainDisplayFrame;
import com.velsavia.apps.jim.MasterMainDisplayFrame;
import com.velsavia.image.ImageUtils;
import com.velsavia.image.PixelDataType;
import com.velsavia.image.ReadableImage;
import com.velsavia.multisliceimage.Analyze.ANZPixFormat;
import com.velsavia.multisliceimage.Analyze.NIFTIImage;
import com.velsavia.platform.ExitStatus;

import java.awt.Color;
import java.nio.file.Path;
import java.time.Duration;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Combines three greyscale images into one colour image, as "ToRGB -r 0:255 -g 0:255 -b 0:255
 * red green blue out" does past its licence check: each range maps onto 0 to 255 of its channel.
 * A conversion meant for the viewer and cancelled writes no file.
 */
class ToRGBWorkerTest
{
	@Test
	void threeChannelsMakeOneColourImage(@TempDir Path dir) throws Exception
	{
		final ReadableImage[] channels = {
			this.writeImage(dir.resolve("red").toString(), new short[] {255, 0, 0, 255}),
			this.writeImage(dir.resolve("green").toString(), new short[] {0, 255, 0, 128}),
			this.writeImage(dir.resolve("blue").toString(), new short[] {0, 0, 255, 300})
		};
		final double[] range = {0.0, 255.0};

		final String outName = dir.resolve("colour").toString();
		final ToRGBWorker worker = new ToRGBWorker(channels, range, range, range, outName, false);
		assertEquals(ExitStatus.NORMAL, worker.doInBackground());

		try (ReadableImage out = ImageUtils.getReadableImage(outName))
		{
			final PixelDataType type = out.getPresentationPixelDataType();
			final Object pix = out.getPix(true);
			// red, green, blue, then a mixture with the blue value clipped to 255
			final Color[] expected = {Color.RED, Color.GREEN, Color.BLUE, new Color(255, 128, 255)};
			for (int i = 0; i < expected.length; i++)
				assertEquals(expected[i], type.getColorValue(pix, i));
		}
	}

	@Test
	void cancelledConversionForTheViewerWritesNoFile(@TempDir Path dir) throws Exception
	{
		final ReadableImage[] channels = {
			this.writeImage(dir.resolve("red").toString(), new short[] {255, 0, 0, 255}),
			this.writeImage(dir.resolve("green").toString(), new short[] {0, 255, 0, 128}),
			this.writeImage(dir.resolve("blue").toString(), new short[] {0, 0, 255, 300})
		};
		final double[] range = {0.0, 255.0};
		final String[] files = dir.toFile().list();
		final MainDisplayFrame[] viewer = new MainDisplayFrame[1];
		SwingUtilities.invokeAndWait(() -> viewer[0] = new MainDisplayFrame((MasterMainDisplayFrame)null));
		try
		{
			// as the To RGB window starts it from the viewer, with "save to disk" not selected
			final ToRGBWorker worker = new ToRGBWorker(channels, null, viewer[0], range, range, range, false);
			worker.cancel(false);
			// a file chooser for the part-converted image would wait for the user; the timeout fails the test
			assertEquals(ExitStatus.CANCELLED_BY_USER, assertTimeoutPreemptively(Duration.ofSeconds(30), worker::doInBackground));
			assertArrayEquals(files, dir.toFile().list());
		}
		finally
		{
			SwingUtilities.invokeAndWait(viewer[0]::dispose);
		}
	}

	private ReadableImage writeImage(final String name, final short[] pixels) throws Exception
	{
		final NIFTIImage image = new NIFTIImage((short)2, (short)2, (short)1, (short)1, ANZPixFormat.getInstance(PixelDataType.SHORT));
		image.putPix(pixels, true);
		image.write(name);
		image.close();
		return ImageUtils.getReadableImage(name);
	}
}
