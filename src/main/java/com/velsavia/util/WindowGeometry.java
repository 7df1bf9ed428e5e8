package com.velsavia.util;

import java.awt.Component;

import org.apache.commons.cli.Option;

/**
 * The geometry of a window: its size, and optionally its position on the screen, written in the
 * form <code>WIDTHxHEIGHT[+X+Y]</code> (e.g. "800x600" or "800x600+100+50", with "-" offsets
 * measured from the right and bottom of the screen).
 */
public class WindowGeometry
{
	/**
	 * The format of a geometry string, for help texts.
	 */
	private static final String FORMAT = "WIDTHxHEIGHT[{+-}X{+-}Y]";

	/**
	 * The command-line option that sets the geometry of a program's main window.
	 */
	public static final Option OPTION = new Option("g", "geometry", true,
		"Sets the geometry of the main window; format: " + FORMAT + ".");

	static
	{
		OPTION.setArgName("geom");
	}

	/** The width and height, in pixels. */
	private final int width, height;

	/** The position, or null if not given. Negative offsets count from the right/bottom edge. */
	private final Integer x, y;

	/** Whether the x and y offsets count from the right and bottom edges of the screen. */
	private final boolean xFromRight, yFromBottom;

	/**
	 * Creates a geometry of a given size with no position.
	 *
	 * @param width  the width in pixels.
	 * @param height the height in pixels.
	 */
	public WindowGeometry(int width, int height)
	{
		this.width = width;
		this.height = height;
		this.x = null;
		this.y = null;
		this.xFromRight = false;
		this.yFromBottom = false;
	}

	/**
	 * Creates a geometry from a geometry string <code>WIDTHxHEIGHT[{+-}X{+-}Y]</code>; the size may
	 * be left out ("+X+Y"), and then the default size is used.
	 *
	 * @param geometry      the geometry string.
	 * @param defaultWidth  the width to use if the string gives none.
	 * @param defaultHeight the height to use if the string gives none.
	 * @throws InvalidArgumentException if the string is not a valid geometry.
	 */
	public WindowGeometry(String geometry, int defaultWidth, int defaultHeight)
		throws InvalidArgumentException
	{
		if (geometry == null)
			throw new InvalidArgumentException("no geometry given");
		java.util.regex.Matcher m = java.util.regex.Pattern
			.compile("^\\s*(?:(\\d+)[xX](\\d+))?(?:([+-])(\\d+)([+-])(\\d+))?\\s*$")
			.matcher(geometry);
		if (!m.matches() || (m.group(1) == null && m.group(3) == null))
			throw new InvalidArgumentException("invalid geometry \"" + geometry + "\"; format: " + FORMAT);
		try
		{
			this.width = (m.group(1) == null) ? defaultWidth : Integer.parseInt(m.group(1));
			this.height = (m.group(2) == null) ? defaultHeight : Integer.parseInt(m.group(2));
			if (m.group(3) != null)
			{
				this.xFromRight = m.group(3).equals("-");
				this.x = Integer.parseInt(m.group(4));
				this.yFromBottom = m.group(5).equals("-");
				this.y = Integer.parseInt(m.group(6));
			}
			else
			{
				this.xFromRight = false;
				this.yFromBottom = false;
				this.x = null;
				this.y = null;
			}
		}
		catch (NumberFormatException e)
		{
			throw new InvalidArgumentException("invalid geometry \"" + geometry + "\": " + e.getMessage());
		}
		if (this.width <= 0 || this.height <= 0)
			throw new InvalidArgumentException("invalid geometry \"" + geometry + "\": the size must be positive");
	}

	/**
	 * Gets the format of a geometry string.
	 *
	 * @return the format.
	 */
	public static String getFormat()
	{
		return FORMAT;
	}

	/**
	 * Gets the width.
	 *
	 * @return the width in pixels.
	 */
	public int getWidth()
	{
		return this.width;
	}

	/**
	 * Gets the height.
	 *
	 * @return the height in pixels.
	 */
	public int getHeight()
	{
		return this.height;
	}

	/**
	 * Moves a window (or other component) to the position of this geometry, if it has one.
	 *
	 * @param component the component to move.
	 */
	public void setLocation(Component component)
	{
		if (this.x == null || this.y == null)
			return;
		int left = this.x;
		int top = this.y;
		if (this.xFromRight || this.yFromBottom)
		{
			java.awt.Dimension screen = java.awt.Toolkit.getDefaultToolkit().getScreenSize();
			if (this.xFromRight)
				left = screen.width - this.x - component.getWidth();
			if (this.yFromBottom)
				top = screen.height - this.y - component.getHeight();
		}
		component.setLocation(left, top);
	}

	/**
	 * Sets the size of a window (or other component) to the size of this geometry.
	 *
	 * @param component the component to size.
	 */
	public void setSize(Component component)
	{
		component.setSize(this.width, this.height);
	}

	/**
	 * Gives the geometry string.
	 *
	 * @return the geometry, e.g. "800x600" or "800x600+100+50".
	 */
	@Override
	public String toString()
	{
		String s = this.width + "x" + this.height;
		if (this.x != null && this.y != null)
			s += (this.xFromRight ? "-" : "+") + this.x + (this.yFromBottom ? "-" : "+") + this.y;
		return s;
	}
}
