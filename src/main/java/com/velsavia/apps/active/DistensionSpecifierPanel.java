package com.velsavia.apps.active;

import java.util.prefs.Preferences;

import javax.swing.JLabel;

/**
 * A CalculationSpecifierPanel for the area and distension calculation, which needs no settings
 * beyond the propagated ROIs.
 */
class DistensionSpecifierPanel extends CalculationSpecifierPanel
{
	/**
	 * Constructor.
	 *
	 * @param frameManager the object managing the ROI Propagation frames.
	 * @param prefNode     the name of the node in the preferences tree (this panel stores no settings).
	 */
	DistensionSpecifierPanel(final ROIPropagationFrame frameManager,
							 final String prefNode)
	{
		super(frameManager);
		this.add(new JLabel("Calculates the area and distension of each ROI over time"));
	}

	/**
	 * Gets a new distension calculation.
	 *
	 * @return the distension calculation.
	 */
	@Override
	public ROICalculation getCalculation()
	{
		return new Distension();
	}

	@Override
	public void setDefaults()
	{
		// no settings
	}

	@Override
	public void savePreferences(final Preferences prefs)
	{
		// no settings
	}

	@Override
	public void showError(final String message)
	{
		this.frameManager.showError(message);
	}

} // class DistensionSpecifierPanel
