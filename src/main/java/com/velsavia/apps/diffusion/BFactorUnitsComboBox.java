package com.velsavia.apps.diffusion;

import com.velsavia.util.InvalidArgumentException;

import java.util.prefs.Preferences;

import javax.swing.JComboBox;

/**
 * A combo box for selecting a b-factor units.
 */
class BFactorUnitsComboBox extends JComboBox<String>
{
	/**
	 * The key used to store Preferences.
	 */
	private static final String UNITS_KEY = "bUnits";

	/**
	 * Construct a combo box where the user can specify b-factor units.
	 *
	 * @param prefs the Preferences from which the user's last selection will be read.
	 */
	BFactorUnitsComboBox(final Preferences prefs)
	{
		// The entries are display strings, while preferences store the enum name(), so fromString
		// must accept both forms.
		super(BFactorUnits.ITEMS);
		this.setToolTipText("Specify the b-factor units");

		BFactorUnits units = BFactorUnits.DEFAULT;
		try
		{
			// An unknown stored value falls back to DEFAULT.
			units = BFactorUnits.fromString(prefs.get(UNITS_KEY,
				BFactorUnits.DEFAULT.name()));
		}
		catch (InvalidArgumentException e)
		{
			units = BFactorUnits.DEFAULT;
		}

		// units.toString() must equal an entry of ITEMS, or the non-editable combo box keeps its
		// current selection.
		this.setSelectedItem(units.toString());
	} // constructor


	/**
	 * Work out which b-factor units have been selected.
	 *
	 * @param prefs a Preferences in which to store the selection.
	 * @return the b-factor units which correspond to the selection in the combo box.
	 */
	BFactorUnits readUnits(final Preferences prefs)
	{
		try
		{
			// Every read also saves the selection to preferences as a side effect.
			BFactorUnits units = BFactorUnits.fromString(this.getSelectedItem().toString());
			this.saveUnits(prefs, units); // save to preferences
			return units;
		}
		catch (InvalidArgumentException e) // this shouldn't happen, but to be on the safe side
		{
			assert false : e.getMessage(); // quit on error if assertions on
			return BFactorUnits.DEFAULT;
		}
	} // readUnits() method


	/**
	 * Set the combo box to display a given set of units.
	 *
	 * @param units the units to use.
	 */
	void setUnits(final BFactorUnits units)
	{
		// Uses label where the constructor uses toString(). Either one must match an entry of
		// ITEMS to change the selection.
		this.setSelectedItem(units.label);
	} // setUnits() method


	/**
	 * Cache in a user preference the b-factor units that have been selected.
	 *
	 * @param prefs the Preferences to use.
	 * @param units the b-factor units to store.
	 */
	private void saveUnits(final Preferences prefs, final BFactorUnits units)
	{
		prefs.put(UNITS_KEY, units.name());
	}

} // BFactorUnitsComboBox
