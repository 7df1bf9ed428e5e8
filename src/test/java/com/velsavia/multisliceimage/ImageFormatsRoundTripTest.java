/*
 * Most tests go through roundTrip. It sets orientation, position, spacing, patient name and ID and
 * TR, writes and closes the image, reopens it by name through ImageUtils, and checks the three
 * pixel sizes. It then hands the open image back for format-specific checks, and the caller must
 * close it. Other tests build files directly to reach edge cases: a gzipped NIfTI, slice info with
 * an out-of-range element, a binary mask past one buffer, intensity rescaling, overwriting an
 * image's own file, and a header patched to micron units.
 */
package com.velsavia.multisliceimage;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velsavia.image.ImageUtils;
import com.velsavia.image.PixelDataType;
import com.velsavia.image.ReadableImage;
import com.velsavia.image.WritableImage;
import com.velsavia.multisliceimage.Analyze.ANZPixFormat;
import com.velsavia.multisliceimage.Analyze.Analyze75Image;
import com.velsavia.multisliceimage.Analyze.NIFTI2Image;
import com.velsavia.multisliceimage.Analyze.NIFTIImage;
import com.velsavia.multisliceimage.UNC.UNCImage;
import com.velsavia.multisliceimage.UNC.UNCPixFormat;
import com.velsavia.util.BitSet;

import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.GZIPOutputStream;

import org.jogamp.vecmath.Point3f;
import org.jogamp.vecmath.Vector3f;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Writes an image in each writable multi-slice format and opens it again the way the programs
 * do, through ImageUtils: it must open as the format written, with its dimensions, pixel sizes,
 * pixel values (in display orientation) and the patient, scan and slice geometry details that the
 * format keeps unchanged.
 */
class ImageFormatsRoundTripTest
{
	@Test
	void analyze75FloatImage(@TempDir Path dir) throws Exception
	{
		// Negative and fractional values show that the float type is kept exactly.
		final float[] pixels = {1.5f, -2.25f, 3f, 4f, 5f, 6f, 7f, 8f, 9f, 10f, 11f, -12.5f};
		final Analyze75Image image = new Analyze75Image((short)3, (short)2, (short)2, (short)1,
														ANZPixFormat.getInstance(PixelDataType.FLOAT));
		final ReadableImage read = roundTrip(image, pixels, dir.resolve("analyze").toString());
		assertTrue(read instanceof Analyze75Image, read.getClass().getName());
		assertEquals("ID-1", read.getPatientID().trim());    // the only patient or scan detail Analyze 7.5 keeps, in a 10-byte field
		// getDims lists the sizes with the columns last, matching the UNC image below, whose {2,
		// 1, 3} reads back as 2 slices and 3 columns.
		assertArrayEquals(new int[]{2, 2, 3}, read.getDims());
		// getPix(true) reads in the same orientation that putPix(..., true) took in roundTrip, so
		// the arrays compare directly.
		assertArrayEquals(pixels, (float[])read.getPix(true));
		read.close();
	}

	@Test
	void nifti2FourDimensionalIntImage(@TempDir Path dir) throws Exception
	{
		final int[] pixels = new int[2 * 2 * 1 * 3];
		for (int i = 0; i < pixels.length; i++)
			pixels[i] = 100000 * i - 7;
		final NIFTI2Image image = new NIFTI2Image(2L, 2L, 1L, 3L, ANZPixFormat.getInstance(PixelDataType.INT));
		final ReadableImage read = roundTrip(image, pixels, dir.resolve("nifti2").toString());
		assertTrue(read instanceof NIFTI2Image, read.getClass().getName());
		assertScanDetailsKept(read);
		// Frames and slices are checked apart, so the fourth dimension must not come back as
		// slices.
		assertEquals(3, read.getNFrames());
		assertEquals(1, read.getNSlices());
		assertArrayEquals(pixels, (int[])read.getPix(true));
		read.close();
	}

	@Test
	void uncShortImage(@TempDir Path dir) throws Exception
	{
		final short[] pixels = {-3, 0, 3, 300, 3000, 30000};
		// {2, 1, 3} gives 2 slices of 1 row by 3 columns, which the six pixels fill.
		final UNCImage image = new UNCImage(UNCPixFormat.getInstance(PixelDataType.SHORT), 3, new int[]{2, 1, 3});
		image.setTitle("\u00e9t\u00e9 scan");   // a title of more UTF-8 bytes than characters
		final ReadableImage read = roundTrip(image, pixels, dir.resolve("image.unc").toString());
		assertTrue(read instanceof UNCImage, read.getClass().getName());
		assertEquals("\u00e9t\u00e9 scan", ((UNCImage)read).getTitle());
		assertScanDetailsKept(read);
		// Worked: the slice direction is (-1, 0, 0) and the z spacing 2, so slice 1 starts at (10
		// - 2, -20, 30).
		assertEquals(new Point3f(8f, -20f, 30f), read.getImagePositionPatient(1));   // 2 mm along the slice direction
		assertEquals(2, read.getNSlices());
		assertEquals(3, read.getNCols());
		assertArrayEquals(pixels, (short[])read.getPix(true));
		read.close();
	}

	@Test
	void uncKeepsANonAsciiPatientName(@TempDir Path dir) throws Exception
	{
		final UNCImage image = new UNCImage(UNCPixFormat.getInstance(PixelDataType.SHORT), 3, new int[]{2, 1, 3});
		// Six zeros fill the 2 x 1 x 3 volume.
		image.putPix(new short[6], true);
		image.setPatientName("M\u00fcller^Zo\u00eb");
		final String name = dir.resolve("name.unc").toString();
		image.write(name);
		image.close();
		// try-with-resources closes the image even when the assertion fails.
		try (ReadableImage read = ImageUtils.getReadableImage(name))
		{
			assertEquals("M\u00fcller^Zo\u00eb", read.getPatientName());
		}
	}

	@Test
	void gzippedNiftiImage(@TempDir Path dir) throws Exception
	{
		// written one-file, then compressed as other software leaves it: name.nii.gz
		final byte[] pixels = {0, 1, 2, (byte)200, (byte)255, 7};
		final NIFTIImage image = new NIFTIImage((short)3, (short)2, (short)1, (short)1,
												ANZPixFormat.getInstance(PixelDataType.UBYTE));
		image.putPix(pixels, true);
		// write returns the name of the file it made, which is then used as the source to
		// compress.
		final String written = image.write(dir.resolve("plain").toString());
		image.close();
		final Path gz = dir.resolve("packed.nii.gz");
		// Closing the GZIPOutputStream writes the gzip trailer; without the close the file would
		// be cut short.
		try (OutputStream out = new GZIPOutputStream(Files.newOutputStream(gz)))
		{
			Files.copy(Path.of(written), out);
		}
		// Only the name is passed, so ImageUtils must detect and read the gzip form itself.
		try (ReadableImage read = ImageUtils.getReadableImage(gz.toString()))
		{
			assertTrue(read instanceof NIFTIImage, read.getClass().getName());
			assertArrayEquals(pixels, (byte[])read.getPix(true));
		}
	}

	@Test
	void niftiSliceInfoIndexBeyondTheImageIsRefused(@TempDir Path dir) throws Exception
	{
		// 2 slices x 2 frames: slice info runs over all 4 slices; 3x2x2x2 has 24 pixels
		final NIFTIImage image = new NIFTIImage((short)3, (short)2, (short)2, (short)2,
												ANZPixFormat.getInstance(PixelDataType.UBYTE));
		image.putPix(new byte[24], true);
		// Index 3 is the last of the four slices, so it is accepted both on write and on read.
		image.putSliceInfo("Echo", "third", 3);
		final Path written = Path.of(image.write(dir.resolve("info").toString()));
		image.close();
		try (ReadableImage read = ImageUtils.getReadableImage(written.toString()))
		{
			assertEquals("third", ((InfoStorer)read).getSliceInfo("Echo", 3));
		}
		// ISO-8859-1 maps each byte to one char and back, so the pixel bytes pass through the
		// string edit unchanged.
		final String bytes = new String(Files.readAllBytes(written), StandardCharsets.ISO_8859_1);
		// Element 3 becomes 30, past the four slices; "third" loses one letter, so the two
		// replacements leave the file's length unchanged.
		Files.write(written, bytes.replace("Element=\"3\"", "Element=\"30\"").replace("third", "thir").getBytes(StandardCharsets.ISO_8859_1));
		// Any exception counts; close is chained so that a reader that does open is still closed.
		assertThrows(Exception.class, () -> ImageUtils.getReadableImage(written.toString()).close());
	}

	@Test
	void binaryNiftiImageOfMoreThan4096Pixels(@TempDir Path dir) throws Exception
	{
		// 241 x 17 = 4097 bits, one more than the 512-byte buffer the bits pass through
		final NIFTIImage image = new NIFTIImage((short)241, (short)17, (short)1, (short)1,
												ANZPixFormat.getInstance(PixelDataType.BINARY));
		final BitSet pixels = (BitSet)image.getPix(true);
		// Sets bits 0, 3, ..., 4095; bit 4096, the one past the first 4096, stays clear and must
		// read back clear.
		for (int i = 0; i < 4097; i += 3)
			pixels.set(i);
		image.putPix(pixels, true);
		final String written = image.write(dir.resolve("mask").toString());
		image.close();
		try (ReadableImage read = ImageUtils.getReadableImage(written))
		{
			assertEquals(pixels, read.getPix(true));
		}
	}

	@Test
	void rescaledFloatNiftiKeepsValues(@TempDir Path dir) throws Exception
	{
		// a float image with slope 2 and intercept 1 is read as stored × 2 + 1, so it must store (v - 1) / 2
		final float[] pixels = {1f, 3f, 5f, -7f, 9f, 11f};
		final NIFTIImage image = new NIFTIImage((short)3, (short)2, (short)1, (short)1,
												ANZPixFormat.getInstance(PixelDataType.FLOAT));
		// Worked: 9 must be stored as (9 - 1) / 2 = 4 and read back as 4 x 2 + 1 = 9.
		image.setIntensityRescale(2f, 1f);
		image.putPix(pixels, true);
		final String written = image.write(dir.resolve("scaled").toString());
		image.close();
		try (ReadableImage read = ImageUtils.getReadableImage(written))
		{
			assertArrayEquals(pixels, (float[])read.getPix(true));
		}
	}

	@Test
	void imagesWrittenOverTheirOwnFiles(@TempDir Path dir) throws Exception
	{
		final float[] analyzePixels = {1.5f, -2.25f, 3f, 4f, 5f, 6f};
		// The same overwrite path runs for Analyze 7.5 with float pixels and for NIfTI with short
		// ones.
		assertArrayEquals(analyzePixels, (float[])writeOverItself(new Analyze75Image((short)3, (short)2, (short)1, (short)1,
			ANZPixFormat.getInstance(PixelDataType.FLOAT)), analyzePixels, dir.resolve("analyze").toString()));
		final short[] niftiPixels = {1, -2, 3, 400, 5, 6};
		assertArrayEquals(niftiPixels, (short[])writeOverItself(new NIFTIImage((short)3, (short)2, (short)1, (short)1,
			ANZPixFormat.getInstance(PixelDataType.SHORT)), niftiPixels, dir.resolve("nifti").toString()));
	}

	@Test
	void niftiInMicrons(@TempDir Path dir) throws Exception
	{
		final NIFTIImage image = new NIFTIImage((short)3, (short)2, (short)1, (short)1,
												ANZPixFormat.getInstance(PixelDataType.UBYTE));
		image.setPixelSpacing(new Float[]{500f, 500f, 1000f});
		final String written = image.write(dir.resolve("microns").toString());
		image.close();
		// The header byte is patched after writing, so the reader meets spacings that it must
		// scale from microns.
		try (RandomAccessFile raf = new RandomAccessFile(written, "rw"))
		{
			raf.seek(123);   // xyzt_units of the NIfTI-1 header: 3 is microns
			raf.write(3);
		}
		// Worked: the stored 500 read as microns is 500 / 1000 = 0.5 mm.
		try (ReadableImage read = ImageUtils.getReadableImage(written))
		{
			assertEquals(0.5f, read.getPixelXSize());   // in mm
		}
	}

	/** A sagittal slice orientation (row, column and slice directions) and the first voxel's position. */
	private static final Vector3f[] ORIENTATION = {new Vector3f(0, 1, 0), new Vector3f(0, 0, -1), new Vector3f(-1, 0, 0)};
	private static final Point3f POSITION = new Point3f(10f, -20f, 30f);

	/**
	 * Checks only what roundTrip set: the name, the ID, TR 1500, and slice 0's orientation and
	 * position.
	 */
	private static void assertScanDetailsKept(final ReadableImage read)
	{
		assertEquals("Test^Patient", read.getPatientName());
		assertEquals("ID-1", read.getPatientID());
		assertEquals(1500f, read.getScanTR());
		assertArrayEquals(ORIENTATION, read.getImageOrientationPatient(0));
		assertEquals(POSITION, read.getImagePositionPatient(0));
	}

	/** Writes the image, opens it with its pixels left in the file, writes it over that same file and reads it back. */
	private static Object writeOverItself(final WritableImage image, final Object pixels, final String name)
		throws Exception
	{
		image.putPix(pixels, true);
		final String written = image.write(name);
		image.close();
		try (WritableImage onDisk = (WritableImage)ImageUtils.getReadableImage(written))
		{
			// The file is written over while this open image still reads from it, then closed
			// before the second read.
			onDisk.write(written);
		}
		try (ReadableImage read = ImageUtils.getReadableImage(written))
		{
			return read.getPix(true);
		}
	}

	private static ReadableImage roundTrip(final WritableImage image, final Object pixels, final String name)
		throws Exception
	{
		image.setImageOrientationPositionPatient(ORIENTATION, POSITION, true);
		image.putPix(pixels, true);
		// The z spacing of 2 also sets where slice 1 starts, as checked in the UNC test.
		image.setPixelSpacing(new Float[]{0.5f, 0.75f, 2f});
		image.setPatientName("Test^Patient");
		image.setPatientID("ID-1");
		image.setScanTR(1500f);
		image.write(name);
		image.close();
		// The image is returned open; each caller closes it after its own checks.
		final ReadableImage read = ImageUtils.getReadableImage(name);
		// Exact float comparison holds, since 0.5, 0.75 and 2 are exact in binary.
		assertEquals(0.5f, read.getPixelXSize());
		assertEquals(0.75f, read.getPixelYSize());
		assertEquals(2f, read.getPixelZSize());
		return read;
	}
}
