package com.velsavia.apps.perfusion;

import com.velsavia.dicom.Modality;
import com.velsavia.platform.ExitStatus;
import com.velsavia.util.InvalidArgumentException;

import java.awt.Component;
import java.text.ParseException;
import java.util.LinkedList;
import java.util.List;

/**
 * The Preset class for Perfusion analysis.
 * <p>
 * The preset consists of a list of perfusion settings.
 * The list can be rendered as a String which can be used to reproduce the settings.
 */
public class PerfusionPreset extends AnalysisOptions
{
    /**
     * This empty preset serves as the prototype for loadPresets in listPresets and as the default
     * case in the self test.
     */
    PerfusionPreset()
    {
    }

    /** Constructor, creates a new Preset from the given parameters.
     */
    protected PerfusionPreset(final Double timeBetweenImages,
                              final Boolean preRegister,
                              final Boolean applySmoothing,
                              final Integer numberOfContrasts,
                              final Float relaxationDelay,
                              final Integer steadyStates,
                              final Boolean recirculationCorrection,
                              final Boolean shortMRISeq,
                              final Float fwhmMM,
                              final Modality modality,
                              final Float contrastArrivalTime,
                              final Float arterialRelaxivity,
                              final Float tissueRelaxivity,
                              final Float arterialHaematocrit,
                              final Float tissueHaematocrit,
                              final Float svdThresholdPercent,
                              final AnalysisTimeUnit analysisTimeUnit,
                              final Float endTime,
                              final Float deltaT2Star,
                              final AifSelectionMode aifSelectionMode,
                              final Integer nAifCandidates,
                              final Integer nAifPixels,
                              final Boolean writeAics,
                              final Boolean writeAifConverging,
                              final Integer numberOfTruncatedFrames)
    {
        super(timeBetweenImages, preRegister, applySmoothing, numberOfContrasts, relaxationDelay, steadyStates,
              recirculationCorrection, shortMRISeq, fwhmMM, modality, contrastArrivalTime,
              arterialRelaxivity, tissueRelaxivity, arterialHaematocrit, tissueHaematocrit,
              svdThresholdPercent, analysisTimeUnit, endTime, deltaT2Star, aifSelectionMode,
              nAifCandidates, nAifPixels, writeAics, writeAifConverging, numberOfTruncatedFrames);
    }

    /**
     * Construct a PerfusionPreset from the text representation.
     *
     * @see #toString
     * @param s the text representation of the PerfusionPreset.
     * @exception ParseException if the String could not be parsed correctly as a PerfusionPreset.
     */
    public PerfusionPreset(String s)
        throws ParseException
    {
        super(s);
    }

    @Override
    public String getNodeName()
    {
        // All perfusion presets are stored and looked up under this node name, so changing it
        // would hide presets saved earlier.
        return "/com/velsavia/apps/perfusion";
    }

    /**
     * Returns the list of all presets.
     * Null if none can be parsed
     * @param owner the parent component
     */
    static List<AnalysisOptions> listPresets(Component owner)
    {
        // Returns null rather than an empty list when saved presets cannot be parsed, so callers
        // must check for null.
        try
        {
            List<PerfusionPreset> savedStuff = PerfusionPreset.loadPresets(new PerfusionPreset(),
                owner);
            // A List<PerfusionPreset> cannot be assigned to List<AnalysisOptions> because Java
            // generics are invariant, so the presets are copied one by one.
            List<AnalysisOptions> returnList = new LinkedList<>();
            for (PerfusionPreset p : savedStuff) returnList.add(p);
            return returnList;
        }
        catch (ParseException e) { return null; }
    }

    /** A self test for the PerfusionPreset class.
     * We construct, show, create a preset from the text, create and compare.
     *
     * @param args command line arguments (ignored).
     */
    public static void runSelfTest(String[] args)
    {
        // Each case round-trips a preset through toString and the String constructor and requires
        // equals to hold. Any failure exits with the unit-test failure status.
        System.out.println("Testing PerfusionPreset");

        PerfusionPreset p1 = new PerfusionPreset(),
            p2 = null;
        try
        {
            p1.setTitle("Preset1");
        }
        catch (InvalidArgumentException e)
        {
            System.out.println("PerfusionPreset: ERROR: " + e.getMessage());
            e.printStackTrace();
            System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
        }
        System.out.println("PerfusionPreset: created Preset " + p1.toString());
        try
        {
            // This only passes if toString output can be parsed back by the String constructor.
            p2 = new PerfusionPreset(p1.toString());
            System.out.println("PerfusionPreset: re-created Preset " + p2.toString());
        }
        catch (ParseException e)
        {   // shouldn't get this
            System.out.println("PerfusionPreset: ERROR: " + e.getMessage());
            e.printStackTrace();
            System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
       }

        if (!p1.equals(p2))
        {   // shouldn't get this
            System.out.println("PerfusionPreset: ERROR: recreated preset differs from original.");
            System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
        }

        {
            // The populated case mixes null and non-null arguments, so both kinds of field take
            // part in the round trip.
            p1 = new PerfusionPreset(50.0, true, null, 80, 5.5f, 3, false, true, 3.5f,
                Modality.MAGNETIC_RESONANCE, 60.030f, 1e-6f, 1.56e-6f, 0.55f,
                null, 80.0f, AnalysisTimeUnit.TIME, 10.5f, 55.0f,
                AifSelectionMode.AUTOMATIC, 500, 40, false, true, null);
        }
        System.out.println("PerfusionPreset: created Preset " + p1.toString());
        try
        {
            p2 = new PerfusionPreset(p1.toString());
            System.out.println("PerfusionPreset: re-created Preset " + p2.toString());
        }
        catch (ParseException e)
        {   // shouldn't get this
            System.out.println("PerfusionPreset: ERROR: " + e.getMessage());
            e.printStackTrace();
            System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
        }

        if (!p1.equals(p2))
        {   // shouldn't get this
            System.out.println("PerfusionPreset: ERROR: recreated preset differs from original.");
            System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
        }

        System.out.println("PerfusionPreset: PASSED.");
    }

} // PerfusionPreset class
