/*
 * Each test writes a small image, passes the reopened file to a ResampleWorker with one operation
 * set and the other arguments null or off, runs doInBackground on the test thread and reads the
 * output back. The cases cover cropping, resampling to a sample count, nearest-neighbour
 * resampling to a pixel size, and a 90-degree rotation.
 */
package com.velsavia.apps.organise;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.velsavia.image.ImageUtils;
import com.velsavia.image.InterpolationType;
import com.velsavia.image.PixelDataType;
import com.velsavia.image.ReadableImage;
import com.velsavia.image.RotationAngle;
import com.velsavia.image.SubSampleType;
import com.velsavia.multisliceimage.Analyze.ANZPixFormat;
import com.velsavia.multisliceimage.Analyze.NIFTIImage;
import com.velsavia.multisliceimage.UNC.UNCImage;
import com.velsavia.multisliceimage.UNC.UNCPixFormat;
import com.velsavia.platform.ExitStatus;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Crops an image to its last two slices, as "Resample -c 2:3,1:2,1:2 in out" does past its
 * licence check (the program turns the 1-based ranges into 0-based ones).
 */
class ResampleWorkerTest
{
	@Test
	void cropKeepsTheRequestedSlices(@TempDir Path dir) throws Exception
	{
		final NIFTIImage image = new NIFTIImage((short)2, (short)2, (short)3, (short)1, ANZPixFormat.getInstance(PixelDataType.SHORT));
		image.putPix(new short[] {1, 1, 1, 1, 2, 2, 2, 2, 3, 3, 3, 3}, true);
		image.setPixelSpacing(new Float[] {1.0f, 1.0f, 1.0f});
		final String inName = dir.resolve("in").toString();
		image.write(inName);
		image.close();

		final String outName = dir.resolve("out").toString();
		// The ranges are 0-based and inclusive, slices first. {1, 2} keeps input slices 1 and 2,
		// which hold 2 and 3, and {0, 1} keeps both rows and both columns.
		final ResampleWorker worker = new ResampleWorker(ImageUtils.getReadableImage(inName), outName,
														 new int[][] {{1, 2}, {0, 1}, {0, 1}},
														 null, null, null, null, null, false, false, false, null, null, null,
														 InterpolationType.LINEAR, SubSampleType.BY_AVERAGING, false);
		assertEquals(ExitStatus.NORMAL, worker.doInBackground());

		try (ReadableImage out = ImageUtils.getReadableImage(outName))
		{
			// Three slices cropped to two leave 2 x 2 x 2 = 8 pixels.
			assertEquals(2, out.getTotalNSlices());
			assertArrayEquals(new short[] {2, 2, 2, 2, 3, 3, 3, 3}, (short[])out.getPix(true));
		}
	}

	/** Resampling a 2-D image to 1 x 3 samples: its two rows are averaged into one row, which stays a row. */
	@Test
	void twoRowsResampledToOneRow(@TempDir Path dir) throws Exception
	{
		// The two dimensions are listed as {2, 3}, which the expected result reads as two rows of
		// three: {1, 2, 3} above {5, 6, 7}.
		final UNCImage image = new UNCImage(UNCPixFormat.getInstance(PixelDataType.SHORT), 2, new int[] {2, 3});
		image.putPix(new short[] {1, 2, 3, 5, 6, 7}, true);
		final String inName = dir.resolve("in.unc").toString();
		image.write(inName);
		image.close();

		final String outName = dir.resolve("out.unc").toString();
		// Asking for 1 x 3 samples averages each column's two pixels: (1+5)/2 = 3, (2+6)/2 = 4 and
		// (3+7)/2 = 5.
		final ResampleWorker worker = new ResampleWorker(ImageUtils.getReadableImage(inName), outName, null,
														 null, new int[] {1, 3}, null, null, null, false, false, false, null, null, null,
														 InterpolationType.LINEAR, SubSampleType.BY_AVERAGING, false);
		assertEquals(ExitStatus.NORMAL, worker.doInBackground());

		try (ReadableImage out = ImageUtils.getReadableImage(outName))
		{
			assertEquals(1, out.getNRows());
			assertEquals(3, out.getNCols());
			assertArrayEquals(new short[] {3, 4, 5}, (short[])out.getPix(true));
		}
	}

	/** Rows of six 0.9375 mm columns resampled to 0.45 mm by nearest neighbour: 12.5 rounds up to 13 columns, and the last one reads the last pixel of the row. */
	@Test
	void nearestNeighbourUpSamplingKeepsTheLastPixel(@TempDir Path dir) throws Exception
	{
		// Each of the 2 rows in both slices reads 1 to 6, so an output column's value names the
		// input column it was sampled from.
		final NIFTIImage image = new NIFTIImage((short)6, (short)2, (short)2, (short)1, ANZPixFormat.getInstance(PixelDataType.SHORT));
		image.putPix(new short[] {1, 2, 3, 4, 5, 6, 1, 2, 3, 4, 5, 6, 1, 2, 3, 4, 5, 6, 1, 2, 3, 4, 5, 6}, true);
		image.setPixelSpacing(new Float[] {0.9375f, 0.9375f, 0.9375f});
		final String inName = dir.resolve("in").toString();
		image.write(inName);
		image.close();

		final String outName = dir.resolve("out").toString();
		// Only the third spacing entry changes, and the test expects it to set the columns. 6 x
		// 0.9375 = 5.625 mm over 0.45 mm is 12.5, which is taken up to 13 columns.
		final ResampleWorker worker = new ResampleWorker(ImageUtils.getReadableImage(inName), outName, null,
														 null, null, new float[] {0.9375f, 0.9375f, 0.45f}, null, null, false, false, false, null, null, null,
														 InterpolationType.NEAREST_NEIGHBOUR, SubSampleType.NN, false);
		assertEquals(ExitStatus.NORMAL, worker.doInBackground());

		try (ReadableImage out = ImageUtils.getReadableImage(outName))
		{
			assertEquals(13, out.getNCols());
			// Index 12 is the last of the 13 columns in the first row, and it must hold 6, the
			// last input pixel of that row.
			assertEquals(6, ((short[])out.getPix(true))[12]);
		}
	}

	/** A 2-D image of 3 columns by 2 rows rotated by +90 degrees becomes 2 columns by 3 rows. */
	@Test
	void twoDimensionalImageIsRotated(@TempDir Path dir) throws Exception
	{
		final NIFTIImage image = new NIFTIImage((short)3, (short)2, (short)1, (short)1, ANZPixFormat.getInstance(PixelDataType.SHORT));
		image.putPix(new short[] {1, 2, 3, 4, 5, 6}, true);
		final String inName = dir.resolve("in").toString();
		image.write(inName);
		image.close();

		final String outName = dir.resolve("out").toString();
		// Only the shape is checked: columns and rows swap, so 3 x 2 becomes 2 x 3.
		final ResampleWorker worker = new ResampleWorker(ImageUtils.getReadableImage(inName), outName, null,
														 null, null, null, null, RotationAngle.PLUS_90, false, false, false, null, null, null,
														 InterpolationType.LINEAR, SubSampleType.BY_AVERAGING, false);
		assertEquals(ExitStatus.NORMAL, worker.doInBackground());

		try (ReadableImage out = ImageUtils.getReadableImage(outName))
		{
			assertEquals(2, out.getNCols());
			assertEquals(3, out.getNRows());
		}
	}
}
