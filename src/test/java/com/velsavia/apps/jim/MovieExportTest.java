package com.velsavia.apps.jim;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velsavia.image.PixelDataType;
import com.velsavia.multisliceimage.Analyze.ANZPixFormat;
import com.velsavia.multisliceimage.Analyze.NIFTIImage;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.LinkedList;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;
import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Exports the movie shown in the movie window: Export Movie, a format, the time between frames,
 * Export, and a file name given in the save chooser; the file holds each time frame.
 */
class MovieExportTest
{
	@Test
	void exportsEachTimeFrameToAnAnimatedGif(@TempDir Path dir) throws Exception
	{
		final File gif = dir.resolve("out.gif").toFile();
		export(dir, "Select to create an animated GIF", gif, () -> {
			try (ImageInputStream in = ImageIO.createImageInputStream(gif))
			{
				final ImageReader reader = ImageIO.getImageReaders(in).next();
				reader.setInput(in);
				if (reader.getNumImages(true) < 3)
					return false;
				final int[] grey = new int[3];
				for (int t = 0; t < 3; t++)
				{
					final BufferedImage f = reader.read(t);
					grey[t] = f.getRGB(f.getWidth() / 2, f.getHeight() / 2) & 0xff;
				}
				assertTrue(grey[0] < grey[1] && grey[1] < grey[2], grey[0] + " " + grey[1] + " " + grey[2]);
				return true;
			}
		});
	}

	@Test
	void recordsEachTimeFrameToAnAviMovie(@TempDir Path dir) throws Exception
	{
		final File avi = dir.resolve("out.avi").toFile();
		export(dir, "Select to create an AVI movie", avi, () -> {
			final ByteBuffer header = ByteBuffer.wrap(Files.readAllBytes(avi.toPath())).order(ByteOrder.LITTLE_ENDIAN);
			if (header.limit() < 0x44 || header.getInt(4) + 8 != header.limit())   // the RIFF size is set last
				return false;
			assertEquals(100000, header.getInt(0x20), "microseconds a frame");
			assertEquals(3, header.getInt(0x30), "frames");
			assertEquals(4, header.getInt(0x40), "width");
			return true;
		});
	}

	@Test
	void keepsTheFrameTimeOfAnAviMovieLongerThanTwoSeconds(@TempDir Path dir) throws Exception
	{
		// 30 frames 100 ms apart: frame times past 2.147 s overflowed an int count of nanoseconds
		final File avi = dir.resolve("long.avi").toFile();
		export(dir, "Select to create an AVI movie", avi, 30, () -> {
			final ByteBuffer header = ByteBuffer.wrap(Files.readAllBytes(avi.toPath())).order(ByteOrder.LITTLE_ENDIAN);
			if (header.limit() < 0x44 || header.getInt(4) + 8 != header.limit())
				return false;
			assertEquals(100000, header.getInt(0x20), "microseconds a frame");
			assertEquals(30, header.getInt(0x30), "frames");
			return true;
		});
	}

	interface Check
	{
		/** @return false while the file is not yet complete. */
		boolean done() throws Exception;
	}

	/** Loads three time frames of 4x2 pixels, each brighter than the one before, and exports them. */
	private static void export(Path dir, String format, File out, Check check) throws Exception
	{
		export(dir, format, out, 3, check);
	}

	/** Loads time frames of 4x2 pixels, each brighter than the one before, and exports them. */
	private static void export(Path dir, String format, File out, int nFrames, Check check) throws Exception
	{
		final NIFTIImage image = new NIFTIImage((short)4, (short)2, (short)1, (short)nFrames, ANZPixFormat.getInstance(PixelDataType.SHORT));
		image.setPixelXSize(1f);
		image.setPixelYSize(1f);
		image.setPixelZSize(1f);
		final short[] pix = new short[8 * nFrames];
		for (int i = 0; i < pix.length; i++)
			pix[i] = (short)(100 * (i / 8));
		image.putPix(pix);
		final String fileName = image.write(dir.resolve("movie").toString());
		image.close();

		assertTimeoutPreemptively(Duration.ofSeconds(40), () -> {
			final MovieFrame[] made = new MovieFrame[1];
			SwingUtilities.invokeAndWait(() ->
				made[0] = new MovieFrame((ImageDisplayFrame)null, null, false, null, new LinkedList<String>()));
			final MovieFrame frame = made[0];
			try
			{
				frame.loadFromPath(fileName, true, true, null);
				frame.setVisible(true);
				while (frame.isLoadInProgress() || frame.getViewableImage().getCurrentRectangle() == null)
					Thread.sleep(20);   // until the movie is shown
				SwingUtilities.invokeAndWait(() -> {
					frame.exportMovieMenuItem.doClick();
					find(frame.exportDialog, AbstractButton.class, format).doClick();
					find(frame.exportDialog, JTextField.class, null).setText("100");   // ms between frames
				});
				// the save chooser, shown by the export, is given the file name
				SwingUtilities.invokeLater(() -> find(frame.exportDialog, AbstractButton.class, "Export").doClick());
				JFileChooser chooser = null;
				while (chooser == null)
				{
					Thread.sleep(50);
					for (Window w : Window.getWindows())
						if (w.isShowing() && chooser == null)
							chooser = find(w, JFileChooser.class, null);
				}
				final JFileChooser save = chooser;
				SwingUtilities.invokeAndWait(() -> {
					save.setSelectedFile(out);
					save.approveSelection();
				});
				boolean done = false;
				while (!done)
				{
					Thread.sleep(100);
					try
					{
						done = check.done();
					}
					catch (Exception notYetWritten)
					{
					}
				}
			}
			finally
			{
				SwingUtilities.invokeAndWait(frame::dispose);
			}
		});
	}

	/** The first component of a type in a container whose text or tool tip is the given one (any, if null). */
	static <T extends Component> T find(Container c, Class<T> type, String text)
	{
		for (Component child : c.getComponents())
		{
			if (type.isInstance(child) && (text == null
				|| (child instanceof AbstractButton && (text.equals(((AbstractButton)child).getText())
														|| text.equals(((AbstractButton)child).getToolTipText())))))
				return type.cast(child);
			if (child instanceof Container)
			{
				final T found = find((Container)child, type, text);
				if (found != null)
					return found;
			}
		}
		return null;
	}
}
