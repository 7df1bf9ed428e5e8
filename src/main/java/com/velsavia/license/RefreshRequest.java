package com.velsavia.license;

import java.io.IOException;
import java.net.Socket;

/**
 * A REFRESH request from a client, asking for a license to be refreshed (ie kept alive).
 *
 */
class RefreshRequest
	extends LicensePdu
{
	/**
	 * Constructor.
	 *
	 * @param byteArray a byte array representation of the request PDU.
	 */
	RefreshRequest(final byte[] byteArray)
	{
		super(PduType.REFRESH, byteArray);
	}

	/**
	 * Create a new request to refresh a license.
	 *
	 * @param uid the UID of the license
	 */
	RefreshRequest(final long uid)
	{
		super(PduType.REFRESH, uid);
	}

	/**
	 * Returns the UID from this request.
	 *
	 * @return the UID from this request.
	 */
	long getUid()
	{
		return this.readLong(0);

	} // getUid()

	
	/**
	 * Send a response to this request.
	 * @param licenseServer the server.
	 * @param socket the socket to use
	 * @param debug switch on debugging output
	 * @throws java.io.IOException if an I/O error occurs.
	 */
	void respond(LicenseServer licenseServer, Socket socket, boolean debug)
		throws IOException
	{
		final long uid = this.getUid();
		if (licenseServer.refreshLicense(uid))
		{
			RefreshAck refreshAck = new RefreshAck(uid);
			refreshAck.writePdu(socket.getOutputStream(), debug);
		}
		else
		{
			RejectResponse rejectResponse = new RejectResponse("refesh failed");
			rejectResponse.writePdu(socket.getOutputStream(), debug);
		}
	} // respond()	

	/**
	 * Returns a String representation of this request.
	 */
	public String toString()
	{
		final String base = super.toString();
		return base + "UID=" + this.getUid();
	}

} // class RefreshRequest
