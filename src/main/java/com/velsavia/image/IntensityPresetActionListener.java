package com.velsavia.image;

import com.velsavia.util.ChangeableContrast;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * ActionListener to set contrast windows based on an intensity preset.
 */
final class IntensityPresetActionListener implements ActionListener
{
	/**
	 * The ChangeableContrast object to change.
	 */
	private final ChangeableContrast changeableContrast;
	
	/**
	 * The IntensityPreset to set.
	 */
	private final IntensityPreset preset;
	
	/**
	 * Constructor for this class.
	 * @param changeableContrast the ChangeableContrast to change.
	 * @param preset             the intensity preset to set.
	 */
	public IntensityPresetActionListener(final ChangeableContrast changeableContrast,
			final IntensityPreset preset)
	{
		this.changeableContrast = changeableContrast;
		this.preset = preset;
	}
	
	/**
	 * Sets intensity windows.
	 *
	 * @param e ignored
	 */
	@Override
	public void actionPerformed(final ActionEvent e)
	{						
		// The event is ignored. This listener always applies the one preset given at construction;
		// e.g. Chest (50, 350) sets -125..225.
		this.changeableContrast.setContrast(this.preset.getMin(), this.preset.getMax());
	}     
}
