package com.velsavia.apps.cord;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velsavia.image.ImageUtils;
import com.velsavia.image.ReadableImage;
import com.velsavia.platform.ExitStatus;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Measures the change in cord area between two time points, as the CordFU program does past its
 * licence check by default (it refines the markers with the trained model that the build packs as a
 * *cord.jar on the test class path): two scans of the same cylinder, with markers off its centre,
 * show no change.
 */
class CordFollowUpWorkerTest
{
	@Test
	void twoScansOfTheSameCordShowNoChange(@TempDir Path dir) throws Exception
	{
		final double off = CordSvmRefineTest.centre + 2.0;
		final String first = CordSvmRefineTest.writeCord(Files.createDirectory(dir.resolve("baseline")), off, off);
		final String second = CordSvmRefineTest.writeCord(Files.createDirectory(dir.resolve("followup")), off, off);
		final PrintStream out = System.out;
		final ByteArrayOutputStream report = new ByteArrayOutputStream();
		try (ReadableImage image1 = ImageUtils.getReadableImage(first);
			 ReadableImage image2 = ImageUtils.getReadableImage(second))
		{
			System.setOut(new PrintStream(report, true));
			// as CordFU's main: 8 mm diameter halved, not hypointense, 24 coefficients, order 8, refining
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
	}
}
