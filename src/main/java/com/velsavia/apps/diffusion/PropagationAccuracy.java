package com.velsavia.apps.diffusion;

import com.velsavia.util.InvalidArgumentException;

/**
 * The accuracy of the adaptive step size control used to propagate a fibre tract. The value is
 * the largest error allowed in a step, relative to the step.
 */
enum PropagationAccuracy
{
	/** The fastest propagation, with the largest allowed error. */
	FASTEST("fastest", 0.1f),

	/** A balance of speed and accuracy. */
	MEDIUM("medium", 0.01f),

	/** The most accurate propagation, with the smallest allowed error. */
	MOST_ACCURATE("most accurate", 0.001f);

	/** The accuracy used when none is set. */
	static final PropagationAccuracy DEFAULT = MEDIUM;

	/** The name shown to the user. */
	private final String description;

	/** The largest relative error allowed in a step. */
	private final float value;

	PropagationAccuracy(final String description, final float value)
	{
		this.description = description;
		this.value = value;
	}

	/**
	 * Gets the largest relative error allowed in a propagation step.
	 *
	 * @return the accuracy value.
	 */
	float getValue()
	{
		return this.value;
	}

	/**
	 * Gets the accuracy with a given name.
	 *
	 * @param name the name of the accuracy (e.g. MEDIUM), or its description; case is ignored.
	 * @return the accuracy.
	 * @throws InvalidArgumentException if no accuracy has this name.
	 */
	static PropagationAccuracy forName(final String name) throws InvalidArgumentException
	{
		for (PropagationAccuracy accuracy : PropagationAccuracy.values())
			if (accuracy.name().equalsIgnoreCase(name) || accuracy.description.equalsIgnoreCase(name))
				return accuracy;
		throw new InvalidArgumentException("unknown propagation accuracy: " + name);
	}

	/**
	 * Gets the name shown to the user.
	 */
	@Override
	public String toString()
	{
		return this.description;
	}

} // enum PropagationAccuracy
