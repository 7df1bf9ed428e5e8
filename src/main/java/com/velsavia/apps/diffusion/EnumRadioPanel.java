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
 * A titled panel of radio buttons, one for each value of an enum, whose selection is kept in the preferences.
 *
 * @param <E> the enum whose value the user selects.
 */
class EnumRadioPanel<E extends Enum<E>> extends JPanel
{
	/**
	 * The preference name of the selection.
	 */
	private final String preferenceName;

	/**
	 * The selection used by default.
	 */
	private final E defaultValue;

	/**
	 * The values, in their order.
	 */
	private final E[] values;

	/**
	 * A radio button for each value, in the order of the values.
	 */
	private final JRadioButton[] buttons;

	/**
	 * Constructs the panel, with the selection last saved in the preferences.
	 *
	 * @param prefs the preferences node where the selection is kept.
	 * @param enumClass the enum whose value the user selects.
	 * @param defaultValue the selection used by default.
	 * @param preferenceName the preference name of the selection.
	 * @param title the title of the panel's border.
	 * @param toolTipPrefix the start of each button's tool tip, followed by the value.
	 */
	EnumRadioPanel(final Preferences prefs, final Class<E> enumClass, final E defaultValue,
				   final String preferenceName, final String title, final String toolTipPrefix)
	{
		this.preferenceName = preferenceName;
		this.defaultValue = defaultValue;
		this.values = enumClass.getEnumConstants();
		this.buttons = new JRadioButton[this.values.length];
		this.setBorder(new TitledBorder(title));
		this.setLayout(new GridBagLayout());
		final String stored = prefs.get(preferenceName, defaultValue.name());
		final ButtonGroup group = new ButtonGroup();
		for (int i = 0; i < this.buttons.length; i++)
		{
			final E value = this.values[i];
			this.buttons[i] = new JRadioButton(value.toString());
			this.buttons[i].setToolTipText(toolTipPrefix + value.toString());
			group.add(this.buttons[i]);
			this.buttons[i].setSelected(value.name().equals(stored));
			GridBagConstrainer.constrain(this, this.buttons[i],
										 0, GridBagConstraints.RELATIVE, 1, 1,
										 GridBagConstraints.NONE, GridBagConstraints.WEST,
										 1.0, 0.0, 0, 0, 0, 0);
		}
		if (group.getSelection() == null)
			this.setSelection(defaultValue);
	}

	/**
	 * Gets the selected value.
	 */
	E getSelection()
	{
		for (int i = 0; i < this.buttons.length; i++)
			if (this.buttons[i].isSelected())
				return this.values[i];
		return this.defaultValue;
	}

	/**
	 * Selects a value.
	 */
	private void setSelection(final E value)
	{
		this.buttons[value.ordinal()].setSelected(true);
	}

	/**
	 * Selects the default value.
	 */
	void setDefaults()
	{
		this.setSelection(this.defaultValue);
	}

	/**
	 * Saves the selection in the preferences.
	 *
	 * @param prefs the preferences node where the selection is kept.
	 */
	void savePreferences(final Preferences prefs)
	{
		prefs.put(this.preferenceName, this.getSelection().name());
	}

} // class EnumRadioPanel
