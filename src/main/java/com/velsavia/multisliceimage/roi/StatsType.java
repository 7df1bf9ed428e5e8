package com.velsavia.multisliceimage.roi;

import com.velsavia.util.InvalidArgumentException;

/**
 * A statistic or property of a ROI, by which ROIs can be chosen or sorted.
 */
public enum StatsType
{
	ANNOTATION("annotation"),
	SLICE_NUMBER("slice number"),
	AREA("area"),
	MEAN("mean"),
	MEDIAN("median"),
	MIN("minimum"),
	MAX("maximum");

	private final String label;

	private StatsType(final String label)
	{
		this.label = label;
	}

	/**
	 * Attempts to get an instance of this class from its name (which is not case-sensitive).
	 *
	 * @param name the name of the statistic type.
	 * @return the statistic type.
	 * @throws InvalidArgumentException if the name is not that of a statistic type.
	 */
	public static StatsType getInstance(final String name) throws InvalidArgumentException
	{
		for (StatsType statsType : StatsType.values())
		{
			if (statsType.name().equalsIgnoreCase(name))
				return statsType;
		}
		StringBuilder builder = new StringBuilder("invalid statistic type \"" + name + "\"; must be one of ");
		for (StatsType statsType : StatsType.values())
			builder.append("\"" + statsType.name() + "\" ");
		throw new InvalidArgumentException(builder.toString());
	}

	@Override
	public String toString()
	{
		return this.label;
	}
}
