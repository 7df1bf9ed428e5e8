package com.velsavia.apps.brain;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velsavia.image.ImageUtils;
import com.velsavia.image.PixelDataType;
import com.velsavia.image.ReadableImage;
import com.velsavia.multisliceimage.Analyze.ANZPixFormat;
import com.velsavia.multisliceimage.Analyze.NIFTIImage;
import com.velsavia.multisliceimage.roi.ROI;
import com.velsavia.platform.ExitStatus;
import com.velsavia.util.AlreadyProcessedException;

import java.awt.geom.Rectangle2D;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Random;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Finds the brain and its parenchymal fraction, as the BrainFinder program does past its licence
 * check with its default options and -images: a bright ellipsoid (brain) holding two darker
 * ellipsoids (CSF) in a dark volume. An outline file already there is kept, and brain finding
 * skipped.
 */
class BrainFinderWorkerTest
{
	static final float VOXEL = 4.0f;
	static final int NC = 36, NR = 42, NS = 30;          // 144 x 168 x 120 mm

	/**
	 * Writes the phantom, 144 x 168 x 120 mm: brain semi-axes 54 x 66 x 45 mm; two CSF ventricles,
	 * semi-axes 12 x 27 x 15 mm, 22 mm either side.
	 */
	static String writePhantom(final Path dir, final String fileName, final float... voxel) throws Exception
	{
		final int nc = Math.round(144 / voxel[0]), nr = Math.round(168 / voxel[1]), ns = Math.round(120 / voxel[2]);
		final Random random = new Random(1);
		final short[] pix = new short[nc * nr * ns];
		for (int s = 0, i = 0; s < ns; s++)
			for (int r = 0; r < nr; r++)
				for (int c = 0; c < nc; c++, i++)
				{
					final double x = (c + 0.5 - nc / 2.0) * voxel[0], y = (r + 0.5 - nr / 2.0) * voxel[1], z = (s + 0.5 - ns / 2.0) * voxel[2];
					final double brain = sq(x / 54) + sq(y / 66) + sq(z / 45), csf = sq((Math.abs(x) - 22) / 12) + sq(y / 27) + sq(z / 15);
					final double value = (csf <= 1.0) ? 300 : (brain <= 1.0) ? 1000 : 5;
					pix[i] = (short)Math.max(0, Math.round(value + random.nextGaussian() * 20));
				}
		final NIFTIImage image = new NIFTIImage((short)nc, (short)nr, (short)ns, (short)1, ANZPixFormat.getInstance(PixelDataType.SHORT));
		image.setPixelXSize(voxel[0]);
		image.setPixelYSize(voxel[1]);
		image.setPixelZSize(voxel[2]);
		image.putPix(pix);
		final String name = dir.resolve(fileName).toString();
		image.write(name);
		image.close();
		return name;
	}

	private static double sq(final double v)
	{
		return v * v;
	}

	@Test
	void theBrainOutlineAndTheBrainFractionMatchThePhantom(@TempDir Path dir) throws Exception
	{
		final String name = writePhantom(dir, "head", VOXEL, VOXEL, VOXEL);
		final File roiFile = new File(name + ".roi");
		try (ReadableImage image = ImageUtils.getReadableImage(name))
		{
			// the arguments as BrainFinder's main passes them
			final BrainFinder4 finder = new BrainFinder4(image, roiFile, true, 0.5f, false, true, false, false);
			assertEquals(ExitStatus.NORMAL, finder.doInBackground(), finder.errorMessage);

			// the central slice's outline spans the brain: 108 x 132 mm
			final List<ROI> rois = ROI.getROIs(roiFile, VOXEL, VOXEL, NC, NR);
			Rectangle2D bounds = null;
			for (ROI roi : rois)
				if (roi.getSlice() == NS / 2)
					bounds = (bounds == null) ? roi.getBoundingRectangle(NC, NR, VOXEL, VOXEL)
											  : bounds.createUnion(roi.getBoundingRectangle(NC, NR, VOXEL, VOXEL));
			assertEquals(108 / VOXEL, bounds.getWidth(), 2.0);
			assertEquals(132 / VOXEL, bounds.getHeight(), 2.0);

			final BPFWorker bpf = new BPFWorker("BrainFinder", image, roiFile, null, false, null, 0.5f,
												true, false, true, false);
			assertEquals(ExitStatus.NORMAL, bpf.doInBackground(), bpf.errorMessage);
		}
		// brain and CSF images (-images): the ventricles hold 6% of the brain ellipsoid
		try (ReadableImage brain = ImageUtils.getReadableImage(name + "Brain");
			 ReadableImage csf = ImageUtils.getReadableImage(name + "CSF"))
		{
			final double nBrain = count(brain), nCsf = count(csf);
			assertTrue(nBrain > 0, "brain voxels");
			assertEquals(0.939, nBrain / (nBrain + nCsf), 0.02);
		}
	}

	@Test
	void anExistingOutlineFileIsKeptAndTheBrainFinderSkipped(@TempDir Path dir) throws Exception
	{
		// main then goes on to the BPF step with the outline already in the file
		final File roiFile = dir.resolve("head.roi").toFile();
		Files.writeString(roiFile.toPath(), "kept");
		try (ReadableImage image = ImageUtils.getReadableImage(writePhantom(dir, "head", 12.0f, 12.0f, 12.0f)))
		{
			assertThrows(AlreadyProcessedException.class,
						 () -> new BrainFinder4(image, roiFile, true, 0.5f, false, true, false, false));
		}
		assertEquals("kept", Files.readString(roiFile.toPath()));
	}

	private static int count(final ReadableImage image) throws Exception
	{
		final float[] pix = image.getPresentationPixelDataType().getPixelsAsFloat(image.getPix(true));
		int n = 0;
		for (float p : pix)
			if (p != 0.0f)
				n++;
		return n;
	}
}
