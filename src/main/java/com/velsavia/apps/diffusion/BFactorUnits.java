package com.velsavia.apps.diffusion;

import com.velsavia.util.InvalidArgumentException;

/**
 * The units in which b-factors (b-values) are given.
 */
enum BFactorUnits
{
	/** Seconds per square millimetre. */
	S_PER_MM2("s/mm\u00b2", 1.0),

	/** Milliseconds per square micron (equal to 1000 s/mm\u00b2). */
	MS_PER_UM2("ms/\u00b5m\u00b2", 1000.0),

	/** Seconds per square metre (equal to 1E-6 s/mm\u00b2). */
	S_PER_M2("s/m\u00b2", 1.0e-6);

	/** The units used when none are chosen. */
	static final BFactorUnits DEFAULT = S_PER_MM2;

	/** The labels of all the units, in order, for a combo box. */
	static final String[] ITEMS;

	static
	{
		ITEMS = new String[BFactorUnits.values().length];
		for (int i = 0; i < ITEMS.length; i++)
			ITEMS[i] = BFactorUnits.values()[i].label;
	}

	/** The label shown to the user. */
	final String label;

	/** The size of one of these units, in s/mm\u00b2. */
	private final double toSPerMm2;

	BFactorUnits(final String label, final double toSPerMm2)
	{
		this.label = label;
		this.toSPerMm2 = toSPerMm2;
	}

	/**
	 * Gets the size of one of these units, in s/mm\u00b2.
	 */
	double getScale()
	{
		return this.toSPerMm2;
	}

	/**
	 * Gets the units with a given name or label.
	 *
	 * @param s the constant name (e.g. S_PER_MM2) or the label.
	 * @return the units.
	 * @throws InvalidArgumentException if no units have this name or label.
	 */
	static BFactorUnits fromString(final String s) throws InvalidArgumentException
	{
		for (BFactorUnits units : BFactorUnits.values())
			if (units.name().equalsIgnoreCase(s) || units.label.equals(s))
				return units;
		throw new InvalidArgumentException("unknown b-factor units: " + s);
	}

	/**
	 * Gets the label shown to the user.
	 */
	@Override
	public String toString()
	{
		return this.label;
	}

} // enum BFactorUnits
