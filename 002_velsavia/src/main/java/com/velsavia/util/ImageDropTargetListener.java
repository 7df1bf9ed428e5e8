package com.velsavia.util;

import com.velsavia.apps.convert.F;
import com.velsavia.apps.convert.b;
import com.velsavia.apps.convert.r;
import com.velsavia.dicom.A;
import com.velsavia.dicom.m;
import com.velsavia.dicom.services.j;
import com.velsavia.dicom.z;
import com.velsavia.i.B;
import com.velsavia.i.C;
import com.velsavia.i.u;
import com.velsavia.image.ImageUtils;
import com.velsavia.image.MultipleImageSelectionPanel;
import com.velsavia.platform.h;
import com.velsavia.platform.i;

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
import java.util.LinkedList;
import java.util.List;

/**
 * ImageDropTargetListener extends DropTargetAdapter to accept drags only when the transferable content
 * is a file or image that can be loaded, and drops only when the content is an image that can be loaded.
 */
public final class ImageDropTargetListener extends DropTargetAdapter
{
    private static final A DICOM_IMAGE_FILTER = A.a;

    /**
     * The interface for a component which can have an image loaded.
     */
    private final CanLoadImage canLoadImage;

    /**
     * Flag for single or multiple image selection.
     */
    private final boolean acceptMultipleImages;

    /**
     * The current retrieve worker.
     */
    private r getWorker = null;

    /**
     * The current move worker.
     */
    private com.velsavia.apps.convert.A moveWorker = null;

    /**
     * Constructs an ImageDropTargetListener which can take an image.
     * <p>
     * In this configuration, only one image can be accepted.
     *
     * @param canLoadImage the interface for a component which can have an image loaded.
     */
    public ImageDropTargetListener(final CanLoadImage canLoadImage)
    {
        // Single-image mode: drags of more than one file are rejected in accept.
        this.canLoadImage = canLoadImage;
        this.acceptMultipleImages = false;
    }

    /**
     * Constructs an ImageDropTargetListener which can take multiple images.
     *
     * @param canLoadImage the interface for a component which can have an image loaded.
     */
    public ImageDropTargetListener(final MultipleImageSelectionPanel canLoadImage)
    {
        this.canLoadImage = canLoadImage;
        this.acceptMultipleImages = true;
    }

    @Override
    public void dragEnter(final DropTargetDragEvent dtde)
    {
        // When h.f.e() is true, every drag is accepted without looking at its content, so drop
        // must handle any content it gets.
        if (h.f.e()) // accept all drags on this platform
            dtde.acceptDrag(DnDConstants.ACTION_COPY_OR_MOVE);
        else if (accept(dtde))
            dtde.acceptDrag(DnDConstants.ACTION_COPY_OR_MOVE);
        else
            dtde.rejectDrag();
    }

    @Override
    public void dragOver(final DropTargetDragEvent dtde)
    {
        if (h.f.e()) // accept all drags on this platform
            dtde.acceptDrag(DnDConstants.ACTION_COPY_OR_MOVE);
        else if (accept(dtde))
            dtde.acceptDrag(DnDConstants.ACTION_COPY_OR_MOVE);
        else
            dtde.rejectDrag();
    }

    @Override
    public void drop(final DropTargetDropEvent dtde)
    {
        // The drop is accepted before its content is examined. The result is reported through
        // dropComplete in the finally block, so the drag source gets an answer even after an
        // exception.
        dtde.acceptDrop(DnDConstants.ACTION_COPY_OR_MOVE);
        boolean success = false; // this will be set to true if the drop is OK

        try
        {
            // Busy cursors are always restored by readyCursors in the finally block.
            this.canLoadImage.busyCursors();
            final Transferable t = dtde.getTransferable();
            // When both are offered, the string flavour is used and the file list is ignored.
            if (t.isDataFlavorSupported(DataFlavor.stringFlavor) ||
                t.isDataFlavorSupported(DataFlavor.javaFileListFlavor))
            {
                // it is a string containing file URLs or a list of files
                List<File> possibleImageFiles = new LinkedList<File>();

                // try a String first
                if (t.isDataFlavorSupported(DataFlavor.stringFlavor))
                {
                    final String names = (String)t.getTransferData(DataFlavor.stringFlavor);
                    if (names != null)
                    {
                        try (BufferedReader reader = new BufferedReader(new StringReader(names)))
                        {

                            // place the list of files into a list
                            String line;
                            List<String> lines = new LinkedList<String>();
                            while ((line = reader.readLine()) != null)
                                lines.add(line);

                            for (final String nextName: lines)
                            {
                                URL url;
                                // A line that is not a URL throws MalformedURLException, an
                                // IOException, which ends the whole drop with an error message.
                                url = new URL(nextName);
                                String fileName = url.getFile();

                                // decode encoded spaces
                                fileName = fileName.replaceAll("%20", " ");
                                if (fileName.length() > 0)
                                {
                                    File nextFile = new File(fileName);
                                    possibleImageFiles.add(nextFile);
                                }
                            }
                        }
                    }
                }
                else // can safely assume we have the java file list flavor
                {
                    List fileList = (List)t.getTransferData(DataFlavor.javaFileListFlavor);
                    if (fileList != null)
                    {
                        for (final Object nextFile: fileList)
                            possibleImageFiles.add((File)nextFile);
                    }
                }

                if (possibleImageFiles != null && possibleImageFiles.size() > 0)
                {
                    // The cast holds because only the MultipleImageSelectionPanel constructor sets
                    // this flag. In single mode only the first file is loaded and the rest are
                    // ignored.
                    if (this.acceptMultipleImages)
                        ((MultipleImageSelectionPanel)canLoadImage).addFiles(possibleImageFiles);
                    else
                        (new ImageLoaderWorker(this.canLoadImage, possibleImageFiles.get(0), false, null)).execute();
                    success = true;
                }
            }
            else if (t.isDataFlavorSupported(B.a))
            {
                final C localImageReference = (C)t.getTransferData(B.a);
                // Null transfer data leaves success false.
                if (localImageReference != null)
                {
                    (new b(localImageReference, canLoadImage, false, false)).execute();
                    success = true;
                }
            }
            else if (t.isDataFlavorSupported(B.b))
            {
                final B treeNode = (B)t.getTransferData(B.b);
                Object userObject = treeNode.getUserObject();

                if (userObject instanceof u)
                {
                    u imageSource = (u)userObject;
                    try
                    {
                        // Only one retrieve or move may run at a time; a drop while either is busy
                        // reports an error instead of starting another.
                        if (getWorker == null ||
                            getWorker.isDone())
                        {
                            if (moveWorker == null ||
                                moveWorker.isDone())
                            {
                                PrintStream dicomLogger = null;
                                final F converter = F.a();
                                if (converter.m != null)
                                {
                                    try
                                    {
                                        boolean logFileExistedBefore = converter.m.exists();
                                        // Append mode keeps the content of an existing log.
                                        boolean append = true; // true so that logging continues on existing file
                                        boolean newLogFile = !logFileExistedBefore;
                                        dicomLogger = new PrintStream(new FileOutputStream(converter.m, append));
                                        if (newLogFile) // try to set more restrictive access permissions
                                            try
                                            {
                                                java.nio.file.Files.setPosixFilePermissions(converter.m.toPath(), i.n);
                                            }
                                            catch (Exception e)
                                            {
                                                // ignore
                                            }
                                    }
                                    catch (IOException e)
                                    {
                                        // Failure to open the log does not stop the retrieve; it
                                        // goes ahead with a null logger.
                                        canLoadImage.showError("could not write to log file; logging disabled");
                                    }
                                }
                                final j monitor = new j(canLoadImage, dicomLogger);
                                converter.a(monitor);

                                if (z.a())
                                {
                                    moveWorker = new com.velsavia.apps.convert.A(converter, imageSource, true);
                                    monitor.a(moveWorker);
                                    moveWorker.execute();
                                }
                                else
                                {
                                    getWorker = new r(converter, imageSource, true); // doWrite = true
                                    monitor.a(getWorker);
                                    getWorker.execute();
                                }
                            }
                            else // moveWorker isn't null and still working
                            {
                                canLoadImage.showError("an image retrieve is already in progress");
                            }
                        }
                        else // getWorker isn't null and still working
                        {
                            canLoadImage.showError("an image retrieve is already in progress");
                        }
                    }
                    catch (java.net.UnknownHostException exception)
                    {
                        canLoadImage.showError("unknown host \"" + exception.getMessage() + "\"");
                    }
                    catch (InvalidArgumentException exception)
                    {
                        canLoadImage.showError(exception.getMessage());
                    }
                    catch (m exception)
                    {
                        canLoadImage.showError(exception.getMessage());
                    }
                }
            }
        }
        catch (UnsupportedFlavorException uf)
        {
            if (this.canLoadImage != null)
                this.canLoadImage.showStatus("invalid drop target");
        }
        catch (IOException io)
        {
            if (this.canLoadImage != null)
                this.canLoadImage.showError(io.getMessage());
            io.printStackTrace();
        }
        catch (CancelledException ce)
        {
            this.canLoadImage.showStatus("image load cancelled");
        }
        finally
        {
            this.canLoadImage.readyCursors();
            dtde.dropComplete(success);
        }
    }

    /**
     * Must return true if the drag is acceptable.
     * <p>The dragged data must be of a type that can be loaded as an image.
     *
     * @param dtde information about the drag event.
     */
    private boolean accept(final DropTargetDragEvent dtde)
    {
        try
        {
            final Transferable t = dtde.getTransferable();
            List<File> possibleImageFiles = new LinkedList<File>();
            // Asking for the string flavour throws UnsupportedFlavorException when it is not
            // offered, which falls through to the file list. If that is not offered either, the
            // outer catch rejects the drag.
            try
            {
                // try a String first
                String names = (String)t.getTransferData(DataFlavor.stringFlavor);
                if (names != null)
                {
                    try (BufferedReader reader = new BufferedReader(new StringReader(names)))
                    {

                        // place the list of files into a list
                        String line;
                        List<String> lines = new LinkedList<String>();
                        while ((line = reader.readLine()) != null)
                            lines.add(line);

                        for (String nextName: lines)
                        {
                            URL url;
                            url = new URL(nextName);
                            String fileName = url.getFile();

                            // decode encoded spaces
                            fileName = fileName.replaceAll("%20", " ");
                            if (fileName.length() > 0)
                            {
                                File nextFile = new File(fileName);
                                possibleImageFiles.add(nextFile);
                            }
                        }
                    }
                }
            }
            catch (UnsupportedFlavorException uf2)
            {
                // must be a list of files
                List fileList = (List)t.getTransferData(DataFlavor.javaFileListFlavor);
                if (fileList != null)
                {
                    for (Object nextFile: fileList)
                        possibleImageFiles.add((File)nextFile);
                }
            }

            // In single-image mode, a drag carrying more than one file is rejected.
            if (!this.acceptMultipleImages &
                possibleImageFiles.size() > 1)
                return false;

            // Every file must pass ImageUtils.isImage. An empty list passes this loop and is
            // accepted.
            for (File nextFile: possibleImageFiles)
            {
                if (!ImageUtils.isImage(nextFile))
                    return false;
            }
            return true;
        }
        catch (UnsupportedFlavorException uf)
        {
            return false;
        }
        catch (IOException io)
        {
            // I/O errors, including lines that are not URLs, reject the drag.
            return false;
        }
    }
}
