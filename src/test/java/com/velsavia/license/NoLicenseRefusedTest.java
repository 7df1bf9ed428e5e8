/*
 * With user.home moved to an empty temporary directory and the licence file property naming a file
 * that does not exist, License.getLicense must return null in text mode. Afterwards the three
 * properties are restored, or cleared if they had been unset.
 */
package com.velsavia.license;

import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class NoLicenseRefusedTest
{
	@Test
	void aProgramGetsNoLicenseWithoutALicenseFile(@TempDir Path home)
	{
		final String savedHome = System.getProperty("user.home");
		final String savedFile = System.getProperty(License.FILENAME_PROPERTY);
		final String savedTextMode = System.getProperty("TextMode");
		try
		{
			// No licence file anywhere it is looked for, and text mode, so that no dialog is shown.
			System.setProperty("user.home", home.toString());
			System.setProperty(License.FILENAME_PROPERTY, new File(home.toFile(), "missing-license.txt").getPath());
			System.setProperty("TextMode", "true");
			assertNull(License.getLicense("Jim", 9));
		}
		finally
		{
			restore("user.home", savedHome);
			restore(License.FILENAME_PROPERTY, savedFile);
			restore("TextMode", savedTextMode);
		}
	}

	/**
	 * A null saved value means the property was absent, so it is cleared instead of set.
	 */
	private static void restore(final String key, final String value)
	{
		if (value == null)
			System.clearProperty(key);
		else
			System.setProperty(key, value);
	}
}
