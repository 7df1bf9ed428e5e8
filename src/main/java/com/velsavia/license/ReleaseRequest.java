package com.velsavia.license;

import java.net.Socket;

/**
 * A RELEASE request to the server, to ask one to give up its license.
 *
 */
class ReleaseRequest
	extends LicensePdu
{
	/**
	 * Constructor.
	 *
	 * @param byteArray a byte array representation of the request PDU.
	 */
	ReleaseRequest(final byte[] byteArray)
	{
		super(PduType.RELEASE, byteArray);
	}

	/**
	 * Create a new request to release a license.
	 *
	 * @param UID the UID to use for this licence.
	 */
	ReleaseRequest(final long UID)
	{
		super(PduType.RELEASE, UID);
	}

	/**
	 * Gets the UID from this PDU.
	 *
	 * @return the UID from this PDU.
	 */
	long getUid()
	{
		return this.readLong(0);
	} // getUid()

	/**
	 * Respond to this request by releasing the license.
	 * @param licenseServer the server.
	 * @param socket the socket to use
	 * @param debug switch on debugging output
	 */
	void respond(LicenseServer licenseServer, Socket socket, boolean debug)
	{
		licenseServer.releaseLicense(this.getUid());
	} // respond()
	
	/**
	 * Returns a String representation of this request.
	 */
	public String toString()
	{
		final String base = super.toString();
		return base + "UID=" + this.getUid();
	} // toString()

} // class ReleaseRequest
