package com.velsavia.jpeg;

import jj2000.j2k.image.BlkImgDataSrc;
import jj2000.j2k.image.Coord;
import jj2000.j2k.image.DataBlkInt;

/**
 * Extracts the decoded samples of a JPEG 2000 image from the last stage of the JJ2000 decoding
 * chain.
 */
final class PixelExtractor
{
	/**
	 * Private constructor: this class has only static methods.
	 */
	private PixelExtractor()
	{
	}

	/**
	 * Extracts the samples of all tiles and components of a decoded image.
	 * <p>
	 * The samples are level-shifted back to unsigned values and clamped to the nominal range of
	 * each component. They are interleaved by component: component c of pixel p is at
	 * p * numComponents + c.
	 *
	 * @param src the decoded image data source.
	 * @return a byte[] array if no component has more than 8 bits, otherwise a short[] array.
	 */
	static Object extract(final BlkImgDataSrc src)
	{
		final int nComps = src.getNumComps();
		final int width = src.getImgWidth();
		final int height = src.getImgHeight();

		boolean eightBit = true;
		for (int c = 0; c < nComps; c++)
			if (src.getNomRangeBits(c) > 8)
				eightBit = false;

		final byte[] bytes = eightBit ? new byte[width * height * nComps] : null;
		final short[] shorts = eightBit ? null : new short[width * height * nComps];

		final Coord nTiles = src.getNumTiles(null);
		DataBlkInt blk = new DataBlkInt();
		for (int ty = 0; ty < nTiles.y; ty++)
			for (int tx = 0; tx < nTiles.x; tx++)
			{
				src.setTile(tx, ty);
				final int tileIdx = src.getTileIdx();
				for (int c = 0; c < nComps; c++)
				{
					final int tileWidth = src.getTileCompWidth(tileIdx, c);
					final int tileHeight = src.getTileCompHeight(tileIdx, c);
					// position of this tile in the component image
					final int ulx = src.getCompULX(c) - (int)Math.ceil(src.getImgULX() / (double)src.getCompSubsX(c));
					final int uly = src.getCompULY(c) - (int)Math.ceil(src.getImgULY() / (double)src.getCompSubsY(c));
					final int fixedPoint = src.getFixedPoint(c);
					final int nomRangeBits = src.getNomRangeBits(c);
					final int levelShift = 1 << (nomRangeBits - 1);
					final int maxValue = (1 << nomRangeBits) - 1;

					blk.ulx = 0;
					blk.uly = 0;
					blk.w = tileWidth;
					blk.h = tileHeight;
					blk = (DataBlkInt)src.getInternCompData(blk, c);
					final int[] data = blk.getDataInt();
					for (int y = 0; y < tileHeight; y++)
						for (int x = 0; x < tileWidth; x++)
						{
							int value = (data[blk.offset + y * blk.scanw + x] >> fixedPoint) + levelShift;
							if (value < 0)
								value = 0;
							else if (value > maxValue)
								value = maxValue;
							final int index = ((uly + y) * width + (ulx + x)) * nComps + c;
							if (eightBit)
								bytes[index] = (byte)value;
							else
								shorts[index] = (short)value;
						}
				}
			}

		if (eightBit)
			return bytes;
		else
			return shorts;
	}

} // class PixelExtractor
