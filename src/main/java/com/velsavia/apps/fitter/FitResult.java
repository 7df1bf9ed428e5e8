package com.velsavia.apps.fitter;

/**
 * The result of fitting a {@link FittableFunction} to the data of one pixel: the fitted
 * parameters, the root-mean-square error of the fit and the fitted curve.
 */
class FitResult
{
	/** The fitted parameters, in the order of the function's variable names. */
	private final float[] parameters;

	/** The root-mean-square difference between the data and the fitted curve. */
	private final float rmsError;

	/** The fitted curve, evaluated at each of the independent variable values. */
	private final float[] fittedValues;

	/**
	 * Creates a FitResult.
	 *
	 * @param parameters   the fitted parameters, in the order of the function's variable names.
	 * @param rmsError     the root-mean-square error of the fit.
	 * @param fittedValues the fitted curve at each of the independent variable values.
	 */
	FitResult(final float[] parameters, final float rmsError, final float[] fittedValues)
	{
		this.parameters = parameters;
		this.rmsError = rmsError;
		this.fittedValues = fittedValues;
	} // constructor

	/**
	 * Gets the fitted parameters.
	 *
	 * @return the fitted parameters, in the order of the function's variable names.
	 */
	float[] getParameters()
	{
		return this.parameters;
	}

	/**
	 * Gets the root-mean-square error of the fit.
	 *
	 * @return the root-mean-square difference between the data and the fitted curve.
	 */
	float getRmsError()
	{
		return this.rmsError;
	}

} // class FitResult
