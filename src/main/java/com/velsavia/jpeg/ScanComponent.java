package com.velsavia.jpeg;

import java.text.ParseException;

/**
 * The specification of one component in a JPEG scan header: the component selector, and the
 * DC and AC Huffman tables that it uses.
 */
class ScanComponent
{
	/**
	 * The number of bytes of a scan component specification.
	 */
	static final int LENGTH = 2;

	/**
	 * The scan component selector (the identifier of the frame component).
	 */
	final int componentSelector;

	/**
	 * The DC (or lossless) Huffman table selector.
	 */
	final int dcTable;

	/**
	 * The AC Huffman table selector.
	 */
	final int acTable;

	/**
	 * Constructor, reads a scan component specification from the data.
	 *
	 * @param data   the JPEG data.
	 * @param offset the offset to the scan component specification.
	 * @throws ParseException if the data end too soon.
	 */
	ScanComponent(final byte[] data,
	              final int offset)
	throws ParseException
	{
		if (offset < 0 || offset + LENGTH > data.length)
			throw new ParseException("not a scan component specification: end of data", offset);
		this.componentSelector = data[offset] & 0xFF;
		this.dcTable = (data[offset + 1] >>> 4) & 0x0F;
		this.acTable = data[offset + 1] & 0x0F;
	}

	@Override
	public String toString()
	{
		return "<scan component " + this.componentSelector + " (Td=" + this.dcTable + " Ta=" + this.acTable + ")>";
	}

} // class ScanComponent
