package com.velsavia.varian;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velsavia.apps.convert.Converter;
import com.velsavia.dicomdir.ImageImporter;
import com.velsavia.dicomdir.ImageInfo;
import com.velsavia.dicomdir.ImageOverwriteBehaviour;
import com.velsavia.dicomdir.SeriesTree;
import com.velsavia.dicomdir.TimePointSplit;
import com.velsavia.image.ImageUtils;
import com.velsavia.image.ReadableImage;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.tree.DefaultMutableTreeNode;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Writes Varian FDF files (text header, a zero byte, little-endian float pixels) and opens them
 * through the importer that the Converter and the viewer use: a file opens as an FDF image with the
 * header's matrix and spacing and the pixels of each slice, turned to the patient's axes; a folder
 * of single-slice files converts to one image with its slices in location order.
 */
class VarianFdfImageTest
{
	@Test
	void anFdfFileReadsThroughTheImporter(@TempDir Path dir) throws Exception
	{
		final int nCols = 16, nRows = 8, nSlices = 2;
		final File file = writeFdf(dir.resolve("image.fdf").toFile(), nCols, nRows, nSlices, 0f, 0);
		final ImageInfo image = ImageImporter.readImage(file, null, true);
		assertTrue(image instanceof VarianFdfImage, image.getClass().getName());
		assertEquals(nCols, image.getNCols());
		assertEquals(nRows, image.getNRows());
		assertEquals(nSlices, image.getNSlices());
		assertArrayEquals(new float[]{2f, 2f, 4f}, image.getPixelSpacing(), 1e-5f);
		final float[] second = (float[])image.getSlice(1);
		assertEquals(nCols * nRows, second.length);
		// the FDF y axis runs against the patient's, so each slice comes back with its rows reversed
		for (int r = 0; r < nRows; r++)
			for (int c = 0; c < nCols; c++)
				assertEquals((nCols * nRows + (nRows - 1 - r) * nCols + c) * 0.5f - 3f, second[r * nCols + c]);
	}

	@Test
	void aFolderOfFdfSlicesConvertsToOneImage(@TempDir Path dir) throws Exception
	{
		// as the Converter does with the folder that the scanner writes: "-d out -u NIFTI-1 scan.img"
		final Path scan = Files.createDirectory(dir.resolve("scan.img"));
		writeFdf(scan.resolve("slice002image001echo001.fdf").toFile(), 16, 16, 1, 0.5f, 1000);
		writeFdf(scan.resolve("slice001image001echo001.fdf").toFile(), 16, 16, 1, 0f, 0);
		final File out = convertToNifti(scan, dir);
		try (ReadableImage image = ImageUtils.getReadableImage(out.listFiles()[0].getPath()))
		{
			assertEquals(2, image.getNSlices());
			assertEquals(5f, image.getPixelZSize(), 1e-4f);
			// slices in location order
			assertEquals(-3f, ((float[])image.getSlice(0))[15 * 16]);
			assertEquals(500 - 3f, ((float[])image.getSlice(1))[15 * 16]);
		}
	}

	@Test
	void anFdfFileWithoutSliceThicknessConverts(@TempDir Path dir) throws Exception
	{
		// a 2-D file whose roi gives only the in-plane extent: the slice thickness is not known
		final Path scan = Files.createDirectory(dir.resolve("scan.img"));
		final Path file = writeFdf(scan.resolve("slice001image001echo001.fdf").toFile(), 16, 16, 1, 0f, 0).toPath();
		Files.write(file, new String(Files.readAllBytes(file), StandardCharsets.ISO_8859_1)
			.replace("{3.2,1.6,0.8}", "{3.2,1.6}").getBytes(StandardCharsets.ISO_8859_1));
		convertToNifti(scan, dir);
	}

	/** Converts the scan folder to one NIfTI image in dir/out, as "-d out -u NIFTI-1 scan.img" does, and returns out. */
	private static File convertToNifti(final Path scan, final Path dir) throws Exception
	{
		final DefaultMutableTreeNode node = new DefaultMutableTreeNode();
		SeriesTree.loadFiles(node, new File[]{scan.toFile()}, System.out, System.err, false);
		final File out = dir.resolve("out").toFile();
		assertTrue(out.mkdir());
		assertEquals(1, ImageImporter.writeTree(node, Converter.imageClassNamed("NIFTI-1"), TimePointSplit.DEFAULT,
				ImageOverwriteBehaviour.DEFAULT, false, false, false, false, out, System.out, System.err, false));
		return out;
	}

	/**
	 * Writes an FDF file: its text header, a zero byte, and little-endian float pixels of value
	 * (first + i) / 2 - 3 for pixel i; the location is in cm, along the magnet's z axis.
	 */
	private static File writeFdf(final File file, final int nCols, final int nRows, final int nSlices,
								 final float location, final int first) throws Exception
	{
		final String header = "#!/usr/local/fdf/startup\n"
			+ "float  rank = " + (nSlices > 1 ? 3 : 2) + ";\n"
			+ "char  *storage = \"float\";\n"
			+ "float  bits = 32;\n"
			+ "float  matrix[] = {" + nCols + ", " + nRows + (nSlices > 1 ? ", " + nSlices : "") + "};\n"
			+ "char  *ordinate[] = { \"intensity\" };\n"
			+ "float  location[] = {0.0,0.0," + location + "};\n"
			+ "float  roi[] = {3.2,1.6,0.8};\n"
			+ "float  orientation[] = {1.0,0.0,0.0,0.0,1.0,0.0,0.0,0.0,1.0};\n"
			+ "int    bigendian = 0;\n"
			+ "checksum = 0;\n\f\n";
		final ByteBuffer pixels = ByteBuffer.allocate(nCols * nRows * nSlices * 4).order(ByteOrder.LITTLE_ENDIAN);
		for (int i = 0; i < nCols * nRows * nSlices; i++)
			pixels.putFloat((first + i) * 0.5f - 3f);
		try (FileOutputStream out = new FileOutputStream(file))
		{
			out.write(header.getBytes(StandardCharsets.US_ASCII));
			out.write(0);
			out.write(pixels.array());
		}
		return file;
	}
}
