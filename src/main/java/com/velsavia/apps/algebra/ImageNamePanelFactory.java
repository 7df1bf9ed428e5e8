package com.velsavia.apps.algebra;

import com.velsavia.image.ImageSelectionGroupPanel;

import java.awt.Component;

/**
 * Generates an ImageNamePanel for each image in an image selection group.
 */
class ImageNamePanelFactory
	implements ImageSelectionGroupPanel.ComponentGenerator
{

	/**
	 * The index becomes the default name number, so index 1 shows "I1".
	 */
	@Override
	public Component getComponent(int index)
	{
		return new ImageNamePanel(index);
	}
}
