package com.velsavia.util;

import java.util.prefs.Preferences;

/**
 * An object whose settings are kept as user preferences: it can be set to its defaults, save its
 * settings, and show an error to the user.
 */
public interface PreferencesSettable
{
	/**
	 * sets the settings to their default values.
	 */
	void setDefaults();

	/**
	 * saves the settings in the preferences.
	 *
	 * @param preferences the preferences node to save to.
	 * @throws InvalidArgumentException if a setting is not valid and cannot be saved.
	 */
	void savePreferences(Preferences preferences) throws InvalidArgumentException;

	/**
	 * shows an error message to the user.
	 *
	 * @param message the message.
	 */
	void showError(String message);
}
