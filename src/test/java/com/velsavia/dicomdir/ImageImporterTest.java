package com.velsavia.dicomdir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.velsavia.dicom.DCMObject;
import com.velsavia.dicom.DicomElement;
import com.velsavia.dicom.DicomTag;
import com.velsavia.image.InvalidImageException;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The importer that the Converter scans files with must turn away what is not an image, so that
 * the scan reports it and goes on: a missing file, a file too small to be an image, and a file
 * that no reader recognises.
 */
class ImageImporterTest
{
	@Test
	void filesThatAreNotImagesAreTurnedAway(@TempDir Path dir) throws Exception
	{
		assertThrows(FileNotFoundException.class, () -> ImageImporter.readImage(dir.resolve("none").toFile(), null, false));
		final File small = dir.resolve("small.dcm").toFile();
		Files.writeString(small.toPath(), "not an image");
		assertThrows(InvalidImageException.class, () -> ImageImporter.readImage(small, null, false));
		final File text = dir.resolve("notes.txt").toFile();
		Files.writeString(text.toPath(), "not an image\n".repeat(400));
		assertThrows(InvalidImageException.class, () -> ImageImporter.readImage(text, null, true));
		final File zeros = dir.resolve("zeros.img").toFile();
		Files.write(zeros.toPath(), new byte[8192]);
		assertThrows(InvalidImageException.class, () -> ImageImporter.readImage(zeros, null, true));
	}

	@Test
	void patientsThatCompareEqualHashAlike() throws Exception
	{
		// two images of one patient's study
		final PatientRecord one = new PatientRecord(image("100000"), false), other = new PatientRecord(image("100000"), false);
		assertEquals(one, other);
		assertEquals(one.hashCode(), other.hashCode());
	}

	@Test
	void acquisitionsThatCompareEqualHashAlike() throws Exception
	{
		// acquisition 3 of one series, its images taken 45 minutes apart: one acquisition
		final AcquisitionRecord first = new AcquisitionRecord(image("100000")), later = new AcquisitionRecord(image("104500"));
		assertEquals(first, later);
		assertEquals(first.hashCode(), later.hashCode());
	}

	private static DCMObject image(final String acquisitionTime) throws Exception
	{
		final DCMObject object = new DCMObject();
		object.setPatientName("Test^Patient");
		object.setPatientID("TP001");
		object.replaceElement(new DicomElement(DicomTag.TAG_0020_0012, 3));
		object.replaceElement(new DicomElement(DicomTag.TAG_0008_0022, "20240102", null));
		object.replaceElement(new DicomElement(DicomTag.TAG_0008_0032, acquisitionTime, null));
		return object;
	}
}
