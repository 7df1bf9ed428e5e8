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
 * Drop target listener for file selection panels.
 */
final class FileDropTargetListener extends DropTargetAdapter
{
    /**
     * The file selection panel in which the data will be dropped.
     */
    private final FileSelectionPanel fileSelectionPanel;

    /**
     * Constructs with a specified file selection panel.
     * @param fileSelectionPanel The file selection panel on which data will be dropped.
     */
    public FileDropTargetListener(final FileSelectionPanel fileSelectionPanel)
    {
        this.fileSelectionPanel = fileSelectionPanel;
    }

    /**
     * Called when a drag is started inside a drop target. Here, we just accept the drop action.
     * @param dtde The drag event.
     */
    @Override
    public void dragEnter(final DropTargetDragEvent dtde)
    {
        // Every drag is accepted here; the content is only examined in drop, which reports failure
        // through dropComplete.
        dtde.acceptDrag(DnDConstants.ACTION_COPY_OR_MOVE);
    }

    /**
     * Called when we are dragging and have moved over a drop target. Here, we just accept the drop action.
     * @param dtde The drag event.
     */
    @Override
    public void dragOver(final DropTargetDragEvent dtde)
    {
        dtde.acceptDrag(DnDConstants.ACTION_COPY_OR_MOVE);
    }

    /**
     * A data drop.
     * Gets the first dropped file and loads it into the file selection panel using its setFile() method.
     * @param dtde The drop event.
     */
    @Override
    public void drop(final DropTargetDropEvent dtde)
    {
        boolean dropped = false;
        try
        {
            // Ok, get the dropped object and try to figure out what it is.
            dtde.acceptDrop(DnDConstants.ACTION_COPY_OR_MOVE);
            final Transferable tr = dtde.getTransferable();
            try {
                final String clipboardContents = (String)tr.getTransferData(DataFlavor.stringFlavor);
                // the string may hold a URL of the dropped file on its first line

                BufferedReader br = null;
                StringReader sr = null;
                try {
                    sr = new StringReader(clipboardContents);
                    br = new BufferedReader(sr);

                    String firstLine = br.readLine();
                    if (firstLine != null) {
                        firstLine = URLDecoder.decode(((new URL(firstLine)).getFile()).replace("+", "%2B"), "UTF-8"); // turn %20 etc. back into characters
                        // An empty path, such as from a URL with no file part, is not set.
                        if (firstLine.length() > 0) {
                            this.fileSelectionPanel.setFile(new File(firstLine));
                            dropped = true;
                        }
                    }
                }
                finally
                {
                    if (br != null) {
                        try {
                            br.close();
                        } catch (final IOException ioe) {
                        }
                    }
                    else if (sr != null) {
                        // Closing the BufferedReader also closes the StringReader, so sr is closed
                        // directly only when br was never created.
                        sr.close();
                    }
                }
            } catch (final UnsupportedFlavorException | MalformedURLException e1) { // no usable string: try a list of files instead
                // The file list is read only when no string is available or the string is not a URL,
                // and only its first file is used.
                final List fileList = (List) tr.getTransferData(DataFlavor.javaFileListFlavor);
                if (fileList != null && fileList.size() > 0) {
                    this.fileSelectionPanel.setFile((File)fileList.get(0)); // retrieve the first file only
                    dropped = true;
                }
            }
        }
        catch (final UnsupportedFlavorException ufe)
        {
            return;
        }
        catch (final IOException ioe)
        {
            return;
        }
        finally
        {
            // Reached on every path, including the returns above, so the drag source always learns
            // whether a file was set.
            dtde.dropComplete(dropped);
        }
    }
}
