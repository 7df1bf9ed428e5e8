package com.velsavia.image;

import java.awt.Component;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.net.URISyntaxException;
import java.net.URI;
import java.util.LinkedList;
import java.util.List;

/**
 * Makes a component a drop target for files: the files dropped onto it (from a file manager, or
 * from another component) are passed to a {@link Listener}.
 */
class FileDrop
{
	/**
	 * The interface to be told of the files dropped.
	 */
	interface Listener
	{
		/**
		 * Called with the files dropped.
		 *
		 * @param files the files dropped.
		 */
		void filesDropped(File[] files);
	}

	/**
	 * Makes a component a drop target for files.
	 *
	 * @param component the component on which files may be dropped.
	 * @param listener  the listener to be told of the files dropped.
	 */
	FileDrop(final Component component,
			 final Listener listener)
	{
		new DropTarget(component, new DropTargetAdapter()
		{
			@Override
			public void dragEnter(final DropTargetDragEvent dtde)
			{
				if (FileDrop.isFileDrag(dtde.getCurrentDataFlavors()))
					dtde.acceptDrag(DnDConstants.ACTION_COPY);
				else
					dtde.rejectDrag();
			}

			@Override
			public void dragOver(final DropTargetDragEvent dtde)
			{
				this.dragEnter(dtde);
			}

			@Override
			public void drop(final DropTargetDropEvent dtde)
			{
				boolean success = false;
				try
				{
					dtde.acceptDrop(DnDConstants.ACTION_COPY);
					final File[] files = FileDrop.getFiles(dtde.getTransferable());
					if (files.length > 0)
					{
						listener.filesDropped(files);
						success = true;
					}
				}
				catch (UnsupportedFlavorException | IOException e)
				{
					// nothing that can be dropped here
				}
				finally
				{
					dtde.dropComplete(success);
				}
			}
		});
	} // constructor

	/**
	 * Returns true if the flavors of a drag offer a list of files, or text (a list of file URIs).
	 */
	private static boolean isFileDrag(final DataFlavor[] flavors)
	{
		for (DataFlavor flavor : flavors)
			if (flavor.equals(DataFlavor.javaFileListFlavor) || flavor.equals(DataFlavor.stringFlavor))
				return true;
		return false;
	} // isFileDrag()

	/**
	 * Gets the files of a drop: a list of files, or text with one file URI a line (as some file
	 * managers give).
	 *
	 * @param tr the transferable of the drop.
	 * @return the files; an empty array if there are none.
	 * @throws UnsupportedFlavorException if the drop holds neither files nor text.
	 * @throws IOException                if the data of the drop could not be read.
	 */
	private static File[] getFiles(final Transferable tr)
		throws UnsupportedFlavorException, IOException
	{
		final List<File> files = new LinkedList<>();
		if (tr.isDataFlavorSupported(DataFlavor.javaFileListFlavor))
		{
			for (Object o : (List<?>) tr.getTransferData(DataFlavor.javaFileListFlavor))
				files.add((File) o);
		}
		else
		{
			final String text = (String) tr.getTransferData(DataFlavor.stringFlavor);
			try (BufferedReader reader = new BufferedReader(new StringReader(text)))
			{
				String line;
				while ((line = reader.readLine()) != null)
				{
					line = line.trim();
					// comment lines start with '#' (text/uri-list)
					if (line.length() == 0 || line.startsWith("#"))
						continue;
					try
					{
						files.add(new File(new URI(line)));
					}
					catch (URISyntaxException | IllegalArgumentException e)
					{
						// not a file URI: skip it
					}
				}
			}
		}
		return files.toArray(new File[0]);
	} // getFiles()

} // class FileDrop
