package com.velsavia.apps.perfusion;

import com.velsavia.util.InvalidArgumentException;

/**
 * What the reference image of a T<sub>1</sub>-weighted analysis holds, from which relaxation
 * rates are found: the equilibrium magnetisation M<sub>0</sub>, the baseline T<sub>1</sub> or the
 * baseline R<sub>1</sub>.
 */
public enum ConversionParams
{
	M0("M0 map"),
	T1("T1 map"),
	R1("R1 map");

	/** The reference used unless another is chosen. */
	public static final ConversionParams DEFAULT_TYPE = M0;

	/** The label of the reference, for a button. */
	final String label;

	ConversionParams(final String label)
	{
		this.label = label;
	}

	/**
	 * Gets the reference with the given name.
	 *
	 * @param name the name, as given by {@link #toString()}.
	 * @return the reference.
	 * @throws InvalidArgumentException if no reference has that name.
	 */
	static ConversionParams fromString(final String name)
		throws InvalidArgumentException
	{
		for (ConversionParams params : ConversionParams.values())
			if (params.toString().equalsIgnoreCase(name))
				return params;
		throw new InvalidArgumentException("unknown reference image type: " + name);
	}
}
