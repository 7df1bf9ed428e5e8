package com.velsavia.geom3d;

import com.velsavia.util.SVG;

import java.awt.Image;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ImageIcon;

/**
 * The icon images of the 3-D display frame.
 */
final class Jim3DIcon
{
	private static final String ICON_FILE = "svg/Jim3D.svg";

	private static final int[] SIZES = {16, 24, 32, 48, 64, 128};

	private Jim3DIcon()
	{
	}

	/**
	 * Gets the icon images, in several sizes, or none if the icon resource is missing.
	 */
	static List<Image> getIconImages()
	{
		final List<Image> images = new ArrayList<Image>(SIZES.length);
		if (Jim3DIcon.class.getResource(ICON_FILE) != null)
			for (int size : SIZES)
				images.add(((ImageIcon) SVG.getIcon(Jim3DIcon.class, ICON_FILE, size, size)).getImage());
		return images;
	}
}
