package com.velsavia.util;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.border.TitledBorder;

/**
 * A panel with buttons to set the settings of a {@link PreferencesSettable} to their defaults, or
 * to save them as the user's preferences in a given preferences node.
 */
public class PreferencesPanel extends JPanel
{
	/**
	 * The button that sets the defaults.
	 */
	private final JButton defaultsButton = new JButton("Defaults");

	/**
	 * The button that saves the settings.
	 */
	private final JButton saveButton = new JButton("Save");

	/**
	 * Creates the panel.
	 *
	 * @param settable       the object whose settings are set and saved.
	 * @param preferencesKey the path of the user preferences node to save to.
	 */
	public PreferencesPanel(final PreferencesSettable settable, final String preferencesKey)
	{
		this.setLayout(new GridBagLayout());
		this.setBorder(new TitledBorder("Settings"));

		this.defaultsButton.setToolTipText("Set the settings to their default values");
		this.defaultsButton.addActionListener(e -> settable.setDefaults());

		this.saveButton.setToolTipText("Save the current settings, to be used next time");
		this.saveButton.addActionListener(e -> {
			Preferences preferences = Preferences.userRoot().node(preferencesKey);
			try
			{
				settable.savePreferences(preferences);
				preferences.flush();
			}
			catch (InvalidArgumentException iae)
			{
				settable.showError(iae.getMessage());
			}
			catch (BackingStoreException bse)
			{
				settable.showError("could not save settings: " + bse.getMessage());
			}
		});

		GridBagConstrainer.constrain(this, this.defaultsButton, GridBagConstraints.RELATIVE, 0, 1, 1,
		                             GridBagConstraints.NONE, GridBagConstraints.WEST, 0.0, 0.0, 0, 0, 0, 5);
		GridBagConstrainer.constrain(this, this.saveButton, GridBagConstraints.RELATIVE, 0, 1, 1,
		                             GridBagConstraints.NONE, GridBagConstraints.WEST, 0.0, 0.0, 0, 0, 0, 0);
		GridBagConstrainer.constrain(this, new JPanel(), GridBagConstraints.RELATIVE, 0, 1, 1,
		                             GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER, 1.0, 0.0, 0, 0, 0, 0);
	}

	/**
	 * Enables or disables the buttons.
	 *
	 * @param enabled true to enable.
	 */
	@Override
	public void setEnabled(final boolean enabled)
	{
		super.setEnabled(enabled);
		this.defaultsButton.setEnabled(enabled);
		this.saveButton.setEnabled(enabled);
	}
}
