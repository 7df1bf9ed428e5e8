/*
 * Builds the main display window on the event thread, then clicks the Toolkits items "3-D Viewer"
 * and "DTI Analysis" there. Once invokeAndWait returns, the test checks that the static
 * viewer3DFrame and diffusionFrame of MainDisplayFrame are showing and each has a 3-D canvas.
 */
package com.velsavia.apps.jim;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.time.Duration;
import java.util.LinkedList;

import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/**
 * The main display window's Toolkits menu opens the 3-D viewer and the DTI analysis window, each
 * with its OpenGL display.
 */
class ToolkitsMenu3DTest
{
	@Test
	void opensTheThreeDimensionalWindowsWithTheirDisplays() throws Exception
	{
		assertTimeoutPreemptively(Duration.ofSeconds(40), () -> {
			SwingUtilities.invokeAndWait(() ->
				Jim.mainFrame = new MasterMainDisplayFrame(null, false, null, new LinkedList<String>(),
														   new LinkedList<String>(), false, new LinkedList<String>()));
			final MasterMainDisplayFrame frame = Jim.mainFrame;
			try
			{
				SwingUtilities.invokeAndWait(() -> {
					frame.setVisible(true);
					// Items are matched by exact text, so any other item in the menu is left
					// unclicked.
					for (Component item : frame.toolkitsMenu.getMenuComponents())
						if (item instanceof JMenuItem && (((JMenuItem)item).getText().equals("3-D Viewer")
														  || ((JMenuItem)item).getText().equals("DTI Analysis")))
							((JMenuItem)item).doClick();
				});
				assertTrue(MainDisplayFrame.viewer3DFrame.isShowing(), "the 3-D viewer is not shown");
				assertNotNull(MainDisplayFrame.viewer3DFrame.getCanvas3D(), "the 3-D viewer has no display");
				assertTrue(MainDisplayFrame.diffusionFrame.isShowing(), "the DTI analysis window is not shown");
				assertNotNull(MainDisplayFrame.diffusionFrame.getCanvas3D(), "the DTI analysis window has no display");
			}
			finally
			{
				SwingUtilities.invokeAndWait(() -> {
					// Either field may be null when its window was not opened, so each one is
					// checked before it is disposed; the main frame is disposed last.
					if (MainDisplayFrame.viewer3DFrame != null)
						MainDisplayFrame.viewer3DFrame.dispose();
					if (MainDisplayFrame.diffusionFrame != null)
						MainDisplayFrame.diffusionFrame.dispose();
					frame.dispose();
				});
			}
		});
	}
}
