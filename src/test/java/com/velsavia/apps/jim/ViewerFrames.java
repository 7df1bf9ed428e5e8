package com.velsavia.apps.jim;

import java.util.LinkedList;

import javax.swing.SwingUtilities;

/**
 * Opens the viewer's main window as Jim's main builds it past its licence check, with an image file
 * loaded and shown, for the viewer tests.
 */
final class ViewerFrames
{
	private ViewerFrames()
	{
	}

	/**
	 * Builds the main window, loads the image file into it, shows it and waits until the load has ended.
	 *
	 * @param fileName the image file.
	 * @return the main window, which is also Jim.mainFrame.
	 */
	static MasterMainDisplayFrame open(final String fileName) throws Exception
	{
		SwingUtilities.invokeAndWait(() ->
			Jim.mainFrame = new MasterMainDisplayFrame(null, false, null, new LinkedList<String>(),
													   new LinkedList<String>(), false, new LinkedList<String>()));
		Jim.mainFrame.loadFromPath(fileName, true, true, null);
		Jim.mainFrame.setVisible(true);
		while (Jim.mainFrame.isLoadInProgress())
			Thread.sleep(20);
		return Jim.mainFrame;
	}
}
