package com.velsavia.apps.rawconvert;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velsavia.apps.CommandLineParsing;
import com.velsavia.dicom.Modality;
import com.velsavia.license.License;
import com.velsavia.platform.ExitStatus;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import sun.misc.Unsafe;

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
		final CommandLineParsing.Ended ended = CommandLineParsing.run(dir, RawConverter.class, "parseCommandLine",
			"-T", "-2", "-M", "4:3", "-Z", "0.5:0.5", "-o", dir.resolve("out").toString(), dir.resolve("data.raw").toString());
		assertEquals(ExitStatus.INVALID_ARGUMENT.getStatus(), ended.status(), ended.printed());
		assertTrue(ended.printed().contains("invalid slice thickness (-2.0)"), ended.printed());
	}

	/** The modality given with -mod is the one the conversion is set up with. */
	@Test
	void theModalityOptionIsTaken(@TempDir Path dir) throws Exception
	{
		final Field unsafe = Unsafe.class.getDeclaredField("theUnsafe");
		unsafe.setAccessible(true);
		final Object converter = ((Unsafe)unsafe.get(null)).allocateInstance(RawConverter.class);
		final Method parse = RawConverter.class.getDeclaredMethod("parseCommandLine", String[].class);
		parse.setAccessible(true);
		parse.invoke(converter, (Object)new String[]{"-mod", "CT", "-M", "4:3", "-Z", "0.5:0.5",
			"-o", dir.resolve("out").toString(), dir.resolve("data.raw").toString()});
		final Field modality = RawConverter.class.getDeclaredField("modality");
		modality.setAccessible(true);
		assertEquals(Modality.COMPUTED_TOMOGRAPHY, modality.get(converter));
	}
}
