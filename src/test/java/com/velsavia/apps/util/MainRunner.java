package com.velsavia.apps.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velsavia.image.PixelDataType;
import com.velsavia.multisliceimage.Analyze.ANZPixFormat;
import com.velsavia.multisliceimage.Analyze.NIFTIImage;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Runs a utility program's main in its own JVM, as its users run it (these programs need no
 * licence), and writes the small images that the tests give them.
 */
final class MainRunner
{
	private MainRunner()
	{
	}

	/** Runs the main of a program and returns what it printed; its exit status must be the one expected. */
	static String run(final Path dir, final Class<?> program, final int expectedStatus, final String... args) throws Exception
	{
		final String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		final List<String> command = new ArrayList<>(List.of(java, "-Djava.awt.headless=true", "-Duser.home=" + dir,
															 "-cp", System.getProperty("java.class.path"), program.getName()));
		command.addAll(List.of(args));
		final File output = dir.resolve("output.txt").toFile();
		final Process process = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(output).start();
		assertTrue(process.waitFor(60, TimeUnit.SECONDS));
		final String printed = Files.readString(output.toPath());
		assertEquals(expectedStatus, process.exitValue(), printed);
		return printed;
	}

	/** Writes a NIfTI image of short pixels with 1 x 1 x 2 mm voxels and returns its file name. */
	static String writeImage(final Path dir, final String name, final int nCols, final int nRows, final int nSlices,
							 final short[] pixels) throws Exception
	{
		final NIFTIImage image = new NIFTIImage((short)nCols, (short)nRows, (short)nSlices, (short)1,
												ANZPixFormat.getInstance(PixelDataType.SHORT));
		image.putPix(pixels, true);
		image.setPixelSpacing(new Float[] {1.0f, 1.0f, 2.0f});
		final String fileName = dir.resolve(name + ".nii").toString();
		image.write(fileName);
		image.close();
		return fileName;
	}
}
