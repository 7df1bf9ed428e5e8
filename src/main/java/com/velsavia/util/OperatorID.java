package com.velsavia.util;

import java.awt.Component;
import java.io.IOException;

import javax.swing.JOptionPane;

/**
 * Static class that provides access to the current operator ID.
 * <p>
 * This makes use of the <code>user.name</code> system property. If this is not available, the user will be
 * prompted for an operator ID.
 */
public abstract class OperatorID
{
	/**
	 * Cached for the life of the JVM once found. It stays null until an ID is obtained, so later
	 * calls try again.
	 */
	private static String operatorID = null;

	/**
	 * Gets the operator ID from the incoming user if necessary.
	 *
	 * @return the operator ID.
	 */
	public static String getOperatorID()
	{
		return getOperatorID((Component)null);
	}

	/**
	 * Gets the operator ID from the incoming user if necessary.
	 *
	 * @param parent The parent component for the dialog, if necessary.
	 * @return the operator ID.
	 */
	public static String getOperatorID(Component parent)
	{
		// The "UNKNOWN" returned after an input failure is not stored, so the next call retries.
		if (operatorID == null)
		{
			// get the current operator ID
			operatorID = System.getProperty("user.name");
			// An empty or "UNKNOWN" user name counts as absent and leads to a prompt.
			if (operatorID == null || operatorID.equalsIgnoreCase("UNKNOWN") || operatorID.equalsIgnoreCase(""))
			{
				try
				{
					// A cancelled dialog gives null, which leaves the cache empty.
					operatorID = JOptionPane.showInputDialog(parent,
						"Enter your User ID:",
						"User Identification",
						JOptionPane.QUESTION_MESSAGE);
				}
				catch (InternalError e)
				{
					// For some reason, we can't get a GUI
					// So read the input from the command line instead
					System.out.print("Enter your operator ID and press <Return>: ");
					try
					{
						// One read of at most 512 bytes becomes the ID.
						byte[] b = new byte[512];
						int n = System.in.read(b);
						operatorID = (n < 0) ? null : new String(b, 0, n).trim();
					}
					catch (IOException ioe)
					{
						// can't get an input stream
						operatorID = null;
						return "UNKNOWN";
					}
				}
			}
		}

		return operatorID;
	}

}
