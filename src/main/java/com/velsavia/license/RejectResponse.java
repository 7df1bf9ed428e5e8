package com.velsavia.license;

/**
 * A REJECT response to a client request.
 *
 */
class RejectResponse extends LicensePdu
{
	/**
	 * Constructor.
	 *
	 * @param byteArray a byte array representation of the response PDU.
	 */
	RejectResponse(final byte[] byteArray)
	{
		super(PduType.REJECT, byteArray);
	}

	/**
	 * Create a new response.
	 *
	 * @param reason the reason why the request was rejected.
	 */
	RejectResponse(final String reason)
	{
		super(PduType.REJECT, reason);
	}

	/**
	 * Returns a String representation of this response.
	 */
	public String toString()
	{
		final String base = super.toString();
		return base + new String(this.payload, UTF8_CHARSET);
	} // toString()

} // class RejectResponse
