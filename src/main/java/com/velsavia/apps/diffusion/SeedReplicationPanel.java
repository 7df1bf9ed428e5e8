package com.velsavia.apps.diffusion;

import com.velsavia.util.GridBagConstrainer;
import com.velsavia.util.PreferencesSettable;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.prefs.Preferences;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerListModel;

/**
 * A panel with which the user sets the seed replication factor: the number of tract seeds placed
 * in each voxel of the seed ROIs.
 */
class SeedReplicationPanel extends JPanel implements PreferencesSettable
{
	/**
	 * The preference name of the seed replication factor.
	 */
	private static final String PREFERENCE_NAME = "seedReplicationFactor";

	/**
	 * Selects the seed replication factor.
	 */
	private final JSpinner spinner = new JSpinner(new SpinnerListModel(SeedReplicationFactor.allValues));

	/**
	 * Constructs the panel, with the factor last saved in the preferences.
	 *
	 * @param prefs the preferences node where the factor is kept.
	 */
	SeedReplicationPanel(final Preferences prefs)
	{
		SeedReplicationFactor factor = SeedReplicationFactor.DEFAULT;
		for (SeedReplicationFactor f : SeedReplicationFactor.values())
			if (f.name().equals(prefs.get(PREFERENCE_NAME, SeedReplicationFactor.DEFAULT.name())))
				factor = f;
		this.spinner.setValue(factor);
		this.spinner.setToolTipText("Set the number of tract seeds in each voxel of the seed ROIs");
		this.setLayout(new GridBagLayout());
		GridBagConstrainer.constrain(this, new JLabel("Seeds per voxel:"),
									 0, 0, 1, 1,
									 GridBagConstraints.NONE, GridBagConstraints.WEST,
									 0.0, 0.0, 0, 0, 0, 5);
		GridBagConstrainer.constrain(this, this.spinner,
									 1, 0, 1, 1,
									 GridBagConstraints.NONE, GridBagConstraints.WEST,
									 1.0, 0.0, 0, 0, 0, 0);
	}

	/**
	 * Gets the selected seed replication factor.
	 *
	 * @return the {@link SeedReplicationFactor}.
	 */
	Object getValue()
	{
		return this.spinner.getValue();
	}

	@Override
	public void setDefaults()
	{
		this.spinner.setValue(SeedReplicationFactor.DEFAULT);
	}

	@Override
	public void savePreferences(final Preferences prefs)
	{
		prefs.put(PREFERENCE_NAME, ((SeedReplicationFactor) this.spinner.getValue()).name());
	}

	@Override
	public void showError(final String message)
	{
		JOptionPane.showMessageDialog(this, "Error: " + message + ".", "Seed replication", JOptionPane.ERROR_MESSAGE);
	}

} // class SeedReplicationPanel
