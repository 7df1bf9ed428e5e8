package com.velsavia.apps.cardiac;

import java.util.prefs.Preferences;

import javax.swing.JLabel;

/**
 * Panel to specify LV function analysis.
 */
class LVFunctionSpecifierPanel extends CardiacAnalysis.SpecifierPanel
{
	/**
	 * Constructor for the LV function specifier panel.
	 */
	LVFunctionSpecifierPanel(final CardiacAnalysisFrame parentFrame, final String analysisName)
	{
		super(parentFrame);
		this.add(new JLabel("Calculates the LV function"));
	} // constructor

	/**
	 * Returns a ROI analysis object for these settings.
	 *
	 * @return a new LVFunction analysis object.
	 */
	public LVFunction newLVFunctionAnalysis()
	{
		// A new LVFunction object is created on every call. This panel holds no settings to pass
		// into it.
		return new LVFunction();

	} // newLVFunctionAnalysis()

	/**
	 * Sets defaults to their initial values.
	 */
	@Override
	public void setDefaults()
	{

	} // setDefaults()

	/**
	 * Write the component settings to the Preferences.
	 *
	 * @param prefs The component to write.
	 */
	@Override
	public void savePreferences(final Preferences prefs)
	{

	} // savePreferences()

	/**
	 * Show an error.
	 *
	 * @param message the message to show.
	 */
	@Override
	public void showError(final String message)
	{
		// Errors are shown through the parent frame, so parentFrame must be non-null when this is
		// called.
		this.parentFrame.showError(message);
	}

	/**
	 * Returns a new ROI analysis object for these settings.
	 *
	 * @return a new ROI analysis object.
	 */
	@Override
	public CardiacAnalysis getAnalysis()
	{
		// getAnalysis and newLVFunctionAnalysis give the same result, so either can be used to
		// start an LV function analysis.
		return this.newLVFunctionAnalysis();

	} // getAnalysis()

} // LVFunctionSpecifierPanel class
