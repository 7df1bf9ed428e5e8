/*
 * Builds small cine images and drives the cardiac analysis window opened from the viewer, checking
 * its automatic propagation, its Defaults button and its roaming response dialog. Each test runs
 * its Swing steps on the event thread, passing windows it finds back to the test thread through
 * one-element arrays. Each test body runs under a preemptive timeout, so a stuck dialog fails the
 * test rather than hanging it. Each test ends by disposing every open window. The helper
 * openCardiac adds the drawn ROI before the cardiac window opens, so the window starts with it.
 */
package com.velsavia.apps.jim;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import com.velsavia.apps.cardiac.CardiacAnalysisFrame;
import com.velsavia.image.ComplexMode;
import com.velsavia.image.PixelDataType;
import com.velsavia.multisliceimage.Analyze.ANZPixFormat;
import com.velsavia.multisliceimage.Analyze.NIFTIImage;
import com.velsavia.multisliceimage.roi.EllipticalROI;
import com.velsavia.multisliceimage.roi.ROI;
import com.velsavia.multisliceimage.roi.ROIState;
import com.velsavia.util.RoamingResponseDialog;

import java.awt.Window;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Propagates a contour drawn on the first frame of a cine through the other frames with the
 * cardiac analysis window, opened on the viewer as its Tools menu opens it: after Automatic
 * propagation the viewer holds a contour on every frame, around the bright cavity of that frame.
 */
class CardiacAnalysisFrameTest
{
	@Test
	void automaticPropagationPutsAContourOnEveryFrame(@TempDir Path dir) throws Exception
	{
		// Four 40×40 frames, each a disc of value 100 on a background of 10, whose radius grows
		// from 8 to 10 and back to 9.
		final int n = 40, nFrames = 4;
		final double[] radius = {8, 9, 10, 9};   // one beat
		final float[] pix = new float[n * n * nFrames];
		for (int t = 0; t < nFrames; t++)
			for (int y = 0; y < n; y++)
				for (int x = 0; x < n; x++)
					pix[t * n * n + y * n + x] = Math.hypot(x + 0.5 - n / 2, y + 0.5 - n / 2) < radius[t] ? 100.0f : 10.0f;
		final NIFTIImage image = new NIFTIImage((short)n, (short)n, (short)nFrames, (short)1, ANZPixFormat.getInstance(PixelDataType.FLOAT));
		image.setPixelXSize(1f);
		image.setPixelYSize(1f);
		image.setPixelZSize(1f);
		image.putPix(pix, true);
		final String imageName = image.write(dir.resolve("cine").toString());
		image.close();

		// The timeout runs the body on a thread other than the event thread, which lets it call
		// invokeAndWait and sleep while waiting for windows.
		assertTimeoutPreemptively(Duration.ofSeconds(50), () -> {
			final MasterMainDisplayFrame viewer = ViewerFrames.open(imageName);
			try
			{
				// the contour drawn on the first frame, in mm from the image centre
				final EllipticalROI drawn = new EllipticalROI(0.0, 0.0, radius[0], radius[0], 0.0, ROIState.NORMAL);
				// With 1 mm pixels its radius of 8 matches the disc of frame 0.
				drawn.setSlice(0);
				final CardiacAnalysisFrame cardiac = openCardiac(viewer, drawn);
				// invokeLater rather than invokeAndWait, so the test thread can go on to find and
				// close the message that follows the click, even if that message blocks the event
				// thread.
				SwingUtilities.invokeLater(() ->
					ROIPropagationFrameTest.find(cardiac, AbstractButton.class, "Automatic propagation").doClick());

				final JDialog message = ROIPropagationFrameTest.waitForMessage("ROIs propagated");
				final Object shown = ROIPropagationFrameTest.find(message, JOptionPane.class, null).getMessage();
				// A JOptionPane message may be one object or an array of lines; an array is joined
				// with spaces before it is compared.
				final String text = shown instanceof String[] ? String.join(" ", (String[])shown) : String.valueOf(shown);
				SwingUtilities.invokeAndWait(message::dispose);
				assertEquals("ROIs have been propagated. Review before performing ROI calculations.", text);

				final List<ROI> rois = viewer.getROIs();
				// The frames are stored as slices, so one ROI per frame means the drawn contour
				// plus three propagated ones.
				assertEquals(nFrames, rois.size());
				for (ROI roi : rois)
				{
					final int t = roi.getSlice();
					final double area = roi.getStats(null, null, n, n, 0, 1f, 1f, (ComplexMode)null).area;
					// The tolerance is 8% of the disc area; for frame 3 (radius 10) that is 314.2
					// ± 25.1.
					assertEquals(Math.PI * radius[t] * radius[t], area, 0.08 * Math.PI * radius[t] * radius[t], "frame " + (t + 1));
				}
			}
			finally
			{
				// Closing every window keeps the viewer, the cardiac window and any dialog from
				// lingering into later tests.
				SwingUtilities.invokeAndWait(() -> {
					for (Window window : Window.getWindows())
						window.dispose();
				});
			}
		});
	}

	@Test
	void defaultsButtonRestoresContiguousSlices(@TempDir Path dir) throws Exception
	{
		final String imageName = ViewerFrames.writeImage(dir.resolve("cine"), new int[] {8, 8, 4}, new short[8 * 8 * 4]);
		assertTimeoutPreemptively(Duration.ofSeconds(50), () -> {
			final MasterMainDisplayFrame viewer = ViewerFrames.open(imageName);
			try
			{
				final CardiacAnalysisFrame[] cardiac = new CardiacAnalysisFrame[1];
				SwingUtilities.invokeAndWait(() -> {
					viewer.showCardiac();
					for (Window window : Window.getWindows())
						if (window instanceof CardiacAnalysisFrame && window.isShowing())
							cardiac[0] = (CardiacAnalysisFrame)window;
				});
				SwingUtilities.invokeAndWait(() -> {
					// The tick comes first so that Defaults has a changed setting to restore; the
					// assertion then expects the option off.
					ROIPropagationFrameTest.find(cardiac[0], AbstractButton.class, "Different time points are contiguous in image").doClick();
					ROIPropagationFrameTest.find(cardiac[0], AbstractButton.class, "Defaults").doClick();
				});
				assertFalse(cardiac[0].getContiguousContrasts());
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

	@Test
	void roamingResponseOpenedFromTheViewMenuShowsTheSelectedRoi(@TempDir Path dir) throws Exception
	{
		final short[] pix = new short[4 * 4 * 3];
		for (int i = 0; i < pix.length; i++)
			pix[i] = (short)(10 * (1 + i / 16));   // frames of 10, 20 and 30
		final String imageName = ViewerFrames.writeImage(dir.resolve("cine"), new int[] {4, 4, 3}, pix);

		assertTimeoutPreemptively(Duration.ofSeconds(50), () -> {
			final MasterMainDisplayFrame viewer = ViewerFrames.open(imageName);
			try
			{
				// The ROI is created SELECTED, so the roaming dialog has a selected ROI to plot
				// from the moment it opens.
				final EllipticalROI drawn = new EllipticalROI(0.0, 0.0, 1.5, 1.5, 0.0, ROIState.SELECTED);
				drawn.setSlice(0);
				final CardiacAnalysisFrame cardiac = openCardiac(viewer, drawn);
				final RoamingResponseDialog[] roaming = new RoamingResponseDialog[1];
				SwingUtilities.invokeAndWait(() -> {
					cardiac.getJMenuBar().getMenu(0).getItem(0).doClick();
					for (Window window : Window.getWindows())
						if (window instanceof RoamingResponseDialog && window.isShowing())
							roaming[0] = (RoamingResponseDialog)window;
				});
				// the response of the selected ROI is drawn on opening, without moving the ROI
				for (int wait = 0; wait < 200 && !roaming[0].graphPanel.hasSeries(); wait++)
					Thread.sleep(50);
				// The polling above waits at most 200 × 50 ms, or 10 s, before this check.
				assertTrue(roaming[0].graphPanel.hasSeries());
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

	/** Adds the drawn ROI to the viewer and opens its cardiac analysis window, as the viewer's menu does. */
	private static CardiacAnalysisFrame openCardiac(final MasterMainDisplayFrame viewer, final ROI drawn) throws Exception
	{
		final CardiacAnalysisFrame[] cardiac = new CardiacAnalysisFrame[1];
		SwingUtilities.invokeAndWait(() -> {
			try
			{
				viewer.addROIs(List.of(drawn));
			}
			catch (Exception e)
			{
				// The Runnable cannot throw a checked exception, so it is wrapped; invokeAndWait
				// then reports it to the caller as an InvocationTargetException.
				throw new IllegalStateException(e);
			}
			viewer.showCardiac();
			for (Window window : Window.getWindows())
				if (window instanceof CardiacAnalysisFrame && window.isShowing())
					cardiac[0] = (CardiacAnalysisFrame)window;
		});
		// This is null if no cardiac window was showing when the windows were searched.
		return cardiac[0];
	}
}
