package com.velsavia.license;

import java.awt.Cursor;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.swing.JDialog;
import javax.swing.JOptionPane;

/**
 * A thread to verify the connection to a license server.
 *
 */
public class LicenseVerifier extends Thread
{
	/**
	 * The connect timeout to use in milliseconds, currently 10s.
	 */
	final static int CONNECT_TIMEOUT = 10000;

	/**
	 * The SSL socket factory to use.
	 */
	final static SSLSocketFactory socketFactory = LicenseServer.sslContext.getSocketFactory();

	/**
	 * The dialog associated with this thread, or null for run in the foreground.
	 */
	private final JDialog dialog;

	/**
	 * The address of the server.
	 */
	private final InetAddress address;

	/**
	 * The port to connect on.
	 */
	private final int port;
	
	/**
	 * The verbose flag.
	 */
	private final boolean trace;
	
	/**
	 * Constructor to create a new LicenseVerifier.
	 * @param dialog modal dialog to use (so we can disable the GUI), or null for don't run in the background.
	 * @param address the server address
	 * @param port the port to connect on.
	 */
	LicenseVerifier(JDialog dialog, InetAddress address, int port)
	{
		super();
		this.trace = License.isDebugEnabled();
		this.setName(this.getClass().getSimpleName());
		this.dialog = dialog;
		this.address = address;
		this.port = port;
	} // contructor

	/**
	 * Perform the verification.
	 */
	public void run()
	{
		SSLSocket socket = null;
		Thread.currentThread().setPriority(Thread.MIN_PRIORITY);

		if (this.dialog != null)
		{
			dialog.setEnabled(false);
			dialog.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		}

		try
		{
			socket = (SSLSocket)socketFactory.createSocket();
			socket.connect(new InetSocketAddress(this.address, this.port), CONNECT_TIMEOUT);

			// write PDU to server
			OutputStream os = socket.getOutputStream();
			InputStream is = socket.getInputStream();
			PingRequest ping = new PingRequest();
			ping.writePdu(os, trace);
			os.flush();

			// read response from server
			LicensePdu response = LicensePdu.readPdu(is, this.trace);
			socket.close();
			if (response instanceof PingResponse)
			{
				if (dialog != null)
					JOptionPane.showMessageDialog(dialog,
												  "Connection to server verified: " + response.toString());
				else
					System.out.println(LicensePing.programName + ": verified; " + response.toString() + ".");
			}
			else
			{
				if (dialog != null)
					JOptionPane.showMessageDialog(dialog, "Verify failed: invalid response from server.");
				else
					System.out.println(LicensePing.programName + ": verify failed: invalid response from server.");
			}
		}
		catch (UnknownHostException e)
		{
			if (dialog != null)
				JOptionPane.showMessageDialog(dialog, "Verify failed: unknown host \"" + e.getMessage() + "\".");
			else
				System.out.println(LicensePing.programName + ": verify failed: unknown host \"" + e.getMessage() + "\".");
		}
		catch (Exception e)
		{
			if (dialog != null)
				JOptionPane.showMessageDialog(dialog, "Verify failed: " + e.getMessage() + ".");
			else
				System.out.println(LicensePing.programName + ": verify failed: " + e.getMessage() + ".");
		}
		finally
		{
			if (this.dialog != null)
			{
				dialog.setEnabled(true);
				dialog.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
			}

			if (socket != null)
				try
				{
					socket.close();
				}
				catch (Exception e)
				{
				}
		}
	} // run()

	/**
	 * Verify a connection with the license server (maybe).
	 * @param address the address to check.
	 * @param port the port on the server to connect to.
	 * @param timeout the connect timeout to use in milliseconds.
	 * @return true if the connection was verified successfully.
	 * @throws java.io.IOException if the connection failed
	 */
	static boolean verify(InetAddress address, int port, int timeout)
		throws java.io.IOException
	{
		final boolean trace = License.isDebugEnabled();
		SSLSocket socket = null;

		if (timeout < 0)
			throw new IllegalArgumentException("illegal negative timeout: " + timeout);

		try
		{
			socket = (SSLSocket)socketFactory.createSocket();
			socket.connect(new InetSocketAddress(address, port), timeout);

			// write PDU to server
			OutputStream os = socket.getOutputStream();
			InputStream is = socket.getInputStream();
			PingRequest ping = new PingRequest();
			ping.writePdu(os, trace);
			os.flush();

			// read response from server
			LicensePdu response = LicensePdu.readPdu(is, trace);
			socket.close();
			if (response instanceof PingResponse)
				return true;
			else
				throw new IOException("invalid response from server");
		}
		catch (UnknownHostException e)
		{
			throw new IOException("unknown host \"" + e.getMessage() + "\".");
		}
		catch (Exception e)
		{
			throw new IOException(e.getMessage());
		}
		finally
		{
			if (socket != null)
				try
				{
					socket.close();
				}
				catch (Exception e)
				{
				}
		}
	} // verify()

} // class LicenseVerifier
