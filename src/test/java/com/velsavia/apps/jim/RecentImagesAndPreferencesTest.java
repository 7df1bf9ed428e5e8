/*
 * Tests that build the main display window on the event thread, store it in Jim.mainFrame and
 * drive it through real images written to a temporary folder. The first test checks the order of
 * the recent images menu and that clicking one of its entries reopens that image. The second test
 * checks that a fast save writes the log only while the check box in the fast-save dialog is
 * selected. The third test checks what Set Defaults and then Revert show in the preferences
 * dialog. The logging flag, saved layout and link state are static, so each test that changes them
 * saves them first and restores them in a finally block.
 */
package com.velsavia.apps.jim;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velsavia.image.PixelDataType;
import com.velsavia.multisliceimage.Analyze.ANZPixFormat;
import com.velsavia.multisliceimage.Analyze.NIFTIImage;
import com.velsavia.util.prefs.PreferencesDialog;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.LinkedList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JMenuItem;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The main display window's recent images, and its preferences as the user sets them: the value
 * set in a dialog is the one that the viewer reads when it acts.
 */
class RecentImagesAndPreferencesTest
{
	/**
	 * Writes a 2x2, single-slice NIfTI image of short pixels and returns the canonical path of the
	 * written file, which the assertions compare with the frame's current file name and with the
	 * menu texts.
	 */
	private static String writeImage(Path dir, String name, int value) throws Exception
	{
		final NIFTIImage image = new NIFTIImage((short)2, (short)2, (short)1, (short)1, ANZPixFormat.getInstance(PixelDataType.SHORT));
		image.setPixelXSize(1f);
		image.setPixelYSize(1f);
		image.setPixelZSize(1f);
		// The value goes into the first of the four pixels and the rest are zero, so each image
		// can be told apart by where that value appears.
		image.putPix(new short[] {(short)value, 0, 0, 0});
		// The name passed has no extension, so the name that write returns is the one to read
		// back.
		final String fileName = image.write(dir.resolve(name).toString());
		image.close();
		return new File(fileName).getCanonicalPath();
	}

	private static MasterMainDisplayFrame openFrame() throws Exception
	{
		// The frame is built on the event thread, and openFrame returns the instance stored in
		// Jim.mainFrame.
		SwingUtilities.invokeAndWait(() ->
			Jim.mainFrame = new MasterMainDisplayFrame(null, false, null, new LinkedList<String>(),
													   new LinkedList<String>(), false, new LinkedList<String>()));
		return Jim.mainFrame;
	}

	/** Adds to the list the components of the given class within the container. */
	private static <T> List<T> find(Container container, Class<T> type, List<T> found)
	{
		// Searches depth first, and collects matches from every level of nesting into the list
		// that the caller passes in.
		for (Component c : container.getComponents())
		{
			if (type.isInstance(c))
				found.add(type.cast(c));
			// A match is searched further when it is itself a container, so matches nested inside
			// it are found as well.
			if (c instanceof Container)
				find((Container)c, type, found);
		}
		return found;
	}

	/** Clicks the button with the given text within the container. */
	private static void click(Container container, String text)
	{
		// Clicks every button whose text matches, not only the first one; a button with null text
		// never matches.
		for (AbstractButton button : find(container, AbstractButton.class, new LinkedList<>()))
			if (text.equals(button.getText()))
				button.doClick();
	}

	private static void load(MasterMainDisplayFrame frame, String fileName) throws Exception
	{
		frame.loadFromPath(fileName, true, true, null);
		// The load may still be running when loadFromPath returns, so this polls every 20 ms until
		// it has ended.
		while (frame.isLoadInProgress())
			Thread.sleep(20);
	}

	@Test
	void reopensAnImageFromTheRecentImagesMenu(@TempDir Path dir) throws Exception
	{
		final String first = writeImage(dir, "first", 1);
		final String second = writeImage(dir, "second", 2);
		assertTimeoutPreemptively(Duration.ofSeconds(40), () -> {
			final MasterMainDisplayFrame frame = openFrame();
			try
			{
				frame.setVisible(true);
				load(frame, first);
				load(frame, second);
				assertEquals(second, frame.getCurrentFileName());
				// the menu lists the latest image first, then the one before it
				final JMenuItem[] items = new JMenuItem[2];
				SwingUtilities.invokeAndWait(() -> {
					items[0] = frame.recentImagesMenu.getItem(0);
					items[1] = frame.recentImagesMenu.getItem(1);
				});
				// Each entry reads as its one-based position, a colon and a space, then the full
				// path.
				assertEquals("1: " + second, items[0].getText());
				assertEquals("2: " + first, items[1].getText());
				SwingUtilities.invokeAndWait(items[1]::doClick);
				// Checking isLoadInProgress alone could pass before the reload has started, so the
				// loop also waits for the current file to become the first image.
				do
					Thread.sleep(50);
				while (frame.isLoadInProgress() || !first.equals(frame.getCurrentFileName()));
				// The value 1 was written at index 0 of the 2x2 slice, and it shows at index 3
				// because both axes are swapped.
				assertEquals(1, ((short[])frame.getViewableImage().getSlice(0))[3]);   // radiological: flipped
				// the image opened again moves to the top of the menu
				SwingUtilities.invokeAndWait(() -> items[0] = frame.recentImagesMenu.getItem(0));
				assertEquals("1: " + first, items[0].getText());
			}
			finally
			{
				SwingUtilities.invokeAndWait(frame::dispose);
			}
		});
	}

	@Test
	void logsFastSavesOnlyWhenTheUserAsksForIt(@TempDir Path dir) throws Exception
	{
		final String fileName = writeImage(dir, "image", 7);
		final File log = dir.resolve(FastSaveFileSet.LOG_FILE_NAME).toFile();
		// The logging flag is global.
		final boolean wasLogging = FastSaveFileSet.isLoggingEnabled();
		assertTimeoutPreemptively(Duration.ofSeconds(40), () -> {
			final MasterMainDisplayFrame frame = openFrame();
			try
			{
				frame.setVisible(true);
				load(frame, fileName);
				// The unlogged pass runs first, so the log must be absent after it and hold
				// exactly one line after the logged pass.
				for (boolean logging : new boolean[] {false, true})
				{
					SwingUtilities.invokeAndWait(() -> {
						// the check box of the Manage Fast-Save Lists dialog
						final FastSaveFileSet.ManageFastSavesDialog dialog = new FastSaveFileSet.ManageFastSavesDialog(frame);
						// The box is clicked only when its state differs from the wanted one, so
						// it ends in that state; doClick also fires its action, which setSelected
						// would not.
						if (dialog.logCheckBox.isSelected() != logging)
							dialog.logCheckBox.doClick();
						dialog.dispose();
						final List<FastSaveFileSet.FastSaveFile> files = new LinkedList<>();
						// The saved name records the pass, so the log line can show which save it
						// came from.
						files.add(new FastSaveFileSet.FastSaveFile(logging ? "logged" : "unlogged", NIFTIImage.class));
						frame.setFastSaves(new FastSaveFileSet("set", files));
						for (Component item : frame.fileMenu.getMenuComponents())
							if (item instanceof FastSaveFileSet.FastSaveMenuItem)
								((FastSaveFileSet.FastSaveMenuItem)item).doClick();
					});
					// The log is checked only after the background save has finished.
					while (!frame.imageSaverWorker.isDone())
						Thread.sleep(20);
					assertEquals(logging, log.exists(), "log file written: " + log.exists());
				}
				final List<String> lines = Files.readAllLines(log.toPath());
				assertEquals(1, lines.size());
				assertTrue(lines.get(0).contains("saved as \"logged\""), lines.get(0));
				assertFalse(lines.get(0).contains("unlogged"), lines.get(0));
			}
			finally
			{
				FastSaveFileSet.setLoggingEnabled(wasLogging);
				SwingUtilities.invokeAndWait(frame::dispose);
			}
		});
	}

	/** After Set Defaults, Revert shows the stored startup layout and link state again. */
	@Test
	void revertAfterDefaultsShowsTheStoredLayoutAndLinkState() throws Exception
	{
		// The saved layout and link state are static and are restored afterwards.
		final LayoutButtonsPanel.Layout savedLayout = LayoutButtonsPanel.getSavedLayout();
		final LinkState savedLinkState = LinkState.getCurrentState();
		assertTimeoutPreemptively(Duration.ofSeconds(40), () -> {
			try
			{
				SwingUtilities.invokeAndWait(() -> {
					// With a null frame, the panel serves only to produce a 2x2 layout through its
					// own button.
					final LayoutButtonsPanel chooser = new LayoutButtonsPanel((MainDisplayFrame)null);
					click(chooser, "2x2");
					// The stored layout is 2x2 and the current state is LINKED before the dialog
					// reads them.
					LayoutButtonsPanel.setSavedLayout(chooser.getSelectedLayout());
					LinkState.setCurrentState(LinkState.LINKED);
					final PreferencesDialog dialog = new PreferencesDialog(null);
					click(dialog, "Set Defaults");
					click(dialog, "Revert");
					final LayoutButtonsPanel layout = find(dialog, LayoutButtonsPanel.class, new LinkedList<>()).get(0);
					final LinkState.LinkStatePanel link = find(dialog, LinkState.LinkStatePanel.class, new LinkedList<>()).get(0);
					dialog.dispose();
					assertEquals("2x2", layout.getSelectedLayout().toString());
					// Each link toggle must be selected exactly when its text is the description
					// of LINKED.
					for (JToggleButton button : find(link, JToggleButton.class, new LinkedList<>()))
						assertEquals(LinkState.LINKED.getDescription().equals(button.getText()), button.isSelected(), button.getText());
				});
			}
			finally
			{
				LayoutButtonsPanel.setSavedLayout(savedLayout);
				LinkState.setCurrentState(savedLinkState);
			}
		});
	}
}
