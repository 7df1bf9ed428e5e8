package com.velsavia.util;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.List;

/**
 * File drop target listener for FileSelectionPanel objects.
 */
final class FileDropTargetListener extends DropTargetAdapter
{

	final private FileSelectionPanel fileSelectionPanel;

	/**
	 * Constructor.
	 *
	 * @param fileSelectionPanel the FileSelectionPanel object.
	 */
	public FileDropTargetListener(final FileSelectionPanel fileSelectionPanel)
	{
		this.fileSelectionPanel = fileSelectionPanel;
	} // constructor()

	/**
	 * Called when a drag enters the drop target.
	 *
	 * @param dtde the drag event.
	 */
	@Override
	public void dragEnter(final DropTargetDragEvent dtde)
	{
		// Every drag is accepted whatever its data flavor, and the flavor is checked only on drop.
		dtde.acceptDrag(DnDConstants.ACTION_COPY_OR_MOVE);
	} // dragEnter()

	/**
	 * Called when a drag is over the drop target.
	 *
	 * @param dtde the drag event.
	 */
	@Override
	public void dragOver(final DropTargetDragEvent dtde)
	{
		dtde.acceptDrag(DnDConstants.ACTION_COPY_OR_MOVE);
	}

	/**
	 * Called when a drop occurs on the drop target.
	 *
	 * @param dtde the drop event.
	 */
	@Override
	public void drop(final DropTargetDropEvent dtde)
	{
		boolean dropSuccess = false;
		try
		{
			// The drop must be accepted before the transfer data is read.
			dtde.acceptDrop(DnDConstants.ACTION_COPY_OR_MOVE);

			final Transferable tr = dtde.getTransferable();

			// Try drop text items
			try
			{
				// Text is tried first and only its first line is used. It must parse as a URL: for
				// example "file:/home/a%20b.nii" becomes "/home/a b.nii"; a "+" is kept.
				final String foo = (String) tr.getTransferData(DataFlavor.stringFlavor);

				try (final BufferedReader reader = new BufferedReader(new StringReader(foo)))
				{
					String firstLine = reader.readLine();
					if (firstLine != null)
					{
						String text = new URL(firstLine).getFile();
						String filename = URLDecoder.decode(text.replace("+", "%2B"), "UTF-8");

						if (filename.length() > 0)
						{
							final File f = new File(filename);
							this.fileSelectionPanel.setFile(f);
							dropSuccess = true;
						} // if
					} // if
				}
			}
			catch (UnsupportedFlavorException | MalformedURLException ufe)
			{
				// No text, or text that is not a URL: try drop a list of files
				final List<?> list = (List<?>) tr.getTransferData(DataFlavor.javaFileListFlavor);

				if (list != null && list.size() > 0)
				{
					final File f = (File) list.get(0);
					this.fileSelectionPanel.setFile(f);
					dropSuccess = true;
				}
			} // catch
		}
		catch (UnsupportedFlavorException | IOException ufe)
		{
			// Just swallow this exception
		}
		finally
		{
			// dropComplete is reached on every path so the drag source always learns the outcome.
			dtde.dropComplete(dropSuccess);
		} // finally
	} // drop()

} // class FileDropTargetListener
