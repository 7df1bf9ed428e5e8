package com.velsavia.util;

import java.awt.HeadlessException;
import java.awt.Toolkit;

/**
 * Sounds the warning beep that goes with an error or a refused action.
 */
public class Beep
{
	/**
	 * sounds a beep, where there is a display to sound it on.
	 */
	public static void boop()
	{
		try
		{
			Toolkit.getDefaultToolkit().beep();
		}
		catch (HeadlessException e)
		{
			// no display: nothing to sound
		}
	}
}
