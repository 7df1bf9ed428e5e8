package com.velsavia.license;

import java.awt.Component;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

/**
 * A floating license.
 * <p>
 * A list of all acquired licenses is maintained on the {@link LicenseServer}. Clients talk to the server to
 * acquire and release licenses. A time stamp is associated with each license, and the client application must
 * renew it; if a license has a time stamp older than the server's linger time, then the server will release the
 * license. This prevents floating licenses getting stuck in the 'acquired' state by client crashes.
 */

public class FloatingLicense extends License
{
	/** the time in seconds for the acquireFloating() method to wait before retrying */
	private final static int RETRY_SECONDS = 30;

	/** whether to log and retry when a floating license cannot be obtained */
	private static final boolean retryLogging = com.velsavia.platform.Platform.isCommandLine();

	/** host name of license server */
	private final String serverHostName;
	/** I/P address of this license instance */
	private final InetAddress ipAddress;
	/** license instance name */
	private final String licenseeName;
	/** unique ID for this license on server */
	private final long uid;

	/** acquisition time */
	private Date acquiredAt = new Date();


	/**
	 * Acquires a floating license from the server.
	 * <p>
	 * If a floating license cannot be obtained from the server, a LicenseException is thrown.
	 *
	 * @param programName the program name required.
	 * @param version     the version number required.
	 * @return License instance
	 * @throws LicenseException if the license could not be acquired from the server.
	 */
	final static FloatingLicense acquireFloating(final String programName,
												 final int version)
			throws LicenseException
	{
		try
		{
			String serverHostName;
			int serverPort;
			FloatingLicense fl = null;
			InetAddress serverAddress = ServerConnectDialog.loadSavedAddress();
			if (serverAddress == null)
			{
				// ask user for the server address
				final ServerConnectDialog connectDialog = new ServerConnectDialog((JDialog)null);
				connectDialog.setVisible(true);
				serverAddress = ServerConnectDialog.loadSavedAddress();
				if (serverAddress == null) // user hit cancel
					throw new LicenseException("cancelled");
			}
			serverPort = ServerConnectDialog.loadSavedPort();

			LicenseMonitor licenseMonitor = null;
			while (true)
			{
				try
				{
					licenseMonitor = new LicenseMonitor(serverAddress, serverPort, programName, version);
					break;
				}
				catch (LicenseException e)
				{
					// failed to obtain a license from the server - could be because the server has used them all
					if (retryLogging)
					{
						System.out.println("License: could not obtain a floating license (" + e.getMessage() + "); will retry in " + RETRY_SECONDS + " seconds.");
						try
						{
							Thread.sleep(RETRY_SECONDS * 1000);
						}
						catch (InterruptedException e1)
						{
							// do nothing
						}
					}
					else
						throw e;
				}
			}
			serverHostName = serverAddress.getHostName();
			InetAddress ipAddress;
			try
			{
				ipAddress = InetAddress.getLocalHost();
			}
			catch (UnknownHostException e)
			{
				ipAddress = InetAddress.getByName("localhost");
			}
			final String licenseeName = LicenseServer.localHostName();
			licenseMonitor.start(); // start keeping license alive
			fl = new FloatingLicense(ipAddress,
									 licenseeName,
									 serverHostName,
									 licenseMonitor.getUid(),
									 programName,
									 version,
									 null,
									 null,
									 1);

			return fl;
		}
		catch (UnknownHostException e)
		{
			JOptionPane.showMessageDialog((Component)null,
										  "Unknown host");
			ServerConnectDialog.saveAddress(null);
			return acquireFloating(programName, version);
		}
	} // acquireFloating

	/**
	 * Used for reconstructing a floating license from parameters received from a server over a socket.
	 *
	 * @param addr                 I/P address of this license instance
	 * @param licenseeName         String describing the license instance
	 * @param serverHost           server host name
	 * @param uid                  unique ID for this license on server
	 * @param programName          the program name
	 * @param version              the program version
	 * @return the reconstructed License object.
	 */
	final static FloatingLicense reacquire(final InetAddress addr,
										   final String licenseeName,
										   final String serverHost,
										   final long uid,
										   final String programName,
										   final int version)
			throws LicenseException
	{
		// load the local floating license
		final License license = findLicense(programName, version, true);
		if (license != null)
		{
			return new FloatingLicense(addr,
									   licenseeName,
									   serverHost,
									   uid,
									   license.getProgramName(),
									   license.getVersion(),
									   license.getExpiryDate(),
									   license.getHostId(),
									   license.getMaxUsers());
		}
		else
			throw new LicenseException("could not obtain floating license for " + programName + " version " + version);

	} // reacquire()

	/**
	 * Private constructor - you cannot construct a FloatingLicense directly (use acquireFloating(), or reacquire() instead).
	 *
	 * @param ipAddress    I/P address of this license instance
	 * @param licenseeName String describing the license instance
	 * @param serverHost   server host name
	 * @param uid          unique ID for this license on server
	 * @param programName  the program name
	 * @param version      the program version
	 * @param expiryDate   the expiry date of this license
	 * @param hostID       the license host ID
	 * @param maxUsers     the maximum number of users from all nodes
	 */
	private FloatingLicense(final InetAddress ipAddress,
							final String licenseeName,
							final String serverHost,
							final long uid,
							final String programName,
							final int version,
							final Date expiryDate,
							final String hostID,
							final int maxUsers)
	{
		super(programName, version, expiryDate, hostID, maxUsers);
		this.ipAddress = ipAddress;
		this.licenseeName = licenseeName;
		this.serverHostName = serverHost;
		this.uid = uid;
	} // constructor


	/**
	 * Get I/P address.
	 *
	 * @return I/P address of floating license.
	 */
	final InetAddress getIpAddress()
	{
		if (this.ipAddress != null)
			return this.ipAddress;
		else
		{
			try
			{
				return InetAddress.getByName(this.licenseeName); // look up from the licensee host name
			}
			catch (UnknownHostException e)
			{
				throw new InternalError("could not determine the internet addresss of this computer: " + e.getMessage());
			}
			catch (SecurityException e)
			{
				throw new InternalError("security manager did not allow lookup of this computer's I/P address: " + e.getMessage()) ;
			}
		}
	} // getIpAddress()

	/**
	 * Get the licensee name.
	 *
	 * @return String describing floating license.
	 */
	final String getLicenseeName()
	{
		return this.licenseeName;
	} // getLicenseeName()

	/**
	 * Return the name of the host computer running the LicenseServer that holds this
	 * floating license.
	 *
	 * @return the name of the host computer running the LicenseServer that holds this floating license.
	 */
	public final String getServerHostName()
	{
		return this.serverHostName;
	}

	/**
	 * Get the unique ID.
	 *
	 * @return unique ID for this license on server.
	 */
	final long getUid()
	{
		return this.uid;
	} // getUid()

	/**
	 * Get the acquisition date/time.
	 *
	 * @return acquisition date/time.
	 */
	final Date getAcquiredAt()
	{
		return this.acquiredAt;
	} // getAcquiredAt()

	/**
	 * Renews the license by re-setting the "acquired at" Date to the current Date.
	 */
	final void renew()
	{
		this.acquiredAt = new Date();
	} // renew()


	// short date/time format
	private final static DateFormat DATE_FORMAT2 = DateFormat.getDateTimeInstance(DateFormat.SHORT,
																				  DateFormat.SHORT,
																				  Locale.US);

	/**
	 * Returns a printable representation of a FloatingLicense.
	 *
	 * @return a printable representation of a FloatingLicense.
	 */
	@Override
	public final String toString()
	{
		return "floating license, licensee=" + this.licenseeName + " UID=" + this.uid +
				" acquired at: " + ((DateFormat)DATE_FORMAT2.clone()).format(this.acquiredAt);
	} // toString()

} // class FloatingLicense
