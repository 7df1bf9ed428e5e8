package com.velsavia.apps.cord;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velsavia.apps.Windows;
import com.velsavia.image.ImageUtils;
import com.velsavia.image.InputImageSelectionPanel;
import com.velsavia.image.PixelDataType;
import com.velsavia.image.ReadableImage;
import com.velsavia.multisliceimage.Analyze.ANZPixFormat;
import com.velsavia.multisliceimage.Analyze.NIFTIImage;
import com.velsavia.multisliceimage.roi.IrregularROI;
import com.velsavia.multisliceimage.roi.Marker;
import com.velsavia.multisliceimage.roi.ROI;
import com.velsavia.multisliceimage.roi.ROIState;
import com.velsavia.platform.ExitStatus;

import java.awt.geom.Rectangle2D;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Outlines the cord from centre-line markers, as the CordFinder program does past its licence check
 * with its default options (no -refine, so no trained model is needed): a bright cylinder, 8 mm
 * across with a 2 mm edge, in a darker volume; every slice gets an outline centred on the cylinder.
 */
class CordFinder3Test
{
	static final short n = 20, nSlices = 6;
	static final float pixel = 1.0f, thickness = 3.0f;
	static final double cx = 11.0, cy = 9.0, radius = 4.0;                // pixels

	/** Writes the cylinder image and, beside it (its name with .roi), the centre-line markers. */
	static String writeCord(final Path dir, final String fileName) throws Exception
	{
		final short[] pix = new short[n * n * nSlices];
		for (int s = 0, i = 0; s < nSlices; s++)
			for (int r = 0; r < n; r++)
				for (int c = 0; c < n; c++, i++)
					pix[i] = (short)(300 + 700 * Math.min(1.0, Math.max(0.0, (radius + 1.0 - Math.hypot(c + 0.5 - cx, r + 0.5 - cy)) / 2.0)));
		final NIFTIImage image = new NIFTIImage(n, n, nSlices, (short)1, ANZPixFormat.getInstance(PixelDataType.SHORT));
		image.setPixelXSize(pixel);
		image.setPixelYSize(pixel);
		image.setPixelZSize(thickness);
		image.putPix(pix);
		final String name = dir.resolve(fileName).toString();
		image.write(name);
		image.close();

		// markers on the centre line, on the first, a middle and the last slice
		final List<ROI> markers = new ArrayList<>();
		for (int slice : new int[] {0, 3, nSlices - 1})
		{
			final Marker marker = new Marker(ROI.pixPosToMm(cx, n, pixel), ROI.pixPosToMm(cy, n, pixel));
			marker.setSlice(slice);
			markers.add(marker);
		}
		try (FileWriter writer = new FileWriter(name + ".roi"))
		{
			ROI.write(markers, writer, name, null, n, n, pixel, pixel, PixelDataType.SHORT, null);
		}
		return name;
	}

	@Test
	void theOutlinesFollowTheCylinder(@TempDir Path dir) throws Exception
	{
		final String name = writeCord(dir, "cord");
		final String markerFile = name + ".roi";
		final String outputFile = dir.resolve("cordOutline.roi").toString();

		try (ReadableImage input = ImageUtils.getReadableImage(name))
		{
			// as CordFinder's main: default 8 mm diameter halved, not hypointense, 24 coefficients, order 8
			final CordFinder3 finder = new CordFinder3(input, markerFile, null, null, outputFile, 8.0f / 2.0f,
													   false, 24, 8, false, true, null, false);
			assertEquals(ExitStatus.NORMAL, finder.doInBackground(), finder.errorMessage);

			final List<ROI> outlines;
			try (FileInputStream in = new FileInputStream(outputFile))
			{
				outlines = ROI.getROIs(in);
			}
			assertEquals(nSlices, outlines.size());
			for (ROI outline : outlines)
			{
				final Rectangle2D bounds = outline.getBoundingRectangle(n, n, pixel, pixel);
				assertEquals(cx, bounds.getCenterX(), 1.0, "slice " + outline.getSlice());
				assertEquals(cy, bounds.getCenterY(), 1.0, "slice " + outline.getSlice());
			}

			// the second stage, on the outlines just written
			final CordFinder2 areas = new CordFinder2(null, input, outlines, true, false, true, false, true,
													  false, false, null, false);
			assertEquals(ExitStatus.NORMAL, areas.doInBackground(), areas.errorMessage);
		}
	}

	/**
	 * The window that CordFinder's main opens with no arguments calculates the cord from the outlines
	 * chosen for its Calculate button (circles of the cylinder's radius): its report gives their
	 * area, and the VRML shape is written only when its box is ticked.
	 */
	@Test
	void theWindowReportsTheAreaAndWritesTheShapeOnlyWhenAsked(@TempDir Path dir) throws Exception
	{
		final String name = writeCord(dir, "cord");
		// the cylinder's outline on every slice: 64 vertices, as CordFinder writes them
		final List<ROI> circles = new ArrayList<>();
		for (int slice = 0; slice < nSlices; slice++)
		{
			final double[] xs = new double[64], ys = new double[64];
			for (int v = 0; v < 64; v++)
			{
				xs[v] = ROI.pixPosToMm(cx + radius * Math.cos(2 * Math.PI * v / 64), n, pixel);
				ys[v] = ROI.pixPosToMm(cy + radius * Math.sin(2 * Math.PI * v / 64), n, pixel);
			}
			final IrregularROI circle = new IrregularROI(xs, ys, 64, ROIState.NORMAL);
			circle.setSlice(slice);
			circles.add(circle);
		}
		final File outlines = dir.resolve("cordOutline.roi").toFile();
		try (FileWriter writer = new FileWriter(outlines))
		{
			ROI.write(circles, writer, name, null, n, n, pixel, pixel, PixelDataType.SHORT, null);
		}
		final File shape = dir.resolve("cord.wrl").toFile();

		assertTimeoutPreemptively(Duration.ofSeconds(30), () -> {
			final AtomicReference<CordFinderFrame> frame = new AtomicReference<>();
			try
			{
				SwingUtilities.invokeAndWait(() -> {
					frame.set(new CordFinderFrame());
					frame.get().setVisible(true);
					Windows.find(frame.get(), InputImageSelectionPanel.class, null).setFile(new File(name + ".nii"));
				});
				for (boolean vrml : new boolean[] {false, true})
				{
					SwingUtilities.invokeAndWait(() -> Windows.find(frame.get(), JCheckBox.class,
						"Write cord shape to a VRML (virtual reality modelling language) file").setSelected(vrml));
					SwingUtilities.invokeLater(() -> Windows.find(frame.get(), JButton.class, "Calculate").doClick());
					Windows.choose(outlines);
					final String report = Windows.message();
					final Matcher area = Pattern.compile("Average cord area=([0-9.]+) sq. mm").matcher(report);
					assertTrue(area.find(), report);
					final double mm2 = Double.parseDouble(area.group(1));   // the area of the outlines
					assertEquals(0.5 * 64 * radius * radius * Math.sin(2 * Math.PI / 64), mm2, 0.001, report);
					assertEquals(vrml, shape.exists(), "VRML box " + vrml);
				}
			}
			finally
			{
				Windows.closeAll();
			}
		});
	}
}
