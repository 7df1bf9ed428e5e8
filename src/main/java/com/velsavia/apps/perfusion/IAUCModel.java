package com.velsavia.apps.perfusion;

import com.velsavia.dynamic.AutoCorrelationEstimate;
import com.velsavia.math.NotFittedException;
import com.velsavia.platform.ExitStatus;
import com.velsavia.util.CancelledException;
import com.velsavia.util.MonitorWorker;

import java.util.Arrays;

/**
 * Initial Area Under the Enhancement Curve (iAUC).
 *<p>
 * This very simple model merely returns the area under the enhancement curve, up to a few fixed time points (30, 60, 90, 120, 150
 * and 180 s from the start of the curve).  Values that can be interpolated from the given curve are returned.
 * From the blood-normalised enhancement curve, blood-normalised iAUC (iAUC<sub>bn</sub>) values are also
 * returned.
 */
class IAUCModel extends DCEMRIModel
{
	private final static String OPTION_SPECIFIER = "a";  // option specifier for command-line

	/**
	 * Time points in s at which iAUC and blood-normalised iAUC values are calculated.
	 */
	private static final int[] TIME_POINTS = new int[] { 30, 60, 90, 120, 150, 180 };

	/**
	 * The constructor for new-instance use.
	 */
	IAUCModel()
	{
		// The first six names are the raw iAUC values and the next six the blood-normalised ones.
		// This order matches the results layout in fit(), where index j is raw and j + 6 is
		// normalised.
		super( "iAUC",
			   "Initial Area Under the Enhancement Curve",
			   new String[] { "iAUC30", "iAUC60", "iAUC90", "iAUC120", "iAUC150", "iAUC180",
				   "iAUC30bn", "iAUC60bn", "iAUC90bn", "iAUC120bn", "iAUC150bn", "iAUC180bn"
			   },
			   new String[] { "",        "",         "",        "",         "",        "",        "", "", "", "", "", ""
			   } );

	} // IAUCModel


	/**
	 * New-instance method to create/get a new default IAUCModel.
	 *
	 * @return a new default IAUCModel.
	 */
	public static IAUCModel newInstance()
	{
		return new IAUCModel();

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
	 * Calculates the iAUC values for the curve of data.
	 *
	 * @param tissueCurve   the tissue concentration curve to be analysed.
	 * @param startIndex    ignored here.
	 * @param endIndex      ignored here.
	 * @param recircDelay   ignored here.
	 * @param est           the auto-correlation estimate (ignored here).
	 * @param statusMonitor ignored here.
	 * @return an IAUCResult, which comprises the iAUC and iAUC<sub>bn</sub> values for each of
	 * the time points
	 */
	@Override
	public IAUCResult fit( float[] tissueCurve,
						   final int startIndex,
						   final int endIndex,
						   final int recircDelay,
						   final AutoCorrelationEstimate est,
						   final MonitorWorker statusMonitor )
	{
		// sample the AIF
		final float dt = this.getDt();
		// The AIF is sampled at the tissue interval, so index i refers to the same time in both
		// curves.
		final double[] aif = inputFunction.sample( dt );

		// work out number of data points
		int nTissueData = tissueCurve.length;
		if ( nTissueData > inputFunctionSamples )  // can't be bigger than the length of the AIF
		{
			nTissueData = inputFunctionSamples;
			tissueCurve = Arrays.copyOf( tissueCurve, nTissueData );
		}

		// After both trims, aif[i] is valid for every tissue index.
		if ( nTissueData > aif.length )
		{
			// so make sure tissue curve is within its range
			nTissueData = aif.length;
			tissueCurve = Arrays.copyOf( tissueCurve, nTissueData );
		}

		// create arrays for intermediate AUC values
		final float[] si = new float[nTissueData];
		final float[] aucFull = new float[nTissueData];
		final float[] aifFull = new float[nTissueData];

		// calculate AUC curve
		si[0] = 0.0f;
		aucFull[0] = 0.0f;
		aifFull[0] = 0.0f;
		// Cumulative trapezoidal integrals. For example, with dt = 6 and Ct going from 0 to 2, the
		// area added is (0 + 2) / 2 * 6 = 6.
		for ( int i = 1; i < nTissueData; i++ )
		{
			si[i] = i * dt;
			aucFull[i] = aucFull[i - 1] + (tissueCurve[i - 1] + tissueCurve[i]) / 2.0f * dt;
			aifFull[i] = aifFull[i - 1] + (float)(((aif[i - 1] + aif[i]) / 2) * dt);
		}

		// store our results in an array
		final float[] results = new float[TIME_POINTS.length * 2];
		// Time points the curve cannot reach stay at zero in both halves of the results.
		int j = 0;
		// we have to interpolate linearly to get the iAUC values we are interested in
		for ( int time : TIME_POINTS )
		{
			// The curve's duration, dt * nTissueData, must reach the time point.
			if ( dt * nTissueData >= time )
			{
				// work out the first sample after this time point
				int firstIndexAfter = (int)Math.ceil( time / dt );
				// For example, with dt = 7 and time 30: ceil(4.29) = 5, the sample after is at 35
				// and the one before at 28, giving an interpolation weight of 2/7.
				float firstTimeAfter = firstIndexAfter * dt;
				float firstTimeBefore = firstTimeAfter - dt;
				// The index needs a predecessor and must lie inside the curve. With dt = 6 and 5
				// samples, time 30 passes the duration check but gives index 5, so it stays zero.
				if ( firstIndexAfter >= 1 && firstIndexAfter < nTissueData )  // we have data
				{
					double afterAUC = aucFull[firstIndexAfter];  // the AUC AFTER this time point
					double beforeAUC = aucFull[firstIndexAfter - 1];  // the AUC BEFORE this time point
					double timeDifToFirstTimeAfter = (double)time - firstTimeBefore;
					double sIntervalSize = firstTimeAfter - firstTimeBefore;  // should be the same as dt
					// Linear interpolation between the cumulative AUC samples on either side of
					// the time point.
					double result = beforeAUC + (timeDifToFirstTimeAfter / sIntervalSize) * (afterAUC - beforeAUC);
					results[j] = (float)result;  // store the iAUC value
					if (
						firstIndexAfter < aifFull.length )  // aifFull has the same length as the trimmed tissue curve
					{
						afterAUC = aifFull[firstIndexAfter];  // the AUC AFTER this time point
						beforeAUC = aifFull[firstIndexAfter - 1];  // the AUC BEFORE this time point
						result = beforeAUC + (timeDifToFirstTimeAfter / sIntervalSize) * (afterAUC - beforeAUC);
						// A zero AIF area makes the normalised value infinite, or NaN if the
						// tissue area is also zero.
						results[j + TIME_POINTS.length] = (float)(results[j] / result);  // store the blood normalised AUC value
					}
				}
			}
			j++;
		}

		return new IAUCResult( results );

	} // fit


	/**
	 * Check the IAUCModel class.
	 *
	 * @param args the command-line arguments.
	 */
	public static void main( final String[] args )
	{
		boolean verbose = false;

		System.out.println( "Testing " + IAUCModel.class.getSimpleName() );

		// create a simple test curve
		final int nTissueData = TEMPLATE_AIF_VALUES.length;
		final float[] tissueCurve = new float[nTissueData];
		for ( int i = 0; i < nTissueData; i++ )
		{
			// With tissue equal to half the AIF, every normalised value should come out at exactly
			// 0.5.
			tissueCurve[i] = TEMPLATE_AIF_VALUES[i] / 2.0f;  // make tissue input AIF divided by 2
		}

		final DCEMRIModel iAUCModel = new IAUCModel();
		{
			iAUCModel.setInputFunction( DCEMRIModel.TEMPLATE_INPUT_FUNCTION, 6.0f );
		}

		try
		{
			final IAUCResult result = (IAUCResult)iAUCModel.fit( tissueCurve, 0, 0, 0, null, null );
			final float[] fittedValues = result.getFittedVarValues();
			final String[] names = result.getVarNames();

			for ( int i = 0; i < TIME_POINTS.length; i++ )
			{
				System.out.println( names[i] + "=" + fittedValues[i] );
				System.out.println( names[i + TIME_POINTS.length] + "=" + fittedValues[i + TIME_POINTS.length] );
				if ( fittedValues[i + TIME_POINTS.length] != 0.5f )  // if we divide by two, blood-normalised iAUC should be 0.5
				{
					System.err.println( "Error: unexpected blood-normalised IAUCbn: " + fittedValues[i + TIME_POINTS.length] );
					System.exit( ExitStatus.UNIT_TEST_FAIL.getStatus() );
				}
			}
			System.out.println( IAUCModel.class.getSimpleName() + " *** PASSED ***" );
		} catch ( CancelledException | NotFittedException ex )
		{
			System.err.println( "Error: " + ex.getMessage() );
			System.exit( ExitStatus.UNIT_TEST_FAIL.getStatus() );
		}

	} // main()


}
// IAUCModel
