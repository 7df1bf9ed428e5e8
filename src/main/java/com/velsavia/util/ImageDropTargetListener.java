package com.velsavia.util;

import com.velsavia.apps.convert.ConvertWorker;
import com.velsavia.apps.convert.CMoveWorker;
import com.velsavia.apps.convert.QueryRetrieveFrame;
import com.velsavia.apps.convert.RetrieveWorker;
import com.velsavia.dicom.DicomFileFilter;
import com.velsavia.dicom.AbstractDicomException;
import com.velsavia.dicom.services.RetrieveImageHandler;
import com.velsavia.dicom.DicomSettings;
import com.velsavia.dicomdir.RecordNode;
import com.velsavia.dicomdir.RecordTransfer;
import com.velsavia.dicomdir.SeriesInfo;
import com.velsavia.image.ImageUtils;
import com.velsavia.image.MultipleImageSelectionPanel;
import com.velsavia.platform.Platform;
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
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.StringReader;
import java.net.URL;
import java.net.URLDecoder;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.util.LinkedList;
import java.util.List;

/**
 * A listener for files being dropped on an Image selection area.
 */
public final class ImageDropTargetListener extends DropTargetAdapter

{
	/**
	 * The DICOM image file filter.
	 */
	private static final DicomFileFilter DICOM_IMAGE_FILTER = DicomFileFilter.instance;

	/**
	 * The object that can load the image.
	 */
	private final CanLoadImage canLoadImage;

	/**
	 * True to accept multiple files.
	 */
	private final boolean acceptMultipleImages;

	/**
	 * The worker thread to perform a DICOM C-GET.
	 */
	private RetrieveWorker getWorker = null;

	/**
	 * The worker thread to perform a DICOM C-MOVE.
	 */
	private CMoveWorker moveWorker = null;


	/**
	 * The constructor.
	 *
	 * @param canLoadImage the object that can load the image.
	 */
	public ImageDropTargetListener(final CanLoadImage canLoadImage)
	{
		// A plain CanLoadImage takes one image per drop, so accept() rejects any drag carrying
		// more than one file.
		this.canLoadImage = canLoadImage;
		this.acceptMultipleImages = false;
	} // constructor


	/**
	 * The constructor.
	 *
	 * @param canLoadImage the object that can load the image.
	 */
	public ImageDropTargetListener(final MultipleImageSelectionPanel canLoadImage)
	{
		// A MultipleImageSelectionPanel receives every dropped file through addFiles(), so drags
		// of several files are accepted.
		this.canLoadImage = canLoadImage;
		this.acceptMultipleImages = true;
	} // constructor


	@Override
	public void dragEnter(final DropTargetDragEvent dtde)
	{

		// On BSD every drag is accepted without inspecting its data, and the contents are only
		// checked when dropped. Elsewhere accept() decides.
		if (Platform.CURRENT.isBsd())
			dtde.acceptDrag(DnDConstants.ACTION_COPY_OR_MOVE);
		else
			if (accept(dtde))
				dtde.acceptDrag(DnDConstants.ACTION_COPY_OR_MOVE);
			else
				dtde.rejectDrag();

	} // dragEnter


	@Override
	public void dragOver(final DropTargetDragEvent dtde)
	{

		if (Platform.CURRENT.isBsd())
			dtde.acceptDrag(DnDConstants.ACTION_COPY_OR_MOVE);
		else
			if (accept(dtde))
				dtde.acceptDrag(DnDConstants.ACTION_COPY_OR_MOVE);
			else
				dtde.rejectDrag();

	} // dragOver


	/**
	 * Tries, in this order, a file list (as text or as a Java file list), dropped records, then a
	 * series node to retrieve. Every exit, including the early returns, passes through the finally
	 * block, so cursors are restored and dropComplete() reports success only where it was set
	 * true.
	 */
	@Override
	public void drop(final DropTargetDropEvent dtde)
	{
		// The drop is accepted up front; whether it worked is reported later through
		// dropComplete().
		dtde.acceptDrop(DnDConstants.ACTION_COPY_OR_MOVE);
		boolean success = false;
		try
		{
			canLoadImage.busyCursors();
			Transferable transferableData = dtde.getTransferable();
			if (transferableData.isDataFlavorSupported(DataFlavor.stringFlavor) ||
				transferableData.isDataFlavorSupported(DataFlavor.javaFileListFlavor))
			{
				// first try to get a list of File objects
				List<File> fileList = new LinkedList<>();
				// handle dragging of files from other applications or file managers
				if (transferableData.isDataFlavorSupported(DataFlavor.stringFlavor))
				{
					String fileListStr = (String) transferableData.getTransferData(DataFlavor.stringFlavor);
					if (fileListStr != null) // got a String list of files, so convert to File objects
					{
						try (BufferedReader reader = new BufferedReader(new StringReader(fileListStr)))
						{
							List<String> lines = new LinkedList<>();
							String line;
							while ((line = reader.readLine()) != null)
								lines.add(line);
							for (String fileName : lines)
							{
								// Each line must be a URL, e.g. file:/data/my%20scan.nii gives
								// /data/my scan.nii. Percent-escapes are decoded and a "+" is kept. A
								// line that is not a URL throws MalformedURLException, which is caught
								// below as an IOException and ends the whole drop.
								URL url = new URL(fileName);
								String file = url.getFile();
								file = URLDecoder.decode(file.replace("+", "%2B"), "UTF-8");
								// A URL with no path part adds no file.
								if (file.length() > 0)
									fileList.add(new File(file));
							}
						}
					}
				}

				else if (transferableData.isDataFlavorSupported(DataFlavor.javaFileListFlavor))
				{
					List<File> fileListArray = (List<File>) transferableData.getTransferData(DataFlavor.javaFileListFlavor);
					if (fileListArray != null)
					{
						for (File file : fileListArray)
							fileList.add(file);
					}
				}

				// An empty list falls through with success still false.
				if (fileList != null && fileList.size() > 0)
				{
					if (this.acceptMultipleImages)
						((MultipleImageSelectionPanel) canLoadImage).addFiles(fileList);
					else
					{
						// Only the first file is loaded. The constructor throws
						// FileNotFoundException for a missing file or a directory, and
						// CancelledException if the current image is not unloaded; both are
						// handled below.
						ImageLoaderWorker imageLoaderWorker = new ImageLoaderWorker(canLoadImage,
																					fileList.get(0),
																					false,
																					null);
						imageLoaderWorker.execute();
					}
					success = true;
					return;
				}
			} else if (transferableData.isDataFlavorSupported(RecordNode.recordFlavor)) // not a list of File objects, try dropped Records
			{
				RecordTransfer records = (RecordTransfer) transferableData.getTransferData(RecordNode.recordFlavor);

				if (records != null)
				{
					ConvertWorker convertWorker = new ConvertWorker(records,
																	canLoadImage,
																	false,
																	false);
					convertWorker.execute();
					success = true;
					return;
				}
			} else if (transferableData.isDataFlavorSupported(RecordNode.nodeFlavor)) // not Records, try a Node
			{
				RecordNode node = (RecordNode) transferableData.getTransferData(RecordNode.nodeFlavor);
				Object userObject = node.getUserObject();
				if (userObject instanceof SeriesInfo seriesInfo)
				{
					try
					{
						// Only one retrieve runs at a time per listener, whether it is a C-GET or
						// a C-MOVE.
						if (this.getWorker != null && !this.getWorker.isDone() ||
							this.moveWorker != null && !this.moveWorker.isDone())
						{
							this.canLoadImage.showError("an image retrieve is already in progress");
							return;
						}

						PrintStream logPrinter = null;

						QueryRetrieveFrame qrFrame = QueryRetrieveFrame.getInstance(); // get the QueryRetrieveFrame info

						if (qrFrame.logFile != null)
						{
							try
							{
								boolean append = true;
								boolean createdLogFile = !qrFrame.logFile.exists();
								// Entries are appended to any existing log.
								logPrinter = new PrintStream(new FileOutputStream(qrFrame.logFile, append));

								if (createdLogFile)  // set correct permissions for new log file
								{
									try
									{
										Files.setPosixFilePermissions(qrFrame.logFile.toPath(),
																	  Platform.DEFAULT_FILE_PERMISSIONS);
									}
									catch (Exception e)
									{
										// ignore anything -- it may not be a POSIX file system
									}
								}
							}
							catch (IOException e)
							{
								// The retrieve still goes ahead, with a null log printer.
								this.canLoadImage.showError("could not write to log file; logging disabled");
							}
						}

						RetrieveImageHandler storeService = new RetrieveImageHandler(this.canLoadImage, logPrinter);
						qrFrame.setStoreService(storeService);

						if (DicomSettings.isUseCMove())
						{
							this.moveWorker = new CMoveWorker(qrFrame, seriesInfo, true);
							// The handler is linked to its worker before execute() starts it.
							storeService.setMonitorWorker(moveWorker);
							this.moveWorker.execute();
						} else
						{
							this.getWorker = new RetrieveWorker(qrFrame, seriesInfo, true);
							storeService.setMonitorWorker(getWorker);
							this.getWorker.execute();
						}
						return;
					}
					catch (UnknownHostException e)
					{
						// These failures leave success false, so the drop is reported incomplete.
						this.canLoadImage.showError("unknown host \"" + e.getMessage() + "\"");
					}
					catch (InvalidArgumentException e)
					{
						this.canLoadImage.showError(e.getMessage());
					}
					catch (AbstractDicomException e)
					{
						this.canLoadImage.showError(e.getMessage());
					}
				}
			}
			// that was the last thing to try so return
		}
		catch (UnsupportedFlavorException ufe)
		{
			if (this.canLoadImage != null)
				this.canLoadImage.showStatus("invalid drop target");
		}
		catch (IOException ioe)
		{
			if (this.canLoadImage != null)
				this.canLoadImage.showError(ioe.getMessage());
			ioe.printStackTrace();
		}
		catch (CancelledException ce)
		{
			this.canLoadImage.showStatus("image load cancelled");
		}
		finally
		{
			canLoadImage.readyCursors();
			dtde.dropComplete(success);
		}
	} // drop


	/**
	 * Parses the drag the same way as drop(), but fetches the text flavour first and falls back to
	 * the Java file list only on UnsupportedFlavorException. A drag offering neither returns
	 * false, as does any line that is not a URL or any file ImageUtils does not recognise. An
	 * empty list returns true.
	 */
	private boolean accept(final DropTargetDragEvent dtde)
	{
		try
		{
			Transferable transferableData = dtde.getTransferable();

			List<File> fileList = new LinkedList<>();
			try
			{
				String fileListStr = (String) transferableData.getTransferData(DataFlavor.stringFlavor);
				if (fileListStr != null) // got a String list of files, so convert to File objects
				{
					try (BufferedReader reader = new BufferedReader(new StringReader(fileListStr)))
					{
						List<String> lines = new LinkedList<>();
						String line;
						while ((line = reader.readLine()) != null)
							lines.add(line);
						for (String fileName : lines)
						{
							URL url = new URL(fileName);
							String file = url.getFile();
							file = URLDecoder.decode(file.replace("+", "%2B"), "UTF-8");
							if (file.length() > 0)
								fileList.add(new File(file));
						}
					}
				}
			}
			catch (UnsupportedFlavorException e2)
			{
				// no String flavor, so fall back to the Java file list flavor
				List<File> fileListArray = (List<File>) transferableData.getTransferData(DataFlavor.javaFileListFlavor);
				if (fileListArray != null)
				{
					for (File file : fileListArray)
						fileList.add(file);
				}
			}
			if (fileList.size() > 1 & !this.acceptMultipleImages) // only one image accepted at a time
				return false;
			for (File file : fileList)
			{
				if (!ImageUtils.isImage(file))
					return false;
			}
			return true;
		}
		catch (UnsupportedFlavorException ufe)
		{
			return false;
		}
		catch (IOException ioe)
		{
			return false;
		}
	} // accept

} // class ImageDropTargetListener
