package com.velsavia.jpeg;

import com.velsavia.dicom.DecodeOptions;

import java.text.ParseException;
import java.util.LinkedList;
import java.util.List;

/**
 * A class representing a decoded frame of a JPEG image.
 */
class Frame2
{
	private final FrameHeader imageHeader;

	// Scans.
	private final List<Scan> scans = new LinkedList<Scan>();

	/**
	 * The length of the frame in bytes.
	 */
	int length;


	/**
	 * Constructor, reads the JPEG Frame.
	 *
	 * @param data          the JPEG data.
	 * @param offset        the offset to the frame.
	 * @param firstMarker   the start-of-frame marker, giving the compression mode.
	 * @param dcHuffTables  DC tables.
	 * @param acHuffTables  AC tables.
	 * @param quantTables   quantization tables
	 * @param options       the decode options.
	 * @throws ParseException if the frame could not be parsed.
	 */
	Frame2(final byte[] data,
	       int offset,
	       final Marker2 firstMarker,
	       final HuffmanTable[] dcHuffTables,
	       final HuffmanTable[] acHuffTables,
	       final QuantTable[] quantTables,
	       final DecodeOptions options)
	throws ParseException
	{
		// length starts at 0 and grows past each part that is read, so offset + length always
		// points at the next unread byte.
		this.imageHeader = new FrameHeader(data, offset);
		this.length += this.imageHeader.length;

		Marker2 endOfScanMarker;

		// move past the segments before the start of scan
		Marker2 curMarker = new Marker2(data, offset + this.length);
		// Each marker's length is counted before its segment is skipped.
		this.length += curMarker.length;
		while (!curMarker.isStartOfScan())
		{
			// Every segment up to the start of scan is passed to SegmentSkipper along with the
			// tables, so tables found here are available to the scans.
			this.length += SegmentSkipper.skip(data, offset + this.length, curMarker,
					dcHuffTables, acHuffTables, quantTables);
			curMarker = new Marker2(data, offset + this.length);
			this.length += curMarker.length;
		}


		// read scans until the end of image
		do
		{
			// Every scan is decoded with the frame's first marker, which sets the compression
			// mode.
			final Scan scan = new Scan(data, offset + this.length, firstMarker,
					dcHuffTables, acHuffTables, quantTables,
					this.imageHeader, options);
			this.scans.add(scan);
			this.length += scan.byteCount;
			// The marker after each scan is counted in length, so the final EOI is included.
			endOfScanMarker = new Marker2(data, offset + this.length);
			this.length += endOfScanMarker.length;
		}
		while (endOfScanMarker.type != MarkerType.EOI);
	} // constructor

	/**
	 * Gets the data in this frame.
	 *
	 * @return the data decoded from the first scan.
	 */
	Object getData()
	{
		// only the first scan is returned
		final Scan scan = this.scans.get(0);
		// The do-while loop always reads at least one scan, so index 0 exists.
		return scan.getData();
	}

	public String toString()
	{
		return "<frame>";
	}
}
