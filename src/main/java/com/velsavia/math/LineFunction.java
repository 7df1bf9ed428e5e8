package com.velsavia.math;

import com.velsavia.util.CancelledException;

/**
 * Provides an objective function with one free parameter, for minimising along a line through an objective function
 * with many parameters.
 */
class LineFunction implements ObjectiveFunction
{
	/**
	 * The arrays are kept by reference, so later changes to origin or direction change the line
	 * being evaluated.
	 */
	float[] origin;
	float[] direction;
	ObjectiveFunction function;
	int nVars;

  /**
   * Constructor.
   * @param origin  The point in the objective function space from which movement is assumed to start.
   * @param direction The direction of movement.
   * @param function The objective function for which the line is to be minimised.
   */
	LineFunction(float[] origin, float[] direction, ObjectiveFunction function)
	{
		this.origin = origin;
		this.direction = direction;
		this.function = function;
		this.nVars = origin.length;
	} // LineFunction constructor


	// Methods

	@Override
	public int getNVars()
	{
		return nVars;
	} // getNVars()


	@Override
	public float eval(float[] t, boolean updateProgress) throws CancelledException
	{
    // Only t[0] is used, and the point is origin + t·direction. For example, origin (1,2),
    // direction (0,1) and t = 3 give (1,5).
    final float[] p = new float[this.nVars];
		for (int i=0; i < this.nVars; ++i)
			p[i] = this.origin[i] + t[0] * this.direction[i];
		return function.eval(p, updateProgress);
	} // eval

} // class LineFunction
