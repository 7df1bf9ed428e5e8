package com.velsavia.apps.jim;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The window icons of the Jim display frames, drawn at the sizes that window systems ask for.
 */
public final class JimIcon
{
	/**
	 * The icon sizes, in pixels.
	 */
	private static final int[] SIZES = {16, 24, 32, 48, 64, 128};

	/**
	 * The Jim icon images, made once.
	 */
	private static final List<Image> images = makeImages("J", new Color(0x1f, 0x4e, 0x9a));

	private JimIcon()
	{
	}

	/**
	 * Gets the Jim window icon at each size.
	 *
	 * @return the icon images, smallest first.
	 */
	public static List<Image> getImages()
	{
		return images;
	}

	/**
	 * Draws a set of window icons: a letter in white on a rounded square of the given colour.
	 *
	 * @param letter     the letter to draw.
	 * @param background the colour of the square.
	 * @return the icon images, smallest first; the list cannot be changed.
	 */
	static List<Image> makeImages(final String letter, final Color background)
	{
		List<Image> list = new ArrayList<Image>(SIZES.length);
		for (int size : SIZES)
		{
			BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
			Graphics2D g = image.createGraphics();
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
			g.setColor(background);
			int arc = size / 4;
			g.fillRoundRect(0, 0, size, size, arc, arc);
			g.setColor(Color.WHITE);
			g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, (size * 3) / 4));
			FontMetrics fm = g.getFontMetrics();
			int x = (size - fm.stringWidth(letter)) / 2;
			int y = (size - fm.getHeight()) / 2 + fm.getAscent();
			g.drawString(letter, x, y);
			g.dispose();
			list.add(image);
		}
		return Collections.unmodifiableList(list);
	}
} // class JimIcon
