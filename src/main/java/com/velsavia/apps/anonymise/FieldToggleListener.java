package com.velsavia.apps.anonymise;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.prefs.Preferences;

import javax.swing.JCheckBox;

/**
 * Keeps a replacement field enabled only while its "anonymise" check box is selected, and keeps
 * the check box state in the preferences.
 * <p>
 * The saved state is restored when the listener is created; a detail that has never been saved is
 * anonymised.
 * </p>
 */
class FieldToggleListener implements ActionListener
{
	/**
	 * The preferences node of the anonymiser.
	 */
	private static final String PREFERENCES_NODE = "/com/velsavia/apps/anonymise";

	private final JCheckBox checkBox;
	private final Component field;
	private final String key;

	/**
	 * Constructor.
	 *
	 * @param checkBox the "anonymise" check box.
	 * @param field    the replacement field, or null if the detail has none.
	 * @param key      the preferences key for the check box state.
	 */
	FieldToggleListener(final JCheckBox checkBox, final Component field, final String key)
	{
		this.checkBox = checkBox;
		this.field = field;
		this.key = key;
		checkBox.setSelected(Preferences.userRoot().node(PREFERENCES_NODE).getBoolean(key, true));
		if (field != null)
			field.setEnabled(checkBox.isSelected());
	}

	@Override
	public void actionPerformed(final ActionEvent e)
	{
		final boolean selected = this.checkBox.isSelected();
		if (this.field != null)
			this.field.setEnabled(selected);
		Preferences.userRoot().node(PREFERENCES_NODE).putBoolean(this.key, selected);
	}
}
