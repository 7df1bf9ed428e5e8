package com.velsavia.jpeg;

import com.velsavia.dicom.DecodeOptions;

import java.text.ParseException;

/**
 * A Class representing the entropy coded data in a JPEG image scan.
 */
class EntropyCodedData
{
	/**
	 * The length, in bytes, of the data, including stuffing.
	 */
	int length;

	/**
	 * The number of bytes used by the decoder, before aligning to a byte boundary.
	 */
	private final int usedLength;

	/**
	 * The image data, as a byte, short, int or float array.
	 */
	private final Object data;

	/**
	 * Constructor, reads a EntropyCodedData object from a buffer, starting at the specified offset.
	 *
	 * @param data          the JPEG data.
	 * @param offset        the offset to the scan.
	 * @param marker        the start-of-frame marker, giving the compression mode.
	 * @param dcTables      the DC Huffman tables.
	 * @param acTables      the AC Huffman tables.
	 * @param quantTables   the quantization tables.
	 * @param imageHeader   the frame header.
	 * @param scanHeader    the scan header.
	 * @param options       the decode options.
	 * @throws ParseException if the scan cannot be parsed.
	 */
	EntropyCodedData(final byte[] data,
	                 int offset,
	                 Marker2 marker,
	                 final HuffmanTable[] dcTables,
	                 final HuffmanTable[] acTables,
	                 final QuantTable[] quantTables,
	                 final FrameHeader imageHeader,
	                 final ScanHeader scanHeader,
	                 final DecodeOptions options)
	throws ParseException
	{
		// The reader starts at offset. Callers treat length as counted from that point.
		final ByteReader reader = new ByteReader(data, offset);

		// decode the data, using the correct decode mode.
		switch (marker.type)
		{
			// Huffman baseline and extended sequential
			case SOFN0:
			// SOFN0 and SOFN1 share the same DCT decode path.
			case SOFN1:
				this.data = HuffmanTable.decodeDct(reader, imageHeader, scanHeader, quantTables, dcTables, acTables, options);
				break;

			// Huffman lossless
			case SOFN3:
				// Lossless decoding uses only the DC tables.
				this.data = HuffmanTable.decodeLossless(reader, imageHeader, scanHeader, dcTables);
				break;

			// anything else
			default:
				// The ParseException reports the start offset of the entropy data as its error
				// offset.
				throw new ParseException("compression mode " + marker.toString() +
						" is not supported", offset);
		}

		// quote how much data was used
		this.usedLength = reader.position();

		// skip forward to next byte and get end position.
		reader.alignToByte();
		// Padding bits after the last used bit are skipped, so length can exceed usedLength by
		// part of a byte.
		this.length = reader.position();

	} // constructor

	/**
	 * Gets the decoded image data.
	 *
	 * @return the decoded image data.
	 */
	Object getData()
	{
		return this.data;
	}

	public String toString()
	{
		String toStringOut = "<ecdata (" +
				"length=" + this.length + " bytes, ";
		toStringOut += "used length=" + this.usedLength + " bytes, ";

		// Any other data type leaves the sample count out.
		if (this.data instanceof byte[])
			toStringOut += ((byte[])this.data).length + " samples";
		else if (this.data instanceof short[])
			toStringOut += ((short[])this.data).length + " samples";
		else if (this.data instanceof int[])
			toStringOut += ((int[])this.data).length + " samples";
		else if (this.data instanceof float[])
			toStringOut += ((float[])this.data).length + " samples";
		toStringOut += ")>";

		return toStringOut;
	}

}
