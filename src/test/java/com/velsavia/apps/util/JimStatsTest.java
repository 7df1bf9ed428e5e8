package com.velsavia.apps.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velsavia.image.PixelDataType;
import com.velsavia.multisliceimage.Analyze.ANZPixFormat;
import com.velsavia.multisliceimage.Analyze.NIFTIImage;
import com.velsavia.platform.ExitStatus;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs "JimStats -R -m -V image" on an image whose eight voxels hold 0 to 7.
 */
class JimStatsTest
{
	@Test
	void statisticsOfTheVoxelIntensities(@TempDir Path dir) throws Exception
	{
		final String imageName = MainRunner.writeImage(dir, "image", 2, 2, 2, new short[] {0, 1, 2, 3, 4, 5, 6, 7});

		final String out = MainRunner.run(dir, JimStats.class, ExitStatus.NORMAL.getStatus(), "-R", "-m", "-V", imageName);
		assertTrue(out.contains("Intensity min=0.0 max=7.0"), out);
		assertTrue(out.contains("Mean intensity=3.5"), out);
		// seven non-zero voxels of 1 x 1 x 2 mm
		assertTrue(out.contains("Number of non-zero voxels=7 volume=14.0"), out);
	}

	@Test
	void histogramCountsTheValuesOfItsLastBin(@TempDir Path dir) throws Exception
	{
		final short[] shorts = new short[32];
		for (short i = 0; i < 32; i++)
			shorts[i] = i;
		final String shortImage = MainRunner.writeImage(dir, "shorts", 4, 4, 2, shorts);
		final String shortOut = MainRunner.run(dir, JimStats.class, ExitStatus.NORMAL.getStatus(), "-h", "4", shortImage);
		assertTrue(shortOut.contains("24.0\t8.0"), shortOut);

		// -2, -1.5, ..., 5: five values in each of three bins, 5 itself in the last
		final float[] floats = new float[15];
		for (int i = 0; i < 15; i++)
			floats[i] = -2f + 0.5f * i;
		final NIFTIImage image = new NIFTIImage((short)5, (short)3, (short)1, (short)1, ANZPixFormat.getInstance(PixelDataType.FLOAT));
		image.putPix(floats);
		final String floatImage = dir.resolve("floats.nii").toString();
		image.write(floatImage);
		image.close();
		final String out = MainRunner.run(dir, JimStats.class, ExitStatus.NORMAL.getStatus(), "-h", "3", floatImage);
		final String[] lines = out.split("\\R");
		assertEquals("&", lines[4], out);
		for (int bin = 1; bin <= 3; bin++)
			assertTrue(lines[bin].endsWith("\t5.0"), out);
	}

	/** A lower threshold not below the upper one is refused, instead of giving statistics of no voxels. */
	@Test
	void aLowerThresholdNotBelowTheUpperIsRefused(@TempDir Path dir) throws Exception
	{
		final String imageName = MainRunner.writeImage(dir, "image", 2, 2, 2, new short[8]);
		MainRunner.run(dir, JimStats.class, ExitStatus.INVALID_ARGUMENT.getStatus(), "-l", "5", "-u", "5", "-m", imageName);
	}
}
