package com.velsavia.apps.organise;

import com.velsavia.util.SVG;

import java.awt.Image;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ImageIcon;

/**
 * The icon images for the dimensionality changer frame.
 */
final class DimChangerIcons
{
	/**
	 * The SVG icon file, relative to this class.
	 */
	private static final String ICON_FILE = "svg/DimChanger.svg";

	/**
	 * The icon sizes, in pixels.
	 */
	private static final int[] SIZES = {16, 24, 32, 48, 64, 128};

	private DimChangerIcons()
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
		if (DimChangerIcons.class.getResource(ICON_FILE) != null)
			for (int size : SIZES)
				images.add(((ImageIcon) SVG.getIcon(DimChangerIcons.class, ICON_FILE, size, size)).getImage());
		return images;
	}
}
