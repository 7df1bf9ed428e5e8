package com.velsavia.jpeg;

import java.text.ParseException;

/**
 * The scan header of a JPEG image (the segment after a start of scan marker): the components of
 * the scan with their Huffman tables, and the spectral selection (the predictor selection for
 * lossless coding) and successive approximation.
 */
class ScanHeader
{
	/**
	 * The length of the header in bytes, including its length field.
	 */
	int length;

	/**
	 * The number of components in the scan.
	 */
	final byte numComponents;

	/**
	 * The components of the scan.
	 */
	final ScanComponent[] scanComponents;

	/**
	 * The start and end of spectral selection and the successive approximation; for lossless
	 * coding, the start of spectral selection is the predictor selection value.
	 */
	final ProgressionSpec predictor;

	/**
	 * Constructor, reads a scan header from the data.
	 *
	 * @param data   the JPEG data.
	 * @param offset the offset to the scan header (its length field).
	 * @throws ParseException if the scan header cannot be parsed.
	 */
	ScanHeader(final byte[] data,
	           final int offset)
	throws ParseException
	{
		final UnsignedShort headerLength = new UnsignedShort(data, offset);
		if (offset + 3 > data.length)
			throw new ParseException("not a scan header: end of data", offset);
		this.numComponents = data[offset + 2];
		if (this.numComponents < 1 || this.numComponents > 4)
			throw new ParseException("invalid number of scan components: " + this.numComponents, offset + 2);
		if (headerLength.value < 6 + ScanComponent.LENGTH * this.numComponents)
			throw new ParseException("scan header too short for " + this.numComponents + " components", offset);
		this.scanComponents = new ScanComponent[this.numComponents];
		for (int c = 0; c < this.numComponents; c++)
			this.scanComponents[c] = new ScanComponent(data, offset + 3 + ScanComponent.LENGTH * c);
		this.predictor = new ProgressionSpec(data, offset + 3 + ScanComponent.LENGTH * this.numComponents);
		this.length = headerLength.value;
	}

	@Override
	public String toString()
	{
		return "<scan header (Ns=" + this.numComponents + " " + this.predictor + ")>";
	}

} // class ScanHeader
