package com.velsavia.apps.organise;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.velsavia.image.ImageUtils;
import com.velsavia.image.PixelDataType;
import com.velsavia.image.ReadableImage;
import com.velsavia.multisliceimage.Analyze.ANZPixFormat;
import com.velsavia.multisliceimage.Analyze.NIFTIImage;
import com.velsavia.platform.ExitStatus;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Splits a 2x2 mosaic of 2x2 tiles into a 3-D image of four slices, as the DeMosaic program does
 * past its licence check: the tiles become the slices, row by row.
 */
class DeMosaicWorkerTest
{
	@Test
	void aMosaicIsSplitIntoOneSlicePerTile(@TempDir Path dir) throws Exception
	{
		// tile t holds the value t + 1 in each of its four pixels
		final short[] mosaic = {
			1, 1, 2, 2,
			1, 1, 2, 2,
			3, 3, 4, 4,
			3, 3, 4, 4
		};
		final NIFTIImage image = new NIFTIImage((short)4, (short)4, (short)1, (short)1, ANZPixFormat.getInstance(PixelDataType.SHORT));
		image.putPix(mosaic, true);
		final String inName = dir.resolve("mosaic").toString();
		image.write(inName);
		image.close();

		final String outName = dir.resolve("tiles").toString();
		final DeMosaicWorker worker = new DeMosaicWorker(new ReadableImage[] {ImageUtils.getReadableImage(inName)},
														 outName,
														 ImageDimension.THREE_D,
														 MosaicLayout.create(2, 2, null),
														 null,
														 false);
		assertEquals(ExitStatus.NORMAL, worker.doInBackground());

		try (ReadableImage tiles = ImageUtils.getReadableImage(outName))
		{
			assertEquals(4, tiles.getTotalNSlices());
			assertArrayEquals(new short[] {1, 1, 1, 1, 2, 2, 2, 2, 3, 3, 3, 3, 4, 4, 4, 4}, (short[])tiles.getPix(true));
		}
	}
}
