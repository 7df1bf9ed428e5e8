package com.velsavia.apps.dynamic;

import com.velsavia.util.SVG;

import java.awt.Image;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ImageIcon;

/**
 * The icon images for the dynamic analysis frame.
 */
final class DynamicFrameResources
{
	/**
	 * The SVG icon file, relative to this class.
	 */
	private static final String ICON_FILE = "svg/Dynamic.svg";

	/**
	 * The icon sizes, in pixels.
	 */
	private static final int[] SIZES = {16, 24, 32, 48, 64, 128};

	private DynamicFrameResources()
	{
	}

	/**
	 * Gets the icon images, at several sizes, for a frame.
	 *
	 * @return the icon images; empty if the icon resource is not available.
	 */
	static List<Image> get()
	{
		final List<Image> images = new ArrayList<Image>(SIZES.length);
		if (DynamicFrameResources.class.getResource(ICON_FILE) != null)
			for (int size : SIZES)
				images.add(((ImageIcon) SVG.getIcon(DynamicFrameResources.class, ICON_FILE, size, size)).getImage());
		return images;
	}
}
