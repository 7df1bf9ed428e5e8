/*
 * Each test builds compressed data itself, passes it to JpegDecoder.decode with a frame count, a
 * bit depth and DecodeOptions.NONE, and compares the samples with the source or with what ImageIO
 * decodes. Lossless JPEG is written bit by bit by encodeLossless through bits and bytes, which
 * share the out stream and the bitBuffer and nBits fields. JPEG 2000 frames go through a PGX file
 * in the temporary folder and JJ2000's encoder. readDicom wraps fragments in an explicit-VR
 * little-endian DICOM file and opens it with ImageUtils.getReadableImage.
 */
package com.velsavia.jpeg;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.velsavia.dicom.DecodeOptions;
import com.velsavia.image.ImageUtils;
import com.velsavia.image.ReadableImage;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.stream.IntStream;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageOutputStream;

import jj2000.j2k.encoder.Encoder;
import jj2000.j2k.util.ParameterList;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Node;

/**
 * Decodes JPEG data as DICOM files of the compressed transfer syntaxes hold it: a 12-bit lossless
 * JPEG (process 14, first-order prediction, encoded by the test itself following ITU T.81 annex H)
 * must give back every sample exactly, and a DCT-coded grey image must decode as the reference
 * decoder does, to within rounding, and lossless JPEG 2000 frames (encoded by JJ2000's own encoder)
 * must give back every sample, one frame alone or two frames one after the other. DICOM files made
 * by hand in these syntaxes must read back, the way the programs open images, as they were made.
 */
class JpegDecoderTest
{
	@Test
	void losslessTwelveBitImageDecodesExactly() throws Exception
	{
		final int nCols = 7, nRows = 5, precision = 12;
		final short[] pixels = new short[nCols * nRows];
		// Samples stay within 0 to 4095, so they fit 12 bits; for i = 4 the value is (3908 + 1500)
		// % 4096 = 1312. No difference between neighbours can exceed 4095, so every category falls
		// in the table's 0 to 12.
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
		// A ramp of 10 per column and 7 per row that wraps at 256, over 3 by 2 blocks of 8 by 8.
		for (int y = 0; y < nRows; y++)
			for (int x = 0; x < nCols; x++)
				image.getRaster().setSample(x, y, 0, (x * 10 + y * 7) % 256);
		final ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		ImageIO.write(image, "jpeg", jpeg);
		// ImageIO's own decoding of the same bytes is the reference, because lossy coding changes
		// the source pattern.
		final BufferedImage reference = ImageIO.read(new ByteArrayInputStream(jpeg.toByteArray()));

		// more than 8 bits allocated, as for the 12-bit DCT transfer syntax, so the own DCT decoder runs
		final byte[] decoded = (byte[])JpegDecoder.decode(jpeg.toByteArray(), 1, 12, DecodeOptions.NONE);
		assertEquals(nCols * nRows, decoded.length);
		for (int y = 0; y < nRows; y++)
			for (int x = 0; x < nCols; x++)
				assertEquals(reference.getRaster().getSample(x, y, 0), decoded[y * nCols + x] & 0xFF, 2.0);
	}

	@Test
	void baselineImageWithRestartMarkersDecodesLikeTheReferenceDecoder() throws Exception
	{
		final int nCols = 24, nRows = 16;
		final BufferedImage image = new BufferedImage(nCols, nRows, BufferedImage.TYPE_BYTE_GRAY);
		for (int y = 0; y < nRows; y++)
			for (int x = 0; x < nCols; x++)
				image.getRaster().setSample(x, y, 0, (x * 10 + y * 7) % 256);
		// a restart marker after every block
		final ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next();
		final IIOMetadata metadata = writer.getDefaultImageMetadata(new ImageTypeSpecifier(image), null);
		// The dri node with interval 1 goes first in markerSequence, and the tree is set back so
		// the writer emits a DRI segment; with one grey component an MCU is one 8 by 8 block, so
		// the six blocks are separated by five restart markers.
		final IIOMetadataNode tree = (IIOMetadataNode)metadata.getAsTree("javax_imageio_jpeg_image_1.0");
		final IIOMetadataNode dri = new IIOMetadataNode("dri");
		dri.setAttribute("interval", "1");
		final Node markers = tree.getElementsByTagName("markerSequence").item(0);
		markers.insertBefore(dri, markers.getFirstChild());
		metadata.setFromTree("javax_imageio_jpeg_image_1.0", tree);
		final ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		try (ImageOutputStream stream = ImageIO.createImageOutputStream(jpeg))
		{
			writer.setOutput(stream);
			writer.write(new IIOImage(image, null, metadata));
		}
		final BufferedImage reference = ImageIO.read(new ByteArrayInputStream(jpeg.toByteArray()));

		final byte[] decoded = (byte[])JpegDecoder.decode(jpeg.toByteArray(), 1, 12, DecodeOptions.NONE);
		for (int y = 0; y < nRows; y++)
			for (int x = 0; x < nCols; x++)
				assertEquals(reference.getRaster().getSample(x, y, 0), decoded[y * nCols + x] & 0xFF, 2.0);
	}

	@Test
	void losslessJpeg2000FramesDecodeExactly(@TempDir final Path dir) throws Exception
	{
		final int nCols = 13, nRows = 9, n = nCols * nRows;
		for (final int precision : new int[] {8, 12})
		{
			// For 8 bits, i = 1 gives 997 % 256 = 229; taking the value modulo 2^precision keeps
			// each sample in range.
			final int[] pixels = IntStream.range(0, 2 * n).map(i -> i * 997 % (1 << precision)).toArray();
			final byte[] first = encodeJpeg2000(dir, Arrays.copyOf(pixels, n), nCols, nRows, precision);
			final byte[] second = encodeJpeg2000(dir, Arrays.copyOfRange(pixels, n, 2 * n), nCols, nRows, precision);
			// two frames as DICOM holds them, each in a fragment of even length
			final byte[] both = Arrays.copyOf(first, first.length + first.length % 2 + second.length);
			// Arrays.copyOf pads first with a zero byte when its length is odd and leaves room for
			// second at the end: a 301-byte first and a 250-byte second give 552 bytes, with
			// second starting at 302.
			System.arraycopy(second, 0, both, both.length - second.length, second.length);

			assertArrayEquals(Arrays.copyOf(pixels, n), samples(JpegDecoder.decode(first, 1, precision, DecodeOptions.NONE)));
			// With a frame count of 2 the decoder must find the second codestream after the first
			// and its padding, and return both frames in one array.
			assertArrayEquals(pixels, samples(JpegDecoder.decode(both, 2, precision, DecodeOptions.NONE)));
		}
	}

	@Test
	void compressedDicomFilesReadBackTheirPixels(@TempDir final Path dir) throws Exception
	{
		final int nCols = 13, nRows = 9, n = nCols * nRows;
		// two 12-bit frames in JPEG 2000 lossless, a bright marker at an asymmetric place in each
		final int[] pixels = new int[2 * n];
		Arrays.fill(pixels, 100);
		// Frame 0's marker sits at row 2, column 9 and frame 1's at row 6, column 1, so a flipped,
		// transposed or swapped frame would move a bright sample.
		pixels[2 * nCols + 9] = 4000;
		pixels[n + 6 * nCols + 1] = 3000;
		final byte[] first = encodeJpeg2000(dir, Arrays.copyOf(pixels, n), nCols, nRows, 12);
		final byte[] second = encodeJpeg2000(dir, Arrays.copyOfRange(pixels, n, 2 * n), nCols, nRows, 12);
		assertArrayEquals(pixels, readDicom(dir, "1.2.840.10008.1.2.4.90", nCols, nRows, 2, 12, List.of(first, second)));

		// one 8-bit grey baseline frame, split over two fragments with an empty offset table
		final BufferedImage image = new BufferedImage(nCols, nRows, BufferedImage.TYPE_BYTE_GRAY);
		for (int i = 0; i < n; i++)
			image.getRaster().setSample(i % nCols, i / nCols, 0, i == 2 * nCols + 9 ? 250 : 32 + 32 * (i % 3));
		final ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		ImageIO.write(image, "jpeg", jpeg);
		// The reference decodes the padded bytes, the same bytes the DICOM file holds.
		final byte[] bytes = Arrays.copyOf(jpeg.toByteArray(), jpeg.size() + jpeg.size() % 2);
		final int[] reference = ImageIO.read(new ByteArrayInputStream(bytes)).getRaster().getPixels(0, 0, nCols, nRows, (int[])null);
		// Splitting at byte 100 puts one frame in two fragments, which the reader must join before
		// decoding.
		assertArrayEquals(reference, readDicom(dir, "1.2.840.10008.1.2.4.50", nCols, nRows, 1, 8,
				List.of(Arrays.copyOf(bytes, 100), Arrays.copyOfRange(bytes, 100, bytes.length))));
	}

	/** Writes a grey DICOM file of encapsulated fragments (empty offset table) and reads its pixels through ImageUtils. */
	private static int[] readDicom(final Path dir, final String transferSyntax, final int nCols, final int nRows,
								   final int nFrames, final int bitsStored, final List<byte[]> fragments) throws Exception
	{
		// Both UIDs used here have 22 characters, so they get no padding byte; the meta element
		// goes in its own buffer so its length is known for the group length.
		final ByteBuffer meta = element(ByteBuffer.allocate(256).order(ByteOrder.LITTLE_ENDIAN), 0x0002, 0x0010, "UI",
										Arrays.copyOf(transferSyntax.getBytes(), transferSyntax.length() + transferSyntax.length() % 2));
		// ByteBuffer.allocate zero-fills, so moving the position to 128 leaves a preamble of zeros
		// before DICM.
		final ByteBuffer file = ByteBuffer.allocate(4096).order(ByteOrder.LITTLE_ENDIAN).position(128);
		file.put("DICM".getBytes());
		element(file, 0x0002, 0x0000, "UL", ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(meta.position()).array());
		file.put(meta.array(), 0, meta.position());
		element(file, 0x0010, 0x0010, "PN", "Marker^Test".getBytes());
		// US values are written low byte first with a zero high byte, which holds for the row and
		// column counts here, all under 256; the CS and IS strings are padded with a space to even
		// length.
		element(file, 0x0028, 0x0002, "US", new byte[] {1, 0});
		element(file, 0x0028, 0x0004, "CS", "MONOCHROME2 ".getBytes());
		element(file, 0x0028, 0x0008, "IS", (nFrames + " ").getBytes());
		element(file, 0x0028, 0x0010, "US", new byte[] {(byte)nRows, 0});
		element(file, 0x0028, 0x0011, "US", new byte[] {(byte)nCols, 0});
		// Bits allocated is 16 once more than 8 bits are stored; the high bit is bitsStored - 1
		// and pixel representation 0 means unsigned.
		element(file, 0x0028, 0x0100, "US", new byte[] {(byte)(bitsStored > 8 ? 16 : 8), 0});
		element(file, 0x0028, 0x0101, "US", new byte[] {(byte)bitsStored, 0});
		element(file, 0x0028, 0x0102, "US", new byte[] {(byte)(bitsStored - 1), 0});
		element(file, 0x0028, 0x0103, "US", new byte[] {0, 0});
		// OB has two reserved bytes and a 4-byte length; -1 writes 0xFFFFFFFF, the undefined
		// length of encapsulated data.
		file.putShort((short)0x7FE0).putShort((short)0x0010).put("OB".getBytes()).putShort((short)0).putInt(-1);
		// This zero-length item is the empty basic offset table, so the reader must locate frames
		// from the fragments alone.
		file.putShort((short)0xFFFE).putShort((short)0xE000).putInt(0);
		for (byte[] fragment : fragments)
			file.putShort((short)0xFFFE).putShort((short)0xE000).putInt(fragment.length + fragment.length % 2)
				.put(Arrays.copyOf(fragment, fragment.length + fragment.length % 2));
		file.putShort((short)0xFFFE).putShort((short)0xE0DD).putInt(0);
		final Path path = dir.resolve("image.dcm");
		Files.write(path, Arrays.copyOf(file.array(), file.position()));

		try (ReadableImage read = ImageUtils.getReadableImage(path.toString()))
		{
			assertEquals("Marker^Test", read.getPatientName());
			// The reader may report frames as slices or as frames, so only their product is
			// checked.
			assertArrayEquals(new int[] {nFrames, nRows, nCols}, new int[] {read.getNSlices() * read.getNFrames(), read.getNRows(), read.getNCols()});
			final float[] values = read.getPresentationPixelDataType().getPixelsAsFloat(read.getPix());
			return IntStream.range(0, values.length).map(i -> Math.round(values[i])).toArray();
		}
	}

	/** Puts one explicit-VR little-endian element. */
	private static ByteBuffer element(final ByteBuffer buffer, final int group, final int element, final String vr,
									  final byte[] value)
	{
		// Short explicit-VR form with a 2-byte length, which fits every VR the callers pass.
		buffer.putShort((short)group).putShort((short)element).put(vr.getBytes()).putShort((short)value.length);
		return buffer.put(value);
	}

	/** Encodes one grey frame losslessly to a JPEG 2000 codestream with JJ2000's encoder, from a PGX file. */
	private static byte[] encodeJpeg2000(final Path dir, final int[] pixels, final int nCols, final int nRows,
										 final int precision) throws Exception
	{
		final ByteArrayOutputStream pgx = new ByteArrayOutputStream();
		// In the PGX header ML means high byte first and + means unsigned, followed by the bit
		// depth, columns and rows.
		pgx.write(("PG ML + " + precision + " " + nCols + " " + nRows + "\n").getBytes());
		for (int v : pixels)
		{
			// write(int) keeps only the low 8 bits, so this writes the high byte and the next line
			// the low byte.
			if (precision > 8)
				pgx.write(v >> 8);
			pgx.write(v);
		}
		Files.write(dir.resolve("frame.pgx"), pgx.toByteArray());
		final ParameterList defaults = new ParameterList();
		// Entries whose fourth element is not null become defaults keyed by their first, and the
		// ParameterList built on them falls back to these values.
		for (String[] p : Encoder.getAllParameters())
			if (p[3] != null)
				defaults.put(p[0], p[3]);
		final ParameterList parameters = new ParameterList(defaults);
		parameters.put("i", dir.resolve("frame.pgx").toString());
		parameters.put("o", dir.resolve("frame.j2k").toString());
		parameters.put("lossless", "on");
		// With file_format off the output is a bare codestream, not a JP2 file.
		parameters.put("file_format", "off");
		parameters.put("verbose", "off");
		final Encoder encoder = new Encoder(parameters);
		encoder.run();
		assertEquals(0, encoder.getExitCode());
		// The fixed names frame.pgx and frame.j2k are overwritten by each call, so each result is
		// read back before the next.
		return Files.readAllBytes(dir.resolve("frame.j2k"));
	}

	private static int[] samples(final Object decoded)
	{
		return decoded instanceof byte[] bytes ? IntStream.range(0, bytes.length).map(i -> bytes[i] & 0xFF).toArray()
				: IntStream.range(0, ((short[])decoded).length).map(i -> ((short[])decoded)[i]).toArray();
	}

	/**
	 * bits and bytes write to out, so encodeLossless must create it before either runs.
	 */
	private ByteArrayOutputStream out;
	/**
	 * nBits counts every bit written so far, and only its value mod 8 matters; the low 8 bits of
	 * bitBuffer hold the byte being built.
	 */
	private int bitBuffer, nBits;

	/** Encodes one component with predictor 1 and one Huffman table giving categories 0-12 4-bit codes. */
	private byte[] encodeLossless(final short[] pixels, final int nCols, final int nRows, final int precision)
	{
		this.out = new ByteArrayOutputStream();
		bytes(0xFF, 0xD8);                                                                   // SOI
		// The SOF3 length of 11 is 8 header bytes plus 3 for the one component: identifier 1,
		// sampling 1 by 1, table 0.
		bytes(0xFF, 0xC3, 0, 11, precision, nRows >> 8, nRows & 0xFF, nCols >> 8, nCols & 0xFF, 1, 1, 0x11, 0); // SOF3
		// The length 32 is 2 for itself, 1 for DC table 0, 16 counts and 13 symbols; the only
		// nonzero count gives 13 codes of length 4, assigned upward from 0000 in symbol order, so
		// category k has code k.
		bytes(0xFF, 0xC4, 0, 3 + 16 + 13, 0x00, 0, 0, 0, 13, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0); // DHT
		for (int category = 0; category <= 12; category++)
			bytes(category);
		// Ss = 1 selects the left-neighbour predictor; Se and the point transform are 0.
		bytes(0xFF, 0xDA, 0, 8, 1, 1, 0x00, 1, 0, 0);                                        // SOS, predictor 1
		for (int r = 0; r < nRows; r++)
			for (int c = 0; c < nCols; c++)
			{
				final int i = r * nCols + c;
				// The first sample is predicted by 2048 at 12 bits, each first-column sample by
				// the one above, and every other sample, first row included, by the one to its
				// left.
				final int prediction = (r == 0 && c == 0) ? 1 << (precision - 1) : c == 0 ? pixels[i - nCols] : pixels[i - 1];
				final int diff = pixels[i] - prediction;
				// The category is the bit length of |diff|: 5 and -5 both give 3.
				final int category = diff == 0 ? 0 : 32 - Integer.numberOfLeadingZeros(Math.abs(diff));
				bits(category, 4);      // the code of each category is its value in 4 bits
				// A negative difference is sent as the low bits of diff - 1: for -5, -6 ends in
				// 010, the complement of 101.
				bits(diff < 0 ? diff - 1 : diff, category);
			}
		while (this.nBits % 8 != 0)
			bits(1, 1);             // pad the last byte with ones
		// The padding leaves nBits a multiple of 8, so EOI starts on a byte boundary; bytes does
		// no stuffing.
		bytes(0xFF, 0xD9);                                                                   // EOI
		return this.out.toByteArray();
	}

	private void bits(final int value, final int n)
	{
		for (int b = n - 1; b >= 0; b--)
		{
			// Bits enter most significant first; older bits shifted past bit 31 are lost
			// harmlessly, since only the low byte is taken.
			this.bitBuffer = (this.bitBuffer << 1) | ((value >> b) & 1);
			if (++this.nBits % 8 == 0)
			{
				final int octet = this.bitBuffer & 0xFF;
				this.out.write(octet);
				// A written 0xFF is followed by 0x00 so the decoder does not read it as a marker.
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
