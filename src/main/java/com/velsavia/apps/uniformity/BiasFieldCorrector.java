package com.velsavia.apps.uniformity;

import com.velsavia.apps.mask.MaskBitSet;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.ParameterNotSetException;
import com.velsavia.image.PixelDataType;
import com.velsavia.image.ReadableImage;
import com.velsavia.image.WritableImage;
import com.velsavia.math.ComplexFFT;
import com.velsavia.math.FFTDirection;
import com.velsavia.spline.SplineFitter;
import com.velsavia.spline.SplineResampler;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.MonitorWorker;
import com.velsavia.util.Twiddler;

import java.io.IOException;
import java.util.Vector;

import org.jogamp.vecmath.Vector4d;

/**
 * Bias field correction of an image, by iterative deconvolution of the log-intensity histogram
 * and spline fitting of the residual bias field.
 */

public class BiasFieldCorrector
{
	/**
	 * The noise estimate used in the Weiner filter when bias estimation is carried out.
	 */
	static final private double WIENER_NOISE = 0.01;

    /**
	 * The interpolation order to use when resampling images.
     */

		private static final int INTERPOLATION_ORDER = 3;

    /**
     * The pixel type to use for correction.
     */
    static final PixelDataType WORKING_TYPE = PixelDataType.FLOAT;

    /**
	 * The full width at half maximum of the Gaussian deconvolution blurring kernel, in log-intensity units.
     */
	private static final double FILTER_WIDTH = 0.15;

	/**
	 * The number of histogram bins.
	 */
	private static final int NUM_BINS = 200;

	/**
     * Log base 2 of the size of the internal working array.
     */
    private static final double LOG2_PADDED_SIZE =
                                     StrictMath.ceil(Math.log((double)NUM_BINS) / StrictMath.log(2.0)) + 1.0;
    /**
     * Size of the internal working array.
     */
    private static final int PADDED_SIZE = (int)(StrictMath.pow(2.0, LOG2_PADDED_SIZE) + 0.5);

    /**
     * Half of <code>PADDED_SIZE</code>.
     */
    private static final int HALF_PADDED_SIZE = (int)(0.5 * PADDED_SIZE);

    /**
     * Offset of the histogram bin from 0 in the internal working array.
     */
    private static final int PAD_OFFSET = (int)(0.5 * (PADDED_SIZE - NUM_BINS));

	private final ReadableImage inputImage;
	private final WritableImage outputImage;
	private final WritableImage biasFieldImage;
	private final int numLevels;
	private final int initialDimension;
	private final int maxIterations;
	private final double convergenceThreshold;
	private final int nDim; // number of image dimensions
	private final int nCols;
	private final int nRows;
	private final int nSlices;
	private final int nTimes;
	private final int sliceSize;
	private final int volumeSize;
	private final int totalSamples;
	private final float pixelXSize;
	private final float pixelYSize;
	private final float pixelZSize;
	private final float frameInterval;
	private final MaskBitSet mask;
	private final MonitorWorker monitor;
	private final boolean verbose;

	/**
	 * The current spline estimate of the bias field, or <code>null</code> before the first fit.
	 */
	private WritableImage biasField;

	/**
	 * Constructs a new bias field corrector.
	 *
     * @param inputImage the input image (must be real).
	 * @param outputImage the output image (must be real).
	 * @param biasFieldImage if not <code>null</code>, the bias field image will be saved and written out as this
     *                       image.
	 * @param maxIterations maximum number of iterations to perform.
	 * @param threshold convergence threshold.
	 * @param numLevels number of level-of-resolution steps to perform.
	 * @param initialDimension the number of elements in each dimension in the spline control grid
	 *								at the first level-of-detail.
     * @param mask if not <code>null</code>, then only voxels which are <code>true</code> in the
     *                     mask bitset are processed.
     * @param monitor a MonitorWorker which allows progress through the correction to be checked, and
     *                cancellation of the correction.
	 * @param verbose if <code>true</code>, print out messages when verbose operation is required.
     *
     * @throws InvalidArgumentException  if the dimensionality is &gt; 4.
     *
	 */
	public BiasFieldCorrector(final ReadableImage inputImage,
                               final WritableImage outputImage,
							   final WritableImage biasFieldImage,
                               final int maxIterations,
                               final double threshold,
                               final int numLevels,
                               final int initialDimension,
							   final MaskBitSet mask,
							   final MonitorWorker monitor,
							   boolean verbose)
        throws InvalidArgumentException
	{
        // Only images of up to 4 dimensions are accepted; the 4th dimension is time, stored as
        // consecutive volumes.
        this.inputImage = inputImage;
		this.nDim = inputImage.getNDim();
		if (this.nDim > 4)
			throw new InvalidArgumentException("cannot handle " + this.nDim + "-dimensional images");
		this.nCols = inputImage.getNCols();
		this.nRows = inputImage.getNRows();
		this.nSlices = inputImage.getNSlices();
		// For 4-D images the frame count is the total slice count divided by slices per volume,
		// e.g. 40 slices at 10 per volume gives 4 frames.
		if (this.nDim < 4)
			this.nTimes = 1;
		else
			this.nTimes = inputImage.getTotalNSlices() / this.nSlices;
		// Voxel index layout used throughout is ((t * nSlices + z) * nRows + y) * nCols + x.
		this.sliceSize = this.nCols * this.nRows;
		this.volumeSize = this.sliceSize * this.nSlices;
		this.totalSamples = this.volumeSize * this.nTimes;
		this.outputImage = outputImage;
		this.biasFieldImage = biasFieldImage;
        this.maxIterations = maxIterations;
		this.convergenceThreshold = threshold;
		this.numLevels = numLevels;
        this.initialDimension = initialDimension;
		this.mask = mask;
		this.monitor = monitor;
		this.verbose = verbose;
		// Any pixel size or frame interval that is not set defaults to 1, so spline positions then
		// fall back to voxel-index units.
		float xSize = 1.0f;
		try
		{
			xSize = inputImage.getPixelXSize();
		}
		catch (ParameterNotSetException e)
		{
		}
		this.pixelXSize = xSize;
		float ySize = 1.0f;
		try
		{
			ySize = inputImage.getPixelYSize();
		}
		catch (ParameterNotSetException e)
		{
		}
		this.pixelYSize = ySize;
		// The z size is read only for 3-D or 4-D images, and the frame interval only for 4-D
		// images.
		float zSize = 1.0f;
		if (this.nDim > 2)
		{
			try
			{
				zSize = inputImage.getPixelZSize();
			}
			catch (ParameterNotSetException e)
			{
			}
		}
		this.pixelZSize = zSize;
		float tSize = 1.0f;
		if (this.nDim > 3)
		{
			try
			{
				tSize = inputImage.getTimeBetweenFrames();
			}
			catch (ParameterNotSetException e)
			{
			}
		}
		this.frameInterval = tSize;
	} // constructor


	/**
	 * Applies the bias field correction to the image supplied at the constructor.
	 *
	 * @throws InvalidArgumentException  if inconsistent dimensions in input images.
	 * @throws IOException               if the bias field image data could not be written.
	 * @throws InvalidImageException     if the resampled bias field image cannot be created.
	 */
	public void correct()
        throws InvalidArgumentException, IOException, InvalidImageException
	{
		// load all the voxel data
		double[] iVox = new double[this.totalSamples]; // the voxels
		Object pix = this.inputImage.getPix(true);
		PixelDataType presentationType = this.inputImage.getPresentationPixelDataType();
		// Values are read through the presentation type, so any scaling it applies is already in
		// the logs taken below.
		for (int i = 0; i < this.totalSamples; i++)
			iVox[i] = presentationType.getDoubleValue(pix, i);

		// take the logs of all voxels inside the mask
		double[] lVox = new double[this.totalSamples];
		// Working log image, rebuilt on each iteration; voxels outside the mask stay 0 in v, lVox
		// and residualVox.
		double[] v = new double[this.totalSamples];
		for (int i = 0; i < this.totalSamples; i++)
		{
			if (this.mask == null || this.mask.get(i))
			{	
				lVox[i] = StrictMath.log(iVox[i]);
				// Intensities of 1 or less (zero, negative or non-finite) give a log that is not a
				// finite non-negative number, and are pinned to 0.
				if (Double.isNaN(lVox[i]) || Double.isInfinite(lVox[i]) || lVox[i] < 0.0)
					lVox[i] = 0.0;
				v[i] = lVox[i];
			}
		}
		
		// Starts at zero, so the first convergence test compares the first fit against a flat
		// field.
		double[] highBiasFieldVox = new double[this.totalSamples];
		double[] residualVox = new double[this.totalSamples];
		
		for (int level = 0; level < this.numLevels; level++)
		{
			Twiddler twiddler = null;
			if (this.verbose)
			{
				System.out.print(this.monitor.getProgName() + ": level-of-detail " + (level + 1) + " ");
				twiddler = new Twiddler();
			}
			
			// resolution loop
			int iter = 0;
			// Starting at MAX_VALUE forces at least one iteration whenever maxIterations is 1 or
			// more.
			double deltaCoeffVar = Double.MAX_VALUE; // coefficient of variation of exp(old - new bias field)
			// The post-increment makes iter 1-based inside the loop, matching the progress
			// message.
			while (iter++ < this.maxIterations && deltaCoeffVar > this.convergenceThreshold)
			{
				this.monitor.checkCancelled("Bias level " + (level + 1) + ", iter " + iter);
				if (twiddler != null)
					twiddler.twiddle();
				// deconvolve histogram
				double[] highIntensityVox = deconvolveHistogram(v);
	
				// calculate the residual (inside the mask)
				for (int i = 0; i < this.totalSamples; i++)
				{
					if (this.mask == null || this.mask.get(i))
						residualVox[i] = v[i] - highIntensityVox[i];
				}
	
				// spline fit the residual
				double[] newBiasFieldVox = fitBiasField(residualVox, this.monitor);
				this.monitor.checkCancelled();
				if (twiddler != null)
					twiddler.twiddle();
				
				// check for convergence
				deltaCoeffVar = coefficientOfVariation(highBiasFieldVox, newBiasFieldVox);
				highBiasFieldVox = newBiasFieldVox;
				
				// subtract the new bias field estimate from the original image dataset
				for (int i = 0; i < this.totalSamples; i++)
				{
					// v is rebuilt from the original logs rather than the previous v, so
					// corrections never compound.
					if (this.mask == null || this.mask.get(i))
						v[i] = lVox[i] - highBiasFieldVox[i];
				}
			}
			
			if (twiddler != null)
				twiddler.done();

			// after optimization, upsample the control vertices
			int[] upsamplingFactor = new int[this.nDim];
			// this.biasField is set by fitBiasField, so at least one iteration must have run
			// before this point.
			SplineResampler biasResampler =
				new SplineResampler(this.inputImage, this.biasField,
									INTERPOLATION_ORDER, this.monitor);
			// default upsamplingFactor of 1 results in no upsampling
			int factor = 1;
			// Upsamples the control grid by 2 on every level except the last, so the next level
			// fits a finer spline.
			if (this.numLevels + 1 >= level && level != this.numLevels - 1)
				factor = 2;
			for (int i = 0; i < upsamplingFactor.length; i++)
				upsamplingFactor[i] = factor;
			this.biasField = biasResampler.resample(upsamplingFactor, this.monitor);

		} // for level-of-detail

		this.monitor.checkCancelled("Correcting bias field");

		// bias correction
		if (this.verbose)
			System.out.println(this.monitor.getProgName() + ": correcting bias field.");
		// exponentiate the log bias field to get the bias field
		float[] highBiasField = new float[highBiasFieldVox.length];
		for (int i = 0; i < highBiasField.length; i++)
			highBiasField[i] = (float)StrictMath.exp(highBiasFieldVox[i]);
		// bias correction
		double[] biasResult = new double[iVox.length]; // the voxels remaining after the bias correction
		// Every voxel, inside the mask or not, is divided by the exponentiated field.
		for (int i = 0; i < iVox.length; i++)
			biasResult[i] = iVox[i] / highBiasField[i];
		if (this.biasFieldImage != null)
		{
			{
				this.biasFieldImage.putPix(highBiasField, true);
			}
		}
		// store result in output image
		this.outputImage.putPix(PixelDataType.DOUBLE.coerce(biasResult,
									   this.outputImage.getPresentationPixelDataType(),
									   true),
								 true);
	} // correct()


	/**
	 * Do the histogram deconvolution.
	 * @param log log of the input data, with the mask applied.
	 * @return log of the histogram-deconvolved data.
	 */
	private double[] deconvolveHistogram(final double[] log)
        throws InvalidArgumentException
	{
		double maxIntensity = -Double.MAX_VALUE;
		double minIntensity = Double.MAX_VALUE;
		for (int i = 0; i < this.totalSamples; i++)
		{
			if (this.mask == null || this.mask.get(i))
			{	
				double intensity = log[i];
				if (intensity > maxIntensity)
					maxIntensity = intensity;
				if (intensity < minIntensity)
					minIntensity = intensity;
			}
		}

		// create a histogram
		double binWidth = (maxIntensity - minIntensity) / (double)(NUM_BINS - 1);
		// There are NUM_BINS - 1 intervals, so the maximum falls exactly on the last bin; e.g. min
		// 0 and max 5.97 give a bin width of 0.03.
		double[] histo = new double[NUM_BINS];
		for (int i = 0; i < this.totalSamples; i++)
		{
			if (this.mask == null || this.mask.get(i))
			{
				double intensity = log[i];
				double bin = (intensity - minIntensity) / binWidth;
				// Each count is split linearly between the two nearest bins; e.g. bin 3.25 adds
				// 0.75 to bin 3 and 0.25 to bin 4.
				int ibin = (int)StrictMath.floor(bin);
				double remainder = bin - (double)ibin;
				// An exact bin position gets the whole count; this is how the maximum reaches the
				// last bin without indexing ibin + 1.
				if (remainder == 0.0)
					histo[ibin] += 1.0;
				else
				{
					if (ibin < NUM_BINS - 1)
					{
						histo[ibin] += 1.0 - remainder;
						histo[ibin+1] += remainder;
					}
				}
			}
		}

		// setup new data
		double[] dataReal = new double[PADDED_SIZE];
		// With 200 bins the working size is 2^(ceil(log2 200) + 1) = 512, and the histogram sits
		// at offset 156, so wrap-around of the circular convolution lands in zero padding.
		double[] dataIm = new double[PADDED_SIZE];

		// fill in data
		for (int i = 0; i < NUM_BINS; i++)
			dataReal[i + PAD_OFFSET] = histo[i];

		// FFT of image histogram
		new ComplexFFT(dataReal, dataIm, 1, PADDED_SIZE, 1, FFTDirection.FORWARD, 1).transform();

		// create Gaussian blurring kernel
		double bias = FILTER_WIDTH / binWidth;
		// Kernel FWHM in bins, e.g. 0.15 / 0.03 = 5 bins; filtC puts half height at half the FWHM,
		// and filtA makes the Gaussian's area 1.
		double filtC = 4.0 * StrictMath.log(2.0) / (bias * bias);
		double filtA = 2.0 * StrictMath.sqrt(StrictMath.log(2.0) / StrictMath.PI) / bias;
		double[] kernelRe = new double[PADDED_SIZE];
		double[] kernelIm = new double[PADDED_SIZE];
		// The kernel is centred on index 0 and mirrored, so it is symmetric and its transform is
		// real apart from rounding.
		kernelRe[0] = filtA;
		for (int i = 1; i <= HALF_PADDED_SIZE; i++)
			kernelRe[i] = kernelRe[PADDED_SIZE - i] = filtA * StrictMath.exp(-1.0*i*i*filtC);
		if (PADDED_SIZE % 2 == 0)
			kernelRe[HALF_PADDED_SIZE] = filtA * StrictMath.exp(-1.0 * 0.25 * PADDED_SIZE * PADDED_SIZE * filtC);
		
		// Fourier Transform and Inversion of Gaussian kernel
		new ComplexFFT(kernelRe, kernelIm, 1, PADDED_SIZE, 1, FFTDirection.FORWARD, 1).transform();
		// Wiener inverse conj(K) / (|K|^2 + noise); with noise 0.01 the gain peaks at 1 / (2 *
		// sqrt(0.01)) = 5 where |K| = 0.1.
		double[] filtR = new double[PADDED_SIZE];
		double[] filtI = new double[PADDED_SIZE];
		for (int i = 0; i < PADDED_SIZE; i++)
		{
			double re = kernelRe[i];
			double im = -1.0 * kernelIm[i];
            double denom = kernelRe[i] * kernelRe[i] + kernelIm[i] * kernelIm[i] +
					       WIENER_NOISE;
            filtR[i] = re / denom;
			filtI[i] = im / denom;
		}

		// multiply data by the inverse (Wiener) filter of the Gaussian kernel
		double[] kernelRe2 = new double[PADDED_SIZE];
		double[] kernelIm2 = new double[PADDED_SIZE];
		double[] kernelRe3 = new double[PADDED_SIZE];
		double[] kernelIm3 = new double[PADDED_SIZE];
		// Only the real filter part is applied, because the symmetric kernel's transform has no
		// imaginary part to speak of.
		for (int i = 0; i < PADDED_SIZE; i++)
		{
			kernelRe2[i] = dataReal[i] * filtR[i];
			kernelRe3[i] = kernelRe2[i];

			kernelIm2[i] = dataIm[i] * filtR[i];
			kernelIm3[i] = kernelIm2[i];
		}

		// inverse Fourier transform data
		new ComplexFFT(kernelRe2, kernelIm2, 1, PADDED_SIZE, 1, FFTDirection.BACKWARD, 1).transform();
		double[] dataReal2 = new double[PADDED_SIZE];
		double[] dataIm2 = new double[PADDED_SIZE];
		// A histogram cannot have negative counts, so negatives from the deconvolution are clipped
		// to 0 and the imaginary part is discarded.
		for (int i = 0; i < PADDED_SIZE; i++)
		{
			// Constrain nonzero to 0 or greater
			kernelRe2[i] = StrictMath.max(kernelRe2[i], 0.0);
			dataReal2[i] = kernelRe2[i];
			kernelIm2[i] = 0.0;
		}

		// convolve filtered data with histo_bins to get a smoothed version
		for (int i = 0; i < PADDED_SIZE; i++)
		{
			// Weights each deconvolved bin by its log intensity, minIntensity + (i - PAD_OFFSET) *
			// binWidth, to form the numerator of a local mean.
			kernelRe2[i] = (minIntensity + (double)(i - PAD_OFFSET) * binWidth) * kernelRe2[i];
		}
		new ComplexFFT(kernelRe2, kernelIm2, 1, PADDED_SIZE, 1, FFTDirection.FORWARD, 1).transform();

		for (int i = 0; i < PADDED_SIZE; i++)
		{
			double temp = kernelRe2[i];
			// Complex multiply by the kernel's transform; kernelRe and kernelIm were transformed
			// in place above.
			kernelRe2[i] = kernelRe2[i] * kernelRe[i] - kernelIm2[i] * kernelIm[i];
			kernelIm2[i] = temp * kernelIm[i] + kernelIm2[i] * kernelRe[i];
		}
		new ComplexFFT(kernelRe2, kernelIm2, 1, PADDED_SIZE, 1, FFTDirection.BACKWARD, 1).transform();

		// convolve the filtered histogram with the kernel to get a smoothed version
		new ComplexFFT(dataReal2, dataIm2, 1, PADDED_SIZE, 1, FFTDirection.FORWARD, 1).transform();
		for (int i = 0; i < PADDED_SIZE; i++)
		{
			double temp = dataReal2[i];
			dataReal2[i] = dataReal2[i] * kernelRe[i] - dataIm2[i] * kernelIm[i];
			dataIm2[i] = temp * kernelIm[i] + dataIm2[i] * kernelRe[i];
		}
		new ComplexFFT(dataReal2, dataIm2, 1, PADDED_SIZE, 1, FFTDirection.BACKWARD, 1).transform();

		// de-blurred histogram
		double[] intensityEstimator = new double[NUM_BINS];
		for (int i = 0; i < NUM_BINS; i++)
		{
			// Ratio of intensity-weighted to plain smoothed counts gives the expected true log
			// intensity for each observed bin; an empty denominator gives 0.
			intensityEstimator[i] =
				kernelRe2[i + PAD_OFFSET] / dataReal2[i + PAD_OFFSET]; // index into de-blurred histogram
			if (Double.isNaN(intensityEstimator[i]) || Double.isInfinite(intensityEstimator[i]))
				intensityEstimator[i] = 0.0;
		}

		// apply intensity estimator to original data
		double[] result = new double[log.length]; // the result of high-intensity estimates
		for (int i = 0; i < this.totalSamples; i++)
		{
			if (this.mask == null || this.mask.get(i))
			{	
				double intensity = log[i]; // index into histogram
				double bin = (intensity - minIntensity) / binWidth;
				int indx1 = (int)StrictMath.floor(bin);
				// Interpolates linearly between bins; the maximum and above take the last bin's
				// estimate.
				if (indx1 < intensityEstimator.length - 1)
				{
					// interpolate
					result[i] = intensityEstimator[indx1] +
								(intensityEstimator[indx1 + 1] -
								 intensityEstimator[indx1]) * (bin - indx1);
				}
				else
					// outside interpolation range
					result[i] = intensityEstimator[intensityEstimator.length - 1];
			}
		}

		return result;

	} // deconvolveHistogram()


	/**
	 * Carry out a spline fit across the residual field (inside the mask) and add the
	 * result to the bias field.
	 *
	 * @param vox residual field.
     * @param worker a MonitorWorker for things like cancellations.
     * @return the bias field resampled onto the image grid.
     *
     * @throws InvalidImageException if the pixels of the fitted image cannot be read.
     */
	private double[] fitBiasField(final double[] vox, MonitorWorker worker)
		throws InvalidArgumentException, InvalidImageException
	{
		// load up the set of sample points and the array of data values
		Vector positions = new Vector();
		Vector sampleValues = new Vector();
		int ind = 0;
		float zPos = 0.0f;
		float tPos = 0.0f;
		for (int vi = 0; vi < this.totalSamples; vi++)
		{
			if (this.mask == null || this.mask.get(vi))
			{	
				// Decomposes the linear index; e.g. with 256 x 256 slices, 70000 gives x 112, y
				// 17, z 1.
				int ix = vi % this.nCols;
				int iy = (vi % this.sliceSize) / this.nCols;
				int iz = (vi % this.volumeSize) / this.sliceSize;
				// Positions are in physical units, so the spline grid spans the image extent, not
				// the voxel count.
				float xPos = ix * this.pixelXSize;
				float yPos = iy * this.pixelYSize;
				int it = vi / this.volumeSize;
				// zPos and tPos stay 0 for images with fewer dimensions.
				if (this.nDim > 2)
				{
					zPos = iz * this.pixelZSize;
					if (this.nDim > 3)
						tPos = it * this.frameInterval;
				}
				Vector4d pos = new Vector4d(xPos, yPos, zPos, tPos);

				sampleValues.add(ind, Double.valueOf(vox[vi]));
				positions.add(ind, pos);
				ind++;
			}
		} // for each sample

		worker.checkCancelled();

		// get the spline fit to the selected data
		int[] splineSize = new int[this.nDim];
		int[] dims = null;
		if (this.biasField != null)
			dims = this.biasField.getDims();
		for (int i = 0; i < this.nDim; i++)
		{
			if (this.biasField == null)
				splineSize[i] = this.initialDimension;
			else
				splineSize[i] = dims[this.nDim - 1 - i];
		}
		SplineFitter fitter = new SplineFitter(this.inputImage,
											   INTERPOLATION_ORDER,
											   sampleValues,
											   positions,
											   null, // accept all samples
											   splineSize,
											   worker);
		WritableImage fitImage = fitter.getFitImage();

		// add the new bias-correction to the existing bias field estimate
		int fitVoxels = 1;
		dims = fitImage.getDims();
		for (int i = 0; i < this.nDim; i++)
			fitVoxels *= dims[i];
		// The first fit becomes the field; after that each fit of the residual is added, so
		// this.biasField holds the running sum.
		if (this.biasField == null)
		{
			this.biasField = fitImage; // i.e. first time, use the fit as the estimate
		}
		else
		{
			double[] fitPix = (double[])fitImage.getPix(true);
			double[] dps = (double[])this.biasField.getPix(true);
			// The two grids have the same size because splineSize was taken from this.biasField's
			// dimensions.
			for (int i = 0; i < fitVoxels; i++)
				dps[i] += fitPix[i]; // add the existing bias field estimate to the fitted bias field
			this.biasField.putPix(dps, true);
		}

		worker.checkCancelled();

		// resample the fit back through the image domain
		SplineResampler resampler = new SplineResampler(this.inputImage,
														this.biasField,
														INTERPOLATION_ORDER,
														worker);
		return resampler.getResult();
	} // fitBiasField()


	/**
	 * Calculate the coefficient of variation of exp(current bias field - new bias field), inside the mask.
	 * @param input_vox the current bias field.
	 * @param new_vox the new bias field, after refinement.
	 */
	private double coefficientOfVariation(double[] input_vox, double[] new_vox)
	{
		// difference between the current and new bias fields
		double[] residualVox = new double[input_vox.length]; // input(i) - bias(i)
		for (int i = 0; i < input_vox.length; i++)
		{
			if (this.mask == null || this.mask.get(i))
				residualVox[i] = input_vox[i] - new_vox[i];
		}

		// compute the running mean and variance of exp(residualVox)
		double mean = 0.0;
		double variance = 0.0;
		int n = 0;
		// Running update: variance accumulates the sum of squared deviations, e.g. values 1 and 3
		// give 2, mean 2, standard deviation 1.414 and a ratio of 0.707.
		for (int i = 0; i < residualVox.length; i++)
		{
			if (this.mask == null || this.mask.get(i))
			{	
				double value = StrictMath.exp(residualVox[i]);
				n++;
				if (n > 1.0)
					variance += (value - mean) * (value - mean) * (n - 1.0) / n;
				mean = mean * (1.0 - 1.0 / n) + value / n;
			}
		}
		// Sample standard deviation, dividing by n - 1.
		double stdValue = StrictMath.sqrt(variance / (n - 1.0));

		// calculate coefficient of variation of residualVox
		return stdValue / mean;
	} // coefficientOfVariation()
	
} // end of BiasFieldCorrector class
