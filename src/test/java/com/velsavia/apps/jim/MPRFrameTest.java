package com.velsavia.apps.jim;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import com.velsavia.image.PixelDataType;
import com.velsavia.multisliceimage.Analyze.ANZPixFormat;
import com.velsavia.multisliceimage.Analyze.NIFTIImage;

import java.nio.file.Path;
import java.time.Duration;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Reformats the image in the main display window with the multi-planar reconstruction of its
 * Organise menu, with the default resampling volume and output.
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
}
