package com.velsavia.jpeg;

import com.velsavia.platform.Platform;

import java.text.ParseException;

/**
 * A Class specifying the Huffman table specification data.
 */
class HuffmanSpec
{
	// Fields

	// segment data

	/**
	 * The codes for all 16 bits:
	 */
	final short[] codes;

	/**
	 * The corresponding code lengths.
	 */
	final short[] codeLengths;

	/**
	 * The corresponding category indices.
	 */
	final short[] categories;

	/**
	 * Number of bytes read from the data.
	 */
	int position = 0;

	// Private fields

	/**
	 * Number of Huffman codes for each of the 16 bit lengths
	 */
	private final short[] codeCounts = new short[CODE_LENGTHS];

	/**
	 * Symbol values, organized by their Huffman code length.
	 */
	private final short[][] values = new short[CODE_LENGTHS][];

	// Private constants

	/**
	 * Number of different Huffman code-lengths.
	 */
	private final static short CODE_LENGTHS = 16;

	/**
	 * Constructor, reads data from this file, starting at the specified offset.
	 *
	 * @param data    the JPEG data.
	 * @param offset  the offset to the code.
	 * @throws ParseException if the table cannot be parsed.
	 */
	HuffmanSpec(final byte[] data,
	            int offset)
	throws ParseException
	{
		// 1. The number of symbols in each code-length

		// 16 numbers
		for (int bitSize = 0; bitSize < CODE_LENGTHS; bitSize++)
		{
			// Each byte is bounds-checked before it is read. The error offset is the absolute
			// position of the first missing byte.
			if (data.length > this.position + offset)
				this.codeCounts[bitSize] = (short) (data[offset + this.position] & 0xff);
			else
				throw new ParseException("not a Huffspec object: end of data",
						offset + this.position);
			// After this loop position is 16, one count byte for each code length.
			this.position++;
		}

		// 2. The actual Huffman values.

		for (int bitSize = 0; bitSize < CODE_LENGTHS; bitSize++)
		{
			// Array index bitSize holds the symbols whose codes are bitSize + 1 bits long. A count
			// of 0 gives an empty array.
			this.values[bitSize] = new short[this.codeCounts[bitSize]];

			// Each value is one unsigned byte
			for (int i = 0; i < this.codeCounts[bitSize]; i++)
			{
				if (data.length > this.position + offset)
					this.values[bitSize][i] = (short) (data[offset + this.position] & 0xff);
				else
					throw new ParseException("not a Huffspec object: end of data",
							offset + this.position);
				// position ends at 16 plus the sum of the counts. For example, counts summing to
				// 12 end it at 28.
				this.position++;
			} // for i
		} // for bitSize


		// 3. Construct Huffman values
		// the Huffman codes as a number (0..0xffff)
		this.codes = this.buildCodes(this.codeCounts);

		// allocate arrays
		final int nHuffmanCodes = this.codes.length;
		// All three arrays share one index. Entries are ordered by code length, then by their
		// order in the data, which is the same order buildCodes uses.
		this.codeLengths = new short[nHuffmanCodes];
		this.categories = new short[nHuffmanCodes];

		// go through values to set bitlength and category
		int huffCodeCount = 0;
		for (int symbolBitLength = 0; symbolBitLength < CODE_LENGTHS; symbolBitLength++)
		{
			// each Huffman code with this bitLength
			for (int symbolValCount = 0; symbolValCount < this.codeCounts[symbolBitLength]; symbolValCount++)
			{
				// Index 0 of the counts means 1-bit codes, so 1 is added to get the length.
				this.codeLengths[huffCodeCount] = (short) (symbolBitLength + 1);
				this.categories[huffCodeCount] = (short) (this.values[symbolBitLength][symbolValCount] & 0xff);
				huffCodeCount++;
			} // for symbolValCount
		} // for symbolBitLength

	} // constructor


	/**
	 * Pretty printing print out.
	 */
	public String toString()
	{
		final StringBuilder toStringOut = new StringBuilder("<huffspec (");

		// Code Counts:
		toStringOut.append("# codes:");
		for (int bitSize = 0; bitSize < CODE_LENGTHS; bitSize++)
			toStringOut.append(" [" + this.codeCounts[bitSize] + "]");

		// Values were read:
		toStringOut.append(Platform.LINE_SEPARATOR + "Values:");

		// 16 numbers:
		for (int bitSize = 0; bitSize < CODE_LENGTHS; bitSize++)
		{
			for (int i = 0; i < this.codeCounts[bitSize]; i++)
				toStringOut.append("[" + this.values[bitSize][i] + "]");
			// A comma separates each code length's group of values.
			if (bitSize != CODE_LENGTHS - 1)
				toStringOut.append(",");
		} // for bitSize

		// show the Huffman codes
		toStringOut.append(Platform.LINE_SEPARATOR + "Huffman codes:" + Platform.LINE_SEPARATOR);
		for (int k = 0; k < this.codes.length; k++)
			toStringOut.append(
					"" + HuffmanSpec.toBitString(this.codes[k],
							this.codeLengths[k]) +
							" length=" + this.codeLengths[k] +
							" SSSS=" + this.categories[k] +
							Platform.LINE_SEPARATOR);

		toStringOut.append(")>");
		return toStringOut.toString();
	}

	/**
	 * Formats the lowest n bits of x as a string of '0' and '1' characters, most significant bit first.
	 */
	static String toBitString(short x, short n)
	{
		final StringBuilder buffer = new StringBuilder();
		// The loop writes the most significant bit first. For example, x=2 and n=3 give "010".
		for (int pos = n; pos > 0; pos--)
			if ((x & (1 << (pos - 1))) == 0)
				buffer.append("0");
			else
				buffer.append("1");
		return buffer.toString();
	}


	/**
	 * Builds Huffman code values from the counts of each code lengths.
	 *
	 * @param codeCounts  counts for each of the 16 bit sizes.
	 * @return the Huffman codes, each held in a 16-bit unsigned element of an array.
	 */
	private short[] buildCodes(short[] codeCounts)
	{
		final int maxBits = codeCounts.length;

		// get the number of codes
		int huffCount = 0;
		for (int i = 0; i < maxBits; i++)
			huffCount += codeCounts[i];

		// allocate array for Huffman codes
		final short[] codes = new short[huffCount];

		// lowest Huffman code value (reg C0)
		int huffCode = 0;

		// huffman count
		int k = 0;

		// Codes are canonical: consecutive within one length, then doubled when moving to the next
		// length. For example, counts 0,1,5 for lengths 1..3 give 00, then 010, 011, 100, 101,
		// 110.
		for (int symtable_loop = 0; symtable_loop < maxBits; symtable_loop++)
		{
			for (int i = 0; i < codeCounts[symtable_loop]; i++)
			{
				// The code's low 16 bits are stored, because no code is longer than 16 bits.
				codes[k] = (short) (huffCode & 0xffff);
				if (codes[k] < 0)
					codes[k] += 0x10000;
				k++;
				huffCode++;
			}

			// new Huffman code starts with one bit longer
			huffCode <<= 1;
		}

		// The number of codes equals the sum of the counts, in the same order as codeLengths and
		// categories.
		return codes;
	} // buildCodes


} // HuffmanSpec
