package com.velsavia.dynamic;

import com.velsavia.apps.mask.MaskBitSet;
import com.velsavia.apps.register.CostFunction;
import com.velsavia.apps.register.RegisterException;
import com.velsavia.apps.register.RegisterWorker;
import com.velsavia.apps.register.TransformParams;
import com.velsavia.image.ImageUtils;
import com.velsavia.image.InterpolationType;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.ParameterNotSetException;
import com.velsavia.image.PixelDataType;
import com.velsavia.image.ReadableImage;
import com.velsavia.image.WritableImage;
import com.velsavia.multisliceimage.Analyze.ANZPixFormat;
import com.velsavia.multisliceimage.Analyze.NIFTIImage;
import com.velsavia.multisliceimage.ImageName;
import com.velsavia.platform.ExitStatus;
import com.velsavia.util.Build;
import com.velsavia.util.CancelledException;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.MessageShower;
import com.velsavia.util.MonitorWorker;
import com.velsavia.util.MultiContrastAnalysisFrame;

import java.awt.Component;
import java.io.IOException;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.ProgressMonitor;

/**
 * Registers images from a dynamic sequence.
 */
public class DynamicRegisterer {
    /**
     * Convergence tolerance passed to RegisterWorker for both the time-series registrations and
     * the reference-image registration.
     */
    public static final float REGISTRATION_FTOL = 1e-5f;
    private final MonitorWorker worker;
    private final MessageShower messageShower;
    private final MaskBitSet binaryMask;
    private final int nTimes, nSliceLocations;
    private final boolean contiguousTimes;
    private final int nSteadyStates;
    private final int nTruncated;
    private final boolean verbose;
    private final WritableImage[] registeredImages;
    private WritableImage registeredReferenceImage;

    /**
     * Creates a new DynamicRegisterer object.
     *
     * @param worker           the worker object to communicate progress and monitor cancellation.
     * @param originalImages   the original images to be registered.
     * @param referenceImage   the reference image to be registered; may be null.
     * @param binaryMask       the optional binary mask used when averaging the baseline image.
     * @param nTimes           the number of time points per slice location
     * @param nSliceLocations  the number of slice locations per time point
     * @param contiguousTimes  true if the original images are arranged in contigous time order
     *                         e.g. for 2 slice locations and 3 times, we have the arrangement:
     *                         <pre>
     *                         slice location 1: t=1, t=2, t=3
     *                         slice location 2: t=1, t=2, t=3
     *                         </pre>
     *                         If false the times and slice locations are interleaved:
     *                         <pre>
     *                         slice location 1: t=1, t=3, t=5
     *                         slice location 2: t=1, t=3, t=5
     *                         slice location 3: t=2, t=4, t=6
     *                         </pre>
     * @param nSteadyStates    the number of pre-steady-state time points to skip at the start of the series.
     *                         Set to zero to register all time points.
     * @param nTruncated       the number of time points that have been truncated from the end of the series.
     * @param verbose          true to be verbose.
     * @throws InvalidArgumentException if the registered images cannot be created.
     */
    public DynamicRegisterer(final MonitorWorker worker, final ReadableImage[] originalImages,
                             final ReadableImage referenceImage,
                             final MaskBitSet binaryMask,
                             final int nTimes, final int nSliceLocations,
                             final boolean contiguousTimes,
                             final int nSteadyStates,
                             final int nTruncated,
                             final boolean verbose)
            throws InvalidArgumentException {
        // check for a graphical component
        Component component = worker.getComponent();
        // Status messages are shown only when the worker's component implements MessageShower.
        // Otherwise messageShower stays null, and register() skips the status text.
        if (component == null || !(component instanceof MessageShower))
            this.messageShower = null;
        else
            this.messageShower = (MessageShower) component;
        this.worker = worker;
        this.binaryMask = binaryMask;
        this.nTimes = nTimes;
        this.nSliceLocations = nSliceLocations;
        this.contiguousTimes = contiguousTimes;
        this.nSteadyStates = nSteadyStates;
        this.nTruncated = nTruncated;
        this.verbose = verbose;

        try {
            // create the registered images
            this.registeredImages = new WritableImage[originalImages.length];
            // Each output starts as a writable copy of its input, renamed with an "r" prefix. Time
            // points that are never registered therefore still hold the original pixels when
            // written.
            for (int i = 0; i < originalImages.length; i++) {
                final String newFileName = ImageName.addPrefix(originalImages[i].getSuggestedFileName(), "r");
                this.registeredImages[i] = ImageUtils.getWritableImage(originalImages[i]);
                this.registeredImages[i].setSuggestedFileName(newFileName);
                this.registeredImages[i].appendAuditInfo("Vendor", "Sample_Imaging_Vendor");
                this.registeredImages[i].appendAuditInfo("Class that created this image", worker.getClass().getName());
                this.registeredImages[i].appendAuditInfo("Build version", Build.getVersion());
                String inputImageName = "<unknown>";
                if (originalImages[i].getSuggestedFileName() != null)
                    inputImageName = originalImages[i].getSuggestedFileName();
                this.registeredImages[i].appendAuditInfo("Input image", inputImageName);
                this.registeredImages[i].appendAuditInfo("Contiguous times", Boolean.toString(contiguousTimes));
                // The input is closed once its copy exists, so callers must not read
                // originalImages after construction. A failure to close does not stop the other
                // images being prepared.
                try {
                    originalImages[i].close(); // close input image, but ignore exceptions on close
                } catch (InvalidImageException ignored) {
                } catch (IOException ignored) {
                }
            }
        } catch (IOException e) {
            throw new InvalidArgumentException("could not create registered image: " + e.getMessage(), e);
        } catch (InvalidImageException e) {
            throw new InvalidArgumentException("could not create registered image: " + e.getMessage(), e);
        }

        if (referenceImage != null) {
            try {
                this.registeredReferenceImage = ImageUtils.getWritableImage(referenceImage);
                // Unlike the time series, the reference copy keeps the input's suggested file name
                // with no "r" prefix, and register() writes it under that name.
                this.registeredReferenceImage.setSuggestedFileName(referenceImage.getSuggestedFileName());
                this.registeredReferenceImage.appendAuditInfo("Vendor", "Sample_Imaging_Vendor");
                this.registeredReferenceImage.appendAuditInfo("Class that created this image", worker.getClass().getName());
                this.registeredReferenceImage.appendAuditInfo("Build version", Build.getVersion());
                String inputImageName = "<unknown>";
                if (referenceImage.getSuggestedFileName() != null)
                    inputImageName = referenceImage.getSuggestedFileName();
                this.registeredReferenceImage.appendAuditInfo("Input image", inputImageName);
                this.registeredReferenceImage.appendAuditInfo("Contiguous times", Boolean.toString(contiguousTimes));
            } catch (IOException e) {
                throw new InvalidArgumentException("could not create registered reference image: " + e.getMessage(), e);
            } catch (InvalidImageException e) {
                throw new InvalidArgumentException("could not create registered reference image: " + e.getMessage(), e);
            }
        } else
            this.registeredReferenceImage = null;
    }

    /**
     * Registers the images.
     * <br>
     * Pre-steady-state and truncated time points are not registered, but are still output.
     * <br>
     *
     * @throws CancelledException  if the registration was cancelled by the user.
     * @throws RegisterException   if the registration failed.
     */
    public void register()
            throws RegisterException, CancelledException {
        if (this.messageShower != null)
            this.messageShower.showStatus("registering images ...");
        WritableImage baseline = null;
        try {
            // create a baseline image, being the average of the steady-state, non-truncated images
            baseline = new NIFTIImage(
                    (short) this.registeredImages[0].getNCols(),
                    (short) this.registeredImages[0].getNRows(),
                    (short) this.nSliceLocations,
                    (short) 1,
                    ANZPixFormat.FLOAT);
            // create writable images for slice collection
            WritableImage timePointImage = new NIFTIImage(
                    (short) this.registeredImages[0].getNCols(),
                    (short) this.registeredImages[0].getNRows(),
                    (short) this.nSliceLocations,
                    (short) 1,
                    ANZPixFormat.FLOAT);

            // Any spacing the first image does not supply defaults to 1.0. A negative frame time
            // is also replaced by 1.0.
            Float pixelXSize = 1.0f, pixelYSize = 1.0f, pixelZSize = 1.0f, timeBetweenFrames = 1.0f;
            try {
                pixelXSize = this.registeredImages[0].getPixelXSize();
            } catch (ParameterNotSetException ignored) {
            }
            try {
                pixelYSize = this.registeredImages[0].getPixelYSize();
            } catch (ParameterNotSetException ignored) {
            }
            try {
                pixelZSize = this.registeredImages[0].getPixelZSize();
            } catch (ParameterNotSetException ignored) {
            }
            try {
                timeBetweenFrames = this.registeredImages[0].getTimeBetweenFrames();
                if (timeBetweenFrames < 0)
                    timeBetweenFrames = 1.0f;
            } catch (ParameterNotSetException ignored) {
            }
            // Spacing order is x, y, z, then time, and is shared by the baseline and the moving
            // image.
            Float[] pixelSpacing = new Float[4];
            pixelSpacing[0] = pixelXSize;
            pixelSpacing[1] = pixelYSize;
            pixelSpacing[2] = pixelZSize;
            pixelSpacing[3] = timeBetweenFrames;

            baseline.setPixelSpacing(pixelSpacing);
            timePointImage.setSliceThickness(null);
            timePointImage.setPixelSpacing(pixelSpacing);

            final WritableImage globalCorrectedImage;

            // A progress monitor is created only in graphical use. Its range is the number of time
            // points that are averaged, multiplied by the number of slice locations.
            if (this.worker.getComponent() != null)
                this.worker.monitor = new ProgressMonitor(this.worker.getComponent(),
                        "Creating baseline image",
                        "",
                        0, this.nSliceLocations * (this.nTimes - this.nSteadyStates - this.nTruncated));
            try {
                // Requires nTimes - nSteadyStates - nTruncated to be at least 1. With no averaged
                // time points, summedPixels is never assigned before the division loop.
                for (int slice = 0; slice < this.nSliceLocations; slice++) {
                    float[] summedPixels = null;
                    for (int time = this.nSteadyStates; time < this.nTimes - this.nTruncated; time++) {
                        this.worker.checkCancelled("Averaging ...", Integer.valueOf(
                                slice * (this.nTimes - this.nSteadyStates - this.nTruncated) + time - this.nSteadyStates));
                        // The binary mask is applied only when building the baseline. Slices
                        // fetched for registration use a null mask, and RegisterWorker also
                        // receives no mask.
                        Object pixels = MultiContrastAnalysisFrame.getSlicePix(slice, time, this.registeredImages,
                                this.contiguousTimes, this.nSliceLocations, this.binaryMask, "time point", false);
                        PixelDataType pixelDataType = MultiContrastAnalysisFrame.getSliceDataType(slice, time,
                                this.registeredImages, this.contiguousTimes, this.nSliceLocations, false);
                        // The first time point's float pixels become the accumulator, and later
                        // time points are added element by element.
                        if (summedPixels == null)
                            summedPixels = pixelDataType.getPixelsAsFloat(pixels);
                        else {
                            float[] pix = pixelDataType.getPixelsAsFloat(pixels);
                            for (int i = 0; i < pix.length; i++) {
                                summedPixels[i] += pix[i];
                            }
                        }
                    } // looping over times
                    for (int i = 0; i < summedPixels.length; i++) {
                        // Divides by the count of averaged time points. For example, nTimes 40,
                        // nSteadyStates 3 and nTruncated 2 give a mean over 35 frames.
                        summedPixels[i] /= (float) (this.nTimes - this.nSteadyStates - this.nTruncated);
                    }
                    baseline.putSlice(summedPixels, slice);
                } // looping over slices
            } finally {
                if (this.worker.monitor != null)
                    this.worker.monitor.close();
            }

            WritableImage truncatedImage = null;

            // now register individual time points to baseline
            if (this.worker.getComponent() != null)
                this.worker.monitor = new ProgressMonitor(this.worker.getComponent(),
                        "Registering time series",
                        "",
                        0, this.nTimes - this.nTruncated);
            // Every time point is visited so that cancellation is checked throughout. Only those
            // from nSteadyStates up to nTimes - nTruncated - 1 are registered.
            for (int time = 0; time < this.nTimes; time++) {
                this.worker.checkCancelled("Registering time point " + (time + 1), Integer.valueOf(time));
                if (time < this.nSteadyStates) {
                    if (this.verbose)
                        System.out.println(this.worker.getProgName() + ": skipping registration of pre-steady-state time point " +
                                Integer.toString(time + 1));
                } else if (time >= this.nTimes - this.nTruncated) {
                    if (this.verbose)
                        System.out.println(this.worker.getProgName() + ": skipping registration of post-truncation time point " +
                                Integer.toString(time + 1));
                } else {
                    if (this.verbose)
                        System.out.println(this.worker.getProgName() + ": registering time point " +
                                Integer.toString(time + 1));
                    for (int slice = 0; slice < this.nSliceLocations; slice++) {
                        Object pixels = MultiContrastAnalysisFrame.getSlicePix(slice, time, this.registeredImages,
                                this.contiguousTimes, this.nSliceLocations, null, "time point", false);
                        PixelDataType pixelDataType = MultiContrastAnalysisFrame.getSliceDataType(slice, time,
                                this.registeredImages, this.contiguousTimes, this.nSliceLocations, false);
                        // Coerced to float to match the FLOAT pixel format of timePointImage.
                        Object outPixels = pixelDataType.coerce(pixels, PixelDataType.FLOAT, true);
                        timePointImage.putSlice(outPixels, slice);
                        this.worker.checkCancelled();
                    }
                    // set up a transform that is initially unity (apart from scaling)
                    TransformParams transformParams = new TransformParams(Float.valueOf(0.0f), // no translation
                            0.0f,
                            null, null, null,  // no z translation unless we are doing a 3D registration
                            0.0f, // no rotation
                            null, null, null, null, null, null, null, null, null);
                    RegisterWorker registerWorker;
                    try {
                        // The baseline is the fixed image and the time point is moved onto it. RMS
                        // difference is used because both come from the same series.
                        registerWorker = new RegisterWorker(baseline,
                                timePointImage,
                                transformParams,
                                false,   // don't use bounds on parameters
                                false,   // not 3D registration
                                null,    // no binary mask
                                CostFunction.RMS_DIFF,
                                DynamicRegisterer.REGISTRATION_FTOL,
                                InterpolationType.LINEAR,
                                true,    // rescale intensity range after final interpolation
                                false,   // reslice on target parameters rather than  native resolution
                                false,   //  always reslice
                                null,    // no cropping frame
                                1.0f,    // no resampling
                                false,   // don't output interpolated mask
                                null,   // no image registration frame
                                this.worker, // register worker to inform of progress
                                false);  // don't be verbose
                    } catch (InvalidArgumentException e) {
                        throw new RegisterException(e.getMessage());
                    }

                    // run the registration
                    registerWorker.execute();
                    try {
                        ExitStatus exitStatus = registerWorker.get();
                        switch (exitStatus) {
                            case NORMAL: // registered ok
                                // The registered result becomes timePointImage, so its slices are
                                // copied back into the multi-contrast images below.
                                WritableImage previousTimePointImage = timePointImage;
                                timePointImage = registerWorker.getRegisteredImage();
                                if (previousTimePointImage != timePointImage)
                                    previousTimePointImage.close();
                                this.worker.checkCancelled();

                                // rearrange time point image data planes into multi-contrast image
                                for (int slice = 0; slice < this.nSliceLocations; slice++) {
                                    // The cast assumes that the registered image's slices are
                                    // float arrays.
                                    MultiContrastAnalysisFrame.putSlicePix((float[]) timePointImage.getSlice(slice),
                                            slice,
                                            time,
                                            this.registeredImages,
                                            this.contiguousTimes,
                                            this.nSliceLocations,
                                            "time point");
                                }

                                break;
                            case CANCELLED_BY_USER: // cancelled
                                throw new CancelledException("cancelled");
                            default: // something went wrong
                                throw new RegisterException(registerWorker.errorMessage);
                        }
                    } catch (InterruptedException e) {
                        throw new CancelledException("cancelled");
                    } catch (CancellationException e) {
                        throw new CancelledException("cancelled");
                    } catch (ExecutionException e) {
                        throw new RegisterException("internal error: " + e.getMessage());
                    }
                }
            }

            timePointImage.close();
            timePointImage = null;

            // All outputs are written, including unregistered pre-steady-state and truncated time
            // points. This happens before the reference image is registered, so cancelling later
            // leaves these files already written.
            for (int i = 0; i < this.registeredImages.length; i++) { // for each image
                // write out
                this.registeredImages[i].write(this.registeredImages[i].getSuggestedFileName());
            }

            if (this.registeredReferenceImage != null) {
                // set up a transform that is initially unity (apart from scaling)
                TransformParams transformParams = new TransformParams(Float.valueOf(0.0f), // no translation
                        0.0f,
                        null, null, null, // no z translation unless we are doing a 3D registration
                        0.0f, // no rotation
                        null, null, null, null, null, null, null, null, null);
                RegisterWorker registerWorker;
                try {
                    // The reference image is also registered to the baseline, but with mutual
                    // information, which does not require matching intensities between the two
                    // images.
                    registerWorker = new RegisterWorker(baseline,
                            this.registeredReferenceImage,
                            transformParams,
                            false,   // don't use bounds on parameters
                            false,   // not 3D registration
                            null,    // no binary mask
                            CostFunction.MUTUAL_INFO,
                            DynamicRegisterer.REGISTRATION_FTOL,
                            InterpolationType.LINEAR,
                            true,    // rescale intensity range after final interpolation
                            false,   // reslice on target parameters
                            false,   //  always reslice
                            null,    // no cropping frame
                            1.0f,    // no resampling
                            false,   // don't output interpolated mask
                            null,   // no image registration frame
                            this.worker, // register worker to inform of progress
                            false);  // don't be verbose
                } catch (InvalidArgumentException e) {
                    throw new RegisterException(e.getMessage());
                }

                // run the registration
                if (this.verbose)
                    System.out.println(this.worker.getProgName() + ": registering reference image");
                registerWorker.execute();
                try {
                    ExitStatus exitStatus = registerWorker.get();
                    switch (exitStatus) {
                        case NORMAL: // registered ok
                            // The field now holds the registered result. Before register()
                            // completes, getRegisteredReferenceImage returns the unregistered
                            // copy.
                            this.registeredReferenceImage = registerWorker.getRegisteredImage();
                            // write out
                            this.registeredReferenceImage.write(this.registeredReferenceImage.getSuggestedFileName());
                            break;
                        case CANCELLED_BY_USER: // cancelled
                            throw new CancelledException("cancelled");
                        default: // something went wrong
                            throw new RegisterException(registerWorker.errorMessage);
                    }
                } catch (InterruptedException e) {
                    throw new CancelledException("cancelled");
                } catch (java.util.concurrent.CancellationException e) {
                    throw new CancelledException("cancelled");
                } catch (java.util.concurrent.ExecutionException e) {
                    throw new RegisterException("registration failed: " + e.getMessage());
                }
            }
        } catch (InvalidImageException e) {
            throw new RegisterException("analysis failed (invalid image): " + e.getMessage());
        } catch (InvalidArgumentException e) {
            throw new RegisterException("analysis failed: " + e.getMessage());
        } catch (IOException e) {
            throw new RegisterException("analysis failed (I/O error): " + e.getMessage());
        } finally {
            // Closes whichever monitor is current on every exit path, including cancellation and
            // failure.
            if (this.worker.monitor != null)
                this.worker.monitor.close();
            ImageUtils.closeImages(baseline);
        }
    }

    /**
     * Returns the registered images.
     *
     * @return an array of registered images.
     */
    public ReadableImage[] getRegisteredImages() {
        // Returns the internal array itself, so changes by the caller affect this object's images.
        return this.registeredImages;
    }

    /**
     * Returns the registered reference image.
     *
     * @return the registered reference image, or null if a reference image was not specified on construction.
     */
    public ReadableImage getRegisteredReferenceImage() {
        return this.registeredReferenceImage;
    }

}
