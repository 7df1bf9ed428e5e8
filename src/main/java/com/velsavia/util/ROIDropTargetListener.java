/*
 * Lets a user drop a single ".roi" file onto a frame, then reads the ROIs from that file and
 * passes them to the frame. While dragging, accept checks the transferable in one of two ways: a
 * string holding exactly one URL line whose path ends in ".roi", or a file list with exactly one
 * entry ending in ".roi". On drop, the string flavour is tried first, and the file-list flavour is
 * used only when the string flavour is unsupported. Read and parse errors go to the frame's
 * showError, and the finally block reports success or failure through dropComplete.
 */
package com.velsavia.util;

import com.velsavia.multisliceimage.roi.CanAddROIToFrame;
import com.velsavia.multisliceimage.roi.ROI;
import com.velsavia.multisliceimage.roi.ROIException;
import com.velsavia.platform.Platform;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.net.URL;
import java.net.URLDecoder;
import java.util.LinkedList;
import java.util.List;

/**
 * A drop target listener for ROIs.
 */
public final class ROIDropTargetListener extends DropTargetAdapter
{
	private final CanAddROIToFrame canAddROIToFrame;

	/**
	 * Constructor.
	 *
	 * @param canAddROIToFrame frame reference.
	 */
	public ROIDropTargetListener(final CanAddROIToFrame canAddROIToFrame)
	{
		this.canAddROIToFrame = canAddROIToFrame;
	} // constructor

	@Override
	public void dragEnter(final DropTargetDragEvent evt)
	{
		// On BSD the transferable is not inspected, so every drag is accepted and a non-ROI file
		// only fails when it is dropped.
		if (Platform.CURRENT.isBsd())
			evt.acceptDrag(DnDConstants.ACTION_COPY_OR_MOVE);
		else if (this.accept(evt))
			evt.acceptDrag(DnDConstants.ACTION_COPY_OR_MOVE);
		else
			evt.rejectDrag();
	}

	@Override
	public void dragOver(final DropTargetDragEvent evt)
	{
		if (Platform.CURRENT.isBsd())
			evt.acceptDrag(DnDConstants.ACTION_COPY_OR_MOVE);
		else if (this.accept(evt))
			evt.acceptDrag(DnDConstants.ACTION_COPY_OR_MOVE);
		else
			evt.rejectDrag();
	}

	@Override
	public void drop(final DropTargetDropEvent evt)
	{
		boolean loadOK = false;

		try
		{
			// The drop is accepted before its data is read; loadOK tells the source whether the
			// ROIs were actually loaded.
			evt.acceptDrop(DnDConstants.ACTION_COPY_OR_MOVE);
			final Transferable t = evt.getTransferable();

			try
			{
				final String filePaths = (String) t.getTransferData(DataFlavor.stringFlavor);

				try (BufferedReader br = new BufferedReader(new StringReader(filePaths)))
				{
					// get the filePath
					final String filePath = br.readLine();
					// Only the first line is used, so any further dragged entries are ignored;
					// with no frame, nothing loads and the drop is reported as failed.
					if (filePath != null && this.canAddROIToFrame != null)
					{
						// An unparsable URL throws MalformedURLException, an IOException, which is
						// caught below and shown on the frame.
						final URL url = new URL(filePath);
						// Percent-escapes are decoded; a literal "+" is kept.
						final String fileName = URLDecoder.decode(url.getFile().replace("+", "%2B"), "UTF-8");

						final File file = new File(fileName);
						try (final FileInputStream inputStream = new FileInputStream(file))
						{
							List<ROI> rois = ROI.getROIs(inputStream);
							this.canAddROIToFrame.addROIs(rois);
							loadOK = true;
						}
					}
				}
			} // try to get string flavour
			catch (UnsupportedFlavorException ufe)
			{
				// try with file list flavor
				@SuppressWarnings("unchecked") final List<File> fileList = (List<File>) t.getTransferData(
					DataFlavor.javaFileListFlavor);
				// An empty or null list loads nothing and leaves loadOK false.
				if (fileList != null && fileList.size() > 0 && this.canAddROIToFrame != null)
				{
					try (FileInputStream inputStream = new FileInputStream(fileList.get(0)))
					{
						List<ROI> rois = ROI.getROIs(inputStream);
						this.canAddROIToFrame.addROIs(rois);
						loadOK = true;
					}
				}
			}
		} // try
		catch (UnsupportedFlavorException ufe)
		{
			/* do nothing */
		}
		catch (IOException ioe)
		{
			// Covers a missing file, a bad URL and read failures from either flavour.
			this.canAddROIToFrame.showError(ioe.getMessage());
		}
		catch (ROIException roie)
		{
			this.canAddROIToFrame.showError(roie.getMessage());
		}
		finally
		{
			evt.dropComplete(loadOK);
		} // try

	} // drop method

	private boolean accept(final DropTargetDragEvent evt)
	{
		try
		{
			final Transferable t = evt.getTransferable();

			if (t.isDataFlavorSupported(DataFlavor.stringFlavor))
			{
				// we accept a single entry, if the file it points to
				// is an ROI file
				final String filePaths = (String) t.getTransferData(DataFlavor.stringFlavor);
				try (final BufferedReader br = new BufferedReader(new StringReader(filePaths)))
				{
					final List<String> fileList = new LinkedList<>();
					String line;
					while ((line = br.readLine()) != null)
						fileList.add(line);
					// Two dragged files give two lines here, so the drag is rejected.
					if (fileList.size() == 1)
					{
						final URL url = new URL(fileList.get(0));
						// Only "%20" is decoded and case is ignored, so "file:/data/My%20Scan.ROI"
						// becomes "/data/my scan.roi" and is accepted.
						final String fileName = url.getFile().replaceAll("%20", " ").toLowerCase();
						return fileName.endsWith(".roi");
					}
					else
						return false;
				}
			}
			else if (t.isDataFlavorSupported(DataFlavor.javaFileListFlavor))
			{
				// we accept a single entry, if the file it points to
				// is an ROI file
				@SuppressWarnings("unchecked") final List<File> fileList = (List<File>) t.getTransferData(
					DataFlavor.javaFileListFlavor);
				if (fileList == null || fileList.size() != 1)
					return false;
				else
					return fileList.get(0).toString().toLowerCase().endsWith(".roi");
			}
			else
				return false;
		}
		catch (UnsupportedFlavorException ufe)
		{
			// An unreadable flavour during the drag means a rejection rather than an error
			// message.
			return false;
		}
		catch (IOException ioe)
		{
			return false;
		}

	} // accept method
} // ROIDropTargetListener class
