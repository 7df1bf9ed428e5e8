package com.velsavia.apps.brain;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.velsavia.image.ImageUtils;
import com.velsavia.image.PixelDataType;
import com.velsavia.image.ReadableImage;
import com.velsavia.multisliceimage.Analyze.ANZPixFormat;
import com.velsavia.multisliceimage.Analyze.NIFTIImage;
import com.velsavia.multisliceimage.roi.ROI;
import com.velsavia.platform.ExitStatus;

import java.awt.geom.Rectangle2D;
import java.io.File;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Finds the brain with a template and its brain mask, as the BrainFinder2 program does past its
 * licence check with -template and -mask (its built-in templates are not in the repository), then
 * its BPF step.
 */
class TemplateBrainFinderTest
{
	@Test
	void theBrainOutlineFollowsTheRegisteredTemplateMask(@TempDir Path dir) throws Exception
	{
		// the image, 24 x 34 x 15 voxels, and a coarser template of the same head with its brain mask
		final String name = BrainFinderWorkerTest.writePhantom(dir, "head", 6.0f, 5.0f, 8.0f);
		final String templateName = BrainFinderWorkerTest.writePhantom(dir, "template", 8.0f, 8.0f, 8.0f);
		final float voxel = 8.0f;
		final int nc = 18, nr = 21, ns = 15;
		final short[] mask = new short[nc * nr * ns];
		for (int s = 0, i = 0; s < ns; s++)
			for (int r = 0; r < nr; r++)
				for (int c = 0; c < nc; c++, i++)
				{
					final double x = (c + 0.5 - nc / 2.0) * voxel / 54, y = (r + 0.5 - nr / 2.0) * voxel / 66, z = (s + 0.5 - ns / 2.0) * voxel / 45;
					mask[i] = (short)((x * x + y * y + z * z <= 1.0) ? 1 : 0);
				}
		final NIFTIImage maskImage = new NIFTIImage((short)nc, (short)nr, (short)ns, (short)1, ANZPixFormat.getInstance(PixelDataType.SHORT));
		maskImage.setPixelXSize(voxel);
		maskImage.setPixelYSize(voxel);
		maskImage.setPixelZSize(voxel);
		maskImage.putPix(mask);
		final String maskName = dir.resolve("mask").toString();
		maskImage.write(maskName);
		maskImage.close();

		final File roiFile = new File(name + ".roi");
		try (ReadableImage image = ImageUtils.getReadableImage(name);
			 ReadableImage template = ImageUtils.getReadableImage(templateName);
			 ReadableImage brainMask = ImageUtils.getReadableImage(maskName))
		{
			// the arguments as BrainFinder2's main passes them, with its defaults
			final TemplateBrainFinder finder = new TemplateBrainFinder(image, roiFile, template, brainMask, true, false, false);
			assertEquals(ExitStatus.NORMAL, finder.doInBackground(), finder.errorMessage);

			Rectangle2D bounds = null;
			for (ROI roi : ROI.getROIs(roiFile, 6.0f, 5.0f, 24, 34))
				if (roi.getSlice() == 7)
					bounds = (bounds == null) ? roi.getBoundingRectangle(24, 34, 6.0f, 5.0f)
											  : bounds.createUnion(roi.getBoundingRectangle(24, 34, 6.0f, 5.0f));
			assertEquals(108 / 6.0, bounds.getWidth(), 2.0);      // the brain's 108 x 132 mm
			assertEquals(132 / 5.0, bounds.getHeight(), 2.0);

			final BPFWorker bpf = new BPFWorker("BrainFinder2", image, roiFile, null, false, null, 0.5f,
												false, false, true, false);
			assertEquals(ExitStatus.NORMAL, bpf.doInBackground(), bpf.errorMessage);
		}
	}
}
