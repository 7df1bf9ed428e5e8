package com.velsavia.apps.fitter;

import com.velsavia.image.ImageSelectionGroupPanel;

import java.awt.Component;

/**
  * This class is used to generate components for the selection of independent variables.
  */
class ImageComponentGenerator implements ImageSelectionGroupPanel.ComponentGenerator
{
	final ImageFitterFrame panel;

	
	ImageComponentGenerator(final ImageFitterFrame panel)
	{
		this.panel = panel;
	}
	
	
	@Override
	public Component getComponent(final int imageNum)
	{
		// A new panel is built for every image; the last argument is the negation of the
		// image-variables checkbox.
		return new IndependentVariablePanel(this, imageNum, !this.panel.imageVariablesCheckBox.isGetFromImage());		
	} // getComponent()
} // class ImageComponentGenerator
