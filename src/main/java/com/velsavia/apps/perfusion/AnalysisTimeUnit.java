package com.velsavia.apps.perfusion;

import com.velsavia.util.InvalidArgumentException;

import java.util.prefs.Preferences;

/**
 * The unit in which points of a dynamic series, such as the contrast arrival, are given: the
 * scan number, or the time.
 */
public enum AnalysisTimeUnit
{
	SCAN_NUMBER,
	TIME;

	/** The unit used unless another is chosen. */
	public static final AnalysisTimeUnit DEFAULT = TIME;

	/**
	 * Gets the unit with the given name, in any case.
	 *
	 * @param name the name, as given by {@link #toString()}.
	 * @return the unit.
	 * @throws InvalidArgumentException if no unit has that name.
	 */
	public static AnalysisTimeUnit fromString(final String name)
		throws InvalidArgumentException
	{
		for (AnalysisTimeUnit unit : AnalysisTimeUnit.values())
			if (unit.toString().equalsIgnoreCase(name))
				return unit;
		throw new InvalidArgumentException("unknown time unit: " + name);
	}

	/**
	 * Gets the unit stored in the preferences under "arrivalTimeUnits", or the default.
	 *
	 * @param prefs the preferences.
	 * @return the unit.
	 */
	public static AnalysisTimeUnit getPreferred(final Preferences prefs)
	{
		try
		{
			return fromString(prefs.get("arrivalTimeUnits", DEFAULT.toString()));
		}
		catch (InvalidArgumentException e)
		{
			return DEFAULT;
		}
	}
}
