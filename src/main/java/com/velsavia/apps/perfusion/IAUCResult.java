package com.velsavia.apps.perfusion;

import com.velsavia.util.LocaleIndependentFormats;
import com.velsavia.util.ReportGenerator;

/**
 * The result object for the iAUC model.
 */
class IAUCResult extends AbstractDynamicContrastResult {

    /**
     * Constructor for iAUC model.
     *
     * @param tissueCurve the fitted values.
     */
    IAUCResult(float[] tissueCurve) {
        // Each result built this way gets a new IAUCModel instance.
        this(IAUCModel.newInstance(), tissueCurve);
    } // constructor

    /**
     * Constructor for iAUC model, with arbitrary DynamicContrastModel.
     *
     * @param model       the Model used in the fitting.
     * @param tissueCurve the fitted values.
     */
    protected IAUCResult(AbstractDynamicContrastModel model,
                         float[] tissueCurve) {
        // The given array fills the value-array slot of the superclass, with 0 and null for the
        // remaining arguments.
        super(model, tissueCurve, 0F, (float[])null);
    } // protected constructor


    /**
     * Returns the result title.
     *
     * @return The title for the result.
     */
    @Override
    public String getResultTitle() {
        return "iAUC DCE-MRI analysis";
    } // getResultTitle()


    /**
     * Add any extra content specific to each kind of analysis.
     *
     * @param reportGenerator the report generator.
     * @param worker          the worker that was used to get this result.
     * @param tissueCurve     the Ct data.
     * @param aif             the AIF that was used for perfusion modelling.
     */
    @Override
    public void addExtraReportContent(final ReportGenerator reportGenerator,
                                      final AbstractDynamicWorker worker,
                                      final float[] tissueCurve,
                                      final ArterialInputFunction aif) throws java.io.IOException {

        // add the fitted parameters to the report
        super.addParameterSummary(reportGenerator, worker);

        // specific to the iAUC model and subclasses:
        reportGenerator.addParagraph("Arterial relaxivity=" + worker.relaxivity);
        // Relaxivities are printed as stored, with no unit conversion.
        reportGenerator.addParagraph("Tissue relaxivity=" + worker.tissueRelaxivity);
        if (worker.relaxivityModel != null)
            reportGenerator.addParagraph("ReferenceImageType=" + worker.relaxivityModel.toString());
        // Sequence delay is reported for every sequence type except SQ.
        if (worker.contrastType != SequenceType.SQ)
            reportGenerator.addParagraph("Sequence delay=" + LocaleIndependentFormats.TWO_DP_FORMAT.format(worker.repetitionTime * 1000f) + " ms");
        if (worker.contrastType == SequenceType.FLASH)
            reportGenerator.addParagraph("Flip angle=" + LocaleIndependentFormats.TWO_DP_FORMAT.format(worker.flipAngle * 180.0f / Math.PI) + " degrees");

        super.addArterialInputGraph(reportGenerator, aif, worker);
        super.addTissueResponseGraph(reportGenerator, tissueCurve, worker);

        // Called after the summary and graphs are added, so they all appear in the report.
        reportGenerator.generateReport();
    } // addExtraReportContent()

} // class IAUCResult
