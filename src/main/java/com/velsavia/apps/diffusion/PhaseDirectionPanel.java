package com.velsavia.apps.diffusion;

import java.util.prefs.Preferences;

/**
 * A panel with which the user selects the phase-encoding direction of the images, along which the warps are corrected.
 */
class PhaseDirectionPanel extends EnumRadioPanel<PhaseDirection>
{
	/**
	 * Constructs the panel, with the selection last saved in the preferences.
	 *
	 * @param prefs the preferences node where the selection is kept.
	 */
	PhaseDirectionPanel(final Preferences prefs)
	{
		super(prefs, PhaseDirection.class, PhaseDirection.VERTICAL, "phaseDirection", "Phase-encoding direction", "Select if the phase-encoding direction is ");
	}

	/**
	 * Gets the selected value.
	 */
	PhaseDirection getPhaseDirection()
	{
		return this.getSelection();
	}

} // class PhaseDirectionPanel
