package com.velsavia.jpeg;

/**
 * Reads the entropy coded data of a JPEG scan bit by bit, most significant bit first.
 * <p>
 * A 0xFF byte followed by 0x00 is a stuffed 0xFF data byte. A restart marker (0xFFD0 to 0xFFD7)
 * is passed over and reported with a RestartMarkerException; any other marker ends the data.
 */
class ByteReader
{
	/**
	 * The JPEG data.
	 */
	private final byte[] data;

	/**
	 * The offset to the start of the entropy coded data.
	 */
	private final int start;

	/**
	 * The index of the next byte to be read.
	 */
	private int next;

	/**
	 * The byte whose bits are being read.
	 */
	private int currentByte = 0;

	/**
	 * The number of bits of the current byte not yet read.
	 */
	private int bitsLeft = 0;

	/**
	 * Constructor.
	 *
	 * @param data   the JPEG data.
	 * @param offset the offset to the start of the entropy coded data.
	 */
	ByteReader(final byte[] data,
	           final int offset)
	{
		this.data = data;
		this.start = offset;
		this.next = offset;
	}

	/**
	 * Reads the next bit.
	 *
	 * @return true if the bit is 1.
	 * @throws EndOfDataException      if the end of the data, or a marker, is reached.
	 * @throws RestartMarkerException  if a restart marker was passed over.
	 */
	boolean readBit()
	throws EndOfDataException, RestartMarkerException
	{
		if (this.bitsLeft == 0)
			this.nextByte();
		this.bitsLeft--;
		return ((this.currentByte >>> this.bitsLeft) & 1) != 0;
	}

	/**
	 * Reads the next byte of entropy coded data into the bit buffer.
	 */
	private void nextByte()
	throws EndOfDataException, RestartMarkerException
	{
		if (this.next >= this.data.length)
			throw new EndOfDataException("end of entropy coded data");
		final int b = this.data[this.next] & 0xFF;
		if (b == 0xFF)
		{
			if (this.next + 1 >= this.data.length)
				throw new EndOfDataException("end of entropy coded data");
			final int code = this.data[this.next + 1] & 0xFF;
			if (code == 0x00)
			{
				// stuffed byte: 0xFF data
				this.next += 2;
				this.currentByte = 0xFF;
				this.bitsLeft = 8;
				return;
			}
			if (code >= 0xD0 && code <= 0xD7)
			{
				// restart marker: pass over it, starting afresh at the byte after it
				this.next += 2;
				this.bitsLeft = 0;
				throw new RestartMarkerException("restart marker RST" + (code - 0xD0));
			}
			// any other marker ends the entropy coded data; it is left to be read as a marker
			throw new EndOfDataException("marker 0xFF" + String.format("%02X", code) + " in entropy coded data");
		}
		this.next++;
		this.currentByte = b;
		this.bitsLeft = 8;
	}

	/**
	 * Gets the number of bytes read from the start of the entropy coded data, including the
	 * byte whose bits are being read, stuffed zero bytes and restart markers.
	 */
	int position()
	{
		return this.next - this.start;
	}

	/**
	 * Skips the bits left in the current byte, so that the next bit read is the first bit of
	 * the next byte.
	 */
	void alignToByte()
	{
		this.bitsLeft = 0;
	}

} // class ByteReader
