package com.velsavia.math;

import com.velsavia.util.CancelledException;

/**
 * An interface to any function which can be minimised. The function is assumed to be of type float, and to
 * take any number of float arguments. The minimisation procedures for ObjectiveFunctions minimise the function by
 * varying the argument of the evaluation.
 *
 */
public interface ObjectiveFunction 
{
	/*
	 * Methods
	 */

	public abstract float eval(float[] values, boolean updateProgress) throws CancelledException;
	/**
	 * DownhillSimplex rejects start and scale arrays whose length differs from this count.
	 */
	public abstract int getNVars();

} // ObjectiveFunction()
