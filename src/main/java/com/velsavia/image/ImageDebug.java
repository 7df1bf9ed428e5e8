package com.velsavia.image;

/**
 * Debugging switch for the image classes.
 * <p>
 * Debugging messages are shown when the system property <code>com.velsavia.image.debug</code> is set to
 * <code>true</code> (e.g. <code>-Dcom.velsavia.image.debug=true</code>).
 */
public abstract class ImageDebug
{
	/**
	 * If <code>true</code>, debugging messages are shown.
	 */
	private final static boolean ON = Boolean.getBoolean("com.velsavia.image.debug");

	/**
	 * Finds out if debugging has been turned on.
	 *
	 * @return <code>true</code> if debugging messages are to be shown.
	 */
	public static boolean isOn()
	{
		return ImageDebug.ON;
	}
}
