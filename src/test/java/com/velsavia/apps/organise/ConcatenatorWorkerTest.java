/*
 * The test builds two NIFTI images of the same 3x2 slice size with writeImage and hands them to a
 * ConcatenatorWorker. Its doInBackground runs on the test thread, and the test then reopens the
 * output to check its slice count and pixel order.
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
 * Concatenates two images as the Concatenator program does past its licence check: the output
 * holds the slices of the first image, then those of the second.
 */
class ConcatenatorWorkerTest
{
	@Test
	void twoImagesAreJoinedSliceAfterSlice(@TempDir Path dir) throws Exception
	{
		// Image a holds 2 slices of 6 pixels with values 1 to 12, and image b holds 3 slices with
		// values -100 to -117. The sign shows which input a pixel came from, and its size shows
		// where in that input it sat.
		final short nCols = 3, nRows = 2;
		final short[] slicesA = new short[nCols * nRows * 2];
		final short[] slicesB = new short[nCols * nRows * 3];
		for (int i = 0; i < slicesA.length; i++)
			slicesA[i] = (short)(i + 1);
		for (int i = 0; i < slicesB.length; i++)
			slicesB[i] = (short)(-100 - i);
		final ReadableImage[] inputs = {
			this.writeImage(dir.resolve("a").toString(), nCols, nRows, (short)2, slicesA),
			this.writeImage(dir.resolve("b").toString(), nCols, nRows, (short)3, slicesB)
		};

		final String outName = dir.resolve("joined").toString();
		final ConcatenatorWorker worker = new ConcatenatorWorker(inputs, outName, false);
		assertEquals(ExitStatus.NORMAL, worker.doInBackground());

		try (ReadableImage joined = ImageUtils.getReadableImage(outName))
		{
			// The 2 slices from a plus the 3 from b make 5. The expected array is a's 12 values
			// followed by b's 18.
			assertEquals(5, joined.getTotalNSlices());
			final short[] expected = new short[slicesA.length + slicesB.length];
			System.arraycopy(slicesA, 0, expected, 0, slicesA.length);
			System.arraycopy(slicesB, 0, expected, slicesA.length, slicesB.length);
			assertArrayEquals(expected, (short[])joined.getPix(true));
		}
	}

	private ReadableImage writeImage(final String name, final short nCols, final short nRows, final short nSlices,
									 final short[] pixels) throws Exception
	{
		final NIFTIImage image = new NIFTIImage(nCols, nRows, nSlices, (short)1, ANZPixFormat.getInstance(PixelDataType.SHORT));
		// Pixels are put with the flag true, the same flag the test passes to getPix when it reads
		// the output back.
		image.putPix(pixels, true);
		image.write(name);
		image.close();
		return ImageUtils.getReadableImage(name);
	}
}
