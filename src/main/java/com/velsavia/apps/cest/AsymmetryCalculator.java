package com.velsavia.apps.cest;

import com.velsavia.image.ImageUtils;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.ReadableImage;
import com.velsavia.math.NaturalCubicSpline;
import com.velsavia.util.BitSet;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.MonitorWorker;
import com.velsavia.util.Twiddler;

import java.io.IOException;

/**
 * This class calculates the asymmetry either at a single frequency or averaged over a frequency range.
 * The Z-spectra are fitted using a natural cubic spline, then the asymmetry evaluated at the desired frequencies.
 * To obtain the asymmetry over a frequency range, the asymmetry is averaged over
 * a number of evenly spaced points in the range.
 */
class AsymmetryCalculator {

    /**
     * The polynomial order.
     */
    private static final int POLY_ORDER = 3;

    /**
     * The column size for the input images.
     */
    final int cols;

    /**
     * The row size for the input images.
     */
    final int rows;

    /**
     * The slice size for the input images.
     */
    final int slices;

    /**
     * The frequencies at which the images were acquired, relative to the water resonance, in ppm (parts-per-million).
     */
    final double[] frequencies;

    /**
     * The frequencies at which to evaluate the asymmetry.
     * The first element is the lower frequency bound.
     * The second element is the upper frequency bound.
     * These may be the same, for single-frequency asymmetry calculation.
     */
    final float[] evalFrequencies;

    /**
     * Array of S0 pixel values.
     */
    final float[] s0Pixels;

    /**
     * Array of B0 pixel values.
     */
    final float[] b0Pixels;

    /**
     * The mask to indicate which pixels to process.
     */
    final BitSet mask;

    /**
     * The monitor, to check for cancellation.
     */
    final MonitorWorker monitor;

    /**
     * If set, some information is emitted to stdout during the fitting process.
     */
    final boolean verbose;

    /**
     * How many points to evaluate in the range.
     */
    private static final int NUM_STEPS = 100;

    /**
     * Construct an asymmetry calculator.
     * @param cols the column size for the input images.
     * @param rows the row size for the input images.
     * @param slices the slice size for the input images.
     * @param freqOffsets the frequencies used to measure the Z-spectrum, in ppm.
     * @param evalFrequencies the frequencies at which to evaluate the asymmetry, in ppm.
     *                        <p>
     *                        Set to two equal values for a single-frequency evaluation,
     *                        or set to two values indicating the lower and upper bounds of the frequency range
     *                        for an asymmetry calculation over a frequency range.
     *                        </p>
     * @param s0Image the input S0 image.
     * @param b0Image the input B0-map image.
     * @param mask the mask to indicate which pixels are to be processed.
     *             <p>
     *             If null, then all pixels will be processed.
     *             </p>
     * @param monitor the progress monitor to check for cancellation.
     * @param verbose if set, some information is emitted to stdout during the asymmetry estimation process.
     * @throws InvalidImageException if the images are invalid.
     * @throws InvalidArgumentException if any parameter is invalid.
     */
    AsymmetryCalculator(final int cols,
                        final int rows,
                        final int slices,
                        final float[] freqOffsets,
                        final float[] evalFrequencies,
                        final ReadableImage s0Image,
                        final ReadableImage b0Image,
                        final BitSet mask,
                        final MonitorWorker monitor,
                        final boolean verbose)
        throws InvalidImageException,
               InvalidArgumentException {
        this.cols = cols;
        this.rows = rows;
        this.slices = slices;
        this.frequencies = new double[freqOffsets.length];
        // Start at the extremes so the first frequency sets both bounds. With no frequencies, any
        // evaluation frequency fails the range check below.
        double lowestFrequency = Double.MAX_VALUE;
        double highestFrequency = -Double.MAX_VALUE;
        for (int f = 0; f < freqOffsets.length; f++) {
            this.frequencies[f] = (double) freqOffsets[f];
            if (this.frequencies[f] < lowestFrequency)
                lowestFrequency = this.frequencies[f];
            if (this.frequencies[f] > highestFrequency)
                highestFrequency = this.frequencies[f];
        }
        // check the range is inside the frequencies for the spectrum
        if (evalFrequencies[0] > evalFrequencies[1]) {
            ImageUtils.closeImages(s0Image, b0Image);
            throw new InvalidArgumentException("invalid asymmetry evaluation frequency range: maximum must be greater than minumum");
        }
        // Both +f and -f must lie inside the acquired range, because the asymmetry compares the
        // spectrum at -f with +f. For example, with acquired offsets -5..+4 ppm, an evaluation at
        // 4.5 ppm fails.
        for (int i = 0; i < evalFrequencies.length; i++) {
            if (evalFrequencies[i] < lowestFrequency ||
                evalFrequencies[i] > highestFrequency ||
                -evalFrequencies[i] < lowestFrequency ||
                -evalFrequencies[i] > highestFrequency) {
                ImageUtils.closeImages(s0Image, b0Image);
                throw new InvalidArgumentException("freq. offset is outside range for this Z-spectrum [" +
                                                   lowestFrequency + ":" +
                                                   highestFrequency + "]");
            }
        }
        this.evalFrequencies = evalFrequencies;
        // The finally block closes the S0 image on every path, including a dimension mismatch.
        try {
            if (s0Image.getNCols() != cols ||
                s0Image.getNRows() != rows ||
                s0Image.getNSlices() != slices) {
                ImageUtils.closeImages(b0Image);
                throw new InvalidArgumentException("input image and S0 image have different dimensions");
            }
            this.s0Pixels = s0Image.getPresentationPixelDataType().getPixelsAsFloat(s0Image.getPix(true));
        } catch (InvalidImageException ex) {
            ImageUtils.closeImages(b0Image);
            throw new InvalidImageException("could not read pixel data from S0 image: " + ex.getMessage(), ex);
        } finally {
            try {
                s0Image.close();
            } catch (IOException ex) {
                // do nothing - trying to tidy up
            }
        }
        // Same checks and closing as for S0, applied to the B0 map.
        try {
            if (b0Image.getNCols() != cols ||
                b0Image.getNRows() != rows ||
                b0Image.getNSlices() != slices) {
                throw new InvalidArgumentException("input image and B0 map have different dimensions");
            }
            this.b0Pixels = b0Image.getPresentationPixelDataType().getPixelsAsFloat(b0Image.getPix(true));
        } catch (InvalidImageException ex) {
            throw new InvalidImageException("could not read pixel data from B0 map: " + ex.getMessage(), ex);
        } finally {
            try {
                b0Image.close();
            } catch (IOException ex) {
                // do nothing - trying to tidy up
            }
        }
        this.mask = mask;
        this.monitor = monitor;
        this.verbose = verbose;
    } // AsymmetryCalculator()

    /**
     * Constructor for single-pixel (voxel) mode.
     * @param spectrumFrequencies the C.E.S.T. spectrum point frequencies, in ppm (parts-per-million).
     * @param freqOffset the required frequency offset at which to calculate the asymmetry, in ppm (parts-per-million).
     * @param s0 the S0 image value.
     * @param b0Offset the B0 offset of the C.E.S.T. spectrum (parts-per-million).
     */
    AsymmetryCalculator(final float[] spectrumFrequencies,
                        final float freqOffset,
                        final float s0,
                        final float b0Offset) {
        // Single-pixel mode skips the range checks. A null mask processes the pixel, and a null
        // monitor skips cancellation checks.
        this.cols = 1;
        this.rows = 1;
        this.slices = 1;
        this.frequencies = new double[spectrumFrequencies.length];
        double lowestFrequency = Double.MAX_VALUE;
        double highestFrequency = -Double.MAX_VALUE;
        for (int f = 0; f < spectrumFrequencies.length; f++) {
            this.frequencies[f] = (double) spectrumFrequencies[f];
            if (this.frequencies[f] < lowestFrequency)
                lowestFrequency = this.frequencies[f];
            if (this.frequencies[f] > highestFrequency)
                highestFrequency = this.frequencies[f];
        }
        // Equal bounds select the single-frequency branch in computeAsymmetry.
        this.evalFrequencies = new float[]{freqOffset, freqOffset};
        this.s0Pixels = new float[] {s0};
        this.b0Pixels = new float[] {b0Offset};
        this.mask = null;
        this.monitor = null;
        this.verbose = false;
    } // constructor for single-pixel mode

    /**
     * Computes the asymmetry in the Z-spectra.
     * <p>
     * The Z-spectra are first corrected using the B0 map.
     * </p>
     * <p>
     * They are then fitted with a natural cubic spline.
     * </p>
     * <p>
     * The asymmetry is then calculated at the required evaluation frequency or frequencies.
     * </p>
     * If the B0 image has all zeros, then the frequency offsets are unchanged.
     * @param spectra the frequency-domain Z-spectra.
     *                <br>
     *                Spectra is accessed as spectra[frequency_index][pixel_index].
     * @return the asymmetries.
     * <br>
     * Accessed as asymmetry[pixel_index].
     */
    float[] computeAsymmetry(final float[][] spectra) {
        // Each spectra[f] must hold at least cols*rows*slices values.
        final int nPix = this.cols * this.rows * this.slices;
        final float[] asymmetry = new float[nPix];
        final int nFreq = this.frequencies.length;
        Twiddler twid = null;

        if (verbose) {
            System.out.print(monitor.getProgName() + ": estimating asymmetry ");
            twid = new Twiddler();
        }

        // set up some temporary arrays
        double[] y = new double[nFreq];
        // Reused for every pixel; each entry is overwritten before the spline is fitted.
        double[] xBB0 = new double[nFreq];

        // now loop over the pixels, evaluating the shift at each point
        for (int i = 0; i < nPix; i++) {
            // With verbose on, the twiddler advances once every 1000 voxels.
            if (twid != null && (i % 1000) == 0) { // update the twiddler every 1000 voxels
                twid.twiddle();
            }
            if (this.monitor != null) // check for cancellation
                this.monitor.checkCancelled();

            // check if we need to process this pixel
            if (this.mask == null || this.mask.get(i)) {

                // shift the spectrum by the B0 offset
                // solve for B0'(x) = B0(x) - B0 for each x
                for (int freqIndex = 0; freqIndex < nFreq; freqIndex++) {
                    y[freqIndex] = spectra[freqIndex][i];
                    // Subtracts the pixel's B0 offset. For example, with B0 = 0.2 ppm, an
                    // acquisition at 3.0 ppm is placed at 2.8 ppm. Pixels outside the mask keep an
                    // asymmetry of 0.
                    xBB0[freqIndex] = this.frequencies[freqIndex] - this.b0Pixels[i];
                }

                // fit the spline
                NaturalCubicSpline spline = NaturalCubicSpline.create(xBB0, y);

                // now, calculate asymmetry
                if (this.evalFrequencies[0] == this.evalFrequencies[1]) {
                    // single frequency asymmetry calculation
                    final double ipm = spline.evaluate(-this.evalFrequencies[0]);
                    final double spm = spline.evaluate(this.evalFrequencies[0]);
                    // A zero S0 gives 0 instead of dividing by zero.
                    if (this.s0Pixels[i] != 0.0f)
                        asymmetry[i] = (float) ((ipm - spm) / this.s0Pixels[i]);
                    else
                        asymmetry[i] = 0.0f;
                } else { // we have a range of frequencies to evaluate the asymmetry over

                    // average the asymmetry over the range, at NUM_STEPS points
                    float stepSize = (this.evalFrequencies[1] - this.evalFrequencies[0]) / (NUM_STEPS - 1);
                    double offset = this.evalFrequencies[0];
                    double sum = 0.0D;
                    for (int j = 0; j < NUM_STEPS; j++) {
                        // single frequency asymmetry calculation
                        final double ipm = spline.evaluate(-offset);
                        final double spm = spline.evaluate(offset);
                        // A zero S0 adds nothing, so the average for that pixel is 0.
                        if (this.s0Pixels[i] != 0.0f) {
                            sum += (ipm - spm) / this.s0Pixels[i];
                        }
                        offset += stepSize;
                    } // for j
                    // The mean over all NUM_STEPS points.
                    asymmetry[i] = (float) (sum / NUM_STEPS);
                } // else evaluate over frequency range
            } // mask check
        } // for i over all voxels

        if (twid != null)
            twid.done();

        return asymmetry;
    } // computeAsymmetry()

} // AsymmetryCalculator class
