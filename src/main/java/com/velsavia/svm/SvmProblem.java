package com.velsavia.svm;

/**
 * A set of training examples for a support vector machine: input vectors, each with its desired output (the class
 * label, or the target value for regression).
 */
public class SvmProblem
{
	/**
	 * The number of examples.
	 */
	public final int count;

	/**
	 * The input vectors.
	 */
	public final float[][] inputs;

	/**
	 * The desired outputs.
	 */
	public final float[] outputs;

	/**
	 * Constructs an empty set of examples, to be filled in.
	 *
	 * @param count the number of examples.
	 */
	public SvmProblem(final int count)
	{
		this.count = count;
		this.inputs = new float[count][];
		this.outputs = new float[count];
	}
}
