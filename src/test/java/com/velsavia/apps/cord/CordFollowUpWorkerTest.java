package com.velsavia.apps.cord;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velsavia.image.ImageUtils;
import com.velsavia.image.ReadableImage;
import com.velsavia.platform.ExitStatus;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Measures the change in cord area between two time points, as the CordFU program does past its
 * licence check with -no-refine (refining needs a trained model that the repository lacks): two
 * scans of the same cylinder show no change.
 */
class CordFollowUpWorkerTest
{
	@Test
	void twoScansOfTheSameCordShowNoChange(@TempDir Path dir) throws Exception
	{
		final String first = CordFinder3Test.writeCord(dir, "baseline");
		final String second = CordFinder3Test.writeCord(dir, "followup");
		final PrintStream out = System.out;
		final ByteArrayOutputStream report = new ByteArrayOutputStream();
		try (ReadableImage image1 = ImageUtils.getReadableImage(first);
			 ReadableImage image2 = ImageUtils.getReadableImage(second))
		{
			System.setOut(new PrintStream(report, true));
			// as CordFU's main: 8 mm diameter halved, not hypointense, 24 coefficients, order 8, -no-refine
			final CordFollowUpWorker worker = new CordFollowUpWorker(null, image1, image2, 8.0f / 2.0f, false, 24, 8,
																	 false, false, false, false, false, null, false, false);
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
