package com.velsavia.apps.perfusion;

import com.velsavia.dynamic.AutoCorrelationEstimate;
import com.velsavia.expression.Expression;
import com.velsavia.expression.NamedVariable;
import com.velsavia.math.Marquardt;
import com.velsavia.math.NotConvergedException;
import com.velsavia.math.NotFittedException;
import com.velsavia.math.NumericalPreferences;
import com.velsavia.platform.ExitStatus;
import com.velsavia.util.CancelledException;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.MonitorWorker;

import java.util.Arrays;

/**
 * The Fermi residue function model.
 */
public class FermiModel extends DCEMRIModel
{
	/**
	 * The maximum number of iterations for performing the fitting.
	 */
	protected static final int MAX_ITERATIONS = 10000;

	/**
	 * The units into which the Fp parameter is returned.
	 */
	public static final String UNITS = "ml/min/ml";

	/**
	 * The scaling of the starting value of the flow parameter.
	 */
	protected static final float FP_SCALE = 1.0f / 60.0f;

	/**
	 * The scaling of the starting value of the decay parameter.
	 */
	protected static final float A_SCALE = 0.1f;

	/**
	 * The scaling of the starting value of the shape factor.
	 */
	protected static final float B_SCALE = 1.0f;

	/**
	 * Option specifier.
	 */
	private static final String OPTION_SPECIFIER = "f";

	/**
	 * Constructor for New-instance use.
	 */
	public FermiModel()
	{
		super( "Fermi",
			   "Fermi residue function model",
			   new String[] { "Fp"},
			   new String[] { UNITS } );

	} // FermiModel constructor.

	/**
	 * New-instance method to create/get a new default FermiModel.
	 *
	 * @return a new default FermiModel.
	 */
	public static FermiModel newInstance()
	{
		return new FermiModel();

	} // newInstance()


	/**
	 * Gets the option specifier for the model.
	 *
	 * @return the option specifier for the model.
	 */
	@Override
	public String getOptionSpecifier()
	{
		return OPTION_SPECIFIER;

	} // getOptionSpecifier()

	/**
	 * Fits the model to the curve of data.
	 * It uses a Marquardt fit.
	 *
	 * @param tissueCurve   the tissue concentration curve to be fitted to the model.
	 * @param startIndex    ignored here.
	 * @param endIndex      ignored here.
	 * @param recircDelay   ignored here.
	 * @param est           the auto-correlation estimate (ignored here).
	 * @param statusMonitor will be monitored frequently for progress - if null, not used.
	 * @return a FermiResult which comprises the fitted flow parameter (ml/min/ml),
	 * the rms error (a.u.) and the fitted curve.
	 * @throws CancelledException if the calculations were cancelled.
	 */
	@Override
	public FermiResult fit( float[] tissueCurve,
							final int startIndex,
							final int endIndex,
							final int recircDelay,
							final AutoCorrelationEstimate est,
							final MonitorWorker statusMonitor )
		throws CancelledException
	{
		// work out number of data points
		int nFitData = tissueCurve.length;
		// The fit never uses more points than the input function has samples. A longer tissue
		// curve is replaced by a truncated copy, so the caller's array is not changed.
		if ( nFitData > inputFunctionSamples )  // can't be bigger than the length of the AIF
		{
			nFitData = inputFunctionSamples;
			tissueCurve = Arrays.copyOf( tissueCurve, nFitData );
		}

		// create the weights and the sample indices
		final float[] weights = new float[nFitData];
		// The independent variable is the sample index, not time; dt is passed to the expression
		// separately. All points are weighted equally.
		final float[] si = new float[nFitData];
		for ( int i = 0; i < weights.length; i++ )
		{
			weights[i] = 1.0f;
			si[i] = i;
		}

		// Starting values are scaled by the sample interval. For example, with dt = 6 s, FpPrime
		// starts at 6/60 = 0.1, aPrime at 0.6 and b at 1.
		final float dt = this.getDt();

		// create named variables and set starting values
		final NamedVariable fpPrime = new NamedVariable( "FpPrime", FP_SCALE * dt );
		final NamedVariable aPrime = new NamedVariable( "aPrime", A_SCALE * dt );
		final NamedVariable b = new NamedVariable( "b", 1d * B_SCALE );

		// create the convolution expression
		final NamedVariable iVar = new NamedVariable( "i", 0.0 );
		// The start values must be in the same order as namedVariables: FpPrime, aPrime, b.
		final float[] startValues = new float[] { (float)(fpPrime.evaluate() / 1.0e6), (float)(aPrime.evaluate() / 1.0e6), (float)b.evaluate() };
		final NamedVariable[] namedVariables = new NamedVariable[] { fpPrime, aPrime, b };
		final Expression convolutionExpression = new FermiConvolutionExpression(
			iVar,
			inputFunction,
			dt,
			fpPrime,
			aPrime,
			b );

		final float[] fittedCt = new float[nFitData];
		final Marquardt m = new Marquardt( si,
										   tissueCurve,
										   weights,
										   startValues,
										   convolutionExpression,
										   namedVariables,
										   iVar,
										   1f );

		try
		{
			// statusMonitor may be null.
			m.fit( MAX_ITERATIONS, statusMonitor );
		} catch ( NotConvergedException ex )
		{
			// Non-convergence does not throw. Depending on the numerical preferences, it returns
			// either NaN flow, NaN rms and a NaN curve, or zero flow, zero rms and an all-zero
			// curve.
			if ( NumericalPreferences.isNanOnFitFailure() )
			{
				Arrays.fill( fittedCt, Float.NaN );
				return new FermiResult( Float.NaN, Float.NaN, fittedCt );  // no fit
			}
			else
			{
				return new FermiResult( 0.0f, 0.0f, fittedCt );
			}
		}

		// get fitting results
		final float fp = (float)( fpPrime.evaluate() / dt ) * 60.0f;  // ml/min/ml
		// Flow is recovered as FpPrime / dt * 60. For example, FpPrime 0.05 at dt = 6 s gives 0.5
		// ml/min/ml. A negative, infinite or NaN value throws an unchecked exception instead of
		// returning a result.
		if ( fp < 0.0f || Float.isInfinite( fp ) || Float.isNaN( fp ) )
			throw new ArithmeticException( "non-physiological flow: " + fp );

		// re-sample the convolution expression with the best fit parameters to get the fitted Ct
		for ( int i = 0; i < nFitData; i++ )
		{
			// The named variables now hold the fitted values, so evaluating at each index gives
			// the fitted curve.
			iVar.setValue( i );
			fittedCt[i] = (float)convolutionExpression.evaluate();
		}

		try
		{
			return new FermiResult( fp, m.getRms(), fittedCt );
		} catch ( NotFittedException ex )
		{
			// The fit has already succeeded at this point, so a failure to get the rms is treated
			// as an internal error.
			throw new InternalError( "couldn't calculate RMS error: " + ex.getMessage() );
		}

	} // fit()

	/**
	 * Check the FermiModel class.
	 *
	 * @param args the command-line arguments.
	 */
	public static void main( final String[] args )
	{
		boolean verbose = true;

		System.out.println( "# Testing " + FermiModel.class.getSimpleName() );

		// create a simple test curve
		int nFitData = TEMPLATE_AIF_VALUES.length;
		float[] tissueCurve = null;
		if ( verbose )
			System.out.println( "# AIF" );
		for ( int i = 0; i < nFitData; i++ )
			if ( verbose )
				System.out.println( Integer.toString( i ) + " " + TEMPLATE_AIF_VALUES[i] );
		if ( verbose )
		{
			System.out.println( "&" );
			System.out.println( "# Actual Ct" );
		}

		// calculate a tissue curve based on known parameters
		final double fp = 0.5d / 60d;
		final double a = 0.1d;
		final double b = 1d;   // no units
		// The generating parameters are primed with a 6 s interval, matching the interval given to
		// the expression below. Fp = 0.5/60 corresponds to 0.5 ml/min/ml.
		final NamedVariable pFp = new NamedVariable( "FpPrime", fp * 6.0 );
		final NamedVariable pA = new NamedVariable( "aPrime", a * 6.0 );
		final NamedVariable pB = new NamedVariable( "b", b );
		final NamedVariable pIVar = new NamedVariable( "i", 0.0 );
		final Expression convolutionExpression = new FermiConvolutionExpression(
			pIVar,
			DCEMRIModel.TEMPLATE_INPUT_FUNCTION,
			6.0f,
			pFp, pA, pB );
		tissueCurve = new float[nFitData];
		for ( int i = 0; i < nFitData; i++ )
		{
			pIVar.setValue( i );
			final double result = convolutionExpression.evaluate();
			tissueCurve[i] = (float)result;
			if ( verbose )
				System.out.println( Integer.toString( i ) + " " + tissueCurve[i] );
		}

		if ( verbose )
		{
			System.out.println( "&" );
			System.out.println( "# Fitted Ct" );
		}

		int startIndex = 0;
		int endIndex = 0;
		int recircDelay = 0;

		final DCEMRIModel fermiModel = new FermiModel();

		{
			// The same 6 s interval as the synthetic curve, so the fit should recover the
			// generating parameters.
			fermiModel.setInputFunction( DCEMRIModel.TEMPLATE_INPUT_FUNCTION, 6.0f );
		}

		try
		{
			// No auto-correlation estimate and no monitor are needed by this model.
			final FermiResult result = (FermiResult)fermiModel.fit( tissueCurve, startIndex, endIndex, recircDelay, null, null );
			final float[] fitted = result.getFittedCurve();

			if ( verbose )
			{
				for ( int i = 0; i < nFitData; i++ )
				{
					pIVar.setValue( i );
					System.out.println( Integer.toString( i ) + " " + fitted[i] );
				}
				System.out.println( "&" );
				System.out.println( "# Impulse response" );
				final float[] impulseValues = new float[TEMPLATE_AIF_VALUES.length];
				// A unit impulse at the first sample makes the convolution trace out the residue
				// function itself.
				impulseValues[0] = 1;
				final ArterialInputFunction impulseInputFunction = ArterialInputFunction.fromSamples(
					6.0, impulseValues );
				final Expression convolutionExpression2 = new FermiConvolutionExpression(
					pIVar,
					impulseInputFunction,
					6.0f,
					pFp, pA, pB );
				for ( int i = 0; i < nFitData; i++ )
				{
					pIVar.setValue( i );
					final double result2 = convolutionExpression2.evaluate();
					System.out.println( Integer.toString( i ) + " " + result2 );
				}
				System.out.println( "&" );
			}

			System.out.println( "# Actual Fp=" + fp * 60.0d );
			System.out.println( "# Actual a=" + a );
			System.out.println( "# Actual b=" + b );
			result.printSummary( "# Fitted" );
			System.out.println( "# Fitted a=" + pA.evaluate() / 6.0 );
			System.out.println( "# Fitted b=" + pB.evaluate() );

			// test that fitted values are near our input values
			for ( int i = 0; i < nFitData; i++ )
				if ( ( tissueCurve[i] > 0.001 && Math.abs( ( tissueCurve[i] - fitted[i] ) / tissueCurve[i] ) > 0.02 ) )
				// 2% tolerance
				{
					// Reached when a point above 0.001 differs by more than 2% of its value.
					// Smaller points are skipped so the relative error never divides by a
					// near-zero value.
					System.err.println( "Difference between fitted Ct and input exceeds tolerance (Ct=" +
										tissueCurve[i] + " fitted Ct=" + fitted[i] + ") at time point " + ( i + 1 ) + "." );
					System.exit( ExitStatus.UNIT_TEST_FAIL.getStatus() );
				}

			System.out.println( "# " + FermiModel.class.getSimpleName() + " *** PASSED ***" );
		} catch ( CancelledException | NotFittedException ex )
		{
			System.err.println( "Error: " + ex.getMessage() );
			System.exit( ExitStatus.UNIT_TEST_FAIL.getStatus() );
		} catch ( InvalidArgumentException ex )
		{
			System.err.println( "ERROR: " + ex.getMessage() );
			System.exit( ExitStatus.UNIT_TEST_FAIL.getStatus() );
		}

	} // main()

} // FermiModel
