package com.velsavia.apps.cest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.velsavia.image.ImageUtils;
import com.velsavia.image.PixelDataType;
import com.velsavia.image.ReadableImage;
import com.velsavia.multisliceimage.Analyze.ANZPixFormat;
import com.velsavia.multisliceimage.Analyze.NIFTIImage;
import com.velsavia.platform.ExitStatus;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Fits water, MT and one CEST Lorentzian to a Z-spectrum as the LorentzianFitter program does past
 * its licence check: the output image for the 3.5 ppm line holds its area, amplitude x FWHM x pi/2.
 */
class LorentzianFitterWorkerTest
{
	@Test
	void fitsTheAreaOfTheCestLineFromAZSpectrum(@TempDir Path dir) throws Exception
	{
		final int nOffsets = 49;
		final float[] offsets = new float[nOffsets];
		final float[] spectra = new float[4 * nOffsets];
		for (int i = 0; i < nOffsets; i++)
		{
			offsets[i] = -6.0f + 0.25f * i;
			final double z = 1.0 - lorentzian(offsets[i], 0.0, 0.8, 1.0)     // water
							 - lorentzian(offsets[i], -1.0, 0.1, 30.0)        // MT
							 - lorentzian(offsets[i], 3.5, 0.1, 1.0);         // CEST at 3.5 ppm
			for (int p = 0; p < 4; p++)
				spectra[i * 4 + p] = (float)(1000.0 * z);
		}
		final ReadableImage z = this.writeImage(dir.resolve("z").toString(), nOffsets, spectra);
		final ReadableImage s0 = this.writeImage(dir.resolve("s0").toString(), 1, new float[] {1000, 1000, 1000, 1000});
		final ReadableImage b0 = this.writeImage(dir.resolve("b0").toString(), 1, new float[] {0, 0, 0, 0});
		// the specification file the program reads with -l: centre, FWHM, amplitude (starting values)
		final Path spec = Files.writeString(dir.resolve("spec.txt"), "3.5 1.0 0.05\n");

		final CESTLorentzianWorker worker = new CESTLorentzianWorker(new ReadableImage[] {z},
																	 1,          // slice locations
																	 true,       // offsets contiguous
																	 offsets,
																	 LorentzianSpec.fromPath(spec.toString(), false),
																	 s0,
																	 b0,
																	 null,       // no threshold
																	 null,       // no mask
																	 (File)null, // no mask ROIs
																	 false);     // not verbose
		assertEquals(ExitStatus.NORMAL, worker.doInBackground(), worker.errorMessage);

		File output = null;
		for (File f : dir.toFile().listFiles())
			if (f.getName().contains("_3.5") && !f.getName().endsWith(".hdr"))
				output = f;
		assertNotNull(output, "no output image for the 3.5 ppm line");
		try (ReadableImage out = ImageUtils.getReadableImage(output))
		{
			for (float area : (float[])out.getPix(true))
				assertEquals(0.1 * 1.0 * Math.PI / 2.0, area, 0.005);
		}
	}

	private static double lorentzian(final double f, final double f0, final double a, final double fwhm)
	{
		final double t = (f - f0) / (fwhm / 2.0);
		return a / (1.0 + t * t);
	}

	private ReadableImage writeImage(final String name, final int nSlices, final float[] pixels) throws Exception
	{
		final NIFTIImage image = new NIFTIImage((short)2, (short)2, (short)nSlices, (short)1,
												ANZPixFormat.getInstance(PixelDataType.FLOAT));
		image.putPix(pixels);
		image.write(name);
		image.close();
		return ImageUtils.getReadableImage(name);
	}
}
