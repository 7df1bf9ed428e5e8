/*
 * Runs the Roivol program on a blank 4×4 single-slice image and on one rectangular ROI written to
 * a file beside it. It then checks the four "Roivol:" report lines it prints: count, area, volume
 * and perimeter.
 */
package com.velsavia.apps.util;

import static org.junit.jupiter.api.Assertions.assertTrue;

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
 * Runs "Roivol roiFile image": the area, perimeter and, with the image's 2 mm slices, the volume of
 * the ROIs.
 */
class RoivolTest
{
	@Test
	void areaPerimeterAndVolumeOfTheRois(@TempDir Path dir) throws Exception
	{
		final String imageName = MainRunner.writeImage(dir, "image", 4, 4, 1, new short[16]);
		final RectangularROI roi = new RectangularROI(-2.0, -2.0, 2.0, 4.0);
		// Slice 0 is the image's only slice, so the ROI lies on it.
		roi.setSlice(0);
		final File roiFile = dir.resolve("one.roi").toFile();
		try (Writer writer = new FileWriter(roiFile))
		{
			ROI.write(List.of(roi), writer, imageName, null, 4, 4, 1.0f, 1.0f, null, null);
		}

		final String out = MainRunner.run(dir, Roivol.class, ExitStatus.NORMAL.getStatus(), roiFile.toString(), imageName);
		assertTrue(out.contains("Roivol: number of ROIs=1"), out);
		assertTrue(out.contains("Roivol: total ROI area=8 square mm"), out);
		assertTrue(out.contains("Roivol: total ROI volume=16 cubic mm"), out);
		// The expected perimeter is 2 × (2 + 4) = 12 mm for the same 2 by 4 mm rectangle whose
		// area is 8 square mm.
		assertTrue(out.contains("Roivol: total ROI perimeter=12 mm"), out);
	}
}
