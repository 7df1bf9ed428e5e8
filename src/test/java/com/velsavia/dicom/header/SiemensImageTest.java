package com.velsavia.dicom.header;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velsavia.dicom.Modality;
import com.velsavia.dicom.PatientSex;
import com.velsavia.dicomdir.ImageImporter;
import com.velsavia.dicomdir.ImageInfo;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.jogamp.vecmath.Vector3f;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Writes a small Siemens (6144-byte header) MR image and opens it the way the converters do,
 * through ImageImporter.readImage: the header fields and the pixels must come back as written.
 * The coded fields whose code numbers this reader does not know are left unset (-19222).
 */
class SiemensImageTest
{
	private static final int UNSET = -19222;

	@Test
	void aSiemensImageReadsThroughTheImporter(@TempDir Path dir) throws Exception
	{
		final int nCols = 4, nRows = 3;
		final short[] pixels = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, -11, 12};
		final ByteBuffer b = ByteBuffer.allocate(6144 + nCols * nRows * 2); // big-endian
		b.putInt(92, UNSET);                               // modality: unset, read as MR
		b.putInt(396, 9);                                  // storage mode STANDARD
		putString(b, 768, "Test Patient");                 // patient name
		putString(b, 795, "ID-1");                         // patient ID
		b.putInt(820, 2);                                  // sex M
		b.putDouble(1544, 5.0);                            // slice thickness
		b.putDouble(1560, 500.0);                          // TR
		b.putDouble(1568, 20.0);                           // TE
		b.putInt(1824, UNSET);                             // patient posture
		b.putInt(3200, 3);                                 // study (series) number
		b.putInt(3212, 7);                                 // image number
		b.putInt(3284, 1);                                 // laterality L
		b.putInt(3764, UNSET);                             // rest direction
		b.putDouble(3832, 1.0);                            // image row (1, 0, 0)
		b.putDouble(3864, 1.0);                            // image column (0, 1, 0)
		b.putInt(3932, 2);                                 // study type MEA
		b.putShort(4994, (short)nRows);
		b.putShort(4996, (short)nCols);
		b.putDouble(5000, 0.5);                            // pixel size
		b.putDouble(5008, 0.5);
		b.position(6144);
		for (short p : pixels)
			b.putShort(p);
		final File file = dir.resolve("image.ima").toFile();
		Files.write(file.toPath(), b.array());

		final ImageInfo image = ImageImporter.readImage(file, null, true);
		assertTrue(image instanceof SiemensImage);
		assertEquals(nCols, image.getNCols());
		assertEquals(nRows, image.getNRows());
		assertArrayEquals(pixels, (short[])image.getSlice(0));
		assertEquals("Test Patient", image.getPatientName());
		assertEquals("ID-1", image.getPatientID());
		assertEquals(PatientSex.MALE, image.getPatientSex());
		assertEquals(Modality.MAGNETIC_RESONANCE, image.getModality());
		assertEquals(com.velsavia.dicom.Laterality.LEFT, image.getLaterality());
		assertEquals(Integer.valueOf(3), image.getSeriesNumber());
		assertEquals(7L, image.getImageNumber());
		assertEquals(5.0f, image.getSliceThickness());
		assertEquals(500.0f, image.getScanTR());
		assertEquals(20.0f, image.getScanTE(0));
		assertEquals(0.5f, image.getPixelXSize());
		assertNull(image.getPatientPosition());
		final Vector3f[] iop = image.getImageOrientationPatient(0);
		assertEquals(new Vector3f(1, 0, 0), iop[0]);
		assertEquals(new Vector3f(0, -1, 0), iop[1]);
		assertTrue(image.toString().contains("Patient"));
	}

	/** Writes a text field of the header (the reader stops at the first null byte). */
	private static void putString(final ByteBuffer b, final int offset, final String s)
	{
		final byte[] bytes = s.getBytes(StandardCharsets.ISO_8859_1);
		for (int i = 0; i < bytes.length; i++)
			b.put(offset + i, bytes[i]);
	}
}
