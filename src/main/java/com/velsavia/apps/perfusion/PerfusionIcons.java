package com.velsavia.apps.perfusion;

import com.velsavia.util.SVG;

import java.awt.Image;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ImageIcon;

/**
 * The icon images for the perfusion analysis frame.
 */
final class PerfusionIcons
{
	/**
	 * The SVG icon file, relative to this class.
	 */
	private static final String ICON_FILE = "svg/Perfusion.svg";

	/**
	 * The icon sizes, in pixels.
	 */
	private static final int[] SIZES = {16, 24, 32, 48, 64, 128};

	private PerfusionIcons()
	{
	}

	/**
	 * Gets the icon images, at several sizes, for a frame.
	 *
	 * @return the icon images; empty if the icon resource is not available.
	 */
	static List<Image> getIcons()
	{
		final List<Image> images = new ArrayList<Image>(SIZES.length);
		if (PerfusionIcons.class.getResource(ICON_FILE) != null)
			for (int size : SIZES)
				images.add(((ImageIcon) SVG.getIcon(PerfusionIcons.class, ICON_FILE, size, size)).getImage());
		return images;
	}
}
