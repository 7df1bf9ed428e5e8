package com.velsavia.math;

import com.velsavia.util.CancelledException;

/**
 * Code for performing Levenberg-Marquardt optimization for multivariate functions that provide their own derivatives.
 */
public class MultiVariateMarquardt
{
	/**
	 * The default maximum interations.
	 */
	public static final int DEFAULT_MAX_ITERATIONS = 200;

	/**
	 * The y data values.  It is important that this array remains
	 * equal to the x-data length, as the rms calculation depends on this!
	 */
	float [] yData;
    
	/**
	 * The y standard deviations values.  It is important that this array remains
	 * equal to the y-data length, as the rms calculation depends on this!
	 */
	float [] sdValues;

	/**
	 * The precision for convergence for each fit variable.
	 */
	float [] precisions;

	/**
	 * Initial lambda for Marquardt fitting method.
	 */
	private static final double INITIAL_LAMBDA = 1e-3;

	/**
	 * The chi squared stat of the current model fit.
	 */
	double chiSquared = -1;

	/**
	 * The number of parameters to be fitted.
	 */
	final int numParams;

	/**
	 * The model to be fitted to the data.
	 */
	final GradientFunction model;

	/**
	 * The model parameters to be fitted to the data.
	 */
	final float[] params;

	/**
	 * The x values.
	 */
	final float[][] xData;

	/**
	 * The Marquardt gradient vector.
	 */
	double[] gradient = null;
	
	/**
	 * The step for this iteration of the Marquardt model fit.
	 */
	double[] step = null;

	/**
	 * The Marquardt Hessian matrix.
	 */
	double[][] hessian;

	/**
	 * The damped Hessian matrix.
	 */
	double[][] dampedHessian = null;

	/**
	 * The Lambda constant of the Marquardt fitting method.
	 */
	double lambda;

	/**
	 * Space for saving parameters before taking a step in the Marquardt procedure.
	 */
	float[] savedParams = null;

	/**
	 * Space for saving parameters.
	 */
	float[] newParams = null;

	/**
	 * Constructs a Marquardt optimizer for a given set of data.
	 * @param xData 		array of x data value arrays.
	 * @param yData 		y data array.  This array must be the same length as the number of rows in xData.
	 * @param sdValues		standard deviation values for each y data value.  This array may be null,
	 * 						in which case the values are assumed to be of unity weight.
	 * @param model			the model to fit to the data.
	 * @param params		the initial model parameters.
	 * @param precisions 	the precision for convergence for each fit parameter.
	 * @throws IllegalArgumentException if the x, y and sd data are not self-consistent,
	 * 						or the precisions array length is not equal to the parameters array length,
	 * 						or if there are non-positive standard deviation values.
	 */
	public MultiVariateMarquardt(float[][] xData, float[] yData, float[] sdValues, GradientFunction model, float[] params, float[] precisions)
	{
		// params is held by reference and updated in place, so after fit it holds the fitted
		// values.
		this.xData = xData;
		this.yData = yData;
		this.sdValues = sdValues;
		this.precisions = precisions;
		this.numParams = params.length;
		this.params = params;
		this.gradient = new double[this.numParams];
		this.step = new double[this.numParams];
		this.savedParams = new float[this.numParams];
		this.newParams = new float[this.numParams];
		this.hessian = new double[this.numParams][this.numParams];
		this.dampedHessian = new double[this.numParams][this.numParams];

		if(this.xData == null)
			throw new IllegalArgumentException("x data values have not been set");
		else if(this.yData == null)
			throw new IllegalArgumentException("y data values have not been set");
		else if(this.xData.length != this.yData.length)
			throw new IllegalArgumentException("x and y data arrays are of different lengths");
		else if (this.numParams > this.xData.length)
			throw new IllegalArgumentException("number of fit variables (" + this.numParams +
				") is greater than the number of data values (" + this.xData.length + "). This is ill-conditioned.");
		else if (this.numParams != this.precisions.length)
			throw new IllegalArgumentException("number of precision values does not match number of fit variables");
		else if(this.sdValues == null)
		{
			this.sdValues = new float[this.xData.length];
			for(int i = 0; i < this.sdValues.length; i++)
				this.sdValues[i] = 1.0F;
		}
		// Each weight is 1/(sd*sd), so a zero sd would divide by zero.
		for (int i = 0; i < this.sdValues.length; i++)
			if (this.sdValues[i] <= 0)
				throw new IllegalArgumentException("non-positive standard deviation value");
		if (this.sdValues.length != this.xData.length)
			throw new IllegalArgumentException("number of sd values does not match number of data values");
		this.model = model;
	}

	/**
	 * Performs the Marquardt fit of the data to the model.
	 * @return the damped Hessian.
	 * @throws NotConvergedException if the fit fails to converge.
	 * @throws CancelledException when the fit is cancelled.
	 */
	public double [][] fit()
		throws NotConvergedException, CancelledException
	{
		return this.fit(MultiVariateMarquardt.DEFAULT_MAX_ITERATIONS);
	}

	/**
	 * Performs the Marquardt fit of the data to the set of equations, with a maximum number of iterations.
	 * @param maxIterations 	the maximum number of iterations to attempt before throwing a
	 * 		<code>NotConvergedException</code>.
	 * @return the damped Hessian.
	 * @throws NotConvergedException if the fit fails to converge.
	 * @throws CancelledException when the fit is cancelled.
	 */
	public double[][] fit(int maxIterations)
		throws NotConvergedException, CancelledException
	{
		// Each call restarts from the initial lambda and recomputes chi squared, Hessian and
		// gradient at the current params.
		this.lambda = MultiVariateMarquardt.INITIAL_LAMBDA; // this determines the first step size

		this.chiSquared = computeChiSquared(this.xData, this.yData, this.sdValues,
			this.hessian, this.gradient, this.params, this.model, this.precisions);

		boolean converged = false;
		boolean updated = false;
		int iterationCount = 0;

		double prevChiSquared = this.chiSquared;

		// test for convergence
		float[] prevParams = new float[this.numParams];
		for(int i = 0; i < this.numParams; i++)
			prevParams[i] = this.params[i];
        
		// Each rejection multiplies lambda by 10. A long run of rejections passes Float.MAX_VALUE
		// and ends the loop without an exception.
		while(!converged && (this.lambda != 0.0) && (this.lambda < Float.MAX_VALUE))
		{
			double oldChi2 = this.chiSquared;
			if(this.attemptStep())
			{
				// Starting from 1e-3, lambda first drops below 1e-6 after four accepted steps in a
				// row, so earlier steps never end the fit.
				if(this.lambda < 1e-6) // don't bother testing for convergence if the step-size is still large
				{
					// test for convergence of the mean squared error
					converged = StrictMath.abs((oldChi2 - this.chiSquared) / this.chiSquared) < 1e-6 ||
						this.chiSquared < 1e-10;
					// test for convergence on the fit parameters
					updated = false;
					for(int i = 0; i < this.numParams; i++)
					{
						if(StrictMath.abs(this.params[i] - prevParams[i]) > this.precisions[i])
							updated = true;
						prevParams[i] = this.params[i];
					}
					if(!updated)
						converged = true;
				}
			}

			// Rejected steps count too, so maxIterations bounds passes, not accepted steps.
			iterationCount++;
			if(iterationCount > maxIterations)
				throw new NotConvergedException(maxIterations);
		}

		// With lambda 0, attemptStep solves with the undamped Hessian and returns before changing
		// params. The solved matrix is what fit returns.
		this.lambda = 0.0;
		this.attemptStep(); // resets the calculation of the Hessian with the final variable values
		
		return this.dampedHessian;
			
	}

	/**
	 * Returns the current RMS mismatch between fitted model and the data.
	 * @throws NotFittedException if no fit has yet been undertaken.
	 * @throws CancelledException it is cancelled during the calculation.
	 */
	public double getRms()
		throws NotFittedException, CancelledException
	{
		if(this.chiSquared < 0.0)
			throw new NotFittedException("MultiVariateMarquardt has not yet performed a fit");

		// Same layout as computeChiSquared: the parameters, then the data row index as a float in
		// the last slot.
		float[] point = new float[this.numParams + 1];
		for(int i = 0; i < this.numParams; i++)
			point[i] = this.params[i];

		// This error is unweighted, so sd values are ignored.
		double rmsError = 0.0;
		double nextError;
		for(int i = 0; i < this.xData.length; i++)
		{
			point[this.numParams] = i;
			nextError = this.yData[i] - this.model.eval(point, false);
			rmsError += nextError * nextError;
		}

		return (float)Math.sqrt(rmsError / this.xData.length);
	}

	/**
	 * Performs a dampened Marquardt step for the current fit parameters.
	 * @return true if the Chi2 parameter decreased and the step was accepted, false otherwise.
	 * @throws CancelledException when the fit is cancelled.
	 */
	private boolean attemptStep()
			throws CancelledException
	{
		for (int i = 0; i < this.numParams; i++)
		{
			for(int j = 0; j < this.numParams; j++)
			{
				this.dampedHessian[i][j] = this.hessian[i][j];
			}
			// Damping scales only the diagonal. Unlike Marquardt, the step is not divided by a
			// scale factor.
			this.dampedHessian[i][i] = this.hessian[i][i] * (float)(1 + this.lambda);
			this.step[i] = this.gradient[i];
		}

		try
		{
			// A singular system counts as a rejected step and raises lambda.
			MatrixUtils.solve(this.dampedHessian, this.step);
		}
		catch(NotFittedException e)
		{
			this.lambda *= 10.0;
			return false;
		}

		if (this.lambda == 0.0) // in this case, no change is needed
			return false;
	
		for (int i = 0; i < this.numParams; i++)
		{
			this.savedParams[i] = this.params[i];
			// params are float, so the double step is rounded when it is applied.
			this.params[i] = (float) (this.params[i] + this.step[i]);
			this.newParams[i] = this.params[i];
		}

		double oldChiSquared = this.chiSquared;
		// dampedHessian and step are reused as outputs here. They receive the Hessian and gradient
		// at the trial params, which are kept only on acceptance.
		this.chiSquared = computeChiSquared(this.xData, this.yData, this.sdValues,
			this.dampedHessian, this.step, this.params, this.model, this.precisions);

		// restore the parameters
		for (int i = 0; i < this.numParams; i++)
				this.params[i] = this.savedParams[i];

		// Only a strict decrease is accepted.
		if(this.chiSquared < oldChiSquared) // accept change and increase step-size
		{
			this.lambda *= 0.1f;
			for (int i = 0; i < this.numParams; i++)
			{
				for(int j = 0; j < this.numParams; j++)
					this.hessian[i][j] = this.dampedHessian[i][j];
				this.gradient[i] = this.step[i];

				this.params[i] = this.newParams[i]; // leave the value set for next step
			}
			return true;
		}
		else
		{
			this.lambda *= 10.0;
			this.chiSquared = oldChiSquared; // restore chi squared
			return false;
		}
	}

	/**
	 * Calculates the model derivatives and value and the Chi Squared stat between the model
	 * and the data.
	 * @param xData the x data values.
	 * @param yData the y data values.
	 * @param sdValues	the standard deviation values for each y data value.
	 * @param hessian   the Hessian matrix to be updated.
	 * @param gradient  the gradient vector to be updated.
	 * @param model	    the model to be evaluated.
	 * @param params 	the model parameters to fit to the data.
	 * @param precisions 	the precision for convergence for each fit parameter.
	 * @return the Chi Squared stat between the model and the y data values, based on the model parameters passed in.
	 * @throws CancelledException if the calculation is cancelled.
	 */
	private static float computeChiSquared(float[][] xData, float[] yData, float[] sdValues,
										   double[][] hessian, double[] gradient, float[] params,
										   GradientFunction model, float[] precisions)
		throws CancelledException
	{
		// The sum accumulates in float and is divided by the number of points, so this is a mean
		// weighted squared residual.
		float chiSquared = 0f;
		int numDataPoints = xData.length;
		int numParams = params.length;
		float [] derivative = new float[numParams];

		// zero-fill the hessian and gradient

		for(int i = 0; i < numParams; i++)
		{
			// Only the lower triangle is cleared and accumulated, then mirrored at the end.
			for (int j = 0; j <= i; j++)
				hessian[i][j] = 0d;
			gradient[i] = 0d;
		}

		float[] point = new float[numParams + 1];
		for(int i = 0; i < numParams; i++)
			point[i] = params[i];
		float fp;
		float eta;
		float term;
		for(int dataPoint = 0; dataPoint < numDataPoints; dataPoint++)
		{
			point[numParams] = dataPoint;
			fp = model.eval(point, false);
			eta = 1.0F / (sdValues[dataPoint] * sdValues[dataPoint]); // weighting function
			// derivative is reused across points, so evalGradient below must overwrite every entry
			// each time.
			term = yData[dataPoint] - fp;

			// compute derivative
			model.evalGradient(point, derivative, null, fp);

			// Calculate the contribution to the Hessian
			// and residuals for this data point.

			for (int i = 0; i < numParams; i++)
			{
				float derivI = derivative[i] * eta;
				for (int j = 0; j <= i; j++)
				{
					hessian[i][j] += derivI * derivative[j];
				}
				gradient[i] += term * derivI;
			}
			chiSquared += term * term * eta;
		}

		// copy lower triangle to upper triangle in the Hessian

		for (int i = 1; i < numParams; i++)
			for (int j = 0; j < i; j++)
				hessian[j][i] = hessian[i][j];

		return chiSquared / (float)numDataPoints;
	}
    
}
