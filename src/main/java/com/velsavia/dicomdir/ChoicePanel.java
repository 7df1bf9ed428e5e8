package com.velsavia.dicomdir;

import com.velsavia.util.GridBagConstrainer;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.prefs.Preferences;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.TitledBorder;

/**
 * A titled panel with a labelled drop-down list for choosing one value of an enum, which is kept in
 * the preferences. For use with the image preferences dialog.
 *
 * @param <E> the enum whose value is chosen.
 */
class ChoicePanel<E extends Enum<E>> extends JPanel
{
	/**
	 * The choice of the value.
	 */
	private final JComboBox<E> chooser;

	/**
	 * The value selected by default.
	 */
	private final E defaultValue;

	/**
	 * The preferences key of the value.
	 */
	private final String preferencesKey;

	/**
	 * Makes the panel, showing the value saved in the preferences.
	 *
	 * @param values the values to choose from.
	 * @param saved the value saved in the preferences.
	 * @param defaultValue the value selected by default.
	 * @param preferencesKey the preferences key of the value.
	 * @param toolTip the tool tip of the drop-down list.
	 * @param title the title of the panel's border.
	 * @param label the label of the drop-down list.
	 */
	ChoicePanel(final E[] values, final E saved, final E defaultValue, final String preferencesKey,
				final String toolTip, final String title, final String label)
	{
		super();
		this.chooser = new JComboBox<>(values);
		this.defaultValue = defaultValue;
		this.preferencesKey = preferencesKey;
		this.chooser.setSelectedItem(saved);
		this.chooser.setToolTipText(toolTip);

		this.setBorder(new TitledBorder(title));
		this.setLayout(new GridBagLayout());
		GridBagConstrainer.constrain(this,
									 new JLabel(label),
									 0, 0,
									 1, 1,
									 GridBagConstraints.NONE, GridBagConstraints.NORTHWEST,
									 0.0, 0.0,
									 0, 0, 0, 5);
		GridBagConstrainer.constrain(this,
									 this.chooser,
									 1, 0,
									 1, 1,
									 GridBagConstraints.NONE, GridBagConstraints.NORTHWEST,
									 1.0, 0.0,
									 0, 0, 0, 0);
	} // constructor

	/**
	 * Selects the default value.
	 */
	public void setDefaults()
	{
		this.chooser.setSelectedItem(this.defaultValue);
	}

	/**
	 * Saves the value chosen in this panel.
	 *
	 * @param preferences the preferences node of the image import settings.
	 */
	public void savePreferences(final Preferences preferences)
	{
		preferences.put(this.preferencesKey, ((Enum<?>)this.chooser.getSelectedItem()).name());
	}
} // class ChoicePanel
