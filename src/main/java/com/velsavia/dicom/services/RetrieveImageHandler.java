package com.velsavia.dicom.services;

import com.velsavia.dicom.DCMDecodeException;
import com.velsavia.dicom.DCMImage;
import com.velsavia.dicom.DCMObject;
import com.velsavia.dicom.DicomDataException;
import com.velsavia.dicom.DicomDebug;
import com.velsavia.dicom.DicomElement;
import com.velsavia.dicom.DicomTag;
import com.velsavia.dicom.FileMetaException;
import com.velsavia.dicom.Uid;
import com.velsavia.dicomdir.ImageConversionException;
import com.velsavia.dicomdir.ImageInfo;
import com.velsavia.dicomdir.ImportedImage;
import com.velsavia.dicomdir.TimePointSplit;
import com.velsavia.image.InvalidImageException;
import com.velsavia.imagedisplay.ImageViewer;
import com.velsavia.util.CanLoadImage;
import com.velsavia.util.CancelledException;
import com.velsavia.util.ImageLoaderWorker;
import com.velsavia.util.MonitorWorker;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.LinkedList;
import java.util.List;
import java.util.prefs.Preferences;

/**
 * A handler for responses to C-GET-RSP and C-MOVE-RSP messages that retrieve an image.
 *
 */
public class RetrieveImageHandler extends ObjectHandler
{
    /**
     * An ImageLoader to hold the image loaded.
     */
    CanLoadImage imageLoader;

    /**
     * An optional MonitorWorker to monitor progress on loading.
     */
    private MonitorWorker monitorWorker = null;

    /**
     * List of images loaded.
     */
    private List<ImageInfo> loadedImages = new LinkedList<ImageInfo>();

    /**
     * Image counter.
     */
    private int imageCount = 0;

    /**
     * Constructor.
     *
     * @param imageLoader an ImageLoader to hold the loaded image.
     * @param logStream   an optional PrintStream to write logging info to.
     */
    public RetrieveImageHandler(CanLoadImage imageLoader, PrintStream logStream)
    {
        // There is no owner: decoded images are kept in loadedImages until displayImages runs.
        super((RequestOwner)null, logStream);
        this.imageLoader = imageLoader;
    }

    /**
     * Sets the optional {@link com.velsavia.util.MonitorWorker} to monitor progress on loading.
     *
     * @param monitorWorker the MonitorWorker to use.
     */
    public void setMonitorWorker(MonitorWorker monitorWorker)
    {
        this.monitorWorker = monitorWorker;
    }

    /**
     * Handles the {@link ByteArrayOutputStream} containing a C-GET-RSP or C-MOVE-RSP DCM dataset and stores the image.
     *
     * @param commandSet    the command set corresponding to this data set.
     * @param baos          the stream containing encoded data.
     * @param transferSyntax the transfer syntax used to encode the data object.
     * @throws DicomDataException if there was some other problem decoding the DCM dataset.
     * @throws IOException if there was an IOException reading the data.
     */
    @Override
    synchronized public void handleDataObject(DCMObject commandSet,
                                              ByteArrayOutputStream baos, Uid transferSyntax)
            throws DicomDataException, IOException
    {
        // Cancellation is checked before decoding. A cancel drops this object and everything
        // gathered so far.
        if (this.monitorWorker != null)
        {
            try
            {
                this.monitorWorker.checkCancelled();
            }
            catch (CancelledException ex)
            {
                this.reset();
                if (this.imageLoader != null)
                    this.imageLoader.showStatus("cancelled");
                return;
            }
        }

        /*
         * Check that the command set says that a data set is present:
         */
        try
        {
            // The data set type element must be present. Its absence fails the whole object.
            DicomElement dataSetTypeEl = commandSet.lookupElement(DicomTag.TAG_0000_0800);
            if (dataSetTypeEl == null)
            {
                if (DicomDebug.upperLayerDebug)
                    DicomDebug.printDebug("SRV", "data set type not present in Command.");
                throw new DicomDataException("data set type not present in Command");
            }
            // A data set type of 0x0101 is treated as "no data set" and rejected. A null value
            // passes the check.
            Long dataSetType = dataSetTypeEl.getLong();
            if (dataSetType != null
                    && dataSetType.intValue() == 0x0101)
                throw new DicomDataException("image data set not present in GET/MOVE response");
        }
        catch (DCMDecodeException ex)
        {
            if (DicomDebug.upperLayerDebug)
                DicomDebug.printDebug("SRV", "data set type does not have an integer value");
            throw new DicomDataException("data set type not have expected integer value");
        }

        // handleDataObject, displayImages and reset share this object's monitor, so a reset cannot
        // run in the middle of adding an image.
        byte[] ba = baos.toByteArray();

        DCMImage image;
        try (ByteArrayInputStream bais = new ByteArrayInputStream(ba))
        {
            // imageLoader must be non-null from here on, since status is shown without a null
            // check.
            image = new DCMImage(bais, transferSyntax, true);
            // The count includes only images that decoded, and is used only in the status text.
            this.imageCount++;
            this.imageLoader.showStatus("retrieved image " + this.imageCount);
        }
        catch (FileMetaException ex)
        {
            if (DicomDebug.upperLayerDebug)
                DicomDebug.printDebug("SRV", ex.getMessage() + " in ImageLoaderHandler.handleDataObject()");
            throw new DicomDataException(ex.getMessage() + " in ImageLoaderHandler.handleDataObject()");
        }
        catch (InvalidImageException ex)
        {
            if (DicomDebug.upperLayerDebug)
                DicomDebug.printDebug("SRV", ex.getMessage() + " in ImageLoaderHandler.handleDataObject()");
            throw new DicomDataException(ex.getMessage() + " in ImageLoaderHandler.handleDataObject()");
        }
        // An image is added only after decoding succeeded. Any failure above throws before this
        // line.
        this.loadedImages.add(image);
    } // handleDataObject(...)

    /**
     * Displays the images received.
     */
    synchronized public void displayImages()
    {
        // If cancelled here, reset empties the list and the method returns without displaying
        // anything.
        if (this.monitorWorker != null)
        {
            try
            {
                this.monitorWorker.checkCancelled();
            }
            catch (CancelledException ex)
            {
                this.reset();
                if (this.imageLoader != null)
                    this.imageLoader.showStatus("cancelled");
                return;
            }
        }

        if (this.loadedImages.size() > 0)
        {
            try
            {
                TimePointSplit timePointSplit;
                // The time-point split is read from user preferences on every display.
                timePointSplit = TimePointSplit.fromPreferences(Preferences.userRoot().node("/com/velsavia/importimage"));

                /*
                 * SEPARATE is not used when grouping the retrieved images - convert to THREE_D.
                 */
                if (timePointSplit == TimePointSplit.SEPARATE)
                    timePointSplit = TimePointSplit.THREE_D;

                List<ImportedImage> importedImages = ImportedImage.groupIntoImages(this.loadedImages,
                        timePointSplit, false, (MonitorWorker)null);
                if (importedImages.size() > 0)
                {
                    // choose the imported image with the largest number of slices to display:
                    ImportedImage imageToDisplay = importedImages.get(0);
                    // The strict > keeps the earliest image on ties. For example, slice counts 10,
                    // 24, 24 select the second.
                    for (int i = 1; i < importedImages.size(); i++)
                    {
                        if (importedImages.get(i).getTotalNSlices() > imageToDisplay.getTotalNSlices())
                            imageToDisplay = importedImages.get(i);
                    }

                    // Nothing is loaded unless the current image unloads. The finally below still
                    // clears the batch.
                    if (this.imageLoader.unloadImage())
                    {
                        this.imageLoader.loadImage(imageToDisplay, new ImageLoaderWorker(this.imageLoader,
                                imageToDisplay));

	                    /*
	                     * the other imported images are set as overlays:
	                     */
                        for (int i = 0; i < importedImages.size(); i++)
                        {
                            // Overlays are set only when the loader is an ImageViewer. Other
                            // loaders show just the chosen image.
                            if (importedImages.get(i) != imageToDisplay && this.imageLoader instanceof ImageViewer)
                                ((ImageViewer)this.imageLoader).setOverlayImage(importedImages.get(i));
                        }

                        this.imageLoader.showStatus("image retrieved");
                        // Logging holds the stream's lock so lines written by other users of the
                        // same stream do not interleave.
                        if (this.logStream != null)
                            synchronized (this.logStream) { this.logStream.println("Retrieved image " + imageToDisplay.getSuggestedFileName() + "."); }
                    }
                    else
                    {
                        this.imageLoader.showStatus("image retrieve could not complete");
                        if (this.logStream != null)
                            synchronized (this.logStream) { this.logStream.println("Image retrieve failed: current image was not unloaded."); }
                    }

                }
                else
                {
                    this.imageLoader.showError("no images could be retrieved/displayed");
                    if (this.logStream != null)
                        synchronized (this.logStream) { this.logStream.println("Image retrieve failed: no images could be retrieved/displayed."); }
                }
            }
            catch (ImageConversionException ex)
            {
                this.imageLoader.showError("couldn't display image: " + ex.getMessage());
                if (this.logStream != null)
                    synchronized (this.logStream) { this.logStream.println("Image retrieve failed: couldn't display image: " + ex.getMessage() + "."); }
            }
            catch (CancelledException ex)
            {
                this.imageLoader.showStatus("retrieve cancelled");
                if (this.logStream != null)
                    synchronized (this.logStream) { this.logStream.println("Image retrieve cancelled"); }
            }
            finally
            {
                // Every outcome, including errors and cancellation, clears the batch. Each call to
                // displayImages therefore consumes the images gathered since the last reset.
                this.reset();
            }
        }
        else
        {
            // With an empty list there is nothing to clear, so no reset is needed here.
            this.imageLoader.showError("no images could be retrieved/displayed");
            if (this.logStream != null)
                synchronized (this.logStream) { this.logStream.println("Image retrieve failed: no images could be retrieved/displayed."); }
        }
    } // displayImages()

    /**
     * Resets the handler.
     */
    synchronized public void reset()
    {
        // Clearing both fields starts the next retrieve with a count of zero and an empty list.
        this.imageCount = 0;
        this.loadedImages.clear();
    } // reset()

} // RetrieveImageHandler
