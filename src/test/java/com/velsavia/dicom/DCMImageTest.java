/*
 * Round-trips DICOM images through DCMImage and ImageUtils. Most tests build a tiny image with
 * newInstance, fill its slices with putSlice and write it, then reopen the file and compare pixels
 * and header fields with what went in. Two tests reopen a written image a second way, header only
 * or with its pixel cache cleared, and put new pixels before writing again, so both untouched and
 * edited slices must reach the new file. One test checks float pixels under an intensity rescale
 * in memory, and one writes encapsulated pixel data back byte for byte.
 */
package com.velsavia.dicom;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velsavia.image.ImageUtils;
import com.velsavia.image.PixelDataType;
import com.velsavia.image.ReadableImage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PushbackInputStream;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Writes a small two-slice DICOM image and reads it back the way the programs open images, through
 * ImageUtils: the dimensions, pixels and patient details must come back as written.
 */
class DCMImageTest
{
	@Test
	void aWrittenDicomImageReadsBackUnchanged(@TempDir Path dir) throws Exception
	{
		// The dimensions passed here as 3, 2, 2 come back from getDims as {2, 2, 3}, and each
		// slice holds 3 × 2 = 6 pixels.
		final DCMImage image = DCMImage.newInstance(3, 2, 2, 1, PixelDataType.SHORT, Modality.MAGNETIC_RESONANCE,
													BodyPart.HEAD, Laterality.LEFT, "Test^Patient", "ID-1",
													PatientPosition.HFS, null, "S1", 7, null, null);
		image.putSlice(new short[]{1, 2, 3, 4, 5, 6}, 0);
		// The negative value checks that signed shorts survive the write and the read.
		image.putSlice(new short[]{-7, 8, 9, 10, 11, 12}, 1);
		image.setPixelSpacing(new Float[]{0.5f, 0.75f, 2f});
		final String fileName = dir.resolve("image.dcm").toString();
		image.write(fileName);
		image.close();

		// Opening through ImageUtils, as the programs do, must pick the DICOM reader, hence the
		// instanceof check.
		final ReadableImage read = ImageUtils.getReadableImage(fileName);
		assertTrue(read instanceof DCMImage);
		assertArrayEquals(new int[]{2, 2, 3}, read.getDims());
		assertArrayEquals(new short[]{-7, 8, 9, 10, 11, 12}, (short[])read.getSlice(1));
		assertEquals("Test^Patient", read.getPatientName());
		assertEquals(PatientPosition.HFS, read.getPatientPosition());
		assertEquals(Laterality.LEFT, read.getLaterality());
		assertEquals(Integer.valueOf(7), read.getSeriesNumber());
		assertEquals(0.5f, read.getPixelXSize());
		assertEquals(0.75f, read.getPixelYSize());
		read.close();
	}

	@Test
	void floatPixelsPutBackUnderARescaleReadTheSame() throws Exception
	{
		final DCMImage image = DCMImage.newInstance(2, 1, 1, 1, PixelDataType.FLOAT, Modality.MAGNETIC_RESONANCE,
													null, null, null, null, null, null, null, null, null, null);
		image.setIntensityRescale(2f, 10f);
		// One fractional and one negative value must come back exactly after going in under the
		// rescale set above.
		image.putSlice(new float[]{1.5f, -4f}, 0);
		assertArrayEquals(new float[]{1.5f, -4f}, (float[])image.getSlice(0));
	}

	@Test
	void aSlicePutIntoAnImageOpenedWithoutPixelsKeepsTheOthers(@TempDir Path dir) throws Exception
	{
		final DCMImage image = DCMImage.newInstance(2, 1, 2, 1, PixelDataType.SHORT, Modality.MAGNETIC_RESONANCE,
													null, null, null, null, null, null, null, null, null, null);
		image.putSlice(new short[]{1, 2}, 0);
		image.putSlice(new short[]{3, 4}, 1);
		final File file = dir.resolve("image.dcm").toFile();
		image.write(file.getPath());
		image.close();

		// The file is opened without pixels and for writing. Slice 1 is never put here, so its
		// values {3, 4} must come from the original file when this header is written out.
		final DCMImage header = DCMImage.getInstance(file, Boolean.FALSE, "rw");
		header.putSlice(new short[]{5, 6}, 0);
		final String fileName = dir.resolve("edited.dcm").toString();
		header.write(fileName);
		header.close();
		final ReadableImage read = ImageUtils.getReadableImage(fileName);
		assertArrayEquals(new short[]{3, 4}, (short[])read.getSlice(1));
		read.close();
	}

	@Test
	void pixelsPutIntoAReadImageOutliveAClearedPixelCache(@TempDir Path dir) throws Exception
	{
		final DCMImage image = DCMImage.newInstance(2, 1, 1, 1, PixelDataType.SHORT, Modality.MAGNETIC_RESONANCE,
													null, null, null, null, null, null, null, null, null, null);
		image.putSlice(new short[]{1, 2}, 0);
		final File file = dir.resolve("image.dcm").toFile();
		image.write(file.getPath());
		image.close();

		final DCMImage read = DCMImage.getInstance(file);
		read.putSlice(new short[]{5, 6}, 0);
		// Clearing the cache after the put must not drop the new values {5, 6}, which the written
		// file must still hold.
		read.clearPixCache();
		final String fileName = dir.resolve("edited.dcm").toString();
		read.write(fileName);
		read.close();
		final ReadableImage edited = ImageUtils.getReadableImage(fileName);
		assertArrayEquals(new short[]{5, 6}, (short[])edited.getSlice(0));
		edited.close();
	}

	@Test
	void encapsulatedDataKeepsItsPerFrameOffsetTableWhenWritten() throws Exception
	{
		// one frame in two fragments: the offset table has one entry, 0
		final byte[] data = {(byte)0xfe, (byte)0xff, 0x00, (byte)0xe0, 4, 0, 0, 0, 0, 0, 0, 0,
							 (byte)0xfe, (byte)0xff, 0x00, (byte)0xe0, 2, 0, 0, 0, 1, 2,
							 (byte)0xfe, (byte)0xff, 0x00, (byte)0xe0, 2, 0, 0, 0, 3, 4,
							 (byte)0xfe, (byte)0xff, (byte)0xdd, (byte)0xe0, 0, 0, 0, 0};
		final EncapsulatedData encapsulated = new EncapsulatedData(new PushbackInputStream(new ByteArrayInputStream(data)));
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		encapsulated.write(out);
		// The written bytes must equal the input exactly, offset table included.
		assertArrayEquals(data, out.toByteArray());
	}
}
