package com.velsavia.apps.jim;

import com.velsavia.util.SVG$Button;

/**
 * Button to select overlapping ROIs across adjacent slices.
 */
final class SelectAcrossSlicesButton extends SVG$Button
{
	/** The path for the resource containing the SVG icon for the button. */
	private static final String SVG_PATH = "svg/SelectAcrossSlices.svg";

	public static final String SELECT_ACROSS_SLICES_COMMAND = "SelectAcrossSlices";

	/**
	 * Sole constructor.
	 *
	 * @param mainDisplayDialog the main display frame for the image.
	 */
	public SelectAcrossSlicesButton(final MainDisplayFrame mainDisplayDialog)
	{
		// The icon is drawn at 20 by 20 pixels, with the last argument as the tool tip.
		super(SelectAcrossSlicesButton.class,
			  SVG_PATH,
			  20, 20,
			  "Select overlapping ROIs across adjacent slices");
		// The listener receives this command with each click, so the constant must match whatever
		// the listener compares against.
		this.setActionCommand(SELECT_ACROSS_SLICES_COMMAND);
		this.addActionListener(new ROIEditActionListener(mainDisplayDialog));
	} // constructor


} // class SelectAcrossSlicesButton
