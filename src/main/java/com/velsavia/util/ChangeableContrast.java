package com.velsavia.util;

import com.velsavia.image.ColourMapping;

/**
 * An image display whose contrast (intensity window) and colour mapping can be changed, e.g. by a
 * {@link ContrastAdjusterPanel} or the colour scales menu. It shows its own messages and cursors.
 */
public interface ChangeableContrast extends MessageShower
{
	/**
	 * Sets the contrast to an intensity range.
	 *
	 * @param min the intensity shown at the bottom of the colour scale.
	 * @param max the intensity shown at the top of the colour scale.
	 */
	public void setContrast(double min, double max);

	/**
	 * Sets the contrast from the settings of the contrast sliders.
	 */
	public void setContrastFromSliders();

	/**
	 * Sets the contrast automatically from the image intensities.
	 */
	public void autoContrast();

	/**
	 * Sets the colour mapping.
	 *
	 * @param colourMapping the colour mapping.
	 * @param inverted      whether the mapping is inverted.
	 */
	public void setColourMapping(ColourMapping colourMapping, boolean inverted);

	/**
	 * Gets the colour scales menu of this display.
	 *
	 * @return the menu, or null if there is none.
	 */
	public ColourScalesMenu getColourScalesMenu();

	/**
	 * Shows the colour bar for the current colour mapping.
	 */
	public void showColourBar();

	/**
	 * Whether an image is loaded.
	 *
	 * @return true if an image is loaded.
	 */
	public boolean isImageLoaded();
}
