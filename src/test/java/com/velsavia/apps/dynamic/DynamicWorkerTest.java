package com.velsavia.apps.dynamic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velsavia.dynamic.GLM;
import com.velsavia.dynamic.IntensitySelector;
import com.velsavia.image.ImageUtils;
import com.velsavia.image.PixelDataType;
import com.velsavia.image.ReadableImage;
import com.velsavia.multisliceimage.Analyze.ANZPixFormat;
import com.velsavia.multisliceimage.Analyze.NIFTIImage;
import com.velsavia.multisliceimage.ImageName;
import com.velsavia.multisliceimage.roi.StatsType;
import com.velsavia.platform.ExitStatus;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the intensity selection model over a time-series, as the Dynamic program does past its
 * licence check: the mean image holds the mean of each pixel's time-series.
 */
class DynamicWorkerTest
{
	@Test
	void meanIntensityOfATimeSeriesIsWritten(@TempDir Path dir) throws Exception
	{
		final short nCols = 3, nRows = 2, nTimes = 5;
		// one slice location, one time point per slice: 10, 20, 30, 40, 50
		final float[] pixels = new float[nCols * nRows * nTimes];
		for (int t = 0; t < nTimes; t++)
			Arrays.fill(pixels, t * nCols * nRows, (t + 1) * nCols * nRows, 10f * (t + 1));
		final NIFTIImage image = new NIFTIImage(nCols, nRows, nTimes, (short)1, ANZPixFormat.getInstance(PixelDataType.FLOAT));
		image.putPix(pixels);
		final String inName = dir.resolve("series").toString();
		image.write(inName);
		image.close();

		final String outBase = dir.resolve("dyn").toString();
		final DynamicWorker worker = new DynamicWorker("Dynamic",
													   new ReadableImage[] {ImageUtils.getReadableImage(inName)},
													   outBase,
													   true,                 // all time points of a slice together
													   nTimes,
													   1.0f,                 // time between images
													   0,                    // steady states
													   new IntensitySelector(1.0f, StatsType.MEAN, 0),
													   1.0,                  // intensity threshold: every pixel is above it
													   false,                // brain finder
													   (Float)null,
													   null,                 // binary mask
													   null,                 // mask file
													   false,                // registration
													   0.0f,                 // no spatial filter
													   false,                // residuals
													   false);               // verbose
		assertEquals(ExitStatus.NORMAL, worker.doInBackground());

		try (ReadableImage mean = ImageUtils.getReadableImage(ImageName.addSuffix(outBase, "mean")))
		{
			final Object meanPixels = mean.getPix();
			final float[] values = (float[])mean.getPresentationPixelDataType().coerce(meanPixels, PixelDataType.FLOAT, true);
			assertEquals(nCols * nRows, values.length);
			for (float value : values)
				assertEquals(30f, value, 0.01f);
		}
	}

	@Test
	void glmTStatisticIsForTheCorrelateThatAsksForIt(@TempDir Path dir) throws Exception
	{
		// correlate A (blocks of 1 scan) asks for no T statistic; B (blocks of 4 scans) asks for one and drives the signal
		for (float value : this.glmTOfB(dir, "", "<Correlate><Name>A</Name><RepeatingBlock RestDuration=\"1\" StimulusDuration=\"1\"/>"
			+ "</Correlate><Correlate><Name>B</Name><T-stats/><RepeatingBlock RestDuration=\"4\" StimulusDuration=\"4\"/></Correlate>"))
			assertTrue(Math.abs(value) > 10f, "T for B: " + value);
	}

	@Test
	void glmFitsWithAnHRFWhoseOnsetIsInsideItsKernel(@TempDir Path dir) throws Exception
	{
		// the HRF starts 10 s into its 16 s kernel: sampled each 1 s scan, its last 6 samples are past the onset.
		// The delayed response does not fit the signal, but the model is fitted.
		for (float value : this.glmTOfB(dir, "<HRF ResponseDelay=\"6\" UndershootDelay=\"16\" ResponseDispersion=\"1\" UndershootDispersion=\"1\""
			+ " ResponseUndershootRatio=\"6\" onsetSeconds=\"10\" kernelLengthSeconds=\"16\"/>",
			"<Correlate><Name>B</Name><T-stats/><RepeatingBlock RestDuration=\"4\" StimulusDuration=\"4\"/></Correlate>"))
			assertFalse(Float.isNaN(value), "T for B: " + value);
	}

	/**
	 * Fits the GLM of a spec, with the given HRF element (or none) and correlates, to a 16-scan series, and gives the T
	 * image of correlate B.
	 */
	private float[] glmTOfB(final Path dir, final String hrf, final String correlates) throws Exception
	{
		final short nCols = 3, nRows = 2, nTimes = 16;
		final float[] pixels = new float[nCols * nRows * nTimes];
		for (int t = 0; t < nTimes; t++)
			Arrays.fill(pixels, t * nCols * nRows, (t + 1) * nCols * nRows, 100f + 10f * ((t / 4) % 2) + 0.5f * (t % 3));
		final NIFTIImage image = new NIFTIImage(nCols, nRows, nTimes, (short)1, ANZPixFormat.getInstance(PixelDataType.FLOAT));
		image.putPix(pixels);
		final String inName = dir.resolve("series").toString();
		image.write(inName);
		image.close();
		final Path spec = Files.writeString(dir.resolve("spec.xml"), "<?xml version=\"1.0\" standalone=\"yes\"?><!DOCTYPE GLMSpec ["
			+ "<!ELEMENT GLMSpec (HRF?, Correlates, Confounds)><!ATTLIST GLMSpec TUnits (time | scan) #REQUIRED><!ELEMENT HRF EMPTY>"
			+ "<!ATTLIST HRF ResponseDelay CDATA #REQUIRED UndershootDelay CDATA #REQUIRED ResponseDispersion CDATA #REQUIRED UndershootDispersion"
			+ " CDATA #REQUIRED ResponseUndershootRatio CDATA #REQUIRED onsetSeconds CDATA #REQUIRED kernelLengthSeconds CDATA #REQUIRED>"
			+ "<!ELEMENT Correlates (Correlate*)><!ELEMENT Correlate (Name, T-stats?, RepeatingBlock)><!ELEMENT Name (#PCDATA)>"
			+ "<!ELEMENT T-stats EMPTY><!ELEMENT RepeatingBlock EMPTY><!ATTLIST RepeatingBlock RestDuration CDATA #REQUIRED"
			+ " StimulusDuration CDATA #REQUIRED><!ELEMENT Confounds EMPTY><!ATTLIST Confounds NCycles CDATA #REQUIRED>]>"
			+ "<GLMSpec TUnits=\"scan\">" + hrf + "<Correlates>" + correlates + "</Correlates><Confounds NCycles=\"0\"/></GLMSpec>");
		final Options options = new Options();
		for (Option option : GLM.getModelOptions())
			options.addOption(option);
		final GLM glm = new GLM(new GnuParser().parse(options, new String[] {"-S", spec.toString()}), nTimes, 1.0f, 0, nCols, nRows, 1);

		final String outBase = dir.resolve("glm").toString();
		assertEquals(ExitStatus.NORMAL, new DynamicWorker("Dynamic", new ReadableImage[] {ImageUtils.getReadableImage(inName)}, outBase,
			true, nTimes, 1.0f, 0, glm, 1.0, false, (Float)null, null, null, false, 0.0f, false, false).doInBackground());
		try (ReadableImage tImage = ImageUtils.getReadableImage(ImageName.addSuffix(outBase, "B-T")))
		{
			return (float[])tImage.getPresentationPixelDataType().coerce(tImage.getPix(), PixelDataType.FLOAT, true);
		}
	}
}
