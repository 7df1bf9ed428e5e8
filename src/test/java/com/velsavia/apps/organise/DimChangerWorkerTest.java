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
 * Turns one 3-D image of four slices into a 4-D image of two volumes, as "DimChanger -d 4 -n 2 -c"
 * does past its licence check: with -c the slices of the two volumes alternate in the input.
 */
class DimChangerWorkerTest
{
	@Test
	void contiguousSlicesOfTwoVolumesBecomeTwoFrames(@TempDir Path dir) throws Exception
	{
		// input slice k holds the value k + 1 in each of its 2x2 pixels
		final short[] pixels = new short[2 * 2 * 4];
		for (int i = 0; i < pixels.length; i++)
			pixels[i] = (short)(i / 4 + 1);
		final NIFTIImage image = new NIFTIImage((short)2, (short)2, (short)4, (short)1, ANZPixFormat.getInstance(PixelDataType.SHORT));
		image.putPix(pixels, true);
		final String inName = dir.resolve("series").toString();
		image.write(inName);
		image.close();

		final String outName = dir.resolve("volumes").toString();
		final DimChangerWorker worker = new DimChangerWorker(new ReadableImage[] {ImageUtils.getReadableImage(inName)},
															 outName, 4, 2, true, false);
		assertEquals(ExitStatus.NORMAL, worker.doInBackground());

		try (ReadableImage out = ImageUtils.getReadableImage(outName))
		{
			assertEquals(4, out.getNDim());
			assertEquals(2, out.getNSlices());
			assertEquals(2, out.getNFrames());
			// frame 1 holds input slices 1 and 3, frame 2 holds slices 2 and 4
			assertArrayEquals(new short[] {1, 1, 1, 1, 3, 3, 3, 3, 2, 2, 2, 2, 4, 4, 4, 4}, (short[])out.getPix(true));
		}
	}

	/** With no viewer and writing off, as the public constructor allows, a single-output run ends normally. */
	@Test
	void noViewerAndNoWritingEndsNormally(@TempDir Path dir) throws Exception
	{
		final NIFTIImage image = new NIFTIImage((short)2, (short)2, (short)2, (short)1, ANZPixFormat.getInstance(PixelDataType.SHORT));
		image.putPix(new short[] {1, 1, 1, 1, 2, 2, 2, 2}, true);
		final String inName = dir.resolve("slices").toString();
		image.write(inName);
		image.close();

		final DimChangerWorker worker = new DimChangerWorker(new ReadableImage[] {ImageUtils.getReadableImage(inName)},
															 null, 4, 2, false, null, null, false);
		assertEquals(ExitStatus.NORMAL, worker.doInBackground());
	}
}
