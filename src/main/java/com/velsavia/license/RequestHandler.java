package com.velsavia.license;

import java.io.IOException;
import java.net.Socket;

/**
 * A class for a thread which deals with a single license request.
 *
 */
class RequestHandler extends Thread
{
	/**
	 * The server (parent object).
	 */
	private final LicenseServer licenseServer;

	/**
	 * The socket for the connection.
	 */
	private final Socket socket;
	
	/**
	 * Switch on verbose output.
	 */
	private final boolean verbose;
	
	/**
	 * Constructor, to create a new handler for a single request on a single socket.
	 * @param licenseServer the parent license server
	 * @param socket the socket for the connection.
	 */
	RequestHandler(LicenseServer server, LicenseServer licenseServer, Socket socket, boolean verbose)
	{
		super();
		this.server = server;
		this.licenseServer = licenseServer;
		this.socket = socket;
		this.verbose = verbose;
	}
	
	/**
	 * Run this thread.
	 */
	public void run()
	{
		// deal with this request
		try
		{
			final LicensePdu pdu =
				LicensePdu.readPdu(socket.getInputStream(), this.verbose);
			switch (pdu.getType())
			{
				case REQUEST:
					((LicenseRequest)pdu).respond(licenseServer, socket, this.verbose);
					break;

				case RELEASE:
					((ReleaseRequest)pdu).respond(licenseServer, socket, this.verbose);
					break;

				case REFRESH:
					((RefreshRequest)pdu).respond(licenseServer, socket, this.verbose);
					break;

				case PING_REQ:
					((PingRequest)pdu).respond(licenseServer, socket, this.verbose);
					break;

				default:
					if (this.verbose)
						server.log("unexpected License PDU " + pdu);
					break;
			}
		}
		catch (final Exception e)
		{
			if (server.verbose)
			{
				server.log("ERROR: " + e.toString() + " " + e.getMessage());
				if (server.out != null)
					e.printStackTrace(server.out);
			}
		}
		finally
		{
			try
			{
				socket.close();
			}
			catch (final IOException e)
			{
				// ignore
			}
		}
	} // run()

	/**
	 * The server (parent object).
	 */
	final LicenseServer server;

} // class RequestHandler
