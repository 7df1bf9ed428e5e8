package com.velsavia.apps.active;

/**
 * Base class for ROI calculations that the user can select, in the GUI or on the command line.
 * <p>
 * Each subclass must also provide a public no-argument constructor, and the public static methods
 * getOptionName() and getCalcOptions(), which are found by reflection.
 * </p>
 */
public abstract class SelectableROICalculation implements ROICalculation
{
	/**
	 * Constructor.
	 */
	protected SelectableROICalculation()
	{
		super();
	}

	/**
	 * Gets the specifier panel with which the user sets up this calculation.
	 *
	 * @param frame           the ROI propagation frame with which the panel is associated.
	 * @param preferencesNode the name of the preferences node for the panel's settings.
	 * @return the specifier panel.
	 */
	public abstract CalculationSpecifierPanel getSpecifierPanel(ROIPropagationFrame frame,
																String preferencesNode);

} // class SelectableROICalculation
