package com.velsavia.apps.cardiac;

import java.util.prefs.Preferences;

import javax.swing.JLabel;

/**
 * Panel to specify a myocardial strain analysis, which has no settings of its own.
 */
class StrainSpecifierPanel extends CardiacAnalysis.SpecifierPanel
{
	/**
	 * Constructor for the strain specifier panel.
	 *
	 * @param parentFrame  the frame that this panel is part of.
	 * @param analysisName the name of the analysis (not used).
	 */
	StrainSpecifierPanel(final CardiacAnalysisFrame parentFrame, final String analysisName)
	{
		super(parentFrame);
		this.add(new JLabel("Calculates the myocardial strain in each segment"));
	}

	@Override
	public void setDefaults()
	{
	}

	@Override
	public void savePreferences(final Preferences prefs)
	{
	}

	@Override
	public void showError(final String message)
	{
		this.parentFrame.showError(message);
	}

	@Override
	public CardiacAnalysis getAnalysis()
	{
		return new StrainAnalysis();
	}
}
