package com.velsavia.util;

import com.velsavia.image.MostLikePlane;

import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;

/**
 * Definitions of Commons Cli command line options that are used in more than one programme.
 *
 */
public abstract class CommonOptions
{
	/**
	 * The help option.
	 */
	public static final Option HELP;

	/**
	 * The output base name option.
	 */
	public static final Option BASENAME;

	/**
	 * The BrainFinder option.
	 */
	public static final Option BRAINFINDER;

	/**
	 * The different contrast images are contiguous in the input image option.
	 */
	public static final Option CONTIGUOUS;

	/**
	 * The 'exit on failure' option.
	 */
	public static final Option EXIT_ON_FAILURE;

	/**
	 * The image mask option.
	 */
	public static final Option MASK_IMAGE;
	
	/**
	 * The ROI mask option.
	 */
	public static final Option MASK_ROIS;

	/**
	 * The number of contrasts in the single input image option.
	 */
	public static final Option N_CONTRASTS;

	/**
	 * The (required) output image file name option.
	 */
	public static final Option OUTPUT_IMAGE_REQUIRED;

	/**
	 * The target image orientation option, for re-orientation.
	 */
	public static final Option ORIENT;

	/**
	 * The (can be over-ridden) image orientation option, for re-orientation.
	 */
	public static final Option OLD_ORIENT;

	/**
	 * The quiet (no-messages) option.
	 */
	public static final Option QUIET;

	/**
	 * The reverse order of slices option.
	 */
	public static final Option REVERSE_SLICES;

	/**
	 * The threshold option.
	 */
	public static final Option THRESHOLD;

	/**
	 * The time between images option.
	 */
	public static final Option DELTA_T;

	/**
	 * The verbose (report messages to System.out) option.
	 */
	public static final Option VERBOSE;

	/**
	 * The version information option.
	 */
	public static final Option VERSION;

	/**
	 * The maximum number of iterations option.
	 */
	public static final Option MAX_ITER;

	/**
	 * OptionBuilder keeps its settings in static state until create() builds the Option and resets
	 * it. Each block below must therefore end with its own create() before the next block's calls
	 * begin, and this initialiser must not run alongside other OptionBuilder use on another
	 * thread.
	 */
	static
	{
		// help:
		OptionBuilder.hasArg(false);
		OptionBuilder.withDescription("Displays this help message.");
		OptionBuilder.withLongOpt("help");
		HELP = OptionBuilder.create("?");

		// output base name:
		OptionBuilder.hasArg(true);
		OptionBuilder.withDescription("Sets the output base name.");
		// The empty String is passed only as a type object, marking the argument as String-typed;
		// its value is never used.
		OptionBuilder.withType("");
		OptionBuilder.withArgName("basename");
		OptionBuilder.withLongOpt("name");
		// Shares the short name "b" with BRAINFINDER, so the two cannot go in the same Options
		// without checkForDuplicateOptions throwing.
		BASENAME = OptionBuilder.create("b");

		// BrainFinder
		OptionBuilder.hasArg(false);
		OptionBuilder.withDescription("Turns on BrainFinder to isolate the brain before analysis.");
		OptionBuilder.withLongOpt("brain-finder");
		BRAINFINDER = OptionBuilder.create("b");

		// contiguous contrasts:
		OptionBuilder.hasArg(false);
		OptionBuilder.withDescription("Specifies that the different contrasts are contiguous in the input image(s).");
		OptionBuilder.withLongOpt("contiguous");
		CONTIGUOUS = OptionBuilder.create("c");

		// exit on failure:
		OptionBuilder.hasArg(false);
		OptionBuilder.withDescription("Specifies that the program should exit immediately on failure.");
		OptionBuilder.withLongOpt("exit-on-failure");
		EXIT_ON_FAILURE = OptionBuilder.create("E");

		// masking image:
		OptionBuilder.hasArg(true);
		OptionBuilder.withDescription("Mask the output images using the image mask <image>.");
		OptionBuilder.withLongOpt("mask");
		OptionBuilder.withArgName("image");
		MASK_IMAGE = OptionBuilder.create("m");
		
		// masking ROIs:
		OptionBuilder.hasArg(true);
		OptionBuilder.withDescription("Mask the output images using the ROI mask <roi-file>.");
		OptionBuilder.withLongOpt("roi-mask");
		OptionBuilder.withArgName("roi-file");
		MASK_ROIS = OptionBuilder.create("M");

		// number of contrasts:
		OptionBuilder.hasArg(true);
		OptionBuilder.withDescription("Sets the number of contrasts in the single input image.");
		OptionBuilder.withLongOpt("n-contrasts");
		OptionBuilder.withArgName("integer");
		N_CONTRASTS = OptionBuilder.create("n");

		// required output image name:
		OptionBuilder.hasArg(true);
		OptionBuilder.withLongOpt("output-image");
		OptionBuilder.withType("");
		OptionBuilder.withArgName("imageName");
		// The parser rejects a command line that lacks this option. Programmes where an output
		// image is optional should not add it.
		OptionBuilder.isRequired();
		OptionBuilder.withDescription("Specifies the (required) output image file name.");
		OUTPUT_IMAGE_REQUIRED = OptionBuilder.create("o");

		// image orientation (optionally set):
		OptionBuilder.hasArg(true);
		OptionBuilder.withDescription("Re-orients to the specified orientation. <orient> must be one of: " +
																	MostLikePlane.AXIAL.toString() + ", " +
																	MostLikePlane.CORONAL.toString() + ", or " +
																	MostLikePlane.SAGITTAL.toString() +
																	" (case is ignored).");
		OptionBuilder.withLongOpt("orient");
		OptionBuilder.withArgName("orient");
		// Shares the short name "o" with OUTPUT_IMAGE_REQUIRED, so a programme can use only one of
		// the two.
		ORIENT = OptionBuilder.create("o");

		// old image orientation (can be over-ridden):
		OptionBuilder.hasArg(true);
		OptionBuilder.withDescription("Specifies the current image orientation if it cannot be read from the image," +
																	" or over-ride the orientation set in the image." +
																	" <orient> must be one of: " +
																	MostLikePlane.AXIAL.toString() + ", " +
																	MostLikePlane.CORONAL.toString() + ", or " +
																	MostLikePlane.SAGITTAL.toString() +
																	" (case is ignored).");
		OptionBuilder.withLongOpt("old-orient");
		OptionBuilder.withArgName("orient");
		OLD_ORIENT = OptionBuilder.create("O");

		// quiet:
		OptionBuilder.hasArg(false);
		OptionBuilder.withDescription("Switches to quiet running (no messages).");
		OptionBuilder.withLongOpt("quiet");
		QUIET = OptionBuilder.create("q");

		// reversed slices needed when re-orienting:
		OptionBuilder.hasArg(false);
		OptionBuilder.withDescription(
			"Indicates that slices are in reversed order compared to normal radiological convention" +
			" (e.g., they are in head->foot order for axial scans). Used when reorienting images" +
			" and can only be used if the current orientation is set manually.");
		OptionBuilder.withLongOpt("reversed-slices");
		REVERSE_SLICES = OptionBuilder.create("r");

		// threshold:
		OptionBuilder.hasArg(true);
		OptionBuilder.withDescription("Sets a threshold: if pixels intensities at a given location are below <number>" +
																	" in all input images, then the output is set to zero in that pixel location.");
		OptionBuilder.withLongOpt("threshold");
		OptionBuilder.withArgName("number");
		// The Double instance marks the argument's type as floating point; 0.0 is not a default
		// threshold.
		OptionBuilder.withType(0.0);
		THRESHOLD = OptionBuilder.create("t");

		// time between images:
		OptionBuilder.hasArg(true);
		OptionBuilder.withDescription("Sets the time between images to <dt>. <dt> must be positive.");
		OptionBuilder.withLongOpt("delta-t");
		OptionBuilder.withArgName("dt");
		// No type is set, so the argument stays a plain String for the caller to parse.
		DELTA_T = OptionBuilder.create("T");

		// verbose:
		OptionBuilder.hasArg(false);
		OptionBuilder.withDescription("Turns on verbose reporting to System.out.");
		OptionBuilder.withLongOpt("verbose");
		VERBOSE = OptionBuilder.create("v");

		// version:
		OptionBuilder.hasArg(false);
		OptionBuilder.withDescription("Prints the software build version, and exits.");
		OptionBuilder.withLongOpt("version");
		// The short name has three characters, so it is given as "-ver", not as a combined
		// single-letter flag.
		VERSION = OptionBuilder.create("ver");


		// Maximum number of iterations
		OptionBuilder.hasArg(true);
		OptionBuilder.withDescription("Sets the maximum number of iterations of the minimisation before failing.");
		OptionBuilder.withLongOpt("max-iter");
		OptionBuilder.withArgName("integer");
		// The Integer instance marks the argument's type as integer; 0 is not a default iteration
		// count.
		OptionBuilder.withType(0);
		MAX_ITER = OptionBuilder.create("x");

	}

	/**
	 * Prints a consistently formatted usage message.  1 usage argument.
	 *
	 * @param commandName the command name.
	 * @param options     the command line options for this command.
	 * @param arg1        the command line argument.
	 */
	public static void printUsage(String commandName,
																Options options,
																String arg1)
	{
		String usage = commandName + " [options] " + arg1;
		HelpFormatter formatter = new HelpFormatter();
		// Wraps help at 80 columns, with no header or footer. For example, commandName "prog" and
		// arg1 "<image>" give the usage line "prog [options] <image>".
		formatter.printHelp(80, usage, null, options, null);
	}

	/**
	 * Checks for duplicate options in an Options object.
	 * <p>
	 * Piggy-backs on the toString method of Option.
	 *
	 * @param options an Options object to check.
	 * @throws InternalError if duplicate options are found.
	 */
	public static void checkForDuplicateOptions(Options options)
	{
		// Only short names from getOpt() are compared; toString() is used only to build the error
		// message. getOptions() keeps one option per short name, so an option replaced by a later
		// one with the same short name is taken from the long-name map, where it still stands.
		java.util.Collection optionList = new java.util.HashSet(options.getOptions());
		try
		{
			java.lang.reflect.Field longOpts = Options.class.getDeclaredField("longOpts");
			longOpts.setAccessible(true);
			optionList.addAll(((java.util.Map)longOpts.get(options)).values());
		}
		catch (ReflectiveOperationException e)
		{
			throw new InternalError(e);
		}
		Option[] optionArray = (Option[])optionList.toArray(new Option[0]);
		int nOptions = optionArray.length;
		for (int i = 0; i < nOptions; i++)
		{
			for (int j = i + 1; j < nOptions; j++)
			{
				// Pairwise check, O(n²) in the number of options; it throws on the first matching
				// pair found.
				if (optionArray[i].getOpt().equals(optionArray[j].getOpt()))
					throw new InternalError("duplicate options: " +
																	optionArray[i] +
																	" and " +
																	optionArray[j]);
			}
		}
	}
}
