package com.velsavia.apps.active;

import com.velsavia.image.InvalidImageException;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.PreferencesSettable;

import javax.swing.JPanel;

/**
 * A panel with which the user specifies the settings of one ROI calculation.
 */
public abstract class CalculationSpecifierPanel extends JPanel implements PreferencesSettable
{
	/**
	 * The ROI propagation frame that owns this panel.
	 */
	protected final ROIPropagationFrame frameManager;

	/**
	 * Constructor.
	 *
	 * @param frameManager the ROI propagation frame that owns this panel.
	 */
	protected CalculationSpecifierPanel(final ROIPropagationFrame frameManager)
	{
		super();
		this.frameManager = frameManager;
	}

	/**
	 * Gets the calculation, as specified by the settings in this panel.
	 *
	 * @return a new calculation object.
	 * @throws InvalidImageException    if an image set in the panel is invalid.
	 * @throws InvalidArgumentException if a setting in the panel is invalid.
	 */
	public abstract ROICalculation getCalculation()
		throws InvalidImageException, InvalidArgumentException;

} // class CalculationSpecifierPanel
