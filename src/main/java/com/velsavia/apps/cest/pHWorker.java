package com.velsavia.apps.cest;

import com.velsavia.image.ImageSaveException;
import com.velsavia.image.ImageUtils;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.PixelDataType;
import com.velsavia.image.ReadableImage;
import com.velsavia.image.WritableImage;
import com.velsavia.io.UnsetFileException;
import com.velsavia.io.UnsetImageException;
import com.velsavia.math.LinearInterpolator;
import com.velsavia.math.TabulatedFunction;
import com.velsavia.multisliceimage.ImageName;
import com.velsavia.platform.ExitStatus;
import com.velsavia.util.CancelledException;
import com.velsavia.util.DataTableParser;
import com.velsavia.util.IndeterminateProgressMonitor;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.MonitorWorker;
import com.velsavia.imagedisplay.ImageViewer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.ParseException;

/**
 * For estimating pH from two CEST spectra at different frequency offsets or at different powers.
 */
public final class pHWorker extends MonitorWorker {

    /**
     * Null in command line mode; every GUI call below is guarded by a null check.
     */
    private final CestAnalysisFrame parent;
    private final ReadableImage image1;
    private final ReadableImage image2;
    private final boolean dualPower;
    private final TabulatedFunction calibration;
    private final ReadableImage b1Image;
    private final boolean verbose;
    /**
     * Created and written to disk by the constructor, filled by doInBackground, then closed to
     * flush it.
     */
    final WritableImage outputImage;

    /**
     * Constructs the worker in command line mode.
     *
     * @param image1       the first image, acquired at first frequency offset or power.
     * @param image2       the second image, acquired at second frequency offset or power.
     * @param dualPower    set true if images were acquired at dual powers; false if images were acquired at dual
     *                     offsets.
     * @param calibration the calibration file.
     * @param b1Image      the optional B1 image.
     * @param verbose      set to true for verbose reporting.
     * @throws InvalidImageException    if an invalid image was supplied as an argument.
     * @throws ImageSaveException       if an error occurred saving each fitted image.
     * @throws InvalidArgumentException if another argument was invalid.
     */
    public pHWorker(ReadableImage image1,
                    ReadableImage image2,
                    boolean dualPower,
                    File calibration,
                    ReadableImage b1Image,
                    boolean verbose)
            throws ImageSaveException, InvalidImageException, InvalidArgumentException {
        // Null parent and viewer: no progress monitor and no status messages.
        this(null, null, image1, image2, dualPower, calibration, b1Image, verbose);
    }

    /**
     * Returns a worker constructed from this component.
     *
     * @param parent the CestAnalysisFrame.
     * @param viewer the ImageViewer frame.
     * @return the worker.
     * @throws InvalidImageException    if an invalid image was supplied as an argument.
     * @throws ImageSaveException       if an error occurred saving each fitted image.
     * @throws InvalidArgumentException if another argument was invalid.
     */
    public static pHWorker fromComponent(CestAnalysisFrame parent, ImageViewer viewer)
            throws ImageSaveException, InvalidImageException, InvalidArgumentException {
        // Assumes the selected tab is a PHEstimationPanel; any other selection throws
        // ClassCastException.
        PHEstimationPanel currentPanel = (PHEstimationPanel) parent.tabbedPane.getSelectedComponent();

        // get the inputs
        ReadableImage image1;
        try {
            image1 = currentPanel.getImage1();
        } catch (UnsetImageException | InvalidImageException e) {
            throw new InvalidImageException("input image 1: " + e.getMessage());
        }

        ReadableImage image2;
        try {
            image2 = currentPanel.getImage2();
        } catch (UnsetImageException | InvalidImageException e) {
            throw new InvalidImageException("input image 2: " + e.getMessage());
        }

        File calibrationFile;
        try {
            calibrationFile = currentPanel.getCalibrationFile();
        } catch (UnsetFileException e) {
            throw new InvalidArgumentException("set the pH calibration file");
        } catch (FileNotFoundException e) {
            throw new InvalidArgumentException("pH calibration file not found");
        } catch (IOException e) {
            throw new InvalidArgumentException("could not read pH calibration: " + e.getMessage());
        }


        // The GUI path never supplies a B1 image and never reports verbosely.
        return new pHWorker(parent, viewer,
                            image1,
                            image2,
                            currentPanel.isDualPower(),
                            calibrationFile,
                            null,
                            false);
    }

    /**
     * Constructs the worker.
     *
     * @param parent     the parent frame, or null in command line mode.
     * @param viewer     the ImageViewer frame, or null.
     * @param image1     the first input image.
     * @param image2     the second input image.
     * @param dualPower  set true if the two input images were measured at different powers; if false they were
     *                   measured at different frequency offsets.
     * @param calibration the pH calibration file.
     * @param b1Image    the optional B1 map.
     * @param verbose    set to true for verbose reporting.
     * @throws ImageSaveException       if an error occurred saving each fitted image.
     * @throws InvalidImageException    if an invalid image was supplied as an argument.
     * @throws InvalidArgumentException if another argument was invalid.
     */
    public pHWorker(final CestAnalysisFrame parent, final ImageViewer viewer,
                    final ReadableImage image1, final ReadableImage image2,
                    final boolean dualPower,
                    final File calibration,
                    final ReadableImage b1Image,
                    final boolean verbose)
            throws ImageSaveException,
            InvalidImageException,
            InvalidArgumentException {
        super(parent, pHEstimator.APP_NAME);

        this.parent = parent;
        this.image1 = image1;
        this.image2 = image2;
        this.dualPower = dualPower;
        this.b1Image = b1Image;

        // The calibration is read before the output image is created, so a bad calibration file
        // leaves no output file behind.
        try {
            this.calibration = readCalibration(calibration);
        } catch (FileNotFoundException e1) {
            // FileNotFoundException must precede the IOException catch because it is a subclass.
            throw new InvalidArgumentException("pH calibration file not found");
        } catch (IOException | ParseException e1) {
            throw new InvalidArgumentException("could not read pH calibration: " + e1.getMessage());
        }

        // create the output images:
        this.outputImage = createOutputImage(image1, image2, calibration);

        this.verbose = verbose;

    } // end of constructor

    /**
     * Main Worker method, called when execute() is called.
     *
     * @return one of the ExitStatus values.
     */
    @Override
    public ExitStatus doInBackground() {
        // One below Thread.NORM_PRIORITY (5), so the event thread stays responsive during
        // processing.
        Thread.currentThread().setPriority(4);

        if (this.parent != null) {
            this.indeterminateMonitor = new IndeterminateProgressMonitor(this.parent,
                                                                         "pH",
                                                                         "pH processing ...");
            this.parent.showStatus("reading images ...");
        }

        // read the pixels into arrays of float
        try {
            // image1 sets the reference size. readPixels rejects image2 unless columns, rows and
            // total slices all match exactly.
            int nCols = this.image1.getNCols();
            int nRows = this.image1.getNRows();
            int totalNSlices = this.image1.getTotalNSlices();

            float[] image1Pixels = readPixels(image1, nCols, nRows, totalNSlices, this.verbose);
            float[] image2Pixels = readPixels(image2, nCols, nRows, totalNSlices, this.verbose);

            // close the input images to free up file locks:
            for (ReadableImage inputImage : new ReadableImage[]{image1, image2})
                try {
                    inputImage.close();
                } catch (IOException ignored) {
                }

            if (this.parent != null)
                this.parent.showStatus("pH analysis started ...");

            // This is the only cancellation check; once computePH starts, it runs to completion.
            checkCancelled("Processing ...");

            float[] phPixels = computePH(image1Pixels, image2Pixels, this.calibration);

            {
                this.outputImage.putPix(phPixels, true);
            }

            // close the output images to write them to disk:
            try {
                if (this.verbose)
                    System.out.println(pHEstimator.APP_NAME + ": wrote pH map to " +
                                               this.outputImage.getSuggestedFileName());
                this.outputImage.close();
            } catch (IOException e) {
                this.errorMessage = "could not write pH map: " + e.getMessage();
                return ExitStatus.IMAGE_WRITE_ERROR;
            }
        } catch (InvalidImageException e) {
            ImageUtils.closeImages(image1, image2, this.outputImage);
            this.errorMessage = e.getMessage();
            return ExitStatus.INVALID_IMAGE_ERROR;
        } catch (CancelledException e) {
            return ExitStatus.CANCELLED_BY_USER;
        }

        return ExitStatus.NORMAL;
    }

    /**
     * Does things on the Swing event dispatch thread after <code>doInBackground()</code> is finished.
     */
    @Override
    public void done() {

        // Unregisters the worker from the frame before the superclass's done processing.
        if (this.parent != null) {
            this.parent.removeActionWorker(this);
            parent.showStatus("pH analysis complete");
        }

        super.done();

        // if an error occurred, pop up an message and display status
        if (!this.isCancelled() &&
                (this.errorMessage != null) &&
                (this.parent != null)) {
            parent.showStatus(this.errorMessage);
            parent.showError(this.errorMessage);
        }
    }

    /**
     * Reads pixels into a flat array.
     */
    private float[] readPixels(final ReadableImage inputImage,
                               final int nCols,
                               final int nRows,
                               final int totalNSlices,
                               final boolean verbose)
            throws InvalidImageException {

        // check for mismatched dimensions
        if (inputImage.getNCols() != nCols)
            throw new InvalidImageException("mismatched number of columns in input images");
        // Any mismatch stops processing before pixels are read, so the ratio loop can index both
        // arrays together.
        if (inputImage.getNRows() != nRows)
            throw new InvalidImageException("mismatched number of rows in input images");
        if (inputImage.getTotalNSlices() != totalNSlices)
            throw new InvalidImageException("mismatched number of slices in input images");

        // read the pixels
        PixelDataType pixelDataType = inputImage.getPresentationPixelDataType();
        // Pixels are converted to float whatever the stored type, so ratios are taken in floating
        // point.
        return pixelDataType.getPixelsAsFloat(inputImage.getPix(true));
    }

    /**
     * Reads a pH calibration file to get a mapping function between the ratio of images and pH units.
     *
     * @param calibration the pH calibration file.
     * @return a mapping function between the ratio of images and pH units.
     * @throws IOException    if an error occurred reading the calibration file.
     * @throws ParseException if the calibration file substance was in an incorrect format.
     */
    private TabulatedFunction readCalibration(final File calibration)
            throws IOException,
            ParseException {
        // Expected layout: column 0 is pH, column 1 is the CEST ratio.
        DataTableParser dtParser = new DataTableParser(calibration);

        if (dtParser.getNDataCols() != 2)
            throw new ParseException("calibration file does not contain expected 2 columns of data",
                                     0);

        // At least two points are needed to define a curve between them.
        if (dtParser.getNDataRows() < 2)
            throw new ParseException("calibration file only contains " + dtParser.getNDataRows() + " data point",
                                     0);

        double[] pHValues = dtParser.getColumn(0);
        double[] CESTRatios = dtParser.getColumn(1);

        // check pHValues are in increasing order
        for (int i = 1; i < pHValues.length; i++)
            if (pHValues[i] <= pHValues[i - 1])
                throw new ParseException("calibration curve pH values are not in increasing order",
                                         i);

        // check CESTRatios are increasing in value
        for (int i = 1; i < CESTRatios.length; i++)
            if (CESTRatios[i] <= CESTRatios[i - 1])
                throw new ParseException("calibration curve ratios do not monotonically increase in value",
                                         i);

        // Ratios are the abscissae and pH the values; swapping the arguments would invert the
        // mapping.
        return new LinearInterpolator(CESTRatios, pHValues);
    }

    // B1 map support is not available; always throws.
    private float[] getB1Map(ReadableImage b1Image) {

        final PixelDataType pixelDataType = b1Image.getPresentationPixelDataType();

        throw new InternalError("B1 map image is not implemented");
    }

    /**
     * Converts the  pixel array of CEST ratios to a pixel array of pH values.
     *
     * @param pixelImage1 the pixels of the first CEST spectrum
     * @param pixelImage2 the pixels of the second CEST spectrum
     * @param calibration the calibration curve relating the ratios of the pixels of each voxel to pH.
     * @return a pixel array of pH values
     */
    private float[] computePH(final float[] pixelImage1,
                              final float[] pixelImage2,
                              final TabulatedFunction calibration) {
        float[] result = new float[pixelImage1.length];

        for (int i = 0; i < pixelImage1.length; i++) {
            // Voxels where image1 is zero are left at 0 instead of dividing by zero. Otherwise
            // ratio = image2 / image1; for example, 300 / 600 = 0.5 is then looked up in the
            // calibration.
            if (pixelImage1[i] != 0) {
                float ratio = pixelImage2[i] / pixelImage1[i];
                double pH = calibration.evaluate(ratio);
                result[i] = (float) pH;
            }
        }

        return result;
    } // end of computePH()

    private WritableImage createOutputImage(final ReadableImage inputImage1,
                                            final ReadableImage inputImage2,
                                            final File calibrationFile)
            throws ImageSaveException, InvalidImageException {
        // The output name is image1's suggested file name with the suffix "_pH".
        String imageName = ImageName.addSuffix(inputImage1.getSuggestedFileName(), "_pH");
        try {
            // Geometry and slice count come from image1. Float pixels keep fractional pH values.
            WritableImage outputImage = ImageUtils.getWritableImage(inputImage1,
                                                                    ImageUtils.getWritableImageClass(inputImage1.getClass()),
                                                                    inputImage1.getTotalNSlices(),
                                                                    PixelDataType.FLOAT); // need floats whatever the input image type
            outputImage.appendAuditInfo("Input image 1", inputImage1.getSuggestedFileName());
            outputImage.appendAuditInfo("Input image 2", inputImage2.getSuggestedFileName());
            if (this.dualPower)
                outputImage.appendAuditInfo("Dual power", "yes");
            else
                outputImage.appendAuditInfo("Dual frequency", "yes");

            outputImage.appendAuditInfo("Calibration file", calibrationFile.getAbsolutePath());
            // Written and closed, then reopened by name so doInBackground can put pixels into it
            // later.
            outputImage.write(imageName);
            outputImage.close(); // so we can reopen it later

            return ImageUtils.getWritableImage(imageName);
        } catch (IOException e) {
            // The message carries the output name so the user knows which file could not be
            // created.
            throw new ImageSaveException("could not create output image " + imageName + ": " + e.getMessage());
        }
    }

}
