package com.velsavia.apps.cest;

import com.velsavia.expression.Expression;
import com.velsavia.expression.ExpressionException;
import com.velsavia.expression.ExpressionParser;
import com.velsavia.expression.NamedVariable;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.ReadableImage;
import com.velsavia.math.Marquardt;
import com.velsavia.math.NotConvergedException;
import com.velsavia.math.ParameterBounds;
import com.velsavia.platform.ExitStatus;
import com.velsavia.util.BitSet;
import com.velsavia.util.CancelledException;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.MonitorWorker;

import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * A class to fit a Lorentzian equation to Z-spectra for each voxel of CEST image data.
 */

class CestFitter
{
	/** The name of the frequency variable in the model. */
	static final String FREQ_NAME = "f";

	/** Prefix used to name the lorentzian centre frequencies. */
	private static final String CENTRE_PREFIX = "f0";

	/** Prefix used to name the lorentzian amplitudes. */
	private static final String AMPLITUDE_PREFIX = "a";

	/** Prefix used to name the lorentzian FWHMs. */
	private static final String FWHM_PREFIX = "fwhm";

	/** Name used to identify the free water amplitude. */
	private static final String WATER_AMPLITUDE = AMPLITUDE_PREFIX + "Water";

	/** Name used to identify the free water line width. */
	private static final String WATER_FWHM = FWHM_PREFIX + "Water";

	/** Name used to identify the MT amplitude. */
	private static final String MT_AMPLITUDE = AMPLITUDE_PREFIX + "MT";

	/** Name used to identify the MT line width. */
	private static final String MT_FWHM = FWHM_PREFIX + "MT";

	/** The maximum number of iterations used to fit the model. */
	private static final int MAX_ITERATIONS = 50;

	final int cols, rows, slices;
	final double[] offsets;
	final LorentzianSpec model;
	final float[] s0Pixels;
	final float[] b0Pixels;
	final BitSet mask;
	final String modelExpression;
	final MonitorWorker monitor;
	final boolean verbose;

	/**
	 * Constructor.
	 * @param cols		    Number of columns in each slice.
	 * @param rows		    Number of rows in each slice.
	 * @param slices	    Number of slices.
	 * @param offsets	    The frequency offsets from the free water frequency.
	 * @param model		    The lorentzian model used to fit the data.
	 * @param s0Image	    The S0 image (equal dimensions to the input images), null if not required.
	 * @param b0Image	    The B0 image (equal dimensions to the input images), null if not required.
	 * @param mask		    If not null, determines which voxels of the Z-spectra to fit.
	 * @param monitor	    If not null then a MonitorWorker to cancel the long computations.
	 * @param verbose	    Set true for verbose output.
	 * @throws InvalidArgumentException
	 *                       if the S0 image or B0 map dimensions differ from cols x rows x slices.
	 * @throws InvalidImageException
	 *                       if the pixel data of the S0 image or B0 map cannot be read.
	 */
	CestFitter(final int cols,
					final int rows,
					final int slices,
					final float[] offsets,
					final LorentzianSpec model,
					final ReadableImage s0Image,
					final ReadableImage b0Image,
					final BitSet mask,
					final MonitorWorker monitor,
					final boolean verbose)
		throws InvalidImageException, InvalidArgumentException
	{
		this.cols = cols;
		this.rows = rows;
		this.slices = slices;
		// The offsets are copied as doubles. Entry i is the frequency offset of point i in every
		// Z-spectrum.
		this.offsets = new double[offsets.length];
		double minOffset = Double.MAX_VALUE;
		double maxOffset = -Double.MAX_VALUE;
		for (int i = 0; i < offsets.length; i++)
		{
			this.offsets[i] = (double) offsets[i];
			if (this.offsets[i] < minOffset)
				minOffset = this.offsets[i];
			if (this.offsets[i] > maxOffset)
				maxOffset = this.offsets[i];
		}
		this.model = model;
		// The S0 image must match cols x rows x slices. It is closed in the finally block whether
		// or not the read succeeds.
		if (s0Image != null) try
		{
			if (s0Image.getNCols() != cols || s0Image.getNRows() != rows || s0Image.getNSlices() != slices)
				throw new InvalidArgumentException("input image and S0 image have different dimensions");
			this.s0Pixels = s0Image.getPresentationPixelDataType().getPixelsAsFloat(
							s0Image.getPix(true));
		}
		catch (InvalidImageException e)
		{
			// The exception is rethrown with the image named in the message, and the original is
			// kept as the cause.
			throw new InvalidImageException("could not read pixel data from S0 image: " + e.getMessage(), e);
		}
		finally
		{
			// A failure to close is ignored so that it cannot replace the outcome of the read.
			try
			{
				s0Image.close();
			}
			catch (final IOException e)
			{
			}
		}
		else
			this.s0Pixels = null;
		// The B0 map follows the same rules as S0: the dimensions must match and the image is
		// always closed.
		if (b0Image != null) try
		{
			if (b0Image.getNCols() != cols || b0Image.getNRows() != rows || b0Image.getNSlices() != slices)
				throw new InvalidArgumentException("input image and B0 map have different dimensions");
			this.b0Pixels = b0Image.getPresentationPixelDataType().getPixelsAsFloat(
							b0Image.getPix(true));
		}
		catch (InvalidImageException e)
		{
			throw new InvalidImageException("could not read pixel data from B0 map: " + e.getMessage(), e);
		}
		finally
		{
			try
			{
				b0Image.close();
			}
			catch (final IOException e)
			{
			}
		}
		else
			this.b0Pixels = null;
		this.mask = mask;
		this.monitor = monitor;
		this.verbose = verbose;

		// make the expression for the model
		StringBuilder s = new StringBuilder("1-lorentzian(f, 0, aWater, fwhmWater)-lorentzian(f, -1, aMT, fwhmMT)");
		// One extra Lorentzian is subtracted for each model entry. For a count of 2 this appends
		// -lorentzian(f, f00, a0, fwhm0)-lorentzian(f, f01, a1, fwhm1). Water is centred at 0 and
		// MT at -1.
		final int nLorentzians = model.getCount();
		for (int i = 0; i < nLorentzians; i++)
			s.append("-lorentzian(f, f0" + Integer.toString(i) + ", a" + Integer.toString(i) + ", fwhm" + Integer.toString(i) + ")");
		this.modelExpression = s.toString();

	} // constructor

	/**
	 * Fit the Lorentzian model to all voxels.
	 *
	 * @param zSpectra		the Z-spectra for all voxels
	 * @return the fit results, 1 float array of results for each Lorentzian in the model.
	 * @throws CancelledException
	 *                      if the fitting was cancelled by the user.
	 */
	float[][] fitAll(final float[][] zSpectra)
		throws CancelledException
	{
		// One result array per model Lorentzian, each holding one value per voxel across all
		// slices.
		final int nVoxels = this.cols * this.rows * this.slices;
		final float[][] results = new float[this.model.getCount()][nVoxels];

		// use one thread per available processor; each thread starts at its own index and steps by nCPUs
		final int nCPUs = Runtime.getRuntime().availableProcessors();
		final ExecutorService exec = Executors.newFixedThreadPool(nCPUs);
		final int voxelsPerThread = (int) Math.ceil((double) nVoxels / (double) nCPUs);
		final List<WaterFitThread> threads = new LinkedList<WaterFitThread>();
		try
		{
			// Thread i is given start index i and step nCPUs, so the threads interleave over the
			// voxels. With 4 CPUs and 10 voxels, thread 1 handles 1, 5 and 9. Because i is never
			// negative, stopAt always ends up as nVoxels.
			for (int i = 0; i < nCPUs; i++)
			{
				int stopAt = i + nVoxels;
				if (stopAt > nVoxels)
					stopAt = nVoxels;
				final WaterFitThread thread = new WaterFitThread(this,
								zSpectra,
								modelExpression,
								i,
								stopAt,
								nCPUs,
								s0Pixels,
								b0Pixels,
								results
				);
				threads.add(thread);
				exec.submit(thread);
			}
			// No more tasks are accepted after shutdown. The current thread then blocks for up to
			// 72 hours while the submitted fits run.
			exec.shutdown();
			exec.awaitTermination(72L, TimeUnit.HOURS);

			// check for an exception in any threads
			for (WaterFitThread thread : threads)
			{
				if (thread.cancellation != null)
					throw thread.cancellation;
			}
		}
		catch (final InterruptedException e)
		{
			// An interrupt of the waiting thread is reported to the caller as a cancellation.
			exec.shutdownNow();
			throw new CancelledException("fitting was interrupted because it was taking too long");
		}
		return results;
	} // fitAll()

	/**
	 * Fit the Lorentzian model to the Z-spectrum for a single voxel.
	 *
	 * @param zSpectrum		the Z-spectrum for the voxel
	 * @param s0			the S0 value for the voxel
	 * @param b0			the B0 value for the voxel
	 * @return the fit results.
	 * @throws CancelledException
	 *                      if the fitting was cancelled by the user.
	 */
	FitResult fitSpectrum(final float[] zSpectrum,
					final float s0,
					final float b0)
		throws CancelledException
	{
		// define the parameters we work with
		final List<NamedVariable> parameters = new LinkedList<NamedVariable>();
		final NamedVariable freq = new NamedVariable(FREQ_NAME, 1.0); // dummy value
		parameters.add(freq);
		final NamedVariable waterAmplitude = new NamedVariable(WATER_AMPLITUDE, 0.5);
		parameters.add(waterAmplitude);
		final NamedVariable waterFWHM = new NamedVariable(WATER_FWHM, 1.5);
		parameters.add(waterFWHM);
		final NamedVariable mtAmplitude = new NamedVariable(MT_AMPLITUDE, 0.1);
		parameters.add(mtAmplitude);
		final NamedVariable mtFWHM = new NamedVariable(MT_FWHM, 25.0);
		parameters.add(mtFWHM);
		final int nLorentzians = this.model.getCount();
		// Only the observers are varied by the fit. The centres f0i are never observers, so they
		// stay at the model's values. When line widths are fixed, fwhmi stay fixed too. For 3
		// Lorentzians this gives 7 fitted parameters, or 10 when widths are free.
		final NamedVariable[] observers;
		if (this.model.isFixLineWidths())
			observers = new NamedVariable[4 + nLorentzians];
		else
			observers = new NamedVariable[4 + 2 * nLorentzians];
		// epsilon and bounds are indexed in step with observers. Slots 0 to 3 are always water
		// amplitude, water FWHM, MT amplitude and MT FWHM.
		final float[] epsilon = new float[observers.length];
		observers[0] = waterAmplitude;
		observers[1] = waterFWHM;
		observers[2] = mtAmplitude;
		observers[3] = mtFWHM;
		epsilon[2] = 0.01f;
		epsilon[0] = 0.01f;
		epsilon[1] = 0.01f;
		epsilon[3] = 1.0f;
		final ParameterBounds[] bounds = new ParameterBounds[observers.length];
		bounds[0] = new ParameterBounds(0.0, 1.0);
		// The water FWHM has a lower bound of zero and no upper bound.
		bounds[1] = new ParameterBounds(0.0, (Double) null);
		bounds[2] = new ParameterBounds(0.0, 1.0);
		bounds[3] = new ParameterBounds(10.0, 100.0);
		// After the loop, nextIndex equals observers.length, so every slot has been filled.
		int nextIndex = 4; // the next index we use of the observers[], epsilon[] and bounds[] arrays
		for (int i = 0; i < nLorentzians; i++)
		{
			// These names must match the ones written into modelExpression in the constructor, or
			// the parse will fail.
			final NamedVariable freqVar = new NamedVariable(CENTRE_PREFIX + Integer.toString(i), this.model.getCentre(i));
			final NamedVariable amplitudeVar = new NamedVariable(AMPLITUDE_PREFIX + Integer.toString(i), this.model.getAmplitude(i));
			final NamedVariable widthVar = new NamedVariable(FWHM_PREFIX + Integer.toString(i), this.model.getWidth(i));
			parameters.add(freqVar);
			parameters.add(amplitudeVar);
			parameters.add(widthVar);
			observers[nextIndex] = amplitudeVar;
			bounds[nextIndex] = new ParameterBounds(0.0, 1.0);
			epsilon[nextIndex] = 0.001f;
			nextIndex++;
			if (!this.model.isFixLineWidths())
			{
				observers[nextIndex] = widthVar;
				bounds[nextIndex] = new ParameterBounds(0.0, 5.0);
				epsilon[nextIndex] = 0.01f;
				nextIndex++;
			}
		} // for ...

		// build the model from the parameters
		final ExpressionParser parser = new ExpressionParser();
		// The variables must be registered before parsing so that every name in the expression
		// resolves to these objects.
		parser.setVariables(parameters);
		try
		{
			final Expression expression = parser.parse(this.modelExpression);

			// standardise the inputs to the scale we want to fit
			final int nPoints = zSpectrum.length;
			final float[] input = new float[nPoints];
			final float[] form = new float[nPoints];
			for (int i = 0; i < nPoints; i++)
			{
				// Dividing by S0 puts the signal on the scale of the model's baseline of 1. An S0
				// of zero gives infinite or NaN values. Each offset is shifted by the voxel's B0:
				// an offset of 3.5 with a B0 of 0.2 is fitted at 3.3.
				input[i] = zSpectrum[i] / s0;
				form[i] = (float) (this.offsets[i] - (double) b0);
			}
			final float[] meas_errs = new float[nPoints];
			// Unit errors give every point equal weight in the fit.
			Arrays.fill(meas_errs, 1.0f);

			final Marquardt marquardt = new Marquardt(
							form,                  // x data
							input,                  // y data values
							meas_errs,        // standard deviations of y values
							epsilon,
							expression,
							observers,
							freq,
							1.0f                // initial value of lambda
			);
			marquardt.setObservers(bounds);

			try
			{
				// If the fit has not converged after MAX_ITERATIONS, the parameters are returned
				// with whatever values they hold at that point.
				marquardt.fit(MAX_ITERATIONS, this.monitor);
			}
			catch (NotConvergedException e)
			{
				// so what?
			}

			// The parameter list contains the same NamedVariable objects that were passed to
			// Marquardt as observers.
			return new FitResult(expression, parameters);
		}
		catch (ExpressionException e) // certainly shouldn't happen
		{
			// The expression is built internally, so a parse failure is treated as an internal
			// error.
			throw new InternalError(e.getMessage());
		}
	} // fitSpectrum()

	/**
	 * The args are ignored. The method reads ZSpectrum.txt from the working directory and keeps
	 * only lines with exactly two comma-separated numbers. Each pair is printed, then a final "&"
	 * line, and the JVM exits.
	 */
	public static void printSpectrum(String[] args)
	{
		String fileName = "ZSpectrum.txt";
		List<Double> freqList = new LinkedList<Double>();
		List<Double> signalList = new LinkedList<Double>();
		try (LineNumberReader reader = new LineNumberReader(new FileReader(fileName)))
		{
			String line = reader.readLine();
			while (line != null)
			{
				String[] parts = line.split(",");
				if (parts.length == 2)
				{
					// A field that is not a number throws NumberFormatException, which is not
					// caught here.
					freqList.add(Double.valueOf(parts[0]));
					signalList.add(Double.valueOf(parts[1]));
				}
				line = reader.readLine();
			}
		}
		catch (final IOException e)
		{
			System.err.println(CestFitter.class.getSimpleName() + ": " + e.getMessage());
			// A read failure exits with the unit-test failure status.
			System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
		}

		double[] freqArray = new double[freqList.size()];
		double[] signalArray = new double[freqList.size()];
		for (int i = 0; i < freqList.size(); i++)
		{
			freqArray[i] = freqList.get(i);
			signalArray[i] = signalList.get(i);
		}
		for (int i=0; i < freqArray.length; i++)
		{
			System.out.println(Double.toString(freqArray[i]) + " " + signalArray[i]);
		}
		System.out.println("&");
		System.exit(ExitStatus.NORMAL.getStatus());
	}

} // class CestFitter
