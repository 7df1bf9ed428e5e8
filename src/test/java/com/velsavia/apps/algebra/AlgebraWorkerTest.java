/*
 * Checks the algebra worker end to end on tiny images written to a temporary folder, and checks
 * that a preset survives a round trip through its string form. The first test writes two 3x2 short
 * images and a mask, runs the worker on the test thread through doInBackground, then reopens the
 * file named by the worker's outputFileName. The second builds a preset, turns it into text with
 * toString and parses that text back.
 */
package com.velsavia.apps.algebra;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.velsavia.apps.mask.MaskBitSet;
import com.velsavia.image.ImageUtils;
import com.velsavia.image.PixelDataType;
import com.velsavia.image.ReadableImage;
import com.velsavia.multisliceimage.Analyze.ANZPixFormat;
import com.velsavia.multisliceimage.Analyze.NIFTIImage;
import com.velsavia.platform.ExitStatus;

import java.io.File;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Evaluates a formula over two images, as the Algebra program does past its licence check: each
 * output pixel is the formula of the input pixels, clipped to the maximum, and zero outside the mask.
 */
class AlgebraWorkerTest
{
	@Test
	void evaluatesTheFormulaAtEveryPixelWithinTheMaskAndClipsToTheMaximum(@TempDir Path dir) throws Exception
	{
		final short nCols = 3, nRows = 2;
		final ReadableImage a = this.writeImage(dir.resolve("a").toString(), nCols, nRows,
												new short[] {1, 2, 3, 4, 5, 6});
		final ReadableImage b = this.writeImage(dir.resolve("b").toString(), nCols, nRows,
												new short[] {10, 20, 30, 40, 50, 60});
		// Only the fifth mask value is zero, so the fifth pixel is the one expected to come out as
		// zero.
		final ReadableImage maskImage = this.writeImage(dir.resolve("m").toString(), nCols, nRows,
														new short[] {1, 1, 1, 1, 0, 1});
		final MaskBitSet mask = new MaskBitSet(maskImage);
		maskImage.close();

		final String outName = dir.resolve("out").toString();
		final AlgebraWorker worker = new AlgebraWorker("I2 - 2 * I1",
													   null,             // no threshold
													   null,             // no minimum
													   45.0,             // maximum
													   new ReadableImage[] {a, b},
													   new String[] {"I1", "I2"},
													   false,            // don't invert the mask
													   null,
													   mask,
													   (File)null,
													   outName,
													   false,            // same pixel type as the first image
													   false);           // not verbose
		// Calling doInBackground directly runs the whole calculation before the assertion, and the
		// worker's errorMessage is printed if the status is not NORMAL.
		assertEquals(ExitStatus.NORMAL, worker.doInBackground(), worker.errorMessage);

		try (ReadableImage out = ImageUtils.getReadableImage(worker.outputFileName))
		{
			// Worked values: 10 - 2*1 = 8, 20 - 4 = 16, 30 - 6 = 24 and 40 - 8 = 32. The fifth, 50
			// - 10 = 40, is masked out and becomes 0, and the sixth, 60 - 12 = 48, is clipped to
			// the maximum of 45.
			assertArrayEquals(new short[] {8, 16, 24, 32, 0, 45}, (short[])out.getPix());
			assertEquals(0.0, out.getMin());   // the masked-out pixel included
		}
	}

	@Test
	void aPresetWhoseTitleHoldsAnEqualsSignLoadsBack() throws Exception
	{
		final AlgebraPreset preset = new AlgebraPreset("I2 - 2 * I1", new String[] {"I1", "I2"}, null, null, 45.0, false);
		preset.setTitle("TE=20");
		// The title "TE=20" holds an equals sign, so this checks that both the title and the
		// formula are read back whole.
		final AlgebraPreset loaded = new AlgebraPreset(preset.toString());
		assertEquals("TE=20", loaded.getTitle());
		assertEquals("I2 - 2 * I1", loaded.getFormula());
	}

	/**
	 * Writes a one-slice, one-frame image of short pixels under the name and returns it reopened
	 * for reading; the caller must close it.
	 */
	private ReadableImage writeImage(final String name, final short nCols, final short nRows, final short[] pixels)
		throws Exception
	{
		final NIFTIImage image = new NIFTIImage(nCols, nRows, (short)1, (short)1, ANZPixFormat.getInstance(PixelDataType.SHORT));
		image.putPix(pixels);
		image.write(name);
		image.close();
		return ImageUtils.getReadableImage(name);
	}
}
