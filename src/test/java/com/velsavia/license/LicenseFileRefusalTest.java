/*
 * Each test writes one licence text into a temporary home directory and points the licence lookup
 * at it through system properties, in text mode. It then captures standard output while
 * License.getLicense must return null, and checks the printed reason. The refusal helper saves
 * each property it changes, and System.out, and puts them back in a finally block, so no setting
 * leaks into the next test. The host test turns debug on, and the expiry test skips itself where
 * this machine has no Host ID.
 */
package com.velsavia.license;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.velsavia.platform.Platform;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Licence files that a user may meet and that must be refused: each is deliberately invalid (its key
 * is not a key), and the check must refuse it for the file's own fault, which it reports.
 */
class LicenseFileRefusalTest
{
	@Test
	void aFileThatIsNotALicenceIsRefused(@TempDir Path home) throws Exception
	{
		// Plain text without the FEATURE keyword is refused at parsing, before any host or date is
		// looked at.
		final String report = refusal(home, "this is not a licence file\n", false);
		assertTrue(report.contains("FEATURE keyword not found"), report);
	}

	@Test
	void aLicenceForAnotherHostIsRefused(@TempDir Path home) throws Exception
	{
		// With debug on, the report must blame the host and not the NOTAKEY key.
		final String report = refusal(home, "FEATURE Jim 9 1-Jan-2099 NOTAKEY HOSTID FFFFFFFFFFFF ISSUER test\n", true);
		assertTrue(report.contains("does not match any of this machine's Host IDs"), report);
		assertFalse(report.contains("NOTAKEY\" is invalid"), report);
	}

	@Test
	void anExpiredLicenceIsRefused(@TempDir Path home) throws Exception
	{
		// This machine's own Host ID is used so that the past date is the reason given; the report
		// writes the day as two digits.
		final String report = refusal(home, "FEATURE Jim 9 1-Jan-2000 NOTAKEY HOSTID " + hostId() + " ISSUER test\n", false);
		assertTrue(report.contains("license expired on 01-Jan-2000"), report);
	}

	private static String hostId()
	{
		try
		{
			final String hostId = Platform.getHostID();
			// assumeTrue aborts the test as skipped, not failed; the return after it in the catch
			// is never reached.
			assumeTrue(hostId != null, "this machine has no Host ID");
			return hostId;
		}
		catch (IOException e)
		{
			assumeTrue(false, "this machine has no Host ID: " + e.getMessage());
			return null;
		}
	}

	/** Asks for a licence, in text mode, with only the given licence file; returns what the check printed. */
	private static String refusal(final Path home, final String licence, final boolean debug) throws IOException
	{
		// The temporary directory is also made user.home below, so the lookup's home holds nothing
		// but this file.
		final Path file = Files.writeString(home.resolve("license-under-test.txt"), licence);
		// A null saved value means the property was unset, and restore clears it again.
		final String savedHome = System.getProperty("user.home");
		final String savedFile = System.getProperty(License.FILENAME_PROPERTY);
		final String savedTextMode = System.getProperty("TextMode");
		final String savedDebug = System.getProperty(License.DEBUG_PROPERTY);
		final PrintStream savedOut = System.out;
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		try
		{
			System.setProperty("user.home", home.toString());
			System.setProperty(License.FILENAME_PROPERTY, file.toString());
			System.setProperty("TextMode", "true");
			// restore serves as a setter here: with debug false the property is cleared, not set
			// to "false".
			restore(License.DEBUG_PROPERTY, debug ? "true" : null);
			// Autoflush over an in-memory buffer; whatever the check prints is returned as the
			// report.
			System.setOut(new PrintStream(out, true));
			// Any result other than null fails the test before the report is looked at.
			assertNull(License.getLicense("Jim", 9));
		}
		finally
		{
			// System.out is put back first, so output after a failed assertion reaches the console
			// again.
			System.setOut(savedOut);
			restore("user.home", savedHome);
			restore(License.FILENAME_PROPERTY, savedFile);
			restore("TextMode", savedTextMode);
			restore(License.DEBUG_PROPERTY, savedDebug);
		}
		return out.toString();
	}

	private static void restore(final String key, final String value)
	{
		// Null must clear the property, since System.setProperty throws on a null value.
		if (value == null)
			System.clearProperty(key);
		else
			System.setProperty(key, value);
	}
}
