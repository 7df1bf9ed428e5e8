package com.velsavia.apps.brainatrophy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The region statistics file that RegionTrain writes and BrainAtrophy reads, as the RegionStats
 * program checks it (its main writes and reads back two regions): each region comes back in order
 * with the same normal-tissue statistics, and a file holding anything else is refused.
 */
class RegionStatsTest
{
	@Test
	void regionsWrittenAreReadBackInOrderWithTheirStatistics(@TempDir Path dir) throws Exception
	{
		final RegionStats first = new RegionStats("Area 1"), second = new RegionStats("Area 2");
		// normal tissue at the training mean (z = 0) and two SD above it, equally weighted
		first.addStats(100.0f, 1.0f, 0.0f, 100.0f, 10.0f, 150.0f, 10.0f);
		first.addStats(120.0f, 1.0f, 0.0f, 100.0f, 10.0f, 150.0f, 10.0f);
		second.addStats(80.0f, 2.0f, 0.5f, 100.0f, 10.0f, 150.0f, 10.0f);

		final String written = RegionStats.write(dir.resolve("stats").toString(), new RegionStats[] {first, second});
		assertEquals(dir.resolve("stats.ser").toString(), written);
		final RegionStats[] read = RegionStats.read(written);

		assertEquals(2, read.length);
		assertEquals("Area 1", read[0].getName());
		assertEquals("Area 2", read[1].getName());
		// the mean of the two bins' lower edges, at -0.03 and 1.91 SD
		assertEquals(first.getNormalMean(100.0f, 10.0f), read[0].getNormalMean(100.0f, 10.0f));
		assertEquals(109.4, read[0].getNormalMean(100.0f, 10.0f), 0.5);
		assertEquals(first.getNormalSD(100.0f, 10.0f), read[0].getNormalSD(100.0f, 10.0f));
		assertEquals(false, read[1].hasNoLesions());
	}

	@Test
	void theLesionThresholdLiesWhereLesionBecomesLikelierThanNormalTissue()
	{
		// a region that is 1% lesion, lesion lying the default 2 SD above normal tissue: with a
		// diagnostic probability of 0.5 the lesion/normal ratio first reaches it at the bin edge
		// 1.91 SD above the normal mean, not at the top of the range
		final RegionStats region = new RegionStats("Area 1");
		region.addStats(100.0f, 99.0f, 0.0f, 100.0f, 10.0f, 120.0f, 10.0f);
		region.addStats(120.0f, 1.0f, 1.0f, 100.0f, 10.0f, 120.0f, 10.0f);
		assertEquals(119.1, region.getThreshold(100.0f, 10.0f, 100.0f, 10.0f, 0.0f, 0.5f), 0.5);
	}

	@Test
	void aFileHoldingOtherObjectsIsRefused(@TempDir Path dir) throws Exception
	{
		final String name = dir.resolve("other.ser").toString();
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(name)))
		{
			out.writeObject(new java.util.Date());
		}
		assertThrows(IOException.class, () -> RegionStats.read(name));
	}
}
