package com.velsavia.jpeg;

import java.text.ParseException;

/**
 * Reads past a JPEG marker segment, taking the Huffman and quantization tables from the table
 * segments on the way.
 */
final class SegmentSkipper
{
	/**
	 * Private constructor: this class has only static methods.
	 */
	private SegmentSkipper()
	{
	}

	/**
	 * Reads past the segment of a marker. Huffman tables (DHT) and quantization tables (DQT)
	 * are parsed and put into the table arrays; other segments are skipped.
	 *
	 * @param data        the JPEG data.
	 * @param offset      the offset to the segment, just after its marker.
	 * @param marker      the marker of the segment.
	 * @param dcTables    the DC Huffman tables.
	 * @param acTables    the AC Huffman tables.
	 * @param quantTables the quantization tables.
	 * @return the length of the segment in bytes (0 for a marker that has no segment).
	 * @throws ParseException if the segment cannot be read.
	 */
	static int skip(final byte[] data,
	                final int offset,
	                final Marker2 marker,
	                final HuffmanTable[] dcTables,
	                final HuffmanTable[] acTables,
	                final QuantTable[] quantTables)
	throws ParseException
	{
		if (!marker.type.hasLength())
			return 0;

		final UnsignedShort segmentLength = new UnsignedShort(data, offset);
		if (segmentLength.value < segmentLength.length || offset + segmentLength.value > data.length)
			throw new ParseException("invalid length " + segmentLength.value + " of segment " + marker, offset);

		if (marker.type == MarkerType.DHT)
			HuffmanTable.parseTables(data, offset + segmentLength.length, segmentLength, dcTables, acTables);
		else if (marker.type == MarkerType.DQT)
			QuantTable.parseTables(data, offset + segmentLength.length, segmentLength, quantTables);

		// the segment length includes the two bytes of the length itself
		return segmentLength.value;
	}

} // class SegmentSkipper
