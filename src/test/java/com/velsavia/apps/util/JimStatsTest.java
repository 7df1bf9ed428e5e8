package com.velsavia.apps.util;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velsavia.platform.ExitStatus;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs "JimStats -R -m -V image" on an image whose eight voxels hold 0 to 7.
 */
class JimStatsTest
{
	@Test
	void statisticsOfTheVoxelIntensities(@TempDir Path dir) throws Exception
	{
		final String imageName = MainRunner.writeImage(dir, "image", 2, 2, 2, new short[] {0, 1, 2, 3, 4, 5, 6, 7});

		final String out = MainRunner.run(dir, JimStats.class, ExitStatus.NORMAL.getStatus(), "-R", "-m", "-V", imageName);
		assertTrue(out.contains("Intensity min=0.0 max=7.0"), out);
		assertTrue(out.contains("Mean intensity=3.5"), out);
		// seven non-zero voxels of 1 x 1 x 2 mm
		assertTrue(out.contains("Number of non-zero voxels=7 volume=14.0"), out);
	}
}
