/*
 * Reads a command line into static fields shared by the organise tools: the Options set is filled
 * once at class load, and parseCommandLine then sets verbose, showProgress, outputFileName and
 * inputImages from what it finds. programName should be set before parsing, since every usage and
 * error message prints it. Help, version and every error end the JVM through System.exit, so a
 * normal return means the input images were opened.
 */
package com.velsavia.apps.organise;

import com.velsavia.image.ImageUtils;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.ReadableImage;
import com.velsavia.platform.ExitStatus;
import com.velsavia.platform.Platform;
import com.velsavia.util.Build;
import com.velsavia.util.CommonOptions;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.UnrecognizedOptionException;

/**
 * Base class for command-line parsing.
 */
abstract class OrganiseCommandLine {
	/**
	 * CLI options.
	 */
	protected static final Options options = new Options();

	static {
		// These options go into one static Options object shared by every subclass, and GnuParser
		// only accepts options registered in it.
		options.addOption(CommonOptions.HELP);
		options.addOption(CommonOptions.VERSION);
		options.addOption(CommonOptions.VERBOSE);
		options.addOption(CommonOptions.OUTPUT_IMAGE_REQUIRED);
		options.addOption(CommonOptions.VERBOSE);
	}

	/**
	 * The name to use for this program, displayed when help is requested.
	 */
	static String programName = "";

	/**
	 * Whether the command line may be processed on this platform.
	 */
	static boolean platformOk = Platform.isCommandLine();

	/**
	 * Set when the Interleaver's keep-Z-size option is given.
	 */
	protected static boolean showProgress = false;

	/**
	 * Whether to give verbose output.
	 */
	protected static boolean verbose = false;

	/**
	 * Input Image array.
	 */
	static ReadableImage[] inputImages = null;

	/**
	 * Output filename.
	 */
	static String outputFileName = null;

	/**
	 * Parse the command line.
	 *
	 * @param args the command-line arguments, as supplied to the main() method.
	 */
	static void parseCommandLine(final String[] args) {
		// When platformOk is false the method does nothing, leaving inputImages and outputFileName
		// null.
		if (platformOk) {
			final CommandLineParser parser = new GnuParser();
			final CommandLine line;
			try {
				line = parser.parse(options, args);

				// Help and version are checked before the file arguments, so either one succeeds
				// even when no image is named.
				if (line.hasOption(CommonOptions.HELP.getOpt())) {
					CommonOptions.printUsage(programName, options, "image1 [image2] [image3] ...");
					System.exit(ExitStatus.HELP_REQUESTED.getStatus());
				}
				if (line.hasOption(CommonOptions.VERSION.getOpt())) {
					Build.printVersion();
					System.exit(ExitStatus.NORMAL.getStatus());
				}

				if (line.hasOption(CommonOptions.VERBOSE.getOpt()))
					OrganiseCommandLine.verbose = true;
				if (line.hasOption(Interleaver.keepZSizeOption.getOpt()))
					OrganiseCommandLine.showProgress = true;

				if (line.hasOption(CommonOptions.OUTPUT_IMAGE_REQUIRED.getOpt()))
					OrganiseCommandLine.outputFileName = line.getOptionValue(CommonOptions.OUTPUT_IMAGE_REQUIRED.getOpt());


				// getArgs holds the arguments left over after option parsing. For example, two
				// image paths after the options give nInputFiles = 2 and an inputImages array with
				// two slots.
				final String[] fileArgs = line.getArgs();
				if (fileArgs == null || fileArgs.length < 1) {
					System.err.println(programName + ": ERROR: specify at least 1 input file.");
					System.exit(ExitStatus.NOT_ENOUGH_ARGUMENTS.getStatus());
				}
				int nInputFiles = fileArgs.length;
				OrganiseCommandLine.inputImages = new ReadableImage[nInputFiles];
				for (int i = 0; i < nInputFiles; i++) {
					try {
						// Files open in argument order, and the first failure exits with
						// INVALID_ARGUMENT before any later file is tried. The message numbers
						// files from 1.
						OrganiseCommandLine.inputImages[i] = ImageUtils.getReadableImage(fileArgs[i]);
					}
					catch (InvalidImageException e) {
						System.err.println(programName + ": ERROR opening input file " + (i + 1) + ": " + e.getMessage());
						System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
					}
				}
			}
			catch (UnrecognizedOptionException e) {
				// This catch must come before the ParseException handler because
				// UnrecognizedOptionException is a subclass of it. Both print the usage text and
				// exit with UNRECOGNIZED_ARGUMENT.
				System.err.println(e.getMessage());
				CommonOptions.printUsage(programName, options, "image1 [image2] [image3] ...");
				System.exit(ExitStatus.UNRECOGNIZED_ARGUMENT.getStatus());
			}
			catch (ParseException e) {
				System.err.println(e.getMessage());
				CommonOptions.printUsage(programName, options, "image1 [image2] [image3] ...");
				System.exit(ExitStatus.UNRECOGNIZED_ARGUMENT.getStatus());
			}
		}
	} // parseCommandLine() method

}
