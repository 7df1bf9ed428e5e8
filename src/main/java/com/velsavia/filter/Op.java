package com.velsavia.filter;

import java.util.prefs.Preferences;

/**
 * Enum representing possible morphological operations.
 */
public enum Op
{
	/** Dilate. */
	DILATE("Dilate", "a dilation"),

	/** Erode. */
	ERODE("Erode", "an erosion"),

	/** Open. */
	OPEN("Open", "an opening"),

	/** Close. */
	CLOSE("Close", "a closing");

	/** Preferences node label for the operation. */
	private static final String OPERATION_PREFERENCE_NAME = "morphologicalOperation";

	/** Default operation. */
	final static Op DEFAULT_OPERATION = Op.ERODE;

	/** Display name of the operation. */
	private final String opName;

	/** Action of the operation. */
	private final String opAction;

	private Op(final String opName,
	           final String action)
	{
		this.opName = opName;
		this.opAction = action;
	}

	String getOpName()
	{
		return this.opName;
	}

	String getAction()
	{
		return this.opAction;
	}

	@Override
	public String toString()
	{
		// This is the display name for the interface. Preferences use name(), so changing the
		// display name does not affect saved values.
		return this.opName;
	}

	/**
	 * Reads the operation from preferences.  If there is no-preferred operation, the DEFAULT_OPERATION is returned.
	 */
	public static Op getPreferredOp(final Preferences prefs)
	{
		// Preferences hold name(), for example "ERODE", not the display name. A missing or
		// unmatched value, such as one left by a renamed constant, gives DEFAULT_OPERATION.
		final String op = prefs.get(Op.OPERATION_PREFERENCE_NAME, Op.DEFAULT_OPERATION.name())
		                       .toUpperCase();

		for (Op op2 : Op.values())
		{
			if (op2.name().equalsIgnoreCase(op))
				return op2;
		}

		return Op.DEFAULT_OPERATION;
	}

	/**
	 * Saves the operation in preferences.
	 */
	public static void savePreferredOp(final Op op,
	                                   final Preferences prefs)
	{
		// Stores name() rather than toString(), because getPreferredOp matches against name().
		prefs.put(Op.OPERATION_PREFERENCE_NAME, op.name());
	}

}
