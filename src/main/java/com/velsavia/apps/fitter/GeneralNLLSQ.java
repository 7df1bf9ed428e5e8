package com.velsavia.apps.fitter;

import com.velsavia.expression.Expression;
import com.velsavia.expression.ExpressionException;
import com.velsavia.expression.ExpressionParser;
import com.velsavia.expression.NamedVariable;
import com.velsavia.image.ReadableImage;
import com.velsavia.math.Marquardt;
import com.velsavia.math.NotFittedException;
import com.velsavia.util.CancelledException;
import com.velsavia.util.InvalidArgumentException;

import java.io.IOException;
import java.text.ParseException;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;

/**
 * General expression-based non-linear least-squares fit.
 */
class GeneralNLLSQ extends SelectableFittableFunction implements FittableFunction
{
	/**
	 * These tokens are not read anywhere in this class; renaming them changes nothing shown here.
	 */
	private static final String FORMULA_TOKEN = "formula";
	private static final String INDEP_VAR_NAME_TOKEN = "varName";
	private static final String INDEP_VAR_SCALING_FACTOR_TOKEN = "varScaleFactor";
	private static final String N_FIT_VARS_TOKEN = "#fitVars";
	private static final String FIT_VARS_TOKEN = "fitVars";
	private static final String CONSTANTS_TOKEN = "constants";

	private static final String DEFAULT_INDEP_VAR_NAME = "x";
	/**
	 * Iteration cap handed to the Marquardt fit on every call to fit().
	 */
	static final int MAX_ITER = 1000;
	
	@Override
	public String getFunctionName() 
	{
		return "General Least-Squares";
	}

	@Override
	public String getFunctionDescription() 
	{
		return "general non-linear least-squares";
	}

	/**
	 * Gets the name of the independent variable for this fitter function (e.g. "TI" for an inversion recovery function).
	 *
	 * @return the name.
	 */
	@Override
	public String getIndependentVariableName()
	{
		return this.independentVarName;
	}
	
	
	/**
	 * Gets the units of the independent variable for this fitter function (e.g. "ms" for an inversion recovery or echo time function).
	 *
	 * @return the units.
	 */
	@Override
	public String getIndependentVariableUnits()
	{
		return "";
	}

	
	/**
	 * Indicates whether there is a stored numberical value of the independent variable associated with the given image.
	 *
	 * @return true only if there is a stored numerical value.
	 */
	@Override
	public boolean canGetIndependentVariableValueFromImage()
	{
		return false; // we do not have any information stored in the image itself
	}

	
	/**
	 * Gets the value of the independent variable associated with this image.
	 *
	 * @param i the input image.
	 * @param index index of input image.
	 *
	 * @return the value of the independent variable, or null if there is none.
	 */
	@Override
	public Float getIndependentVariableValue(ReadableImage i, int index)
	{
		return null;
	}

	
	/**
	 * Get a list of names of variables being fitted.
	 *
	 * @return array of Strings of names.
	 */
	@Override
	public String[] getVarNames()
	{
		String[] names = new String[this.fitVars.length];
		for (int i = 0; i < this.fitVars.length; i++)
			names[i] = this.fitVars[i].getName();
			
		return names;
	}
	
	
	/**
	 * Get the units of the variables being fitted.
	 *
	 * @return array of Strings of units.
	 */
	@Override
	public String[] getVarUnits()
	{
		String[] units = new String[this.fitVars.length];
		Arrays.fill(units, "units N/A");	
		return units;
	}


	/**
	 * Return the option name for these functions.
	 */
	public static String getOptionName()
	{
		return "LSQ";
	}
	

	/**
	 * The option used to supply the formula to use.
	 */
	private static final Option EXPRESSION_OPTION;
	
	/**
	 * The option used to supply the first fit variable.
	 */
	private static final Option Q1_OPTION;
	
	/**
	 * The option used to supply the second fit variable.
	 */
	private static final Option Q2_OPTION;
	
	/**
	 * The option used to supply the third fit variable.
	 */
	private static final Option Q3_OPTION;
	
	/**
	 * The option used to supply the fourth fit variable.
	 */
	private static final Option Q4_OPTION;
	
	/**
	 * The option used to supply the fifth fit variable.
	 */
	private static final Option Q5_OPTION;
	
	/**
	 * The option used to supply the sixth fit variable.
	 */
	private static final Option Q6_OPTION;
	
	/**
	 * The option used to supply the first constant.
	 */
	private static final Option C1_OPTION;
	
	/**
	 * The option used to supply the second constant.
	 */
	private static final Option C2_OPTION;
	
	/**
	 * The option used to supply the third constant.
	 */
	private static final Option C3_OPTION;
	
	/**
	 * The option used to supply a different name for the independent variable.
	 */
	private static final Option INDEP_VAR_NAME_OPTION;
	
	/**
	 * The option used to supply different scaling factor for the independent variable values.
	 */
	private static final Option X_SCALE_OPTION;

	/**
	 * Options for this function.
	 */
	private static final Option[] OPTIONS;
	
	/**
	 * OptionBuilder keeps its settings in static state, and each create() call consumes them.
	 * Every hasArg/withDescription/withArgName/withType/withLongOpt group must therefore come
	 * directly before its own create() call.
	 */
	static
	{		
		OptionBuilder.hasArg(true);
		OptionBuilder.withDescription("Sets expression to fit.");
		OptionBuilder.withArgName("expression");
		OptionBuilder.withType("");
		OptionBuilder.withLongOpt("expression");
		EXPRESSION_OPTION = OptionBuilder.create("e");
		
		OptionBuilder.hasArg(true);
		OptionBuilder.withDescription("Sets five values that are used to specify the first fit variable.");
		OptionBuilder.withArgName("var,min,max,guess,scale");
		OptionBuilder.withType("");
		OptionBuilder.withLongOpt("q1");
		Q1_OPTION = OptionBuilder.create("1");
		
		OptionBuilder.hasArg(true);
		OptionBuilder.withDescription("Sets five values that are used to specify the second fit variable.");
		OptionBuilder.withArgName("var,min,max,guess,scale");
		OptionBuilder.withType("");
		OptionBuilder.withLongOpt("q2");
		Q2_OPTION = OptionBuilder.create("2");
		
		OptionBuilder.hasArg(true);
		OptionBuilder.withDescription("Sets five values that are used to specify the third fit variable.");
		OptionBuilder.withArgName("var,min,max,guess,scale");
		OptionBuilder.withType("");
		OptionBuilder.withLongOpt("q3");
		Q3_OPTION = OptionBuilder.create("3");
		
		OptionBuilder.hasArg(true);
		OptionBuilder.withDescription("Sets five values that are used to specify the fourth fit variable.");
		OptionBuilder.withArgName("var,min,max,guess,scale");
		OptionBuilder.withType("");
		OptionBuilder.withLongOpt("q4");
		Q4_OPTION = OptionBuilder.create("4");
		
		OptionBuilder.hasArg(true);
		OptionBuilder.withDescription("Sets five values that are used to specify the fifth fit variable.");
		OptionBuilder.withArgName("var,min,max,guess,scale");
		OptionBuilder.withType("");
		OptionBuilder.withLongOpt("q5");
		Q5_OPTION = OptionBuilder.create("5");
		
		OptionBuilder.hasArg(true);
		OptionBuilder.withDescription("Sets five values that are used to specify the sixth fit variable.");
		OptionBuilder.withArgName("var,min,max,guess,scale");
		OptionBuilder.withType("");
		OptionBuilder.withLongOpt("q6");
		Q6_OPTION = OptionBuilder.create("6");
		
		OptionBuilder.hasArg(true);
		OptionBuilder.withDescription("Specifies the first constant in the formula, with the specified name and value.");
		OptionBuilder.withArgName("name=value");
		OptionBuilder.withType("");
		OptionBuilder.withLongOpt("const1");
		C1_OPTION = OptionBuilder.create("c1");
		
		OptionBuilder.hasArg(true);
		OptionBuilder.withDescription("Specifies the second constant in the formula, with the specified name and value.");
		OptionBuilder.withArgName("name=value");
		OptionBuilder.withType("");
		OptionBuilder.withLongOpt("const2");
		C2_OPTION = OptionBuilder.create("c2");
		
		OptionBuilder.hasArg(true);
		OptionBuilder.withDescription("Specifies the third constant in the formula, with the specified name and value.");
		OptionBuilder.withArgName("name=value");
		OptionBuilder.withType("");
		OptionBuilder.withLongOpt("const3");
		C3_OPTION = OptionBuilder.create("c3");
		
		OptionBuilder.hasArg(true);
		OptionBuilder.withDescription("Sets a different name for the independent variable (default: " + DEFAULT_INDEP_VAR_NAME + ").");
		OptionBuilder.withArgName("name");
		OptionBuilder.withType("indep-var-name");
		OptionBuilder.withLongOpt("indep-var-name");
		INDEP_VAR_NAME_OPTION = OptionBuilder.create("i");;
		
		OptionBuilder.hasArg(true);
		OptionBuilder.withDescription("Sets a scaling factor by which all the x-values are multiplied before fitting.");
		OptionBuilder.withArgName("factor");
		OptionBuilder.withType("scale-factor");
		OptionBuilder.withLongOpt("scale-factor");
		X_SCALE_OPTION = OptionBuilder.create("s");
		
		// This order is the order returned by getFunctionOptions().
		OPTIONS = new Option[] {EXPRESSION_OPTION, Q1_OPTION, Q2_OPTION, Q3_OPTION, Q4_OPTION, Q5_OPTION, Q6_OPTION,
								C1_OPTION, C2_OPTION, C3_OPTION, INDEP_VAR_NAME_OPTION, X_SCALE_OPTION};
	};
	
	// private variables
	private final String expressionString;
	private final String independentVarName;
	private final double indepVarScalingFactor;
	private final FitVariable[] fitVars;
	private final NamedVariable[] constants;
	/**
	 * One entry per fit variable, in the same order as fitVars.
	 */
	private final float[] prec; // controls precision with which parameter values must match to achieve convergence of the Marquardt search

	/**
	 * Get the options specific to this function.
	 */
	public static Option[] getFunctionOptions()
	{
		return OPTIONS;
	}

	
	/**
	 * FittableFunction constructor.
	 */
	public GeneralNLLSQ()
	{
		this.expressionString = null;
		this.fitVars = null;
		this.constants = null;
		this.independentVarName = null;
		// A float literal widened to double; the value is exactly 1.0.
		this.indepVarScalingFactor = 1.0f;
		this.prec = null;
	}
	

	/**
	 * Construct a GeneralNLLSQ function with the given properties.
	 *
	 * @param expressionString          The Expression string to use.
	 * @param fitVars                   The fit variables to use.
	 * @param constants                 The constants to use.
	 * @param independentVarName        The name for the independent variable.
	 * @param indepVarScalingFactor     The scaling factor for the independent variable values.
	 *
	 * @throws InvalidArgumentException if a bad parameter is passed, or on some other application error.
	 */
	public GeneralNLLSQ(final String      expressionString,
	                    final FitVariable[] fitVars,
	                    final NamedVariable[] constants,
	                    final String        independentVarName,
	                    final double        indepVarScalingFactor)
		throws InvalidArgumentException
	{
		// fitVars must be non-null, because its length is read a few lines below.
		this.fitVars = fitVars;
		// This must be assigned before checkExpression runs at the end, since that method reads
		// this.constants.
		this.constants = constants;
		this.independentVarName = independentVarName;
		this.indepVarScalingFactor = indepVarScalingFactor;
		// Tolerance is 1e-8 divided by the variable's scale. For example, scale 100 gives 1e-10
		// and scale 0.001 gives 1e-5.
		this.prec = new float[fitVars.length];
		for (int i=0; i  < this.prec.length; i++)
			this.prec[i] = (float)(0.00000001/fitVars[i].getScale());
		this.expressionString = expressionString;

		// check that the expression is valid
		int nFitVars = fitVars.length;
		// The zero values are placeholders; they only let the parser resolve names during
		// validation.
		NamedVariable[] fitVariables = new NamedVariable[nFitVars]; // we have a zero value to start with
		for (int i = 0; i < nFitVars; i++)  // for each of the fit variables
			fitVariables[i] = new NamedVariable(fitVars[i].getName(), 0.0);
		NamedVariable indepVar = new NamedVariable(this.independentVarName, 0.0);
		// This validates at construction, so a bad formula or unknown name throws
		// InvalidArgumentException here rather than during a fit.
		checkExpression(expressionString, fitVariables, indepVar);
	}
	
	
	/**
	 * Parses the expression with the given variables and the constants, and simplifies it.
	 *
	 * @param expression		The expression to parse.
	 * @param fitVariables		Variables you are fitting.
	 * @param indepVar			The independent variable.
	 *
	 * @return the parsed expression.
	 *
	 * @throws InvalidArgumentException if the expression is invalid.
	 */
	 Expression checkExpression(final String expression,
	                            final NamedVariable[] fitVariables,
	                            final NamedVariable indepVar)
		throws InvalidArgumentException
	{
		// The fit variables and the independent variable are registered as variables; constants
		// are registered separately below.
		ExpressionParser parser = new ExpressionParser();
		List<NamedVariable> allVariables = new LinkedList<NamedVariable>();
		for (NamedVariable v : fitVariables)
			allVariables.add(v);
		allVariables.add(indepVar);
		parser.setVariables(allVariables);

		// A null constants array is allowed and means the formula uses no constants.
		if (this.constants != null)
			for (int i = 0; i < this.constants.length; i++)
				parser.addConstant(constants[i].getName(), constants[i].getValue());

		try
		{
			// The fitting code sets values on the NamedVariable objects passed in here and then
			// evaluates the returned expression. It relies on the expression reading those same
			// objects.
			return parser.parse(expression).simplify();
		}
		catch (ExpressionException e)
		{
			// Parser errors are rethrown with the original exception kept as the cause.
			throw new InvalidArgumentException("invalid fit expression: " + e.getMessage(), e);
		}
	}


	/**
	 * FittableFunction constructor, based upon properties specified by the command line options.
	 *
	 * @param line                      The command line to parse.
     *
	 * @throws InvalidArgumentException if a bad parameter is passed, or on some other application error.
	 */
	public GeneralNLLSQ(CommandLine line) throws InvalidArgumentException
	{
		// get the expression
		String expressionStr;
		// The expression is the only mandatory option.
		if (line.hasOption(EXPRESSION_OPTION.getOpt()))
			expressionStr = line.getOptionValue(EXPRESSION_OPTION.getOpt());
		else
			throw new InvalidArgumentException("expression must be supplied with option -" + EXPRESSION_OPTION.getOpt());

		// parse the fit variables
		try
		{
			// Variables are collected in q1..q6 order, and gaps are skipped. For example, -1 and
			// -3 alone give two fit variables, and the result parameters follow this order.
			List<FitVariable> fitVarList = new LinkedList<FitVariable>();
			if (line.hasOption(Q1_OPTION.getOpt()))
				fitVarList.add(new FitVariable(line.getOptionValue(Q1_OPTION.getOpt())));
			if (line.hasOption(Q2_OPTION.getOpt()))
				fitVarList.add(new FitVariable(line.getOptionValue(Q2_OPTION.getOpt())));
			if (line.hasOption(Q3_OPTION.getOpt()))
				fitVarList.add(new FitVariable(line.getOptionValue(Q3_OPTION.getOpt())));
			if (line.hasOption(Q4_OPTION.getOpt()))
				fitVarList.add(new FitVariable(line.getOptionValue(Q4_OPTION.getOpt())));
			if (line.hasOption(Q5_OPTION.getOpt()))
				fitVarList.add(new FitVariable(line.getOptionValue(Q5_OPTION.getOpt())));
			if (line.hasOption(Q6_OPTION.getOpt()))
				fitVarList.add(new FitVariable(line.getOptionValue(Q6_OPTION.getOpt())));

			// At least one fit variable is required; constants alone are rejected.
			if (fitVarList.size() < 1)
				throw new InvalidArgumentException("no fit variables (use options --qn)");

			this.fitVars = fitVarList.toArray(new FitVariable[fitVarList.size()]);
		}
		catch (IOException e)
		{
			// A malformed "var,min,max,guess,scale" string surfaces as an IOException from
			// FitVariable.
			throw new InvalidArgumentException("parsing variable specification: " + e.getMessage());
		}

		// parse any constants
		try
		{
			List<NamedVariable> constantsList = new LinkedList<NamedVariable>();
			if (line.hasOption(C1_OPTION.getOpt()))
				constantsList.add(FitterPreset.parseConstant(line.getOptionValue(C1_OPTION.getOpt())));
			if (line.hasOption(C2_OPTION.getOpt()))
				constantsList.add(FitterPreset.parseConstant(line.getOptionValue(C2_OPTION.getOpt())));
			if (line.hasOption(C3_OPTION.getOpt()))
				constantsList.add(FitterPreset.parseConstant(line.getOptionValue(C3_OPTION.getOpt())));

			// An empty constant list becomes null, which checkExpression accepts.
			if (constantsList.size() > 0)
				this.constants = constantsList.toArray(new NamedVariable[constantsList.size()]);
			else
				this.constants = null;
		}
		catch (ParseException e)
		{
			throw new InvalidArgumentException("parsing constant specification: " + e.getMessage());
		}

		// get the independent variable name and independent variable scaling factor
		String indepVarName = DEFAULT_INDEP_VAR_NAME;
		// Without -i, the formula must use "x" for the independent variable.
		if (line.hasOption(INDEP_VAR_NAME_OPTION.getOpt()))
			indepVarName = line.getOptionValue(INDEP_VAR_NAME_OPTION.getOpt());
		this.independentVarName = indepVarName;

	    if (line.hasOption(X_SCALE_OPTION.getOpt()))
	    {
	    	double indepVarScalingFactor;
	    	try
	    	{
	    		// Any parseable double is accepted, including zero and negative values.
	    		indepVarScalingFactor = Double.parseDouble(line.getOptionValue(X_SCALE_OPTION.getOpt()));
	    	}
	    	catch (NumberFormatException e)
	    	{
	    		throw new InvalidArgumentException("bad independent variable value scaling factor");
	    	}
	    	this.indepVarScalingFactor = indepVarScalingFactor;
	    }
	    else
	    	this.indepVarScalingFactor = 1.0f;
		
	    // set up the precision for the Marquardt search
	    this.prec = new float[this.fitVars.length];
	    for (int i=0; i  < this.prec.length; i++)
	    	this.prec[i] = (float)(0.00000001/fitVars[i].getScale());
	    
	    this.expressionString = expressionStr;
	    
	    // check that the expression is valid
	    int nFitVars = fitVars.length;
	    NamedVariable[] fitVariables = new NamedVariable[nFitVars]; // we have a zero value to start with
	    for (int i = 0; i < nFitVars; i++)  // for each of the fit variables
	    	fitVariables[i] = new NamedVariable(this.fitVars[i].getName(), 0.0);
	    NamedVariable indepVar = new NamedVariable(this.independentVarName, 0.0);
	    // The same validation as the other constructor, now using the command-line constants.
	    checkExpression(expressionStr, fitVariables, indepVar);
	}

	
	/**
	 * Fits the expression to the data.
	 *
	 * @param x             The independent parameter values (e.g. TI, TE).
	 * @param y             The data values.
	 * @param nStdDevs      (not used).
	 * @param mask          (not used).
	 * @param pixelIndex    (not used).
	 *
	 * @throws NotFittedException       if a fitted variable is outside its range.
	 * @throws InvalidArgumentException if a bad parameter is passed.
	 */	
	@Override
	public FitResult fit(float[] x,
	                     float[] y,
	                     final Integer nStdDevs,
                         final Integer mask,
                         final Integer pixelIndex)
			throws NotFittedException, InvalidArgumentException
	{
		final int nFitVars = this.fitVars.length;
		// y must have at least x.length entries, and extra entries are ignored. Every standard
		// deviation is 1, so all points carry equal weight.
		final float[] data = new float[x.length];
		final float[] sdData = new float[x.length];
		final float[] scaledX = new float[x.length];
		for (int i = 0; i < data.length; i++)
		{
			scaledX[i] = (float)(x[i] * this.indepVarScalingFactor);
			data[i] = y[i];
			sdData[i] = 1.0f;
		}

		// set up the Marquardt fitter
	    NamedVariable[] fitVariables = new NamedVariable[nFitVars]; // we have a zero value to start with
	    for (int i = 0; i < nFitVars; i++)  // for each of the fit variables
	    	fitVariables[i] = new NamedVariable(this.fitVars[i].getName(), 0.0);
	    NamedVariable indepVar = new NamedVariable(this.independentVarName, 0.0);
	    Expression expression = this.checkExpression(this.expressionString, fitVariables, indepVar);
		Marquardt marq;
		try
		{
			marq = new Marquardt(scaledX,
					             data,
					             sdData,
					             this.prec,
					             expression,
					             fitVariables,
					             indepVar,
					             1.0f);
		}
		catch (IllegalArgumentException e)
		{
			// An IllegalArgumentException from the Marquardt setup is reported as
			// InvalidArgumentException.
			throw new InvalidArgumentException(e.getMessage());
		}

		// set up the initial guesses
		for (int i = 0; i < nFitVars; i++) // for each of the fit variables
		{
	    	// The guesses are set on the same objects passed to Marquardt, after it is constructed
	    	// and before it runs. A missing guess aborts the fit.
	    	Double initialGuess = this.fitVars[i].getInitialGuess();
	    	if (initialGuess == null)
	    		throw new InvalidArgumentException("an initial guess must be provided for fit variable " + this.fitVars[i].getName());
			fitVariables[i].setValue(initialGuess);
		}
		
		// now run the Marquardt fit
		try
		{
			// This passes a null second argument. If a CancelledException arrives, it is
			// swallowed, and whatever values were reached still go through the range check and are
			// returned.
			marq.fit(MAX_ITER, null);
		}
		catch (CancelledException e)
		{
		}
		
		// check the fit variables are within their range
		for (int i = 0; i < nFitVars; i++) // for each of the fit variables
		{
			// The limits are inclusive; a value equal to min or max is accepted.
			if (fitVariables[i].getValue() > this.fitVars[i].getMax() ||
				fitVariables[i].getValue() < this.fitVars[i].getMin())
				throw new NotFittedException("fitted variable " + this.fitVars[i].getName() + " outside range");
		}
		
		// get contribution to RMSD
        double sumSqDiff = 0.0;
        int nSamples = x.length;
        float[] fittedY = new float[nSamples];
        // After the fit, fitVariables hold the fitted values, so evaluating at each x gives the
        // model curve.
        for (int i = 0; i < nSamples; i++)
        {
        	indepVar.setValue(scaledX[i]);
        	fittedY[i] = (float)expression.evaluate();
        	final double diff = data[i] - fittedY[i];
        	sumSqDiff += diff * diff;
        }
        
        // NB it's the fitted parameters that are the last values
        final float rootMeanSquareDeviation = (float)StrictMath.sqrt(sumSqDiff / nSamples);
        // The order matches getVarNames(), as both follow fitVars.
        float[] fittedParameters = new float[nFitVars];
        for (int i = 0; i < nFitVars; i++) // for each of the fit variables
        	fittedParameters[i] = (float)fitVariables[i].getValue();

		return new FitResult(fittedParameters,
		                     rootMeanSquareDeviation,
				             fittedY);
	}
	

	/**
	 * Evaluate the fitting function at a given parameter value.
	 *
	 * @param xValue        Parameter value (e.g. TI, TE) at which to evaluate.
	 * @param params        Fitted parameters, as found by fit().
	 * @param stdDevs       (not used).
	 * @param mask          (not used).
	 * @param maskIndex     (not used).
	 *
	 * @return signal intensity predicted by this fit.
	 *
	 * @throws InternalError if there was an error reconstructing the Expression object.
	 */
	@Override
	public double eval(final double xValue,
	                   final FitResult params,
                       final Integer stdDevs,
                       final Integer mask,
	                   final Integer maskIndex)
	{
		try
		{
			// params.getParameters() must hold at least one value per fit variable, in fitVars order.
			float[] paramData = params.getParameters();
			final int nFitVars = this.fitVars.length;
			NamedVariable[] fitVariables = new NamedVariable[nFitVars];
			for (int i = 0; i < nFitVars; i++)  // for each of the fit variables
				fitVariables[i] = new NamedVariable(this.fitVars[i].getName(), paramData[i]);
			NamedVariable indepVar = new NamedVariable(this.independentVarName, xValue * this.indepVarScalingFactor);
			// The expression is re-parsed per evaluation. It was already validated at
			// construction, so a failure here is reported as InternalError.
			Expression expression = this.checkExpression(this.expressionString, fitVariables, indepVar);
			return expression.evaluate();
		}
		catch (InvalidArgumentException e)
		{
			throw new InternalError(e.getMessage());
		}
	}
	
	
	/**
	 * Get a panel for specifying this function.
	 *
	 * @param frame the containing frame (possibly null).
	 * @param prefsNodeName the name of the node in the preferences tree that the panel will use to persist its settings.
	 *
	 * @return a panel to display the function specification.
	 */
	@Override
	public FitFunctionPanel getSpecifierPanel(final ImageFitterFrame frame,
	                                          final String           prefsNodeName)
	{
		return new FitFunctionPanel(frame, prefsNodeName);
	}

	
	/**
	 * Returns text to represent the function.
	 */
	@Override
	public String toString()
	{
		// This returns null for an instance made with the no-argument constructor.
		return this.expressionString;
	}

}
