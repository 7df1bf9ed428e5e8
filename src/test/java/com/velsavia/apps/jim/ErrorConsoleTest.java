package com.velsavia.apps.jim;

import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velsavia.apps.Windows;
import com.velsavia.platform.ErrorConsole;
import com.velsavia.platform.Platform;

import java.awt.Component;
import java.awt.Frame;
import java.nio.file.Path;
import java.time.Duration;

import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The viewer started with an image named on its command line, on a display: Help > Error Console
 * shows the console, and an error reported to it is logged there while the viewer goes on.
 */
class ErrorConsoleTest
{
	@Test
	void theConsoleShowsAndLogsTheErrorWhenTheViewerWasGivenArguments(@TempDir Path dir) throws Exception
	{
		final String fileName = ViewerFrames.writeImage(dir.resolve("image"), new int[] {2, 2, 1}, (short)1, (short)2, (short)3, (short)4);
		// Jim's constructor initialises the platform with the image named on its command line
		System.setProperty("sun.java.command", Jim.class.getName() + " " + fileName);
		Platform.initialise();

		assertTimeoutPreemptively(Duration.ofSeconds(40), () -> {
			final MasterMainDisplayFrame frame = ViewerFrames.open(fileName);
			final JMenu help = frame.getJMenuBar().getMenu(frame.getJMenuBar().getMenuCount() - 1);
			for (Component item : help.getMenuComponents())
				if (item instanceof JMenuItem && "Error Console".equals(((JMenuItem)item).getText()))
					SwingUtilities.invokeAndWait(((JMenuItem)item)::doClick);
			final JFrame console = console();
			assertTrue(console != null && console.isShowing(), "Help > Error Console shows no console");

			ErrorConsole.report(new IllegalStateException("reported to the console"));
			SwingUtilities.invokeAndWait(() -> { });
			final JTextArea log = Windows.find(console, JTextArea.class, null);
			assertTrue(log.getText().contains("reported to the console"), log.getText());
			assertTrue(frame.isShowing());
		});
	}

	private static JFrame console()
	{
		for (Frame f : Frame.getFrames())
			if ("Error Console".equals(f.getTitle()))
				return (JFrame)f;
		return null;
	}
}
