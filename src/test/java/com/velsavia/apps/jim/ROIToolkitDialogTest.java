package com.velsavia.apps.jim;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velsavia.apps.Windows;
import com.velsavia.graph.LineSeries;
import com.velsavia.image.PixelDataType;
import com.velsavia.multisliceimage.Analyze.ANZPixFormat;
import com.velsavia.multisliceimage.Analyze.NIFTIImage;
import com.velsavia.multisliceimage.roi.EastHandle;
import com.velsavia.multisliceimage.roi.Handle;
import com.velsavia.multisliceimage.roi.IrregularROI;
import com.velsavia.multisliceimage.roi.LineROI;
import com.velsavia.multisliceimage.roi.ROI;
import com.velsavia.multisliceimage.roi.ROIState;
import com.velsavia.multisliceimage.roi.RectangularROI;
import com.velsavia.multisliceimage.roi.StatsType;
import com.velsavia.util.InvalidArgumentException;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JButton;
import javax.swing.AbstractButton;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The ROI toolkit of the main display window: ROIs drawn on the image are measured, saved to an ROI
 * file (each with the statistics of its own slice; in GCP mode with one checksum) and loaded back, the
 * toolkit given back to the user when each write has ended, a selected line shows its intensity profile, Edit > Flip flips the selected
 * ROI about its own box, and in edit mode a click on an ROI's outline selects it and a drag of one
 * of its handles reshapes it; a Cancel in the slice range of Paste to Slices pastes nothing; a slice's ROIs are measured while an ROI is added to it, and wait for a painting of them to end before they are deleted (also a reloaded one, to the deleted ROIs) or cleared. ROI coordinates are in mm
 * from the image centre; the 4x4 image of 1 mm pixels is shown in radiological orientation, its
 * rows reading 16..13, 12..9, 8..5 and 4..1.
 */
class ROIToolkitDialogTest
{
	@Test
	void oneClickOnTheUnitsButtonSwitchesFromMmToPixelsAndTheNextBackToMm() throws Exception
	{
		UnitsButton.useMm = true;
		final UnitsButton button = new UnitsButton(new javax.swing.JPanel());
		SwingUtilities.invokeAndWait(button::doClick);
		assertTrue(UnitsButton.isPixSelected());
		SwingUtilities.invokeAndWait(button::doClick);
		assertTrue(UnitsButton.isMmSelected());
	}

	@Test
	void measuresSavesAndLoadsAnROI(@TempDir Path dir) throws Exception
	{
		final String fileName = writeImage(dir);
		final File roiFile = dir.resolve("rois.roi").toFile();
		final File statsFile = dir.resolve("stats.txt").toFile();

		assertTimeoutPreemptively(Duration.ofSeconds(40), () -> {
			final MasterMainDisplayFrame frame = openFrame(fileName);
			try
			{
				// the middle four pixels, 11, 10, 7 and 6
				final RectangularROI square = new RectangularROI(-1.0, -1.0, 2.0, 2.0);
				square.setSlice(0);
				SwingUtilities.invokeAndWait(() -> assertTrue(frame.addROI(square), "the ROI was not added"));

				frame.writeStats(statsFile, StatsType.SLICE_NUMBER, true);
				assertTrue(waitForText(statsFile, "1\t8.5").contains("1\t8.5"), "no mean of 8.5 in slice 1");
				assertGivenBack(frame);

				SwingUtilities.invokeAndWait(() -> frame.saveRois(roiFile, false, true));
				final String shape = "X=-1; Y=-1; Width=2; Height=2";
				assertTrue(waitForText(roiFile, shape).contains(shape), "the ROI file does not hold the square");
				assertGivenBack(frame);

				SwingUtilities.invokeAndWait(() -> assertTrue(frame.unloadROIs(true)));
				assertEquals(0, frame.getROIs().size());
				SwingUtilities.invokeAndWait(() -> frame.loadRois(roiFile));
				List<ROI> loaded = frame.getROIs();
				while (loaded.isEmpty())
				{
					Thread.sleep(20);
					loaded = frame.getROIs();
				}
				assertEquals(1, loaded.size());
				assertEquals(square.getBoundingRectangle(4, 4, 1f, 1f), loaded.get(0).getBoundingRectangle(4, 4, 1f, 1f));
			}
			finally
			{
				SwingUtilities.invokeAndWait(frame::dispose);
			}
		});
	}

	@Test
	void eachSavedROIHoldsTheStatisticsOfItsOwnSlice(@TempDir Path dir) throws Exception
	{
		// two slices: 1..16, then 17..32
		final short[] pix = new short[32];
		for (int i = 0; i < pix.length; i++)
			pix[i] = (short)(i + 1);
		final String fileName = ViewerFrames.writeImage(dir.resolve("image"), new int[] {4, 4, 2}, pix);
		final File roiFile = dir.resolve("rois.roi").toFile();

		assertTimeoutPreemptively(Duration.ofSeconds(40), () -> {
			final MasterMainDisplayFrame frame = openFrame(fileName);
			try
			{
				System.setProperty("Platform.GCP", "true");   // the file ends with one checksum over its ROIs
				// the middle four pixels of slice 1 (11, 10, 7, 6) and of slice 2 (27, 26, 23 and 22)
				for (int slice = 0; slice < 2; slice++)
				{
					final RectangularROI square = new RectangularROI(-1.0, -1.0, 2.0, 2.0);
					square.setSlice(slice);
					SwingUtilities.invokeAndWait(() -> assertTrue(frame.addROI(square), "the ROI was not added"));
				}
				SwingUtilities.invokeAndWait(() -> frame.saveRois(roiFile, false, true));
				final String stats = "Statistics: Area=4; Mean=24.5;";
				assertTrue(waitForText(roiFile, stats).contains(stats), "the ROI file does not hold slice 2's mean: " +
						   Files.readString(roiFile.toPath()));
				assertTrue(Files.readString(roiFile.toPath()).contains("Min=22; Max=27"));
				assertTrue(Files.readString(roiFile.toPath()).contains("Mean=8.5;"));

				SwingUtilities.invokeAndWait(() -> assertTrue(frame.unloadROIs(true)));
				SwingUtilities.invokeAndWait(() -> frame.loadRois(roiFile));
				while (frame.getROIs().isEmpty())
					Thread.sleep(20);
				assertEquals(2, frame.getROIs().size());
			}
			finally
			{
				System.clearProperty("Platform.GCP");
				SwingUtilities.invokeAndWait(frame::dispose);
			}
		});
	}

	@Test
	void totalsFromTheMainWindowGiveTheTotalsOfItsROIs(@TempDir Path dir) throws Exception
	{
		// three slices of 8x8, each pixel 1+x+8y+100z
		final short[] pix = new short[192];
		for (int i = 0; i < pix.length; i++)
			pix[i] = (short)(1 + i % 64 + 100 * (i / 64));
		final String fileName = ViewerFrames.writeImage(dir.resolve("image"), new int[] {8, 8, 3}, pix);

		assertTimeoutPreemptively(Duration.ofSeconds(40), () -> {
			final MasterMainDisplayFrame frame = openFrame(fileName);
			try
			{
				for (int slice = 0; slice < 3; slice++)
				{
					final RectangularROI square = new RectangularROI(-1.0, -1.0, 2.0, 2.0);
					square.setSlice(slice);
					SwingUtilities.invokeAndWait(() -> assertTrue(frame.addROI(square), "the ROI was not added"));
				}
				SwingUtilities.invokeLater(frame.roiToolkit.totalsItem::doClick);
				final String question = Windows.message();   // "Create report?", closed unanswered
				assertTrue(question.contains("Total ROI volume=12 cubic mm Total ROI perimeter=24 mm"), question);
				while (!"Jim: report generation cancelled".equals(frame.statusField.getText()))   // null while being set
					Thread.sleep(20);
			}
			finally
			{
				SwingUtilities.invokeAndWait(frame::dispose);
			}
		});
	}

	@Test
	void showsTheLineProfileOfTheSelectedLine(@TempDir Path dir) throws Exception
	{
		final String fileName = writeImage(dir);
		assertTimeoutPreemptively(Duration.ofSeconds(40), () -> {
			final MasterMainDisplayFrame frame = openFrame(fileName);
			try
			{
				// along the second row, sampled each mm; its end, on the image's edge, reads 0
				final LineROI line = new LineROI(-2.0, -0.5, 2.0, -0.5);
				line.setSlice(0);
				SwingUtilities.invokeAndWait(() -> assertTrue(frame.addROI(line), "the ROI was not added"));
				SwingUtilities.invokeAndWait(frame::selectAllRois);
				SwingUtilities.invokeAndWait(frame.roiToolkit::showLineProfile);

				final LineSeries profile = (LineSeries)frame.roiToolkit.lineProfileDialog.graphPanel.getSeries().get(0);
				assertArrayEquals(new double[] {0.0, 1.0, 2.0, 3.0, 4.0}, profile.getXValues());
				assertArrayEquals(new double[] {12.0, 11.0, 10.0, 9.0, 0.0}, profile.getYValues());
			}
			finally
			{
				SwingUtilities.invokeAndWait(frame::dispose);
			}
		});
	}

	@Test
	void flipsTheSelectedROIAboutItsOwnBox(@TempDir Path dir) throws Exception
	{
		final String fileName = writeImage(dir);
		assertTimeoutPreemptively(Duration.ofSeconds(40), () -> {
			final MasterMainDisplayFrame frame = openFrame(fileName);
			try
			{
				// a triangle over pixel columns 0 and 1, its right angle on the left
				final IrregularROI triangle = new IrregularROI(new double[] {-2.0, -1.0, -2.0}, new double[] {-1.0, -1.0, 1.0},
															   3, ROIState.NORMAL);
				triangle.setSlice(0);
				SwingUtilities.invokeAndWait(() -> assertTrue(frame.addROI(triangle), "the ROI was not added"));
				SwingUtilities.invokeAndWait(frame::selectAllRois);
				SwingUtilities.invokeAndWait(menuItem(frame.roiToolkit.getJMenuBar().getMenu(1), "Flip", "Horizontally")::doClick);

				final IrregularROI flipped = (IrregularROI)frame.getROIs().get(0);
				assertEquals(new Rectangle2D.Double(0.0, 1.0, 1.0, 2.0), flipped.getBoundingRectangle(4, 4, 1f, 1f));
				assertEquals(-1.0, flipped.getVertices()[0].getX(), 1e-9);   // the right angle is now on the right
			}
			finally
			{
				SwingUtilities.invokeAndWait(frame::dispose);
			}
		});
	}

	@Test
	void aClickOnAnROIInEditModeSelectsItAndADragOfItsHandleReshapesIt(@TempDir Path dir) throws Exception
	{
		final String fileName = writeImage(dir);
		assertTimeoutPreemptively(Duration.ofSeconds(40), () -> {
			final MasterMainDisplayFrame frame = openFrame(fileName);
			try
			{
				assertTrue(frame.roiToolkit.isEditMode(), "the ROI toolkit does not start in edit mode");
				final RectangularROI square = new RectangularROI(-1.0, -1.0, 2.0, 2.0);
				square.setSlice(0);
				SwingUtilities.invokeAndWait(() -> assertTrue(frame.addROI(square), "the ROI was not added"));
				final ROI roi = frame.getROIs().get(0);
				while (roi.getDisplayedBounds2D() == null)
					Thread.sleep(20);   // until it is drawn

				// a click on its left edge
				final LayoutPanel panel = frame.getScrollableDisplay().getLayoutPanel();
				final Point edge = new Point((int)roi.getDisplayedBounds2D().getX(), (int)roi.getDisplayedBounds2D().getCenterY());
				mouse(panel, MouseEvent.MOUSE_PRESSED, edge, 1);
				mouse(panel, MouseEvent.MOUSE_RELEASED, edge, 1);
				mouse(panel, MouseEvent.MOUSE_CLICKED, edge, 1);
				assertEquals(ROIState.EDITABLE, roi.getState());
				while (roi.getHandles() == null)
					Thread.sleep(20);   // until it is drawn with its handles

				// its east handle dragged one pixel (of the four across the panel) to the right
				Point east = null;
				for (Handle handle : roi.getHandles())
					if (handle instanceof EastHandle)
						east = new Point(handle);
				final Point to = new Point(east.x + panel.getWidth() / 4, east.y);
				mouse(panel, MouseEvent.MOUSE_PRESSED, east, 1);
				mouse(panel, MouseEvent.MOUSE_DRAGGED, to, 0);
				mouse(panel, MouseEvent.MOUSE_RELEASED, to, 1);
				assertEquals(3.0, frame.getROIs().get(0).getBoundingRectangle(4, 4, 1f, 1f).getWidth(), 0.05);
			}
			finally
			{
				SwingUtilities.invokeAndWait(frame::dispose);
			}
		});
	}

	@Test
	void cancellingTheSliceRangeOfPasteToSlicesPastesNothing(@TempDir Path dir) throws Exception
	{
		final String fileName = ViewerFrames.writeImage(dir.resolve("image"), new int[] {4, 4, 3}, new short[48]);
		assertTimeoutPreemptively(Duration.ofSeconds(40), () -> {
			final MasterMainDisplayFrame frame = openFrame(fileName);
			try
			{
				final RectangularROI square = new RectangularROI(-1.0, -1.0, 2.0, 2.0);
				square.setSlice(0);
				SwingUtilities.invokeAndWait(() -> assertTrue(frame.addROI(square), "the ROI was not added"));
				SwingUtilities.invokeAndWait(frame::selectAllRois);
				SwingUtilities.invokeAndWait(frame::copyRois);
				SwingUtilities.invokeAndWait(() -> assertTrue(frame.unloadROIs(true)));

				// Edit > Paste to Slices ..., and Cancel in its slice range dialog
				for (Component item : frame.roiToolkit.getJMenuBar().getMenu(1).getMenuComponents())
					if (item instanceof JMenuItem && ((JMenuItem)item).getText().equals("Paste to Slices ..."))
						SwingUtilities.invokeLater(((JMenuItem)item)::doClick);
				final JOptionPane range = Windows.waitFor(JOptionPane.class);
				SwingUtilities.invokeAndWait(Windows.find(range, JButton.class, "Cancel")::doClick);
				while (!String.valueOf(frame.statusField.getText()).endsWith("cancelled") && !String.valueOf(frame.statusField.getText()).contains("pasted"))
					Thread.sleep(20);
				assertEquals(0, frame.getROIs().size(), frame.statusField.getText());
			}
			finally
			{
				SwingUtilities.invokeAndWait(frame::dispose);
			}
		});
	}

	@Test
	void anAnnotationSetEmptiedAndClosedWithContinueKeepsItsAnnotations(@TempDir Path dir) throws Exception
	{
		final String fileName = writeImage(dir);
		assertTimeoutPreemptively(Duration.ofSeconds(40), () -> {
			final MasterMainDisplayFrame frame = openFrame(fileName);
			final ROIAnnotationSet set = saveAnnotationSet("ROIToolkitDialogTest set", "liver", "spleen");
			try
			{
				final ROIAnnotationSet$ROIAnnotationSetDialog[] edit = new ROIAnnotationSet$ROIAnnotationSetDialog[1];
				SwingUtilities.invokeAndWait(() -> {
					try
					{
						edit[0] = new ROIAnnotationSet$ROIAnnotationSetDialog(new ROIAnnotationSet$ManageROIAnnotationSetDialog(frame.roiToolkit),
																			  "/com/velsavia/apps/jim", set.getName());
					}
					catch (InvalidArgumentException e)
					{
						throw new AssertionError(e);
					}
					edit[0].annotationModel.clear();
				});
				// closed empty: the warning says that the set will not be saved, and Continue is chosen
				SwingUtilities.invokeLater(() -> edit[0].setVisible(false));
				final AbstractButton carryOn = Windows.find(Windows.waitFor(JOptionPane.class), AbstractButton.class, "Continue");
				SwingUtilities.invokeAndWait(carryOn::doClick);
				SwingUtilities.invokeAndWait(() -> { });
				assertEquals(List.of("liver", "spleen"), ROIAnnotationSet.getAllSets().get(ROIAnnotationSet.getAllSets().indexOf(set)).annotations);
			}
			finally
			{
				ROIAnnotationSet.deleteSet(set);
				SwingUtilities.invokeAndWait(frame::dispose);
			}
		});
	}

	@Test
	void deleteWithNoAnnotationSetSelectedLeavesTheManageDialogWorking(@TempDir Path dir) throws Exception
	{
		final String fileName = writeImage(dir);
		assertTimeoutPreemptively(Duration.ofSeconds(40), () -> {
			final MasterMainDisplayFrame frame = openFrame(fileName);
			final ROIAnnotationSet set = saveAnnotationSet("ROIToolkitDialogTest set", "liver");
			try
			{
				SwingUtilities.invokeAndWait(() -> {
					final ROIAnnotationSet$ManageROIAnnotationSetDialog manage = new ROIAnnotationSet$ManageROIAnnotationSetDialog(frame.roiToolkit);
					manage.setList.setSelectedValue(set.getName(), false);
					manage.deleteButton.doClick();
					// the row has gone and nothing is selected, yet Delete stays enabled and is clicked again
					assertEquals(-1, manage.setList.getSelectedIndex());
					manage.deleteButton.doClick();
				});
				assertEquals(-1, ROIAnnotationSet.getAllSets().indexOf(set));
			}
			finally
			{
				ROIAnnotationSet.deleteSet(set);
				SwingUtilities.invokeAndWait(frame::dispose);
			}
		});
	}

	@Test
	void theROIAreaOfASliceIsMeasuredWhileAnROIIsAddedToIt() throws Exception
	{
		final ViewableSlice slice = ViewableSlice.createWithMode(new short[16], PixelDataType.SHORT, null, 4, 4, 0, null);
		slice.addROI(new RectangularROI(-1.0, -1.0, 2.0, 2.0), 1f, 1f, false, false);
		measureWhileAnROIIsAdded(slice, () -> slice.getROIArea(1f, 1f));
	}

	@Test
	void theROIPerimeterOfASliceIsMeasuredWhileAnROIIsAddedToIt() throws Exception
	{
		final ViewableSlice slice = ViewableSlice.createWithMode(new short[16], PixelDataType.SHORT, null, 4, 4, 0, null);
		slice.addROI(new RectangularROI(-1.0, -1.0, 2.0, 2.0), 1f, 1f, false, false);
		measureWhileAnROIIsAdded(slice, slice::getROIPerimeter);
	}

	@Test
	void anROIDeletedFromASliceWhileItIsPaintedWaitsForThePainting() throws Exception
	{
		final ViewableSlice slice = ViewableSlice.createWithMode(new short[16], PixelDataType.SHORT, null, 4, 4, 0, null);
		final RectangularROI corner = new RectangularROI(-2.0, -2.0, 1.0, 1.0);
		slice.addROI(corner, 1f, 1f, false, false);
		slice.addROI(new RectangularROI(1.0, 1.0, 1.0, 1.0), 1f, 1f, false, false);
		changeWhilePainting(slice, false, () -> slice.deleteROI(corner));
		assertEquals(2, slice.getActiveROICount());
	}

	@Test
	void aReloadedROIDeletedFromASliceWhileItsDeletedROIsArePaintedWaitsForThePainting() throws Exception
	{
		final ViewableSlice slice = ViewableSlice.createWithMode(new short[16], PixelDataType.SHORT, null, 4, 4, 0, null);
		final ROI reloaded = ROI.getROIs(new ByteArrayInputStream(("Begin Rectangular ROI\nImage source=\"image\"\nSlice=1\nBegin Shape\n"
			+ "X=1; Y=1; Width=1; Height=1\nEnd Shape\nEnd Rectangular ROI\n").getBytes(StandardCharsets.UTF_8))).get(0);
		reloaded.setState(ROIState.SELECTED);
		slice.addROI(reloaded, 1f, 1f, false, false);
		changeWhilePainting(slice, true, slice::deleteSelectedROIs);
		assertEquals(List.of(reloaded), slice.getDeletedROIs().subList(1, 2));
	}

	@Test
	void theROIsOfASliceClearedWhileTheyArePaintedWaitForThePainting() throws Exception
	{
		final ViewableSlice slice = ViewableSlice.createWithMode(new short[16], PixelDataType.SHORT, null, 4, 4, 0, null);
		slice.addROI(new RectangularROI(1.0, 1.0, 1.0, 1.0), 1f, 1f, false, false);
		changeWhilePainting(slice, false, slice::clearROIs);
		assertEquals(0, slice.getActiveROICount());
	}

	/**
	 * Paints the slice's ROIs (with the deleted ones) as the display does, holding the painting in the
	 * draw of an ROI added first (to the deleted ROIs if asked) while the change is made on another
	 * thread: the change must wait for the painting, which must end well.
	 */
	private static void changeWhilePainting(final ViewableSlice slice, final boolean deleted, final Runnable change) throws Exception
	{
		final CountDownLatch drawing = new CountDownLatch(1);
		final CountDownLatch changing = new CountDownLatch(1);
		final RectangularROI held = new RectangularROI(-1.0, -1.0, 2.0, 2.0)
		{
			@Override
			public boolean draw(final Graphics g, final Rectangle screenBound, final int x, final int y, final int outX, final int outY,
								final int screenWidth, final int screenHeight, final float xPixelSize, final float yPixelSize, final boolean onDrawScreen)
			{
				drawing.countDown();
				try
				{
					changing.await();
				}
				catch (InterruptedException e)
				{
					throw new AssertionError(e);
				}
				return super.draw(g, screenBound, x, y, outX, outY, screenWidth, screenHeight, xPixelSize, yPixelSize, onDrawScreen);
			}
		};
		if (deleted)
			held.markDeleted();
		slice.addROI(held, 1f, 1f, false, false);
		final AtomicReference<Throwable> failure = new AtomicReference<>();
		final Thread painter = new Thread(() -> {
			try
			{
				slice.updateOverlay(null, 4, 4, new Rectangle(0, 0, 4, 4), 4, 4, 4, 4, 4, 4, 1f, 1f, true, false);
			}
			catch (Throwable t)
			{
				failure.set(t);
			}
		});
		final Thread changer = new Thread(change);
		painter.setDaemon(true);
		changer.setDaemon(true);
		painter.start();
		drawing.await();
		changer.start();
		while (changer.isAlive() && changer.getState() != Thread.State.BLOCKED)
			Thread.onSpinWait();
		final boolean changedWhilePainting = !changer.isAlive();
		changing.countDown();
		painter.join(10000L);
		changer.join(10000L);
		assertNull(failure.get(), "the painting failed");
		assertTrue(!changedWhilePainting && !painter.isAlive() && !changer.isAlive(), "the ROIs were changed while they were painted");
	}

	/**
	 * Measures on one thread while another, holding the slice as updateOverlay and addROI do, adds an
	 * ROI to it; both must end.
	 */
	private static void measureWhileAnROIIsAdded(final ViewableSlice slice, final Runnable measure) throws Exception
	{
		measure.run();
		final Thread measurer = new Thread(measure);
		final Thread painter = new Thread(() -> {
			synchronized (slice)
			{
				measurer.start();
				while (measurer.getState() != Thread.State.BLOCKED)
					Thread.onSpinWait();
				try
				{
					slice.addROI(new RectangularROI(0.0, 0.0, 1.0, 1.0), 1f, 1f, false, false);
				}
				catch (Exception e)
				{
					throw new AssertionError(e);
				}
			}
		});
		measurer.setDaemon(true);
		painter.setDaemon(true);
		painter.start();
		painter.join(10000L);
		measurer.join(10000L);
		assertTrue(!painter.isAlive() && !measurer.isAlive(), "measuring and adding an ROI deadlock");
	}

	/** Stores an ROI annotation set in the user's preferences, as the set dialogs do. */
	private static ROIAnnotationSet saveAnnotationSet(final String name, final String... annotations)
	{
		final ROIAnnotationSet set = new ROIAnnotationSet(name, new LinkedList<String>(List.of(annotations)));
		final List<ROIAnnotationSet> sets = ROIAnnotationSet.getAllSets();
		sets.add(set);
		ROIAnnotationSet.saveSets(sets);
		return set;
	}

	/** Gives the image panel a left-button mouse event, as a press, drag or release of the user does. */
	private static void mouse(final LayoutPanel panel, final int id, final Point at, final int clickCount) throws Exception
	{
		final int modifiers = (id == MouseEvent.MOUSE_PRESSED || id == MouseEvent.MOUSE_DRAGGED) ? InputEvent.BUTTON1_DOWN_MASK : 0;
		final int button = (id == MouseEvent.MOUSE_DRAGGED) ? MouseEvent.NOBUTTON : MouseEvent.BUTTON1;
		SwingUtilities.invokeAndWait(() ->
			panel.dispatchEvent(new MouseEvent(panel, id, System.currentTimeMillis(), modifiers, at.x, at.y, clickCount, false, button)));
	}

	/** Finds the item of a submenu of a menu. */
	private static JMenuItem menuItem(final JMenu menu, final String submenu, final String item)
	{
		for (Component c : menu.getMenuComponents())
			if (c instanceof JMenu && ((JMenu)c).getText().equals(submenu))
				for (Component i : ((JMenu)c).getMenuComponents())
					if (i instanceof JMenuItem && ((JMenuItem)i).getText().equals(item))
						return (JMenuItem)i;
		throw new AssertionError("no " + submenu + " > " + item);
	}

	private static String writeImage(final Path dir) throws Exception
	{
		final NIFTIImage image = new NIFTIImage((short)4, (short)4, (short)1, (short)1, ANZPixFormat.getInstance(PixelDataType.SHORT));
		image.setPixelXSize(1f);
		image.setPixelYSize(1f);
		image.setPixelZSize(1f);
		image.putPix(new short[] {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16});
		final String fileName = image.write(dir.resolve("image").toString());
		image.close();
		return fileName;
	}

	/** Opens the image in the main display window, as the viewer does, and its ROI toolkit. */
	private static MasterMainDisplayFrame openFrame(final String fileName) throws Exception
	{
		final MasterMainDisplayFrame frame = ViewerFrames.open(fileName);
		SwingUtilities.invokeAndWait(() -> frame.openROIToolkit(null));
		return frame;
	}

	/** Waits for the frame's ROI tasks to end; then ROIs can be added again and the toolkit's Done is enabled. */
	private static void assertGivenBack(final MasterMainDisplayFrame frame) throws Exception
	{
		while (frame.hasRoiTasks())
			Thread.sleep(20);
		SwingUtilities.invokeAndWait(() -> assertTrue(!frame.isRoiEditing() && frame.roiToolkit.doneButton.isEnabled(),
													  "the ROI toolkit stays busy after its task has ended"));
	}

	/** Waits up to 10 s for the file written by a worker to hold the given text. */
	private static String waitForText(final File file, final String text) throws Exception
	{
		String content = "";
		final long deadline = System.currentTimeMillis() + 10000L;
		while (!content.contains(text) && System.currentTimeMillis() < deadline)
		{
			Thread.sleep(20);
			if (file.exists())
				content = Files.readString(file.toPath());
		}
		return content;
	}
}
