package com.velsavia.apps.cardiac;

import java.util.prefs.Preferences;

import javax.swing.JLabel;

/**
 * Contains a JPanel for specifying an LV function analysis.
 */
class LVFunctionSpecifierPanel extends CardiacAnalysis.SpecifierPanel
{
	/**
	 * Constructor; sets up the panel.
	 */
	LVFunctionSpecifierPanel(final CardiacAnalysisFrame parentFrame, final String preferencesNode)
	{
		super(parentFrame);
		// This analysis has no options, so the panel holds only a description.
		this.add(new JLabel("Calculates the LV function"));
	} // default constructor

	/**
	 * Generate the relevant LVFunction, based on the current settings.
	 *
	 * @return the analysis.
	 */
	public LVFunction getLVFunction()
	{
		// Each call returns a new instance.
		return new LVFunction();
	} // getLVFunction() method

	/**
	 * With no options there is nothing to reset or save.
	 */
	@Override
	public void setDefaults()
	{
	} // setDefaults() method

	@Override
	public void savePreferences(Preferences prefs)
	{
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
		return this.getLVFunction();
	}

} // class LVFunctionSpecifierPanel
