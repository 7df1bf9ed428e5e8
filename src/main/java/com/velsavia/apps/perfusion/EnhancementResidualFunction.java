package com.velsavia.apps.perfusion;

import com.velsavia.math.ObjectiveFunction;

/**
 * Objective function giving the difference between the relative signal enhancement at a given
 * concentration and a target relative enhancement.
 */
class EnhancementResidualFunction implements ObjectiveFunction
{
	private final SequenceType imageType;
	private final double targetChange;    // fractional change desired
	private final double recoveryTime;    // recovery parameter
	private final double inversionTime;   // inversion parameter
	private final double flipAngle;       // flip angle parameter

	EnhancementResidualFunction(final SequenceType imageType,
								final double targetChange,
								final double trIn,
								final double tiIn,
								final double flipAngle)
	{
		this.imageType = imageType;
		this.targetChange = targetChange;
		this.recoveryTime = trIn;
		this.inversionTime = tiIn;
		this.flipAngle = flipAngle;
	}


	// ObjectiveFunction interface methods

	/**
	 * Gets the number of variable parameters defining this ObjectiveFunction.
	 *
	 * @return the number of parameters defining this ObjectiveFunction.
	 */
	@Override
	public int getNVars()
	{
		// Only vector[0] is read by eval, so callers must supply at least one element.
		return 1;
	}

	/**
	 * The ObjectiveFunction code.
	 *
	 * @param vector  the specified variable parameters.  Must
	 *                contain the same number of elements
	 *                as the number of parameters defining this
	 *                ObjectiveFunction.
	 * @param doPrint not used by this function.
	 * @return the value of this objective function evaluated at that point.
	 */
	@Override
	public float eval(final float[] vector, final boolean doPrint)
	{
		// The single variable is the value passed as the last argument to getSignal. The residual
		// is zero when the relative change from the zero-value signal equals the target. For
		// example, S0=100, S(x)=130 and a target of 0.3 give 0. The baseline signal must be
		// non-zero.
		final float ratio = vector[0];
		final double s0Value = this.imageType.getSignal(this.recoveryTime, this.inversionTime, this.flipAngle, 0.0);
		return (float)((this.imageType.getSignal(this.recoveryTime, this.inversionTime, this.flipAngle, ratio) - s0Value) / s0Value - this.targetChange);
	}

}
