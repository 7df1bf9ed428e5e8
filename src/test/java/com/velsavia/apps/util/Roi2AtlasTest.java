package com.velsavia.apps.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velsavia.image.ImageUtils;
import com.velsavia.image.ReadableImage;
import com.velsavia.multisliceimage.roi.RectangularROI;
import com.velsavia.multisliceimage.roi.ROI;
import com.velsavia.platform.ExitStatus;

import java.io.File;
import java.io.FileWriter;
import java.io.Writer;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs "Roi2Atlas image roiFile" on a 4x4 image with 1 mm pixels.
 */
class Roi2AtlasTest
{
	@Test
	void eachPixelTakesTheLabelOfItsAnnotatedRoi(@TempDir Path dir) throws Exception
	{
		final String imageName = MainRunner.writeImage(dir, "brain", 4, 4, 1, new short[16]);
		// the left half of the image (x from -2 to 0 mm) is "alpha", the right half "beta"
		final RectangularROI left = new RectangularROI(-2.0, -2.0, 2.0, 4.0);
		left.setAnnotation("alpha");
		left.setSlice(0);
		final RectangularROI right = new RectangularROI(0.0, -2.0, 2.0, 4.0);
		right.setAnnotation("beta");
		right.setSlice(0);
		final File roiFile = dir.resolve("halves.roi").toFile();
		try (Writer writer = new FileWriter(roiFile))
		{
			ROI.write(List.of(left, right), writer, imageName, null, 4, 4, 1.0f, 1.0f, null, null);
		}

		final String out = MainRunner.run(dir, Roi2Atlas.class, ExitStatus.NORMAL.getStatus(), imageName, roiFile.toString());
		assertTrue(out.contains("1\tAlpha") && out.contains("2\tBeta"), out);

		try (ReadableImage atlas = ImageUtils.getReadableImage(dir.resolve("brain_atlas").toString()))
		{
			final short[] expected = new short[16];
			for (int i = 0; i < 16; i++)
				expected[i] = (short)(i % 4 < 2 ? 1 : 2);
			assertArrayEquals(expected, (short[])atlas.getPix(true));
		}
	}

	/** A ROI file that cannot be read ends the program with its ROI error status and a message. */
	@Test
	void aMissingRoiFileGivesTheRoiErrorStatus(@TempDir Path dir) throws Exception
	{
		final String out = MainRunner.run(dir, Roi2Atlas.class, ExitStatus.ROI_ERROR.getStatus(),
										  MainRunner.writeImage(dir, "brain", 4, 4, 1, new short[16]),
										  dir.resolve("missing.roi").toString());
		assertTrue(out.contains("Roi2Atlas: ERROR: could not read ROIs"), out);
	}
}
