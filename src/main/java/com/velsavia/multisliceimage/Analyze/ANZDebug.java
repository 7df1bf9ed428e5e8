package com.velsavia.multisliceimage.Analyze;

/**
 * Debugging switch for Analyze and NIfTI images.
 * <p>
 * Debugging messages are shown when the system property <code>com.velsavia.multisliceimage.Analyze.debug</code> is set to
 * <code>true</code> (e.g. <code>-Dcom.velsavia.multisliceimage.Analyze.debug=true</code>).
 */
public abstract class ANZDebug
{
	/**
	 * If <code>true</code>, debugging messages are shown.
	 */
	private final static boolean ON = Boolean.getBoolean("com.velsavia.multisliceimage.Analyze.debug");

	/**
	 * Finds out if debugging has been turned on.
	 *
	 * @return <code>true</code> if debugging messages are to be shown.
	 */
	public static boolean isOn()
	{
		return ANZDebug.ON;
	}
}
