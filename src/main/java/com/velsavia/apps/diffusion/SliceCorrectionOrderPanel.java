package com.velsavia.apps.diffusion;

import java.util.prefs.Preferences;

/**
 * A panel with which the user selects the order of the warp correction between slices.
 */
class SliceCorrectionOrderPanel extends EnumRadioPanel<SliceCorrectionOrder>
{
	/**
	 * Constructs the panel, with the selection last saved in the preferences.
	 *
	 * @param prefs the preferences node where the selection is kept.
	 */
	SliceCorrectionOrderPanel(final Preferences prefs)
	{
		super(prefs, SliceCorrectionOrder.class, SliceCorrectionOrder.QUADRATIC, "sliceCorrectionOrder", "Slice correction order", "Select to correct the warps ");
	}

	/**
	 * Gets the selected value.
	 */
	SliceCorrectionOrder getSliceCorrectionOrder()
	{
		return this.getSelection();
	}

} // class SliceCorrectionOrderPanel
