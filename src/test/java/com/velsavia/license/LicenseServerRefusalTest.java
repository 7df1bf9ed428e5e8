package com.velsavia.license;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A licence server started on this machine (loopback, a free port of its range) with no licence
 * file refuses a floating-licence request from the licence monitor, and the licence ping reaches
 * it and reports what it got.
 */
class LicenseServerRefusalTest
{
	@Test
	void serverWithoutALicenseFileRefusesAndPingReportsIt(@TempDir Path home) throws Exception
	{
		// the server probes its port range on this host's own address: run only where that is loopback
		assumeTrue(localHostIsLoopback(), "this host's address is not loopback");
		final String savedHome = System.getProperty("user.home");
		final String savedFile = System.getProperty(License.FILENAME_PROPERTY);
		final PrintStream savedOut = System.out;
		try
		{
			// no licence file anywhere the server looks for one
			System.setProperty("user.home", home.toString());
			System.setProperty(License.FILENAME_PROPERTY, new File(home.toFile(), "missing-license.txt").getPath());

			final int port = freePort();
			final ByteArrayOutputStream serverLog = new ByteArrayOutputStream();
			final Thread server = new Thread(() -> new LicenseServer(new String[] {"-v", "-p", Integer.toString(port)},
																	 new PrintStream(serverLog, true)));
			server.setDaemon(true);  // the server has no stop of its own; it ends with the test JVM
			server.start();
			final InetAddress loopback = InetAddress.getLoopbackAddress();
			awaitListening(loopback, port);
			// the server logs its start just after it binds the port, so the line can come after the connection
			for (int i = 0; i < 100 && !serverLog.toString().contains("started license server"); i++)
				Thread.sleep(100);
			assertTrue(serverLog.toString().contains("started license server on port " + port), serverLog.toString());

			final LicenseException refused = assertThrows(LicenseException.class,
														  () -> new LicenseMonitor(loopback, port, "Jim", 9));
			// refused, never granted: no AllowPdu comes back (the refusal may come at the TLS handshake, as the
			// server's key store is not in the repository, or as the server's own reject for want of a licence)
			assertTrue(refused.getMessage().contains("license request rejected")
					   || refused.getMessage().contains("could not obtain floating license"), refused.getMessage());

			// the ping, as LicensePing runs it: its verdict goes to standard output
			final ByteArrayOutputStream pingOut = new ByteArrayOutputStream();
			System.setOut(new PrintStream(pingOut, true));
			final LicenseVerifier ping = new LicenseVerifier(null, loopback, port);
			ping.start();
			ping.join(30000);
			System.setOut(savedOut);
			assertTrue(pingOut.toString().contains("LicensePing: verif"), pingOut.toString());
		}
		finally
		{
			System.setOut(savedOut);
			restore("user.home", savedHome);
			restore(License.FILENAME_PROPERTY, savedFile);
		}
	}

	private static boolean localHostIsLoopback()
	{
		try
		{
			return InetAddress.getLocalHost().isLoopbackAddress();
		}
		catch (IOException e)
		{
			return true;  // the server then probes "localhost"
		}
	}

	private static int freePort()
	{
		for (int port = LicenseServer.MIN_PORT; port <= LicenseServer.MAX_PORT; port++)
			try (ServerSocket socket = new ServerSocket(port))
			{
				return port;
			}
			catch (IOException e)
			{
				// in use: try the next
			}
		throw new IllegalStateException("no free port in the licence server's range");
	}

	private static void awaitListening(final InetAddress address, final int port) throws InterruptedException
	{
		for (int i = 0; i < 300; i++)
		{
			try (Socket socket = new Socket())
			{
				socket.connect(new InetSocketAddress(address, port), 200);
				return;
			}
			catch (IOException e)
			{
				Thread.sleep(100);
			}
		}
		throw new IllegalStateException("licence server did not start on port " + port);
	}

	private static void restore(final String key, final String value)
	{
		if (value == null)
			System.clearProperty(key);
		else
			System.setProperty(key, value);
	}
}
