package com.velsavia.apps.diffeoregister;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velsavia.apps.mask.MaskBitSet;
import com.velsavia.geom3d.AffineTransform3D;
import com.velsavia.image.ImageUtils;
import com.velsavia.image.InterpolationType;
import com.velsavia.image.PixelDataType;
import com.velsavia.image.ReadableImage;
import com.velsavia.multisliceimage.Analyze.ANZPixFormat;
import com.velsavia.multisliceimage.Analyze.NIFTIImage;
import com.velsavia.platform.ExitStatus;
import com.velsavia.util.MonitorWorker;

import java.io.File;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Registers an image to itself as the DiffeoRegister program does past its licence check (at full
 * resolution, without the affine pre-registration and intensity rescaling): the registered image is
 * written with an "r" prefix and, with nothing to correct, matches the moving image.
 */
class DiffeoRegisterWorkerTest
{
	@Test
	void registeringAnImageToItselfLeavesItUnchanged(@TempDir Path dir) throws Exception
	{
		this.registerToItself(dir, false);
	}

	/** Multi-resolution registration (-m) of an image whose sides are all under 32 voxels. */
	@Test
	void smallImageIsRegisteredAtMultipleResolutions(@TempDir Path dir) throws Exception
	{
		this.registerToItself(dir, true);
	}

	private void registerToItself(final Path dir, final boolean multiResolution) throws Exception
	{
		final int nCols = 16, nRows = 16, nSlices = 8;
		final float[] blob = new float[nCols * nRows * nSlices];
		for (int s = 0; s < nSlices; s++)
			for (int r = 0; r < nRows; r++)
				for (int c = 0; c < nCols; c++)
				{
					final double d2 = (c - 7.5) * (c - 7.5) + (r - 7.5) * (r - 7.5) + 4.0 * (s - 3.5) * (s - 3.5);
					blob[(s * nRows + r) * nCols + c] = (float)(1000.0 * Math.exp(-d2 / 20.0));
				}
		final ReadableImage fixed = this.writeImage(dir.resolve("fixed").toString(), nCols, nRows, nSlices, blob);
		final ReadableImage moving = this.writeImage(dir.resolve("moving").toString(), nCols, nRows, nSlices, blob);

		final DiffeoRegisterWorker worker = new DiffeoRegisterWorker(fixed, new ReadableImage[] {moving},
			false, null, (AffineTransform3D)null,            // no affine pre-registration
			false, (MaskBitSet)null, (File)null,             // no intensity rescaling, no mask
			multiResolution, 256, null,                      // resolution(s), max samples, no threshold
			16, 0.5, 0.5, 0.5, 0.5, 0.001f,                  // the program's default penalties and tolerance
			InterpolationType.LINEAR, false, null, false,    // no vector fields
			true, null, (MonitorWorker)null,                 // write the registered image
			false, null, false, false, false,
			CostFunction.DEFAULT, 5, true, false);
		assertEquals(ExitStatus.NORMAL, worker.doInBackground(), worker.errorMessage);

		File output = null;
		for (File f : dir.toFile().listFiles())
			if (f.getName().startsWith("rmoving"))
				output = f;
		assertTrue(output != null, "no registered image written");
		try (ReadableImage registered = ImageUtils.getReadableImage(output))
		{
			final float[] pixels = registered.getPresentationPixelDataType().getPixelsAsFloat(registered.getPix());
			assertEquals(blob.length, pixels.length);
			for (int i = 0; i < blob.length; i++)
				assertEquals(blob[i], pixels[i], 0.01f, "pixel " + i);
		}
	}

	private ReadableImage writeImage(final String name, final int nCols, final int nRows, final int nSlices,
									 final float[] pixels) throws Exception
	{
		final NIFTIImage image = new NIFTIImage((short)nCols, (short)nRows, (short)nSlices, (short)1,
												ANZPixFormat.getInstance(PixelDataType.FLOAT));
		image.putPix(pixels);
		image.setPixelSpacing(new Float[] {1.0f, 1.0f, 2.0f});
		image.write(name);
		image.close();
		return ImageUtils.getReadableImage(name);
	}
}
