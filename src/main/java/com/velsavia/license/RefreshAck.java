package com.velsavia.license;

/**
 * A REFRESH ACK response to a client requesting a refresh.
 *
 */
class RefreshAck
	extends LicensePdu
{
	/**
	 * Constructor.
	 *
	 * @param byteArray a byte array representation of the response PDU.
	 */
	RefreshAck(final byte[] byteArray)
	{
		super(PduType.REFRESH_ACK, byteArray);
	}

	/**
	 * Create a new response to a REFRESH PDU.
	 *
	 * @param uid the UID to use for this licence.
	 */
	RefreshAck(final long uid)
	{
		super(PduType.REFRESH_ACK, uid);
	}

	/**
	 * Returns the UID from this response.
	 *
	 * @return the UID from this response.
	 */
	long getUid()
	{
		return this.readLong(0);
	}

	/**
	 * Returns a String representation of this request.
	 */
	public String toString()
	{
		final String base = super.toString();
		return base + "UID=" + this.getUid();
	} // toString()

} // class RefreshAck
