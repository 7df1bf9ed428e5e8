package com.velsavia.dicom.genesis;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * The compression of the pixel data of a GE Genesis image.
 *
 */
enum Compression
{
	NONE(0, "none"),
	RECTANGULAR(1, "rectangular"),
	PACKED(2, "packed"),
	COMPRESSED(3, "compressed"),
	COMPRESSED_PACKED(4, "compressed and packed"),
	UNKNOWN(-1, "unknown");

	/**
	 * The code of the compression in the file.
	 */
	private final int code;

	/**
	 * The name of the compression.
	 */
	private final String label;

	private Compression(final int code, final String label)
	{
		this.code = code;
		this.label = label;
	}

	/**
	 * Gets the compression from its code in the file.
	 *
	 * @param code the code.
	 * @return the compression; UNKNOWN if the code is not known.
	 */
	static Compression fromCode(final int code)
	{
		for (Compression compression : values())
			if (compression.code == code)
				return compression;
		return UNKNOWN;
	}

	/**
	 * Reads the pixels of an image, from the current position of the file.
	 * <p>
	 * Uncompressed pixels are big-endian 16-bit values. Compressed pixels are differences from
	 * the previous pixel: a byte 0xxxxxxx holds a 7-bit difference, a byte pair 10xxxxxx xxxxxxxx
	 * a 14-bit difference, and a byte 11xxxxxx is followed by a whole 16-bit value.
	 * </p>
	 *
	 * @param file    the file, positioned at the start of the pixel data.
	 * @param columns number of columns.
	 * @param rows    number of rows.
	 * @return the pixels.
	 * @throws ImageReadException if the pixels cannot be read.
	 */
	short[] readPixels(final RandomAccessFile file, final int columns, final int rows)
			throws ImageReadException
	{
		final int nPixels = columns * rows;
		final short[] pixels = new short[nPixels];
		try
		{
			switch (this)
			{
				case NONE:
				case RECTANGULAR:
				{
					final byte[] bytes = new byte[2 * nPixels];
					file.readFully(bytes);
					for (int i = 0; i < nPixels; i++)
						pixels[i] = (short)(((bytes[2 * i] & 0xff) << 8) | (bytes[2 * i + 1] & 0xff));
					break;
				}
				case COMPRESSED:
				{
					int value = 0;
					for (int i = 0; i < nPixels; i++)
					{
						final int b = file.readUnsignedByte();
						if ((b & 0x80) == 0)
							value += (b & 0x40) != 0 ? b - 0x80 : b; // 7-bit signed difference
						else if ((b & 0x40) == 0)
						{
							int difference = ((b & 0x3f) << 8) | file.readUnsignedByte();
							if ((difference & 0x2000) != 0)
								difference -= 0x4000; // 14-bit signed difference
							value += difference;
						}
						else
							value = file.readUnsignedShort();
						pixels[i] = (short)value;
					}
					break;
				}
				default:
					throw new ImageReadException("reading " + this.label + " Genesis pixel data is not supported");
			}
		}
		catch (IOException e)
		{
			throw new ImageReadException("error reading pixel data: " + e.getMessage());
		}
		return pixels;
	}

	@Override
	public String toString()
	{
		return this.label;
	}
} // enum Compression
