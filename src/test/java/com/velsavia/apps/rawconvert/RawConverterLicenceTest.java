package com.velsavia.apps.rawconvert;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velsavia.license.License;
import com.velsavia.platform.ExitStatus;

import java.io.File;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RawConverterLicenceTest
{
	/**
	 * Started as its users start it, with no licence file anywhere it looks, the program exits with
	 * its NO_LICENSE status before it parses its command line.
	 */
	@Test
	void withoutALicenceTheProgramExitsWithNoLicense(@TempDir Path home) throws Exception
	{
		final String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		final Process process = new ProcessBuilder(java,
			"-Djava.awt.headless=true",
			"-Duser.home=" + home,
			"-D" + License.FILENAME_PROPERTY + "=" + home.resolve("missing-license.txt"),
			"-cp", System.getProperty("java.class.path"),
			RawConverter.class.getName(), "-h")
			.redirectErrorStream(true)
			.redirectOutput(home.resolve("out.txt").toFile())
			.start();
		assertTrue(process.waitFor(120, TimeUnit.SECONDS));
		assertEquals(ExitStatus.NO_LICENSE.getStatus(), process.exitValue());
	}
}
