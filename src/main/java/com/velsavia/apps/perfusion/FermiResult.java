package com.velsavia.apps.perfusion;

import com.velsavia.util.ReportGenerator;

/**
 * The result object for the Fermi model.
 */
public class FermiResult extends AbstractDynamicContrastResult {

    /**
     * Constructor for Fermi model.
     *
     * @param flow        the fitted F value.
     * @param volume      the second result value.
     * @param tissueCurve the curve passed on with the result.
     */
    FermiResult(float flow,
                float volume,
                float[] tissueCurve) {
        // Each result built this way gets a new FermiModel instance.
        this(FermiModel.newInstance(),
             flow,
             volume,
             tissueCurve);
    } // constructor

    /**
     * Constructor for Fermi model, with arbitrary DynamicContrastModel.
     *
     * @param model       the Model used in the fitting.
     * @param flow        the fitted F value.
     * @param volume      the second result value.
     * @param tissueCurve the curve passed on with the result.
     */
    protected FermiResult(AbstractDynamicContrastModel model,
                          float flow,
                          float volume,
                          float[] tissueCurve) {
        // The single fitted flow is wrapped in a one-element array, while volume and the curve are
        // passed as separate arguments.
        super(model, new float[] {flow}, volume, tissueCurve);
    } // protected constructor


    /**
     * Returns the result title.
     *
     * @return The title for the result.
     */
    @Override
    public String getResultTitle() {
        return "Perfusion analysis using the Fermi model of the residue function";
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
    public void addExtraReportContent(ReportGenerator reportGenerator,
                                      AbstractDynamicWorker worker,
                                      float[] tissueCurve,
                                      ArterialInputFunction aif) throws java.io.IOException {
        // An empty paragraph spaces the graphs from the content before them.
        reportGenerator.addParagraph(" ");

        super.addArterialInputGraph(reportGenerator, aif, worker);
        super.addTissueResponseGraph(reportGenerator, tissueCurve, worker);

        // Called last, so both graphs are already added when the report is produced.
        reportGenerator.generateReport();
    } // addExtraReportContent()

} // FermiResult class
