package com.velsavia.apps.fuzzy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.velsavia.apps.CommandLineParsing;
import com.velsavia.dicom.BodyPart;
import com.velsavia.dicom.DCMImage;
import com.velsavia.dicom.Laterality;
import com.velsavia.dicom.Modality;
import com.velsavia.dicom.PatientPosition;
import com.velsavia.dicomdir.ImageImporter;
import com.velsavia.dicomdir.ImageOverwriteBehaviour;
import com.velsavia.dicomdir.SeriesTree;
import com.velsavia.dicomdir.TimePointSplit;
import com.velsavia.image.ImageUtils;
import com.velsavia.image.PixelDataType;
import com.velsavia.image.ReadableImage;
import com.velsavia.multisliceimage.Analyze.ANZPixFormat;
import com.velsavia.multisliceimage.Analyze.NIFTIImage;
import com.velsavia.multisliceimage.roi.Marker;
import com.velsavia.multisliceimage.roi.ROI;
import com.velsavia.platform.ExitStatus;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.MonitorWorker;

import java.awt.geom.Rectangle2D;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.swing.tree.DefaultMutableTreeNode;

import org.jogamp.vecmath.Point3f;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Grows a region from a seed marker, as the FuzzyConnector program does past its licence check with
 * its default threshold: the output ROI file outlines the bright square that holds the seed. An
 * input image whose pixels cannot be read is reported as a bad input image.
 */
class FuzzyConnectionWorkerTest
{
	@Test
	void theRegionGrownFromTheSeedOutlinesTheBrightSquare(@TempDir Path dir) throws Exception
	{
		final short n = 16;
		final short[] pix = new short[n * n];
		for (int r = 0; r < n; r++)
			for (int c = 0; c < n; c++)
				pix[r * n + c] = (short)(((r + c) % 2 == 0 ? 2 : -2) + ((r >= 4 && r < 12 && c >= 4 && c < 12) ? 100 : 10));
		final NIFTIImage image = new NIFTIImage(n, n, (short)1, (short)1, ANZPixFormat.getInstance(PixelDataType.SHORT));
		image.setPixelXSize(1.0f);
		image.setPixelYSize(1.0f);
		image.setPixelZSize(1.0f);
		image.putPix(pix);
		final String name = dir.resolve("square").toString();
		image.write(name);
		image.close();
		final String outName = dir.resolve("squareFeatures.roi").toString();
		final Marker seed = new Marker(0.5, 0.5);
		seed.setSlice(0);

		// the worker that FuzzyConnector's main creates, with its default options
		final FuzzyConnector connector = new FuzzyConnector();
		final MonitorWorker worker = connector.createWorker(connector, List.of(seed),
															new ReadableImage[] {ImageUtils.getReadableImage(name)},
															FuzzyConnector.getDefaultThreshold(),
															false, null, false, false, false, false, outName, false, null);
		assertEquals(ExitStatus.NORMAL, worker.doInBackground());

		try (FileInputStream in = new FileInputStream(outName))
		{
			final List<ROI> rois = ROI.getROIs(in);
			assertEquals(1, rois.size());
			final Rectangle2D bounds = rois.get(0).getBoundingRectangle(n, n, 1.0f, 1.0f);
			// the outline follows the threshold contour between the square's edge pixels and the background
			assertEquals(4.0, bounds.getX(), 0.5);
			assertEquals(4.0, bounds.getY(), 0.5);
			assertEquals(8.0, bounds.getWidth(), 0.5);
			assertEquals(8.0, bounds.getHeight(), 0.5);
		}
	}

	/**
	 * FuzzyConnector's command line with its reversed-slices option (-r) is parsed, as its main
	 * does past the licence check, and not refused as an unknown option.
	 */
	@Test
	void theReversedSlicesOptionIsTaken(@TempDir Path dir) throws Exception
	{
		final NIFTIImage image = new NIFTIImage((short)4, (short)4, (short)2, (short)1, ANZPixFormat.getInstance(PixelDataType.SHORT));
		image.setPixelXSize(1.0f);
		image.setPixelYSize(1.0f);
		image.setPixelZSize(1.0f);
		image.putPix(new short[32]);
		final String name = dir.resolve("slices").toString();
		image.write(name);
		image.close();
		final Marker seed = new Marker(0.5, 0.5);
		seed.setSlice(0);
		try (Writer writer = new FileWriter(name + ".roi"))     // the seeds file that main looks for
		{
			ROI.write(List.of(seed), writer, name, null, 4, 4, 1.0f, 1.0f, null, null);
		}

		final CommandLineParsing.Ended ended = CommandLineParsing.run(dir, FuzzyConnector.class, "parseArguments", "-r", name);
		assertEquals(ExitStatus.NORMAL.getStatus(), ended.status(), ended.printed());
	}

	@Test
	void anImportedSeriesWhosePixelsCannotBeReadIsReportedAsABadInputImage(@TempDir Path dir) throws Exception
	{
		// a DICOM series taken into memory as the window's import (or a drop on its input) does
		final DCMImage series = DCMImage.newInstance(8, 8, 1, 1, PixelDataType.SHORT, Modality.MAGNETIC_RESONANCE,
													 BodyPart.HEAD, Laterality.LEFT, "Test^Patient", "ID-1",
													 PatientPosition.HFS, null, "S1", 3, null, null);
		final File[] files = new File[2];
		for (int slice = 0; slice < 2; slice++)
		{
			series.putSlice(new short[64], 0);
			series.setImagePositionPatient(new Point3f(0, 0, 5f * slice), 0);
			files[slice] = dir.resolve("slice" + slice + ".dcm").toFile();
			series.write(files[slice].getPath());
		}
		series.close();
		final DefaultMutableTreeNode node = new DefaultMutableTreeNode();
		SeriesTree.loadFiles(node, files, System.out, System.err, false);
		final ReadableImage imported = ImageImporter.convertTreeToImage(node, null, TimePointSplit.DEFAULT,
				ImageOverwriteBehaviour.DEFAULT, false, false, false, null, null, null);
		Files.delete(files[1].toPath());   // gone before its pixels are read
		final Marker seed = new Marker(0.5, 0.5);
		seed.setSlice(0);

		final FuzzyConnector connector = new FuzzyConnector();
		final InvalidArgumentException e = assertThrows(InvalidArgumentException.class, () ->
				connector.createWorker(connector, List.of(seed), new ReadableImage[] {imported},
									   FuzzyConnector.getDefaultThreshold(), false, null, false, false, false, false,
									   dir.resolve("features.roi").toString(), false, null));
		assertEquals("input image 1: pixel data not accessible", e.getMessage());
	}
}
