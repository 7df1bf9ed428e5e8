/*
 * The test writes a four-slice NIFTI image and runs a SliceExtractorWorker on the reopened file,
 * with doInBackground on the test thread. It then checks that the output holds only the
 * even-numbered slices, in order.
 */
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
 * Extracts the even-numbered slices of a four-slice image, as "SliceExtractor -e in out" does past
 * its licence check.
 */
class SliceExtractorWorkerTest
{
	@Test
	void evenSlicesAreExtracted(@TempDir Path dir) throws Exception
	{
		final NIFTIImage image = new NIFTIImage((short)2, (short)1, (short)4, (short)1, ANZPixFormat.getInstance(PixelDataType.SHORT));
		// Slice k, counting from 1, holds the value k in both of its pixels, so the expected {2,
		// 2, 4, 4} is slices 2 and 4, each of 2x1 pixels.
		image.putPix(new short[] {1, 1, 2, 2, 3, 3, 4, 4}, true);
		final String inName = dir.resolve("in").toString();
		image.write(inName);
		image.close();

		final String outName = dir.resolve("even").toString();
		final SliceExtractorWorker worker = new SliceExtractorWorker(false, true, null, null, null, null, false,
																	 ImageUtils.getReadableImage(inName), outName, true);
		assertEquals(ExitStatus.NORMAL, worker.doInBackground());

		try (ReadableImage out = ImageUtils.getReadableImage(outName))
		{
			assertEquals(2, out.getTotalNSlices());
			assertArrayEquals(new short[] {2, 2, 4, 4}, (short[])out.getPix(true));
		}
	}
}
