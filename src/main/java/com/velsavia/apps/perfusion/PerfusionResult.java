/*
 * Packs the output of a perfusion analysis into the shared dynamic-contrast result type and builds
 * its report. The constructor hands the four scalar maps to the base class as one array, with the
 * residue value and residue curve passed separately. addExtraReportContent adds the base parameter
 * summary, then lines that depend on the sequence type, then the arterial input and tissue
 * response graphs, and finally generates the report.
 */
package com.velsavia.apps.perfusion;

import com.velsavia.util.ReportGenerator;

/**
 * The result of perfusion analysis.
 */
class PerfusionResult extends AbstractDynamicContrastResult
{
    /**
     * Creates a perfusion result.
     *
     * @param m the perfusion model.
     */
    PerfusionResult(final PerfusionModel m,
                    final float cbf,
                    final float oefCorrected,
                    final float mtt,
                    final float delay,
                    final float residue,
                    final float[] rCurve)
    {
        // The array order sets each value's slot: index 0 is cbf, 1 is oefCorrected, 2 is mtt, 3
        // is delay. Reordering it changes which value the base class holds in each position.
        super(m, new float[] {cbf, oefCorrected, mtt, delay}, residue, rCurve);
    }


    @Override
    public String getResultTitle()
    {
        return "Perfusion analysis";
    }

    /**
     * Adds the parameter summary and graphs to the report, and generates the report.
     *
     * @param reportGenerator the report generator
     */
    @Override
    public void addExtraReportContent(final ReportGenerator reportGenerator,
                                      final AbstractDynamicWorker worker,
                                      final float[] aif,
                                      final ArterialInputFunction aifFunction) throws java.io.IOException
    {
        super.addParameterSummary(reportGenerator, worker);
        // Only T2 sequences report both relaxivities, and only CT reports the slope. Any other
        // sequence type adds neither line, and worker.relaxivity is labelled differently in the
        // two branches.
        if (worker.contrastType == SequenceType.T2)
        {
            reportGenerator.addParagraph("Arterial relaxivity=" + worker.relaxivity);
            reportGenerator.addParagraph("Tissue relaxivity=" + worker.tissueRelaxivity);
        }
        if (worker.contrastType == SequenceType.CT)
            reportGenerator.addParagraph("Slope of H.U. vs. [contrast agent]=" + worker.relaxivity);
        reportGenerator.addParagraph("Tissue haematocrit=" + worker.baselineT1);
        reportGenerator.addParagraph("SVD Threshold %=" + worker.baselineValue);

        super.addArterialInputGraph(reportGenerator, aifFunction, worker);
        super.addTissueResponseGraph(reportGenerator, aif, worker);
        // Generated last, after every paragraph and both graphs have been added to the report.
        reportGenerator.generateReport();
    }
} // class PerfusionResult
