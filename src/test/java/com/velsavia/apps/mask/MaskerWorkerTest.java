/*
 * Each test writes small short-pixel NIFTI images to a temporary directory with writeImage,
 * reopens them, runs a MaskerWorker's doInBackground directly on the test thread and reads the
 * written output back to compare pixels. The input and the mask share one shape, so the mask value
 * at each index decides the output at that same index.
 */
package com.velsavia.apps.mask;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.velsavia.image.ImageUtils;
import com.velsavia.image.PixelDataType;
import com.velsavia.image.ReadableImage;
import com.velsavia.multisliceimage.Analyze.ANZPixFormat;
import com.velsavia.multisliceimage.Analyze.NIFTIImage;
import com.velsavia.multisliceimage.roi.CombineMode;
import com.velsavia.multisliceimage.roi.MaskAction;
import com.velsavia.multisliceimage.roi.MaskMode;
import com.velsavia.multisliceimage.roi.ROI;
import com.velsavia.platform.ExitStatus;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Masks an image with a mask image, as the Masker program does past its licence check: the pixels
 * outside the mask take the background value, the others keep theirs.
 */
class MaskerWorkerTest
{
	@Test
	void pixelsOutsideTheMaskImageTakeTheBackgroundValue(@TempDir Path dir) throws Exception
	{
		// Two rows of three pixels: the mask's first row is all ones and its second all zeros, so
		// input row {1, 2, 3} is kept and row {4, 5, 6} becomes -5.
		final short nCols = 3, nRows = 2;
		final ReadableImage input = this.writeImage(dir.resolve("input").toString(), nCols, nRows,
													new short[] {1, 2, 3, 4, 5, 6});
		final ReadableImage mask = this.writeImage(dir.resolve("mask").toString(), nCols, nRows,
												   new short[] {1, 1, 1, 0, 0, 0});

		final String outName = dir.resolve("masked").toString();
		// No ROI list is passed; the cast gives the null its static type so the right constructor
		// is chosen.
		final MaskerWorker worker = new MaskerWorker(input,
													 mask,
													 (java.util.List<ROI>)null,
													 null,
													 -5.0,                   // background
													 CombineMode.UNION,
													 MaskAction.MASK_OUTSIDE,
													 MaskMode.HALF,
													 false,                  // not a binary output
													 outName,
													 false);                 // not verbose
		assertEquals(ExitStatus.NORMAL, worker.doInBackground());

		try (ReadableImage masked = ImageUtils.getReadableImage(outName))
		{
			assertArrayEquals(new short[] {1, 2, 3, -5, -5, -5}, (short[])masked.getPix());
		}
	}

	/**
	 * With four pixels and a 2x1 slice, writeImage makes two frames. Mask frame one is all ones
	 * and frame two all zeros, so input frame one {1, 2} stays and frame two {3, 4} becomes -5.
	 */
	@Test
	void eachVolumeOfA4DMaskImageMasksItsOwnVolume(@TempDir Path dir) throws Exception
	{
		// two volumes of one 2x1 slice; the mask keeps the first volume and masks out the second
		final ReadableImage input = this.writeImage(dir.resolve("input").toString(), (short)2, (short)1,
													new short[] {1, 2, 3, 4});
		final ReadableImage mask = this.writeImage(dir.resolve("mask").toString(), (short)2, (short)1,
												   new short[] {1, 1, 0, 0});

		final String outName = dir.resolve("masked").toString();
		final MaskerWorker worker = new MaskerWorker(input, mask, (java.util.List<ROI>)null, null, -5.0,
													 CombineMode.UNION, MaskAction.MASK_OUTSIDE, MaskMode.HALF,
													 false, outName, false);
		assertEquals(ExitStatus.NORMAL, worker.doInBackground());

		try (ReadableImage masked = ImageUtils.getReadableImage(outName))
		{
			assertArrayEquals(new short[] {1, 2, -5, -5}, (short[])masked.getPix());
		}
	}

	private ReadableImage writeImage(final String name, final short nCols, final short nRows, final short[] pixels)
		throws Exception
	{
		// The frame count is the pixel count over the slice size, with one slice per frame: 6 /
		// (3*2) = 1 in the first test and 4 / (2*1) = 2 in the second. A count that is not a
		// multiple of the slice size is truncated by the integer division.
		final short nFrames = (short)(pixels.length / (nCols * nRows));
		final NIFTIImage image = new NIFTIImage(nCols, nRows, (short)1, nFrames, ANZPixFormat.getInstance(PixelDataType.SHORT));
		image.putPix(pixels);
		image.write(name);
		image.close();
		// The image is closed after writing, and what the worker gets is the file opened again
		// from disk.
		return ImageUtils.getReadableImage(name);
	}
}
