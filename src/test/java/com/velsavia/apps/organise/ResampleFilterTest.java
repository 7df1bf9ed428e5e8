package com.velsavia.apps.organise;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velsavia.filter.FilterSelection;
import com.velsavia.filter.SpatialFilter;
import com.velsavia.image.ImageUtils;
import com.velsavia.image.InterpolationType;
import com.velsavia.image.PixelDataType;
import com.velsavia.image.ReadableImage;
import com.velsavia.image.SubSampleType;
import com.velsavia.multisliceimage.Analyze.ANZPixFormat;
import com.velsavia.multisliceimage.Analyze.NIFTIImage;
import com.velsavia.platform.ExitStatus;

import java.nio.file.Path;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * "Resample -F name [filter options] in out" past its licence check: the filter is found by its
 * option name among FilterSelection's known classes and made by its static newInstance(CommandLine,
 * ReadableImage), as Resample.parseArguments does, then applied by the worker to a 5x5 spike.
 */
class ResampleFilterTest
{
	private static float[] resampleWithFilter(Path dir, String... filterArgs) throws Exception
	{
		return resampleWithFilter(dir, false, filterArgs);
	}

	/** As above; verbose as "Resample -v" passes it to the worker. */
	private static float[] resampleWithFilter(Path dir, boolean verbose, String... filterArgs) throws Exception
	{
		final float[] pix = new float[25];
		pix[12] = 100.0f;
		final NIFTIImage image = new NIFTIImage((short)5, (short)5, (short)1, (short)1, ANZPixFormat.getInstance(PixelDataType.FLOAT));
		image.putPix(pix, true);
		image.setPixelSpacing(new Float[] {1.0f, 1.0f, 1.0f});
		final String inName = dir.resolve("in").toString();
		image.write(inName);
		image.close();
		final ReadableImage in = ImageUtils.getReadableImage(inName);

		// Resample's option set: the filter selection plus every known filter's options.
		final Options options = new Options();
		options.addOption(FilterSelection.FILTER_SELECTION_OPTION);
		for (Class<?> c : FilterSelection.getKnownClasses())
			for (Object o : ((Options)c.getMethod("getOptions").invoke(null)).getOptions())
				options.addOption((Option)o);
		final CommandLine line = new GnuParser().parse(options, filterArgs);
		SpatialFilter filter = null;
		for (Class<?> c : FilterSelection.getKnownClasses())
			if (((String)c.getMethod("getOptionName").invoke(null)).equalsIgnoreCase(line.getOptionValue("F")))
				filter = (SpatialFilter)c.getMethod("newInstance", CommandLine.class, ReadableImage.class).invoke(null, line, in);

		final String outName = dir.resolve("out").toString();
		final ResampleWorker worker = new ResampleWorker(in, outName, null, filter, null, null, null, null,
														 false, false, false, null, null, null,
														 InterpolationType.LINEAR, SubSampleType.BY_AVERAGING, verbose);
		assertEquals(ExitStatus.NORMAL, worker.doInBackground());
		try (ReadableImage out = ImageUtils.getReadableImage(outName))
		{
			return (float[])out.getPix(true);
		}
	}

	@Test
	void medianRemovesSpike(@TempDir Path dir) throws Exception
	{
		for (float v : resampleWithFilter(dir, "-F", "median", "-K", "3"))
			assertEquals(0.0f, v);
	}

	/** "Resample -v": the 25 voxels are fewer than the 30 progress dots. */
	@Test
	void verboseMedianRemovesSpike(@TempDir Path dir) throws Exception
	{
		for (float v : resampleWithFilter(dir, true, "-F", "median", "-K", "3"))
			assertEquals(0.0f, v);
	}

	@Test
	void gaussianSpreadsSpikeSymmetrically(@TempDir Path dir) throws Exception
	{
		final float[] out = resampleWithFilter(dir, "-F", "Gaussian", "-W", "2,2");
		assertTrue(out[12] < 100.0f && out[12] > out[13] && out[13] > 0.0f);
		assertEquals(out[13], out[11], 1e-4f);
		assertEquals(out[13], out[7], 1e-4f);
		assertEquals(out[13], out[17], 1e-4f);
		float sum = 0.0f;
		for (float v : out)
			sum += v;
		assertEquals(100.0f, sum, 1.0f);
	}
}
