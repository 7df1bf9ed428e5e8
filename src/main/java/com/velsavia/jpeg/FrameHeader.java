package com.velsavia.jpeg;

import java.text.ParseException;

/**
 * The frame header of a JPEG image (the segment after a start of frame marker): the sample
 * precision, the numbers of lines and samples per line, and the image components.
 */
class FrameHeader
{
	/**
	 * The length of the header in bytes, including its length field.
	 */
	int length;

	/**
	 * The sample precision in bits.
	 */
	final short precision;

	/**
	 * The number of lines (rows).
	 */
	final UnsignedShort rows;

	/**
	 * The number of samples per line (columns).
	 */
	final UnsignedShort columns;

	/**
	 * The image components.
	 */
	final FrameComponent[] components;

	/**
	 * Constructor, reads a frame header from the data.
	 *
	 * @param data   the JPEG data.
	 * @param offset the offset to the frame header (its length field).
	 * @throws ParseException if the frame header cannot be parsed.
	 */
	FrameHeader(final byte[] data,
	            final int offset)
	throws ParseException
	{
		final UnsignedShort headerLength = new UnsignedShort(data, offset);
		if (offset + 8 > data.length)
			throw new ParseException("not a frame header: end of data", offset);
		this.precision = (short)(data[offset + 2] & 0xFF);
		this.rows = new UnsignedShort(data, offset + 3);
		this.columns = new UnsignedShort(data, offset + 5);
		final int nComponents = data[offset + 7] & 0xFF;
		if (nComponents < 1)
			throw new ParseException("frame header has no components", offset + 7);
		if (headerLength.value < 8 + FrameComponent.LENGTH * nComponents)
			throw new ParseException("frame header too short for " + nComponents + " components", offset);
		this.components = new FrameComponent[nComponents];
		for (int c = 0; c < nComponents; c++)
			this.components[c] = new FrameComponent(data, offset + 8 + FrameComponent.LENGTH * c);
		this.length = headerLength.value;
	}

	/**
	 * Gets the largest horizontal sampling factor of the components.
	 */
	int maxHorizontalSampling()
	{
		int max = 1;
		for (FrameComponent component : this.components)
			max = Math.max(max, component.horizontalSampling);
		return max;
	}

	/**
	 * Gets the largest vertical sampling factor of the components.
	 */
	int maxVerticalSampling()
	{
		int max = 1;
		for (FrameComponent component : this.components)
			max = Math.max(max, component.verticalSampling);
		return max;
	}

	@Override
	public String toString()
	{
		return "<frame header (P=" + this.precision + " Y=" + this.rows + " X=" + this.columns +
				" Nf=" + this.components.length + ")>";
	}

} // class FrameHeader
