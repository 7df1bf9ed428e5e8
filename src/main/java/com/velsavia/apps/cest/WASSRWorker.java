package com.velsavia.apps.cest;

import com.velsavia.apps.mask.MaskBitSet;
import com.velsavia.apps.qfat.Smoothness;
import com.velsavia.dynamic.DynamicMaskSelectorWorker;
import com.velsavia.image.ImageSaveException;
import com.velsavia.image.ImageUtils;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.PixelDataType;
import com.velsavia.image.ReadableImage;
import com.velsavia.image.WritableImage;
import com.velsavia.imagedisplay.ImageViewer;
import com.velsavia.math.NotFittedException;
import com.velsavia.multisliceimage.ImageName;
import com.velsavia.platform.ErrorConsole;
import com.velsavia.platform.ExitStatus;
import com.velsavia.util.CancelledException;
import com.velsavia.util.IndeterminateProgressMonitor;
import com.velsavia.util.InvalidArgumentException;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

/**
 * A SwingWorker that computes a B0 field map using
 * the Water Saturation Shift Referencing (WASSR) approach.
 */

public final class WASSRWorker extends SpectrumWorker {
    private final Smoothness smoothness;
    private final double searchRange;
    private final boolean sliceBySlice;
    /**
     * Created and written to disk in the constructor, so it exists before doInBackground runs. It
     * receives one slice at a time through putSlice, or the whole volume through putPix, and is
     * closed when processing succeeds.
     */
    final WritableImage outputImage;

    /* ----------------------------- constructors ------------------------------- */

    /**
     * Creates a {@link WASSRWorker} instance.
     *
     * @param images         the input images.
     * @param totalSlices    the total number of slices.
     * @param interleaved    true if the slices were acquired interleaved.
     * @param freqOffsets    an array of spectrum frequencies at which images were acquired, in ppm (parts-per-million).
     * @param searchRange    the B0 search range, in ppm. If null, 1.0 ppm is used.
     * @param smoothness     how smooth the B0 field map should be.
     * @param maskSelection  the mask selection value, or null.
     * @param maskFile       the mask, or null.
     * @param outputFile     the output file template.
     * @param sliceBySlice   whether to process the images slice-by-slice, or as a single volume.
     * @param contiguous     true if the slices were acquired by the scanner as a contiguous group.
     * @throws InvalidImageException    if the input images are invalid.
     * @throws InvalidArgumentException if an argument is invalid.
     * @throws ImageSaveException       if the output image could not be created.
     */
    public WASSRWorker(final ReadableImage[] images,
                       final int totalSlices,
                       final boolean interleaved,
                       final float[] freqOffsets,
                       final Float searchRange,
                       final Smoothness smoothness,
                       final Double maskSelection,
                       final MaskBitSet maskFile,
                       final File outputFile,
                       final boolean sliceBySlice,
                       final boolean contiguous)
            throws ImageSaveException,
            InvalidImageException,
            InvalidArgumentException {
        // Passes a null frame and a null viewer, so no progress monitor or status text is shown.
        // doInBackground checks tool for null before each use.
        this(null, // CestAnalysisFrame
             null, // ImageViewer owner
             images,
             totalSlices,
             interleaved,
             freqOffsets,
             maskSelection,
             maskFile,
             outputFile,
             searchRange,
             smoothness,
             sliceBySlice,
             contiguous);
    } // constructor

    /**
     * Takes the search range, smoothness and slice-by-slice setting from the tab currently
     * selected in the frame. The contiguous flag is always false here.
     */
    static public WASSRWorker createFromPanel(final CestAnalysisFrame owner,
        final ImageViewer viewer,
        final ReadableImage[] images,
        final int totalSlices,
        final boolean interleaved,
        final float[] freqOffsets,
        final Double tool,
        final MaskBitSet mask,
        final File outputFile) throws ImageSaveException, InvalidImageException, InvalidArgumentException {
        // The selected tab must be a WASSRPanel, otherwise this cast throws ClassCastException.
        final WASSRPanel p = (WASSRPanel) owner.tabbedPane.getSelectedComponent();
        return new WASSRWorker(owner, viewer, images, totalSlices, interleaved, freqOffsets, tool, mask, outputFile,
                               p.getSearchRange(), p.getSmoothness(), p.isSliceBySlice(), false);
    } // createFromPanel method

    /**
     * Creates a {@link WASSRWorker} instance.
     *
     * @param images         the input images.
     * @param totalSlices    the total number of slices.
     * @param interleaved    true if the slices were acquired interleaved.
     * @param freqOffsets    an array of spectrum frequencies at which images were acquired, in ppm (parts-per-million).
     * @param searchRange    the B0 search range, in ppm. If null, 1.0 ppm is used.
     * @param smoothness     how smooth the B0 field map should be.
     * @param maskSelection  the mask selection value, or null.
     * @param maskFile       the mask, or null.
     * @param sliceBySlice   whether to process the images slice-by-slice, or as a single volume.
     * @param outputFile     the output file template.
     * @param contiguous     true if the slices were acquired by the scanner as a contiguous group.
     * @throws InvalidImageException    if the input images are invalid.
     * @throws InvalidArgumentException if an argument is invalid.
     * @throws ImageSaveException       if the output image could not be created.
     */
    public WASSRWorker(final CestAnalysisFrame owner,
                       final ImageViewer tool,
                       final ReadableImage[] images,
                       final int totalSlices,
                       final boolean interleaved,
                       final float[] freqOffsets,
                       final Double maskSelection,
                       final MaskBitSet maskFile,
                       final File outputFile,
                       final Float searchRange,
                       final Smoothness smoothness,
                       final boolean sliceBySlice,
                       final boolean contiguous)
            throws ImageSaveException,
            InvalidImageException,
            InvalidArgumentException {
        // The superclass sets slices, mask and audit state that createOutputImage uses, so this
        // call must come first.
        super(owner, tool, "WASSR", images, totalSlices, freqOffsets, interleaved, maskSelection, maskFile, outputFile, contiguous);
        // A null search range falls back to 1.0 ppm.
        if (searchRange == null) {
            this.searchRange = 1.0D;
        } else {
            this.searchRange = searchRange.floatValue();
        }
        this.sliceBySlice = sliceBySlice;
        this.smoothness = smoothness;
        // Must stay last: createOutputImage records searchRange, smoothness and sliceBySlice in
        // the audit info, so they must already be assigned.
        this.outputImage = createOutputImage(images);
    } // constructor with outputFile

    /* ----------------- method to do the background processing --------------------------- */

    /**
     * Estimates the B0 field map and writes it to the output image.
     */
    @SuppressWarnings("incomplete-switch")
    @Override
    public ExitStatus doInBackground() {
        // Priority 4 is one below Thread.NORM_PRIORITY (5).
        Thread.currentThread().setPriority(4);

        if (this.interleaved) {
            System.out.println(this.getProgName() + ": " + this.freqOffsets.length + " frequency offsets.");
            System.out.print(this.getProgName() + ": frequency offsets are ");
            for (int f = 0; f < freqOffsets.length; f++) {
                System.out.print(Float.toString(freqOffsets[f]));
                if (f != freqOffsets.length - 1) {
                    System.out.print(",");
                }
            }
            System.out.println(" ppm");
        }

        if (this.tool != null) {
            this.indeterminateMonitor = new IndeterminateProgressMonitor(this.tool, "WASSR", "WASSR processing ...");
            this.tool.showStatus("reading images ...");
        }

        boolean inputsOpen = true;
        boolean completed = false;
        try {
            // determine the points in the spectrum
            float[][] spectra;

            // A mask is built only when no selection was passed in but a mask file or threshold
            // exists. Otherwise maskSelection stays as given, and null means every pixel is
            // processed.
            if (this.maskSelection == null && (this.maskFile != null || this.maskThreshold != null)) {
                // we need to decide which pixels to process first
                checkCancelled("Creating mask");
                if (this.tool != null)
                    this.tool.showStatus("creating mask ...");
                DynamicMaskSelectorWorker maskSelectionWorker;
                try {
                    maskSelectionWorker = new DynamicMaskSelectorWorker(this.tool,
                                                                        getProgName(), // prog name
                                                                        this.images,
                                                                        false, // don't select background
                                                                        0.0f,
                                                                        this.maskFile,
                                                                        this.maskThreshold,
                                                                        this.freqOffsets.length,
                                                                        this.slices,
                                                                        this.contiguous,
                                                                        0,
                                                                        0,
                                                                        this,
                                                                        this.interleaved);
                    maskSelectionWorker.execute();
                    // get() blocks this background thread until the mask worker has finished.
                    final ExitStatus status = maskSelectionWorker.get();
                    switch (status) {
                        case NORMAL:
                            this.maskSelection = maskSelectionWorker.getBinaryMask();
                            break;
                        case CANCELLED_BY_USER:
                            // Marks this worker cancelled without interrupting it, so done() does
                            // not report an error.
                            cancel(false);
                            return ExitStatus.CANCELLED_BY_USER;
                        default:
                            return status;
                    }
                } catch (InvalidArgumentException | ExecutionException e) {
                    this.errorMessage = "analysis failed: " + e.getMessage();
                    return ExitStatus.INTERNAL_ERROR;
                } catch (CancellationException | InterruptedException e) {
                    this.errorMessage = "cancelled";
                    return ExitStatus.CANCELLED_BY_USER;
                }
            }

            // spectra is indexed [frequency][pixel], and the pixel index runs through all slices
            // as slice * pixelsPerSlice + p.
            spectra = readPixels(this.images, this.width, this.height, this.slices,
                                 this.freqOffsets, this.sliceOffsets, this.interleaved);

            // tidy away input images
            for (final ReadableImage inputImage : this.images) {
                try {
                    inputImage.close();
                } catch (IOException e) {
                    // well, try our best at tidying up ...
                }
            }
            inputsOpen = false;

            if (this.tool != null)
                tool.showStatus("WASSR analysis started ...");

            if (this.sliceBySlice) {
                // Allocated once and fully overwritten for each slice by the copy loop below.
                final float[][] sliceSpectra = new float[this.freqOffsets.length][this.pixelsPerSlice];
                for (int slice = 0; slice < this.slices; slice++) {
                    if (this.interleaved) {
                        System.out.println(this.getProgName() + ": processing slice " + (slice + 1) + ".");
                    }

                    checkCancelled("Processing slice " + (slice + 1));

                    // check which pixels in this slice to process
                    MaskBitSet sliceMaskSelection = null; // default

                    if (this.maskSelection != null) { // we have a mask of some kind
                        // extract the mask for this slice
                        sliceMaskSelection = new MaskBitSet((this.maskSelection.get(this.pixelsPerSlice * slice,
                                                                                    this.pixelsPerSlice * (slice + 1))),
                                                            this.width,
                                                            this.height,
                                                            1);
                    }
                    for (int p = 0; p < this.pixelsPerSlice; p++) {
                        for (int f = 0; f < this.freqOffsets.length; f++) {
                            sliceSpectra[f][p] = spectra[f][this.pixelsPerSlice * slice + p];
                        }
                    }

                    // A fresh estimator with depth 1 is built for each slice, so no smoothing
                    // links neighbouring slices.
                    final float[] sliceB1map = (new B0Estimator(this.width, this.height,
                                                             1, // slice by slice
                                                             this.freqOffsets,
                                                             this.searchRange,
                                                             this.smoothness,
                                                             sliceMaskSelection,
                                                             this,
                                                             this.interleaved)).estimateField(sliceSpectra,
                                                                                          pixelXSize,
                                                                                          pixelYSize,
                                                                                          pixelZSize);

                    // write the results to the output images
                    {
                        this.outputImage.putSlice(sliceB1map, slice);
                    }
                } // for each slice
            } else {
                checkCancelled("Processing ...");
                // put all slices in at once
                final float[] b1map = (new B0Estimator(this.width, this.height,
                                                    this.slices,
                                                    this.freqOffsets,
                                                    this.searchRange,
                                                    this.smoothness,
                                                    this.maskSelection,
                                                    this,
                                                    this.interleaved)).estimateField(spectra,
                                                                                 pixelXSize,
                                                                                 pixelYSize,
                                                                                 pixelZSize);

                // write the results to the output images
                {
                    // Writes every slice at once, in the same pixel order as spectra.
                    this.outputImage.putPix(b1map, true);
                }
            }

            // tidy away output images
            try {
                this.outputImage.close();
            } catch (IOException e) {
                this.errorMessage = "could not write B0 map: " + e.getMessage();
                return ExitStatus.IMAGE_WRITE_ERROR;
            }
            completed = true;

        } catch (InvalidImageException e) {
            this.errorMessage = e.getMessage();
            return ExitStatus.INVALID_IMAGE_ERROR;
        } catch (NotFittedException e) {
            this.errorMessage = e.getMessage();
            return ExitStatus.NUMERICAL_ERROR;
        } catch (CancelledException e) {
            // No errorMessage is set, so done() shows nothing for a cancellation.
            return ExitStatus.CANCELLED_BY_USER;
        } catch (Throwable e) {
            this.errorMessage = e.getMessage();
            ErrorConsole.report(e);
            return ExitStatus.INTERNAL_ERROR;
        } finally {
            if (!completed)
                closeImages(inputsOpen, this.outputImage);
        }

        return ExitStatus.NORMAL;
    } // doInBackground() method

    /**
     * Removes ourself from the worker list in the tool.
     */
    @Override
    public void done() {
        // Deregisters from the viewer before super.done() runs.
        if (this.tool != null) {
            this.tool.removeActionWorker(this);
            this.tool.showStatus("WASSR analysis complete");
        }
        super.done();

        // Errors are shown only for runs that were not cancelled.
        if (!this.isCancelled() && this.errorMessage != null) {
            if (this.tool != null) {
                this.tool.showStatus(this.errorMessage);
                this.tool.showError(this.errorMessage);
            }
        }
    } // done()

    /**
     * Creates the output image.
     * The output image is always a float image.
     *
     * @param images the input images.
     * @throws ImageSaveException    if the output image could not be created.
     * @throws InvalidImageException if the input image is invalid.
     */
    private WritableImage createOutputImage(final ReadableImage[] images)
            throws ImageSaveException,
            InvalidImageException {
        // The output is named after the first input image plus "_B0", so images must not be empty.
        final String outputName = ImageName.addSuffix(images[0].getSuggestedFileName(), "_B0");
        try {
            final Class<? extends WritableImage> writableImageClass = ImageUtils.getWritableImageClass(images[0].getClass());
            // Always float pixels, with the slice count taken from the superclass.
            WritableImage outputImage = ImageUtils.getWritableImage(images[0], writableImageClass, this.slices, PixelDataType.FLOAT);
            this.addAuditInfo(outputImage);
            outputImage.appendAuditInfo("B0 search range", Double.toString(this.searchRange) + " ppm");
            if (this.smoothness != null)
                outputImage.appendAuditInfo("B0 smoothness", this.smoothness.toString());
            outputImage.appendAuditInfo("Slice-by-slice fitting", this.sliceBySlice ? "yes" : "no");
            DynamicMaskSelectorWorker.appendMaskAuditInfo(outputImage,
                                                          false,
                                                          0.0f,
                                                          this.maskThreshold,
                                                          this.maskSelection,
                                                          this.maskFile);
            // Written and closed, then re-opened by name, so that later putSlice and putPix calls
            // go to the file on disk.
            outputImage.write(outputName);
            outputImage.close();
            // re-open the written output image
            outputImage = ImageUtils.getWritableImage(outputName);
            return outputImage;
        } catch (IOException e) {
            throw new ImageSaveException("could not create output image " + outputName + ": " + e.getMessage());
        }
    } // createOutputImage() method

} // WASSRWorker() class
