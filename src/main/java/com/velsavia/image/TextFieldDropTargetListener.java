package com.velsavia.image;

import com.velsavia.dicomdir.ImportedImage;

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
import java.util.List;

import javax.swing.JTextField;

/**
 * Drop target listener for a text field that holds the name of an image file.
 * <p>
 * A dropped file (or the first of a list of files) is passed to {@link #droppedFileAction(File)};
 * an image dropped from within this application is passed to
 * {@link #droppedImageAction(ImportedImage)}.
 */
abstract class TextFieldDropTargetListener extends DropTargetAdapter
{
	/**
	 * The flavor of an image dragged from within this application.
	 */
	private static final DataFlavor IMPORTED_IMAGE_FLAVOR =
		new DataFlavor(ImportedImage.class, "Imported image");

	/**
	 * The text field that is the drop target.
	 */
	private final JTextField textField;

	/**
	 * Constructor.
	 *
	 * @param textField the text field that is the drop target.
	 */
	TextFieldDropTargetListener(final JTextField textField)
	{
		this.textField = textField;
	} // constructor

	/**
	 * Called with the file dropped onto the text field.
	 *
	 * @param file the dropped file.
	 */
	protected abstract void droppedFileAction(File file);

	/**
	 * Called with an image dropped onto the text field.
	 *
	 * @param image the dropped image.
	 */
	protected abstract void droppedImageAction(ImportedImage image);

	/**
	 * Called when a drag enters the drop target.
	 *
	 * @param dtde the drag event.
	 */
	@Override
	public void dragEnter(final DropTargetDragEvent dtde)
	{
		this.acceptOrReject(dtde);
	} // dragEnter()

	/**
	 * Called when a drag is over the drop target.
	 *
	 * @param dtde the drag event.
	 */
	@Override
	public void dragOver(final DropTargetDragEvent dtde)
	{
		this.acceptOrReject(dtde);
	} // dragOver()

	/**
	 * Accepts a drag onto an enabled, editable text field; rejects it otherwise.
	 *
	 * @param dtde the drag event.
	 */
	private void acceptOrReject(final DropTargetDragEvent dtde)
	{
		if (this.textField.isEnabled() && this.textField.isEditable())
			dtde.acceptDrag(DnDConstants.ACTION_COPY_OR_MOVE);
		else
			dtde.rejectDrag();
	} // acceptOrReject()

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

			if (tr.isDataFlavorSupported(IMPORTED_IMAGE_FLAVOR))
			{
				final ImportedImage image = (ImportedImage) tr.getTransferData(IMPORTED_IMAGE_FLAVOR);
				if (image != null)
				{
					this.droppedImageAction(image);
					dropSuccess = true;
				}
			}
			else if (tr.isDataFlavorSupported(DataFlavor.javaFileListFlavor))
			{
				final List<?> list = (List<?>) tr.getTransferData(DataFlavor.javaFileListFlavor);
				if (list != null && list.size() > 0)
				{
					this.droppedFileAction((File) list.get(0));
					dropSuccess = true;
				}
			}
			else if (tr.isDataFlavorSupported(DataFlavor.stringFlavor))
			{
				// a list of URLs, one a line (e.g. from a file manager): the first one is used,
				// e.g. "file:/home/a%20b.nii" gives "/home/a b.nii"
				final String text = (String) tr.getTransferData(DataFlavor.stringFlavor);
				try (final BufferedReader reader = new BufferedReader(new StringReader(text)))
				{
					final String firstLine = reader.readLine();
					if (firstLine != null)
					{
						final String filename = URLDecoder.decode(new URL(firstLine.trim()).getFile().replace("+", "%2B"), "UTF-8");
						if (filename.length() > 0)
						{
							this.droppedFileAction(new File(filename));
							dropSuccess = true;
						}
					}
				}
			}
		}
		catch (UnsupportedFlavorException | IOException e)
		{
			// not something that can be dropped here
		}
		finally
		{
			// The drag source always learns the outcome.
			dtde.dropComplete(dropSuccess);
		}
	} // drop()

} // class TextFieldDropTargetListener
