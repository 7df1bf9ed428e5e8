package com.velsavia.jpeg;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.velsavia.dicom.DecodeOptions;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

/**
 * Decodes JPEG data as DICOM files of the compressed transfer syntaxes hold it: a 12-bit lossless
 * JPEG (process 14, first-order prediction, encoded by the test itself following ITU T.81 annex H)
 * must give back every sample exactly, and a DCT-coded grey image must decode as the reference
 * decoder does, to within rounding.
 */
class JpegDecoderTest
{
	@Test
	void losslessTwelveBitImageDecodesExactly() throws Exception
	{
		final int nCols = 7, nRows = 5, precision = 12;
		final short[] pixels = new short[nCols * nRows];
		for (int i = 0; i < pixels.length; i++)
			pixels[i] = (short)((i * 977 + (i % 3) * 1500) % 4096);

		final Object decoded = JpegDecoder.decode(encodeLossless(pixels, nCols, nRows, precision), 1, 16,
												  DecodeOptions.NONE);
		assertArrayEquals(pixels, (short[])decoded);
	}

	@Test
	void baselineGreyImageDecodesLikeTheReferenceDecoder() throws Exception
	{
		final int nCols = 24, nRows = 16;
		final BufferedImage image = new BufferedImage(nCols, nRows, BufferedImage.TYPE_BYTE_GRAY);
		for (int y = 0; y < nRows; y++)
			for (int x = 0; x < nCols; x++)
				image.getRaster().setSample(x, y, 0, (x * 10 + y * 7) % 256);
		final ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		ImageIO.write(image, "jpeg", jpeg);
		final BufferedImage reference = ImageIO.read(new ByteArrayInputStream(jpeg.toByteArray()));

		// more than 8 bits allocated, as for the 12-bit DCT transfer syntax, so the own DCT decoder runs
		final byte[] decoded = (byte[])JpegDecoder.decode(jpeg.toByteArray(), 1, 12, DecodeOptions.NONE);
		assertEquals(nCols * nRows, decoded.length);
		for (int y = 0; y < nRows; y++)
			for (int x = 0; x < nCols; x++)
				assertEquals(reference.getRaster().getSample(x, y, 0), decoded[y * nCols + x] & 0xFF, 2.0);
	}

	private ByteArrayOutputStream out;
	private int bitBuffer, nBits;

	/** Encodes one component with predictor 1 and one Huffman table giving categories 0-12 4-bit codes. */
	private byte[] encodeLossless(final short[] pixels, final int nCols, final int nRows, final int precision)
	{
		this.out = new ByteArrayOutputStream();
		bytes(0xFF, 0xD8);                                                                   // SOI
		bytes(0xFF, 0xC3, 0, 11, precision, nRows >> 8, nRows & 0xFF, nCols >> 8, nCols & 0xFF, 1, 1, 0x11, 0); // SOF3
		bytes(0xFF, 0xC4, 0, 3 + 16 + 13, 0x00, 0, 0, 0, 13, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0); // DHT
		for (int category = 0; category <= 12; category++)
			bytes(category);
		bytes(0xFF, 0xDA, 0, 8, 1, 1, 0x00, 1, 0, 0);                                        // SOS, predictor 1
		for (int r = 0; r < nRows; r++)
			for (int c = 0; c < nCols; c++)
			{
				final int i = r * nCols + c;
				final int prediction = (r == 0 && c == 0) ? 1 << (precision - 1) : c == 0 ? pixels[i - nCols] : pixels[i - 1];
				final int diff = pixels[i] - prediction;
				final int category = diff == 0 ? 0 : 32 - Integer.numberOfLeadingZeros(Math.abs(diff));
				bits(category, 4);      // the code of each category is its value in 4 bits
				bits(diff < 0 ? diff - 1 : diff, category);
			}
		while (this.nBits % 8 != 0)
			bits(1, 1);             // pad the last byte with ones
		bytes(0xFF, 0xD9);                                                                   // EOI
		return this.out.toByteArray();
	}

	private void bits(final int value, final int n)
	{
		for (int b = n - 1; b >= 0; b--)
		{
			this.bitBuffer = (this.bitBuffer << 1) | ((value >> b) & 1);
			if (++this.nBits % 8 == 0)
			{
				final int octet = this.bitBuffer & 0xFF;
				this.out.write(octet);
				if (octet == 0xFF)
					this.out.write(0);  // byte stuffing
			}
		}
	}

	private void bytes(final int... values)
	{
		for (int v : values)
			this.out.write(v);
	}
}
