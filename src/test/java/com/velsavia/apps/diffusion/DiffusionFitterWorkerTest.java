package com.velsavia.apps.diffusion;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.velsavia.image.ImageUtils;
import com.velsavia.image.PixelDataType;
import com.velsavia.image.ReadableImage;
import com.velsavia.multisliceimage.Analyze.ANZPixFormat;
import com.velsavia.multisliceimage.Analyze.NIFTIImage;
import com.velsavia.multisliceimage.ImageName;
import com.velsavia.platform.ExitStatus;

import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Fits the diffusion tensor to an unweighted image and six diffusion-weighted images of an
 * isotropic medium, as the DiffusionFitter program does past its licence check: the fitted M0 is
 * the unweighted signal, the trace is three times the diffusivity and the FA is zero.
 */
class DiffusionFitterWorkerTest
{
	@Test
	void linearFitOfIsotropicDiffusionGivesItsTraceAndNoAnisotropy(@TempDir Path dir) throws Exception
	{
		final short nCols = 2, nRows = 2, nSlices = 1;
		final float s0 = 1000f;
		final float diffusivity = 0.001f; // mm^2/s
		final float bValue = 1000f;       // s/mm^2
		final float r = (float)(1.0 / Math.sqrt(2.0));
		final float[][] gradients = {
			{0f, 0f, 0f},
			{1f, 0f, 0f}, {0f, 1f, 0f}, {0f, 0f, 1f},
			{r, r, 0f}, {r, 0f, r}, {0f, r, r}
		};
		final ReadableImage[] images = new ReadableImage[gradients.length];
		for (int g = 0; g < gradients.length; g++)
		{
			final boolean weighted = gradients[g][0] != 0f || gradients[g][1] != 0f || gradients[g][2] != 0f;
			final float[] pixels = new float[nCols * nRows * nSlices];
			Arrays.fill(pixels, (float)(s0 * Math.exp(-(weighted ? bValue : 0f) * diffusivity)));
			final NIFTIImage image = new NIFTIImage(nCols, nRows, nSlices, (short)1, ANZPixFormat.getInstance(PixelDataType.FLOAT));
			image.putPix(pixels);
			final String name = dir.resolve("dwi" + g).toString();
			image.write(name);
			image.close();
			images[g] = ImageUtils.getReadableImage(name);
		}

		final String outBase = dir.resolve("dti").toString();
		// The program names its outputs relative to the directory of the first input image.
		final DiffusionFitterWorker worker = new DiffusionFitterWorker(images,
																	   "dti",
																	   gradients.length,
																	   false,                   // contiguous
																	   new GradientSpec(gradients, null, bValue),
																	   false,                   // gradients in image coordinates
																	   false, false, false,     // no gradient sign flips
																	   DiffusionFitType.LINEAR,
																	   (Double)null,            // no threshold
																	   false,                   // no brain finder
																	   (Float)null,
																	   null,                    // no binary mask
																	   null,                    // no mask file
																	   null, null, null,        // no reorientation
																	   null,                    // no frame
																	   false);                  // not verbose
		assertEquals(ExitStatus.NORMAL, worker.doInBackground());

		try (ReadableImage m0 = ImageUtils.getReadableImage(ImageName.addSuffix(outBase, "M0"));
			 ReadableImage trace = ImageUtils.getReadableImage(ImageName.addSuffix(outBase, "Trace"));
			 ReadableImage fa = ImageUtils.getReadableImage(ImageName.addSuffix(outBase, "FA")))
		{
			final float[] m0Pixels = (float[])m0.getPix();
			final float[] tracePixels = (float[])trace.getPix();
			final float[] faPixels = (float[])fa.getPix();
			for (int i = 0; i < m0Pixels.length; i++)
			{
				assertEquals(s0, m0Pixels[i], 1f);
				assertEquals(3f * diffusivity, tracePixels[i], 1e-5f);
				assertEquals(0f, faPixels[i], 0.01f);
			}
		}
	}
}
