package com.velsavia.apps.jim;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import com.velsavia.image.ColourMapping;
import com.velsavia.image.ComplexMode;
import com.velsavia.image.PixelDataType;
import com.velsavia.multisliceimage.Analyze.ANZPixFormat;
import com.velsavia.multisliceimage.Analyze.NIFTIImage;

import java.awt.Color;
import java.nio.file.Path;
import java.time.Duration;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Reformats the image in the main display window with the multi-planar reconstruction of its
 * Organise menu, with the default resampling volume and output. Its overlay is shown at the opacity
 * last set.
 */
class MPRFrameTest
{
	@Test
	void resamplesTheShownImage(@TempDir Path dir) throws Exception
	{
		final short[] pixels = new short[4 * 4 * 4];
		for (int i = 0; i < pixels.length; i++)
			pixels[i] = (short)i;
		final NIFTIImage image = new NIFTIImage((short)4, (short)4, (short)4, (short)1, ANZPixFormat.getInstance(PixelDataType.SHORT));
		image.setPixelXSize(1f);
		image.setPixelYSize(1f);
		image.setPixelZSize(1f);
		image.putPix(pixels);
		final String fileName = image.write(dir.resolve("image").toString());
		image.close();

		assertTimeoutPreemptively(Duration.ofSeconds(40), () -> {
			final MasterMainDisplayFrame frame = ViewerFrames.open(fileName);
			try
			{
				final ViewableImage original = frame.getViewableImage();
				SwingUtilities.invokeAndWait(frame::showMpr);
				// the result is shown in place of the image
				SwingUtilities.invokeAndWait(frame.mprFrame::doIt);
				while (frame.getViewableImage() == original || frame.getViewableImage() == null || frame.isLoadInProgress())
					Thread.sleep(20);

				// the default volume is the middle 2x2x2 block of the shown (radiological) volume,
				// whose slices run 15..0, 31..16, 47..32 and 63..48
				assertArrayEquals(new short[] {26, 25, 22, 21, 42, 41, 38, 37}, (short[])frame.getViewableImage().getPix());
			}
			finally
			{
				SwingUtilities.invokeAndWait(frame::dispose);
			}
		});
	}

	@Test
	void theOverlayIsShownAtTheOpacityLastSet() throws Exception
	{
		// the overlay slice as the MPR view makes it, at a first opacity of 50 %
		final ViewableSlice base = ViewableSlice.createWithMode(new short[] {1, 2, 3, 4}, PixelDataType.SHORT, ColourMapping.HOBS, 2, 2, 0, null);
		final ViewableSlice overlay = ViewableSlice.create(new short[] {1, 2, 3, 4}, PixelDataType.SHORT, ColourMapping.HOBS, 2, 2, 0, true, null);
		overlay.setDisplayParams(1, 4, false, 0.5F, false);
		final MPRPanel panel = new MPRPanel(null, null, Color.RED, null, null, null, null);
		panel.setSlices(base, overlay, 1f, 1f);
		assertEquals(127, overlay.getBufferedImage(false, ComplexMode.DEFAULT_COMPLEX_MODE).getRGB(0, 0) >>> 24);

		// the contrast of the main display passes a new opacity to the panel
		panel.updateFoV(1, 4, false, 1, 4, false, 1.0F, false);
		assertEquals(255, overlay.getBufferedImage(false, ComplexMode.DEFAULT_COMPLEX_MODE).getRGB(0, 0) >>> 24);
	}
}
