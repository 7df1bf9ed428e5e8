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
 * Registers images as the DiffeoRegister program does past its licence check (without the affine
 * pre-registration and intensity rescaling): the registered image is written with an "r" prefix.
 * An image registered to itself, with nothing to correct, matches the moving image; shifted images
 * end where the fixed image is.
 */
class DiffeoRegisterWorkerTest
{
	private static final int N_COLS = 16, N_ROWS = 16, N_SLICES = 8;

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

	/**
	 * Two moving images, the fixed blob shifted by 1.2 mm either way along x, registered with the
	 * RMS difference cost: each is registered in its own right, and ten iterations bring its blob
	 * from 1.2 columns off the fixed one to under 0.7.
	 */
	@Test
	void shiftedImagesAreEachRegisteredToTheFixedImage(@TempDir Path dir) throws Exception
	{
		final ReadableImage fixed = this.writeImage(dir.resolve("fixed").toString(), blob(7.5));
		final ReadableImage right = this.writeImage(dir.resolve("right").toString(), blob(8.7));
		final ReadableImage left = this.writeImage(dir.resolve("left").toString(), blob(6.3));

		this.register(fixed, new ReadableImage[] {right, left}, false, CostFunction.RMS_DIFF, 10);
		for (String name : new String[] {"right", "left"})
			assertEquals(7.5, centreX(this.readRegistered(dir, name)), 0.8, name + ": centre of the registered blob (column)");
	}

	/**
	 * Vector fields whose header holds an odd step count give no count, so the worker applying
	 * them keeps its own and warns, instead of taking 2 steps.
	 */
	@Test
	void anOddStoredStepCountIsNotTaken(@TempDir Path dir) throws Exception
	{
		final ReadableImage template = this.writeImage(dir.resolve("template").toString(), blob(7.5));
		final Diffeomorphism field = new Diffeomorphism(N_COLS, N_ROWS, N_SLICES, 1.0f, 1.0f, 2.0f, false);
		final int[] steps = new int[1];
		Diffeomorphism.readVectorFields(Diffeomorphism.writeVectorFields(template, new Diffeomorphism[] {field, field}, 15),
										steps, false);
		assertEquals(-1, steps[0]);
	}

	private void registerToItself(final Path dir, final boolean multiResolution) throws Exception
	{
		final float[] blob = blob(7.5);
		final ReadableImage fixed = this.writeImage(dir.resolve("fixed").toString(), blob);
		final ReadableImage moving = this.writeImage(dir.resolve("moving").toString(), blob);

		this.register(fixed, new ReadableImage[] {moving}, multiResolution, CostFunction.DEFAULT, 5);
		final float[] pixels = this.readRegistered(dir, "moving");
		assertEquals(blob.length, pixels.length);
		for (int i = 0; i < blob.length; i++)
			assertEquals(blob[i], pixels[i], 0.01f, "pixel " + i);
	}

	private void register(final ReadableImage fixed, final ReadableImage[] moving, final boolean multiResolution,
						  final CostFunction cost, final int maxIterations) throws Exception
	{
		final DiffeoRegisterWorker worker = new DiffeoRegisterWorker(fixed, moving,
			false, null, (AffineTransform3D)null,            // no affine pre-registration
			false, (MaskBitSet)null, (File)null,             // no intensity rescaling, no mask
			multiResolution, 256, null,                      // resolution(s), max samples, no threshold
			16, 0.5, 0.5, 0.5, 0.5, 0.001f,                  // the program's default penalties and tolerance
			InterpolationType.LINEAR, false, null, false,    // no vector fields
			true, null, (MonitorWorker)null,                 // write the registered image
			false, null, false, false, false,
			cost, maxIterations, true, false);
		assertEquals(ExitStatus.NORMAL, worker.doInBackground(), worker.errorMessage);
	}

	private float[] readRegistered(final Path dir, final String moving) throws Exception
	{
		File output = null;
		for (File f : dir.toFile().listFiles())
			if (f.getName().startsWith("r" + moving))
				output = f;
		assertTrue(output != null, "no registered image written for " + moving);
		try (ReadableImage registered = ImageUtils.getReadableImage(output))
		{
			return registered.getPresentationPixelDataType().getPixelsAsFloat(registered.getPix());
		}
	}

	/** A Gaussian blob centred on column centreX, in the middle of the rows and slices. */
	private static float[] blob(final double centreX)
	{
		final float[] blob = new float[N_COLS * N_ROWS * N_SLICES];
		for (int s = 0; s < N_SLICES; s++)
			for (int r = 0; r < N_ROWS; r++)
				for (int c = 0; c < N_COLS; c++)
				{
					final double d2 = (c - centreX) * (c - centreX) + (r - 7.5) * (r - 7.5) + 4.0 * (s - 3.5) * (s - 3.5);
					blob[(s * N_ROWS + r) * N_COLS + c] = (float)(1000.0 * Math.exp(-d2 / 5.0));
				}
		return blob;
	}

	/** The intensity-weighted mean column. */
	private static double centreX(final float[] pixels)
	{
		double sum = 0.0, sumX = 0.0;
		for (int i = 0; i < pixels.length; i++)
		{
			sum += pixels[i];
			sumX += pixels[i] * (i % N_COLS);
		}
		return sumX / sum;
	}

	private ReadableImage writeImage(final String name, final float[] pixels) throws Exception
	{
		final NIFTIImage image = new NIFTIImage((short)N_COLS, (short)N_ROWS, (short)N_SLICES, (short)1,
												ANZPixFormat.getInstance(PixelDataType.FLOAT));
		image.putPix(pixels);
		image.setPixelSpacing(new Float[] {1.0f, 1.0f, 2.0f});
		image.write(name);
		image.close();
		return ImageUtils.getReadableImage(name);
	}
}
