package com.velsavia.apps.cest;

import com.velsavia.expression.Expression;
import com.velsavia.expression.NamedVariable;

import java.util.List;

/**
 * A class to store the fitted model and parameters for a single Z-spectrum.
 */

class FitResult
{
	final Expression fit;
	final List<NamedVariable> parameters;

	/**
	 * Both references are stored as given; neither the expression nor the list is copied.
	 */
	FitResult(final Expression fit, final List<NamedVariable> parameters)
	{
		this.fit = fit;
		this.parameters = parameters;
	} // constructor

} // class FitResult
