package com.velsavia.jpeg;

/**
 * Enumeration of the JPEG marker types (ITU-T T.81, table B.1), and of the JPEG 2000 start of
 * codestream marker. Each marker is the byte 0xFF followed by its code.
 */
enum MarkerType
{
	// Start of frame markers, non-differential, Huffman coding
	SOFN0(0xC0, "baseline DCT"),
	SOFN1(0xC1, "extended sequential DCT, Huffman"),
	SOFN2(0xC2, "progressive DCT, Huffman"),
	SOFN3(0xC3, "lossless (sequential), Huffman"),
	// Start of frame markers, differential, Huffman coding
	SOFN5(0xC5, "differential sequential DCT, Huffman"),
	SOFN6(0xC6, "differential progressive DCT, Huffman"),
	SOFN7(0xC7, "differential lossless, Huffman"),
	// Start of frame markers, non-differential, arithmetic coding
	JPG(0xC8, "reserved for JPEG extensions"),
	SOFN9(0xC9, "extended sequential DCT, arithmetic"),
	SOFN10(0xCA, "progressive DCT, arithmetic"),
	SOFN11(0xCB, "lossless (sequential), arithmetic"),
	// Start of frame markers, differential, arithmetic coding
	SOFN13(0xCD, "differential sequential DCT, arithmetic"),
	SOFN14(0xCE, "differential progressive DCT, arithmetic"),
	SOFN15(0xCF, "differential lossless, arithmetic"),
	// Table specifications
	DHT(0xC4, "define Huffman tables"),
	DAC(0xCC, "define arithmetic coding conditioning"),
	// Restart interval termination
	RST0(0xD0, "restart 0"),
	RST1(0xD1, "restart 1"),
	RST2(0xD2, "restart 2"),
	RST3(0xD3, "restart 3"),
	RST4(0xD4, "restart 4"),
	RST5(0xD5, "restart 5"),
	RST6(0xD6, "restart 6"),
	RST7(0xD7, "restart 7"),
	// Other markers
	SOI(0xD8, "start of image"),
	EOI(0xD9, "end of image"),
	SOS(0xDA, "start of scan"),
	DQT(0xDB, "define quantization tables"),
	DNL(0xDC, "define number of lines"),
	DRI(0xDD, "define restart interval"),
	DHP(0xDE, "define hierarchical progression"),
	EXP(0xDF, "expand reference components"),
	APP0(0xE0, "application segment 0"),
	APP1(0xE1, "application segment 1"),
	APP2(0xE2, "application segment 2"),
	APP3(0xE3, "application segment 3"),
	APP4(0xE4, "application segment 4"),
	APP5(0xE5, "application segment 5"),
	APP6(0xE6, "application segment 6"),
	APP7(0xE7, "application segment 7"),
	APP8(0xE8, "application segment 8"),
	APP9(0xE9, "application segment 9"),
	APP10(0xEA, "application segment 10"),
	APP11(0xEB, "application segment 11"),
	APP12(0xEC, "application segment 12"),
	APP13(0xED, "application segment 13"),
	APP14(0xEE, "application segment 14"),
	APP15(0xEF, "application segment 15"),
	COM(0xFE, "comment"),
	TEM(0x01, "temporary private use in arithmetic coding"),
	// JPEG 2000
	SOC(0x4F, "JPEG 2000 start of codestream");

	/**
	 * The code that follows the 0xFF byte of the marker.
	 */
	final byte code;

	/**
	 * A description of the marker.
	 */
	private final String description;

	/**
	 * Constructor.
	 *
	 * @param code        the code that follows the 0xFF byte.
	 * @param description a description of the marker.
	 */
	MarkerType(final int code, final String description)
	{
		this.code = (byte)code;
		this.description = description;
	}

	/**
	 * Returns true if this marker starts a frame (one of the SOFn markers).
	 */
	boolean isStartOfFrame()
	{
		final int c = this.code & 0xFF;
		return c >= 0xC0 && c <= 0xCF && this != DHT && this != JPG && this != DAC;
	}

	/**
	 * Returns true if a marker segment of this type has a length field (and data) after the
	 * marker; false for the markers that stand alone.
	 */
	boolean hasLength()
	{
		final int c = this.code & 0xFF;
		return !(this == SOI || this == EOI || this == TEM || this == SOC || (c >= 0xD0 && c <= 0xD7));
	}

	/**
	 * Gets the marker type with a given code.
	 *
	 * @param code the code that follows the 0xFF byte.
	 * @return the marker type, or null if the code is not that of a known marker.
	 */
	static MarkerType forCode(final byte code)
	{
		for (MarkerType type : MarkerType.values())
			if (type.code == code)
				return type;
		return null;
	}

	@Override
	public String toString()
	{
		return this.name() + " (" + this.description + ")";
	}

} // enum MarkerType
