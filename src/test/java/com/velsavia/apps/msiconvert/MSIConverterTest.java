package com.velsavia.apps.msiconvert;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.velsavia.apps.BrightestVoxel;
import com.velsavia.dicom.DCMImage;
import com.velsavia.image.ImageUtils;
import com.velsavia.image.PixelDataType;
import com.velsavia.image.ReadableImage;
import com.velsavia.multisliceimage.Analyze.ANZPixFormat;
import com.velsavia.multisliceimage.Analyze.NIFTIImage;

import java.io.File;
import java.nio.file.Path;

import org.jogamp.vecmath.Point3f;
import org.jogamp.vecmath.Vector3f;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Converts a directory of images to DICOM, as the MSIConverter program does (it needs no licence,
 * so its main is the job): each image, of one slice or of several, is saved under the root in the same folder tree,
 * without the extension, with its pixels kept and the patient name set.
 */
class MSIConverterTest
{
	@Test
	void eachImageOfADirectoryIsConvertedToDicom(@TempDir Path dir) throws Exception
	{
		final File in = dir.resolve("in").toFile();
		in.mkdir();
		final NIFTIImage image = new NIFTIImage((short)3, (short)2, (short)1, (short)1, ANZPixFormat.getInstance(PixelDataType.SHORT));
		image.setPixelXSize(1.0f);
		image.setPixelYSize(1.0f);
		image.setPixelZSize(2.0f);
		image.putPix(new short[] {1, 2, 30, 4, 5, 6});
		image.write(new File(in, "scan").getPath());
		image.close();
		// an image of two slices, which has no echo time
		final NIFTIImage volume = new NIFTIImage((short)3, (short)2, (short)2, (short)1, ANZPixFormat.getInstance(PixelDataType.SHORT));
		volume.putPix(new short[] {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12});
		volume.write(new File(in, "volume").getPath());
		volume.close();

		final File root = dir.resolve("root").toFile();
		root.mkdir();
		MSIConverter.main(new String[] {"-u", "DICOM", "-pn", "Test^Person", "-r", root.getPath(), in.getPath()});

		try (ReadableImage source = ImageUtils.getReadableImage(new File(in, "scan.nii").getPath());
			 ReadableImage converted = ImageUtils.getReadableImage(new File(root, "in/scan").getPath()))
		{
			assertEquals(DCMImage.class, converted.getClass());
			assertEquals("Test^Person", converted.getPatientName());
			// the same pixels in the same orientation, as the image's slices present them
			assertEquals(source.getImageOrientationPatient()[0], converted.getImageOrientationPatient()[0]);
			assertArrayEquals((short[])source.getSlice(0), (short[])converted.getSlice(0));
			// the bright voxel at the same place in the patient
			assertEquals(BrightestVoxel.position(source), BrightestVoxel.position(converted));
		}
		try (ReadableImage source = ImageUtils.getReadableImage(new File(in, "volume.nii").getPath());
			 ReadableImage converted = ImageUtils.getReadableImage(new File(root, "in/volume").getPath()))
		{
			assertEquals(2, converted.getNSlices());
			assertNull(converted.getScanTE(1));
			assertArrayEquals((short[])source.getSlice(1), (short[])converted.getSlice(1));
		}
	}

	@Test
	void aDicomImageIsConvertedToNiftiWithEachVoxelInPlace(@TempDir Path dir) throws Exception
	{
		// an axial DICOM image whose rows run to the patient's right and columns to the front
		final DCMImage image = DCMImage.newInstance(3, 2, 2, 1, PixelDataType.SHORT, null, null, null, "Test^Person",
													null, null, null, null, null, null, null);
		image.setPixelSpacing(new Float[] {1.0f, 2.0f, 3.0f});
		image.setImageOrientationPositionPatient(new Vector3f[] {new Vector3f(-1f, 0f, 0f), new Vector3f(0f, -1f, 0f),
																 new Vector3f(0f, 0f, 1f)}, new Point3f(5f, 6f, 7f), false);
		image.putPix(new short[] {1, 2, 3, 4, 5, 6, 7, 80, 9, 10, 11, 12}, false);
		final String fileName = image.write(dir.resolve("scan.dcm").toString());
		image.close();

		MSIConverter.main(new String[] {"-u", "NIFTI-1", fileName});

		try (ReadableImage source = ImageUtils.getReadableImage(fileName);
			 ReadableImage converted = ImageUtils.getReadableImage(dir.resolve("scan.nii").toString()))
		{
			assertEquals(NIFTIImage.class, converted.getClass());
			assertEquals(new Point3f(4f, 6f, 10f), BrightestVoxel.position(source));
			assertEquals(BrightestVoxel.position(source), BrightestVoxel.position(converted));
		}
	}
}
