package com.velsavia.apps.jim;

import java.util.prefs.Preferences;

/**
 * An action of the image displays that is started by a key press, with its default key and the key
 * (if any) that the user has remapped it to.
 * <p>
 * The remapping saved in the user preferences is read when the key is made.
 */
class AcceleratorMapping$MappableKey
{
	/**
	 * The name of the action.
	 */
	final String actionName;

	/**
	 * The key that starts the action by default.
	 */
	final Character defaultKey;

	/**
	 * True if the action's key is fixed, so that its case is significant.
	 */
	final boolean fixed;

	/**
	 * True if the action is remapped to another key.
	 */
	boolean remap = false;

	/**
	 * The key that the action is remapped to, or null if it is not remapped.
	 */
	Character remappedKey = null;

	/**
	 * Constructor.
	 *
	 * @param actionName the name of the action.
	 * @param defaultKey the key that starts the action by default.
	 * @param fixed      true if the case of the key is significant.
	 */
	AcceleratorMapping$MappableKey(final String actionName,
																 final char defaultKey,
																 final boolean fixed)
	{
		this.actionName = actionName;
		this.defaultKey = defaultKey;
		this.fixed = fixed;

		// Only a single-character saved value counts as a remapping, as in the mapping table.
		final String prefValue = Preferences.userRoot().node("/com/velsavia/apps/jim").get(
			"keyRemapping_" + defaultKey, AcceleratorMapping.noneText);
		if (!prefValue.equalsIgnoreCase(AcceleratorMapping.noneText) && prefValue.length() == 1)
		{
			this.remap = true;
			this.remappedKey = prefValue.charAt(0);
		}
	} // constructor

	/**
	 * Sets the key that the action is remapped to.
	 *
	 * @param key the new key, or null to remove the remapping.
	 */
	void setRemappedKey(final Character key)
	{
		this.remappedKey = key;
	}

	/**
	 * Describes the action and its keys.
	 */
	@Override
	public String toString()
	{
		return this.actionName + " (default key '" + this.defaultKey + "'" +
					 (this.remappedKey != null ? ", remapped to '" + this.remappedKey + "'" : "") + ")";
	}
} // class AcceleratorMapping$MappableKey
