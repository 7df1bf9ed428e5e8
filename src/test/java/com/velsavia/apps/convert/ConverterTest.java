/*
 * Turns single-slice DICOM files into multi-slice images the way Converter does, then reads each
 * result back and checks it. writeSlices writes two 16 x 16 slices: slice2.dcm at z = 5 comes
 * first in the file array, and slice1.dcm at z = 0 comes second. SeriesTree.loadFiles (or
 * DicomDirReader for the hand-built DICOMDIR) scans them into a DefaultMutableTreeNode.
 * ImageImporter.writeTree then writes that tree into an "out" folder as the class that
 * Converter.imageClassNamed picks, and the test reads the output with ImageUtils.getReadableImage.
 * assertSlicesInPositionOrder is shared by most tests and passes only when the z = 0 pixels come
 * out as slice 0.
 */
package com.velsavia.apps.convert;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velsavia.apps.BrightestVoxel;
import com.velsavia.dicom.BodyPart;
import com.velsavia.dicom.DCMImage;
import com.velsavia.dicom.Laterality;
import com.velsavia.dicom.Modality;
import com.velsavia.dicom.PatientPosition;
import com.velsavia.dicomdir.DicomDirReader;
import com.velsavia.dicomdir.ImageImporter;
import com.velsavia.dicomdir.ImageOverwriteBehaviour;
import com.velsavia.dicomdir.SeriesTree;
import com.velsavia.dicomdir.TimePointSplit;
import com.velsavia.image.ImageUtils;
import com.velsavia.image.PixelDataType;
import com.velsavia.image.ReadableImage;
import com.velsavia.multisliceimage.Analyze.Analyze75Image;
import com.velsavia.multisliceimage.Analyze.NIFTIImage;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import javax.swing.tree.DefaultMutableTreeNode;

import org.jogamp.vecmath.Point3f;
import org.jogamp.vecmath.Vector3f;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Converts single-slice DICOM files of one series as the Converter program does on the command
 * line past its licence check ("-d out -u TYPE slice2.dcm slice1.dcm", or a DICOMDIR that lists
 * them): the files are scanned into a series tree and written as one image of the output type,
 * its slices in position order and its geometry kept. "-l" only lists; "-1" writes DICOM one
 * file a slice; "-s" makes a multi-echo series one 4-D image with a frame per echo, or one image
 * per echo; "-a" hides the patient's name; "-o" copies, keeps or overwrites an image already
 * there. The window's import takes the series into memory.
 */
class ConverterTest
{
	/**
	 * Width and height of the slices: 16 x 16 shorts, 256 pixels, so every pixel value of
	 * slicePixels fits in a short.
	 */
	private static final int N = 16;

	@Test
	void dicomSlicesBecomeOneAnalyzeImage(@TempDir Path dir) throws Exception
	{
		// Returns the "out" folder under dir after convert has written the two slices, scanned
		// them and converted the one series found.
		final File out = convert(dir, "Analyze");
		// An Analyze image is a .hdr/.img pair, so counting headers counts images.
		final File[] headers = out.listFiles((d, name) -> name.endsWith(".hdr"));
		assertNotNull(headers);
		assertEquals(1, headers.length);
		try (ReadableImage image = ImageUtils.getReadableImage(headers[0].getPath()))
		{
			assertTrue(image instanceof Analyze75Image, image.getClass().getName());
			// In-plane spacing comes from setPixelSpacing; the slice spacing matches the 5 mm
			// between positions 0 and 5, and the tolerance absorbs float rounding.
			assertEquals(0.5f, image.getPixelXSize());
			assertEquals(5f, image.getPixelZSize(), 1e-4f);
			assertSlicesInPositionOrder(image);
		}
	}

	@Test
	void dicomSlicesBecomeOneDicomImage(@TempDir Path dir) throws Exception
	{
		final File out = convert(dir, DCMImage.getCommonName());
		final File[] files = out.listFiles();
		assertNotNull(files);
		// Both slices must land in one multi-slice DICOM file, not one file each.
		assertEquals(1, files.length);
		try (ReadableImage image = ImageUtils.getReadableImage(files[0].getPath()))
		{
			assertTrue(image instanceof DCMImage, image.getClass().getName());
			assertEquals("Test^Patient", image.getPatientName());
			assertSlicesInPositionOrder(image);
		}
	}

	@Test
	void dicomOutputCanBeOneFilePerSlice(@TempDir Path dir) throws Exception
	{
		final DefaultMutableTreeNode node = new DefaultMutableTreeNode();
		SeriesTree.loadFiles(node, writeSlices(dir), System.out, System.err, false);
		final File out = dir.resolve("out").toFile();
		assertTrue(out.mkdir());
		// The third of the four flags asks for one file a slice; the result is still one image
		// although it is written as two files.
		assertEquals(1, ImageImporter.writeTree(node, DCMImage.class, TimePointSplit.DEFAULT, ImageOverwriteBehaviour.DEFAULT,
				false, false, true, false, out, System.out, System.err, false));   // -u DICOM -1
		final File[] files = out.listFiles();
		assertNotNull(files);
		// File.listFiles gives no order, so sorting puts _Slice0001 at index 0.
		Arrays.sort(files);
		assertEquals(2, files.length);
		for (int slice = 0; slice < 2; slice++)
			try (ReadableImage image = ImageUtils.getReadableImage(files[slice].getPath()))
			{
				// File names number slices from 1, so slice index k has the suffix _Slice000(k+1).
				assertTrue(files[slice].getName().contains("_Slice000" + (slice + 1)), files[slice].getName());
				assertEquals(1, image.getNSlices());
				assertArrayEquals(slicePixels(slice), (short[])image.getSlice(0));
				// Slice k keeps its own position, z = 5k, as writeSlices set it.
				assertEquals(new Point3f(0f, 0f, 5f * slice), image.getImagePositionPatient(0));
			}
	}

	@Test
	void theImagesOfADicomDirBecomeOneNiftiImage(@TempDir Path dir) throws Exception
	{
		final File[] slices = writeSlices(dir);
		// The records reference the slices by bare file name, so the DICOMDIR is written beside
		// them in the same folder.
		final File dicomDir = dir.resolve("DICOMDIR").toFile();
		Files.write(dicomDir.toPath(), dicomDir(slices));
		final DefaultMutableTreeNode node = new DefaultMutableTreeNode();
		DicomDirReader.readDicomDir(node, dicomDir, System.err);
		// convert(node, ...) asserts that the DICOMDIR records make exactly one series.
		final File out = convert(node, dir, "NIFTI-1");
		final File[] files = out.listFiles();
		assertNotNull(files);
		assertEquals(1, files.length);
		try (ReadableImage image = ImageUtils.getReadableImage(files[0].getPath()))
		{
			assertTrue(image instanceof NIFTIImage, image.getClass().getName());
			assertSlicesInPositionOrder(image);
			// the geometry comes with it: NIfTI stores the rows bottom (y = 15 x 0.5 mm) first, the slices 5 mm apart
			assertArrayEquals(new Vector3f[]{new Vector3f(1, 0, 0), new Vector3f(0, -1, 0), new Vector3f(0, 0, 1)},
							  image.getImageOrientationPatient(0));
			assertEquals(new Point3f(0f, 7.5f, 0f), image.getImagePositionPatient(0));
			// The second slice differs from the first only in z, by the 5 mm slice spacing.
			assertEquals(new Point3f(0f, 7.5f, 5f), image.getImagePositionPatient(1));
		}
	}

	@Test
	void listingWritesNothing(@TempDir Path dir) throws Exception
	{
		final DefaultMutableTreeNode node = new DefaultMutableTreeNode();
		SeriesTree.loadFiles(node, writeSlices(dir), System.out, System.err, false);
		final File out = dir.resolve("out").toFile();
		assertTrue(out.mkdir());
		final ByteArrayOutputStream listing = new ByteArrayOutputStream();
		// The last flag lists instead of writing; the count still reports the one series.
		assertEquals(1, ImageImporter.writeTree(node, Converter.imageClassNamed("NIFTI-1"), TimePointSplit.DEFAULT,
				ImageOverwriteBehaviour.DEFAULT, false, false, false, true, out, new PrintStream(listing, true), System.err,
				false));   // -l
		assertEquals(0, out.list().length);
		// The listing goes to the stream passed as the output stream, captured here, and names the
		// patient.
		assertTrue(listing.toString().contains("Test^Patient"), listing.toString());
	}

	@Test
	void anonymisedConversionHidesThePatientName(@TempDir Path dir) throws Exception
	{
		final DefaultMutableTreeNode node = new DefaultMutableTreeNode();
		SeriesTree.loadFiles(node, writeSlices(dir), System.out, System.err, false);
		final File out = dir.resolve("out").toFile();
		assertTrue(out.mkdir());
		assertEquals(1, ImageImporter.writeTree(node, Converter.imageClassNamed("NIFTI-1"), TimePointSplit.DEFAULT,
				ImageOverwriteBehaviour.DEFAULT, true, false, false, false, out, System.out, System.err, false)); // -a
		final File[] files = out.listFiles();
		assertNotNull(files);
		assertEquals(1, files.length);
		// Neither the patient name nor the ID may appear in the output file name.
		assertFalse(files[0].getName().contains("Test"), files[0].getName());
		assertFalse(files[0].getName().contains("ID-1"), files[0].getName());
		try (ReadableImage image = ImageUtils.getReadableImage(files[0].getPath()))
		{
			assertEquals("Anonymous", image.getPatientName());
			// Only the ID's change is checked, not the value that replaces it.
			assertNotEquals("ID-1", image.getPatientID());
			assertSlicesInPositionOrder(image);
		}
	}

	@Test
	void anImageAlreadyThereIsCopiedKeptOrOverwrittenAsAsked(@TempDir Path dir) throws Exception
	{
		final DefaultMutableTreeNode node = new DefaultMutableTreeNode();
		SeriesTree.loadFiles(node, writeSlices(dir), System.out, System.err, false);
		final File out = dir.resolve("out").toFile();
		assertTrue(out.mkdir());
		assertEquals(1, writeNifti(node, out, ImageOverwriteBehaviour.DEFAULT));
		// Records the first output so each later behaviour can be judged against it.
		final File first = out.listFiles()[0];
		assertEquals(1, writeNifti(node, out, ImageOverwriteBehaviour.CREATE_COPY_FILENAME));   // -o copy
		// The copy gets "_copy_1" before ".nii".
		assertTrue(new File(out, first.getName().replace(".nii", "_copy_1.nii")).isFile());
		// Spoiling the first file lets keep (bytes unchanged) and overwrite (valid image again) be
		// told apart.
		Files.writeString(first.toPath(), "spoilt");
		// Keep writes nothing and counts 0 created.
		assertEquals(0, writeNifti(node, out, ImageOverwriteBehaviour.DO_NOT_OVERWRITE));      // -o keep
		assertEquals("spoilt", Files.readString(first.toPath()));
		assertEquals(1, writeNifti(node, out, ImageOverwriteBehaviour.OVERWRITE));             // -o overwrite
		// Overwrite replaces the file in place, so only the original and the copy remain.
		assertEquals(2, out.list().length);
		try (ReadableImage image = ImageUtils.getReadableImage(first.getPath()))
		{
			assertSlicesInPositionOrder(image);
		}
	}

	private static int writeNifti(final DefaultMutableTreeNode node, final File out,
								  final ImageOverwriteBehaviour behaviour) throws Exception
	{
		// Writes the series as NIfTI-1 with every flag off and the given overwrite behaviour,
		// returning the count created.
		return ImageImporter.writeTree(node, Converter.imageClassNamed("NIFTI-1"), TimePointSplit.DEFAULT, behaviour,
									   false, false, false, false, out, System.out, System.err, false);
	}

	@Test
	void aScannedSeriesImportsAsOneImageInMemory(@TempDir Path dir) throws Exception
	{
		// the window's "Import Selected" (and a drop on the viewer) takes the series without writing it
		final DefaultMutableTreeNode node = new DefaultMutableTreeNode();
		SeriesTree.loadFiles(node, writeSlices(dir), System.out, System.err, false);
		// With no output class or folder the series comes back as an open image; the try closes
		// it.
		try (ReadableImage image = ImageImporter.convertTreeToImage(node, null, TimePointSplit.DEFAULT,
				ImageOverwriteBehaviour.DEFAULT, false, false, false, null, null, null))
		{
			assertSlicesInPositionOrder(image);
		}
	}

	@Test
	void aMultiEchoSeriesBecomesOneFourDImageOrOneImagePerEcho(@TempDir Path dir) throws Exception
	{
		final DCMImage series = DCMImage.newInstance(N, N, 1, 1, PixelDataType.SHORT, Modality.MAGNETIC_RESONANCE,
													 BodyPart.HEAD, Laterality.LEFT, "Test^Patient", "ID-1",
													 PatientPosition.HFS, null, "S1", 4, null, null);
		series.setPixelSpacing(new Float[]{0.5f, 0.5f, 5f});
		series.setImageOrientationPatient(new Vector3f[]{new Vector3f(1, 0, 0), new Vector3f(0, 1, 0)}, 0);
		final File[] files = new File[4];
		// Files are stored in reverse order, index 3 - 2*echo - slice: echo 0 slice 0 at 3, echo 1
		// slice 1 at 0. The importer must therefore sort by echo and position, not by argument
		// order.
		for (int echo = 0; echo < 2; echo++)
			for (int slice = 0; slice < 2; slice++)
			{
				// Echoes differ only in TE (10 and 30) and in pixel value 100*echo + slice, so
				// echo 1 slice 1 is all 101.
				series.setScanTE(10f + 20f * echo);
				final short[] pixels = new short[N * N];
				Arrays.fill(pixels, (short)(100 * echo + slice));
				// The one-slice image is reused: each pass overwrites slice 0 and its position,
				// and then writes a new file.
				series.putSlice(pixels, 0);
				series.setImagePositionPatient(new Point3f(0, 0, 5f * slice), 0);
				files[3 - 2 * echo - slice] = new File(dir.toFile(), "e" + echo + "s" + slice + ".dcm");
				series.write(files[3 - 2 * echo - slice].getPath());
			}
		series.close();

		for (TimePointSplit split : new TimePointSplit[]{TimePointSplit.FOUR_D, TimePointSplit.SEPARATE})
		{
			final DefaultMutableTreeNode node = new DefaultMutableTreeNode();
			SeriesTree.loadFiles(node, files, System.out, System.err, false);
			final File out = dir.resolve(split.name()).toFile();
			assertTrue(out.mkdir());
			// FOUR_D gives one image of two frames; SEPARATE gives one single-frame image per
			// echo.
			final int nImages = split == TimePointSplit.FOUR_D ? 1 : 2;
			assertEquals(nImages, ImageImporter.writeTree(node, Converter.imageClassNamed("NIFTI-1"), split,
					ImageOverwriteBehaviour.DEFAULT, false, false, false, false, out, System.out, System.err, false));
			final File[] images = out.listFiles();
			assertNotNull(images);
			// After sorting, image i is expected to hold echo i when echoes are split.
			Arrays.sort(images);
			assertEquals(nImages, images.length);
			// Worked values: with FOUR_D, i = 0 and k = 0..3 give 0, 1, 100, 101; with SEPARATE,
			// image 1 and k = 0..1 give 100, 101.
			for (int i = 0; i < nImages; i++)
				try (ReadableImage image = ImageUtils.getReadableImage(images[i].getPath()))
				{
					assertEquals(2, image.getNSlices());
					assertEquals(2 / nImages, image.getNFrames());
					// slices in position order within each echo, the echoes in TE order
					for (int k = 0; k < 4 / nImages; k++)
						assertEquals(100 * (i + k / 2) + k % 2, ((short[])image.getSlice(k))[0]);
				}
		}
	}

	@Test
	void eachVoxelOfASeriesNotInRadiologicalOrderKeepsItsPlace(@TempDir Path dir) throws Exception
	{
		// axial slices whose rows run to the patient's right and columns to the front, a bright voxel in the second;
		// a hundred rows keep each file above the 1024 bytes that the importer asks of an image
		final DCMImage series = DCMImage.newInstance(3, 100, 1, 1, PixelDataType.SHORT, Modality.MAGNETIC_RESONANCE,
													 BodyPart.HEAD, Laterality.LEFT, "Test^Patient", "ID-1",
													 PatientPosition.HFS, null, "S1", 3, null, null);
		series.setPixelSpacing(new Float[]{1f, 2f, 5f});
		final File[] files = new File[2];
		for (int slice = 0; slice < 2; slice++)
		{
			// Rows step along -x and columns along -y from origin (5, 6, 5*slice), so voxel
			// positions depend on the orientation, not just on indices.
			series.setImageOrientationPositionPatient(new Vector3f[]{new Vector3f(-1, 0, 0), new Vector3f(0, -1, 0),
												new Vector3f(0, 0, 1)}, new Point3f(5f, 6f, 5f * slice), false);
			final short[] pix = new short[300];
			Arrays.fill(pix, (short)1);
			// Pixel 1 is row 0, column 1; only slice 1 gets 80, so the brightest voxel is unique.
			pix[1] = slice == 1 ? (short)80 : 2;
			series.putPix(pix, false);
			// write returns the path it wrote, wrapped as the slice's file.
			files[slice] = new File(series.write(dir.resolve("s" + slice + ".dcm").toString()));
		}
		series.close();

		// Both a NIfTI and a DICOM output must put the bright voxel at the same patient position.
		for (String outputType : new String[]{"NIFTI-1", DCMImage.getCommonName()})
		{
			final DefaultMutableTreeNode node = new DefaultMutableTreeNode();
			SeriesTree.loadFiles(node, files, System.out, System.err, false);
			// Each output type gets its own folder, since convert's mkdir of "out" must succeed.
			final File[] converted = convert(node, Files.createDirectory(dir.resolve(outputType)), outputType).listFiles();
			try (ReadableImage image = ImageUtils.getReadableImage(converted[0].getPath()))
			{
				// Expected point: origin (5, 6, 5) plus column 1 x 1 mm along (-1, 0, 0) gives (4,
				// 6, 5).
				assertEquals(new Point3f(4f, 6f, 5f), BrightestVoxel.position(image), outputType);
			}
		}
	}

	/** Writes the two slices, the second one first, and scans them as the program scans its file arguments. */
	private static File convert(final Path dir, final String outputType) throws Exception
	{
		final DefaultMutableTreeNode node = new DefaultMutableTreeNode();
		SeriesTree.loadFiles(node, writeSlices(dir), System.out, System.err, false);
		return convert(node, dir, outputType);
	}

	/** Writes the scanned images in a new folder as the named output type. */
	private static File convert(final DefaultMutableTreeNode node, final Path dir, final String outputType)
		throws Exception
	{
		// One child means the scan grouped both files into a single series.
		assertEquals(1, node.getChildCount());
		final File out = dir.resolve("out").toFile();
		// mkdir fails if "out" exists, so each convert call needs a fresh directory.
		assertTrue(out.mkdir());
		final int created = ImageImporter.writeTree(node, Converter.imageClassNamed(outputType),
													TimePointSplit.DEFAULT, ImageOverwriteBehaviour.DEFAULT,
													false, false, false, false, out, System.out, System.err, false);
		// writeTree returns how many images it created; one series gives 1.
		assertEquals(1, created);
		return out;
	}

	/** Writes slice 2 and slice 1 of one series as files of their own. */
	static File[] writeSlices(final Path dir) throws Exception
	{
		final DCMImage slices = DCMImage.newInstance(N, N, 1, 1, PixelDataType.SHORT, Modality.MAGNETIC_RESONANCE,
													 BodyPart.HEAD, Laterality.LEFT, "Test^Patient", "ID-1",
													 PatientPosition.HFS, null, "S1", 3, null, null);
		// 0.5 mm in-plane spacing and 5 mm between slices, the values the Analyze test checks.
		slices.setPixelSpacing(new Float[]{0.5f, 0.5f, 5f});
		slices.setImageOrientationPatient(new Vector3f[]{new Vector3f(1, 0, 0), new Vector3f(0, 1, 0)}, 0);
		// slice2.dcm (slice index 1, z = 5) comes first, so output order must come from position,
		// not from argument order.
		final File[] files = {writeSlice(slices, dir.resolve("slice2.dcm").toFile(), 1, 5f),
							  writeSlice(slices, dir.resolve("slice1.dcm").toFile(), 0, 0f)};
		slices.close();
		return files;
	}

	/**
	 * Makes a DICOMDIR (explicit VR little endian) with a patient, a study, a series and an image
	 * record for each file, linked by their lower-level and next-record offsets.
	 */
	private static byte[] dicomDir(final File[] images)
	{
		final ByteArrayOutputStream meta = new ByteArrayOutputStream();
		// Group 2 is the file meta information; it is built apart so that its byte count can go
		// into the group length written before it.
		element(meta, 2, 1, "OB", new byte[]{0, 1});
		element(meta, 2, 2, "UI", text("1.2.840.10008.1.3.10", '\0'));
		element(meta, 2, 3, "UI", text("1.2.3.4.9", '\0'));
		element(meta, 2, 0x10, "UI", text("1.2.840.10008.1.2.1", '\0'));
		final ByteArrayOutputStream file = new ByteArrayOutputStream();
		// A 128-byte zero preamble and "DICM" start a DICOM file, as the standard lays out.
		file.write(new byte[128], 0, 128);
		file.writeBytes("DICM".getBytes(StandardCharsets.US_ASCII));
		element(file, 2, 0, "UL", le(meta.size()));
		file.writeBytes(meta.toByteArray());

		// the records' sizes do not depend on their offsets: lay them out, then fill the offsets in
		final int nRecords = 3 + images.length;
		// offsets[r] is record r's byte offset from the file start; offsets[nRecords] is the end
		// of the last record.
		final int[] offsets = new int[nRecords + 1];
		// 12 bytes is the long-form header that element writes for the SQ: tag 4, VR 2, reserved
		// 2, length 4.
		offsets[0] = file.size() + 12;                      // after the sequence element's header
		byte[][] records = new byte[nRecords][];
		// Pass 0 reads offsets not yet computed as 0, but a UL is always 4 bytes, so sizes and
		// offsets are right after pass 0 and pass 1 writes the real links.
		for (int pass = 0; pass < 2; pass++)
			for (int r = 0; r < nRecords; r++)
			{
				final int image = r - 3;
				// Only image records have a next sibling, and the last image gets 0; patient,
				// study and series are each alone at their level.
				final int next = image >= 0 && image < images.length - 1 ? offsets[r + 1] : 0;
				// Patient, study and series each point down to the record that follows, the last
				// one to the first image.
				final int lower = r < 3 ? offsets[r + 1] : 0;
				final ByteArrayOutputStream record = new ByteArrayOutputStream();
				element(record, 4, 0x1400, "UL", le(next));
				// (0004,1410) 0xFFFF marks the record in use.
				element(record, 4, 0x1410, "US", new byte[]{(byte)0xFF, (byte)0xFF});
				element(record, 4, 0x1420, "UL", le(lower));
				// Math.min makes every record from index 3 on an IMAGE record.
				element(record, 4, 0x1430, "CS", text(new String[]{"PATIENT", "STUDY", "SERIES", "IMAGE"}[Math.min(r, 3)], ' '));
				if (r == 0)
				{
					element(record, 0x10, 0x10, "PN", text("Test^Patient", ' '));
					element(record, 0x10, 0x20, "LO", text("ID-1", ' '));
				}
				else if (r == 1)
				{
					element(record, 8, 0x20, "DA", text("20260101", ' '));
					element(record, 0x20, 0x0D, "UI", text("1.2.3.4.1", '\0'));
				}
				else if (r == 2)
				{
					element(record, 8, 0x60, "CS", text("MR", ' '));
					element(record, 0x20, 0x0E, "UI", text("1.2.3.4.2", '\0'));
					element(record, 0x20, 0x11, "IS", text("3", ' '));
				}
				else
				{
					element(record, 4, 0x1500, "CS", text(images[image].getName(), ' '));
					// Instance numbers count down: slice2.dcm (image 0) gets 2 and slice1.dcm gets
					// 1, matching position order.
					element(record, 0x20, 0x13, "IS", text(Integer.toString(images.length - image), ' '));
				}
				// Each record is an item: tag (FFFE,E000) and a 4-byte length, 8 bytes, then the
				// record's elements.
				final ByteBuffer item = ByteBuffer.allocate(8 + record.size()).order(ByteOrder.LITTLE_ENDIAN);
				item.putShort((short)0xFFFE).putShort((short)0xE000).putInt(record.size()).put(record.toByteArray());
				records[r] = item.array();
				offsets[r + 1] = offsets[r] + records[r].length;
			}
		final ByteArrayOutputStream sequence = new ByteArrayOutputStream();
		for (byte[] record : records)
			sequence.writeBytes(record);
		// The SQ header size here is the 12 bytes assumed for offsets[0].
		element(file, 4, 0x1220, "SQ", sequence.toByteArray());
		return file.toByteArray();
	}

	/** Writes an explicit VR little-endian element. */
	private static void element(final ByteArrayOutputStream out, final int group, final int element, final String vr,
								final byte[] value)
	{
		// OB and SQ use two reserved bytes and a 4-byte length; the other VRs used here take a
		// 2-byte length.
		final boolean longForm = vr.equals("OB") || vr.equals("SQ");
		final ByteBuffer header = ByteBuffer.allocate(longForm ? 12 : 8).order(ByteOrder.LITTLE_ENDIAN);
		header.putShort((short)group).putShort((short)element).put(vr.getBytes(StandardCharsets.US_ASCII));
		if (longForm)
			header.putShort((short)0).putInt(value.length);
		else
			header.putShort((short)value.length);
		out.writeBytes(header.array());
		out.writeBytes(value);
	}

	private static byte[] text(final String value, final char pad)
	{
		// DICOM values must have even length: "3" becomes "3 " and a UID gets a NUL; "ID-1" stays
		// as it is.
		return (value.length() % 2 == 0 ? value : value + pad).getBytes(StandardCharsets.US_ASCII);
	}

	private static byte[] le(final int value)
	{
		// Four little-endian bytes for UL values and the group length.
		return ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(value).array();
	}

	/** Writes the one slice of a series image at a position, as a file of its own. */
	private static File writeSlice(final DCMImage image, final File file, final int slice, final float z)
		throws Exception
	{
		// The image has one slice, so each call replaces slice 0 and its position before writing.
		image.putSlice(slicePixels(slice), 0);
		image.setImagePositionPatient(new Point3f(0, 0, z), 0);
		image.write(file.getPath());
		return file;
	}

	private static short[] slicePixels(final int slice)
	{
		final short[] pixels = new short[N * N];
		for (int i = 0; i < pixels.length; i++)
			pixels[i] = (short)(slice == 0 ? i : -i - 1);
		return pixels;
	}

	static void assertSlicesInPositionOrder(final ReadableImage image) throws Exception
	{
		// Passes only if the z = 0 slice (values 0..255) is slice 0.
		assertEquals(2, image.getNSlices());
		assertArrayEquals(slicePixels(0), (short[])image.getSlice(0));
		assertArrayEquals(slicePixels(1), (short[])image.getSlice(1));
	}
}
