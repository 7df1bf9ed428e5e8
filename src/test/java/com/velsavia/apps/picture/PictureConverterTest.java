package com.velsavia.apps.picture;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.velsavia.image.ImageUtils;
import com.velsavia.image.ReadableImage;
import com.velsavia.multisliceimage.Analyze.NIFTIImage;
import com.velsavia.platform.ExitStatus;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Converts a grey-scale PNG picture to an image as the PictureConverter program does past its
 * licence check: the image that it writes next to the picture holds the picture's grey levels.
 */
class PictureConverterTest
{
	@Test
	void greyPictureBecomesAnImage(@TempDir Path dir) throws Exception
	{
		final int width = 6, height = 4;
		// a one-band grey picture: its samples are the grey levels
		final BufferedImage picture = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_GRAY);
		for (int y = 0; y < height; y++)
			for (int x = 0; x < width; x++)
				picture.getRaster().setSample(x, y, 0, 10 * (y * width + x));
		final File file = dir.resolve("picture.png").toFile();
		ImageIO.write(picture, "png", file);

		final PictureConverter2 worker = new PictureConverter2(new File[]{file}, false,
			new float[]{0.5f, 0.5f}, null, 1.0f, NIFTIImage.class, null,
			null, null, null, null, null, null, null, null, null, null, false);
		assertEquals(ExitStatus.NORMAL, worker.doInBackground());

		try (ReadableImage image = ImageUtils.getReadableImage(dir.resolve("picture").toString()))
		{
			assertEquals(width, image.getNCols());
			assertEquals(height, image.getNRows());
			final float[] pixels = image.getPresentationPixelDataType().getPixelsAsFloat(image.getPix(true));
			for (int y = 0; y < height; y++)
				for (int x = 0; x < width; x++)
					assertEquals(10 * (y * width + x), pixels[y * width + x], 1e-3, "pixel " + x + "," + y);
		}
	}
}
