package com.velsavia.license;

/**
 * A PING-RESPONSE response.
 *
 */
class PingResponse
	extends LicensePdu
{
	/**
	 * Constructor.
	 *
	 * @param byteArray a byte array representation of the request PDU.
	 */
	PingResponse(final byte[] byteArray)
	{
		super(PduType.PING_RSP, byteArray);
	}

	/**
	 * Constructor.
	 * @param number the number of tokens in use
	 * @param max the maximum number of tokens permitted
	 */
	PingResponse(int number, int max)
	{
		super(PduType.PING_RSP, Integer.toString(number) + "/" + Integer.toString(max) + " licenses in use");
	}

	/**
	 * Returns a String representation of this PING response.
	 */
	@Override
	public String toString()
	{
		final String base = super.toString();
		return base + this.getText();
	}

} // class PingResponse
