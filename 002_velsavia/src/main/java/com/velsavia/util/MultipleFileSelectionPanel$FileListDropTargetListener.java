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
import java.net.URL;
import java.net.URLDecoder;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * A drop target listener that adds files to the list of files.
 */
public class MultipleFileSelectionPanel$FileListDropTargetListener
		extends DropTargetAdapter
{
	final MultipleFileSelectionPanel panel;
	private final MultipleFileSelectionPanel multipleFileSelectionPanel;

	/**
	 * Construct a drop target listener for the given multiple file selection panel.
	 *
	 * @param panel                      the panel that owns this listener.
	 * @param multipleFileSelectionPanel the multiple file selection panel.
	 */
	public MultipleFileSelectionPanel$FileListDropTargetListener(MultipleFileSelectionPanel panel,
																 MultipleFileSelectionPanel multipleFileSelectionPanel)
	{
		super();

		this.panel = panel;
		this.multipleFileSelectionPanel = multipleFileSelectionPanel;
	}

	@Override
	public void dragEnter(DropTargetDragEvent dtde)
	{
		// Accepting on enter and over marks the list as a valid target throughout the drag.
		dtde.acceptDrag(DnDConstants.ACTION_COPY_OR_MOVE);
	}

	@Override
	public void dragOver(DropTargetDragEvent dtde)
	{
		dtde.acceptDrag(DnDConstants.ACTION_COPY_OR_MOVE);
	}

	@Override
	public void drop(DropTargetDropEvent dtde)
	{
		boolean dragAccepted = false;
		try
		{
			// acceptDrop has to come before getTransferData.
			dtde.acceptDrop(DnDConstants.ACTION_COPY_OR_MOVE);
			Transferable transferable = dtde.getTransferable();
			List<File> files = new LinkedList<>();
			try
			{
				// if the string flavour is unsupported, fall back to the file list flavour below
				String result = (String) transferable.getTransferData(DataFlavor.stringFlavor);
				if (result != null)
				{
					try (BufferedReader in = new BufferedReader(new StringReader(result)))
					{
						String nextFilename;
						while ((nextFilename = in.readLine()) != null)
						{
							if (nextFilename != null)
							{
								// A line that is not a valid URL throws MalformedURLException,
								// which is an IOException caught below. The whole drop is then
								// rejected and nothing is added.
								URL url = new URL(nextFilename);
								// getFile keeps the path and any query. All percent escapes are
								// decoded as UTF-8; a literal '+' is kept as it is.
								String fname = url.getFile();
								// decode percent-encoded characters
								fname = URLDecoder.decode(fname.replace("+", "%2B"), "UTF-8");
								if (fname.length() > 0)
									files.add(new java.io.File(fname));
							}
						}
					}
				}
			}
			catch (UnsupportedFlavorException e)
			{
				@SuppressWarnings("unchecked")
				List<File> fileList = (List<File>) transferable.getTransferData(DataFlavor.javaFileListFlavor);
				if (fileList != null)
					for (File fileListFile : fileList)
						files.add(fileListFile);
			}

			// apply the file filter
			Iterator<File> it = files.iterator();
			// Here the filter is applied to the dropped items themselves, so a dropped directory
			// that the filter rejects is never descended. Files inside accepted directories are
			// filtered again by addFile.
			if (this.panel.fileFilter != null)
				while (it.hasNext())
				{
					File file = it.next();
					if (!this.panel.fileFilter.accept(file))
						it.remove();
				}

			// copy the files into an array
			File[] fileArray = new File[files.size()];
			// An empty array still starts a worker, which adds nothing.
			int i = 0;
			for (File file : files)
				fileArray[i++] = file;

			// add the files in a background thread
			new MultipleFileSelectionPanel$AddFilesWorker(this.panel, fileArray).execute();

			// reported to the drag source in the finally block
			dragAccepted = true;
		}
		catch (UnsupportedFlavorException | IOException e)
		{
			// ignore
		}
		finally
		{
			// A read failure reports false to the drag source. The button reflects the list before
			// the worker has added anything.
			dtde.dropComplete(dragAccepted);
			this.panel.removeAllButton.setEnabled(this.panel.listModel.getSize() > 0);
		}
	} // drop(DropTargetDropEvent)
} // class MultipleFileSelectionPanel$FileListDropTargetListener
