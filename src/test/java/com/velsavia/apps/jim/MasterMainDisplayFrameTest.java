package com.velsavia.apps.jim;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velsavia.dicom.DCMImage;
import com.velsavia.image.ColourMapping;
import com.velsavia.image.ImageUtils;
import com.velsavia.image.PixelDataType;
import com.velsavia.image.ReadableImage;
import com.velsavia.multisliceimage.Analyze.ANZPixFormat;
import com.velsavia.multisliceimage.Analyze.Analyze75Image;
import com.velsavia.multisliceimage.Analyze.NIFTIImage;

import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.Robot;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Opens an image in the main display window, as the viewer does past its licence check with the
 * options that show the image information and name a colour map: the master frame loads the image
 * file named on the command line, shows its slices in that colour map, their contrast, and the
 * image information, also when the window is made on the viewer's main thread, each time. Find in
 * the image information selects the first match as its text is typed, and Next, Previous and Enter
 * step through the matches. After a click on the image, its slice keys step through the slices. The
 * reference image's Next and Previous buttons step through its slices. A tool named to launch at
 * start is opened.
 */
class MasterMainDisplayFrameTest
{
	@Test
	void showsTheNamedImageWithItsContrastColoursAndInformation(@TempDir Path dir) throws Exception
	{
		final NIFTIImage image = new NIFTIImage((short)3, (short)2, (short)2, (short)1, ANZPixFormat.getInstance(PixelDataType.SHORT));
		image.setPixelXSize(1f);
		image.setPixelYSize(1f);
		image.setPixelZSize(1f);
		image.putPix(new short[] {1, 2, 3, 4, 5, 6, 10, 20, 30, 40, 50, 60});
		final String fileName = image.write(dir.resolve("image").toString());
		image.close();
		final Analyze75Image analyze = new Analyze75Image((short)4, (short)3, (short)1, (short)1, ANZPixFormat.getInstance(PixelDataType.SHORT));
		analyze.setPixelXSize(1f);
		analyze.setPixelYSize(1f);
		analyze.setPixelZSize(1f);
		analyze.putPix(new short[] {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12});
		final String analyzeName = analyze.write(dir.resolve("analyze").toString());
		analyze.close();
		// a DICOM image of the same voxels, in the same order and place
		final DCMImage dicom = DCMImage.newInstance(3, 2, 2, 1, PixelDataType.SHORT, null, null, null, null, null, null,
													null, null, null, null, null);
		try (ReadableImage nifti = ImageUtils.getReadableImage(fileName))
		{
			dicom.setPixelSpacing(new Float[] {1f, 1f, 1f});
			dicom.setImageOrientationPositionPatient(nifti.getImageOrientationPatient(), nifti.getImagePositionPatient(0), false);
			dicom.putPix(nifti.getPix(false), false);
		}
		final String dicomName = dicom.write(dir.resolve("image.dcm").toString());
		dicom.close();

		// a modal error dialog would stop the load; the timeout fails the test instead of hanging
		assertTimeoutPreemptively(Duration.ofSeconds(40), () -> {
			SwingUtilities.invokeAndWait(() ->
				Jim.mainFrame = new MasterMainDisplayFrame(null, true, null, new LinkedList<String>(),
														   new LinkedList<String>(), false, new LinkedList<String>()));
			final MasterMainDisplayFrame frame = Jim.mainFrame;
			try
			{
				frame.loadFromPath(fileName, true, true, "hot body scale");   // as -c names it
				frame.setVisible(true);
				while (frame.isLoadInProgress())
					Thread.sleep(20);

				final ViewableImage viewed = frame.getViewableImage();
				assertNotNull(viewed, "no image is shown");
				assertEquals(fileName, frame.getCurrentFileName());
				assertArrayEquals(new int[] {3, 2, 2}, new int[] {viewed.getNCols(), viewed.getNRows(), viewed.getTotalNSlices()});
				// each slice is shown in radiological orientation: left-right and top-bottom swapped
				assertArrayEquals(new short[] {6, 5, 4, 3, 2, 1}, (short[])viewed.getSlice(0));
				assertArrayEquals(new short[] {60, 50, 40, 30, 20, 10}, (short[])viewed.getSlice(1));

				assertEquals(ColourMapping.HOBS, frame.colourScalesMenu.getSelectedColourMapping());
				SwingUtilities.invokeAndWait(() -> frame.setContrast(2.0, 5.0));
				assertArrayEquals(new double[] {2.0, 5.0}, viewed.getDisplayRange());

				// the image information, asked for on the command line, is shown with the image, also
				// once the shown slices are refreshed, and follows the next image loaded
				assertTrue(frame.infoViewerFrame.isVisible(), "the image information is not shown");
				SwingUtilities.invokeAndWait(frame::refreshSliceSelection);
				assertTrue(frame.infoViewerFrame.infoText.contains("Dimensions are  3 2 2 1"), frame.infoViewerFrame.infoText);
				frame.loadFromPath(analyzeName, true, true, null);
				while (frame.isLoadInProgress())
					Thread.sleep(20);
				SwingUtilities.invokeAndWait(frame::refreshSliceSelection);
				assertTrue(frame.infoViewerFrame.infoText.contains("Dimensions are  4 3 1 1"), frame.infoViewerFrame.infoText);

				// the DICOM image is shown as the NIfTI one
				frame.loadFromPath(dicomName, true, true, null);
				while (frame.isLoadInProgress())
					Thread.sleep(20);
				assertArrayEquals(new short[] {6, 5, 4, 3, 2, 1}, (short[])frame.getViewableImage().getSlice(0));
				assertEquals(viewed.getImagePositionPatient(1), frame.getViewableImage().getImagePositionPatient(1));
			}
			finally
			{
				SwingUtilities.invokeAndWait(frame::dispose);
			}
		});
	}

	@Test
	void theParticleToolNamedAtStartIsOpened() throws Exception
	{
		// as "Jim --launch Particle" starts the viewer
		assertTimeoutPreemptively(Duration.ofSeconds(40), () -> {
			Jim.mainFrame = new MasterMainDisplayFrame(null, false, null, new LinkedList<String>(),
													   new LinkedList<String>(), false, new LinkedList<String>(List.of("Particle")));
			final List<String> shown = new ArrayList<>();
			for (Window window : Window.getWindows())
				if (window.isVisible())
					shown.add(window.getClass().getSimpleName());
			SwingUtilities.invokeAndWait(() -> {
				for (Window window : Window.getWindows())
					window.dispose();
			});
			assertTrue(shown.contains("ParticleAnalysisFrame") && !shown.contains("ImageMaskingFrame"), shown.toString());
		});
	}

	@Test
	void theImageInformationIsShownEachTimeTheViewerStartsWithIt(@TempDir Path dir) throws Exception
	{
		final String fileName = ViewerFrames.writeImage(dir.resolve("image"), new int[] {3, 2, 2}, new short[12]);

		// the viewer makes its window on its main thread, not the event thread, as this thread does
		// here; it is made ten times, since a deadlock in it came in only some of the starts
		assertTimeoutPreemptively(Duration.ofSeconds(40), () -> {
			for (int i = 0; i < 10; i++)
			{
				Jim.mainFrame = new MasterMainDisplayFrame(null, true, null, new LinkedList<String>(),
														   new LinkedList<String>(), false, new LinkedList<String>());
				final MasterMainDisplayFrame frame = Jim.mainFrame;
				try
				{
					frame.loadFromPath(fileName, true, true, null);
					frame.setVisible(true);
					while (frame.isLoadInProgress())
						Thread.sleep(20);
					SwingUtilities.invokeAndWait(() -> { });
					assertTrue(frame.infoViewerFrame.isVisible(), "the image information is not shown");
					assertTrue(frame.infoViewerFrame.infoText.contains("Dimensions are  3 2 2 1"), frame.infoViewerFrame.infoText);
				}
				finally
				{
					SwingUtilities.invokeAndWait(frame.infoViewerFrame::dispose);
					SwingUtilities.invokeAndWait(frame::dispose);
				}
			}
		});
	}

	@Test
	void findSelectsTheFirstMatchAsTypedAndNextPreviousAndEnterStepThroughTheMatches(@TempDir Path dir) throws Exception
	{
		final String fileName = ViewerFrames.writeImage(dir.resolve("image"), new int[] {2, 2, 1}, new short[4]);

		assertTimeoutPreemptively(Duration.ofSeconds(40), () -> {
			final MasterMainDisplayFrame frame = ViewerFrames.open(fileName);
			// an image information window of its own, so that the window's updates after the load
			// leave its text alone
			final InfoViewerFrame[] made = new InfoViewerFrame[1];
			SwingUtilities.invokeAndWait(() -> made[0] = new InfoViewerFrame(frame, null));
			final InfoViewerFrame viewer = made[0];
			try
			{
				SwingUtilities.invokeAndWait(() -> viewer.showInfo("apple one apple two apple three", "apple one apple two apple three"));
				SwingUtilities.invokeAndWait(viewer.getJMenuBar().getMenu(1).getItem(0)::doClick);   // Edit > Find
				final FindDialog find = (FindDialog)viewer.findDialog;
				for (char c : "apple".toCharArray())   // typed as a key types it
					SwingUtilities.invokeAndWait(() -> find.searchField.replaceSelection(String.valueOf(c)));
				assertArrayEquals(new int[] {1, 6}, selection(viewer));
				SwingUtilities.invokeAndWait(find.nextButton::doClick);
				assertArrayEquals(new int[] {11, 16}, selection(viewer));
				SwingUtilities.invokeAndWait(() -> find.searchField.dispatchEvent(
					new KeyEvent(find.searchField, KeyEvent.KEY_TYPED, System.currentTimeMillis(), 0, KeyEvent.VK_UNDEFINED, '\n')));
				assertArrayEquals(new int[] {21, 26}, selection(viewer));
				SwingUtilities.invokeAndWait(find.nextButton::doClick);
				assertArrayEquals(new int[] {1, 6}, selection(viewer));   // wrapped round
				SwingUtilities.invokeAndWait(find.previousButton::doClick);
				assertArrayEquals(new int[] {21, 26}, selection(viewer));
				SwingUtilities.invokeAndWait(find.previousButton::doClick);
				assertArrayEquals(new int[] {11, 16}, selection(viewer));

				// a one-letter text: Previous steps back through its matches too
				SwingUtilities.invokeAndWait(() -> {
					find.searchField.selectAll();
					find.searchField.replaceSelection("o");
				});
				assertArrayEquals(new int[] {7, 8}, selection(viewer));
				SwingUtilities.invokeAndWait(find.previousButton::doClick);
				assertArrayEquals(new int[] {19, 20}, selection(viewer));   // wrapped round
				SwingUtilities.invokeAndWait(find.previousButton::doClick);
				assertArrayEquals(new int[] {7, 8}, selection(viewer));
			}
			finally
			{
				SwingUtilities.invokeAndWait(viewer::dispose);
				SwingUtilities.invokeAndWait(frame::dispose);
			}
		});
	}

	@Test
	void theReferenceImageStepsToItsLastSliceAndBack(@TempDir Path dir) throws Exception
	{
		final String fileName = ViewerFrames.writeImage(dir.resolve("image"), new int[] {2, 2, 3}, new short[12]);

		assertTimeoutPreemptively(Duration.ofSeconds(40), () -> {
			final MasterMainDisplayFrame frame = ViewerFrames.open(fileName);
			try
			{
				SwingUtilities.invokeAndWait(frame::showReferenceImageDialog);
				final ReferenceImageDisplayDialog reference = frame.referenceImageDialog;
				assertTrue(reference.loadImage(ImageUtils.getReadableImage(fileName), null));   // as its loader does
				// The first paint of the new image lays it out and resets its window, as it does
				// before a user can click; the test waits until that paint has run.
				final AtomicBoolean laidOut = new AtomicBoolean();
				while (!laidOut.get())
					SwingUtilities.invokeAndWait(() -> laidOut.set(reference.viewableImage.layout != null));
				final AbstractButton next = button(reference, "Step to next slice");
				final AbstractButton previous = button(reference, "Step to previous slice");
				SwingUtilities.invokeAndWait(next::doClick);
				SwingUtilities.invokeAndWait(next::doClick);
				assertEquals(2, reference.viewableImage.getWindowStart());
				SwingUtilities.invokeAndWait(previous::doClick);
				assertEquals(1, reference.viewableImage.getWindowStart());
			}
			finally
			{
				SwingUtilities.invokeAndWait(frame.referenceImageDialog::dispose);
				SwingUtilities.invokeAndWait(frame::dispose);
			}
		});
	}

	/** Finds the button with a tool tip in a container. */
	private static AbstractButton button(final Container container, final String tip)
	{
		for (Component component : container.getComponents())
		{
			if (component instanceof AbstractButton && tip.equals(((AbstractButton)component).getToolTipText()))
				return (AbstractButton)component;
			if (component instanceof Container && button((Container)component, tip) != null)
				return button((Container)component, tip);
		}
		return null;
	}

	/** The start and end of the text selected in the image information. */
	private static int[] selection(final InfoViewerFrame viewer) throws Exception
	{
		final int[] selection = new int[2];
		SwingUtilities.invokeAndWait(() -> {
			selection[0] = viewer.editorPane.getSelectionStart();
			selection[1] = viewer.editorPane.getSelectionEnd();
		});
		return selection;
	}

	@Test
	void theSliceKeysWorkAfterAClickOnTheImage(@TempDir Path dir) throws Exception
	{
		final NIFTIImage image = new NIFTIImage((short)2, (short)2, (short)3, (short)1, ANZPixFormat.getInstance(PixelDataType.SHORT));
		image.setPixelXSize(1f);
		image.setPixelYSize(1f);
		image.setPixelZSize(1f);
		image.putPix(new short[] {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12});
		final String fileName = image.write(dir.resolve("image").toString());
		image.close();

		assertTimeoutPreemptively(Duration.ofSeconds(40), () -> {
			final MasterMainDisplayFrame frame = ViewerFrames.open(fileName);
			try
			{
				// the window is placed on the screen once it reports there the place it was given
				while (!frame.isShowing() || !frame.getLocationOnScreen().equals(frame.getLocation()))
					Thread.sleep(100);
				final LayoutPanel panel = frame.getScrollableDisplay().getLayoutPanel();
				final Point at = panel.getLocationOnScreen();
				final Robot robot = new Robot();
				robot.mouseMove(at.x + panel.getWidth() / 2, at.y + panel.getHeight() / 2);
				robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
				robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
				while (!panel.isFocusOwner())
					Thread.sleep(20);   // the click gives the image the focus

				final Integer selected = frame.getSelectedSlice();
				robot.keyPress(KeyEvent.VK_N);
				robot.keyRelease(KeyEvent.VK_N);
				robot.waitForIdle();
				SwingUtilities.invokeAndWait(() -> { });
				assertEquals((selected == null) ? 0 : selected + 1, frame.getSelectedSlice());
			}
			finally
			{
				SwingUtilities.invokeAndWait(frame::dispose);
			}
		});
	}
}
