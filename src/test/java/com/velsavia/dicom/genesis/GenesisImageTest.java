package com.velsavia.dicom.genesis;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velsavia.dicomdir.ImageImporter;
import com.velsavia.dicomdir.ImageInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.jogamp.vecmath.Vector3f;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Writes small GE Genesis files and opens them through the importer that the Converter and the
 * viewer use: the patient, image number, pixel sizes, orientation (from the corner positions) and
 * pixels come back as written, with the control header's pixel offset added; pixels stored in the
 * compressed (difference-coded) form decode to the same values.
 */
class GenesisImageTest
{
	private static final int N_COLS = 16, N_ROWS = 8;

	@Test
	void aGenesisFileReadsThroughTheImporter(@TempDir Path dir) throws Exception
	{
		final ByteArrayOutputStream data = new ByteArrayOutputStream();
		final short[] pixels = new short[N_COLS * N_ROWS];
		for (int i = 0; i < pixels.length; i++)
		{
			data.write((i * 3 - 50) >> 8);
			data.write(i * 3 - 50);
			pixels[i] = (short)(i * 3 - 40);
		}

		final ImageInfo read = ImageImporter.readImage(writeGenesis(dir, 0, data.toByteArray()), null, true);
		assertTrue(read instanceof GenesisImage, read.getClass().getName());
		assertEquals("Test Patient", read.getPatientName());
		assertEquals("PID-7", read.getPatientID());
		assertEquals(42L, read.getImageNumber());
		assertEquals("40000", read.getStudyID());
		assertEquals(N_COLS, read.getNCols());
		assertEquals(N_ROWS, read.getNRows());
		assertArrayEquals(new float[]{0.5f, 0.75f}, read.getPixelSpacing());
		assertEquals(3f, read.getSliceThickness());
		assertArrayEquals(pixels, (short[])read.getSlice(0));
		assertArrayEquals(new Vector3f[]{new Vector3f(1, 0, 0), new Vector3f(0, 1, 0)}, read.getImageOrientationPatient(0));
	}

	@Test
	void compressedPixelsDecode(@TempDir Path dir) throws Exception
	{
		// each pixel is a 7-bit or a 14-bit difference from the one before, or a new 16-bit value
		final ByteArrayOutputStream data = new ByteArrayOutputStream();
		final short[] pixels = new short[N_COLS * N_ROWS];
		int previous = 0;
		for (int i = 0; i < pixels.length; i++)
		{
			final int value = new int[]{30000 - i, -2000 + i, -1960 + i, 5 * i}[i % 4];
			final int difference = value - previous;
			if (difference >= -64 && difference < 64)
				data.write(difference & 0x7F);
			else if (difference >= -8192 && difference < 8192)
			{
				data.write(0x80 | ((difference >> 8) & 0x3F));
				data.write(difference);
			}
			else
			{
				data.write(0xC0);
				data.write(value >> 8);
				data.write(value);
			}
			previous = value;
			pixels[i] = (short)(value + 10);
		}

		final ImageInfo read = ImageImporter.readImage(writeGenesis(dir, 3, data.toByteArray()), null, true);
		assertArrayEquals(pixels, (short[])read.getSlice(0));
	}

	/**
	 * Writes the IMGF control header at byte 0 pointing at the suite header, the study, series and
	 * image headers one after another, and the pixel data at byte 16384, with 10 to add to each
	 * stored pixel.
	 */
	private static File writeGenesis(final Path dir, final int compression, final byte[] pixelData) throws Exception
	{
		final int suite = 2048, pixelDataOffset = 16384;
		final ByteBuffer b = ByteBuffer.allocate(pixelDataOffset + pixelData.length);    // big-endian
		b.put(0, "IMGF".getBytes(StandardCharsets.US_ASCII));
		b.putInt(4, pixelDataOffset);
		b.putInt(8, N_COLS);
		b.putInt(12, N_ROWS);
		b.putInt(16, 16);          // bits per pixel
		b.putInt(20, compression);
		b.putInt(112, 10);         // value to add to the stored pixels
		b.putInt(124, suite);      // suite header pointer
		b.putInt(128, 114);        // suite header length
		final int study = suite + 114;
		b.putShort(study + 8, (short)40000);    // study number, above 32767
		b.put(study + 84, "PID-7".getBytes(StandardCharsets.US_ASCII));
		b.put(study + 97, "Test Patient".getBytes(StandardCharsets.US_ASCII));
		final int image = study + 1024 + 1020;  // after the study header and the series header
		b.putShort(image + 12, (short)42);      // image number
		b.putFloat(image + 26, 3f);             // slice thickness
		b.putFloat(image + 50, 0.5f);           // pixel sizes
		b.putFloat(image + 54, 0.75f);
		// top left, top right and bottom right corners (R, A, S) of an axial slice: rows run to
		// the patient's left (R falls), columns to the back (A falls)
		final float[] corners = {4f, 2.625f, 10f, 4f - 15 * 0.5f, 2.625f, 10f, 4f - 15 * 0.5f, 2.625f - 7 * 0.75f, 10f};
		for (int i = 0; i < corners.length; i++)
			b.putFloat(image + 154 + 4 * i, corners[i]);
		b.put(pixelDataOffset, pixelData);
		final File file = dir.resolve("I.001").toFile();
		Files.write(file.toPath(), b.array());
		return file;
	}
}
