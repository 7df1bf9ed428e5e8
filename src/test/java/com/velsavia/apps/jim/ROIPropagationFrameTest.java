package com.velsavia.apps.jim;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velsavia.apps.Windows;
import com.velsavia.apps.active.ROIPropagationFrame;
import com.velsavia.image.ComplexMode;
import com.velsavia.image.InputImageSelectionPanel;
import com.velsavia.image.PixelDataType;
import com.velsavia.multisliceimage.Analyze.ANZPixFormat;
import com.velsavia.multisliceimage.Analyze.NIFTIImage;
import com.velsavia.multisliceimage.roi.EllipticalROI;
import com.velsavia.multisliceimage.roi.ROI;
import com.velsavia.multisliceimage.roi.ROIFileSelectionPanel;
import com.velsavia.multisliceimage.roi.ROIState;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.io.FileWriter;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Propagates an ROI with the ROI propagation window (active-contour tools), opened on the viewer as
 * its Tools menu opens it: with the ROI file chosen and Propagate pressed, the viewer gets an ROI on
 * every frame of the movie, around the bright disk of that frame. (The test lives with the viewer,
 * whose window only its own package can create.)
 */
class ROIPropagationFrameTest
{
	@Test
	void propagatedRoisFollowTheDiskInEveryFrame(@TempDir Path dir) throws Exception
	{
		final int n = 40, nFrames = 6;
		final double[] radius = {8, 8.5, 9, 9.5, 9, 8.5};
		final float[] pix = new float[n * n * nFrames];
		for (int t = 0; t < nFrames; t++)
			for (int y = 0; y < n; y++)
				for (int x = 0; x < n; x++)
					pix[t * n * n + y * n + x] = Math.hypot(x + 0.5 - n / 2, y + 0.5 - n / 2) < radius[t] ? 100.0f : 10.0f;
		final NIFTIImage image = new NIFTIImage((short)n, (short)n, (short)1, (short)nFrames, ANZPixFormat.getInstance(PixelDataType.FLOAT));
		image.setPixelXSize(1f);
		image.setPixelYSize(1f);
		image.setPixelZSize(1f);
		image.putPix(pix, true);
		final String imageName = image.write(dir.resolve("movie").toString());
		image.close();

		// the ROI traced on the first frame, in mm from the image centre
		final EllipticalROI traced = new EllipticalROI(0.0, 0.0, radius[0], radius[0], 0.0, ROIState.NORMAL);
		traced.setSlice(0);
		final File roiFile = dir.resolve("traced.roi").toFile();
		try (FileWriter writer = new FileWriter(roiFile))
		{
			ROI.write(List.of(traced), writer, imageName, null, n, n, 1f, 1f, PixelDataType.FLOAT, (ComplexMode)null);
		}

		assertTimeoutPreemptively(Duration.ofSeconds(50), () -> {
			final MasterMainDisplayFrame viewer = ViewerFrames.open(imageName);
			final ROIPropagationFrame[] propagation = new ROIPropagationFrame[1];
			try
			{
				SwingUtilities.invokeAndWait(() -> {
					viewer.showRoiPropagation();
					for (Window window : Window.getWindows())
						if (window instanceof ROIPropagationFrame && window.isShowing())
							propagation[0] = (ROIPropagationFrame)window;
					find(propagation[0], ROIFileSelectionPanel.class, null).setFile(roiFile);
				});
				SwingUtilities.invokeLater(() -> find(propagation[0], AbstractButton.class, "Propagate ROIs").doClick());

				// the window reports the end of the propagation in a message: read it and close it
				final JDialog message = waitForMessage("ROIs propagated");
				final Object shown = find(message, JOptionPane.class, null).getMessage();
				final String text = shown instanceof String[] ? String.join(" ", (String[])shown) : String.valueOf(shown);
				SwingUtilities.invokeAndWait(message::dispose);
				assertEquals("ROIs have been propagated. Review before performing ROI calculations.", text);

				final List<ROI> rois = viewer.getROIs();
				assertEquals(nFrames, rois.size());
				for (ROI roi : rois)
				{
					final int t = roi.getSlice();
					final double area = roi.getStats(null, null, n, n, 0, 1f, 1f, (ComplexMode)null).area;
					assertEquals(Math.PI * radius[t] * radius[t], area, 0.12 * Math.PI * radius[t] * radius[t], "frame " + (t + 1));
				}
			}
			finally
			{
				SwingUtilities.invokeAndWait(() -> {
					if (propagation[0] != null)
						propagation[0].dispose();
					viewer.dispose();
				});
			}
		});
	}

	/**
	 * Without a viewer, Calculate takes the propagated ROIs from the file the user chooses and the
	 * images from the window's input: circles of radius 5, 6, 7 and 6 mm give a distension of
	 * 49 / 25 - 1 = 96%.
	 */
	@Test
	void calculatesOnPropagatedRoisFromAFileWithoutAViewer(@TempDir Path dir) throws Exception
	{
		final int n = 32;
		final double[] radius = {5, 6, 7, 6};
		final NIFTIImage image = new NIFTIImage((short)n, (short)n, (short)1, (short)radius.length, ANZPixFormat.getInstance(PixelDataType.FLOAT));
		image.setPixelXSize(1f);
		image.setPixelYSize(1f);
		image.setPixelZSize(1f);
		image.putPix(new float[n * n * radius.length], true);
		final String imageName = image.write(dir.resolve("movie").toString());
		image.close();

		final List<ROI> propagated = new java.util.ArrayList<ROI>();
		for (int t = 0; t < radius.length; t++)
		{
			final ROI circle = new EllipticalROI(0.0, 0.0, radius[t], radius[t], 0.0, ROIState.NORMAL).toSpline();
			circle.setSlice(t);
			propagated.add(circle);
		}
		final File roiFile = dir.resolve("propagated.roi").toFile();
		try (FileWriter writer = new FileWriter(roiFile))
		{
			ROI.write(propagated, writer, imageName, null, n, n, 1f, 1f, PixelDataType.FLOAT, (ComplexMode)null);
		}

		assertTimeoutPreemptively(Duration.ofSeconds(50), () -> {
			final ROIPropagationFrame[] propagation = new ROIPropagationFrame[1];
			try
			{
				SwingUtilities.invokeAndWait(() -> {
					propagation[0] = new ROIPropagationFrame();
					propagation[0].contrastSelectionPanel.setInputImageConfiguration(true, true);
					propagation[0].contrastSelectionPanel.setNContrasts(radius.length);
					find(propagation[0], InputImageSelectionPanel.class, null).setFile(new File(imageName));
					final JTabbedPane calculations = find(propagation[0], JTabbedPane.class, null);
					calculations.setSelectedIndex(calculations.indexOfTab("Area and Distension"));
					propagation[0].setVisible(true);
				});
				SwingUtilities.invokeLater(() -> find(propagation[0], AbstractButton.class, "Calculate").doClick());

				Windows.choose(roiFile);
				final Matcher distension = Pattern.compile("maximum distension=([-0-9.]+)%").matcher(Windows.message());
				assertTrue(distension.find());
				assertEquals(96.0, Double.parseDouble(distension.group(1)), 2.0);
			}
			finally
			{
				SwingUtilities.invokeAndWait(() -> {
					for (Window window : Window.getWindows())
						window.dispose();
				});
			}
		});
	}

	/** Waits for a message dialog with a title to show (progress monitors show other dialogs meanwhile). */
	static JDialog waitForMessage(final String title) throws InterruptedException
	{
		while (true)
		{
			for (Window window : Window.getWindows())
				if (window instanceof JDialog && window.isShowing() && title.equals(((JDialog)window).getTitle()))
					return (JDialog)window;
			Thread.sleep(50);
		}
	}

	/** Finds a component of a class (and, for a button, with a text) in a window. */
	static <T extends Component> T find(final Container container, final Class<T> type, final String text)
	{
		return Windows.find(container, type, text);
	}
}
