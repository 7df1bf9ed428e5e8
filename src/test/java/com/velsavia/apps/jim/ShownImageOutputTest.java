package com.velsavia.apps.jim;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;
import com.velsavia.apps.BrightestVoxel;
import com.velsavia.dicom.DCMImage;
import com.velsavia.image.ImageUtils;
import com.velsavia.image.PixelDataType;
import com.velsavia.image.ReadableImage;
import com.velsavia.multisliceimage.Analyze.ANZPixFormat;
import com.velsavia.multisliceimage.Analyze.NIFTIImage;

import java.awt.Component;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Path;
import java.time.Duration;
import java.util.LinkedList;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * What the main display window writes of the image it shows, to the file that the user names in
 * its save chooser (answered here, so no modal dialog is left open): the picture from
 * File > Screen shot, and the report that its Image Stats window exports as PDF.
 */
class ShownImageOutputTest
{
	interface Action
	{
		void run(MasterMainDisplayFrame frame) throws Exception;
	}

	/** Shows a 2x2 image of the given slices in the main display window, and runs the action. */
	private static void withShownImage(Path dir, int nSlices, short[] pixels, Action action) throws Exception
	{
		final NIFTIImage image = new NIFTIImage((short)2, (short)2, (short)nSlices, (short)1, ANZPixFormat.getInstance(PixelDataType.SHORT));
		image.setPixelXSize(1f);
		image.setPixelYSize(1f);
		image.setPixelZSize(2f);
		image.putPix(pixels);
		final String fileName = image.write(dir.resolve("image").toString());
		image.close();

		assertTimeoutPreemptively(Duration.ofSeconds(40), () -> {
			SwingUtilities.invokeAndWait(() ->
				Jim.mainFrame = new MasterMainDisplayFrame(null, false, null, new LinkedList<String>(),
														   new LinkedList<String>(), false, new LinkedList<String>()));
			final MasterMainDisplayFrame frame = Jim.mainFrame;
			try
			{
				frame.loadFromPath(fileName, true, true, null);
				frame.setVisible(true);
				while (frame.isLoadInProgress() || frame.getViewableImage().getCurrentRectangle() == null)
					Thread.sleep(20);   // until the image is shown
				action.run(frame);
			}
			finally
			{
				SwingUtilities.invokeAndWait(frame::dispose);
			}
		});
	}

	@Test
	void writesThePictureOfTheShownImage(@TempDir Path dir) throws Exception
	{
		final File picture = dir.resolve("shot.png").toFile();
		withShownImage(dir, 1, new short[] {100, 0, 0, 0}, frame -> {
			// the item asks for the picture format, then for the file
			SwingUtilities.invokeLater(frame.screenShotItem::doClick);
			final JOptionPane formats = waitFor(JOptionPane.class);
			SwingUtilities.invokeAndWait(() -> formats.setValue("PNG"));
			save(picture);
			BufferedImage shot = null;
			while (shot == null)
			{
				Thread.sleep(100);
				try
				{
					shot = ImageIO.read(picture);
				}
				catch (Exception notYetWritten)
				{
				}
			}
			final Component shown = frame.getScrollableDisplay().getLayoutPanel();
			assertEquals(shown.getWidth(), shot.getWidth());
			assertEquals(shown.getHeight(), shot.getHeight());
			// the bright pixel is shown white, bottom right (radiological: both axes swapped)
			assertTrue((shot.getRGB(shot.getWidth() * 3 / 4, shot.getHeight() * 3 / 4) & 0xff) > 240);
			assertTrue((shot.getRGB(shot.getWidth() / 4, shot.getHeight() / 4) & 0xff) < 16);
			assertTrue((shot.getRGB(shot.getWidth() * 3 / 4, shot.getHeight() / 4) & 0xff) < 16);
		});
	}

	@Test
	void exportsTheStatisticsOfTheShownImageToAPdf(@TempDir Path dir) throws Exception
	{
		final File pdf = dir.resolve("report.pdf").toFile();
		// one non-zero pixel in the first slice, two in the second
		withShownImage(dir, 2, new short[] {5, 0, 0, 0, 1, 2, 0, 0}, frame -> {
			SwingUtilities.invokeAndWait(frame.imageStatsMenuItem::doClick);
			while (frame.imageStatsDialog.nonZeroValue.getText().trim().isEmpty())
				Thread.sleep(20);   // the statistics are worked out in the background
			final JMenuItem export = (JMenuItem)frame.imageStatsDialog.getJMenuBar().getMenu(0).getMenuComponent(1);
			assertEquals("Export as PDF", export.getText());
			SwingUtilities.invokeLater(export::doClick);
			save(pdf);
			String text = null;
			while (text == null)
			{
				Thread.sleep(100);
				try
				{
					final PdfReader reader = new PdfReader(pdf.getPath());
					text = new PdfTextExtractor(reader).getTextFromPage(1);
					reader.close();
				}
				catch (Exception notYetWritten)
				{
				}
			}
			// the pixel volume is 2 cu mm; the mean is that of the non-zero pixels; no slice is selected,
			// so the title names none
			for (String line : new String[] {"Number of non-zero pixels: 3", "Volume of non-zero pixels: 6.0 cu mm",
											 "Mean intensity: 2.666667", "1 1 2.0", "2 2 4.0", "Slice: none selected"})
				assertTrue(text.contains(line), line + " is not in: " + text);
			assertFalse(text.contains("(slice"), text);
		});
	}

	@Test
	void savesTheShownImageAsDicom(@TempDir Path dir) throws Exception
	{
		final File saved = dir.resolve("saved.dcm").toFile();
		withShownImage(dir, 2, new short[] {1, 2, 3, 4, 5, 90, 7, 8}, frame -> {
			// Save As asks for the format, then (DICOM has no pixel data type to ask for) for the file
			SwingUtilities.invokeLater(frame.saveAsMenuItem::doClick);
			final JOptionPane formats = waitFor(JOptionPane.class);
			SwingUtilities.invokeAndWait(() -> formats.setValue(DCMImage.getCommonName()));
			save(saved);
			while (frame.imageSaverWorker == null || !frame.imageSaverWorker.isDone())
			{
				// the image has no laterality or scanning sequence: when asked, the user takes the offered one
				for (Window w : Window.getWindows())
				{
					final JButton ok = w.isShowing() ? MovieExportTest.find(w, JButton.class, "OK") : null;
					if (ok != null)
						SwingUtilities.invokeAndWait(ok::doClick);
				}
				Thread.sleep(50);
			}
			try (ReadableImage image = ImageUtils.getReadableImage(dir.resolve("image.nii").toString());
				 ReadableImage dicom = ImageUtils.getReadableImage(saved.getPath()))
			{
				assertTrue(dicom instanceof DCMImage, dicom.getClass().getName());
				assertArrayEquals((short[])image.getSlice(1), (short[])dicom.getSlice(1));
				assertEquals(BrightestVoxel.position(image), BrightestVoxel.position(dicom));
			}
		});
	}

	/** Answers the save chooser that the action shows with the given file. */
	private static void save(File file) throws Exception
	{
		final JFileChooser chooser = waitFor(JFileChooser.class);
		SwingUtilities.invokeAndWait(() -> {
			chooser.setSelectedFile(file);
			chooser.approveSelection();
		});
	}

	/** Waits for a showing window holding a component of the given type, and returns that component. */
	private static <T extends Component> T waitFor(Class<T> type) throws InterruptedException
	{
		while (true)
		{
			for (Window w : Window.getWindows())
				if (w.isShowing())
				{
					final T found = MovieExportTest.find(w, type, null);
					if (found != null)
						return found;
				}
			Thread.sleep(50);
		}
	}
}
