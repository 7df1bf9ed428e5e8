package com.velsavia.apps;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import sun.misc.Unsafe;

/**
 * Runs a program's command-line parsing in a JVM of its own, since the program exits on a bad
 * argument: the program object is made without its constructor, which checks the licence, and the
 * parsing method that the constructor calls past that check is called with the arguments.
 */
public final class CommandLineParsing
{
	/** The exit status of the parsing JVM and what it printed. */
	public record Ended(int status, String printed)
	{
	}

	private CommandLineParsing()
	{
	}

	/** Parses the arguments with the program's private parsing method in a JVM of its own, working in a folder. */
	public static Ended run(final Path dir, final Class<?> program, final String parsingMethod, final String... args)
			throws Exception
	{
		final String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		final List<String> command = new ArrayList<>(List.of(java, "-Djava.awt.headless=true", "-Duser.home=" + dir,
			"-cp", System.getProperty("java.class.path"), CommandLineParsing.class.getName(), program.getName(),
			parsingMethod));
		command.addAll(List.of(args));
		final File output = dir.resolve("parsing-output.txt").toFile();
		final Process process = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(output).start();
		assertTrue(process.waitFor(120, TimeUnit.SECONDS));
		return new Ended(process.exitValue(), Files.readString(output.toPath()));
	}

	/** PROGRAM-CLASS PARSING-METHOD ARGUMENTS... */
	public static void main(final String[] args) throws Exception
	{
		final Class<?> program = Class.forName(args[0]);
		final Field unsafe = Unsafe.class.getDeclaredField("theUnsafe");
		unsafe.setAccessible(true);
		final Object instance = ((Unsafe)unsafe.get(null)).allocateInstance(program);
		final Method parse = program.getDeclaredMethod(args[1], String[].class);
		parse.setAccessible(true);
		parse.invoke(instance, (Object)Arrays.copyOfRange(args, 2, args.length));
	}
}
