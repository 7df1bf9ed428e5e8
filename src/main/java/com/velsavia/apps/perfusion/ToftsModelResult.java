package com.velsavia.apps.perfusion;

import com.velsavia.util.LocaleIndependentFormats;
import com.velsavia.util.ReportGenerator;

/**
 * A class encapsulating the results of a non-linear least-squares fit to Tofts model.
 */
class ToftsModelResult extends AbstractDynamicContrastResult
{
	/** Times (in seconds) at which interpolated area under curve values are reported. */
	private static final int[] timePoints = {60, 120, 180, 240};

	/**
	 * Constructor.
	 *
	 * @param ktrans      the fitted ktrans value.
	 * @param kep         the fitted kep value.
	 * @param chiSquared  the fitted chi-squared value.
	 * @param tissueCurve the tissue Gd concentration curve.
	 */
	ToftsModelResult(final float ktrans,
					 final float kep,
					 final float chiSquared,
					 final float[] tissueCurve)
	{
		// Uses a fresh ToftsModel instance as the fitted model, for the plain two-parameter Tofts
		// fit.
		this(ToftsModel.newInstance(), ktrans, kep, chiSquared, tissueCurve);
	} // constructor


	/**
	 * Constructor allowing a sub-class to pass in a different concrete model.
	 *
	 * @param model       the model that was fitted.
	 * @param ktrans      the fitted ktrans value.
	 * @param kep         the fitted kep value.
	 * @param chiSquared  the fitted chi-squared value.
	 * @param tissueCurve the tissue Gd concentration curve.
	 */
	protected ToftsModelResult(AbstractDynamicContrastModel model,
							   final float ktrans,
							   final float kep,
							   final float chiSquared,
							   final float[] tissueCurve)
	{
		// Fitted parameters are stored in the order {ktrans, kep}. ToftsVpModelResult reads
		// indices 0 and 1 in this order.
		super(model, new float[]{ktrans, kep}, chiSquared, tissueCurve);
	} // protected constructor


	@Override
	public String getResultTitle()
	{
		return "DCE-MRI analysis using the Tofts model";
	} // getResultTitle()


	@Override
	public void addExtraReportContent(final ReportGenerator reportGen,
									  final AbstractDynamicWorker worker,
									  final float[] tissueCurve,
									  final ArterialInputFunction aif) throws java.io.IOException
	{
		// calculate area under curve and add it to report
		double[] aifCurve = aif.sample(worker.timeBetweenImages);
		// Starts from the first sample with bsi at index 0. The strict > keeps the earliest index
		// when several samples share the maximum. An empty tissueCurve throws
		// ArrayIndexOutOfBoundsException here.
		float max = tissueCurve[0];
		float bsi = 0.0f;
		for (int j = 1; j < tissueCurve.length; j++)
		{
			if (tissueCurve[j] > max)
			{
				max = tissueCurve[j];
				bsi = j;
			}
		}
		final String[] aucColumnTitles = {"Time/s", "Tissue AUC", "Tissue AUC/Plasma AUC"};
		// The table is limited to the shorter of the tissue and AIF curves, so that index j is
		// valid in both.
		int arraySize = tissueCurve.length;
		if (arraySize > aifCurve.length) arraySize = aifCurve.length;
		double[][] areaUnderCurve = new double[arraySize][3];
		float auctPrevious = 0.0f;
		float aucaPrevious = 0.0f;
		// Row 0 is t=0 with both areas and the ratio set to zero, so the ratio there is never 0/0.
		areaUnderCurve[0][0] = 0.0; /* t=0 */
		areaUnderCurve[0][1] = auctPrevious;
		areaUnderCurve[0][2] = aucaPrevious;
		for (int j = 1; j < arraySize; j++) // for each time point
		{
			areaUnderCurve[j][0] = j * worker.timeBetweenImages;
			// Trapezoid rule for the interval from j-1 to j. For example, samples 2 and 4 with 5 s
			// spacing add (2+4)/2*5 = 15.
			float t = (tissueCurve[j - 1] + tissueCurve[j]) / 2.0f * worker.timeBetweenImages;
			auctPrevious += t;
			areaUnderCurve[j][1] = auctPrevious;
			double a = (aifCurve[j - 1] + aifCurve[j]) / 2.0 * worker.timeBetweenImages;
			aucaPrevious = (float) (aucaPrevious + a);
			areaUnderCurve[j][2] = auctPrevious / aucaPrevious;
		}
		for (int timePoint : timePoints)
		{
			// The test uses tissueCurve.length, not arraySize. The markerSample range check below
			// also covers a shorter AIF curve.
			if ((worker.timeBetweenImages * tissueCurve.length) >= timePoint)
			{
				// find the first sample that occurred at or after timePoint
				int markerSample = ((int) Math.ceil(timePoint / worker.timeBetweenImages));
				// interpolate between this sample and the one before it
				float upperMarkerTime = ((float) markerSample) * worker.timeBetweenImages;
				float lowerMarkerTime = upperMarkerTime - worker.timeBetweenImages;
				if (markerSample >= 1 && markerSample < arraySize)
				{
					double upperTissueAUC = areaUnderCurve[markerSample][1];
					double lowerTissueAUC = areaUnderCurve[markerSample - 1][1];
					double upperRatio = areaUnderCurve[markerSample][2];
					double lowerRatio = areaUnderCurve[markerSample - 1][2];
					// Fraction of the way from the lower to the upper sample time. For example,
					// with 7 s spacing and timePoint 60, markerSample = ceil(8.571) = 9, upper =
					// 63, lower = 56, propn = 4/7, about 0.571.
					double propn = (((double) timePoint) - ((double) lowerMarkerTime)) /
						((double) (upperMarkerTime - lowerMarkerTime));
					double precisetissueAUC = lowerTissueAUC + propn * (upperTissueAUC - lowerTissueAUC);
					double preciseRatio = lowerRatio + propn * (upperRatio - lowerRatio);
					reportGen.addParagraph("Tissue AUC_" + Integer.toString(timePoint) + "=" +
						LocaleIndependentFormats.FOUR_DP_FORMAT.format(precisetissueAUC));
					reportGen.addParagraph("Tissue/plasma AUC_" + Integer.toString(timePoint) + "=" +
						LocaleIndependentFormats.FOUR_DP_FORMAT.format(preciseRatio));
				} // if markerSample in valid range
			} // if enough samples
		} // for each time point
		// A blank paragraph acts as a spacer between report sections.
		reportGen.addParagraph(" ");
		reportGen.addParagraph("Maximum change in tissue [Gd] occurs at t=" +
			LocaleIndependentFormats.FOUR_DP_FORMAT.format(bsi * worker.timeBetweenImages) + " s");
		reportGen.addParagraph("Maximum change in tissue [Gd]=" +
			LocaleIndependentFormats.SIX_DP_FORMAT.format(max));
		reportGen.addParagraph("Maximum change in tissue R1=" +
			LocaleIndependentFormats.SIX_DP_FORMAT.format(max * worker.tissueRelaxivity));
		reportGen.addParagraph(" ");
		reportGen.addTable("Areas Under Enhancement Curve", aucColumnTitles,
			areaUnderCurve, LocaleIndependentFormats.FOUR_DP_FORMAT);
		// The report is built in order: interpolated AUCs, maxima, the AUC table, the parameter
		// summary, the acquisition settings and the graphs. generateReport() must come last so
		// that everything added is included.
		super.addParameterSummary(reportGen, worker);
		reportGen.addParagraph("Arterial relaxivity=" + worker.relaxivity);
		reportGen.addParagraph("Tissue relaxivity=" + worker.tissueRelaxivity);
		if (worker.relaxivityModel != null)
			reportGen.addParagraph("ReferenceImageType=" + worker.relaxivityModel.toString());
		if (worker.contrastType != SequenceType.SQ)
			reportGen.addParagraph("Sequence delay=" +
				LocaleIndependentFormats.TWO_DP_FORMAT.format(worker.repetitionTime * 1000f) + " ms");
		if (worker.contrastType == SequenceType.FLASH)
			reportGen.addParagraph("Flip angle=" +
				LocaleIndependentFormats.TWO_DP_FORMAT.format(worker.flipAngle * 180.0f / Math.PI) + " degrees");
		super.addArterialInputGraph(reportGen, aif, worker);
		super.addTissueResponseGraph(reportGen, tissueCurve, worker);
		reportGen.generateReport();
	} // addExtraReportContent

} // class ToftsModelResult
