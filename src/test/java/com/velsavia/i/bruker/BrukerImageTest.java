package com.velsavia.i.bruker;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velsavia.apps.convert.Converter;
import com.velsavia.dicom.PatientPosition;
import com.velsavia.dicomdir.ImageImporter;
import com.velsavia.dicomdir.ImageInfo;
import com.velsavia.dicomdir.ImageOverwriteBehaviour;
import com.velsavia.dicomdir.SeriesTree;
import com.velsavia.dicomdir.TimePointSplit;
import com.velsavia.image.ImageUtils;
import com.velsavia.image.ReadableImage;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.swing.tree.DefaultMutableTreeNode;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Writes a small ParaVision scan folder (subject, method, reco and a 2dseq of little-endian shorts
 * scaled by RECO_map_slope and RECO_map_offset) and opens its 2dseq through the importer that the
 * Converter and the viewer use: the parameters come from the files at their levels of the folder
 * tree and the pixels come back scaled, frame after frame; and converts it as the Converter does.
 */
class BrukerImageTest
{
	private static final int N = 16;

	@Test
	void a2dseqReadsThroughTheImporter(@TempDir Path dir) throws Exception
	{
		final int nCols = N, nRows = N, nSlices = 2;
		final ImageInfo image = ImageImporter.readImage(writeScan(dir), null, true);
		assertTrue(image instanceof BrukerImage, image.getClass().getName());
		assertEquals("Test Patient", image.getPatientName());
		assertEquals(PatientPosition.HFS, image.getPatientPosition());
		assertEquals(nSlices, image.getNSlices());
		assertEquals(1, image.getNFrames());
		assertArrayEquals(new float[]{2f, 1f, 1.5f}, image.getPixelSpacing(), 1e-5f);
		// each stored value is divided by RECO_map_slope and has RECO_map_offset taken off
		final float[] second = (float[])image.getSlice(1);
		for (int i = 0; i < second.length; i++)
			assertEquals((nCols * nRows + i - 100) / 2f - 1f, second[i], 1e-5f);
	}

	@Test
	void echoFrameGroupsReadFrameAfterFrame(@TempDir Path dir) throws Exception
	{
		// visu_pars lists the echoes as the faster-varying frame group: the 2dseq planes are
		// (slice 0, echo 0), (slice 0, echo 1), (slice 1, echo 0), (slice 1, echo 1)
		final File file = writeScan(dir, 2);
		Files.writeString(file.toPath().resolveSibling("visu_pars"), "##$VisuFGOrderDescDim=2\n"
			+ "##$VisuFGOrderDesc=( 2 )\n(2, <FG_ECHO>, <>, 0, 1) (2, <FG_SLICE>, <>, 1, 2)\n##END=\n");
		final ImageInfo image = ImageImporter.readImage(file, null, true);
		assertEquals(2, image.getNSlices());
		assertEquals(2, image.getNFrames());
		for (int echo = 0; echo < 2; echo++)
			for (int slice = 0; slice < 2; slice++)
				assertEquals(((slice * 2 + echo) * N * N - 100) / 2f - 1f,
							 ((float[])image.getSlice(echo * 2 + slice))[0], 1e-5f);
	}

	@Test
	void theFirstDiffusionImageHasItsBValue(@TempDir Path dir) throws Exception
	{
		final File file = writeScan(dir);
		final Path method = dir.resolve("study/3/method");
		Files.writeString(method, Files.readString(method).replace("##END=", "##$PVM_DwNDiffExp=1\n##$PVM_DwBvalEach=( 1 )\n1000\n##END="));
		assertEquals(1000f, ImageImporter.readImage(file, null, true).getSliceDWbValue(0));
	}

	@Test
	void complexEchoFrameGroupsKeepTheirValues(@TempDir Path dir) throws Exception
	{
		// 8 planes: the reals of (slice, echo) in echo-fastest order, then the imaginaries
		final File file = writeScan(dir, 4);
		final Path reco = file.toPath().resolveSibling("reco");
		Files.writeString(reco, Files.readString(reco).replace("##END=", "##$RECO_image_type=COMPLEX_IMAGE\n##END="));
		Files.writeString(file.toPath().resolveSibling("visu_pars"), "##$VisuFGOrderDescDim=2\n"
			+ "##$VisuFGOrderDesc=( 2 )\n(2, <FG_ECHO>, <>, 0, 1) (2, <FG_SLICE>, <>, 1, 2)\n##END=\n");
		final ImageInfo image = ImageImporter.readImage(file, null, true);
		for (int echo = 0; echo < 2; echo++)
			for (int slice = 0; slice < 2; slice++)
			{
				final float[] pix = (float[])image.getSlice(echo * 2 + slice);
				assertEquals(((slice * 2 + echo) * N * N - 100) / 2f - 1f, pix[0], 1e-5f);
				assertEquals(((4 + slice * 2 + echo) * N * N - 100) / 2f - 1f, pix[1], 1e-5f);
			}
	}

	/** Writes study/subject, study/3/method, study/3/pdata/1/reco and the 2dseq of two slices (of each frame). */
	private static File writeScan(final Path dir) throws Exception
	{
		return writeScan(dir, 1);
	}

	private static File writeScan(final Path dir, final int nFrames) throws Exception
	{
		final int nCols = N, nRows = N, nPlanes = 2 * nFrames;
		final Path scan = dir.resolve("study/3");
		final Path pdata = scan.resolve("pdata/1");
		Files.createDirectories(pdata);
		Files.writeString(dir.resolve("study/subject"), "##$SUBJECT_name_string=( 64 )\n<Test Patient>\n"
			+ "##$SUBJECT_pos_valid=Yes\n##$SUBJECT_entry=SUBJ_ENTRY_HeadFirst\n"
			+ "##$SUBJECT_position=SUBJ_POS_Supine\n##END=\n");
		Files.writeString(scan.resolve("method"), "##$PVM_SPackArrNSlices=( 1 )\n2\n##$PVM_SliceThick=1.5\n##END=\n");
		Files.writeString(pdata.resolve("reco"), "##$RECO_size=( 2 )\n" + nCols + " " + nRows + "\n"
			+ "##$RECO_transposition=( 2 )\n0 0\n##$RECO_fov=( 2 )\n3.2 1.6\n"
			+ "##$RECO_wordtype=_16BIT_SGN_INT\n##$RECO_byte_order=littleEndian\n"
			+ "##$RECO_map_slope=( 2 )\n2 2\n##$RECO_map_offset=( 2 )\n1 1\n##END=\n");
		final ByteBuffer pixels = ByteBuffer.allocate(nCols * nRows * nPlanes * 2).order(ByteOrder.LITTLE_ENDIAN);
		for (int i = 0; i < nCols * nRows * nPlanes; i++)
			pixels.putShort((short)(i - 100));
		final File file = pdata.resolve("2dseq").toFile();
		Files.write(file.toPath(), pixels.array());
		return file;
	}

	@Test
	void aDiffusionScanConvertsWithItsDiffusionFiles(@TempDir Path dir) throws Exception
	{
		// as the Converter does with -b: an unweighted frame (b 5, no gradient direction), then a
		// frame weighted along x (b 1000)
		final File file = writeScan(dir, 2);
		final Path method = dir.resolve("study/3/method");
		Files.writeString(method, Files.readString(method).replace("##END=", "##$PVM_DwNDiffExp=2\n"
			+ "##$PVM_DwBvalEach=( 2 )\n5 1000\n##$PVM_DwGradVec=( 2, 3 )\n0 0 0 1 0 0\n##END="));
		Files.writeString(file.toPath().resolveSibling("visu_pars"), "##$VisuFGOrderDescDim=2\n"
			+ "##$VisuFGOrderDesc=( 2 )\n(2, <FG_SLICE>, <>, 0, 1) (2, <FG_ECHO>, <>, 1, 2)\n##END=\n");
		final DefaultMutableTreeNode node = new DefaultMutableTreeNode();
		SeriesTree.loadFiles(node, new File[]{file}, System.out, System.err, false);
		final File out = dir.resolve("out").toFile();
		assertTrue(out.mkdir());
		assertEquals(1, ImageImporter.writeTree(node, Converter.imageClassNamed("NIFTI-1"), TimePointSplit.DEFAULT,
				ImageOverwriteBehaviour.DEFAULT, false, true, false, false, out, System.out, System.err, false));
		final File[] bvec = out.listFiles((d, name) -> name.endsWith(".bvec"));
		assertEquals(1, bvec.length);
		assertEquals(List.of("0 1", "0 0", "0 0"), Files.readAllLines(bvec[0].toPath()).stream().map(String::trim).toList());
	}

	@Test
	void a2dseqConvertsToNifti(@TempDir Path dir) throws Exception
	{
		// as the Converter does: "-d out -u NIFTI-1 study/3/pdata/1/2dseq"
		final DefaultMutableTreeNode node = new DefaultMutableTreeNode();
		SeriesTree.loadFiles(node, new File[]{writeScan(dir)}, System.out, System.err, false);
		final File out = dir.resolve("out").toFile();
		assertTrue(out.mkdir());
		assertEquals(1, ImageImporter.writeTree(node, Converter.imageClassNamed("NIFTI-1"), TimePointSplit.DEFAULT,
				ImageOverwriteBehaviour.DEFAULT, false, false, false, false, out, System.out, System.err, false));
		try (ReadableImage image = ImageUtils.getReadableImage(out.listFiles()[0].getPath()))
		{
			assertEquals(2, image.getNSlices());
			assertEquals("Test Patient", image.getPatientName());
			assertEquals((N * N - 100) / 2f - 1f, ((float[])image.getSlice(1))[0], 1e-5f);
		}
	}
}
