package com.velsavia.apps.jim;

import java.awt.Color;
import java.awt.Image;
import java.util.List;

/**
 * The window icons of the image information viewer.
 */
final class InfoIcon
{
	/**
	 * The icon images, made once.
	 */
	private static final List<Image> images = JimIcon.makeImages("i", new Color(0x2e, 0x7d, 0x32));

	private InfoIcon()
	{
	}

	/**
	 * Gets the information viewer window icon at each size.
	 *
	 * @return the icon images, smallest first.
	 */
	static List<Image> get()
	{
		return images;
	}
} // class InfoIcon
