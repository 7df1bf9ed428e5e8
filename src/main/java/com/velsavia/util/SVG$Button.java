package com.velsavia.util;

import java.awt.Insets;

import javax.swing.JButton;

/**
 * An SVG Icon button.
 *
 */
public class SVG$Button extends JButton
{
	/**
	 * Construct an SVG button.
	 *
	 * @param iconClass       the class relative to which the SVG resource is located.
	 * @param svgFileName     the SVG file name from which to extract the icon.
	 * @param requiredWidth   the required icon width in pixels.
	 * @param requiredHeight  the required icon height in pixels.
	 * @param toolTipText     the required tooltip text.
	 */
	public SVG$Button(Class iconClass, String svgFileName, int requiredWidth, int requiredHeight,
		String toolTipText)
	{
		super();

		// The width and height are pre-scaling values, and the icon is never darkened.
		this.setIcon(SVG.getIcon(iconClass, svgFileName, requiredWidth, requiredHeight));
		// Zero margins keep the button no larger than its icon.
		this.setMargin(new Insets(0, 0, 0, 0));
		this.setToolTipText(toolTipText);
	} // SVG$Button() constructor

} // class SVG$Button
