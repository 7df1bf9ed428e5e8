package com.velsavia.apps.cest;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * An action listener that handles 'R.F. frequency/R.F. power' mode change.
 * <p>
 */
class ModeChangeListener implements ActionListener
{
	/**
	 * The R.F. frequency/R.F. power selection panel.
	 */
	final PHEstimationPanel panel;


	/**
	 * Constructor.
	 *
	 * @param panel the panel containing the R.F. freq/R.F. power selection panel.
	 */
	ModeChangeListener(final PHEstimationPanel panel)
	{
		this.panel = panel;
	} // constructor

	
	/**
	 * Refreshes titles and calibration text, which updateForMode derives from whichever button is
	 * now selected.
	 */
	@Override
	public void actionPerformed(final ActionEvent event)
	{
		// update the borders
		panel.updateForMode();
	} // actionPerformed
} // ModeChangeListener
