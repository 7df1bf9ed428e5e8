package com.velsavia.apps.rawconvert;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velsavia.license.License;
import com.velsavia.platform.ExitStatus;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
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

	/**
	 * A negative slice thickness (-T -2) is refused with a message and the INVALID_ARGUMENT status,
	 * by the command-line parsing that the program runs past its licence check.
	 */
	@Test
	void aNegativeSliceThicknessExitsWithInvalidArgument(@TempDir Path dir) throws Exception
	{
		final String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		final Process process = new ProcessBuilder(java, "-Djava.awt.headless=true", "-Duser.home=" + dir,
			"-cp", System.getProperty("java.class.path"), ParseCommandLine.class.getName(),
			"-T", "-2", "-M", "4:3", "-Z", "0.5:0.5", "-o", dir.resolve("out").toString(), dir.resolve("data.raw").toString())
			.redirectErrorStream(true)
			.redirectOutput(dir.resolve("out.txt").toFile())
			.start();
		assertTrue(process.waitFor(120, TimeUnit.SECONDS));
		final String printed = Files.readString(dir.resolve("out.txt"));
		assertEquals(ExitStatus.INVALID_ARGUMENT.getStatus(), process.exitValue(), printed);
		assertTrue(printed.contains("invalid slice thickness (-2.0)"), printed);
	}

	/** Creates the program without its constructor (and so without its licence check) and parses its arguments. */
	public static final class ParseCommandLine
	{
		public static void main(final String[] args) throws Exception
		{
			final Object converter = sun.reflect.ReflectionFactory.getReflectionFactory()
				.newConstructorForSerialization(RawConverter.class, Object.class.getDeclaredConstructor()).newInstance();
			final Method parse = RawConverter.class.getDeclaredMethod("parseCommandLine", String[].class);
			parse.setAccessible(true);
			parse.invoke(converter, (Object)args);
		}
	}
}
