package com.velsavia.math;

import com.velsavia.expression.Expression;
import com.velsavia.expression.ExpressionException;
import com.velsavia.expression.ExpressionParser;
import com.velsavia.expression.NamedVariable;
import com.velsavia.platform.ExitStatus;
import com.velsavia.util.CancelledException;
import com.velsavia.util.MonitorWorker;

/**
 * Code for performing Levenberg-Marquardt optimization of a model fitted to non-linear data and various tests.
 */
public class Marquardt
{
	/**
	 * The default maximum iterations.
	 */
	public static final int DEFAULT_MAX_ITERATIONS = 500;

	/**
	 * The default scale factor for the parameter step.
	 */
	public static final float DEFAULT_SCALE_FACTOR = 1.0F;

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
	 * The mean squared error of the current model fit.
	 */
	float meanSquaredError = -1f;
	
	/**
	 * The number of variables being fitted.
	 */
	int numVars;

	/**
	 * The model to be fitted to the data.
	 */
	Expression model;

	/**
	 * The variables to be fitted to the data.
	 */
	NamedVariable[] variables;

	/**
	 * Optional bounds for each fit variable; any entry may be null.
	 */
	ParameterBounds[] observers = null;

	/**
	 * The x data values.
	 */
	float [] xData;

	/**
	 * The independent variable.
	 */
	NamedVariable independentVariable;

	/**
	 * The Marquardt gradient vector.
	 */
	float[] gradient = null;
	
	/**
	 * The precomputed derivatives expressions for each variable.
	 */
	Expression[] derivatives;

	/**
	 * The step for this iteration of the Marquardt model fit.
	 */
	float[] scaledGradient = null;

	/**
	 * The factor by which the step is to be scaled before being added to the fit parameters.
	 */
	float scaleFactor;

	/**
	 * The Marquardt Hessian matrix.
	 */
	float[][] hessian;

	/**
	 * The damped Hessian matrix.
	 */
	float[][] dampedHessian = null;

	/**
	 * The Lambda constant of the Marquardt fitting method.
	 */
	double lambda;

	/**
	 * Space for saving model parameters before taking a step in the Marquardt procedure.
	 */
	double[] savedParams = null;

	/**
	 * Space for saving model parameters.
	 */
	double[] newParams = null;

	/**
	 * Self-test method.
	 */
	public static void selfTest(String[] args)
	{
		// First test: the data lie exactly on y = x*x, so starting from a=11, b=-10, c=10 the fit
		// should end near a=1, b=0, c=0.
		float [] xData = new float[4];
		float [] yData = new float[4];
		float [] sdValues = new float[4];
		float [] precisions = new float[3];
		xData[0] = 0f;
		xData[1] = 0.5f;
		xData[2] = 1f;
		xData[3] = 2f;
		yData[0] = 0f;
		yData[1] = 0.25f;
		yData[2] = 1f;
		yData[3] = 4f;
		for(int i = 0; i < xData.length; i++)
			sdValues[i] = 1f;
		for(int i = 0; i < precisions.length; i++)
			precisions[i] = 1e-10F;
		ExpressionParser parser = new ExpressionParser();
		java.util.List<NamedVariable> variables = new java.util.LinkedList<NamedVariable>();
		// The first entry is the independent variable. The rest become the fit variables in list
		// order, matching the order of precisions.
		variables.add(new NamedVariable("x", 0.0));
		variables.add(new NamedVariable("a", 11.0));
		variables.add(new NamedVariable("b", -10.0));
		variables.add(new NamedVariable("c", 10.0));
		try
		{
			parser.setVariables(variables);
		}
		catch(IllegalArgumentException e)
		{
			System.err.print("Marquardt.main(): ERROR: ");
			e.printStackTrace();
			System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
		}
		NamedVariable xVar = variables.get(0);
		NamedVariable[] vars = new NamedVariable[variables.size() - 1];
		for(int i = 1; i < variables.size(); i++)
			vars[i-1] = variables.get(i);
		Expression expression = null;		
		try
		{
			expression = parser.parse( "a*x*x + b*x + c").simplify();
		}
		catch(ExpressionException ex)
		{
			System.err.print("Marquardt.main(): ERROR: ");
			ex.printStackTrace();
			System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
		}
		System.out.println("Fitting expression: " + expression.toString());
		System.out.println("Derivatives are: ");
		for(int i = 0; i < vars.length; i++)
			System.out.println("    " + expression.differentiate(vars[i]).simplify().toString());
		Marquardt marquardt = null;
		try
		{
			// All sd values are 1, so the weighted error equals the plain mean squared residual.
			marquardt = new Marquardt(xData, yData, sdValues, precisions, expression, vars, xVar, 1f);
		}
		catch (IllegalArgumentException e)
		{
			System.err.println("Marquardt.main(): ERROR: ");
			e.printStackTrace();
			System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
		}
		try
		{
			marquardt.fit(200, null);
			for(int i = 0; i < vars.length; i++)
				System.out.println("Variable " + vars[i].toString() + " fit value=" + vars[i].getValue());
		}
		catch(NotConvergedException ex)
		{
			System.err.println("Marquardt.main(): " + ex.getMessage() + ".");
		}
		catch (CancelledException e)
		{
			System.err.println("Marquardt.main(): " + e.getMessage() + ".");
		}
	
		// Second test reuses the arrays. y halves every 0.5 in x, so M0*exp(-x/T2) should fit with
		// M0=10 and T2=0.5/ln 2, about 0.721.
		xData[0] = 0f;
		xData[1] = 0.5f;
		xData[2] = 1f;
		xData[3] = 1.5f;
		yData[0] = 10f;
		yData[1] = 5f;
		yData[2] = 2.5f;
		yData[3] = 1.25f;
		// There are now two fit variables, so precisions needs length 2. sdValues keeps length 4
		// to match the data.
		precisions = new float[2];
		for(int i = 0; i < precisions.length; i++)
			precisions[i] = 1e-10F;
		variables = new java.util.LinkedList<NamedVariable>();
		variables.add(new NamedVariable("x", 0.0));
		variables.add(new NamedVariable("M0", 1.0));
		variables.add(new NamedVariable("T2", 1.0));
		try
		{
			parser.setVariables(variables);
		}
		catch(IllegalArgumentException e)
		{
			System.err.println("Marquardt.main(): ERROR: ");
			e.printStackTrace();
			System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
		}
		xVar = variables.get(0);
		vars = new NamedVariable[variables.size() - 1];
		for(int i = 1; i < variables.size(); i++)
			vars[i-1] = variables.get(i);
		expression = null;		
		try
		{
			expression = parser.parse( "M0*exp(-x/T2)").simplify();
		}
		catch(ExpressionException ex)
		{
			System.err.print("Marquardt.main(): ERROR: ");
			ex.printStackTrace();
			System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
		}
		System.out.println("Fitting expression: " + expression.toString());
		System.out.println("Derivatives are: ");
		for(int i = 0; i < vars.length; i++)
			System.out.println("    " + expression.differentiate(vars[i]).simplify().toString());
		marquardt = null;
		try
		{
			marquardt = new Marquardt(xData, yData, sdValues, precisions, expression, vars, xVar, 1f);
		}
		catch (IllegalArgumentException e)
		{
			System.err.print("Marquardt.main(): ERROR: ");
			e.printStackTrace();
			System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
		}
		try
		{
			marquardt.fit(200, null);
			for(int i = 0; i < vars.length; i++)
				System.out.println("Variable " + vars[i].toString() + " fit value=" + vars[i].getValue());
		}
		catch(NotConvergedException ex)
		{
			System.err.print("Marquardt.main(): ERROR: ");
			ex.printStackTrace();
		}
		catch (CancelledException e)
		{
			System.err.println("Marquardt.main(): " + e.getMessage() + ".");
		}
	}

	/**
	 * Constructs a Marquardt optimizer for a given set of data.
	 * @param xData     x data array.
	 * @param yData     y data array.  This array must be the same length as xData.
	 * @param sdValues	standard deviation values for each y data value.  This array may be null,
	 * 			in which case the values are assumed to be of unity weight.
	 * @param precisions the precision for convergence for each fit variable.
	 * @param model 	the model to be fitted to the data, with all variables defined.
	 * @param variables the variables to be fitted to the data.  Each of these should be defined in the
	 *                  model equation.
	 * @param xVar 	the independent variable.  This should be present only in the model equation
	 * 			(i.e. undefined) and should have zero, or the first x datum value, as its value.
	 * @param scaleFactor the factor by which the parameter step is scaled at each iteration.
	 * @throws IllegalArgumentException if the x, y and sd data are not self-consistent,
	 * or the precisions array length is not equal to the variables array length, or if there are
	 * non-positive standard deviation values.
	 */
	public Marquardt(float[] xData, float[] yData, float[] sdValues, float[] precisions, Expression model, NamedVariable[] variables, NamedVariable xVar, float scaleFactor)
	{
		// The arrays and variables are held by reference, not copied. The variables' values are
		// changed in place and hold the fitted result after fit.
		this.xData = xData;
		this.yData = yData;
		this.sdValues = sdValues;
		this.precisions = precisions;
		this.numVars = variables.length;
		this.model = model;
		this.variables = variables;
		this.independentVariable = xVar;
		this.scaleFactor = scaleFactor;
		this.gradient = new float[this.numVars];
		this.scaledGradient = new float[this.numVars];
		this.savedParams = new double[this.numVars];
		this.newParams = new double[this.numVars];
		this.hessian = new float[this.numVars][this.numVars];
		this.dampedHessian = new float[this.numVars][this.numVars];

		// At least as many data points as fit variables are needed: 3 variables with 4 points
		// pass, 5 with 4 fail. A null sdValues is replaced by unit weights only when every earlier
		// check passes.
		if(this.xData == null)
			throw new IllegalArgumentException("x data values have not been set");
		else if(this.yData == null)
			throw new IllegalArgumentException("y data values have not been set");
		else if(this.xData.length != this.yData.length)
			throw new IllegalArgumentException("x and y data arrays are of different lengths (" + xData.length + " and " + yData.length + " respectively)");
		else if (this.numVars > this.xData.length)
			throw new IllegalArgumentException("number of fit variables (" + this.numVars +
				") is greater than the number of data values (" + this.xData.length + "); this is ill-conditioned");
		else if (this.numVars != this.precisions.length)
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
		// This runs after the positivity loop, so a short array with a bad value reports the
		// non-positive value first.
		if (this.sdValues.length != this.xData.length)
			throw new IllegalArgumentException("number of sd values does not match number of data values");
		
		// A null entry makes computeMeanSquaredError use a forward difference for that variable
		// instead of a symbolic derivative.
		derivatives = new Expression[this.numVars];
		for(int i = 0; i < this.numVars; i++)
		{
			if (this.model.isConstant())
			{
				derivatives[i] = this.model.differentiate(this.variables[i]);
				if(derivatives[i] != null)
					derivatives[i] = derivatives[i].simplify();
			}
			else
			{
				derivatives[i] = null;
			}
		}
	}
	
	/**
	 * Sets whether bounds are to applied to one or more parameters during the fit.
	 * @param observers the array of ParameterBounds objects to police the fit parameters.
	 *			There may be one entry per fit parameter, and any of these may be null if no checking is required for that parameter.
	 * 		If you do not wish to police any of your parameters, just specify an array of the correct length {@code (numVars)}, but with {@code null}
	 * 		elements.
	 */
	public void setObservers(ParameterBounds[] observers)
	{
		// When not null, the array must have at least numVars entries, because attemptStep indexes
		// it by variable.
		this.observers = observers;
	}
	
	/**
	 * Changes the y-values of the data to be fitted.  This avoids having to construct another
	 * Marquardt object if you only want to fit a different set of y-values.
	 * @param yData the y-values.  This must be of the same length as the x-values array.
	 */
	public void setYValues(float[] yData)
	{
		if(yData == null)
			throw new IllegalArgumentException("null y-values array");
		if(this.xData == null)
			throw new IllegalArgumentException("null x-values array");
		if(this.xData.length != yData.length)
			throw new IllegalArgumentException("y-values array length (" + yData.length + ") is not the same as the x-values array length (" + this.xData.length + ")");
		// Only the y data changes. x data, weights, variables and derivatives stay as constructed,
		// and the next fit starts from the variables' current values.
		this.yData = yData;
		
		// reset internal state
		this.gradient = new float[this.numVars];
		this.scaledGradient = new float[this.numVars];
		this.savedParams = new double[this.numVars];
		this.newParams = new double[this.numVars];
		this.hessian = new float[this.numVars][this.numVars];
		this.dampedHessian = new float[this.numVars][this.numVars];
	}

	/**
	 * Performs the Marquardt fit of the data to the model.
	 * @param monitor 	monitor worker allows for cancellation; may be null if a cancel function is not required.
	 * @return the damped Hessian.
	 * @throws NotConvergedException if the fit fails to converge within the default number of iterations.
	 * @throws CancelledException when the fit is cancelled by the user using a <code>MonitorWorker</code>.
	 */
	public float [][] fit(MonitorWorker monitor)
		throws NotConvergedException, CancelledException
	{
		return this.fit(Marquardt.DEFAULT_MAX_ITERATIONS, monitor);
	}


	/**
	 * Performs the Marquardt fit of the data to the set of equations, with a maximum number of iterations.
	 * @param maxIterations 	the maximum number of iterations to attempt before throwing a
	 * 		<code>NotConvergedException</code>.
	 * @param monitor 	monitor worker allows for cancellation; may be null if a cancel function is not required.
	 * @return the damped Hessian.
	 * @throws NotConvergedException if the fit fails to converge within a given number of iterations.
	 * @throws CancelledException when the fit is cancelled by the user using a <code>MonitorWorker</code>.
	 */
	public float [][] fit(int maxIterations, MonitorWorker monitor)
		throws NotConvergedException, CancelledException
	{
		// Each call restarts from the initial lambda and recomputes the error, Hessian and
		// gradient at the current variable values.
		this.lambda = Marquardt.INITIAL_LAMBDA; // this determines the first step size

		this.meanSquaredError = computeMeanSquaredError(this.xData, this.yData, this.sdValues,
			this.hessian, this.gradient, this.model, this.variables, this.precisions, this.independentVariable, this.derivatives);

		boolean converged = false;
		int iterationCount = 0;
		float prevError = this.meanSquaredError;
		
		// test for convergence
		double[] prevParams = new double[this.numVars];
		// Snapshot of the starting values, compared against after each accepted step.
		for(int i = 0; i < this.numVars; i++)
			prevParams[i] = this.variables[i].getValue();
        
		// Each rejection multiplies lambda by 10. From 1e-3, 42 rejections in a row pass
		// Float.MAX_VALUE, which ends the loop without an exception and keeps the last accepted
		// values.
		while(!converged && (this.lambda != 0.0) && (this.lambda < Float.MAX_VALUE))
		{
			// Cancellation is checked once per pass, before the step is tried.
			if((monitor != null) && monitor.isCancelled())
				throw new CancelledException("cancelled");

			// Saved here because attemptStep replaces meanSquaredError when it accepts a step.
			float errorBefore = this.meanSquaredError;
			if(this.attemptStep())
			{
				// test for convergence on the fit variables
				converged = true;
				for(int i = 0; i < this.numVars; i++)
				{
					// Every snapshot is refreshed even after one variable fails, so the next
					// comparison uses this step's values.
					if(StrictMath.abs((float)(this.variables[i].getValue() - prevParams[i])) > this.precisions[i])
						converged = false;
					prevParams[i] = this.variables[i].getValue();
				}

			}
			else
				converged = false;

			// Both tests must pass. Every variable moved less than its precision, and the error
			// changed by under one part in a million or fell below 1e-10.
			if(converged)
				// test for convergence on the mean squared error
				converged = StrictMath.abs((double)(errorBefore - this.meanSquaredError) / this.meanSquaredError) < 1e-6 ||
					this.meanSquaredError < 1e-10;

			// Rejected steps count too, so maxIterations bounds passes, not accepted steps.
			iterationCount++;
			if(iterationCount > maxIterations)
				throw new NotConvergedException(maxIterations);
		}

		// With lambda 0, attemptStep solves with the undamped Hessian at the final values and
		// returns before moving any variable. The solved matrix is what fit returns.
		this.lambda = 0.0;
		this.attemptStep(); // resets the calculation of the Hessian with the final variable values
		
		return this.dampedHessian;
			
	}

	/**
	 * Returns the RMS current fit by the fit parameters.
	 * @exception NotFittedException if no fit has yet been undertaken.
	 */
	public float getRms()
		throws NotFittedException
	{
		// A negative error means fit has not run, since the field starts at -1.
		if(this.meanSquaredError < 0f)
			throw new NotFittedException("Marquardt has not yet performed a fit");

		// This error is unweighted, so sd values are ignored. It also leaves the independent
		// variable set to the last x value.
		double rmsError = 0.0;
		double nextError;
		for(int i = 0; i < this.xData.length; i++)
		{
			this.independentVariable.setValue(this.xData[i]);
			nextError = this.yData[i] - this.model.evaluate();
			rmsError += nextError * nextError;
		}

		return (float)Math.sqrt(rmsError / this.xData.length);
	}

	/**
	 * Performs a dampened Marquardt step for the current fit parameters, if the error has decreased after the step.
	 * @return true if the fit error decreased.
	 */
	private boolean attemptStep()
	{
		// Damping scales only the diagonal. For example, lambda 1e-3 turns a diagonal 4.0 into
		// 4.004.
		for (int i = 0; i < this.numVars; i++)
		{
			for(int j = 0; j < this.numVars; j++)
			{
				this.dampedHessian[i][j] = this.hessian[i][j];
			}
			this.dampedHessian[i][i] = this.hessian[i][i] * (float)(1 + this.lambda);
			// The right-hand side is divided by scaleFactor before the solve, and the default of 1
			// leaves it unchanged.
			this.scaledGradient[i] = this.gradient[i] / this.scaleFactor;
		}

		try
		{
			// A singular system counts as a rejected step. Raising lambda makes the diagonal more
			// dominant for the next try.
			MatrixUtils.solve(this.dampedHessian, this.scaledGradient);
		}
		catch(NotFittedException e)
		{
			this.lambda *= 10.0;
			return false;
		}

		if (this.lambda == 0.0) // in this case, no change is needed
			return false;
		
		// save and update the variables by the scaledGradient

		for (int i = 0; i < this.numVars; i++)
		{
			// Variables are moved in place because the model reads their current values when it is
			// evaluated.
			this.savedParams[i] = this.variables[i].getValue();
			this.variables[i].setValue(this.savedParams[i] + this.scaledGradient[i]);
			
			if((this.observers != null) && (this.observers[i] != null))
			{
				// do parameter bounding
				this.observers[i].clamp(this.variables[i]);
				
				// adjust the step accordingly
				this.scaledGradient[i] = (float)(this.variables[i].getValue() - this.savedParams[i]);
			}
			this.newParams[i] = this.variables[i].getValue();
		}

		float previousError = this.meanSquaredError;
		// dampedHessian and scaledGradient are reused as outputs here. They receive the Hessian
		// and gradient at the trial values, which become current only if the step is accepted.
		this.meanSquaredError = computeMeanSquaredError(this.xData, this.yData, this.sdValues,
			this.dampedHessian, this.scaledGradient, this.model, this.variables, this.precisions, this.independentVariable, this.derivatives);


		// restore the variables
		for (int i = 0; i < this.numVars; i++)
			this.variables[i].setValue(this.savedParams[i]);
			
		// Only a strict decrease is accepted, so an equal error counts as a rejection.
		if(this.meanSquaredError < previousError) // accept change and increase step-size
		{
			this.lambda *= 0.1f;
			for (int i = 0; i < this.numVars; i++)
			{
				for(int j = 0; j < this.numVars; j++)
					this.hessian[i][j] = this.dampedHessian[i][j];
				this.gradient[i] = this.scaledGradient[i];

				this.variables[i].setValue(this.newParams[i]); // leave the value set for next step
			}
			return true;
		}
		else
		{
			this.lambda *= 10.0;
			this.meanSquaredError = previousError; // restore error
			return false;
		}
	}

	/**
	 * Calculates the model derivatives and value and the mean squared error between the model
	 * and the data.
	 * @param xData the x data values.
	 * @param yData the y data values.
	 * @param sdValues	the standard deviation values for each y data value.
	 * @param hessian   the Hessian matrix to be updated.
	 * @param gradient  the gradient vector to be updated.
	 * @param model	    the model to be evaluated.
	 * @param variables the data values the model depends on.
	 * @param precisions the precision for convergence for each fit variable.
	 * @param independentVariable the independent variable for the model.
	 * @param derivatives the pre-computed derivative equations for each variable.
	 * @return the mean squared error between the model and the y data values.
	 */
	private static float computeMeanSquaredError(float[] xData, float[] yData, float[] sdValues, float[][] hessian, float[] gradient, Expression model,
		NamedVariable[] variables, float[] precisions, NamedVariable independentVariable, Expression[] derivatives)
	{
		// hessian and gradient are filled in place. The result is the sum of eta*residual^2 over
		// the number of points: residuals 1 and -1 with unit sd on 2 points give 1.
		float error = 0f;
		int numDataPoints = xData.length;
		int numVars = variables.length;
		float [] derivative = new float[numVars];

		// zero-fill the hessian and gradient

		for(int i = 0; i < numVars; i++)
		{
			// Only the lower triangle is cleared and accumulated. It is mirrored to the upper
			// triangle at the end.
			for (int j = 0; j <= i; j++)
				hessian[i][j] = 0f;
			gradient[i] = 0f;
		}
		double fp;
		float eta;
		float term;
		for(int point = 0; point < numDataPoints; point++)
		{
			// The model and symbolic derivatives read the independent variable, so it must be set
			// before each evaluation.
			independentVariable.setValue(xData[point]);
			fp = model.evaluate();
			// For example, sd 0.5 gives weight 4.
			eta = 1.0F / (sdValues[point] * sdValues[point]); // weighting function
			term = (float)(yData[point] - fp);

			// compute derivative

			for (int i = 0; i < numVars; i++)
			{
				if(derivatives[i] != null)
					derivative[i] = (float)derivatives[i].evaluate();
				else
				{
					// compute the derivative numerically
					// this stupidly complicated piece of code exists to avoid
					// having to have to create a new NamedVariable object to hold
					// the modified instance of this variable.

					double varfp;
					double originalVal = variables[i].getValue();
					// This is a forward difference with the variable's precision as the step:
					// precision 1e-3 and a model change of 2e-3 give a derivative of 2. The value
					// is put back so later variables and points see the unmoved parameter.
					variables[i].setValue(originalVal + precisions[i]);
					varfp = model.evaluate();
					derivative[i] = (float)(((varfp - fp) / precisions[i]));
					variables[i].setValue(originalVal);
				}
			}						

			// Calculate the contribution to the Hessian
			// and residuals for this data point.

			float derivI;
			for (int i = 0; i < numVars; i++)
			{
				derivI = derivative[i] * eta;
				for (int j = 0; j <= i; j++)
				{
					hessian[i][j] += derivI * derivative[j];
				}
				// The gradient accumulates weighted residual times derivative, the right-hand side
				// of the Marquardt system.
				gradient[i] += term * derivI;
			}
			error += term * term * eta;
		}

		// copy lower triangle to upper triangle in the Hessian

		for (int i = 1; i < numVars; i++)
			for (int j = 0; j < i; j++)
				hessian[j][i] = hessian[i][j];

		return error / (float)numDataPoints;
	}
    
}
