package com.velsavia.apps.qfat;

import com.velsavia.util.InvalidArgumentException;

import java.util.prefs.Preferences;

import javax.swing.JComboBox;

/**
 * A combo box to choose a {@link Smoothness}, which reads its initial choice from, and saves it to,
 * the preferences under the key "smoothness".
 */
public class SmoothnessComboBox extends JComboBox<Smoothness>
{
	private static final long serialVersionUID = 42L;

	private static final String SMOOTHNESS_KEY = "smoothness";

	/**
	 * Creates the combo box, showing the smoothness stored in the preferences, or the default.
	 *
	 * @param prefs the preferences to read.
	 */
	public SmoothnessComboBox(final Preferences prefs)
	{
		super(Smoothness.values());
		Smoothness smoothness = Smoothness.DEFAULT;
		try
		{
			smoothness = Smoothness.parse(prefs.get(SMOOTHNESS_KEY, Smoothness.DEFAULT.toString()));
		}
		catch (InvalidArgumentException e)
		{
			// use the default
		}
		this.setSelectedItem(smoothness);
		this.setToolTipText("Sets the smoothness forced on the field map");
	}

	/**
	 * Gets the chosen smoothness.
	 *
	 * @return the chosen smoothness.
	 */
	public Smoothness getSmoothness()
	{
		return (Smoothness) this.getSelectedItem();
	}

	/**
	 * Chooses a smoothness.
	 *
	 * @param smoothness the smoothness to choose.
	 */
	public void setSmoothness(final Smoothness smoothness)
	{
		this.setSelectedItem(smoothness);
	}

	/**
	 * Chooses the default smoothness.
	 */
	public void resetToDefault()
	{
		this.setSmoothness(Smoothness.DEFAULT);
	}

	/**
	 * Saves the chosen smoothness.
	 *
	 * @param prefs the preferences to save to.
	 */
	public void savePreferences(final Preferences prefs)
	{
		prefs.put(SMOOTHNESS_KEY, this.getSmoothness().toString());
	}
}
