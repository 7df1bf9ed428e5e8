package com.velsavia.multisliceimage.UNC;

/**
 * Debugging switch for UNC images.
 * <p>
 * Debugging messages are shown when the system property <code>com.velsavia.multisliceimage.UNC.debug</code> is set to
 * <code>true</code> (e.g. <code>-Dcom.velsavia.multisliceimage.UNC.debug=true</code>).
 */
public abstract class UNCDebug
{
	/**
	 * If <code>true</code>, debugging messages are shown.
	 */
	private final static boolean ON = Boolean.getBoolean("com.velsavia.multisliceimage.UNC.debug");

	/**
	 * Finds out if debugging has been turned on.
	 *
	 * @return <code>true</code> if debugging messages are to be shown.
	 */
	public static boolean isOn()
	{
		return UNCDebug.ON;
	}
}
