package com.velsavia.license;

import com.velsavia.util.Build;

import java.io.IOException;
import java.net.Socket;

/**
 * A class to represent a PING-REQUEST PDU, for when a client asks for information from the server.
 *
 */
class PingRequest
	extends LicensePdu
{	
	/**
	 * Constructor.
	 */
	PingRequest()
	{
		super(PduType.PING_REQ, "");
	}

	/**
	 * Send a response to this request.
	 * @param licenseServer the server.
	 * @param socket the socket to use
	 * @param debug switch on debugging output
	 * @throws java.io.IOException if an I/O error occurs.
	 */
	void respond(LicenseServer licenseServer, Socket socket, boolean debug)
		throws java.io.IOException
	{
		final String programName = "Jim";
		final int version = Build.getMajorVersion();
		final int currentTokens = licenseServer.countLicenses(programName, version);
		int maxTokens = 0;
		try
		{
			License lic = License.findLicense(programName, version, true);
			if (lic != null)
			{
				maxTokens = lic.getMaxUsers();
				if (maxTokens < 0)
					maxTokens = 0;
			}
		}
		catch (Throwable t)
		{
			// any kind of Throwable might occur, can't do anything about that
		}
		PingResponse pingResponse = new PingResponse(currentTokens, maxTokens);
		pingResponse.writePdu(socket.getOutputStream(), debug);
	} // respond()
	
	/**
	 * Returns a String representation of this PING.
	 */
	@Override
	public String toString()
	{
		final String base = super.toString();
		return base;
	}
} // class PingRequest
