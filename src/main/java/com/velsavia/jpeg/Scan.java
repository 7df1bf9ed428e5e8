package com.velsavia.jpeg;

import com.velsavia.dicom.DecodeOptions;

import java.text.ParseException;

/**
 * A Class representing a scan of a JPEG image.
 */
class Scan
{
	/**
	 * The header for this scan.
	 */
	private final ScanHeader header;

	/**
	 * The data in this scan.
	 */
	private final EntropyCodedSegment segment;

	/**
	 * The length in bytes of this scan.
	 */
	int byteCount;

	/**
	 * Constructor, reads the scan header and the entropy coded segment.
	 *
	 * @param data          the JPEG data.
	 * @param offset        the offset to the scan.
	 * @param firstMarker   the start-of-frame marker, giving the compression mode.
	 * @param dcTables      the DC Huffman tables.
	 * @param acTables      the AC Huffman tables.
	 * @param quantTables   the quantization tables.
	 * @param imageHeader   the frame header.
	 * @param options       the decode options.
	 * @throws ParseException if the scan cannot be parsed.
	 */
	Scan(final byte[] data,
	     int offset,
	     final Marker2 firstMarker,
	     final HuffmanTable[] dcTables,
	     final HuffmanTable[] acTables,
	     final QuantTable[] quantTables,
	     final FrameHeader imageHeader,
	     final DecodeOptions options)
	throws ParseException
	{
		// byteCount starts at 0, so after this line it equals the header length.
		this.header = new ScanHeader(data, offset);
		this.byteCount += this.header.length;

		// The segment begins right after the header. For example, with a 12-byte header the
		// segment is read at offset + 12. The start-of-frame marker, not a scan marker, chooses
		// the decode mode.
		this.segment = new EntropyCodedSegment(data,
				offset + this.byteCount, firstMarker, dcTables, acTables, quantTables, imageHeader, this.header, options);
		// byteCount now covers both the header and the segment.
		this.byteCount += this.segment.byteCount;
	}

	/**
	 * Gets the data in this scan.
	 *
	 * @return the scan data.
	 */
	Object getData()
	{
		return this.segment.getData();
	}

	public String toString()
	{
		return "<scan>";
	}

}
