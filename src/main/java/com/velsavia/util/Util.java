package com.velsavia.util;

import java.io.File;
import java.util.prefs.Preferences;

/**
 * General utilities: the preferences shared by the programs' tools.
 */
public class Util
{
	/**
	 * The preferences node for these preferences.
	 */
	private static final String PREFERENCES_NODE = "/com/velsavia/util";

	/**
	 * The preference name for the startup directory.
	 */
	private static final String STARTUP_DIRECTORY_PREFERENCE_NAME = "startupDirectory";

	/**
	 * The preference name for whether a tool's input fields are cleared when it is closed.
	 */
	private static final String CLEAR_INPUT_FIELD_PREFERENCE_NAME = "clearInputFieldOnToolClose";

	/**
	 * By default, input fields are not cleared when a tool is closed.
	 */
	private static final boolean DEFAULT_CLEAR_INPUT_FIELD_ON_TOOL_CLOSE = false;

	/**
	 * Gets the preferred directory in which the programs start.
	 *
	 * @return the preferred startup directory; the current working directory "." if none is set.
	 */
	public static File getPreferredStartupDirectory()
	{
		Preferences prefs = Preferences.userRoot().node(PREFERENCES_NODE);
		return new File(prefs.get(STARTUP_DIRECTORY_PREFERENCE_NAME, "."));
	}

	/**
	 * Saves the preferred directory in which the programs start.
	 *
	 * @param startupDirectory the directory, or null to start in the current working directory.
	 */
	public static void savePreferredStartupDirectory(File startupDirectory)
	{
		Preferences prefs = Preferences.userRoot().node(PREFERENCES_NODE);
		if (startupDirectory == null)
			prefs.remove(STARTUP_DIRECTORY_PREFERENCE_NAME);
		else
			prefs.put(STARTUP_DIRECTORY_PREFERENCE_NAME, startupDirectory.getPath());
	}

	/**
	 * Gets the preference for whether a tool's input fields are cleared when the tool is closed.
	 *
	 * @return true if the input fields are cleared.
	 */
	public static boolean getPreferredClearInputFieldOnToolClose()
	{
		Preferences prefs = Preferences.userRoot().node(PREFERENCES_NODE);
		return prefs.getBoolean(CLEAR_INPUT_FIELD_PREFERENCE_NAME, DEFAULT_CLEAR_INPUT_FIELD_ON_TOOL_CLOSE);
	}

	/**
	 * Saves the preference for whether a tool's input fields are cleared when the tool is closed.
	 *
	 * @param clear true to clear the input fields.
	 */
	public static void savePreferredClearInputFieldOnToolClose(boolean clear)
	{
		Preferences prefs = Preferences.userRoot().node(PREFERENCES_NODE);
		prefs.putBoolean(CLEAR_INPUT_FIELD_PREFERENCE_NAME, clear);
	}
}
