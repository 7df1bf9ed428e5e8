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
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * The DropTargetListener for files added to the file list by dropping onto the Component.
 */
public class MultipleFileSelectionPanel$FileListDropTargetListener extends DropTargetAdapter
{
	/** The MultipleFileSelectionPanel to which dropped files are added. */
	final MultipleFileSelectionPanel panel;

	/** A further MultipleFileSelectionPanel reference passed at construction. */
	private final MultipleFileSelectionPanel multipleFileSelectionPanel;

	/*-------------------------------------------------
	 * constructors
	 *-------------------------------------------------*/

	/**
	 * Creates a new instance of this class.
	 */
	public MultipleFileSelectionPanel$FileListDropTargetListener(MultipleFileSelectionPanel panel,
                                      MultipleFileSelectionPanel multipleFileSelectionPanel)
	{
		super();
		this.panel = panel;
		this.multipleFileSelectionPanel = multipleFileSelectionPanel;
	} // end of Constructor


	/** Used to indicate that what is being dragged is OK.
	 * @param dtde a DropTargetDragEvent
	 */
	@Override
	public void dragEnter(DropTargetDragEvent dtde)
	{
		// The drag is accepted whatever the data flavour; unusable data is dealt with only on
		// drop.
		dtde.acceptDrag(DnDConstants.ACTION_COPY_OR_MOVE);
	} // end of dragEnter() method


	/** Used to indicate that what is being dragged is still OK.
	 * @param dtde a DropTargetDragEvent
	 */
	@Override
	public void dragOver(DropTargetDragEvent dtde)
	{
		dtde.acceptDrag(DnDConstants.ACTION_COPY_OR_MOVE);
	} // end of dragOver() method

	/** Actually accepts the dropped data, and adds the file.
	 * @param dtde a DropTargetDropEvent
	 */
	@Override
	public void drop(DropTargetDropEvent dtde)
	{
		boolean dropCompleted = false;
		try
		{
			// getTransferable and getTransferData may be used only after the drop has been
			// accepted.
			dtde.acceptDrop(DnDConstants.ACTION_COPY_OR_MOVE);
			Transferable t = dtde.getTransferable();

			List<File> droppedFiles = new LinkedList<File>();

			// first try the String flavour, with one URL per line
			try
			{
				Object ob = t.getTransferData(DataFlavor.stringFlavor);
				String stringFlavorData = (String) ob;
				if (stringFlavorData != null)
				{
					try (BufferedReader brdr = new BufferedReader(new StringReader(stringFlavorData)))
					{
						String line;
						while ((line = brdr.readLine()) != null)
						{
							if (line != null)
							{
								// Each line must parse as a URL. One that does not (a plain
								// path) makes the file list be tried instead. Percent-escapes are
								// decoded, so "file:/tmp/my%20scan.dcm" becomes "/tmp/my
								// scan.dcm".
								String fileName = URLDecoder.decode((new URL(line)).getFile().replace("+", "%2B"), "UTF-8");
								if (fileName.length() > 0)
									droppedFiles.add(new File(fileName));
							}
						}
					}
				}
			}
			catch (UnsupportedFlavorException | MalformedURLException e)
			{
				// try java file list
				List<?> l = (List<?>) t.getTransferData(DataFlavor.javaFileListFlavor);
				if (l != null)
				{
					for (Object lo : l)
						droppedFiles.add((File) lo);
				}
			}

			// test dropped files against file filter
			Iterator<File> fileIter = droppedFiles.iterator();
			// Dropped items are filtered before expansion, so a directory the filter rejects is
			// not searched at all.
			if (this.panel.fileFilter != null)
			{
				while (fileIter.hasNext())
				{
					File testFile = fileIter.next();
					if (!this.panel.fileFilter.accept(testFile))
						fileIter.remove();
				}
			}

			File[] inputFiles = new File[droppedFiles.size()];
			int i = 0;
			for (final File inputFile : droppedFiles)
				inputFiles[i++] = inputFile;
			// A worker is started even when no files remain; it then adds nothing.
			MultipleFileSelectionPanel$AddFilesWorker afw = new MultipleFileSelectionPanel$AddFilesWorker(this.panel, inputFiles);
			afw.execute();
			dropCompleted = true;
		}
		catch (UnsupportedFlavorException e)
		{
		}
		catch (IOException e)
		{
		}
		finally
		{
			// dropComplete must be called on every path, including failures, to end the drag
			// operation.
			dtde.dropComplete(dropCompleted);
			// This reflects the list before the worker has added anything; the worker updates the
			// button again when it finishes.
			this.panel.removeAllButton.setEnabled(this.panel.listModel.getSize() > 0);
		}
	} // end of drop() method
}
