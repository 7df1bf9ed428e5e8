package com.velsavia.apps.perfusion;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.velsavia.math.NotFittedException;
import com.velsavia.util.InvalidArgumentException;

import org.junit.jupiter.api.Test;

/**
 * The signal-to-concentration rules that the dynamic-contrast workers apply to every curve: for
 * the T1-weighted sequences, with each kind of reference, the concentration is the rise of R1 over
 * the relaxivity; for T2*-weighted data the rise of R2*; the result is divided by one less the
 * haematocrit (the workers pass zero for tissue).
 */
class SequenceTypeTest
{
	private static final double M0 = 1000.0, R10 = 1.0 / 1.2, RELAXIVITY = 4.5, HCT = 0.45;

	@Test
	void t1WeightedSignalsGiveBackTheConcentrationWithEveryReference() throws Exception
	{
		final double concentration = 0.4, r1 = R10 + RELAXIVITY * concentration;
		final double[][] sequences = {{0.5, 0.0}, {0.3, 0.0}, {0.005, Math.toRadians(20.0)}}; // SR Trec, IR TI, FLASH TR and angle
		final SequenceType[] types = {SequenceType.SR, SequenceType.IR, SequenceType.FLASH};
		for (int i = 0; i < types.length; i++)
		{
			final double time = sequences[i][0], angle = sequences[i][1];
			final double baseline = signal(types[i], time, angle, R10);
			final double signal = signal(types[i], time, angle, r1);
			final double[] references = {M0, 1.0 / R10, R10};
			for (ConversionParams reference : ConversionParams.values())
				assertEquals(concentration / (1.0 - HCT),
							 types[i].toConcentration(signal, baseline, reference, references[reference.ordinal()],
													  RELAXIVITY, HCT, time, angle),
							 1e-4, types[i] + " with an " + reference + " reference");
		}
		assertThrows(InvalidArgumentException.class,
					 () -> SequenceType.FLASH.toConcentration(900.0, 800.0, null, 0.0, RELAXIVITY, HCT, 0.005, 0.3));
		// a signal above M0 has no R1
		assertThrows(NotFittedException.class,
					 () -> SequenceType.SR.toConcentration(1100.0, 500.0, ConversionParams.M0, M0, RELAXIVITY, 0.0, 0.5, 0.0));
	}

	@Test
	void t2StarAndCtSignalsGiveBackTheConcentration() throws Exception
	{
		final double te = 0.03, concentration = 2.0;
		final double signal = 500.0 * Math.exp(-te * RELAXIVITY * concentration);
		assertEquals(concentration, SequenceType.T2.toConcentration(signal, 500.0, null, 0.0, RELAXIVITY, 0.0, te, 0.0), 1e-4);
		// CT: the attenuation rises by the slope for each unit of concentration
		assertEquals(concentration / (1.0 - HCT),
					 SequenceType.CT.toConcentration(40.0 + 25.0 * concentration, 40.0, null, 0.0, 25.0, HCT, 0.0, 0.0), 1e-4);
	}

	/** The signal equations: SR M0 (1 - E1), IR M0 (1 - 2 E1), FLASH M0 sin a (1 - E1) / (1 - cos a E1). */
	private static double signal(final SequenceType type, final double time, final double angle, final double r1)
	{
		final double e1 = Math.exp(-time * r1);
		switch (type)
		{
			case SR:
				return M0 * (1.0 - e1);
			case IR:
				return M0 * (1.0 - 2.0 * e1);
			default:
				return M0 * Math.sin(angle) * (1.0 - e1) / (1.0 - Math.cos(angle) * e1);
		}
	}
}
