package com.velsavia.apps.perfusion;

import com.velsavia.math.NotFittedException;
import com.velsavia.util.InvalidArgumentException;

/**
 * The kinds of dynamic image from which the concentration of contrast agent is estimated, each
 * with the conversion from signal intensity to concentration.
 * <p>
 * For the T<sub>1</sub>-weighted sequences (SR, IR, FLASH) the relaxation rate R<sub>1</sub> is
 * found from the signal, with the help of a reference value of M<sub>0</sub>, T<sub>1</sub> or
 * R<sub>1</sub> (see {@link ConversionParams}); the concentration is the change of R<sub>1</sub>
 * from the baseline, divided by the relaxivity. For T2 the change of R<sub>2</sub>* is used, for
 * CT and SQ the change of signal. The result is divided by one less the haematocrit, which gives
 * the plasma concentration of an arterial curve.
 * </p>
 */
public enum SequenceType
{
	/** Saturation recovery: S = M0 (1 - exp(-Trec R1)). */
	SR("Saturation-Recovery"),

	/** Inversion recovery: S = M0 (1 - 2 exp(-TI R1)). */
	IR("Inversion-Recovery"),

	/** Spoiled gradient echo: S = M0 sin(a) (1 - E1) / (1 - cos(a) E1), E1 = exp(-TR R1). */
	FLASH("FLASH"),

	/** Semi-quantitative: the concentration is proportional to the change of signal. */
	SQ("Semi-quantitative"),

	/** T2*-weighted: S = S0 exp(-TE R2*). */
	T2("T2*-weighted"),

	/** Computed tomography: the attenuation rises in proportion to the concentration. */
	CT("CT");

	/** The type used unless another is chosen. */
	public static final SequenceType DEFAULT_TYPE = FLASH;

	private final String description;

	SequenceType(final String description)
	{
		this.description = description;
	}

	/**
	 * Gets a description of the type, for a button or a report.
	 *
	 * @return the description.
	 */
	public String getDescription()
	{
		return this.description;
	}

	/**
	 * Gets the type with the given name, in any case.
	 *
	 * @param name the name, as given by {@link #toString()}.
	 * @return the type.
	 * @throws InvalidArgumentException if no type has that name.
	 */
	public static SequenceType getInstance(final String name)
		throws InvalidArgumentException
	{
		for (SequenceType type : SequenceType.values())
			if (type.toString().equalsIgnoreCase(name))
				return type;
		throw new InvalidArgumentException("unknown sequence type: " + name);
	}

	/**
	 * Converts a signal intensity to a concentration of contrast agent.
	 *
	 * @param signal         the signal intensity.
	 * @param baseline       the baseline (pre-contrast) signal intensity.
	 * @param reference      what the reference value is, for SR, IR and FLASH.
	 * @param referenceValue the reference M0, T1 (s) or R1 (1/s), for SR, IR and FLASH.
	 * @param relaxivity     the relaxivity of the agent (or, for CT, the rise of attenuation per
	 *                       unit concentration).
	 * @param haematocrit    the haematocrit.
	 * @param time           the recovery time (SR), inversion time (IR), repetition time (FLASH) or
	 *                       echo time (T2), in s.
	 * @param flipAngle      the flip angle (FLASH), in radians.
	 * @return the concentration.
	 * @throws InvalidArgumentException if SR, IR or FLASH has no reference.
	 * @throws NotFittedException       if the signal cannot be converted, for example when it lies
	 *                                  outside the range that the signal equation allows.
	 */
	public float toConcentration(final double signal,
								 final double baseline,
								 final ConversionParams reference,
								 final double referenceValue,
								 final double relaxivity,
								 final double haematocrit,
								 final double time,
								 final double flipAngle)
		throws InvalidArgumentException, NotFittedException
	{
		final double change;
		switch (this)
		{
			case SQ:
			case CT:
				change = signal - baseline;
				break;
			case T2:
				if (signal <= 0.0 || baseline <= 0.0)
					throw new NotFittedException("non-positive signal for T2* conversion");
				change = -Math.log(signal / baseline) / time;
				break;
			default:
			{
				if (reference == null)
					throw new InvalidArgumentException("a reference M0, T1 or R1 value is needed for a " + this + " sequence");
				final double baselineR1;
				final double m0;
				switch (reference)
				{
					case M0:
						m0 = referenceValue;
						baselineR1 = this.r1(baseline, m0, time, flipAngle);
						break;
					case T1:
						baselineR1 = 1.0 / referenceValue;
						m0 = baseline / this.getSignal(time, time, flipAngle, baselineR1);
						break;
					default:
						baselineR1 = referenceValue;
						m0 = baseline / this.getSignal(time, time, flipAngle, baselineR1);
						break;
				}
				change = this.r1(signal, m0, time, flipAngle) - baselineR1;
			}
		}
		final double concentration = (this == SQ ? change : change / relaxivity) / (1.0 - haematocrit);
		if (Double.isNaN(concentration) || Double.isInfinite(concentration))
			throw new NotFittedException("signal cannot be converted to a concentration");
		return (float) concentration;
	}

	/**
	 * Gets the signal, as a fraction of M0 (or, for T2, SQ and CT, of the baseline signal), at a
	 * relaxation rate: R1 for SR, IR and FLASH, the rise of R2* for T2, or the scaled rise of
	 * concentration for SQ and CT.
	 *
	 * @param recoveryTime  the recovery time (SR), repetition time (FLASH) or echo time (T2), in s.
	 * @param inversionTime the inversion time (IR), in s.
	 * @param flipAngle     the flip angle (FLASH), in radians.
	 * @param rate          the relaxation rate, in 1/s.
	 * @return the relative signal.
	 */
	public double getSignal(final double recoveryTime, final double inversionTime, final double flipAngle,
							final double rate)
	{
		switch (this)
		{
			case SR:
				return 1.0 - Math.exp(-recoveryTime * rate);
			case IR:
				return 1.0 - 2.0 * Math.exp(-inversionTime * rate);
			case FLASH:
			{
				final double e1 = Math.exp(-recoveryTime * rate);
				return Math.sin(flipAngle) * (1.0 - e1) / (1.0 - Math.cos(flipAngle) * e1);
			}
			case T2:
				return Math.exp(-recoveryTime * rate);
			default:
				return 1.0 + rate;
		}
	}

	/**
	 * Solves the signal equation of a T1-weighted sequence for R1.
	 */
	private double r1(final double signal, final double m0, final double time, final double flipAngle)
		throws NotFittedException
	{
		final double e1;
		switch (this)
		{
			case SR:
				e1 = 1.0 - signal / m0;
				break;
			case IR:
				e1 = (1.0 - signal / m0) / 2.0;
				break;
			default:
			{
				final double a = m0 * Math.sin(flipAngle);
				e1 = (a - signal) / (a - signal * Math.cos(flipAngle));
			}
		}
		if (!(e1 > 0.0 && e1 < 1.0))
			throw new NotFittedException("signal " + signal + " is outside the range of the " + this + " signal equation");
		return -Math.log(e1) / time;
	}
}
