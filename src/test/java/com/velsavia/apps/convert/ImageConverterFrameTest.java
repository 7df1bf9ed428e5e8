/*
 * Drives the converter window end to end on the Swing event thread. Each step that touches
 * components runs inside invokeAndWait. Between steps the test thread polls with waitFor until the
 * background work shows its result, first the status text and then a message box found by
 * searching every showing window with find. The windows are disposed before the output folder is
 * checked, so the assertions on the written header run with no window left open. That check reads
 * the one header back and expects an Analyze image holding both slices.
 */
package com.velsavia.apps.convert;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velsavia.image.ImageUtils;
import com.velsavia.image.ReadableImage;
import com.velsavia.multisliceimage.Analyze.Analyze75Image;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.nio.file.Path;

import javax.swing.DefaultListModel;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the Converter's window as the program opens it without command-line arguments: two DICOM
 * slice files are listed, scanned into the tree, the study is selected and converted to Analyze
 * into the storage folder, which then holds one two-slice image.
 */
class ImageConverterFrameTest
{
	@Test
	void scanSelectAndConvertInTheWindow(@TempDir Path dir) throws Exception
	{
		final File[] slices = ConverterTest.writeSlices(dir);
		final File out = dir.resolve("out").toFile();
		assertTrue(out.mkdir());
		// A one-element array, because a lambda can only assign into a captured final array, not
		// into a local variable.
		final ImageConverterFrame[] frame = new ImageConverterFrame[1];
		SwingUtilities.invokeAndWait(() -> {
			frame[0] = ImageConverterFrame.getInstance(null);
			frame[0].setStorageDirectory(out);
			frame[0].setVisible(true);
			@SuppressWarnings("unchecked")
			final DefaultListModel<String> files = (DefaultListModel<String>)find(frame[0], JList.class).getModel();
			for (File slice : slices)
				files.addElement(slice.getPath());
			frame[0].doItButton.doClick();          // "Scan for images"
		});
		try
		{
			waitFor(() -> String.valueOf(frame[0].statusText.getText()).endsWith("1 study found"));   // read while the scan sets it
			SwingUtilities.invokeAndWait(() -> {
				for (JToggleButton format : frame[0].formatButtons)
					if (format.getText().equals("Analyze"))
						format.setSelected(true);
				frame[0].tree.setSelectionRow(0);     // the study
				assertTrue(frame[0].retrieveButton.isEnabled());
				frame[0].retrieveButton.doClick();    // "Convert Selected"
			});
			// the worker ends by reporting what it made in a message box
			final String[] message = new String[1];
			waitFor(() -> {
				for (Window window : Window.getWindows())
				{
					// Only showing windows are searched, and find returns null when a window holds
					// no JOptionPane, so the null check keeps hidden or unrelated windows from
					// matching.
					final JOptionPane pane = window.isShowing() ? find((Container)window, JOptionPane.class) : null;
					if (pane != null && String.valueOf(pane.getMessage()).startsWith("Created"))
						message[0] = (String)pane.getMessage();
				}
				return message[0] != null;
			});
			assertEquals("Created 1 image. Image conversion complete.", message[0]);
		}
		finally
		{
			// invokeLater lets the finally block return at once even when an assertion above
			// failed. Closing the dialogs before the frame also removes the result message box.
			SwingUtilities.invokeLater(() -> {
				for (Window window : Window.getWindows())
					if (window instanceof JDialog)
						window.dispose();
				frame[0].dispose();
			});
		}
		// Filtering on .hdr counts images rather than files, so exactly one header means the two
		// slices went into one image.
		final File[] headers = out.listFiles((d, name) -> name.endsWith(".hdr"));
		assertNotNull(headers);
		assertEquals(1, headers.length);
		try (ReadableImage image = ImageUtils.getReadableImage(headers[0].getPath()))
		{
			assertTrue(image instanceof Analyze75Image, image.getClass().getName());
			ConverterTest.assertSlicesInPositionOrder(image);
		}
	}

	/**
	 * Searches depth-first in component order and returns the first match, or null when there is
	 * none. A container that itself matches is returned before its children are searched.
	 */
	private static <T extends Component> T find(final Container container, final Class<T> type)
	{
		for (Component component : container.getComponents())
		{
			if (type.isInstance(component))
				return type.cast(component);
			if (component instanceof Container)
			{
				final T found = find((Container)component, type);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	private static void waitFor(final java.util.function.BooleanSupplier condition) throws InterruptedException
	{
		// The deadline is 20 s. The condition is tested before each sleep, so a condition that
		// already holds returns without waiting, and polls come every 50 ms.
		final long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean())
		{
			assertTrue(System.currentTimeMillis() < end, "timed out");
			Thread.sleep(50);
		}
	}
}
