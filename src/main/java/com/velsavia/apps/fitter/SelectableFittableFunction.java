package com.velsavia.apps.fitter;

/**
 * Base class for the {@link FittableFunction}s that the user can select, by name on the command
 * line ({@link FunctionRegistry}) or in a tab of the {@link FunctionSelectorPanel}.
 * <p>
 * Each subclass must also provide a public no-argument constructor, a public constructor taking
 * an org.apache.commons.cli.CommandLine, and the public static methods getOptionName() and
 * getFunctionOptions(), which are found by reflection.
 */
public abstract class SelectableFittableFunction implements FittableFunction
{
	/**
	 * Gets the GUI panel which specifies this function.
	 *
	 * @param frame         the frame that holds the panel.
	 * @param prefsNodeName the name of the preferences node where the panel keeps its settings.
	 * @return the panel which sets up this function.
	 */
	public abstract FunctionPanel getSpecifierPanel(ImageFitterFrame frame, String prefsNodeName);

} // class SelectableFittableFunction
