package com.velsavia.apps.organise;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.velsavia.image.ImageUtils;
import com.velsavia.image.PixelDataType;
import com.velsavia.image.ReadableImage;
import com.velsavia.multisliceimage.Analyze.ANZPixFormat;
import com.velsavia.multisliceimage.Analyze.NIFTIImage;
import com.velsavia.platform.ExitStatus;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Interleaves two images of two slices, as the Interleaver program does past its licence check
 * (without -k): their slices alternate in the output, whose slice spacing is halved.
 */
class InterleaveWorkerTest
{
	@Test
	void slicesOfTwoImagesAlternate(@TempDir Path dir) throws Exception
	{
		final ReadableImage[] inputs = {
			this.writeImage(dir.resolve("a").toString(), (short)1, (short)2),
			this.writeImage(dir.resolve("b").toString(), (short)10, (short)20)
		};

		final String outName = dir.resolve("interleaved").toString();
		final InterleaveWorker worker = new InterleaveWorker(inputs, outName, false, false);
		assertEquals(ExitStatus.NORMAL, worker.doInBackground());

		try (ReadableImage out = ImageUtils.getReadableImage(outName))
		{
			assertEquals(4, out.getTotalNSlices());
			assertArrayEquals(new short[] {1, 1, 10, 10, 2, 2, 20, 20}, (short[])out.getPix(true));
			assertEquals(2.0f, out.getPixelZSize(), 1e-6f);
		}
	}

	/** Writes a 2x1 image of two slices, each slice filled with one value, with 4 mm slice spacing. */
	private ReadableImage writeImage(final String name, final short slice1, final short slice2) throws Exception
	{
		final NIFTIImage image = new NIFTIImage((short)2, (short)1, (short)2, (short)1, ANZPixFormat.getInstance(PixelDataType.SHORT));
		image.putPix(new short[] {slice1, slice1, slice2, slice2}, true);
		image.setPixelSpacing(new Float[] {1.0f, 1.0f, 4.0f});
		image.write(name);
		image.close();
		return ImageUtils.getReadableImage(name);
	}
}
