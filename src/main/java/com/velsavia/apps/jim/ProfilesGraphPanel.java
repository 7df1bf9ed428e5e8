package com.velsavia.apps.jim;

import com.velsavia.graph.PlotPanel;

/**
 * The plot panel of a ProfilesDialog: it plots the pixel values along a line through the image.
 */
final class ProfilesGraphPanel extends PlotPanel
{
	/**
	 * Makes a panel whose data are pixel values; the ProfilesDialog becomes its listener.
	 */
	ProfilesGraphPanel()
	{
		super(true);
	}
} // class ProfilesGraphPanel
