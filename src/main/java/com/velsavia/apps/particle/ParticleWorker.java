package com.velsavia.apps.particle;

import com.velsavia.image.ComplexMode;
import com.velsavia.image.ImageUtils;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.ParameterNotSetException;
import com.velsavia.image.PixelDataType;
import com.velsavia.image.ReadableImage;
import com.velsavia.image.WritableImage;
import com.velsavia.imagedisplay.DisplayableImage;
import com.velsavia.imagedisplay.DisplayableImageException;
import com.velsavia.imagedisplay.ImageViewer;
import com.velsavia.multisliceimage.roi.ROI;
import com.velsavia.platform.ErrorConsole;
import com.velsavia.platform.ExitStatus;
import com.velsavia.platform.Platform;
import com.velsavia.util.Build;
import com.velsavia.util.CancelledException;
import com.velsavia.util.IndeterminateProgressMonitor;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.MonitorWorker;
import com.velsavia.util.Twiddler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.file.Files;
import java.text.ParseException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.swing.SwingUtilities;

import org.jogamp.vecmath.Point3i;

/**
 * Worker class for Particle.
 * <p>
 * Used to segment particles, create ROIs, and (optionally) apply results to a separate output image.
 */
public class ParticleWorker extends MonitorWorker
{       
    static final String PACKAGE_PATH = "com/velsavia/apps/particle";

    /**
     * The parent frame.
     */
    private final ParticleAnalysisFrame parentFrame;

    /**
     * The image viewer.
     */
    final ImageViewer viewer;

    /**
     * The segmentation parameters.
     */
    private final ParticleSettings parameters;

    /**
     * Should we create particle ROIs?
     */
    private final boolean createRois;

    /**
     * The image to apply the particle analysis to.
     */
    private final DisplayableImage sourceImage;

    /**
     * The output image.
     */
    private final WritableImage outputImage;

    /**
     * The pixels that we will apply the particle analysis to.
     */
    private final Object pixels;

    /**
     * The segmentation parameters settings for the previous run, so that we
     * can avoid recalculating segmentations.
     */
    private final ParticleSettings previousParameters;

    /**
     * The ROI file.
     *
     * <p>If this file is null, no ROIs will be created.</p>
     */
    private final File roiFile;

    /**
     * Whether to print progress messages.
     */
    final boolean verbose;

    /* Constructor used when in batch mode. */
    /**
     * Creates a new ParticleWorker object for batch mode.
     *
     * @param parameters the particle analysis parameters
     * @param image      the image to get the particles from
     * @param outputPath if not null, the desired path to the constructed output image.
     * @param roiFile    the region of interest output file. If null, no ROIs are created.
     *
     * @throws InvalidArgumentException if the parameters are invalid.
     * @throws IOException              if an I/O error occurs when creating the output image.
     */
    public ParticleWorker(final ParticleSettings parameters,
                          final ReadableImage image,
                          final String outputPath,
                          final File roiFile,
                          final boolean verbose)
            throws InvalidArgumentException, IOException
    {
        this((ParticleAnalysisFrame)null, parameters, image, outputPath, roiFile, verbose);

    } // constructor for batch mode

    /* Constructor used with a parent frame and an input image. */
    /**
     * Creates a new ParticleWorker object for an input image, with a parent frame.
     *
     * @param parentFrame the parent frame.
     * @param parameters  the particle analysis parameters
     * @param roiFile     the region of interest output file. If null, no ROIs are created.
     * @param image       the image to get the particles from.
     * @throws InvalidArgumentException if the parameters are invalid.
     */
    ParticleWorker(final ParticleAnalysisFrame parentFrame,
                   final ParticleSettings parameters,
                   final File roiFile,
                   final ReadableImage image)
            throws InvalidArgumentException, IOException
    {
        // Passing a null output path means no output image is written, and progress messages are
        // off.
        this(parentFrame, parameters, image, (String)null, roiFile, false);

    } // constructor with a parent frame and an input image

    /* Constructor used when in GUI mode. */
    /**
     * Creates a new ParticleWorker object for GUI mode.
     *
     * @param parentFrame  the parent ParticleAnalysisFrame
     * @param viewer      the image viewer that the results should be applied to.
     * @param parameters  the particle analysis parameters
     * @param prevParameters the particle analysis parameters from the previous run (for optimisation)
     * @param roiFile     the region of interest output file. If null, no ROIs are created.
     * @param createRois  should we create ROIs?
     * @throws InvalidArgumentException if the parameters are invalid.
     */
    public ParticleWorker(final ParticleAnalysisFrame parentFrame,
                          final ImageViewer viewer,
                          final ParticleSettings parameters,
                          final ParticleSettings prevParameters,
                          final File roiFile,
                          final boolean createRois)
            throws InvalidArgumentException
    {
        super(parentFrame, "Particle");
        this.parentFrame = parentFrame;
        this.viewer = viewer;
        this.parameters = parameters;
        this.previousParameters = prevParameters;
        this.roiFile = roiFile;
        // The ROI destination is checked before any work starts. It must be a writable file or, if
        // it does not exist, its folder must exist and be writable.
        if (this.roiFile != null)
        {
            if (this.roiFile.exists())
            {
                if (this.roiFile.isDirectory())
                    throw new InvalidArgumentException((this.roiFile.toString() + " is a folder"));
                if (!this.roiFile.canWrite())
                    throw new InvalidArgumentException((this.roiFile.toString() + " is not writable"));
            }
            else
            {
                final File parentFile = this.roiFile.getParentFile();
                if (!parentFile.exists())
                    throw new InvalidArgumentException(("folder " + parentFile.toString() + " does not exist"));
                if (!parentFile.canWrite())
                    throw new InvalidArgumentException(("folder " + parentFile.toString() + "  is not writable"));

            } // else (roiFile does not exist)

        } // if roiFile not null
        this.createRois = createRois;
        this.outputImage = null;
        this.verbose = false;
        // The viewer must not be null here, and it must have an image loaded.
        this.sourceImage = this.viewer.getDisplayableImage();
        if (this.sourceImage == null)
            throw new InvalidArgumentException("no image is loaded");
        try
        {
            // imageCount null means every slice. Otherwise only that one slice is read, so pixels
            // then holds a single slice.
            if (this.parameters.imageCount == null)
                this.pixels = this.sourceImage.getPix(true);
            else
                this.pixels = this.sourceImage.getSlice(this.parameters.imageCount);
        }
        catch (InvalidImageException e)
        {
            throw new InvalidArgumentException(e.getMessage(), e);
        }
        catch (OutOfMemoryError e)
        {
            // Running out of memory while reading pixels is reported as a bad argument, without
            // the original error as cause.
            throw new InvalidArgumentException(e.getMessage());
        }
    } // constructor for GUI mode

    /**
     * Private constructor used by batch mode constructors.
     *
     * @param parentFrame The parent frame, or <code>null</code>.
     * @param parameters  the particle analysis parameters.
     * @param image       the image to get the particles from.
     * @param roiFile     the region of interest output file. If null, no ROIs are created.
     * @throws InvalidArgumentException if the source image for segmentation could not be read or was of an unknown type.
     * @throws IOException              if an I/O error occurs when creating the output image.
     */
    private ParticleWorker(final ParticleAnalysisFrame parentFrame,
                           final ParticleSettings parameters,
                           final ReadableImage image,
                           final String outputPath,
                           final File roiFile,
                           final boolean verbose)
            throws InvalidArgumentException, IOException
    {
        super(parentFrame, "Particle");
        this.parentFrame = parentFrame;
        this.parameters = parameters;
        this.verbose = verbose;
        this.roiFile = roiFile;
        // Batch mode always makes ROIs; whether any are made depends only on roiFile being set.
        this.createRois = true; // create ROIs if asked for
        this.viewer = null;
        this.sourceImage = null;

        if (image == null)
            throw new InvalidArgumentException("no input image");
        WritableImage outputImage = null;
        try
        {
            outputImage = ImageUtils.getWritableImage(image);
        } // try
        catch (InvalidImageException e)
        {
            throw new InvalidArgumentException(e.getMessage(), e);
        }
        catch (IOException e)
        {
            throw new InvalidArgumentException(e.getMessage(), e);
        }
        outputImage.appendAuditInfo("Vendor", "Example_Imaging_Co");
        outputImage.appendAuditInfo("Class that created this image", this.getClass().getName());
        outputImage.appendAuditInfo("Build version", Build.getVersion());
        outputImage.appendAuditInfo("Segmentation parameters", this.parameters.toString());
        String fileName = "<unknown>";
        if (image.getSuggestedFileName() != null)
            fileName = image.getSuggestedFileName();
        outputImage.appendAuditInfo("Input image", fileName);
        // The image is written out and reopened from the path that write returns, not from
        // outputPath. Later putSlice calls then go to the written file.
        if (outputPath != null)
        {   // write out the new image and reread it
            try
            {
                String path = outputImage.write(outputPath);
                outputImage.close();
                outputImage = null;
                outputImage = ImageUtils.getWritableImage(path);
            }
            catch (InvalidImageException e)
            {
                ImageUtils.closeImages(image, outputImage);
                throw new InvalidArgumentException(e.getMessage(), e);
            }
            catch (IOException e)
            {
                ImageUtils.closeImages(image, outputImage);
                throw new InvalidArgumentException(e.getMessage(), e);
            }
        } // if outputPath is not null
        this.outputImage = outputImage;
        try
        {
            // The input pixels are read before the input image is closed. From here on only this
            // in-memory copy is used.
            this.pixels = image.getPix(true);
            image.close();
        }
        catch (InvalidImageException e)
        {
            ImageUtils.closeImages(image, this.outputImage);
            throw new InvalidArgumentException(e.getMessage(), e);
        }
        catch (IOException e)
        {
            ImageUtils.closeImages(image, this.outputImage);
            throw new InvalidArgumentException(e.getMessage(), e);
        }
        this.previousParameters = null;

    } // private constructor for batch mode

    /**
     * The main particle analysis processing.
     *
     * <p>This method is where the hard work is actually done.</p>
     *
     * @return Status of processing.
     */
    @Override
    public ExitStatus doInBackground()
    {
        // Priority 4 is below Thread.NORM_PRIORITY (5), so the event thread stays responsive
        // during processing.
        Thread.currentThread().setPriority(4);

        VolumeMask[] particleMasks = null;
        ExecutorService executor = null;
        // An unset pixel size defaults to 1, so ROI measures are then in pixel units.
        float xSize = 1.0f;
        try
        {
            if (this.outputImage != null)
                xSize = this.outputImage.getPixelXSize();
            else
                xSize = this.sourceImage.getPixelXSize();
        }
        catch (ParameterNotSetException e)
        {
            // go with dimension of 1 then
        }
        float ySize = 1.0f;
        try
        {
            if (this.outputImage != null)
                ySize = this.outputImage.getPixelYSize();
            else
                ySize = this.sourceImage.getPixelYSize();
        }
        catch (ParameterNotSetException e)
        {
            // go with dimension of 1 then
        }
        // A null list means no ROIs are made at all, whatever createRois says.
        List rois = null;
        if (this.roiFile != null)
            rois = new LinkedList();
        try
        {
            // The GUI constructors leave outputImage null and the batch constructor leaves
            // sourceImage null, so exactly one of them supplies the data type.
            PixelDataType pdt;
            if (this.sourceImage != null)
                pdt = this.sourceImage.getPresentationPixelDataType();
            else
                pdt = this.outputImage.getPresentationPixelDataType();
            if (this.parentFrame != null)
                this.parentFrame.busyCursors();
            if (this.viewer != null)    // it's a GUI app
            {
                this.viewer.busyCursors();
                if (this.parameters.imageCount == null)
                {
                    for (int imageNumber = 0; imageNumber < this.parameters.nSlices; imageNumber++)
                        this.sourceImage.setSelectedSlice(imageNumber);
                }
                else
                    this.sourceImage.setSelectedSlice(this.parameters.imageCount);
                // Swing components must be updated on the event thread, and this method runs in
                // the background.
                SwingUtilities.invokeLater(new ViewerRefresh(this)); // refresh the viewer when we can

            } // if it's a GUI app (viewer != null)

            // Interactive results are kept in the frame's previewResults so that a later run with
            // equal parameters can reuse them in segment().
            if ((this.viewer != null) && (this.parentFrame != null))    // it's a GUI app
            {
                this.parentFrame.previewResults = this.segment(pdt, this.parameters.complexMode);
            }
            else
                particleMasks = this.segment(pdt, this.parameters.complexMode);

            List<SliceRoiThread> threads = null;
            // The executor exists only when ROIs are wanted and createRois is set. Batch mode
            // always sets createRois, so the batch loop can submit to it whenever rois is not
            // null.
            if (rois != null) // we will be creating ROIs in background threads
            {   // create executor with one thread for each available processor
                if (this.createRois)
                {
                    executor = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors());
                    threads = new LinkedList<SliceRoiThread>();
                }
            }
            if ((this.viewer != null) && (this.parentFrame != null))   // it's interactive
            {
                if (this.parentFrame.previewResults != null)
                {   // need to load in MaskAndPix slices
                    try
                    {
                        if (this.parameters.imageCount == null)
                        {   // processing all slices
                            for (int sliceNumber = 0; sliceNumber < this.parameters.nSlices; sliceNumber++)
                            {
                                // When all slices are processed, previewResults is indexed by
                                // slice number. Otherwise it has a single element for slice
                                // imageCount.
                                if (this.parentFrame.previewResults[sliceNumber] != null)
                                    this.sourceImage.loadPixelMask(sliceNumber, this.parentFrame.previewResults[sliceNumber]);
                                // now create ROIs
                                if (rois != null)
                                {
                                    if (this.createRois)
                                    {
                                        checkCancelled("Creating particle ROIs");
                                        // try and create by use of a thread
                                        SliceRoiThread thread = new SliceRoiThread(this.parentFrame.previewResults[sliceNumber],
                                                xSize,
                                                ySize,
                                                sliceNumber,
                                                this);
                                        executor.submit(thread);
                                        threads.add(thread);
                                    }

                                } // if creating ROIs

                            } // for sliceNumber
                        } // if processing all slices
                        else
                        {   // only one mask object
                            if (this.parentFrame.previewResults[0] != null)
                            {
                                this.sourceImage.loadPixelMask(this.parameters.imageCount, this.parentFrame.previewResults[0]);
                                // now create ROIs
                                if (rois != null)
                                {
                                    if (this.createRois)
                                    {
                                        checkCancelled("Creating particle ROIs");
                                        // A single slice is contoured on this thread rather than
                                        // in the pool. Each ROI is then tagged with the processed
                                        // slice number before it is added.
                                        final List sliceROIs = this.parentFrame.previewResults[0].getContourROIs(xSize,
                                                ySize,
                                                this.parameters.imageCount);
                                        for (Iterator rit = sliceROIs.iterator(); rit.hasNext(); )
                                        {
                                            ROI roi = (ROI)rit.next();
                                            roi.setSlice(this.parameters.imageCount);
                                        }
                                        rois.addAll(sliceROIs);

                                    } // if creating ROIs

                                } // if rois != null

                            } // if the mask is not null

                        } // else (processing only one slice)

                    } // try - load and create masks
                    catch (DisplayableImageException e)
                    {
                        this.errorMessage = "couldn't segment image: " + e.getMessage();
                        return ExitStatus.INVALID_IMAGE_ERROR;
                    }

                    // Once ROIs are made, the cached previews are dropped, so the next run
                    // segments again even with unchanged parameters.
                    if (this.createRois)
                    {
                        for (int sliceNumber = 0; sliceNumber < this.parameters.nSlices; sliceNumber++)
                            this.sourceImage.setDisplayMode(sliceNumber);

                        this.parentFrame.previewResults = null;    // throw the preview mask slices away
                    } // if creating ROIs

                } // if preview results not null
                else
                {   // no preview results: just select the slices
                    if (this.parameters.imageCount == null)
                    {
                        for (int sliceNumber = 0; sliceNumber < this.parameters.nSlices; sliceNumber++)
                            this.sourceImage.setSelectedSlice(sliceNumber);
                    }
                    else
                        this.sourceImage.setSelectedSlice(this.parameters.imageCount);

                } // else no preview results
            } // if it's interactive
            else
            {   // it's a batch app - apply masks and create ROIs
                // These sentinels stay unchanged if no slice was masked or the type is not an
                // integer type. In that case setMinMax is skipped.
                int minPixelValue = Integer.MAX_VALUE;
                int maxPixelValue = Integer.MIN_VALUE;
                if (this.verbose)
                    System.out.print(this.getProgName() + ": masking ");
                for (int imageNumber = 0; imageNumber < this.parameters.nSlices; imageNumber++)
                {   // loop over slices
                    // show progress
                    if (this.verbose)
                        System.out.print(".");
                    checkCancelled("Applying ...");
                    {
                        if (this.outputImage != null)
                        {
                            if (particleMasks != null)
                            {
                                if (particleMasks[imageNumber] != null)
                                {   // apply
                                    Object pixels = this.outputImage.getSlice(imageNumber);
                                    // Pixels outside the particle mask are set to zero in a copy
                                    // of the slice, which is then stored back into the output
                                    // image.
                                    particleMasks[imageNumber].zeroUnset(pixels, pdt);
                                    if (rois != null)
                                    {   // try and create by use of a thread
                                        SliceRoiThread thread = new SliceRoiThread(particleMasks[imageNumber],
                                                xSize,
                                                ySize,
                                                imageNumber,
                                                this);
                                        executor.submit(thread);
                                        threads.add(thread);
                                    }

                                    // keep track of max/min pixel values
                                    if (pdt.isIntegerType())
                                    {
                                        // Integer data gives integral extremes, and floor/ceil
                                        // keep the range inclusive. For example, {-2.0, 4095.0}
                                        // gives -2 and 4095.
                                        final double[] minMax = pdt.getMinMax(pixels);
                                        if (minMax[0] < minPixelValue)
                                            minPixelValue = (int)Math.floor(minMax[0]);
                                        if (minMax[1] > maxPixelValue)
                                            maxPixelValue = (int)Math.ceil(minMax[1]);
                                    }

                                    // apply to the output image
                                    this.outputImage.putSlice(pixels, imageNumber);

                                } // if particle mask for the slice was not null
                            } // if particleMasks != null
                        } // if outputImage != null
                    } // try to apply masks and create ROIs

                } // for
                if (verbose)
                    System.out.println("done.");
                if ((minPixelValue != Integer.MAX_VALUE) && (maxPixelValue != Integer.MIN_VALUE))
                {
                    try
                    {
                        this.outputImage.setMinMax(minPixelValue, maxPixelValue);
                    }
                    catch (InvalidImageException e)
                    {
                        // never mind - the image will probably be still viewable
                    }
                } // if min/max was set ok
            } // else it's a batch app

            if (executor != null) // ROIs are being created in background threads
            {   // wait for remaining thread execution to finish
                if (this.verbose)
                    System.out.print(this.getProgName() + ": creating ROIs ...");
                // shutdown stops new submissions but lets queued slices run. awaitTermination then
                // blocks for up to 60 minutes before the per-thread ROI lists are read.
                executor.shutdown();
                if (!executor.awaitTermination(60L, TimeUnit.MINUTES))
                {
                    if (this.verbose)
                        System.out.println();
                    this.errorMessage = "timed out creating ROIs";
                    return ExitStatus.INTERNAL_ERROR;
                }
                for (Iterator it = threads.iterator(); it.hasNext(); )
                {
                    SliceRoiThread thread = (SliceRoiThread)it.next();
                    // ROIs are collected in submission order, which is slice order, whatever order
                    // the threads finished in.
                    rois.addAll(thread.getRois());
                }
                if (this.verbose)
                    System.out.println(" done.");
            } // if ROIs are being created in background threads

            // write the ROIs
            if (this.roiFile != null)
                if (rois != null)
                    if (rois.size() > 0)
                    {
                        if (this.verbose)
                            System.out.print(this.getProgName() + ": writing ROIs ...");
                        // OutputStreamWriter without a charset uses the platform default encoding.
                        // try-with-resources closes the stream on every path.
                        try (final Writer writer = new OutputStreamWriter(new FileOutputStream(this.roiFile)))
                        {
                            ROI.write(rois,
                                    writer,
                                    "Created by Particle",
                                    this.pixels,
                                    this.parameters.nCols,
                                    this.parameters.nRows,
                                    xSize,
                                    ySize,
                                    pdt,
                                    ComplexMode.MAGNITUDE);
                            try
                            {
                                // Failure to set permissions is ignored. On file systems without
                                // POSIX attributes this call throws UnsupportedOperationException.
                                Files.setPosixFilePermissions(this.roiFile.toPath(), Platform.DEFAULT_FILE_PERMISSIONS);
                            }
                            catch (Exception e)
                            {
                                // never mind 
                            }
                        } // try
                        catch (IOException e)
                        {
                            // The newline ends the partly printed progress line before the error
                            // is reported.
                            if (this.verbose)
                                System.out.println();
                            this.errorMessage = "couldn't write ROIs to " + this.roiFile + ": I/O error";
                            return ExitStatus.IO_ERROR;
                        }
                        if (this.verbose)
                            System.out.println(" done.");
                    } // if ROI list is not empty
        } // try to segment the image
        catch (CancelledException e)
        {
            // Cancellation leaves errorMessage unset, so done() shows nothing.
            return ExitStatus.CANCELLED_BY_USER;
        }
        catch (OutOfMemoryError e)
        {
            this.errorMessage = "not enough memory - contact support for information about how to increase the amount of memory available to Jim";
            e.printStackTrace();
            return ExitStatus.OUT_OF_MEMORY;
        }
        catch (Throwable t)
        {
            ErrorConsole.report(t);
            this.errorMessage = t.toString();
            return ExitStatus.INTERNAL_ERROR;
        }
        finally
        {
            // The output image is closed on every path, including errors and cancellation. A
            // return from this block replaces whatever status the try block returned, including
            // NORMAL.
            if (executor != null)
                executor.shutdownNow();
            if (this.outputImage != null)
                try
                {
                    this.outputImage.close();
                }
                catch (InvalidImageException e)
                {
                    this.errorMessage = e.getMessage();
                    return ExitStatus.IMAGE_WRITE_ERROR;
                }
                catch (IOException e)
                {
                    this.errorMessage = e.getMessage();
                    return ExitStatus.IMAGE_WRITE_ERROR;
                }

        } // finally

        // The parameters are recorded as pending only after a normal finish.
        if (this.parentFrame != null)
            this.parentFrame.pendingSegmentation = this.parameters;
        return ExitStatus.NORMAL;

    } // doInBackground()

    /**
     * Method called when particle analysis has finished.
     * <p>
     * This method is executed in the event dispatching thread.
     */
    @Override
    public void done()
    {
        if (this.parentFrame != null)
            this.parentFrame.showStatus("particle analysis complete");
        super.done();
        if (this.viewer != null)
        {
            this.viewer.setMarkersVisible(true);
            this.viewer.readyCursors();
        } // if it's a GUI app
        if (this.parentFrame != null)
            this.parentFrame.readyCursors();
        // An error is shown only for a run that was not cancelled and has a frame. In batch mode
        // the message stays in errorMessage.
        if (!this.isCancelled())
            if (this.errorMessage != null)
                if (this.parentFrame != null)
                {
                    this.parentFrame.showStatus(this.errorMessage);
                    this.parentFrame.showError(this.errorMessage);
                }

    } // done() method

    /**
     * Segments an image.
     *
     * @param pdt         the presentation pixel data type.
     * @param complexMode the complex mode.
     * @return the segmented masks.
     */
    VolumeMask[] segment(final PixelDataType pdt,
                         final ComplexMode complexMode)
    {
        // A preview is reused only if the frame still holds results and the parameters equal the
        // previous run's. Otherwise the cache is cleared before a new segmentation.
        if (this.parentFrame != null)
            if (this.parentFrame.previewResults != null)
                if (this.parameters.equals(this.previousParameters)) // it's a segmentation preview and we've got segments
                    return this.parentFrame.previewResults;

        if (this.parentFrame != null)
            this.parentFrame.previewResults = null;

        // A progress monitor is shown only when there is a frame to own it.
        if (this.parentFrame != null) // not batch mode
            this.indeterminateMonitor = new IndeterminateProgressMonitor(this.parentFrame,
                    "Particle analysis",
                    "Finding particles ...");

        VolumeMask[] maskSlices;

        if (verbose)
            System.out.print(this.getProgName() + ": thresholding ...");
        // A 3D connected mask is built only when all slices are processed. It spans nSlices with
        // first slice 0, and it is split back into slices at the end.
        if (this.parameters.connect3D && (this.parameters.imageCount == null))
        {   // create a 3D mask
            maskSlices = new VolumeMask[1];
            maskSlices[0] = new VolumeMask(
                    this.parameters.intensityExpression,
                    this.parameters.filters,
                    false,
                    this.pixels,
                    pdt,
                    complexMode,
                    this.parameters.nCols,
                    this.parameters.nRows,
                    this.parameters.nSlices,
                    0);
        } // if we want a 3D mask
        else if (this.parameters.imageCount == null)
        {
            // One slice-sized buffer is reused for every slice. Each pass overwrites it before the
            // next mask is built. The copy offset is nCols*nRows*sliceNumber, so with 256 x 256
            // slices, slice 2 starts at 131072.
            maskSlices = new VolumeMask[this.parameters.nSlices];
            // get one slice's worth of pixels
            Object slicePixels = pdt.getPixels(null, this.parameters.nCols * this.parameters.nRows);
            for (int sliceNumber = 0; sliceNumber < this.parameters.nSlices; sliceNumber++)
            {
                pdt.copyPixels(this.pixels,
                        this.parameters.nCols * this.parameters.nRows * sliceNumber,
                        slicePixels);
                maskSlices[sliceNumber] =
                        new VolumeMask(this.parameters.intensityExpression,
                                this.parameters.filters,
                                false,
                                slicePixels,
                                pdt,
                                complexMode,
                                this.parameters.nCols,
                                this.parameters.nRows,
                                1,
                                sliceNumber);
                if (this.verbose)
                    System.out.print(".");
            } // for
        } // if we want more than one mask
        else
        {   // only one mask needed
            maskSlices = new VolumeMask[1];
            // When imageCount is set, pixels holds only that slice (see the GUI constructor), so
            // the mask covers one slice numbered imageCount.
            maskSlices[0] =
                    new VolumeMask(this.parameters.intensityExpression,
                            this.parameters.filters,
                            false,
                            this.pixels,
                            pdt,
                            complexMode,
                            this.parameters.nCols,
                            this.parameters.nRows,
                            1,
                            this.parameters.imageCount);
        } // if we want just one mask

        if (verbose)
            System.out.println(" done.");

        // Holes are filled in each mask before particles are edited, so size tests count the
        // filled pixels.
        if (this.parameters.fillHoles)
        {
            this.checkCancelled("Filling holes ...");
            if (this.verbose)
                System.out.print(this.getProgName() + ": filling holes ...");
            for (VolumeMask vm : maskSlices)
            {
                vm.fillHoles(this);
                if (this.verbose)
                    System.out.print(".");

            } // for ...
            if (this.verbose)
                System.out.println(" done.");
        } // if we want to fill holes

        if (this.parameters.deleteIfEdgeContact ||
                this.parameters.selectBiggerThan ||
                this.parameters.selectSmallerThan ||
                this.parameters.selectBiggest ||
                this.parameters.selectSmallest)
        {
            int nPixelsDone = 0;
            final int nPixelsToDo = this.parameters.nSlices * this.parameters.nRows * this.parameters.nCols;
            int percentageDone = -1;
            List particles = new LinkedList();  // keep a list of particles

            IntensityExpression maskParser = null;  // an expression that will match all pixels greater than zero
            try
            {
                // "GT 0" selects every set pixel of the binary mask. A ParseException on this
                // constant string is an internal error, not a user error.
                maskParser = IntensityExpression.parse("GT 0");
            }
            catch (final ParseException e)
            {
                throw new InternalError(e.getMessage());
            }

            Twiddler twiddler = null;
            if (this.verbose)
            {
                System.out.print(this.getProgName() + ": editing particles ");
                twiddler = new Twiddler();
            }

            this.checkCancelled("Editing particles ...");

            for (VolumeMask vm : maskSlices)
            {
                for (int i = 0; i < vm.size(); i++)
                {
                    nPixelsDone++;
                    // Cancellation is checked and the twiddler turned only when the whole
                    // percentage changes, about 101 times per run. With 512 x 512 x 10 pixels that
                    // is once every 26214 pixels.
                    if (nPixelsDone * 100 / nPixelsToDo != percentageDone)
                    {
                        percentageDone = nPixelsDone * 100 / nPixelsToDo;
                        if (twiddler != null)
                            twiddler.twiddle();
                        this.checkCancelled();
                    } // if a different percentage done
                    if (vm.get(i))  // found start of a particle
                    {   // get the pixel coordinates
                        // This splits the linear index as i = z*nCols*nRows + y*nCols + x. With
                        // nCols 100 and nRows 50, i = 12345 gives z = 2, y = 23, x = 45.
                        int z = i / (this.parameters.nCols * this.parameters.nRows),
                                y = ((i - z * this.parameters.nCols * this.parameters.nRows) / this.parameters.nCols),
                                x = i - (z * this.parameters.nCols * this.parameters.nRows) -
                                        (y * this.parameters.nCols);
                        // With a 3D mask, growing starts at slice z and may span all slices. Each
                        // per-slice mask holds one slice, so its local z is always 0 and growing
                        // stays in that slice.
                        int nZToDo = this.parameters.nSlices;
                        int startSlice = z;
                        if (!this.parameters.connect3D || (this.parameters.imageCount != null))
                        {
                            nZToDo = 1; // consider just the start slice
                            startSlice = 0;
                        } // if we don't want to process all Z slices

                        final Point3i start = new Point3i(x, y, startSlice);

                        // expand the region and find the particle
                        VolumeMask particleMask = null;
                        particleMask = new VolumeMask(start,
                                maskParser,
                                (short)0x7fff,
                                vm,
                                PixelDataType.BINARY,
                                null, // the vm is already a mask
                                Connectivity.EDGE,
                                this.parameters.nCols,
                                this.parameters.nRows,
                                nZToDo,
                                vm.getFirstSlice(),
                                this);

                        // The particle is removed from the scanned mask so later pixels of the
                        // same particle do not start it again; each particle is found once, from
                        // its first set pixel in scan order. Rejected particles are never put
                        // back, and only the retained ones are ORed back in at the end.
                        vm.andNot(particleMask); // remove the particle from the overall mask so that we don't find it again
                        if (!this.parameters.deleteIfEdgeContact || !particleMask.touchesBorder())
                        {   // we only want the particle if it doesn't touch the border
                            int nPixels = particleMask.cardinality();
                            // pixelCount is both the lower and the upper bound. If
                            // selectBiggerThan and selectSmallerThan are both set, only particles
                            // of exactly pixelCount pixels pass.
                            if (!this.parameters.selectBiggerThan || nPixels >= this.parameters.pixelCount)
                            {   // it meets the minimum size criterion
                                if (!this.parameters.selectSmallerThan || nPixels <= this.parameters.pixelCount)
                                {   // it meets the maximum size criterion
                                    // now check for the number of particles criterion
                                    if (!this.parameters.selectBiggest && !this.parameters.selectSmallest)
                                        particles.add(particleMask); // we'll retain all particles
                                    else
                                    {   // retain only the biggest/smallest n particles
                                        // This keeps at most numParticles particles. Once the list
                                        // is full, the weakest entry is found: the smallest when
                                        // selecting biggest, the largest when selecting smallest.
                                        // It is replaced only if the new particle is strictly
                                        // better, so on a tie the earlier particle stays.
                                        if (particles.size() < this.parameters.numParticles)
                                            particles.add(particleMask);
                                        else
                                        {   // find the smallest/biggest particle in the list
                                            int sizeOfSmallestOrBiggest = ((VolumeMask)particles.get(0)).cardinality();
                                            int indexOfSmallestOrBiggest = 0;
                                            for (int particleNumber = 1; particleNumber < particles.size(); particleNumber++)
                                            {
                                                int nPixelsInMask = ((VolumeMask)particles.get(particleNumber)).cardinality();
                                                if ((this.parameters.selectBiggest) && (nPixelsInMask < sizeOfSmallestOrBiggest))
                                                {
                                                    indexOfSmallestOrBiggest = particleNumber;
                                                    sizeOfSmallestOrBiggest = nPixelsInMask;
                                                }
                                                if ((this.parameters.selectSmallest) && (nPixelsInMask > sizeOfSmallestOrBiggest))
                                                {
                                                    indexOfSmallestOrBiggest = particleNumber;
                                                    sizeOfSmallestOrBiggest = nPixelsInMask;
                                                }
                                            } // for

                                            // see if the current particle is bigger/smaller than the one in the list
                                            if ((this.parameters.selectBiggest) && (sizeOfSmallestOrBiggest < nPixels))
                                                particles.set(indexOfSmallestOrBiggest, particleMask);
                                            if ((this.parameters.selectSmallest) && (sizeOfSmallestOrBiggest > nPixels))
                                                particles.set(indexOfSmallestOrBiggest, particleMask);
                                        } // else (particles.size() >= numParticles)

                                    } // else retain only biggest/smallest n particles

                                } // if meets maximum size
                            } // if meets minimum size

                        } // if not rejected for touching the border
                    } // if this pixel is in the mask
                } // for each pixel
            } // for (VolumeMask vm : maskSlices) for each slice

            if (twiddler != null)
                twiddler.done();

            // OR the particles into the maskSlices
            for (Iterator it = particles.iterator(); it.hasNext(); )
            {
                final VolumeMask particle = (VolumeMask)it.next();
                for (VolumeMask vm : maskSlices)
                    if (particle.getFirstSlice() == vm.getFirstSlice())
                        vm.or(particle);
            } // for ...

        } // if we wanted particles removed

        // if we're 3D, create separate Z slices
        if (this.parameters.connect3D && (this.parameters.imageCount == null))
        {
            // The 3D mask is split into one mask per slice, so callers can index the result by
            // slice number in the same way as in the 2D case.
            VolumeMask[] slices = new VolumeMask[this.parameters.nSlices];
            for (int sliceNumber = 0; sliceNumber < this.parameters.nSlices; sliceNumber++)
                slices[sliceNumber] = maskSlices[0].getSlice(sliceNumber);
            return slices;
        }

        return maskSlices;
    } // segment()

} // ParticleWorker class
