package com.velsavia.apps.active;

import com.velsavia.image.ParameterNotSetException;
import com.velsavia.image.ReadableImage;
import com.velsavia.imagedisplay.DisplayableImage;
import com.velsavia.imagedisplay.ImageViewer;
import com.velsavia.multisliceimage.roi.SplineROI;
import com.velsavia.platform.ExitStatus;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.MonitorWorker;

/**
 * A class that propagates ROIs through a stack of images, and performs calculations on them.
 */
final public class ROIPropagateWorker extends MonitorWorker
{
    /**
     * The parent frame from which this worker originates.
     */
    private final ROIPropagationFrame frame;

    /**
     * The image viewer supplying the image, or null.
     */
    private final ImageViewer imageSource;

    /**
     * The ROIs traced by the user.
     */
    final private SplineROI[][][] rois;

    /**
     * The image stack through which to propagate the ROIs.
     */
    final private ReadableImage[] images;

    /**
     * The number of columns in the input images.
     */
    private final int nCols;

    /**
     * The number of rows in the input images.
     */
    private final int nRows;

    /**
     * The pixel width, or 1 if not set.
     */
    private final float pixelXSize;

    /**
     * The pixel height, or 1 if not set.
     */
    private final float pixelYSize;

    /**
     * The calculation to apply to the ROIs.
     */
    final private ROICalculation calculation;

    /**
     * A flag supplied at construction.
     */
    final private boolean flag;

    /**
     * Constructor for non-interactive worker.
     *
     * @param images      the image stack through which to propagate the ROIs.
     * @param rois        the ROIs traced by the user.
     * @param calculation the calculation to apply to the ROIs.
     */
    ROIPropagateWorker(ReadableImage[] images,
                       SplineROI[][][] rois,
                       ROICalculation calculation,
                       boolean flag)
    {
        // With no frame, done() updates no window and shows no error; a failure is left only in
        // errorMessage and the returned exit status.
        this(images, (ROIPropagationFrame)null, rois, calculation, null, flag);
    }

    /**
     * Non-interactive constructor.
     *
     * @param images      the image stack through which to propagate the ROIs.
     * @param frame       the ROIPropagationFrame from which this worker is constructed.
     * @param rois        the ROIs traced by the user.
     * @param calculation the calculation to apply to the ROIs.
     */
    ROIPropagateWorker(ReadableImage[] images,
                       ROIPropagationFrame frame,
                       SplineROI[][][] rois,
                       ROICalculation calculation)
    {
        // No image viewer is given, so images must be non-null and non-empty, or the generic
        // constructor fails on the null viewer.
        this(images, frame, rois, calculation, null, false);
    }

    /**
     * Constructor taking the image from an image viewer.
     *
     * @param frame       the ROIPropagationFrame from which this worker is constructed.
     * @param rois        the ROIs traced by the user.
     * @param calculation the calculation to apply to the ROIs.
     */
    ROIPropagateWorker(ROIPropagationFrame frame,
                       SplineROI[][][] rois,
                       ROICalculation calculation,
                       ImageViewer imageSource)
    {
        // A null image array makes the generic constructor read the viewer's current image into a
        // one-element stack.
        this((ReadableImage[])null, frame, rois, calculation, imageSource, false);
    }

    /**
     * Constructor - generic version.
     *
     * @param frame       the ROIPropagationFrame from which this worker is constructed.
     * @param rois        the ROIs traced by the user.
     * @param calculation the calculation to apply to the ROIs.
     */
    private ROIPropagateWorker(ReadableImage[] images,
                               ROIPropagationFrame frame,
                               SplineROI[][][] rois,
                               ROICalculation calculation,
                               ImageViewer imageSource,
                               boolean flag)
    {
        super(frame, "ROIPropagate");
        this.frame = frame;
        this.rois = rois;
        // Precondition: either images is non-null, or imageSource is non-null; passing both as
        // null throws a NullPointerException.
        if (images != null)
            this.images = images;
        else
        {
            this.images = new ReadableImage[1];
            this.images[0] = imageSource.getImage();
        }

        // check the image dimensions
        float pixelXsize = 1.0f;
        float pixelYsize = 1.0f;
        // Size and pixel spacing come only from the first image, so every image in the stack is
        // assumed to share them. An empty array throws here.
        if (images != null)
        {
            this.nCols = images[0].getNCols();
            this.nRows = images[0].getNRows();

            // A missing pixel size keeps the 1.0 default, so results come out in pixel units
            // rather than physical units.
            try
            {
                pixelXsize = images[0].getPixelXSize();
            }
            catch (ParameterNotSetException e)
            {
            }
            try
            {
                pixelYsize = images[0].getPixelYSize();
            }
            catch (ParameterNotSetException e)
            {
            }

        }
        else
        {
            // it is the image source
            DisplayableImage theImage = imageSource.getDisplayableImage();
            this.nCols = theImage.getNCols();
            this.nRows = theImage.getNRows();

            try
            {
                pixelXsize = theImage.getPixelXSize();
            }
            catch (ParameterNotSetException e)
            {
            }
            try
            {
                pixelYsize = theImage.getPixelYSize();
            }
            catch (ParameterNotSetException e)
            {
            }
        }
        this.pixelXSize = pixelXsize;
        this.pixelYSize = pixelYsize;
        this.calculation = calculation;

        this.imageSource = imageSource;
        this.flag = flag;
    }

    public ExitStatus doInBackground()
    {
        // One step below normal priority, so the long calculation yields CPU to the event dispatch
        // thread.
        Thread.currentThread().setPriority(Thread.NORM_PRIORITY - 1);

        try
        {
            // The calculation must be non-null. Only InvalidArgumentException is turned into an
            // exit status; any other exception propagates out of the worker.
            calculation.doCalc(frame, rois, images, this.nCols, this.nRows, this.pixelXSize, this.pixelYSize);
        }
        catch (InvalidArgumentException e)
        {
            // Kept for done(), which runs on the event thread and reports it to the user.
            this.errorMessage = e.getMessage();
            return ExitStatus.INVALID_ARGUMENT;
        }

        return ExitStatus.NORMAL;
    }

    /**
     * Overridden finish method.
     */
    public void done()
    {
        // The frame is restored before super.done(), so the window is usable again whatever the
        // outcome.
        if (this.frame != null)
        {
            if (this.imageSource != null)
                this.imageSource.setSliceEnabled(false);
            this.frame.removeActionWorker(this);
            this.frame.readyCursors();
            this.frame.setEnabled(true);
            this.frame.showStatus("calculation complete");
        }

        super.done();

        // After a cancel, no error is reported even if one was recorded.
        if (!this.isCancelled())
        {
            if (this.errorMessage != null)
            {
                // there was an error
                if (this.frame != null)
                {
                    this.frame.showStatus(this.errorMessage);
                    this.frame.showError(this.errorMessage);
                }
            }
        }
    }
} // ROIPropagateWorker class
