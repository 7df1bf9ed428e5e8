package com.velsavia.apps.qfat;

import static com.velsavia.util.LocaleIndependentFormats.ONE_DP_FORMAT;
import static com.velsavia.util.LocaleIndependentFormats.SIX_DP_FORMAT;
import static com.velsavia.util.LocaleIndependentFormats.TWO_DP_FORMAT;

import com.velsavia.image.DoubleComplex;
import com.velsavia.image.ImageUtils;
import com.velsavia.image.InterpolationType;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.ParameterNotSetException;
import com.velsavia.image.SubSampleType;
import com.velsavia.image.WritableImage;
import com.velsavia.math.NotFittedException;
import com.velsavia.multisliceimage.Analyze.ANZPixFormat;
import com.velsavia.multisliceimage.Analyze.NIFTIImage;
import com.velsavia.platform.ErrorConsole;
import com.velsavia.segmentation.SurfaceSolver;
import com.velsavia.util.BitSet;
import com.velsavia.util.CancelledException;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.MonitorWorker;
import com.velsavia.util.Twiddler;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * A QFatEstimator carries out the quantitative fat-water estimation,
 * given the Larmor frequency, samples and echo times.
 */
class QFatEstimator
{
	/**
	 * The number of progress steps for each thread.
	 */
	final static int PROGRESS_STEPS = 30;
	
	final static int MIN_CANDIDATES = 5;
	
	/**
	 * Factor for converting a frequency in Hz to an angular frequency.
	 */
	final static double TWO_PI = 2 * Math.PI;
	
	/**
	 * The Larmor frequency in Hz.
	 */
	private final double larmorFrequency;
	/**
	 * Number of pixels along the X (column) dimension.
	 */
	private final int nCols;
	/**
	 * Number of pixels along the Y (row) dimension.
	 */
	private final int nRows;
	/**
	 * Number of pixels along the Z (slice) dimension.
	 */
	private final int nSlices;
	private final int nRepeats;
	/**
	 * Number of echoes.
	 */
	final int nEchoes;
	/**
	 * The echo times, in sec.
	 */
	private final float[] echoTimes;
	/**
	 * Model representing the fat peaks.
	 */
	private final FatSpectrum fatModel;
	/**
	 * Maximum number of pixels for the coarse field estimation; larger images are downsampled.
	 */
	private final int maxSamples;
	/**
	 * Range of permitted water frequency offsets.
	 */
	private final Double fieldRange;
	/**
	 * Smoothness settings for the field map optimisation.
	 */
	private final Smoothness searchSettings;
	/**
	 * Lower bound passed to the fitter.
	 */
	private final Float lowerBound;
	/**
	 * Upper bound passed to the fitter.
	 */
	private final Float upperBound;
	/**
	 * Do we estimate water and fat magnitudes, in addition to fat fraction?
	 */
	private final boolean estimateMagnitude;
	/**
	 * Passed to the fitter for the fine fit.
	 */
	final boolean fitSmoothing;
	/**
	 * Are we to mask low SNR? If true, the mask used in fineParameterEstimate
	 * is determined by the maximum value in each pixel, over all echos.
	 */
	private final boolean maskLowSignal;
	/**
	 * Worker object for tracking progress or cancel status.
	 */
	private final QFatWorker worker;
	/**
	 * Outputs progress during the fit if true.
	 */
	final boolean verbose;
	/**
	 * The fitter for the fat-water model.
	 */
	private final VarProFatWaterFitter fieldGrid;
	
	/**
	 * Creates a QFatEstimator.
	 *
	 * @param larmorFrequency     the Larmor frequency in Hz.
	 * @param nCols               number of pixels along the X (column) dimension.
	 * @param nRows               number of pixels along the Y (row) dimension.
	 * @param nSlices             number of pixels along the Z (slice) dimension.
	 * @param nRepeats			  number of repeats.
	 * @param echoTimes           array of echo times in sec.
	 * @param fatSpectrum         model representing the fat peaks.
	 * @param fieldRange          range of permitted water frequency offsets.
	 * @param searchSettings      smoothness settings for the field map optimisation.
	 * @param sampleBudget        sample budget; images with more than sampleBudget / 101 pixels are downsampled for the coarse field estimation.
	 * @param lowerBound          lower bound passed to the fitter.
	 * @param upperBound          upper bound passed to the fitter.
	 * @param estimateMagnitude   do we estimate water and fat magnitudes, in addition to fat fraction?
	 * @param fitSmoothing        passed to the fitter for the fine fit.
	 * @param maskLowSignal       whether to exclude pixels whose maximum observed magnitude is below the noise threshold.
	 * @param worker              worker object for tracking progress or cancel status.
	 * @param verbose             outputs progress during the fit if true
	 * @throws InvalidArgumentException if an argument is invalid.
	 * @throws NotFittedException       if the fitter cannot be set up.
	 */
	QFatEstimator(final double larmorFrequency,
	              final int nCols, final int nRows, final int nSlices, final int nRepeats,
	              final float[] echoTimes,
	              final FatSpectrum fatSpectrum,
	              final Double fieldRange, final Smoothness searchSettings,
	              final int sampleBudget,
	              final Float lowerBound, final Float upperBound,
	              final boolean estimateMagnitude,
	              final boolean fitSmoothing,
	              final boolean maskLowSignal,
	              final QFatWorker worker,
	              final boolean verbose)
	throws NotFittedException, InvalidArgumentException
	{
		this.larmorFrequency = larmorFrequency;
		this.nCols = nCols;
		this.nRows = nRows;
		this.nSlices = nSlices;
		this.nRepeats = nRepeats;
		this.nEchoes = echoTimes.length;
		// nEchoes is the length of the caller's array and sizes every per-echo loop. The array is
		// copied so caller changes have no effect.
		this.echoTimes = new float[nEchoes];
		for (int e = 0; e < this.nEchoes; e++)
			this.echoTimes[e] = echoTimes[e];
		this.fatModel = fatSpectrum;
		// Each coarse-stage pixel carries 101 grid scores (see coarseScores and the
		// SurfaceSolver), so the budget is divided by 101. For example, a budget of 10,100,000
		// allows 100,000 pixels.
		this.maxSamples = sampleBudget / 101;
		this.fieldRange = fieldRange;
		this.searchSettings = searchSettings;
		this.lowerBound = lowerBound;
		this.upperBound = upperBound;
		this.estimateMagnitude = estimateMagnitude;
		this.fitSmoothing = fitSmoothing;
		this.maskLowSignal = maskLowSignal;
		this.worker = worker;
		this.verbose = verbose;
		// Built once and shared by every coarse and fine fitting thread.
		this.fieldGrid = new VarProFatWaterFitter(this.larmorFrequency, this.echoTimes, this.fatModel, fieldRange,
				this.lowerBound, this.upperBound);
		if (this.verbose)
		{
			System.out.println("QFat: number of echo times=" + this.echoTimes.length);
			System.out.print("QFat: TE values are");
			for (float echoTime : echoTimes)
				System.out.print(" " + Float.toString(echoTime * 1000) + "");
			System.out.println(" ms.");
			System.out.println("QFat: number of slice locations=" + nSlices);
			System.out.println("QFat: Larmor frequency=" + Double.toString(larmorFrequency / 1e6) + " MHz"); // convert to MHz
			System.out.print("QFat: approximate water/fat phase offsets are");
			for (float echoTime : echoTimes)
			{
				// The phase in radians is the angular fat shift times TE. It is converted to
				// degrees for printing only.
				final double fatShift = this.fatModel.effectiveShift(this.larmorFrequency * TWO_PI);
				final double pha = fatShift * echoTime;
				System.out.print(" " + ONE_DP_FORMAT.format(Math.toDegrees(pha)));
			}
			System.out.println(" degrees.");
			System.out.println("QFat: fat spectrum:");
			for (int i = 0; i < this.fatModel.peakCount; i++)
			{
				System.out.println("  Peak " + (i + 1) + ": C.S. relative to water=" + SIX_DP_FORMAT.format(this.fatModel.shiftsPpm[i]) +
						" PPM, relative intensity=" + SIX_DP_FORMAT.format(this.fatModel.relativeIntensities[i]));
			}
			float chemicalShiftScale = (float) this.fieldGrid.chemicalShiftScale;
			// Dividing by 2π gives Hz. Dividing that by the Larmor frequency and multiplying by
			// 1e6 gives ppm.
			System.out.println("QFat: water offset frequency search range=+/-" + ONE_DP_FORMAT.format(chemicalShiftScale / TWO_PI)
					+ " Hz. (=" + TWO_DP_FORMAT.format(chemicalShiftScale / TWO_PI / this.larmorFrequency * 1e6) + " ppm).");
			// Here effectiveShift is given the Larmor frequency in Hz rather than the angular
			// frequency used above, and the result is printed in Hz. With an argument of 1.0 it is
			// scaled by 1e6 and printed in ppm.
			System.out.println("QFat: effective chemical shift of fat=" + ONE_DP_FORMAT.format(this.fatModel.effectiveShift(this.larmorFrequency))
					+ " Hz. (=" + TWO_DP_FORMAT.format(this.fatModel.effectiveShift(1.0) * 1e6) + " ppm).");
		}
	}
	
	/**
	 * Gets the names of the output parameters.
	 *
	 * @return a string array of the parameter names, in the order in which they would appear in the array returned
	 * from fitField().
	 */
	static String[] getParameterNames()
	{
		return VarProFatWaterFitter.getResultNames();
	}
	
	/**
	 * Estimates the quantitative fat-water parameter maps from a multi-echo complex data set, returning one map
	 * for each of the names given by getParameterNames().
	 * <p>
	 * The coarse field estimation is done on a downsampled copy of the data if the image has more pixels than the
	 * sample budget allows.
	 *
	 * @param samples           volume complex data, with echoes along the outer array and pixels along the inner array
	 * @param xPixelSize        pixel size along the x axis.
	 * @param yPixelSize        pixel size along the y axis.
	 * @param zPixelSize        pixel size along the z axis.
	 * @param noiseThreshold    used to mask pixels whose maximum observed magnitude is below a threshold; only used when maskLowSignal is true
	 * @param startProgress     the overall step number of the first internal progress step, when any progress values
	 *                          are communicated back to the caller.
	 * @return the resulting parameter maps.
	 * @throws InvalidImageException    if the image was otherwise unsuitable for processing
	 * @throws InvalidArgumentException if samples are inconsistent
	 * @throws IOException              if an image I/O error occurs
	 * @throws CancelledException       if the user cancelled the operation.
	 */
	float[][] fitField(final DoubleComplex[][] samples, final float xPixelSize, final float yPixelSize,
	                   final float zPixelSize, final double noiseThreshold, final int startProgress)
	throws InvalidImageException, CancelledException, InvalidArgumentException, IOException
	{
		final int pixelCount = samples[0].length;
		
		int xSize = this.nCols;
		int ySize = this.nRows;
		int zSize = this.nSlices;
		int resampledPixelCount = pixelCount;
		float xOutputSize = xPixelSize;
		float yOutputSize = yPixelSize;
		float zOutputSize = zPixelSize;
		
		// Downsampling
		DoubleComplex[][] localSamples;
		// Only the coarse field search uses downsampled data. The signal mask, the fine fit and
		// the magnitude fit all use the full-resolution samples.
		if (pixelCount > this.maxSamples)
		{
			if (this.verbose)
				System.out.print("QFat: downsampling ");
			if (this.worker.ui != null)
				this.worker.ui.showStatus("downsampling ...");
			
			localSamples = new DoubleComplex[this.nEchoes][];
			
			for (int echo = 0; echo < this.nEchoes; echo++)
			{
				if (this.verbose)
					System.out.print(".");
				this.worker.checkCancelled("Downsampling " + (echo + 1) + "/" + this.nEchoes + "...",
						Integer.valueOf(startProgress));
				
				// The dimensions are cast to short, so each must be at most 32767. Each echo is
				// packed into its own complex image, with real and imaginary parts interleaved,
				// resampled, then unpacked.
				WritableImage realTemp = new NIFTIImage((short) this.nCols, (short) this.nRows, (short) this.nSlices, (short) 1,
						ANZPixFormat.NIFTI_COMPLEX128);
				realTemp.setPixelSpacing(new Float[]{Float.valueOf(xPixelSize), Float.valueOf(yPixelSize), Float.valueOf(zPixelSize)});
				final double[] interleavedDoubles = new double[2 * pixelCount];
				for (int pixel = 0; pixel < pixelCount; pixel++)
				{
					interleavedDoubles[2 * pixel] = samples[echo][pixel].getReal();
					interleavedDoubles[2 * pixel + 1] = samples[echo][pixel].getImag();
				}
				realTemp.putPix(interleavedDoubles, true);
				
				WritableImage resampled = ImageUtils.autoResample(realTemp, this.maxSamples, SubSampleType.LPF, true, false);
				final double[] interleavedResampledDoubles = (double[]) resampled.getPix(true);
				// Sizes and spacings are overwritten for every echo, and the values from the last
				// echo are used.
				xSize = resampled.getNCols();
				ySize = resampled.getNRows();
				zSize = resampled.getNSlices();
				try
				{
					// If the resampled image has no spacing set for an axis, the input spacing for
					// that axis is kept.
					xOutputSize = resampled.getPixelXSize();
				}
				catch (ParameterNotSetException ex)
				{/* ignore */ }
				try
				{
					yOutputSize = resampled.getPixelYSize();
				}
				catch (ParameterNotSetException ex)
				{/* ignore */ }
				try
				{
					zOutputSize = resampled.getPixelZSize();
				}
				catch (ParameterNotSetException ex)
				{/* ignore */ }
				
				resampledPixelCount = xSize * ySize * zSize;
				localSamples[echo] = new DoubleComplex[resampledPixelCount];
				for (int pixel = 0; pixel < resampledPixelCount; pixel++)
					localSamples[echo][pixel] = new DoubleComplex(interleavedResampledDoubles[2 * pixel],
							interleavedResampledDoubles[2 * pixel + 1]);
			}
			
			if (this.verbose)
			{
				System.out.println();
				System.out.println("QFat: downsampled to " + xSize + "x" + ySize + "x" + zSize + " pixels.");
			}
		}
		else
		{
			// Only the row arrays are new; the DoubleComplex elements are shared with samples.
			// Only the first nEchoes rows are filled.
			localSamples = new DoubleComplex[samples.length][samples[0].length];
			for (int echo = 0; echo < this.nEchoes; echo++)
			{
				for (int pixel = 0; pixel < pixelCount; pixel++)
					localSamples[echo][pixel] = samples[echo][pixel];
			}
		}
		
		// Coarse field estimation
		float[][] coarseScores = new float[resampledPixelCount][101];
		
		this.worker.checkCancelled("Coarse B0 fit ...", Integer.valueOf(startProgress + 1));
		// A null mask means every pixel with usable data is scanned.
		final BitSet coarseMask = null;
		final float[][] m = coarseFieldEstimate(this.fieldGrid, localSamples, coarseScores, coarseMask, this.worker);
		
		Twiddler twiddler = null;
		if (this.verbose)
		{
			System.out.print("QFat: optimising field map ");
			twiddler = new Twiddler();
		}
		this.worker.checkCancelled("Optimising field map ...", Integer.valueOf(startProgress + 2));
		if (this.worker.ui != null)
			this.worker.ui.showStatus("optimising field map ...");
		// After solve, bcIndices holds one grid index per coarse-stage pixel. That index both
		// looks up the frequency in coarseFrequencyGrid and selects the pixel's score.
		final int[] bcIndices = new int[xSize * ySize * zSize];
		SurfaceSolver s = new SurfaceSolver(m, xSize, ySize, zSize, 101, twiddler, this.worker);
		// The same smoothness level applies along all three axes.
		s.addLevelEdge(this.searchSettings.level, this.searchSettings.level, this.searchSettings.level);
		s.solve(bcIndices);
		if (this.verbose)
			twiddler.done();
		float[] coarseField = new float[resampledPixelCount];
		float[] coarseCosts = new float[resampledPixelCount];
		for (int pixel = 0; pixel < resampledPixelCount; pixel++)
		{
			coarseField[pixel] = this.fieldGrid.coarseFrequencyGrid[bcIndices[pixel]];
			coarseCosts[pixel] = coarseScores[pixel][bcIndices[pixel]];
		}
		
		// Upsample the coarse field and cost estimates back to the input resolution
		if (resampledPixelCount != pixelCount)
		{
			WritableImage fvhz1, fvhzVar;
			// The original zPixelSize is used in this branch, because the slice count goes back to
			// nSlices.
			if (zSize == 1 && this.nSlices > 1)
			{
				// a single downsampled slice: replicate it through all the original slices
				float[] interleaved = new float[xSize * ySize * this.nSlices];
				for (int p = 0; p < this.nSlices; p++)
				{
					this.worker.checkCancelled();
					for (int i = 0; i < xSize * ySize; i++)
						interleaved[p * xSize * ySize + i] = coarseField[i];
				}
				
				fvhz1 = new NIFTIImage((short) xSize, (short) ySize, (short) this.nSlices, (short) 1,
						ANZPixFormat.FLOAT);
				fvhz1.setPixelSpacing(new Float[]{Float.valueOf(xOutputSize), Float.valueOf(yOutputSize),
						Float.valueOf(zPixelSize)}); // pixel size
				fvhz1.putPix(interleaved, true);
				
				// The same buffer is reused for the costs; every entry is overwritten first.
				for (int p = 0; p < this.nSlices; p++)
				{
					this.worker.checkCancelled();
					for (int i = 0; i < xSize * ySize; i++)
						interleaved[p * xSize * ySize + i] = coarseCosts[i];
				}
				fvhzVar = new NIFTIImage((short) xSize, (short) ySize, (short) this.nSlices, (short) 1,
						ANZPixFormat.FLOAT);
				fvhzVar.setPixelSpacing(new Float[]{Float.valueOf(xOutputSize), Float.valueOf(yOutputSize),
						Float.valueOf(zPixelSize)});
				fvhzVar.putPix(interleaved, true);
			}
			else
			{
				// use 3D image data
				fvhz1 = new NIFTIImage((short) xSize, (short) ySize, (short) zSize, (short) 1,
						ANZPixFormat.FLOAT);
				fvhz1.setPixelSpacing(new Float[]{Float.valueOf(xOutputSize), Float.valueOf(yOutputSize),
						Float.valueOf(zOutputSize)}); // pixel size
				fvhz1.putPix(coarseField, true);
				
				fvhzVar = new NIFTIImage((short) xSize, (short) ySize, (short) zSize, (short) 1,
						ANZPixFormat.FLOAT);
				fvhzVar.setPixelSpacing(new Float[]{Float.valueOf(xOutputSize), Float.valueOf(yOutputSize),
						Float.valueOf(zOutputSize)});
				fvhzVar.putPix(coarseCosts, true);
			}
			
			// interpolate
			int[] resampleVoxels;
			// Target sizes are listed slowest axis first. A single-slice input is resampled in 2D.
			if (this.nSlices == 1)
				resampleVoxels = new int[] {this.nRows, this.nCols};
			else
				resampleVoxels = new int[] {this.nSlices, this.nRows, this.nCols};
			
			WritableImage reSampledCoarseField = ImageUtils.reSample(fvhz1,
					resampleVoxels, InterpolationType.LINEAR, SubSampleType.LPF,
					(MonitorWorker) null, false);
			coarseField = (float[]) reSampledCoarseField.getPix(true);
			WritableImage reSampledCoarseVariance = ImageUtils.reSample(fvhzVar,
					resampleVoxels, InterpolationType.LINEAR, SubSampleType.LPF,
					(MonitorWorker) null, false);
			coarseCosts = (float[]) reSampledCoarseVariance.getPix(true);
		}
		
		// Build the signal magnitude mask, in case the maskLowSignal option is used when calling fineParameterEstimate
		BitSet fineMask = null;
		double[] maxSignal = null;
		// A pixel is kept when its largest echo modulus is at least noiseThreshold. maxSignal
		// starts at 0, so a threshold of 0 keeps every pixel.
		if (this.maskLowSignal)
		{
			maxSignal = new double[pixelCount];
			for (int pixel = 0; pixel < pixelCount; pixel++)
			{
				for (int echo = 0; echo < this.nEchoes; echo++)
				{
					if (samples[echo][pixel].getMod() > maxSignal[pixel])
						maxSignal[pixel] = samples[echo][pixel].getMod();
				}
			}
			fineMask = new BitSet(pixelCount);
			for (int pixel = 0; pixel < pixelCount; pixel++)
			{
				if (maxSignal[pixel] >= noiseThreshold)
					fineMask.set(pixel);
			}
		}
		
		this.worker.checkCancelled("Fine fit ...", Integer.valueOf(startProgress + 3));
		// coarseField and coarseCosts become the fine fit's starting arrays. fineMask is null
		// unless maskLowSignal is set.
		final float[][] fitData = fineParameterEstimate(this.fieldGrid, samples, coarseField, coarseCosts, fineMask, this.worker);
		
		// Rows 0, 1 and 4 are taken as water, fat and T2*, which relies on the order of
		// getResultNames().
		final float[] water = fitData[0];
		final float[] fat = fitData[1];
		final float[] t2Star = fitData[4];
		
		if (this.estimateMagnitude)
		{
			if (this.verbose)
				System.out.print("QFat: magnitude estimation ... ");
			if (this.worker.ui != null)
				this.worker.ui.showStatus("magnitude estimation ...");
			this.worker.checkCancelled("Magnitude fitting ...", Integer.valueOf(startProgress + 4));
			// echoTimes here is the field copied in the constructor.
			final MagnitudeFitter magnitudeFitter = new MagnitudeFitter(this.larmorFrequency, echoTimes, this.fatModel);
			final float[][] magnitudeParameterMaps = magnitudeFitter.estimateMagnitudes(samples, water, fat, t2Star, this.worker);
			
			// Rows 0, 1 and 2 are replaced by the magnitude fit's water, fat and fat fraction. All
			// other rows, including T2* in row 4, keep the fine-fit values.
			fitData[0] = magnitudeParameterMaps[0];
			fitData[1] = magnitudeParameterMaps[1];
			fitData[2] = magnitudeParameterMaps[2];
			
			if (this.verbose)
				System.out.println(" done. ");
		}
		
		return fitData;
	}
	
	/**
	 * Scans the coarse field grid for each pixel, using several threads.
	 *
	 * @param fatWater      the fitter that scans the coarse field grid.
	 * @param pixels        the pixel samples.
	 * @param costsOut      per-pixel arrays passed to the fitter's coarse grid scan.
	 * @param mask          pixels not set in the BitSet are not processed. May be null.
	 * @param worker        to communicate progress, show messages or check for cancellation.
	 * @return for each pixel, the coarse grid scores scaled to a maximum of 1000, or null for pixels not processed.
	 * @throws CancelledException if the worker was cancelled.
	 */
	float[][] coarseFieldEstimate(final VarProFatWaterFitter fatWater,
	                              final DoubleComplex[][] pixels,
	                              final float[][] costsOut,
	                              final BitSet mask,
	                              final QFatWorker worker)
	throws CancelledException
	{
		final int pixelCount = pixels[0].length;
		final float[][] coarseFitsOut = new float[pixelCount][];
		final int coreCount = Runtime.getRuntime().availableProcessors();
		
		// Pixels are split into one contiguous chunk per core, and the last chunk takes the
		// remainder. For example, 1,003 pixels on 8 cores gives chunks of 125, with the last
		// covering 875 to 1,003. The 100-pixel minimum can leave later threads an empty range:
		// with 500 pixels on 8 cores, threads 5 to 7 do nothing.
		int chunkPixelCount = pixelCount / coreCount;
		if (chunkPixelCount < 100)
			chunkPixelCount = 100; // don't split the data into very small chunks
		
		if (this.verbose)
			System.out.print("QFat: coarse field estimation ");
		if (worker.ui != null)
			worker.ui.showStatus("coarse field estimation ...");
		
		ExecutorService exService = Executors.newFixedThreadPool(coreCount);
		for (int coreIndex = 0; coreIndex < coreCount; coreIndex++)
		{
			int threadStartIndex = coreIndex * chunkPixelCount;
			int threadEndIndex = coreIndex == coreCount - 1 ? pixelCount : Math.min(threadStartIndex + chunkPixelCount, pixelCount);
			// Only the middle thread reports progress, so dots and status messages come from a
			// single thread.
			boolean showProgress = coreIndex == coreCount / 2;
			Thread coreThread = new CoarseFitThread(this, threadEndIndex, threadStartIndex, showProgress, worker, pixels, mask,
					coarseFitsOut, fatWater, costsOut);
			coreThread.setUncaughtExceptionHandler(ErrorConsole.INSTANCE);
			exService.submit(coreThread);
		}
		exService.shutdown();
		try
		{
			// Threads write disjoint index ranges of coarseFitsOut, so no locking is used.
			exService.awaitTermination(24, TimeUnit.HOURS);
		}
		catch (InterruptedException e)
		{
			// An interrupt during the wait is reported as cancellation.
			throw new CancelledException("interrupted");
		}
		
		// scale each pixel's scores to a maximum of 1000
		float xMax;
		for (int pixelIndex = 0; pixelIndex < pixelCount; pixelIndex++)
		{
			// Null rows are pixels a thread skipped, and they stay null.
			if (coarseFitsOut[pixelIndex] == null)
				continue;
			xMax = 0;
			for (int verticalIndex = 0; verticalIndex < coarseFitsOut[pixelIndex].length; verticalIndex++)
			{
				if (coarseFitsOut[pixelIndex][verticalIndex] > xMax)
					xMax = coarseFitsOut[pixelIndex][verticalIndex];
			}
			// Rows with no positive score are left unscaled, which also avoids dividing by zero.
			// For example, a row whose maximum is 0.25 turns a score of 0.1 into 400.
			if (xMax > 0)
			{
				for (int verticalIndex = 0; verticalIndex < coarseFitsOut[pixelIndex].length; verticalIndex++)
				{
					coarseFitsOut[pixelIndex][verticalIndex] /= xMax;
					coarseFitsOut[pixelIndex][verticalIndex] *= 1000.0f;
				}
			}
		}
		
		if (this.verbose)
			System.out.println(" done.");
		return coarseFitsOut;
	}
	
	/**
	 * Fine parameter estimation, using several threads.
	 *
	 * @param fatWater    the fitter for the fat-water model.
	 * @param echoes      samples[echo_index][pixel_index].
	 * @param coarseField coarse field values for each pixel.
	 * @param coarseMask  coarse cost values for each pixel.
	 * @param fineMask    pixels not set in the BitSet are not processed. May be null.
	 * @param worker      to communicate progress, show messages or check for cancellation.
	 * @return the fitted parameter maps, one for each result name of the fitter.
	 * @throws CancelledException if the worker was cancelled.
	 */
	float[][] fineParameterEstimate(final VarProFatWaterFitter fatWater,
	                                final DoubleComplex[][] echoes,
	                                final float[] coarseField,
	                                final float[] coarseMask,
	                                final BitSet fineMask,
	                                final QFatWorker worker)
	throws CancelledException
	{
		final int pixelCount = echoes[0].length;
		final int resultVectorLength = VarProFatWaterFitter.getResultNames().length;
		final float[][] fitData = new float[resultVectorLength][pixelCount];
		
		final int coreCount = Runtime.getRuntime().availableProcessors();
		
		// Same chunking as coarseFieldEstimate, including the 100-pixel minimum and the remainder
		// going to the last thread.
		int chunkSize = pixelCount / coreCount;
		if (chunkSize < 100)
			chunkSize = 100; // don't split the data into very small chunks
		
		final ExecutorService exService = Executors.newFixedThreadPool(coreCount);
		if (this.verbose)
			System.out.print("QFat: fine parameter estimation ");
		if (worker.ui != null)
			worker.ui.showStatus("fine parameter estimation ...");
		
		for (int threadOffset = 0; threadOffset < coreCount; threadOffset++)
		{
			final int threadStartIndex = threadOffset * chunkSize;
			final int threadEndIndex = threadOffset == coreCount - 1 ? pixelCount : Math.min(threadStartIndex + chunkSize, pixelCount);
			// Only the middle thread reports progress.
			final boolean showProgress = threadOffset == coreCount / 2;
			
			// Each thread writes only its own pixel range of fitData.
			Thread coreThread = new FineFitThread(this, threadEndIndex, threadStartIndex, showProgress, worker, fineMask,
					echoes, fatWater, coarseField, coarseMask, resultVectorLength, fitData);
			coreThread.setUncaughtExceptionHandler(ErrorConsole.INSTANCE);
			exService.submit(coreThread);
		}
		exService.shutdown();
		
		try
		{
			exService.awaitTermination(24, TimeUnit.HOURS);
		}
		catch (InterruptedException e)
		{
			throw new CancelledException("interrupted");
		}
		if (this.verbose)
			System.out.println(" done.");
		
		return fitData;
	}
}
