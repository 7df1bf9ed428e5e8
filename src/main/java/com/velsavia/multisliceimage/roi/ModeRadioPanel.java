package com.velsavia.multisliceimage.roi;

import com.velsavia.util.GridBagConstrainer;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.function.Function;
import java.util.prefs.Preferences;

import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.border.TitledBorder;

/**
 * A titled panel with a row of radio buttons, one for each value of a mode enum, whose selection is kept in the
 * preferences.
 *
 * @param <E> the mode enum.
 */
@SuppressWarnings("serial")
class ModeRadioPanel<E extends Enum<E>> extends JPanel
{
	private final Class<E> modeClass;

	private final String preferenceName;

	private final E defaultMode;

	/**
	 * Constructs a new panel, selecting the mode saved in the preferences.
	 *
	 * @param prefs the preferences node from which to read the saved mode.
	 * @param modeClass the mode enum; its simple name is the client property of each button that holds its mode.
	 * @param defaultMode the mode selected when none is saved, and by {@link #setDefaults()}.
	 * @param preferenceName the preference name of the mode.
	 * @param title the title of the panel's border.
	 * @param toolTip gives the tool tip of a mode's button.
	 */
	ModeRadioPanel(final Preferences prefs, final Class<E> modeClass, final E defaultMode,
	               final String preferenceName, final String title, final Function<E, String> toolTip)
	{
		super();
		this.modeClass = modeClass;
		this.preferenceName = preferenceName;
		this.defaultMode = defaultMode;
		this.setLayout(new GridBagLayout());
		this.setBorder(new TitledBorder(title));

		E savedMode = defaultMode;
		final String savedName = prefs.get(preferenceName, defaultMode.name());
		for (E mode : modeClass.getEnumConstants())
		{
			if (mode.name().equals(savedName))
				savedMode = mode;
		}

		final ButtonGroup buttonGroup = new ButtonGroup();
		for (E mode : modeClass.getEnumConstants())
		{
			final JRadioButton radioButton = new JRadioButton(mode.toString());
			radioButton.setToolTipText(toolTip.apply(mode));
			radioButton.putClientProperty(modeClass.getSimpleName(), mode);
			GridBagConstrainer.constrain(this, radioButton,
			                             GridBagConstraints.RELATIVE, 0,
			                             1, 1,
			                             GridBagConstraints.NONE,
			                             GridBagConstraints.WEST,
			                             0.0, 0.0,
			                             0, 0, 0, 5);
			buttonGroup.add(radioButton);
			if (mode == savedMode)
				radioButton.setSelected(true);
		}

		// glue
		GridBagConstrainer.constrain(this, new JPanel(),
		                             GridBagConstraints.RELATIVE, 0,
		                             1, 1,
		                             GridBagConstraints.HORIZONTAL,
		                             GridBagConstraints.CENTER,
		                             1.0, 0.0,
		                             0, 0, 0, 0);
	}

	/**
	 * Gets the currently chosen mode.
	 *
	 * @return the mode.
	 */
	final E getMode()
	{
		for (Component component : this.getComponents())
		{
			if (component instanceof JRadioButton && ((JRadioButton) component).isSelected())
				return this.modeClass.cast(((JRadioButton) component).getClientProperty(this.modeClass.getSimpleName()));
		}
		return this.defaultMode;
	}

	/**
	 * Sets the currently chosen mode.
	 *
	 * @param mode the mode.
	 */
	final void setMode(final E mode)
	{
		for (Component component : this.getComponents())
		{
			if (component instanceof JRadioButton &&
			    ((JRadioButton) component).getClientProperty(this.modeClass.getSimpleName()) == mode)
				((JRadioButton) component).setSelected(true);
		}
	}

	/**
	 * Sets the user-choosable mode back to the default.
	 */
	public void setDefaults()
	{
		this.setMode(this.defaultMode);
	}

	/**
	 * Saves the currently chosen mode in the preferences.
	 *
	 * @param prefs the preferences node in which to save the mode.
	 */
	public void savePreferences(final Preferences prefs)
	{
		prefs.put(this.preferenceName, this.getMode().name());
	}
}
