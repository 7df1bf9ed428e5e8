package com.velsavia.multisliceimage;

/**
 * Debugging switch for multi-slice images.
 * <p>
 * Debugging messages are shown when the system property <code>com.velsavia.multisliceimage.debug</code> is set to
 * <code>true</code> (e.g. <code>-Dcom.velsavia.multisliceimage.debug=true</code>).
 */
public abstract class MultiSliceImageDebug
{
	/**
	 * If <code>true</code>, debugging messages are shown.
	 */
	private final static boolean ON = Boolean.getBoolean("com.velsavia.multisliceimage.debug");

	/**
	 * Finds out if debugging has been turned on.
	 *
	 * @return <code>true</code> if debugging messages are to be shown.
	 */
	public static boolean isOn()
	{
		return MultiSliceImageDebug.ON;
	}
}
