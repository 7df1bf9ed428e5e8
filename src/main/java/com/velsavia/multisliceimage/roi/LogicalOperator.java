package com.velsavia.multisliceimage.roi;

import java.util.prefs.Preferences;

/**
 * The logical operation to apply to two or more ROIs.
 */
public enum LogicalOperator
{
	/** Subtract other ROIs from the first one, in descending ROI size order. */
	ANDNOT_DESCENDING("And Not (Descending Size)"),
	
	/** Subtract other ROIs from the first one, in ascending ROI size order. */
	ANDNOT_ASCENDING("And Not (Ascending Size)"),
	
	/** Calculate the union (roughly, the sum). */
	UNION("Union"),
	
	/** Calculate the intersection (roughly, the logical AND). */
	INTERSECT("Intersection"),
	
	/** Calculate an exclusive OR, i.e. all the area enclosed by an odd number of ROIs. */
	XOR("XOR");	
	
	/** Preference name for the preferred operation. */
	private final static String OPERATION_PREFERENCE_NAME = "logicalOperation";
	
	/** Default operation, if not preference saved. */
	private final static LogicalOperator DEFAULT_OPERATION = ANDNOT_DESCENDING;

	/**
	 * Display text, used by toString and in status messages. It is never stored in preferences.
	 */
	private final String opName;
	
	/**
	 * Standard enum constructor.
	 * @param opName
	 */
	LogicalOperator(String opName)
	{
		this.opName = opName;
	}
	
	/**
	 * Read the name of this operation.
	 */
	String getOpName()
	{
		return this.opName;
	}
	
    @Override
	public String toString()
	{
		return this.opName;
	}
	
	/**
	 * Read the preferred operation from preferences.
	 * @param prefs preferences to read from.
	 * @return The saved preferred operation, or the default operation
	 *         if none has been saved.
	 */
	public static LogicalOperator getPreferredOp(final Preferences prefs)
	{
		// The preference holds the constant's name() and is matched ignoring case. A missing,
		// renamed or unknown value falls back to the default.
		String opString = prefs.get(OPERATION_PREFERENCE_NAME, DEFAULT_OPERATION.name()).toUpperCase();
		for(LogicalOperator op : LogicalOperator.values())
			if(op.name().equalsIgnoreCase(opString))
				return op;

		// if we get to here, we haven't managed to find a viable operation
		return DEFAULT_OPERATION;
	}
	
	/**
	 * Saves the preferred logical operation in preferences.
	 * @param op  The operation to save.
	 * @param prefs preferences to write to.
	 */
	public static void savePreferredOp(final LogicalOperator op, final Preferences prefs)
	{
		// Storing name() rather than the display text means renaming a constant makes old saved
		// preferences fall back to the default.
		prefs.put(OPERATION_PREFERENCE_NAME, op.name());
	}
}
