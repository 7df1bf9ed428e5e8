package com.velsavia.apps.diffusion;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.velsavia.image.ImageUtils;
import com.velsavia.image.PixelDataType;
import com.velsavia.image.ReadableImage;
import com.velsavia.multisliceimage.Analyze.ANZPixFormat;
import com.velsavia.multisliceimage.Analyze.NIFTIImage;
import com.velsavia.multisliceimage.ImageName;
import com.velsavia.platform.ExitStatus;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.jogamp.vecmath.Vector3f;

/**
 * Corrects an eddy-current shift of a diffusion-weighted image, as the WarpCorrection program does
 * past its licence check with an unweighted and a weighted image and a gradient specification file
 * (-g): the weighted image, written shifted by two rows along the (vertical) phase-encoded
 * direction, comes out lined up with the unweighted one.
 */
class WarpCorrectionWorkerTest
{
	private static final int N = 32;

	@Test
	void shiftedWeightedImageIsBroughtBackIntoLine(@TempDir Path dir) throws Exception
	{
		this.correct(dir, 1f);
	}

	/**
	 * Without -g the gradients come from the image headers, where the unweighted image has a small
	 * b-value (5) and no gradient direction, so its vector is null.
	 */
	@Test
	void gradientsFromHeadersWithAnUndirectedUnweightedImage(@TempDir Path dir) throws Exception
	{
		this.correct(dir, 1f, 5f);
	}

	/** A slice thickness of 0, which Analyze and NIfTI headers allow, still gives a corrected image. */
	@Test
	void zeroSliceThicknessIsCorrectedToo(@TempDir Path dir) throws Exception
	{
		this.correct(dir, 0f);
	}

	/**
	 * The gradient specification taken from image headers, where a weighted image has no gradient
	 * direction, is written to a file and read back, that measurement as a zero vector.
	 */
	@Test
	void specificationFromHeadersWithAnUndirectedWeightingIsWritten() throws Exception
	{
		final float[][] gradients = {{0f, 0f, 0f}, {1f, 0f, 0f}, {0f, 0f, 0f}};
		final float[] bValues = {0f, 1000f, 1000f};
		final ReadableImage[] images = new ReadableImage[3];
		for (int i = 0; i < 3; i++)
		{
			final NIFTIImage image = new NIFTIImage((short)N, (short)N, (short)1, (short)1, ANZPixFormat.getInstance(PixelDataType.FLOAT));
			image.setSliceDWbValue(bValues[i], 0);
			image.setSliceDWGradientVector(new Vector3f(gradients[i]), 0);
			images[i] = image;
		}
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		new GradientSpec(images, null, false).writeTo(out);

		final GradientSpec read = new GradientSpec(new ByteArrayInputStream(out.toByteArray()));
		for (int i = 0; i < 3; i++)
			assertArrayEquals(gradients[i], read.getGradVectors()[i]);
	}

	/**
	 * With motion correction and the gradients from the headers, the rotated gradients written to
	 * the corrected images' headers give back the weighted image's b-value of 1000.
	 */
	@Test
	void motionCorrectedGradientsInTheHeadersKeepTheirBValue(@TempDir Path dir) throws Exception
	{
		final String[] names = {dir.resolve("b0").toString(), dir.resolve("dw").toString()};
		final ReadableImage b0 = this.writeBlob(names[0], 1000f, 0f, 1f, 0f, new Vector3f());
		final ReadableImage dw = this.writeBlob(names[1], 500f, 2f, 1f, 1000f, new Vector3f(0f, 1f, 0f));
		final WarpCorrectionWorker worker = new WarpCorrectionWorker(new ReadableImage[] {b0, dw}, null, false, null,
			PhaseDirection.VERTICAL, SliceCorrectionOrder.QUADRATIC, true, 0f, 100, 1, null, false);
		assertEquals(ExitStatus.NORMAL, worker.doInBackground(), worker.errorMessage);

		final ReadableImage[] corrected = new ReadableImage[2];
		for (int i = 0; i < 2; i++)
			corrected[i] = ImageUtils.getReadableImage(ImageName.addPrefix(names[i], WarpCorrectionWorker.OUTPUT_PREFIX));
		final float[] bMatrix = new GradientSpec(corrected, null, false).getBMatrices()[1];
		assertEquals(1000f, bMatrix[0] + bMatrix[3] + bMatrix[5], 1f);
	}

	private void correct(final Path dir, final float sliceThickness) throws Exception
	{
		this.correct(dir, sliceThickness, null);
	}

	/** With b0Value null a gradient specification file is given, else the gradients are in the headers. */
	private void correct(final Path dir, final float sliceThickness, final Float b0Value) throws Exception
	{
		final ReadableImage b0 = this.writeBlob(dir.resolve("b0").toString(), 1000f, 0f, sliceThickness, b0Value, new Vector3f());
		final ReadableImage dw = this.writeBlob(dir.resolve("dw").toString(), 500f, 2f, sliceThickness, b0Value == null ? null : 1000f, new Vector3f(0f, 1f, 0f));
		String gradients = null;
		if (b0Value == null)
		{
			gradients = dir.resolve("grads.xml").toString();
			try (OutputStream out = new FileOutputStream(gradients))
			{
				new GradientSpec(new float[][] {{0f, 0f, 0f}, {0f, 1f, 0f}}, null, 1000f).writeTo(out);
			}
		}

		final WarpCorrectionWorker worker = new WarpCorrectionWorker(new ReadableImage[] {b0, dw},
																	 null,          // weightings: one per image
																	 false,         // not contiguous
																	 gradients,
																	 PhaseDirection.VERTICAL,
																	 SliceCorrectionOrder.QUADRATIC,
																	 false,         // no motion correction
																	 0f,            // threshold
																	 100,           // max. iterations
																	 1,             // no sub-sampling
																	 null,          // no window
																	 false);        // not verbose
		assertEquals(ExitStatus.NORMAL, worker.doInBackground(), worker.errorMessage);

		try (ReadableImage corrected = ImageUtils.getReadableImage(
				ImageName.addPrefix(dir.resolve("dw").toString(), WarpCorrectionWorker.OUTPUT_PREFIX)))
		{
			assertEquals(rowCentroid((float[])this.blob(1f, 0f)), rowCentroid((float[])corrected.getPix()), 0.3);
		}
	}

	private Object blob(final float amplitude, final float rowShift)
	{
		final float[] pixels = new float[N * N];
		for (int r = 0; r < N; r++)
			for (int c = 0; c < N; c++)
			{
				final double dr = r - (N / 2.0 + rowShift), dc = c - N / 2.0;
				pixels[r * N + c] = (float)(amplitude * Math.exp(-(dr * dr + dc * dc) / (2.0 * 16.0)));
			}
		return pixels;
	}

	private static double rowCentroid(final float[] pixels)
	{
		double sum = 0.0, weighted = 0.0;
		for (int i = 0; i < pixels.length; i++)
		{
			sum += pixels[i];
			weighted += pixels[i] * (i / N);
		}
		return weighted / sum;
	}

	private ReadableImage writeBlob(final String name, final float amplitude, final float rowShift, final float sliceThickness,
								   final Float bValue, final Vector3f gradient) throws Exception
	{
		final NIFTIImage image = new NIFTIImage((short)N, (short)N, (short)1, (short)1, ANZPixFormat.getInstance(PixelDataType.FLOAT));
		image.putPix(this.blob(amplitude, rowShift));
		if (bValue != null)
		{
			image.setSliceDWbValue(bValue, 0);
			image.setSliceDWGradientVector(gradient, 0);
		}
		image.setPixelXSize(1f);
		image.setPixelYSize(1f);
		image.setPixelZSize(sliceThickness);
		image.write(name);
		image.close();
		return ImageUtils.getReadableImage(name);
	}
}
