package com.velsavia.apps.perfusion;

import com.velsavia.platform.ExitStatus;
import com.velsavia.util.InvalidArgumentException;

import java.awt.Component;
import java.text.ParseException;
import java.util.LinkedList;
import java.util.List;

/**
 * Stores user and other preset values for the DCEMRI application.
 *<p>
 * Can be converted to and from String objects with
 * the constructor and toString() methods.
 */
public class DCEMRIPreset extends AnalysisOptions
{

	/**
	 * The default constructor.
	 */
	private DCEMRIPreset()
	{
		// A preset with the superclass defaults. It is used as the template for loading presets
		// and in the unit test.
		super();

	} // DCEMRIPreset constructor


	/**
	 * Creates a preset from the given values. The SVD threshold is not passed on.
	 *
	 * @param truncationTime the truncation time.
	 * @param contiguousContrasts whether the contrast arrives in one single pass.
	 * @param preRegister whether to perform pre-registration.
	 * @param numberOfContrasts      how many contrast boluses appear in the data set.
	 * @param timeBetweenImages      the time between individual images.
	 * @param steadyStates           how many steady-state images are acquired at the start of each contrast phase.
	 * @param applySmoothing         whether to smooth the concentration curves prior to analysis.
	 * @param showAif                whether to show the arterial input function prior to analysis.
	 * @param fwhmMM                 the smoothing kernel full width at half maximum.
	 * @param relaxationDelay        the relaxation delay TR used.
	 * @param arterialRelaxivity     the arterial relaxivity.
	 * @param tissueHaematocrit      the expected tissue haematocrit.
	 * @param arterialHaematocrit    the expected arterial haematocrit.
	 * @param svdThresholdPercent    the SVD threshold (unused).
	 * @param arrivalTimeUnits the units of the contrast arrival time.
	 * @param timeContrastArrives   the time at which the contrast arrives.
	 * @param analysisEndTime        the end time for analysis, in arrivalTimeUnits.
	 * @param aifSelectionMode       the mode for selecting the arterial input function.
	 * @param autoAifCandidatePixels the number of candidate pixels from the Auto-AIF selection algorithm.
	 * @param autoAifPixels          the number of AIF pixels to find, using the Auto-AIF selection algorithm.
	 * @param writeAutoAifRois       whether to write the ROIs with the Auto-AIF selected pixels.
	 * @param useAutoAif             whether to use the AIF selected automatically.
	 * @param maxIterations the maximum number of iterations that should be used in fitting.
	 */
	DCEMRIPreset( final Double truncationTime,
				  final Boolean contiguousContrasts,
				  final Boolean preRegister,
				  final Integer numberOfContrasts,
				  final Float timeBetweenImages,
				  final Integer steadyStates,
				  final Boolean applySmoothing,
				  final Boolean showAif,
				  final Float fwhmMM,
				  final Float relaxationDelay,
				  final Float arterialRelaxivity,
				  final Float tissueHaematocrit,
				  final Float arterialHaematocrit,
				  final Float svdThresholdPercent,
				  final AnalysisTimeUnit arrivalTimeUnits,
				  final Float timeContrastArrives,
				  final Float analysisEndTime,
				  final AifSelectionMode aifSelectionMode,
				  final Integer autoAifCandidatePixels,
				  final Integer autoAifPixels,
				  final Boolean writeAutoAifRois,
				  final Boolean useAutoAif,
				  final Integer maxIterations )
	{
		// svdThresholdPercent is accepted but not passed on, so it never appears in the stored
		// preset.
		super( truncationTime,
			   contiguousContrasts,
			   preRegister,
			   numberOfContrasts,
			   timeBetweenImages,
			   steadyStates,
			   applySmoothing,
			   showAif,
			   fwhmMM,
			   relaxationDelay,
			   arterialRelaxivity,
			   tissueHaematocrit,
			   arterialHaematocrit,
			   arrivalTimeUnits,
			   timeContrastArrives,
			   analysisEndTime,
			   aifSelectionMode,
			   autoAifCandidatePixels,
			   autoAifPixels,
			   writeAutoAifRois,
			   useAutoAif,
			   maxIterations );

	} // DCEMRIPreset constructor


	/**
	 * Creates a preset from its preference string.
	 *
	 * @param str the preference string for this preset.
	 * @throws ParseException if the string cannot be parsed.
	 */
	public DCEMRIPreset( final String str ) throws ParseException
	{
		// The inverse of toString(). The round trip in runUnitTest relies on the two agreeing.
		super( str );
	}


	/**
	 * Returns the name of the preferences node associated with this class of presets.
	 *
	 * @return the name of the preferences node.
	 */
	@Override
	public String getNodeName()
	{
		// All DCEMRI presets are stored and loaded under this preferences node.
		return "/com/velsavia/apps/DCEMRI";

	} // getNodeName()


	/**
	 * Retrieves a list of the DCEMRI preset objects from the back end preferences store.
	 *
	 * @param parent the parent component for error screens.
	 * @return a List of Preset objects contained in the backing store, or null if they cannot be parsed.
	 */
	static List<AnalysisOptions> getPresets( final Component parent )
	{
		try
		{
			// A blank preset is passed as the template. The result is copied because a List of
			// DCEMRIPreset cannot be assigned to a List of AnalysisOptions.
			final List<DCEMRIPreset> typedOptions = AnalysisOptions.loadPresets( new DCEMRIPreset(), parent );
			List<AnalysisOptions> result = new LinkedList<>();
			for ( DCEMRIPreset o : typedOptions )
				result.add( o );

			return result;
		} catch ( ParseException e )
		{
			// A parse failure gives null rather than an empty list, so callers must check for
			// null.
			return (List<AnalysisOptions>)null;
		}
	} // getPresets


	/**
	 * Unit tests for the DCEMRIPreset class.
	 *
	 * @param args command line arguments.
	 */
	public static void runUnitTest( final String[] args )
	{
		System.out.println( "Testing DCEMRIPreset" );

		// create a default preset
		DCEMRIPreset inputPreset = new DCEMRIPreset();
		DCEMRIPreset outputPreset = null;
		try
		{
			inputPreset.setTitle( "Preset1" );
		} catch ( InvalidArgumentException e )
		{
			System.out.println( "DCEMRIPreset: ERROR: " + e.getMessage() );
			e.printStackTrace();
			System.exit( ExitStatus.UNIT_TEST_FAIL.getStatus() );
		}

		System.out.println( "DCEMRIPreset: created Preset " + inputPreset.toString() );

		// re-create a preset from the string
		try
		{
			// The string form must reproduce a preset equal to the original, or the test fails.
			outputPreset = new DCEMRIPreset( inputPreset.toString() );
			System.out.println( "DCEMRIPreset: re-created Preset " + outputPreset.toString() );
		} catch ( ParseException e )
		{
			System.out.println( "DCEMRIPreset: ERROR: " + e.getMessage() );
			e.printStackTrace();
			System.exit( ExitStatus.UNIT_TEST_FAIL.getStatus() );
		}

		if ( !inputPreset.equals( outputPreset ) )
		{
			System.out.println( "DCEMRIPreset: ERROR: recreated preset differs from original." );
			System.exit( ExitStatus.UNIT_TEST_FAIL.getStatus() );
		}

		// create a preset with values
		{
			// The nulls leave preRegister, arterialHaematocrit and maxIterations unset, exercising
			// unset values in the round trip. The 80.0 SVD threshold is dropped by the
			// constructor.
			inputPreset = new DCEMRIPreset( 50.0d,
											true, null,
											80, 5.5f, 3,
											false,
											true, 5.16f,
											60.03f,
											1.0e-6f, 0.55f, null, 80.0f,
											AnalysisTimeUnit.TIME,
											10.5f, 55.0f,
											AifSelectionMode.AUTOMATIC,
											500, 40, true, false, null
											);
		}

		System.out.println( "DCEMRIPreset: created Preset " + inputPreset.toString() );

		// re-create a preset from the string
		try
		{
			outputPreset = new DCEMRIPreset( inputPreset.toString() );
			System.out.println( "DCEMRIPreset: re-created Preset " + outputPreset.toString() );
		} catch ( ParseException e )
		{
			System.out.println( "DCEMRIPreset: ERROR: " + e.getMessage() );
			e.printStackTrace();
			System.exit( ExitStatus.UNIT_TEST_FAIL.getStatus() );
		}

		if ( !inputPreset.equals( outputPreset ) )
		{
			System.out.println( "DCEMRIPreset: ERROR: recreated preset differs from original." );
			System.exit( ExitStatus.UNIT_TEST_FAIL.getStatus() );
		}

		System.out.println( "DCEMRIPreset: PASSED." );

	} // runUnitTest()



} // DCEMRIPreset
