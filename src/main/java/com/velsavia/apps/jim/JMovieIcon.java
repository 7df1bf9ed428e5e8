package com.velsavia.apps.jim;

import java.awt.Color;
import java.awt.Image;
import java.util.List;

/**
 * The window icons of the movie frames.
 */
final class JMovieIcon
{
	/**
	 * The icon images, made once.
	 */
	private static final List<Image> images = JimIcon.makeImages("M", new Color(0xa0, 0x2c, 0x2c));

	private JMovieIcon()
	{
	}

	/**
	 * Gets the movie window icon at each size.
	 *
	 * @return the icon images, smallest first.
	 */
	static List<Image> getIconImages()
	{
		return images;
	}
} // class JMovieIcon
