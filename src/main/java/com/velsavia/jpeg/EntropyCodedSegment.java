package com.velsavia.jpeg;

import com.velsavia.dicom.DecodeOptions;

import java.text.ParseException;

/**
 * A class representing an entropy Coded data segment in a JPEG image.
 */
class EntropyCodedSegment
{
	// Variable length data

	/**
	 * Entropy coded data.
	 */
	private final EntropyCodedData ecData;

	// Optional data

	/**
	 * DNL marker. Optional
	 */
	private final Marker2 dnl;

	/**
	 * Lnl value. Optional.
	 */
	private final UnsignedShort lengthValue;

	/**
	 * Nl value. Optional.
	 */
	private final UnsignedShort lineCount;

	// Other data

	/**
	 * The byte length of this entropy coded segment.
	 */
	int byteCount;

	/**
	 * Constructor, reads a 'EntropyCodedSegment' object from the buffer.
	 *
	 * @param data          the JPEG data.
	 * @param offset        the offset to the scan.
	 * @param marker        the start-of-frame marker, giving the compression mode.
	 * @param dcTables      the DC Huffman tables.
	 * @param acTables      the AC Huffman tables.
	 * @param quantTables   the quantization tables.
	 * @param imageHeader   the frame header.
	 * @param scanHeader    scan header
	 * @param options       the decode options.
	 * @throws ParseException if the segment cannot be parsed.
	 */
	EntropyCodedSegment(final byte[] data,
	                    int offset,
	                    final Marker2 marker,
	                    final HuffmanTable[] dcTables,
	                    final HuffmanTable[] acTables,
	                    final QuantTable[] quantTables,
	                    final FrameHeader imageHeader,
	                    final ScanHeader scanHeader,
	                    final DecodeOptions options)
	throws ParseException
	{
		// construct the DataUnits from the entropy encoded data.
		this.ecData =
				new EntropyCodedData(data, offset, marker,
						dcTables, acTables, quantTables,
						imageHeader, scanHeader, options);
		// byteCount starts at 0. The entropy data begins exactly at offset.
		this.byteCount += this.ecData.length;

		// and the next marker
		final Marker2 nextMarker = new Marker2(data, offset + this.byteCount);
		// This marker is consumed only if it is DNL. Otherwise byteCount leaves it out, so the
		// next reader finds it at offset + byteCount.
		if (nextMarker.type == MarkerType.DNL)
		{
			// DNL is followed by two UnsignedShort values, read in order: the length and then the line
			// count.
			this.dnl = nextMarker;
			this.byteCount += this.dnl.length;
			this.lengthValue = new UnsignedShort(data, offset + this.byteCount);
			this.byteCount += this.lengthValue.length;
			this.lineCount = new UnsignedShort(data, offset + this.byteCount);
			this.byteCount += this.lineCount.length;
		}
		else
		{
			// The three DNL fields are either all set or all null.
			this.dnl = null;
			this.lengthValue = null;
			this.lineCount = null;
		}
	} // constructor

	/**
	 * Gets the data in this entropy coded segment.
	 *
	 * @return the decoded data, or an empty short array if there is no entropy coded data.
	 */
	Object getData()
	{
		if (this.ecData != null)
			return this.ecData.getData();
		else
			return new short[0];
	}

	public String toString()
	{
		String toStringOut = "<ecdataf (" +
				"ecdata=" + this.ecData.toString();

		// These fields are either all present or all absent, as the constructor sets them
		// together.
		if (this.dnl != null && this.lengthValue != null && this.lineCount != null)
		{
			toStringOut += " dnl=" + this.dnl.toString();
			toStringOut += " len=" + this.lengthValue.toString();
			toStringOut += " nlines=" + this.lineCount.toString();
		}
		toStringOut += ")>";
		return toStringOut;
	}


}
