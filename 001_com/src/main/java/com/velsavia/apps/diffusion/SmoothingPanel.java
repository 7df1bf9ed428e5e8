package com.velsavia.apps.diffusion;

import com.velsavia.util.GridBagConstrainer;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.prefs.Preferences;

import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.border.TitledBorder;

/**
 * A panel with which the user selects the phase-encoding direction of the images, along which the warps are corrected.
 */
class SmoothingPanel extends JPanel
{
	/**
	 * The preference name of the selection.
	 */
	private static final String PREFERENCE_NAME = "phaseDirection";

	/**
	 * The selection used by default.
	 */
	private static final PhaseDirection DEFAULT = PhaseDirection.VERTICAL;

	/**
	 * A radio button for each value, in the order of the values.
	 */
	private final JRadioButton[] buttons = new JRadioButton[PhaseDirection.values().length];

	/**
	 * Constructs the panel, with the selection last saved in the preferences.
	 *
	 * @param prefs the preferences node where the selection is kept.
	 */
	SmoothingPanel(final Preferences prefs)
	{
		this.setBorder(new TitledBorder("Phase-encoding direction"));
		this.setLayout(new GridBagLayout());
		final String stored = prefs.get(PREFERENCE_NAME, DEFAULT.name());
		final ButtonGroup group = new ButtonGroup();
		for (int i = 0; i < this.buttons.length; i++)
		{
			final PhaseDirection value = PhaseDirection.values()[i];
			this.buttons[i] = new JRadioButton(value.toString());
			this.buttons[i].setToolTipText("Select if the phase-encoding direction is " + value.toString());
			group.add(this.buttons[i]);
			this.buttons[i].setSelected(value.name().equals(stored));
			GridBagConstrainer.constrain(this, this.buttons[i],
										 0, GridBagConstraints.RELATIVE, 1, 1,
										 GridBagConstraints.NONE, GridBagConstraints.WEST,
										 1.0, 0.0, 0, 0, 0, 0);
		}
		if (group.getSelection() == null)
			this.setSelection(DEFAULT);
	}

	/**
	 * Gets the selected value.
	 */
	PhaseDirection getGradientDefinitions()
	{
		for (int i = 0; i < this.buttons.length; i++)
			if (this.buttons[i].isSelected())
				return PhaseDirection.values()[i];
		return DEFAULT;
	}

	/**
	 * Selects a value.
	 */
	private void setSelection(final PhaseDirection value)
	{
		this.buttons[value.ordinal()].setSelected(true);
	}

	/**
	 * Selects the default value.
	 */
	void setDefaults()
	{
		this.setSelection(DEFAULT);
	}

	/**
	 * Saves the selection in the preferences.
	 *
	 * @param prefs the preferences node where the selection is kept.
	 */
	void savePreferences(final Preferences prefs)
	{
		prefs.put(PREFERENCE_NAME, this.getGradientDefinitions().name());
	}

} // class SmoothingPanel
