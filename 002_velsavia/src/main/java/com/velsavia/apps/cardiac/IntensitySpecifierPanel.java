package com.velsavia.apps.cardiac;

import com.velsavia.util.GridBagConstrainer;
import com.velsavia.util.UIScaling;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.prefs.Preferences;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Contains a JPanel for specifying an intensity analysis.
 */
class IntensitySpecifierPanel extends CardiacAnalysis.SpecifierPanel
{
	/**
	 * The HTML break splits the label over two lines.
	 */
	private final JCheckBox excludeZerosBox = new JCheckBox("<html>Exclude zero-intensity pixels<br>" +
																   "from the mean and SD statistics.");

	/**
	 * Constructor; sets up panel from the saved preferences.
	 */
	IntensitySpecifierPanel(final CardiacAnalysisFrame parentFrame,
							final String preferencesNode)
	{
		super(parentFrame);
		// The "excludeZeros" key read here must match the key written in savePreferences. When
		// nothing is saved, the box starts unchecked.
		Preferences prefs = Preferences.userRoot().node(preferencesNode);
		this.excludeZerosBox.setSelected(this.readExcludeZeros(prefs));
		this.excludeZerosBox.setToolTipText("<html>Select to exclude zero-intensity pixel values<br>" +
													"when calculating the mean and standard deviation.");

		this.setLayout(new GridBagLayout());
		GridBagConstrainer.constrain(this,
									 new JLabel("Extracts mean and SD intensity from each segment"),
									 0, 0, 1, 1, GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
									 1.0, 0.0,
									 UIScaling.scaleInt(5), UIScaling.scaleInt(10), UIScaling.scaleInt(5), 0);
		GridBagConstrainer.constrain(this,
									 this.excludeZerosBox,
									 0, GridBagConstraints.RELATIVE, 1, 1, GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
									 1.0, 0,
									 0, UIScaling.scaleInt(5), 0, 0);
		// This empty panel takes all the spare weight, so the label and checkbox stay at the
		// top-left.
		GridBagConstrainer.constrain(this,
									 new JPanel(),
									 0, GridBagConstraints.RELATIVE, 1, 1,
									 GridBagConstraints.BOTH, GridBagConstraints.WEST,
									 1.0, 1.0,
									 0, 0, 0, 0);
	} // default constructor

	/**
	 * Generate the relevant analysis, based on the current settings.
	 *
	 * @return the analysis, filled out with current parameters.
	 */
	public Intensities getIntensities()
	{
		// Each call builds a new analysis from the checkbox state at that moment.
		boolean excludeZeros = this.excludeZerosBox.isSelected();
		return new Intensities(excludeZeros);
	} // getIntensities() method

	/**
	 * Reads the "exclude zeros" preference.
	 *
	 * @param preferences the preferences node to be read.
	 * @return the saved value, or false if none was saved.
	 */
	private boolean readExcludeZeros(final java.util.prefs.Preferences preferences)
	{
		return preferences.getBoolean("excludeZeros", false);
	}

	@Override
	public void setDefaults()
	{
		// This matches the false default used when no preference has been saved.
		this.excludeZerosBox.setSelected(false);
	} // setDefaults() method

	@Override
	public void savePreferences(Preferences prefs)
	{
		prefs.putBoolean("excludeZeros", this.excludeZerosBox.isSelected());
	}

	@Override
	public void showError(String errorMessage)
	{
		this.parentFrame.showError(errorMessage);
	} // showError() method

	/**
	 * Get the analysis referred to by this Panel.
	 *
	 * @return the analysis.
	 */
	@Override
	public CardiacAnalysis getAnalysis()
	{
		return this.getIntensities();
	}

} // class IntensitySpecifierPanel
