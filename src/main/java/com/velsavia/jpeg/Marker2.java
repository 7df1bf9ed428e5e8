package com.velsavia.jpeg;

import java.text.ParseException;

/**
 * A marker in JPEG data: the byte 0xFF (possibly repeated as fill bytes) followed by the code of
 * the marker.
 */
class Marker2
{
	/**
	 * The type of the marker.
	 */
	final MarkerType type;

	/**
	 * The length of the marker in bytes, including any fill bytes.
	 */
	int length;

	/**
	 * Constructor, reads a marker from the data, starting at the specified offset.
	 *
	 * @param data   the JPEG data.
	 * @param offset the offset to the marker.
	 * @throws ParseException if there is no known marker at the offset.
	 */
	Marker2(final byte[] data,
	        final int offset)
	throws ParseException
	{
		int pos = offset;
		if (pos < 0 || pos >= data.length || data[pos] != (byte)0xFF)
			throw new ParseException("not a marker: 0xFF expected", pos);
		// skip any fill bytes: a marker may be preceded by any number of 0xFF bytes
		while (pos + 1 < data.length && data[pos + 1] == (byte)0xFF)
			pos++;
		if (pos + 1 >= data.length)
			throw new ParseException("not a marker: end of data", pos);
		this.type = MarkerType.forCode(data[pos + 1]);
		if (this.type == null)
			throw new ParseException("unknown marker: 0xFF" +
					String.format("%02X", data[pos + 1] & 0xFF), pos);
		this.length = pos + 2 - offset;
	} // constructor

	/**
	 * Returns true if this marker starts the decoding of a frame (a start of frame marker, SOFn)
	 * or of a scan (the start of scan marker, SOS): the segments before either of these are
	 * tables and other segments that are only read past.
	 */
	boolean isStartOfScan()
	{
		return this.type.isStartOfFrame() || this.type == MarkerType.SOS;
	}

	/**
	 * Returns true if a byte is the class/ID byte of a DC (or lossless) Huffman table: table
	 * class 0.
	 *
	 * @param tableHeader the byte.
	 */
	static boolean isDcTableHeader(final byte tableHeader)
	{
		return ((tableHeader >>> 4) & 0x0F) == 0;
	}

	/**
	 * Returns true if a byte is the class/ID byte of an AC Huffman table: table class 1.
	 *
	 * @param tableHeader the byte.
	 */
	static boolean isAcTableHeader(final byte tableHeader)
	{
		return ((tableHeader >>> 4) & 0x0F) == 1;
	}

	/**
	 * Returns true if a byte is a valid start or end of spectral selection (or, for lossless
	 * coding, predictor selection) in a scan header: 0 to 63.
	 *
	 * @param b the byte.
	 */
	static boolean isValidProgressionByte(final byte b)
	{
		return b >= 0 && b <= 63;
	}

	@Override
	public String toString()
	{
		return "<marker " + this.type + ">";
	}

} // class Marker2
