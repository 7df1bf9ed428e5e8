package com.velsavia.math;

/**
 * Extends the ObjectiveFunction interface to provide an interface for an objective function that can calculate
 * its gradient with respect to all the free parameters.
 */
public interface GradientFunction extends ObjectiveFunction
{
	/*
	 * Methods
	 */

	/**
	 * Evaluates the gradient of the objective function with respect to all free parameters, together with the
	 * diagonal elements of the Hessian matrix.
	 *
	 * @param p                 an array of the current free parameter values
	 * @param derivatives       an array into which the gradient is to be set
	 * @param hessianDiagonal   an array into which the diagonal elements of the Hessian matrix are to be set
	 * @param infinitesimal     a very small increment that is used to calculate derivatives numerically
	 */
	public void evalGradient(final float[] p,
									 final float[] derivatives,
									 final float[] hessianDiagonal,
									 final float infinitesimal);

}
