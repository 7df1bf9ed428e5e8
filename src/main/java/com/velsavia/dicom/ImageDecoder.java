package com.velsavia.dicom;

import java.io.UnsupportedEncodingException;

/**
 * Decodes DICOM RLE Lossless compressed pixel data (DICOM PS3.5, Annex G).
 * <p>
 * The compressed data start with a 64-byte header: the number of segments, then the offset of
 * each segment, as little-endian unsigned 32-bit integers. Each segment holds one byte plane,
 * compressed with the PackBits scheme: the most significant bytes of every sample first, and for
 * colour images the planes of red, green and blue in turn.
 * </p>
 *
 */
class ImageDecoder
{
	/**
	 * Decodes one RLE-compressed frame.
	 *
	 * @param bytes           the compressed data of the frame.
	 * @param cols            number of columns.
	 * @param rows            number of rows.
	 * @param bitsStored      bits stored per sample; more than 8 gives 16-bit samples.
	 * @param samplesPerPixel 1 for monochrome images, 3 for colour.
	 * @return the decoded pixels: a byte[] for 8-bit samples (colour samples interlaced), or a
	 *         short[] for 16-bit samples.
	 * @throws UnsupportedEncodingException if the data are not valid RLE data.
	 */
	static Object decode(final byte[] bytes,
						 final int cols,
						 final int rows,
						 final int bitsStored,
						 final int samplesPerPixel)
			throws UnsupportedEncodingException
	{
		if (bytes.length < 64)
			throw new UnsupportedEncodingException("RLE data too short for its header");
		final int nSegments = readInt(bytes, 0);
		final int bytesPerSample = bitsStored > 8 ? 2 : 1;
		if (nSegments != bytesPerSample * samplesPerPixel || nSegments > 15)
			throw new UnsupportedEncodingException("RLE data has " + nSegments + " segments; expected " +
												   bytesPerSample * samplesPerPixel);
		final int nPixels = cols * rows;
		final byte[][] planes = new byte[nSegments][];
		for (int s = 0; s < nSegments; s++)
		{
			final int start = readInt(bytes, 4 + 4 * s);
			final int end = s + 1 < nSegments ? readInt(bytes, 8 + 4 * s) : bytes.length;
			if (start < 64 || start > end || end > bytes.length)
				throw new UnsupportedEncodingException("invalid RLE segment offset " + start);
			planes[s] = unpack(bytes, start, end, nPixels);
		}

		if (bytesPerSample == 1)
		{
			final byte[] result = new byte[nPixels * samplesPerPixel];
			for (int p = 0; p < nPixels; p++)
				for (int c = 0; c < samplesPerPixel; c++)
					result[p * samplesPerPixel + c] = planes[c][p];
			return result;
		}
		else
		{
			final short[] result = new short[nPixels * samplesPerPixel];
			for (int p = 0; p < nPixels; p++)
				for (int c = 0; c < samplesPerPixel; c++)
					result[p * samplesPerPixel + c] =
							(short)(((planes[2 * c][p] & 0xff) << 8) | (planes[2 * c + 1][p] & 0xff));
			return result;
		}
	}

	/**
	 * Unpacks one PackBits segment into a byte plane.
	 */
	private static byte[] unpack(final byte[] bytes, int pos, final int end, final int nBytes)
	{
		final byte[] plane = new byte[nBytes];
		int out = 0;
		while (pos < end && out < nBytes)
		{
			final int n = bytes[pos++];
			if (n >= 0)
			{
				// copy the next n + 1 bytes literally
				for (int i = 0; i <= n && pos < end && out < nBytes; i++)
					plane[out++] = bytes[pos++];
			}
			else if (n != -128)
			{
				// repeat the next byte -n + 1 times
				if (pos >= end)
					break;
				final byte value = bytes[pos++];
				for (int i = 0; i < 1 - n && out < nBytes; i++)
					plane[out++] = value;
			}
			// -128 is a no-op
		}
		return plane;
	}

	/**
	 * Reads a little-endian 32-bit integer.
	 */
	private static int readInt(final byte[] bytes, final int offset)
	{
		return (bytes[offset] & 0xff) | ((bytes[offset + 1] & 0xff) << 8) |
			   ((bytes[offset + 2] & 0xff) << 16) | ((bytes[offset + 3] & 0xff) << 24);
	}
} // class ImageDecoder
