package com.velsavia.apps.picture;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.BufferedImage;

import javax.swing.Icon;

/**
 * The preview of a picture file for a file chooser: a thumbnail of its first picture, with a label
 * that gives its size, number of frames and format, or "no preview" if it could not be read.
 */
class PictureInfo implements Icon
{
	/** The width of the thumbnail, in pixels. */
	static final int ICON_WIDTH = 128;

	/** The height of the thumbnail, in pixels. */
	static final int ICON_HEIGHT = 128;

	/** The height of the label under the thumbnail, in pixels. */
	static final int LABEL_HEIGHT = 16;

	private final Image thumbnail;
	private final String label;

	/**
	 * @param stack the pictures of the file, or null if it could not be read.
	 */
	PictureInfo(final ImageStack stack)
	{
		if (stack == null)
		{
			this.thumbnail = null;
			this.label = "no preview";
			return;
		}
		final BufferedImage first = stack.getImage(0);
		final double scale = Math.min((double) ICON_WIDTH / stack.getWidth(), (double) ICON_HEIGHT / stack.getHeight());
		this.thumbnail = first.getScaledInstance(Math.max(1, (int) (stack.getWidth() * scale)),
			Math.max(1, (int) (stack.getHeight() * scale)), Image.SCALE_SMOOTH);
		this.label = stack.getWidth() + " x " + stack.getHeight()
			+ (stack.getNumImages() > 1 ? ", " + stack.getNumImages() + " frames" : "")
			+ (stack.getFormat() != null ? ", " + stack.getFormat().getDescription() : "");
	}

	@Override
	public void paintIcon(final Component c, final Graphics g, final int x, final int y)
	{
		if (this.thumbnail != null)
		{
			final int w = this.thumbnail.getWidth(null);
			final int h = this.thumbnail.getHeight(null);
			g.drawImage(this.thumbnail, x + (ICON_WIDTH - w) / 2, y + (ICON_HEIGHT - h) / 2, c);
		}
		g.setColor(c != null ? c.getForeground() : Color.BLACK);
		g.drawString(this.label, x, y + ICON_HEIGHT + LABEL_HEIGHT - 4);
	}

	@Override
	public int getIconWidth()
	{
		return ICON_WIDTH;
	}

	@Override
	public int getIconHeight()
	{
		return ICON_HEIGHT + LABEL_HEIGHT;
	}
}
