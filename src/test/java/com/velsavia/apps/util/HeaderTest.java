/*
 * Writes an all-zero 3 x 2 x 4 image of shorts with MainRunner and runs Header in its own JVM,
 * expecting the normal exit status. The test checks the printed dimensions, pixel size and pixel
 * format.
 */
package com.velsavia.apps.util;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velsavia.platform.ExitStatus;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs "Header image": it prints the image's pixel format, size and pixel size.
 */
class HeaderTest
{
	@Test
	void theHeaderDescribesTheImage(@TempDir Path dir) throws Exception
	{
		final String imageName = MainRunner.writeImage(dir, "image", 3, 2, 4, new short[3 * 2 * 4]);

		final String out = MainRunner.run(dir, Header.class, ExitStatus.NORMAL.getStatus(), imageName);
		assertTrue(out.contains("Image is 3-dimensional: cols=3 rows=2 slices=4"), out);
		// The 2.0 slice size comes from the spacing that MainRunner.writeImage sets.
		assertTrue(out.contains("Pixel size is: 1.0x1.0x2.0"), out);
		assertTrue(out.contains("Presented pixel format is Signed Short (16-bit)"), out);
	}
}
