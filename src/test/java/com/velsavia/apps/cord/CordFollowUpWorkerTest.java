package com.velsavia.apps.cord;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velsavia.apps.CommandLineParsing;
import com.velsavia.image.ImageUtils;
import com.velsavia.image.ReadableImage;
import com.velsavia.platform.ExitStatus;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Measures the change in cord area between two time points, as the CordFU program does past its
 * licence check by default (it searches for the cord with the trained model that the build packs as
 * a *cord.jar on the test class path): two scans of the same cord, with markers on its centre, show
 * the cord's area and no change.
 */
class CordFollowUpWorkerTest
{
	static final short n = 16, nSlices = 5;
	static final double centre = 8.0, radius = 4.0;                     // pixels of 1 mm

	/**
	 * Writes a bright cylinder with a 2 mm edge, centred on the image, with some noise (the program
	 * filters by the noise it measures around the cord) and, far from the cord, a background that
	 * differs from slice to slice (anatomy that fixes the registration along the cord), and markers on
	 * its centre on every slice.
	 */
	static String writeCord(final Path dir) throws Exception
	{
		final Random noise = new Random(1);
		final short[] pix = new short[n * n * nSlices];
		for (int s = 0, i = 0; s < nSlices; s++)
			for (int r = 0; r < n; r++)
				for (int c = 0; c < n; c++, i++)
				{
					final double d = Math.hypot(c + 0.5 - centre, r + 0.5 - centre);
					pix[i] = (short)Math.round(300 + 700 * Math.min(1.0, Math.max(0.0, (radius + 1.0 - d) / 2.0)) +
											   (d > radius + 3.0 ? 150 * ((s * 7) % 5) / 4.0 : 0.0) + 5 * noise.nextGaussian());
				}
		return CordSvmRefineTest.writeCord(dir, n, nSlices, pix, centre, centre);
	}

	@Test
	void twoScansOfTheSameCordShowNoChange(@TempDir Path dir) throws Exception
	{
		final String first = writeCord(Files.createDirectory(dir.resolve("baseline")));
		final String second = writeCord(Files.createDirectory(dir.resolve("followup")));
		final PrintStream out = System.out;
		final ByteArrayOutputStream report = new ByteArrayOutputStream();
		try (ReadableImage image1 = ImageUtils.getReadableImage(first);
			 ReadableImage image2 = ImageUtils.getReadableImage(second))
		{
			System.setOut(new PrintStream(report, true));
			// as CordFU's main: 8 mm diameter halved, not hypointense, 24 coefficients, order 8, searching
			final CordFollowUpWorker worker = new CordFollowUpWorker(null, image1, image2, 8.0f / 2.0f, false, 24, 8,
																	 true, false, false, false, false, null, false, false);
			assertEquals(ExitStatus.NORMAL, worker.doInBackground(), worker.errorMessage);
		}
		finally
		{
			System.setOut(out);
		}
		final Matcher change = Pattern.compile("Cord volume change=(\\S+)%").matcher(report.toString());
		assertTrue(change.find(), report.toString());
		assertEquals(0.0, Double.parseDouble(change.group(1)), 1.0);
		// the cylinder's area, 16 pi = 50.27 sq. mm (its 2 mm edge on 1 mm pixels gives a few percent less)
		final Matcher area = Pattern.compile("Mean cord area at time-point 1=(\\S+) sq. mm").matcher(report.toString());
		assertTrue(area.find(), report.toString());
		assertEquals(16.0 * Math.PI, Double.parseDouble(area.group(1)), 3.0);
	}

	/** CordFU's -w option takes a bare file name, which is written in the folder the program runs in. */
	@Test
	void aTransformsFileNamedWithoutAFolderIsAccepted(@TempDir Path dir) throws Exception
	{
		final CommandLineParsing.Ended parsed = CommandLineParsing.run(dir, CordFU.class, "parseArgs",
			"-w", "cordfu-transforms.xml", "baseline.nii", "followup.nii");
		assertEquals(ExitStatus.NORMAL.getStatus(), parsed.status(), parsed.printed());
	}
}
