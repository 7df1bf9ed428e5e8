package com.velsavia.apps.fitter;

import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;

/**
 * The command-line options and variable names shared by the T<sub>1</sub>/R<sub>1</sub> functions
 * ({@link SRT1} and its subclasses), and the option for results in units of seconds that
 * {@link T2} also takes.
 */
final class T1FitOptions
{
	/** The names of the fitted variables if fitting T1. */
	static final String[] T1_VAR_NAMES = { "M0", "T1" };

	/** The names of the fitted variables if fitting R1. */
	static final String[] R1_VAR_NAMES = { "M0", "R1" };

	/**
	 * Static initialisers run in textual order, so this block must stay above the uses of the
	 * options. OptionBuilder keeps its settings in static state until create() uses and resets
	 * them, so each option's settings sit directly before its own create() call.
	 */
	static
	{
		OptionBuilder.hasArg(false);
		OptionBuilder.withDescription("Compute the R1 value, rather than the T1 value.");
		OptionBuilder.withLongOpt("R1");
		FIT_R1_OPTION = OptionBuilder.create("R1");

		OptionBuilder.hasArg(false);
		OptionBuilder.withDescription("Give the fitted times in seconds (rates in 1/seconds), rather than in ms.");
		OptionBuilder.withLongOpt("seconds");
		UNITS_SECONDS_OPTION = OptionBuilder.create("sec");

		OptionBuilder.hasArg(true);
		OptionBuilder.withDescription("Set the maximum allowed T1 value in ms.");
		OptionBuilder.withArgName("max-T1");
		OptionBuilder.withLongOpt("max-t1");
		MAX_T1_OPTION = OptionBuilder.create("mt1");

		OptionBuilder.hasArg(true);
		OptionBuilder.withDescription("Set the maximum allowed R1 value in 1/ms.");
		OptionBuilder.withArgName("max-R1");
		OptionBuilder.withLongOpt("max-r1");
		MAX_R1_OPTION = OptionBuilder.create("mr1");
	}

	/** Command line option for fitting R1 values rather than T1 values. */
	static final Option FIT_R1_OPTION;

	/** Command line option for results in units of seconds, rather than ms. */
	static final Option UNITS_SECONDS_OPTION;

	/** Command line option for setting the maximum T1 value, if not fitting R1. */
	static final Option MAX_T1_OPTION;

	/** Command line option for setting the maximum R1 value, if fitting R1. */
	static final Option MAX_R1_OPTION;

	/**
	 * Private constructor: this class only holds constants.
	 */
	private T1FitOptions()
	{
	}

} // class T1FitOptions
