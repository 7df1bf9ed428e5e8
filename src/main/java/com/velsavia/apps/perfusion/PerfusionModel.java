package com.velsavia.apps.perfusion;

import com.velsavia.apps.mask.MaskBitSet;
import com.velsavia.dynamic.AutoCorrelationEstimate;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.WritableImage;
import com.velsavia.license.License;
import com.velsavia.math.MatrixUtils;
import com.velsavia.math.NotConvergedException;
import com.velsavia.math.NotFittedException;
import com.velsavia.math.NumericalPreferences;
import com.velsavia.math.TrapezoidIntegrator;
import com.velsavia.multisliceimage.Analyze.ANZPixFormat;
import com.velsavia.multisliceimage.Analyze.Analyze75Image;
import com.velsavia.platform.ExitStatus;
import com.velsavia.platform.Platform;
import com.velsavia.util.CancelledException;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.MonitorWorker;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

/**
 * Class that applies the Ostergaard perfusion model.
 * Deconvolution is performed by singular value decomposition.
 */
class PerfusionModel extends AbstractDynamicContrastModel
{
   /**
    * Brain tissue density, applied when scaling the first model parameter.
    */
   private static final float TISSUE_DENSITY = 1.04f;

   /**
    * Threshold amplitude of singular values, as percentage of the largest value.
    */
	private final float svdThreshold;

	/**
	 * The SVD threshold must lie strictly between 0 and 100 percent; both 0 and 100 are rejected.
	 * For example, 0.1 keeps only singular values whose magnitude is at least 0.1% of the largest.
	 */
	PerfusionModel(float svdThreshold)
			throws InvalidArgumentException
	{
		// Output names and units are given in this order (CBF, CBV, MTT, TTP), and the values in
		// each PerfusionResult follow the same order.
		super("Perfusion",
				"Ostergaard model",
				new String[] {"CBF", "CBV", "MTT", "TTP"},
				new String[] {"ml/100g/min", "%", "s", "s"});
		if (svdThreshold <= 0.0f)
			throw new InvalidArgumentException("invalid SVD percentage threshold: must be greater than 0");
		if (svdThreshold >= 100.0f)
			throw new InvalidArgumentException("invalid SVD percentage threshold: must be less than 100%");
		this.svdThreshold = svdThreshold;
	}

	/**
	 * The discrete convolution matrix of the AIF, or null if it has not been computed yet.
	 */
   private float[][] convolutionMatrix = null;

	/**
	 * Left singular vectors of the SVD decomposition of the AIF matrix.
	 */
	private float[][] leftSingularVectors = null;

	/**
	 * Singular values of the SVD decomposition of the AIF matrix.
	 */
	private float[] singularValues = null;

	/**
	 * Array of right singular vectors of SVD decomposition of convolution matrix.
	 */
	private float[][] rightSingularVectors = null;

   /**
    * The AIF integral from 0 up to the last time point.
    */
	private double aifIntegral;

	/**
	 * The decomposition of the AIF convolution matrix is built on the first call and then reused
	 * by every later call on this instance. The matrix size and the AIF integral are therefore
	 * fixed by the number of time points on that first call.
	 */
	@Override
	public PerfusionResult fit(float[] sample,
	                           int baseLineEndIndex,
	                           int peakIndex,
	                           int contrastEndIndex,
	                           AutoCorrelationEstimate acEst,
	                           MonitorWorker worker)
			throws NotFittedException, CancelledException
	{
		// The sample needs at least one point, because sample[0] is read unconditionally when
		// finding the peak.
		int nTimePoints = sample.length;

		/* limit the samples to the number of input function samples
		 */
		if (nTimePoints > inputFunctionSamples)
		{
			// Time points beyond the sampled input function cannot be deconvolved, so the curve is
			// cut to that length.
			nTimePoints = inputFunctionSamples;
			// A shortened copy is used, so the caller's array is never modified.
			sample = Arrays.copyOf(sample, nTimePoints);
		}

		float dt = this.getDt();

		// allocate arrays and prepare svd of convolution matrix if it hasn't already been done

		synchronized(this)
		{
			// the convolution matrix not being null means that the decomposition is complete

			if (this.convolutionMatrix == null)
			{
				// get the input function

				double[] aif = inputFunction.sample(dt);
				// The integral covers the same nTimePoints as the matrix, so the CBF ratio below
				// compares curves over equal spans.
				this.aifIntegral = inputFunction.integrateTo(dt, nTimePoints);

	         // allocate the arrays needed for the svd

		      this.convolutionMatrix = new float[nTimePoints][nTimePoints];
		      // Left, right and singular-value arrays all match the square matrix size, which
		      // decomposeAifMatrix checks.
		      this.leftSingularVectors = new float[nTimePoints][nTimePoints];
		      this.singularValues = new float[nTimePoints];
		      this.rightSingularVectors = new float[nTimePoints][nTimePoints];

		      // abort the fit, if required by the user

		      if (worker != null && worker.isCancelled())
		      {
		         this.convolutionMatrix = null;
		         throw new CancelledException();
		      }

		      // perform the singular value decomposition

				try
				{
					// On return the singular values below the threshold are already zeroed, so the
					// solution in the loops below is truncated without any further test.
					decomposeAifMatrix(aif,
							nTimePoints,
							this.svdThreshold,
							this.convolutionMatrix,
							this.leftSingularVectors,
							this.singularValues,
							this.rightSingularVectors);
				}
				catch (InvalidArgumentException e)
				{
					// A convergence failure surfaces to the caller as a failed fit rather than an
					// argument error.
					this.convolutionMatrix = null;
					throw new NotFittedException("singular-value decomposition failed: " + e.getMessage());
				}
			} // if (convolutionMatrix == null)
		} // synchronized

		/* Limit the number of time points to the size of the decomposition.
		 */
		if (nTimePoints > this.leftSingularVectors.length)
		   nTimePoints = this.leftSingularVectors.length;

		// Get the time to peak

		int peakImageNumber = 0;
		// Only a strictly larger value moves the peak, so ties keep the earliest time point.
		float peakSignal = sample[0];
		for (int i = 1; i < nTimePoints; ++i)
			if (sample[i] > peakSignal)
			{
				peakSignal = sample[i];
				peakImageNumber = i;
			}
		// Time is measured from the first sample. For example, a peak at index 25 with dt 0.2 s
		// gives a TTP of 5.0 s.
		float ttp = (float)peakImageNumber * dt;

		// Form the dot products between u and C
		
		float[] w = new float[nTimePoints];
		// w[i] = (column i of the left vectors · sample) / s[i]. A zeroed singular value leaves
		// w[i] at 0, which drops that component from the solution; this is the regularisation.
		for (int i = 0; i < nTimePoints; ++i)
		{
			float dotProduct = 0.0f;
			if (this.singularValues[i] != 0.0)
			{
				for (int j = 0; j < nTimePoints; ++j)
					dotProduct += this.leftSingularVectors[j][i] * sample[j];
				dotProduct /= this.singularValues[i];
			}
			w[i] = dotProduct;
		}

		// abort the fit, if required by the user
		
		if (worker != null && worker.isCancelled())
			throw new CancelledException();

		/* compute the residue function.
		 */
		float[] residue = new float[nTimePoints];
		// The residue function is V·w, which is the pseudo-inverse solution of
		// convolutionMatrix·residue = sample.
		for (int i = 0; i < nTimePoints; ++i)
		{
			float sum = 0.0f;
			for (int j = 0; j < nTimePoints; ++j)
				sum += this.rightSingularVectors[i][j] * w[j];
			residue[i] = sum;
		}

		/* ratio of the tissue curve integral to the AIF integral
		 */
		float cbf = (float)TrapezoidIntegrator.integrate(sample, dt);
		// aifIntegral is a double, so a zero integral yields infinity or NaN rather than an
		// exception.
		cbf /= this.aifIntegral;

		/* calculate MTT, as the first moment of the residue func
		 */
		float m = 0.0f; // m0
		float h0 = residue[0];
		for (int i = 1; i < nTimePoints; ++i)
		{
			// This accumulates the drop in the residue over each interval, weighted by the
			// interval midpoint in samples. For example, residue 1, 0.5, 0 gives m = 0.5·0.5 +
			// 0.5·1.5 = 1.0.
			m += (residue[i - 1] - residue[i]) * (i - 0.5f);

			// look for the highest point in the signal, while we are looping
			if (residue[i] > h0)
				h0 = residue[i];
		}
		float mtt;
		// The moment is normalised by the residue maximum and converted to seconds. The example
		// above with h0 = 1 and dt 0.2 s gives 0.2 s. A non-positive maximum sets the value to 0
		// instead of dividing by it.
		if (h0 > 0.0f)
			mtt = m * (dt / h0);
		else
			mtt = 0.0f;

		float[] residualSignal = new float[nTimePoints];

		// Negative values are treated as a failed fit. The preference chooses between NaN and zero
		// outputs, and the fitted curve is filled to match (a new float array is already all
		// zero).
		if ((cbf < 0.0f) || (mtt < 0.0f))
		{
			if (NumericalPreferences.isNanOnFitFailure())
			{
				Arrays.fill(residualSignal, Float.NaN);
				return new PerfusionResult(this,
				                           Float.NaN,
				                           Float.NaN,
				                           Float.NaN,
				                           Float.NaN,
				                           Float.NaN,
				                           residualSignal);
			}
			else
				return new PerfusionResult(this,
				                           0.0f,
				                           0.0f,
				                           0.0f,
				                           0.0f,
				                           0.0f,
				                           residualSignal);
		}

		float cbv = 0.0f;
		// When MTT is zero the ratio is left at 0 instead of dividing by zero.
		if (mtt != 0.0f)
			cbv = cbf / mtt;

		// compute the fitted signal
		// and accumulate the sum of (fitted - observed)^2
		float sumsq = 0.0f;
		// Re-convolving the residue with the unmodified convolution matrix gives the fitted curve.
		// The RMSE is taken over the same nTimePoints.
		for (int i = 0; i < nTimePoints; ++i)
		{
			residualSignal[i] = 0.0f;
			for (int j = 0; j < nTimePoints; ++j)
				residualSignal[i] += convolutionMatrix[i][j] * residue[j];
			final float diff = residualSignal[i] - sample[i];
			sumsq += (diff * diff);
		}
		final float mse = sumsq / (float)nTimePoints;

		// abort the fit, if required by the user
		
		if (worker != null && worker.isCancelled())
			throw new CancelledException();

		// The first value is scaled by 100 × 60 × 1.04 = 6240.
		return new PerfusionResult(this,
		                           (cbv * 100.0f * 60.0f * TISSUE_DENSITY),            // CBF, ml/100g/min
		                           cbf * 100.0f,                                        // CBV, %
		                           mtt,                                                 // MTT, sec
		                           ttp,                                                 // TTP, sec
		                           (float)Math.sqrt(mse),                               // RMSE
		                           residualSignal);
	} // fit()

	@Override // from AbstractDynamicContrastModel
	public boolean getCorrectAutoCorrelation()
	{
		// This model does not ask the base class to correct for autocorrelation.
		return false;
	}

	/**
	 * Performs singular-value decomposition on a matrix representing a discrete convolution integral of an
	 * arterial input function.  The u, w and v matrices can then be used to obtain a solution for the
	 * impulse response function, by applying a threshold on the values in w.
	 *
	 * @param aif           The arterial input function, sampled at 0, δt, 2δt, 3δt, etc.
	 * @param nTimePoints   The number of time points over which the discrete convolution integral is
	 *                      to be performed.
	 * @param svdThreshold  The threshold amplitude of singular values, as a percentage of the
	 *                      largest value in w.
	 * @param a             Array of dimension [nTimePoints][nTimePoints], to contain the discrete
	 *                      convolution matrix.
	 * @param u             Array of dimension [nTimePoints][nTimePoints], to contain the left singular
	 *                      vectors.
	 * @param w             Array of dimension nTimePoints, to contain the singular values.
	 * @param v             Array of dimension [nTimePoints][nTimePoints], to contain the right singular
	 *                      vectors.
	 * @throws InvalidArgumentException if the singular value decomposition fails.
	 * @throws InternalError if the array dimensions do not agree.
	 */
	private static void decomposeAifMatrix(final double[] aif,
	                                       final int nTimePoints,
	                                       final float svdThreshold,
	                                       final float[][] a,
	                                       final float[][] u,
	                                       final float[] w,
	                                       final float[][] v)
			throws InvalidArgumentException
	{
		// These arrays are allocated by the caller at matching sizes, so a mismatch is a
		// programming error and is reported as InternalError. With nTimePoints 0, the a[0] access
		// throws ArrayIndexOutOfBoundsException.
		if (a.length != nTimePoints)
			throw new InternalError("mismatch between number of time points in AIF and a array length");
		if (a[0].length != nTimePoints)
			throw new InternalError("mismatch between number of time points in AIF and a[0] array length");
		if (u.length != nTimePoints)
			throw new InternalError("mismatch between number of time points in AIF and u array length");
		if (u[0].length != nTimePoints)
			throw new InternalError("mismatch between number of time points in AIF and u[0] array length");
		if (w.length != nTimePoints)
			throw new InternalError("mismatch between number of time points in AIF and w array length");
		if (v.length != nTimePoints)
			throw new InternalError("mismatch between number of time points in AIF and v array length");
		if (v[0].length != nTimePoints)
			throw new InternalError("mismatch between number of time points in AIF and v[0] array length");

      // build the lower triangle of the convolution matrix with 1-4-1 weighting of neighbouring AIF samples
      for (int m = 0; m < nTimePoints; ++m)
      {
         // Only the lower triangle (l <= m) is filled because the convolution is causal; the upper
         // triangle stays zero from allocation. Each element depends only on the lag m - l.
         for (int l = 0; l <= m; ++l) // l <= m
         {
            if (m - l - 1 >= 0)
               a[m][l] = (float)aif[m - l - 1];
            // The += steps rely on a being freshly zeroed whenever the line above does not assign.
            a[m][l] += 4.0 * aif[m - l];
            if (m - l + 1 < nTimePoints)
               a[m][l] += aif[m - l + 1];
            // The weights 1 + 4 + 1 sum to 6. For example, AIF samples 0, 6, 12, 18 at lag 2 give
            // (6 + 48 + 18) / 6 = 12.
            a[m][l] /= 6.0f;
         } // for (l)
      } // for (m)

      // Now transfer all the elements of the convolution matrix to the array for decomposition
      for (int i = 0; i < nTimePoints; ++i)
         for (int j = 0; j <= i; ++j)
            u[i][j] = a[i][j];

      // do the singular-value decomposition
		try { MatrixUtils.svdDecompose(u, w, v); }
		catch (NotConvergedException e)
		{
			   // u, rather than a, receives the decomposition, so a keeps the original matrix for
			   // the fitted curve in fit().
			   throw new InvalidArgumentException("singular value decomposition of AIF failed: " + e.getMessage());
		}
		// get the absolute value of the largest singular value
		float max = Float.NEGATIVE_INFINITY; // max singular value
		// Magnitudes are compared, so the threshold applies regardless of sign.
		for (int i = 0; i < nTimePoints; ++i)
			if (StrictMath.abs(w[i]) > max)
				max = StrictMath.abs(w[i]);
      // The percentage becomes an absolute cut-off. For example, a maximum of 50 with a 0.1%
      // threshold gives 0.05. Values exactly at the cut-off are kept.
      max = max * svdThreshold / 100.0f;

		/* Set any singular values below the threshold to zero.
		 */
		for (int i = 0; i < nTimePoints; ++i)
			if (StrictMath.abs(w[i]) < max)
				w[i] = 0.0f;
	} // decomposeAifMatrix()

	/**
	 * Tests the model with synthetic data.  This uses a PerfusionWorker to perform the fits, in order to also test that part of the code.
	 *
	 * @param args no arguments are required.
	 */
	public static void main(String[] args)
	{
		// No licence is passed; this initialises the output file permissions used further down.
		Platform.registerProgram("PerfusionModel", (License)null);

		// Set up test parameters
		final float svdThreshold = 0.1f;   // SVD singular value threshold in percent
		// 500 points at 0.2 s span 100 s.
		final int nTimePoints = 500;
		final int nSlices = 0;
		final int contrastArrivalImage = 10;
		final float timeBetweenImages = 0.2f;   // secs
		// (500 - 10 - 1) × 0.2 = 97.8 s.
		final Float contrastAdministrationTime = (float)(nTimePoints-contrastArrivalImage-1) * timeBetweenImages;
		// The synthetic AIF stays zero for the first 3 s.
		final float delay = 3.0f;           // seconds
		final float te = 40.0f;             // ms
		final float tr = 100.0f;            // ms
		final float relaxivity = 100.0f;    // Hz mM-1
		final float pc = 0.0f;              // app patient haematocrit
		final float t10 = 0.0f;             // app relaxation time, sec
		// The printed expected values are CBF ≈ 38.46 ml/100g/min and CBV = 0.006410257 × 8 ≈
		// 5.13%.
		final float cbf = 0.006410257f;     // sec-1
		final float mtt = 8.0f;             // sec
		final float cbv = cbf * mtt;        // dimensionless

		System.out.println("CBV=" + (cbv * 100.0f) + "%");
		System.out.println("MTT=" + mtt + " s");
		System.out.println("CBF=" + (cbf * 100.0f * 60.0f) + " mls blood / 100g tissue / minute");

		// filenames etc.
		final String outputBaseName = "testPerfusionMath";
		final String aifOutputFile = outputBaseName + ".aif";
		final boolean contiguousInputFiles = true;

		/* make a test image
		 */

		// set the baseline image signals
		final float so = 1000.0f;
		WritableImage[] writableImage = null;
		try
		{
			writableImage = new WritableImage[1];
			writableImage[0] = new Analyze75Image((short)2, (short)2, (short)(nTimePoints), (short)1, ANZPixFormat.FLOAT);
			writableImage[0].setPixelSpacing(new Float[] {1.01f, 1.01f, 1.01f});
		} // try
		catch (IOException ex)
		{
			System.err.println("ERROR: " + ex.getMessage() + ".");
			ex.printStackTrace();
			System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
		}

		/* write the AIF, and tissue residue function, and the concentrations
		 */
		float[] ca = new float[nTimePoints];   // aif arterial concentration
		float[] h = new float[nTimePoints];   // tissue residue
		File aifFile = new File(aifOutputFile);
		final File tissueFile = new File(outputBaseName + "Response");
		try (final PrintStream aifPS = new PrintStream(new FileOutputStream(aifFile));
				 PrintStream responsePS = new PrintStream(new FileOutputStream(tissueFile)))
		{

			// set the file permissions
			try
			{
			 // Permission failures are ignored. For example, a file system without POSIX
			 // attributes throws UnsupportedOperationException.
			 Files.setPosixFilePermissions(aifFile.toPath(), Platform.DEFAULT_FILE_PERMISSIONS);
			}
			catch (Exception ex)
			{
			 // fail silently
			}
			try
			{
			 Files.setPosixFilePermissions(tissueFile.toPath(), Platform.DEFAULT_FILE_PERMISSIONS);
			}
			catch (Exception ex)
			{
			 // fail silently
			}

			/* write out the AIF and create the synthetic image
			 */

			for (int nImage = 0; nImage < nTimePoints; ++nImage)
			{
				// arterial concentration
				final float t = (float)nImage * timeBetweenImages;
				// The AIF is zero before the delay and (t - delay)³·exp(-t/1.5) afterwards. The
				// tissue residue is exp(-t/MTT).
				if (t < delay)
					ca[nImage] = 0.0f;
				else
					ca[nImage] = (float)(StrictMath.pow(t - delay, 3.0) * StrictMath.exp(-t / 1.5));

				// the tissue response function
				h[nImage] = (float)(StrictMath.exp(-t / mtt));

				// do the convolution
				float ct = 0.0f;
				// This is a rectangle-rule convolution, ct(tₙ) = CBF · Σ ca[k]·h[n-k]·Δt, summed
				// up to the current image only.
				for (int nKer = 0; nKer <= nImage; ++nKer)
					ct += (cbf * ca[nKer] * h[nImage - nKer] * timeBetweenImages);

				// Each line holds "time value". The AIF file is the one named to the worker below.
				aifPS.println(t + " " + ca[nImage]);
				responsePS.println(t + " " + ct);

				/* calculate the signal intensity
				has units:
					(arbitrary * Hz mM-1 sec) / (Hz mM-1) = arbitrary units
				 */
				final float signalValue = so * (float)StrictMath.exp(-te * (ct * relaxivity) / 1000.0f);
				// The signal decays with T2* weighting, and TE is converted from ms to s by the
				// /1000. All four pixels are identical, so every voxel should give the same
				// perfusion values.
				final float[] sliceData = {signalValue, signalValue, signalValue, signalValue};
				{
					writableImage[0].putSlice(sliceData, nImage);
				} // try
			} // for (nImage)
			
		} // try
		catch (FileNotFoundException ex)
		{
			System.err.println("ERROR: " + ex.getMessage() + ".");
			ex.printStackTrace();
			System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
		}
		
		/* write the image
		 */
		try
		{
			writableImage[0].write(outputBaseName);
		}
		catch (InvalidImageException ex)
		{
			System.err.println("ERROR: " + ex.getMessage() + ".");
			ex.printStackTrace();
			System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
		}
		catch (IOException ex)
		{
			System.err.println("ERROR: " + ex.getMessage() + ".");
			ex.printStackTrace();
			System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
		}

		/* Make a PerfusionWorker object that we can use for testing the fit
		 */
		try
		{
			try
			{
				// The 0.1% threshold reaches PerfusionModel through this worker's constructor.
				PerfusionWorker worker = new PerfusionWorker(
      				writableImage,
      				outputBaseName,
      				contiguousInputFiles,
      				nTimePoints,
      				nSlices,
      				timeBetweenImages,
      				delay,
      				contrastAdministrationTime,
      				SequenceType.T2,
      				te,
      				tr,
      				relaxivity,
      				pc,
      				t10,
      				(Double)null, 
      				0,
      				(String)null,
      				aifOutputFile,
      				0,
      				0,
      				false,
      				svdThreshold,
      				false,
      				(Float)null,
      				(MaskBitSet)null,
					(File)null,
      				false,
      				0.0f,
      				false,
      				false);
				worker.execute();
				try
				{
					// get() blocks until the worker finishes. Any status other than NORMAL exits
					// with the unit-test failure code.
					final ExitStatus status = worker.get();
					switch (status)
					{
						case NORMAL:
							break;

						case CANCELLED_BY_USER:
							System.err.println("ERROR: cancelled.");
							System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
							break;

						default:
							System.err.println("ERROR: " + worker.errorMessage);
							System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
							break;
					}
				} // try
				catch (InterruptedException ex)
				{
					// An interruption or a cancellation only prints a message; execution then
					// continues through the finally block to the normal exit.
					System.err.println("Interrupted");
				}
				catch (CancellationException ex)
				{
					System.err.println("Cancelled");
				}
				catch (ExecutionException ex)
				{
					System.err.println("ERROR: " + ex.getMessage());
					ex.printStackTrace();
					System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
				}
			}
			catch (InvalidArgumentException ex)
			{
				System.err.println("ERROR: " + ex.getMessage());
				ex.printStackTrace();
				System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
			}
		}
		finally
		{
			try
			{
				// Close failures are ignored. Earlier failures have already exited, so
				// writableImage[0] is set here.
				writableImage[0].close();
			}
			catch (InvalidImageException ex)
			{
			}
			catch (IOException ex)
			{
			}
		} // finally

		// The exit is explicit, so the process ends with this status and the unit-test status
		// codes used above stay distinct.
		System.exit(ExitStatus.NORMAL.getStatus());
	} // main

} // class PerfusionModel
