package com.velsavia.apps.diffusion;

import java.util.prefs.Preferences;

/**
 * A panel with which the user selects the type of fit of the diffusion model.
 */
class FitOptionsPanel extends EnumRadioPanel<DiffusionFitType>
{
	/**
	 * Constructs the panel, with the selection last saved in the preferences.
	 *
	 * @param prefs the preferences node where the selection is kept.
	 */
	FitOptionsPanel(final Preferences prefs)
	{
		super(prefs, DiffusionFitType.class, DiffusionFitType.LINEAR, "diffusionFitType", "Fit type", "Select for a fit of type ");
	}

	/**
	 * Gets the selected value.
	 */
	DiffusionFitType getFitType()
	{
		return this.getSelection();
	}

} // class FitOptionsPanel
