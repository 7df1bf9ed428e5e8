package com.velsavia.util;

import java.awt.Color;
import java.awt.Dimension;

import javax.swing.JLabel;

/**
 * A label whose size does not change with its text, so that the layout around it stays still as
 * the text is updated.
 */
public class FixedSizeLabel extends JLabel
{
	/**
	 * Creates a label sized to fit the given text, e.g. the widest text it will show.
	 *
	 * @param text   the initial text, which also sets the size.
	 * @param colour the text colour.
	 */
	public FixedSizeLabel(String text, Color colour)
	{
		super(text);
		this.setForeground(colour);
		this.fixSize(this.getPreferredSize());
	}

	/**
	 * Creates a label of a given size.
	 *
	 * @param text   the initial text.
	 * @param width  the width in pixels.
	 * @param height the height in pixels.
	 * @param colour the text colour.
	 */
	public FixedSizeLabel(String text, int width, int height, Color colour)
	{
		super(text);
		this.setForeground(colour);
		this.fixSize(new Dimension(width, height));
	}

	/**
	 * Fixes the size of this label.
	 *
	 * @param size the size.
	 */
	private void fixSize(Dimension size)
	{
		this.setPreferredSize(size);
		this.setMinimumSize(size);
		this.setMaximumSize(size);
	}
}
