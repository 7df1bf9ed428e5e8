package com.velsavia.jpeg;

import java.text.ParseException;

/**
 * The specification of one image component in a JPEG frame header: its identifier, its
 * sampling factors and the quantization table that it uses.
 */
class FrameComponent
{
	/**
	 * The number of bytes of a component specification.
	 */
	static final int LENGTH = 3;

	/**
	 * The component identifier.
	 */
	final int componentId;

	/**
	 * The horizontal sampling factor (1 to 4).
	 */
	final int horizontalSampling;

	/**
	 * The vertical sampling factor (1 to 4).
	 */
	final int verticalSampling;

	/**
	 * The quantization table selector (0 to 3).
	 */
	final int quantTableId;

	/**
	 * Constructor, reads a component specification from the data.
	 *
	 * @param data   the JPEG data.
	 * @param offset the offset to the component specification.
	 * @throws ParseException if the data end too soon, or the sampling factors are not valid.
	 */
	FrameComponent(final byte[] data,
	               final int offset)
	throws ParseException
	{
		if (offset < 0 || offset + LENGTH > data.length)
			throw new ParseException("not a frame component specification: end of data", offset);
		this.componentId = data[offset] & 0xFF;
		this.horizontalSampling = (data[offset + 1] >>> 4) & 0x0F;
		this.verticalSampling = data[offset + 1] & 0x0F;
		this.quantTableId = data[offset + 2] & 0xFF;
		if (this.horizontalSampling < 1 || this.horizontalSampling > 4 ||
			this.verticalSampling < 1 || this.verticalSampling > 4)
			throw new ParseException("invalid sampling factors " + this.horizontalSampling + "x" +
					this.verticalSampling + " for component " + this.componentId, offset + 1);
	}

	@Override
	public String toString()
	{
		return "<component " + this.componentId + " (H=" + this.horizontalSampling +
				" V=" + this.verticalSampling + " Tq=" + this.quantTableId + ")>";
	}

} // class FrameComponent
