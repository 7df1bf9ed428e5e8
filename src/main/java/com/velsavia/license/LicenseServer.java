package com.velsavia.license;

import com.velsavia.platform.ExitStatus;
import com.velsavia.util.Build;
import com.velsavia.util.CommonOptions;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

/**
 * Central server for license requests.
 */
public final class LicenseServer
{
	/** the license server's command name */
	private static final String PROGRAM_NAME = "LicenseServer";
	/** default license server port */
	static final int DEFAULT_PORT = 7969;
	/** minimum valid server I/P port */
	static final int MIN_PORT = 7500;
	/** maximum valid server I/P port */
	static final int MAX_PORT = 7999;
	private static final int LINGER_WARNING_MINUTES = 20;
	/** the key store file for server authorisation */
	private static final String KEY_STORE_FILE = "VelsaviaKeyStore.jks";
	private static final char[] KEY_STORE_PASSWORD = "KEYSTORE_PASSWORD".toCharArray();

	/** number of minutes after which a license that has not been renewed by a client will be revoked (default) */
	private static final int DEFAULT_LINGER_MINUTES = 5;
	/** maximum linger time in minutes */
	private static final int MAX_LINGER_MINUTES = 20;
	/** milliseconds per minute */
	private static final long MILLIS_PER_MINUTE = (long)60000;

	/** the trust managers for the SSL context */
	static final TrustManager[] TRUST_MANAGERS;
	static final SSLContext sslContext;
	static final KeyManager[] keyManagers;

	static
	{
		try
		{
			KeyStore keyStore = KeyStore.getInstance("JKS");
			try (InputStream inputStream = LicenseServer.class.getResourceAsStream(KEY_STORE_FILE))
			{
				KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
				keyStore.load(inputStream, KEY_STORE_PASSWORD);
				keyManagerFactory.init(keyStore, KEY_STORE_PASSWORD);
				keyManagers = keyManagerFactory.getKeyManagers();
			}
			TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			trustManagerFactory.init(keyStore);
			TRUST_MANAGERS = trustManagerFactory.getTrustManagers();
			sslContext = SSLContext.getInstance("TLSv1.2");
			sslContext.init(keyManagers, TRUST_MANAGERS, new SecureRandom());
		}
		catch (Exception ex)
		{
			throw new InternalError(ex.getMessage());
		}
	} // static

	static final Option PORT_OPTION;
	static
	{
		OptionBuilder.hasArg(true);
		OptionBuilder.withDescription("Sets the port number for license requests. Minimum port number allowed=" + MIN_PORT + "; maximum port number allowed=" + MAX_PORT + "; default port number=" + DEFAULT_PORT + ".");
		OptionBuilder.withLongOpt("port");
		OptionBuilder.withArgName("port");
		OptionBuilder.withType(DEFAULT_PORT);
		PORT_OPTION = OptionBuilder.create("p");
	}

	private static final Option LINGER_OPTION;
	static
	{
		OptionBuilder.hasArg(true);
		OptionBuilder.withDescription("Sets the license linger time for license timeout. Default: " + DEFAULT_LINGER_MINUTES + " minutes.");
		OptionBuilder.withLongOpt("linger");
		OptionBuilder.withArgName("mins");
		OptionBuilder.withType(DEFAULT_LINGER_MINUTES);
		LINGER_OPTION = OptionBuilder.create("l");
	}

	/** command line options */
	private static final Options OPTIONS;
	static
	{
		OPTIONS = new Options();
		OPTIONS.addOption(CommonOptions.HELP);
		OPTIONS.addOption(CommonOptions.VERSION);
		OPTIONS.addOption(CommonOptions.VERBOSE);
		OPTIONS.addOption(PORT_OPTION);
		OPTIONS.addOption(LINGER_OPTION);
	} // static

	/** the list carrying all the floating licenses */
	private final List<FloatingLicense> licenses = new LinkedList<>();
	/** "in use on ..." text */
	static final String IN_USE_ON_TEXT = "in use on ";
	/** debugging flag */
	private static final boolean debug = License.isDebugEnabled();

	final PrintStream out;
	private int port = DEFAULT_PORT; // default port
	private int lingerTime = DEFAULT_LINGER_MINUTES; // minutes until converted to ms
	boolean verbose = false;
	private Random random = new Random();

	/**
	 * Application entry point.
	 */
	public static void main(String[] args)
	{
		new LicenseServer(args, System.out);
	} // main()


	/**
	 * Main constructor.
	 */
	LicenseServer(final String[] args,
				  final PrintStream out)
	{
		this.out = out;

		// Sanity test on our options
		CommonOptions.checkForDuplicateOptions(OPTIONS);

		this.parseArguments(args);

		this.acceptLoop();
	} // constructor

	/** timeout for test for server on port */
	private static final int PROBE_TIMEOUT_MS = 50;

	/**
	 * The main accept loop.
	 */
	private void acceptLoop()
	{
		if (verbose)
			this.log("starting license server ... wait");

		for (int probePort = MIN_PORT; probePort <= MAX_PORT; probePort++)
			this.probePort(probePort, this.port);

		SSLServerSocket serverSocket = null;
		while (true)
		{
			// (Re)start serverSocket if required
			if (serverSocket == null)
			{
				try
				{
					SSLServerSocketFactory serverSocketFactory = LicenseServer.sslContext.getServerSocketFactory();
					serverSocket = (SSLServerSocket)serverSocketFactory.createServerSocket(this.port);
				}
				catch (IOException ex)
				{
					this.log("could not start license server on port " + this.port + ": " + ex.getMessage());
					System.exit(ExitStatus.IO_ERROR.getStatus());
				}
				if (this.verbose)
					this.log("started license server on port " + this.port);
			}

			// Start a new request handler
			try
			{
				SSLSocket socket = (SSLSocket)serverSocket.accept(); // blocks, waiting for next socket
				new RequestHandler(this, this, socket, debug).start();
			}
			catch (Exception e)
			{
				if (debug)
					e.printStackTrace();
				// Must have had an I/O error: restart the SSL serverSocket
				try
				{
					serverSocket.close();
					serverSocket = null;
				}
				catch (IOException eio)
				{
					if (this.verbose)
						this.log("error closing socket: " + eio.getMessage());
				}
			} // catch
		} // while (true)
	} // acceptLoop()


	/**
	 * Probes a port for an existing license server.
	 */
	private void probePort(final int testPort,
						   final int requiredPort)
	{
		SSLSocket testSocket = null;
		try
		{
			SSLSocketFactory sockFactory = LicenseServer.sslContext.getSocketFactory();
			testSocket = (SSLSocket)sockFactory.createSocket();
			InetAddress localhost;
			try
			{
				localhost = InetAddress.getLocalHost();
			}
			catch (UnknownHostException e)
			{
				// try connecting with localhost
				localhost = InetAddress.getByName("localhost");
			}
			testSocket.connect(new InetSocketAddress(localhost, testPort), PROBE_TIMEOUT_MS);
			if (testPort == requiredPort)
			{
				this.log("failed");
				this.log("port " + requiredPort + " is already in use");
				System.exit(ExitStatus.NO_LICENSE.getStatus());
			}
			// have to do a mini-protocol here, to ensure that the port is occupied by a LicenseServer
			testSocket.setSoTimeout(500);

			OutputStream sockOut = testSocket.getOutputStream();
			InputStream sockIn = testSocket.getInputStream();
			new PingRequest().writePdu(sockOut, false);
			sockOut.flush();
			LicensePdu pdu = LicensePdu.readPdu(sockIn, false);
			if (pdu instanceof PingResponse)
			{
				this.log(" failed.");
				this.log("already running on port " + testPort);
				System.exit(ExitStatus.NO_LICENSE.getStatus());
			}
		}
		catch (UnknownHostException e)
		{
			this.log("WARNING: could not determine local machine's I/P address");
		}
		catch (Exception e)
		{
			// port is not already in use: no worries
		}
		finally
		{
			if (testSocket != null)
				try
				{
					testSocket.close();
				}
				catch (Exception e)
				{
					// don't care
				}
		}

	} // probePort()


	/**
	 * Adds a floating license to the list.
	 *
	 * @param newLicense FloatingLicense to add to the list.
	 */
	void addLicense(final FloatingLicense newLicense)
	{
		synchronized (this.licenses)
		{
			this.licenses.add(newLicense);
			if (this.verbose)
				this.log("generated " + newLicense.toString());
		}
	} // addLicense()

	/**
	 * Refreshes a floating license with the given UID.
	 *
	 * @param uid the UID of the license to refresh.
	 * @return true if the license is refreshed, false if the license is not found.
	 */
	boolean refreshLicense(final long uid)
	{
		synchronized (this.licenses)
		{
			for (FloatingLicense license : this.licenses)
			{
				if (license.getUid() == uid) // found it
				{
					license.renew(); // refresh time
					if (debug)
						this.log("refreshed license with UID=" + uid);
					return true;
				}
			} // for
			return false;
		}
	} // refreshLicense()

	/**
	 * Releases a floating license with the given UID.
	 *
	 * @param uid the UID of the license to release.
	 */
	void releaseLicense(final long uid)
	{
		synchronized (this.licenses)
		{
			for (Iterator<FloatingLicense> iter = this.licenses.iterator(); iter.hasNext(); )
			{
				FloatingLicense l = iter.next();
				if (l.getUid() == uid) // found it
				{
					iter.remove();
					if (debug || this.verbose)
						this.log("released license with UID=" + uid);
					break;
				}
			} // for
		}
	} // releaseLicense()

	/**
	 * Returns a String describing the users of all the currently allocated licences.
	 *
	 * @return a String describing the users of all the currently allocated licences.
	 */
	String describeUsage()
	{
		String s = "";

		if (this.licenses.size() == 1)
			s += "single floating license is " + IN_USE_ON_TEXT;
		else
			s += "all licenses (" + Integer.toString(this.licenses.size()) + ") are " + IN_USE_ON_TEXT;

		synchronized (this.licenses)
		{
			int n = this.licenses.size();
			int i = 0;
			for (FloatingLicense l : this.licenses)
			{
				s += l.getLicenseeName();
				if (i < (n - 2))
					s += ", ";
				else if (i == (n - 2))
					s += " and ";
				i++;
			}
		}
		return s;
	} // describeUsage()


	/**
	 * Poll licenses, and revoke them if they haven't been refreshed in time.
	 */
	void pollLicenses()
	{
		synchronized (this.licenses)
		{
			if (debug)
				if (this.licenses.size() > 0)
					this.log("polling");
			if (this.licenses.size() > 0)
			{
				for (Iterator<FloatingLicense> iter = this.licenses.iterator(); iter.hasNext(); )
				{
					FloatingLicense l = iter.next();
					if (debug)
						if (this.out != null)
							this.out.print(" ..." + l.getLicenseeName());
					if (l.getAcquiredAt().getTime() < (new Date().getTime() - this.lingerTime))
					{
						if (debug)
							if (this.out != null)
								this.out.print(" (timeout)");
						iter.remove();
					}
				} // for
				if (debug)
					if (this.licenses.size() > 0)
						if (this.out != null)
							this.out.println();
			} // if
		}
	} // pollLicenses()

	/**
	 * Returns the number of licenses that have been acquired for the given program name and version number.
	 *
	 * @param programName the program name.
	 * @param version     the version number.
	 * @return the number of licenses that have been acquired for the given program name and version number.
	 */
	int countLicenses(final String programName, final int version)
	{
		synchronized (this.licenses)
		{
			int n = 0;
			for (FloatingLicense f : this.licenses)
				if (f.getProgramName().equals(programName))
					if (f.getVersion() == version)
						n++;
			return n;
		}
	} // countLicenses()

	/**
	 * Returns a new UID for a license.
	 */
	long newUid()
	{
		long uid = this.random.nextLong();
		for (FloatingLicense l : this.licenses)
			if (l.getUid() == uid)
				return this.newUid(); // uid is not unique

		return uid;
	} // newUid()

	/**
	 * Returns the license linger time in ms.
	 *
	 * @return the license linger time in ms
	 */
	long lingerMillis()
	{
		return (long)this.lingerTime;
	} // lingerMillis()


	/**
	 * Parse the command line.
	 */
	private void parseArguments(String[] args)
	{
		final CommandLineParser parser = new GnuParser();
		try
		{
			CommandLine line = parser.parse(OPTIONS, args);

			if (line.hasOption(CommonOptions.HELP.getOpt()))
			{
				LicenseServer.printUsage();
				System.exit(ExitStatus.HELP_REQUESTED.getStatus());
			}

			if (line.hasOption(CommonOptions.VERSION.getOpt()))
			{
				Build.printVersion();
				System.exit(ExitStatus.NORMAL.getStatus());
			}

			if (line.hasOption(CommonOptions.VERBOSE.getOpt()))
				this.verbose = true;

			if (line.hasOption(PORT_OPTION.getOpt()))
			{
				try
				{
					this.port = Integer.valueOf(line.getOptionValue(PORT_OPTION.getOpt()));
				}
				catch (NumberFormatException e)
				{
					this.log("ERROR: missing port number");
					System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
				}
				if (this.port < MIN_PORT || this.port > MAX_PORT)
				{
					this.log("ERROR: invalid port number (range " + MIN_PORT + ":" + MAX_PORT + ")");
					System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
				}
			} // if ("p")

			if (line.hasOption(LINGER_OPTION.getOpt()))
			{
				try
				{
					this.lingerTime = Integer.valueOf(line.getOptionValue(LINGER_OPTION.getOpt()));
				}
				catch (NumberFormatException e)
				{
					this.log("ERROR: missing linger time (minutes)");
					System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
				}
				if (this.lingerTime < 1)
				{
					this.log("ERROR: invalid non-positive linger time (minutes)");
					System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
				}
				if (this.lingerTime > MAX_LINGER_MINUTES)
					this.log("WARNING: a linger time of more than " + MAX_LINGER_MINUTES + " minutes is not permitted");

			} // if ("l")
			this.lingerTime *= MILLIS_PER_MINUTE;

		} // try
		catch (ParseException e)
		{
			this.log(e.getMessage());
			LicenseServer.printUsage();
			System.exit(ExitStatus.UNRECOGNIZED_ARGUMENT.getStatus());
		}
	} // parseArguments()


	/**
	 * Print usage of the program -- use is default help option.
	 */
	static void printUsage()
	{
		CommonOptions.printUsage(PROGRAM_NAME,
								 OPTIONS,
								 "");
	} // printUsage()


	/**
	 * Returns the local machine's host name (or at least something like).
	 *
	 * @return the local machine's host name (or at least something like).
	 */
	static String localHostName()
	{
		try
		{
			return InetAddress.getLocalHost().getHostName();
		}
		catch (UnknownHostException e)
		{
			// might be this is all we can get ...
			final String[] bits = e.getMessage().split(":");
			if (bits != null)
			{
				if (bits.length > 0)
				{
					String s = bits[0];
					if (s != null)
					{
						s = s.trim();
						if (s.length() > 0)
							return s;
					}
				}
			}

			return "localhost";
		}
	} // localHostName()


	/**
	 * Logs a message.
	 */
	void log(String message)
	{
		if (this.out != null)
		{
			SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss.SSS");
			Date date = new Date();
			StringBuffer buffer = new StringBuffer(dateFormat.format(date));
			buffer.append(": " + PROGRAM_NAME + ": ");
			buffer.append(message + ".");
			this.out.println(buffer.toString());
		}
	} // log()

} // class LicenseServer
