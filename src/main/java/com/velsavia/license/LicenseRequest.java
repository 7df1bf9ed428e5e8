package com.velsavia.license;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

/**
 * A LIC_REQUEST request to the license server.
 *
 */
class LicenseRequest
	extends LicensePdu
{
	/**
	 * The opening tag used in a license request, for a program name.
	 */
	static final String PROG_NAME_OPEN = "<PROGNAME>";

	/**
	 * The closing tag used in a license request, for a program name.
	 */
	static final String PROG_NAME_CLOSE = "</PROGNAME>";

	/**
	 * The opening tag used in a license request, for a version.
	 */
	static final String VERSION_OPEN = "<VERSION>";

	/**
	 * The closing tag used in a license request, for a version.
	 */
	static final String VERSION_CLOSE = "</VERSION>";

	/**
	 * Constructor.
	 *
	 * @param byteArray a byte array representation of the request PDU.
	 */
	LicenseRequest(final byte[] byteArray)
	{
		super(PduType.REQUEST, byteArray);
	}

	/**
	 * Create a new license request.
	 *
	 * @param progName the name of the program asking for the license, e.g. "cluster".
	 * @param version  the version number of the program asking for the license.
	 */
	LicenseRequest(final String progName,
				   final int version)
	{
		super(PduType.REQUEST,
			  PROG_NAME_OPEN + progName + PROG_NAME_CLOSE +
				  VERSION_OPEN + Integer.toString(version) + VERSION_CLOSE);
	}

	/**
	 * Parse a license-request to find out what program is being licensed, e.g. "cluster".
	 *
	 * @return the program name in the request.
	 *
	 * @throws LicenseException if the program is not mentioned or if it cannot be found.
	 */
	static String parseProgramName(LicensePdu pdu)
		throws LicenseException
	{
		final String request = pdu.getText();
		final int openIndex = request.indexOf(PROG_NAME_OPEN);
		if (openIndex >= 0)
		{
			final int closeIndex = request.indexOf(PROG_NAME_CLOSE);
			if (closeIndex > openIndex)
				return request.substring(openIndex + PROG_NAME_OPEN.length(),
										 closeIndex);
		}
		throw new LicenseException("bad program name in license request");

	} // parseProgramName()

	/**
	 * Parse a license-request to find out what version of the program is being licensed, e.g. "4".
	 *
	 * @return the program version in the request.
	 *
	 * @throws LicenseException if the version is not mentioned or if it cannot be found.
	 */
	static int parseVersion(LicensePdu pdu)
		throws LicenseException
	{
		final String request = pdu.getText();
		final int openIndex = request.indexOf(VERSION_OPEN);
		if (openIndex >= 0)
		{
			final int closeIndex = request.indexOf(VERSION_CLOSE);
			if (closeIndex > openIndex)
				return Integer.parseInt(request.substring(openIndex + VERSION_OPEN.length(),
										 closeIndex));
		}
		throw new LicenseException("bad version in license request");

	} // parseVersion()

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
		try
		{
			final String programName = parseProgramName(this);
			final int version = parseVersion(this);
			final long newUid = licenseServer.newUid();

			if (socket.isClosed())
				System.out.println("*** Socket is closed in serviceRequest ***");
			final InetAddress ia = socket.getInetAddress();

			// create a new FloatingLicense object for the license
			final FloatingLicense license =
				FloatingLicense.reacquire(ia,
					ia.getHostName(),
					LicenseServer.localHostName(),
					newUid,
					programName,
					version);
			final int maxUsers = license.getMaxUsers();

			if (licenseServer.countLicenses(programName,
				version) >= maxUsers)
				licenseServer.pollLicenses();

			if (licenseServer.countLicenses(programName,
				version) >= maxUsers)
			{
				// reject license request - too many already allocated
				RejectResponse rejectResponse =
					new RejectResponse(licenseServer.describeUsage());
				rejectResponse.writePdu(socket.getOutputStream(), debug);
				return;
			}
			// serve the license request
			final AllowPdu response =
				new AllowPdu(licenseServer, license);
			response.writePdu(socket.getOutputStream(), debug);
			licenseServer.addLicense(license);
		}
		catch (LicenseException e)
		{
			RejectResponse rejectResponse =
				new RejectResponse(e.getMessage());
			rejectResponse.writePdu(socket.getOutputStream(), debug);
		}

	} // respond()

	/**
	 * Returns a String representation of this request.
	 */
	public String toString()
	{
		final String base = super.toString();
		return base + new String(this.payload, UTF8_CHARSET);
	} // toString()

} // class LicenseRequest
