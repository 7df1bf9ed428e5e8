package com.velsavia.dicom;

import java.awt.Color;

/**
 * A colour value given as YCbCr (YBR) samples, converted to RGB.
 *
 */
public class YbrColour
{
	/**
	 * The luminance and the two chrominance samples, from 0 to 255.
	 */
	private int y, cb, cr;

	/**
	 * Sets the colour from its YCbCr samples.
	 *
	 * @param y  the luminance sample.
	 * @param cb the blue-difference chrominance sample.
	 * @param cr the red-difference chrominance sample.
	 */
	public void setYbr(final byte y, final byte cb, final byte cr)
	{
		this.y = y & 0xff;
		this.cb = cb & 0xff;
		this.cr = cr & 0xff;
	}

	/**
	 * Gets the colour as RGB, using the full-range YCbCr to RGB conversion of the DICOM standard.
	 *
	 * @return the colour.
	 */
	public Color toColor()
	{
		final double red = this.y + 1.402 * (this.cr - 128);
		final double green = this.y - 0.344136 * (this.cb - 128) - 0.714136 * (this.cr - 128);
		final double blue = this.y + 1.772 * (this.cb - 128);
		return new Color(clamp(red), clamp(green), clamp(blue));
	}

	/**
	 * Rounds a sample and limits it to 0..255.
	 */
	private static int clamp(final double value)
	{
		return (int)Math.max(0, Math.min(255, Math.round(value)));
	}
} // class YbrColour
