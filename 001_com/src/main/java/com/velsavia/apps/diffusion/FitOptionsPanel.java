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
 * A panel with which the user selects the type of fit of the diffusion model.
 */
class FitOptionsPanel extends JPanel
{
	/**
	 * The preference name of the selection.
	 */
	private static final String PREFERENCE_NAME = "diffusionFitType";

	/**
	 * The selection used by default.
	 */
	private static final DiffusionFitType DEFAULT = DiffusionFitType.LINEAR;

	/**
	 * A radio button for each value, in the order of the values.
	 */
	private final JRadioButton[] buttons = new JRadioButton[DiffusionFitType.values().length];

	/**
	 * Constructs the panel, with the selection last saved in the preferences.
	 *
	 * @param prefs the preferences node where the selection is kept.
	 */
	FitOptionsPanel(final Preferences prefs)
	{
		this.setBorder(new TitledBorder("Fit type"));
		this.setLayout(new GridBagLayout());
		final String stored = prefs.get(PREFERENCE_NAME, DEFAULT.name());
		final ButtonGroup group = new ButtonGroup();
		for (int i = 0; i < this.buttons.length; i++)
		{
			final DiffusionFitType value = DiffusionFitType.values()[i];
			this.buttons[i] = new JRadioButton(value.toString());
			this.buttons[i].setToolTipText("Select for a fit of type " + value.toString());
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
	DiffusionFitType getFitType()
	{
		for (int i = 0; i < this.buttons.length; i++)
			if (this.buttons[i].isSelected())
				return DiffusionFitType.values()[i];
		return DEFAULT;
	}

	/**
	 * Selects a value.
	 */
	private void setSelection(final DiffusionFitType value)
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
		prefs.put(PREFERENCE_NAME, this.getFitType().name());
	}

} // class FitOptionsPanel
