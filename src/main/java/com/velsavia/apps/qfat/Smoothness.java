package com.velsavia.apps.qfat;

import com.velsavia.util.InvalidArgumentException;

/**
 * The smoothness forced on a B<sub>0</sub> field map. Each has the level that a surface solver
 * allows between neighbouring pixels: the smoother the field, the lower the level.
 */
public enum Smoothness
{
	LOWEST("lowest", 51),
	MEDIUM("medium", 25),
	HIGHEST("highest", 12);

	/**
	 * The smoothness used unless another is asked for.
	 */
	public static final Smoothness DEFAULT = MEDIUM;

	/**
	 * The label, as given on the command line and stored in the preferences.
	 */
	private final String label;

	/**
	 * The largest step, in solver levels, between neighbouring pixels.
	 */
	public final int level;

	Smoothness(final String label, final int level)
	{
		this.label = label;
		this.level = level;
	}

	/**
	 * Gets the smoothness with the given label, in any case.
	 *
	 * @param label the label.
	 * @return the smoothness.
	 * @throws InvalidArgumentException if no smoothness has that label.
	 */
	public static Smoothness parse(final String label)
		throws InvalidArgumentException
	{
		for (Smoothness s : Smoothness.values())
			if (s.label.equalsIgnoreCase(label))
				return s;
		throw new InvalidArgumentException("unknown smoothness '" + label + "': use one of " + joinLabels());
	}

	/**
	 * Lists the labels of all smoothnesses.
	 *
	 * @return the labels, separated by commas.
	 */
	public static String joinLabels()
	{
		final StringBuilder labels = new StringBuilder();
		for (Smoothness s : Smoothness.values())
		{
			if (labels.length() > 0)
				labels.append(", ");
			labels.append(s.label);
		}
		return labels.toString();
	}

	@Override
	public String toString()
	{
		return this.label;
	}
}
