package com.velsavia.apps.picture.pnm;

import com.velsavia.apps.picture.DecodedPicture;
import com.velsavia.apps.picture.PictureDecoder;
import com.velsavia.apps.picture.PictureException;
import com.velsavia.apps.picture.PictureFormat;
import com.velsavia.apps.picture.io.source.PictureSource;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * A decoder for the portable anymap pictures: bitmaps (P1, P4), graymaps (P2, P5) and pixmaps
 * (P3, P6), in their plain (text) and raw (binary) forms. Grey and bit maps decode to grey images,
 * pixmaps to RGB images; samples are scaled from the picture's maximum value to 0..255.
 */
public class PnmDecoder extends PictureDecoder
{
	/**
	 * The header of a picture, and the stream positioned at its first sample.
	 */
	private static final class Header
	{
		int kind; // 1 to 6, from the magic number
		int width;
		int height;
		int maxValue;
		InputStream in;
	}

	@Override
	public DecodedPicture decode(final PictureSource source)
		throws PictureException, IOException
	{
		try (InputStream stream = new BufferedInputStream(source.getInputStream(0)))
		{
			final Header h = readHeader(stream);
			final boolean colour = h.kind == 3 || h.kind == 6;
			final BufferedImage image = new BufferedImage(h.width, h.height,
				colour ? BufferedImage.TYPE_INT_RGB : BufferedImage.TYPE_BYTE_GRAY);
			final int[] rowBits = (h.kind == 4) ? new int[(h.width + 7) / 8] : null;
			for (int y = 0; y < h.height; y++)
			{
				if (rowBits != null)
					for (int i = 0; i < rowBits.length; i++)
						rowBits[i] = readByte(h.in);
				for (int x = 0; x < h.width; x++)
				{
					if (h.kind == 1 || h.kind == 4)
					{
						final int bit = (h.kind == 1) ? readBit(h.in) : (rowBits[x / 8] >> (7 - x % 8)) & 1;
						image.getRaster().setSample(x, y, 0, (bit == 1) ? 0 : 255); // 1 is black
					}
					else if (!colour)
						image.getRaster().setSample(x, y, 0, scale(readSample(h), h.maxValue));
					else
					{
						final int r = scale(readSample(h), h.maxValue);
						final int g = scale(readSample(h), h.maxValue);
						final int b = scale(readSample(h), h.maxValue);
						image.setRGB(x, y, (r << 16) | (g << 8) | b);
					}
				}
			}
			final PictureFormat format = (h.kind == 1 || h.kind == 4) ? PictureFormat.PBM
				: colour ? PictureFormat.PPM : PictureFormat.PGM;
			return new DecodedPicture(image, format, 0, 0);
		}
	}

	@Override
	public BufferedImage decodeImage(final PictureSource source)
		throws PictureException, IOException
	{
		return this.decode(source).getImage();
	}

	@Override
	public Dimension readDimension(final PictureSource source)
		throws PictureException, IOException
	{
		try (InputStream stream = new BufferedInputStream(source.getInputStream(0)))
		{
			final Header h = readHeader(stream);
			return new Dimension(h.width, h.height);
		}
	}

	private static Header readHeader(final InputStream in)
		throws PictureException, IOException
	{
		final Header h = new Header();
		if (in.read() != 'P')
			throw new PictureException("not a portable anymap");
		h.kind = in.read() - '0';
		if (h.kind < 1 || h.kind > 6)
			throw new PictureException("not a portable anymap");
		h.width = readInt(in);
		h.height = readInt(in);
		h.maxValue = (h.kind == 1 || h.kind == 4) ? 1 : readInt(in);
		if (h.width <= 0 || h.height <= 0 || h.maxValue <= 0 || h.maxValue > 65535)
			throw new PictureException("invalid portable anymap header");
		h.in = in;
		return h;
	}

	/**
	 * Reads one sample: a decimal number in the plain forms, one or two bytes in the raw forms.
	 */
	private static int readSample(final Header h)
		throws PictureException, IOException
	{
		if (h.kind <= 3)
			return readInt(h.in);
		if (h.maxValue < 256)
			return readByte(h.in);
		return (readByte(h.in) << 8) | readByte(h.in);
	}

	/**
	 * Reads one bit of a plain bitmap, in which the bits need not be separated.
	 */
	private static int readBit(final InputStream in)
		throws PictureException, IOException
	{
		int c = skipSpace(in);
		if (c != '0' && c != '1')
			throw new PictureException("invalid bit in portable bitmap");
		return c - '0';
	}

	/**
	 * Skips white space and comments.
	 *
	 * @return the first byte after them.
	 */
	private static int skipSpace(final InputStream in)
		throws IOException
	{
		int c = readByte(in);
		while (Character.isWhitespace(c) || c == '#')
		{
			if (c == '#')
				while (c != '\n' && c != '\r')
					c = readByte(in);
			c = readByte(in);
		}
		return c;
	}

	private static int scale(final int sample, final int maxValue)
	{
		return Math.min(255, (sample * 255 + maxValue / 2) / maxValue);
	}

	private static int readByte(final InputStream in)
		throws IOException
	{
		final int b = in.read();
		if (b < 0)
			throw new EOFException("portable anymap data ends early");
		return b;
	}

	/**
	 * Reads a decimal number, skipping white space and comments; for a raw picture's header, the
	 * single white-space byte after the last field ends it.
	 */
	private static int readInt(final InputStream in)
		throws PictureException, IOException
	{
		int c = skipSpace(in);
		if (c < '0' || c > '9')
			throw new PictureException("invalid number in portable anymap");
		int value = 0;
		while (c >= '0' && c <= '9')
		{
			value = value * 10 + (c - '0');
			c = in.read();
		}
		return value;
	}
}
