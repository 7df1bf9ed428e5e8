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

	/** With -f, the hole in the middle of a ring of four ROIs takes a label of the ring. */
	@Test
	void fillHolesLabelsTheHoleInARing(@TempDir Path dir) throws Exception
	{
		final String imageName = MainRunner.writeImage(dir, "ring", 3, 3, 1, new short[9]);
		// the rows above and below and the pixels left and right of the middle pixel
		final RectangularROI[] ring = {new RectangularROI(-1.5, -1.5, 3.0, 1.0), new RectangularROI(-1.5, 0.5, 3.0, 1.0),
									   new RectangularROI(-1.5, -0.5, 1.0, 1.0), new RectangularROI(0.5, -0.5, 1.0, 1.0)};
		for (int r = 0; r < ring.length; r++)
		{
			ring[r].setAnnotation("part" + r);
			ring[r].setSlice(0);
		}
		final File roiFile = dir.resolve("ring.roi").toFile();
		try (Writer writer = new FileWriter(roiFile))
		{
			ROI.write(List.of(ring), writer, imageName, null, 3, 3, 1.0f, 1.0f, null, null);
		}

		MainRunner.run(dir, Roi2Atlas.class, ExitStatus.NORMAL.getStatus(), "-f", imageName, roiFile.toString());
		try (ReadableImage atlas = ImageUtils.getReadableImage(dir.resolve("ring_atlas").toString()))
		{
			// the ring keeps its labels; the hole takes one of them (the ROIs are equally near)
			final short[] labels = (short[])atlas.getPix(true);
			assertTrue(labels[4] >= 1 && labels[4] <= 4, "hole label " + labels[4]);
			labels[4] = 0;
			assertArrayEquals(new short[] {1, 1, 1, 3, 0, 4, 2, 2, 2}, labels);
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

	/** Words of an annotation that are split by two spaces are read as words, not as an empty one. */
	@Test
	void anAnnotationWithTwoSpacesBetweenWordsIsNormalised(@TempDir Path dir) throws Exception
	{
		final String imageName = MainRunner.writeImage(dir, "brain", 2, 2, 1, new short[4]);
		final RectangularROI roi = new RectangularROI(-1.0, -1.0, 2.0, 2.0);
		roi.setAnnotation("l  caudate");
		roi.setSlice(0);
		final File roiFile = dir.resolve("one.roi").toFile();
		try (Writer writer = new FileWriter(roiFile))
		{
			ROI.write(List.of(roi), writer, imageName, null, 2, 2, 1.0f, 1.0f, null, null);
		}

		final String out = MainRunner.run(dir, Roi2Atlas.class, ExitStatus.NORMAL.getStatus(), imageName, roiFile.toString());
		assertTrue(out.contains("1\tLeft Caudate"), out);
	}
}
