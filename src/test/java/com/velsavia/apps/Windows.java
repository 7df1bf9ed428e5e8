package com.velsavia.apps;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;

import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Works a program's window as its user does, for the window tests: finds its components, answers
 * the file chooser it opens and reads the message it shows.
 */
public final class Windows
{
	private Windows()
	{
	}

	/** Finds a component of a class (and, for a button, with a text) in a container, or null. */
	public static <T extends Component> T find(final Container container, final Class<T> type, final String text)
	{
		for (Component component : container.getComponents())
		{
			if (type.isInstance(component) && (text == null || text.equals(((AbstractButton)component).getText())))
				return type.cast(component);
			if (component instanceof Container)
			{
				final T found = find((Container)component, type, text);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	/** Waits for a showing window that holds a component of a class, and returns that component. */
	public static <T extends Component> T waitFor(final Class<T> type) throws InterruptedException
	{
		while (true)
		{
			for (Window window : Window.getWindows())
				if (window.isShowing())
				{
					final T found = find(window, type, null);
					if (found != null)
						return found;
				}
			Thread.sleep(50);
		}
	}

	/** Waits for a file chooser, chooses the files in it and approves them. */
	public static void choose(final File... files) throws Exception
	{
		final JFileChooser chooser = waitFor(JFileChooser.class);
		SwingUtilities.invokeAndWait(() -> {
			chooser.setSelectedFiles(files);   // and the first as the selected file
			chooser.approveSelection();
		});
	}

	/** Waits for a message, closes it and returns its text (its lines joined by spaces). */
	public static String message() throws Exception
	{
		final JOptionPane pane = waitFor(JOptionPane.class);
		final Object shown = pane.getMessage();
		SwingUtilities.invokeAndWait(() -> SwingUtilities.getWindowAncestor(pane).dispose());
		if (shown instanceof Object[])
		{
			final StringBuilder text = new StringBuilder();
			for (Object line : (Object[])shown)
				text.append(text.length() == 0 ? "" : " ").append(line);
			return text.toString();
		}
		return String.valueOf(shown);
	}

	/** Closes every window. */
	public static void closeAll() throws Exception
	{
		SwingUtilities.invokeAndWait(() -> {
			for (Window window : Window.getWindows())
				window.dispose();
		});
	}
}
