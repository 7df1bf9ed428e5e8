package com.velsavia.apps.jim;

import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;

/**
 * The types of cursor drawn at a linked position in the image displays and orthogonal views.
 * Each type is also the icon that shows it on a cursor-type button.
 */
public enum CursorType implements Icon
{
	/** No cursor is drawn. */
	NONE("none"),
	/** A small cross hair with a gap at its centre. */
	CROSS_HAIR("cross hair"),
	/** Full-length lines across the slice. */
	FULL_LINES("full lines");

	/**
	 * The length, in pixels, of each arm pair of the cross hair (end to end).
	 */
	static final int CROSS_HAIR_SIZE = 21;

	/**
	 * The height and width of the icons in pixels.
	 */
	private static final int iconSize = 16;

	/**
	 * The cursor type last chosen in a cursor type panel.
	 */
	private static CursorType cursorType = CROSS_HAIR;

	/**
	 * The description of the type.
	 */
	private final String description;

	/**
	 * Constructor.
	 *
	 * @param description the description of the type.
	 */
	CursorType(final String description)
	{
		this.description = description;
	}

	/**
	 * Returns the description of this cursor type.
	 *
	 * @return the description.
	 */
	public String getDescription()
	{
		return this.description;
	}

	/**
	 * Records the cursor type chosen by the user.
	 *
	 * @param type the chosen type; null is ignored.
	 */
	static void setCursorType(final CursorType type)
	{
		if (type != null)
			cursorType = type;
	}

	/**
	 * Gets the cursor type last chosen by the user.
	 *
	 * @return the cursor type.
	 */
	static CursorType getCursorType()
	{
		return cursorType;
	}

	/**
	 * This method is part of the implementation of the Icon interface.
	 *
	 * @return the height, in pixels, of the icon.
	 */
	@Override
	public int getIconHeight()
	{
		return iconSize;
	}

	/**
	 * This method is part of the implementation of the Icon interface.
	 *
	 * @return the width, in pixels, of the icon.
	 */
	@Override
	public int getIconWidth()
	{
		return iconSize;
	}

	/**
	 * Paints a small picture of the cursor: nothing but a frame for NONE, a cross hair with a gap,
	 * or full lines from edge to edge.
	 *
	 * @param c the component to which this icon is painted.
	 * @param g the graphics context with which to paint the icon.
	 * @param x the x position at which to draw the icon.
	 * @param y the y position at which to draw the icon.
	 */
	@Override
	public void paintIcon(final Component c, final Graphics g, final int x, final int y)
	{
		g.setColor(c != null ? c.getForeground() : java.awt.Color.BLACK);
		final int last = iconSize - 1;
		final int mid = iconSize / 2;
		switch (this)
		{
			case NONE:
				g.drawRect(x, y, last, last);
				break;
			case CROSS_HAIR:
				g.drawLine(x + mid, y + 2, x + mid, y + mid - 2);
				g.drawLine(x + mid, y + mid + 2, x + mid, y + last - 2);
				g.drawLine(x + 2, y + mid, x + mid - 2, y + mid);
				g.drawLine(x + mid + 2, y + mid, x + last - 2, y + mid);
				break;
			default:
				g.drawLine(x + mid, y, x + mid, y + last);
				g.drawLine(x, y + mid, x + last, y + mid);
				break;
		}
	}

	/**
	 * Returns a textual representation of this type, as saved in the preferences.
	 *
	 * @return the description of the type.
	 */
	@Override
	public String toString()
	{
		return this.description;
	}
} // enum CursorType
