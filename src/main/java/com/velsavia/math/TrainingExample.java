package com.velsavia.math;

/**
 * A training example.
 * Contains the input values and the desired output value.
 */
public class TrainingExample
{
	/**
	 * The input values.
	 */
	protected float[] input;

	/**
	 * The desired output value.
	 */
	private float desiredOutput;

	/**
	 * Creates a training example.
	 *
	 * @param inputVector   input values that need to be transformed to the desired output.
	 * @param desiredOutput desired output value associated with these input values.
	 */
	public TrainingExample(final float[] inputVector,
						   final float desiredOutput)
	{
		// The array reference is kept, not copied, so later changes to the caller's array show
		// through.
		this.input = inputVector;
		this.desiredOutput = desiredOutput;
	}

	/**
	 * Creates a training example with no desired output.
	 *
	 * @param input input values.
	 */
	public TrainingExample(final float... input)
	{
		// desiredOutput keeps its default of 0.
		this.input = input;
	}

	/**
	 * Gets the input values.
	 *
	 * @return the input values.
	 */
	public float[] getInput()
	{
		return this.input;
	}

	/**
	 * Sets the input values.
	 *
	 * @param input the new values.
	 */
	public void setInput(final float[] input)
	{
		this.input = input;
	}

	/**
	 * Gets the desired output value.
	 *
	 * @return the desired output value.
	 */
	public float getDesiredOutput()
	{
		return this.desiredOutput;
	}

	/**
	 * Sets the desired output value.
	 *
	 * @param desiredOutput the new desired output value.
	 */
	public void setDesiredOutput(final float desiredOutput)
	{
		this.desiredOutput = desiredOutput;
	}

	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append("Input: ");
		for (float f : this.input)
			sb.append(f).append(", ");
		// Removes the comma of the last ", " but keeps its space. With an empty input the deletion
		// removes the label's colon instead.
		sb.delete(sb.length() - 2, sb.length() - 1);
		sb.append(" Desired output: ").append(this.desiredOutput);

		return sb.toString();
	}
}
