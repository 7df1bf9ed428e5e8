package com.velsavia.apps.organise;

import com.velsavia.image.ImageUtils;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.ReadableImage;
import com.velsavia.license.License;
import com.velsavia.platform.ExitStatus;
import com.velsavia.platform.Platform;
import com.velsavia.util.Build;
import com.velsavia.util.CancelledException;
import com.velsavia.util.CommonOptions;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.Util;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.OptionGroup;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.UnrecognizedOptionException;

/**
 * SliceExtractor: a main class to extract slices from a ReadableImage.
 */
public class SliceExtractor
{
	/**
	 * The name of the program.
	 */
	public static final String programName = "SliceExtractor";

	/**
	 * Main: extracts slices from an image.
	 *
	 * @param argv command-line parameters.
	 */
	public static void main(String argv[])
	{
		// All work, including System.exit, happens inside the constructor, so the new instance is
		// never used.
		new SliceExtractor(argv);
	} // main()


	private SliceExtractor(String[] argv)
	{
		// Set the file creation permissions
		Platform.initialise();

		// work out what licence we are running under:
		License license = License.getLicense(productName, Build.getMajorVersion());
		// Without a licence the program exits before registering itself or parsing any arguments.
		if (license == null)
		{ // exit invalid licence
			System.exit(ExitStatus.NO_LICENSE.getStatus());
		}
		Platform.registerProgram(programName, license);

		// Check for duplicate option definitions
		CommonOptions.checkForDuplicateOptions(SliceExtractor.options);

		// choose between command-line mode and GUI mode:
		if (Platform.isCommandLine())
		{
			// start in command-line mode
			this.parseArgs(argv);   // does not return if invalid args

			// extract slices...
			try
			{
				// instantiate our worker class:
				SliceExtractorWorker worker = new SliceExtractorWorker(this.oddOnly,
						this.evenOnly,
						SliceExtractor.this.firstSlice,
						SliceExtractor.this.lastSlice,
						SliceExtractor.this.sliceStep,
						this.sliceList,
						SliceExtractor.this.excludeSlices,
						inputImage,
						outputFileName,
						this.quiet);

				// run the worker:
				worker.execute();

				try
				{
					// get() blocks until the worker finishes and returns its status. errorMessage
					// is read only after that, once the worker has set it.
					ExitStatus status = worker.get();   // get the exit status from the worker
					if (worker.errorMessage != null)
					{
						System.err.println(programName + ": ERROR: " + worker.errorMessage + ".");
					}
					// The exit status comes from the worker, not from this class. If the worker
					// failed, its message has already been printed.
					System.exit(status.getStatus());

				}
				catch (InterruptedException | CancellationException e)
				{
					// An interrupted wait and a cancelled worker both count as cancellation by the
					// user.
					System.exit(ExitStatus.CANCELLED_BY_USER.getStatus());
				}
				catch (ExecutionException e)
				{ // get exception
					// ExecutionException wraps an exception thrown inside the worker. Its stack
					// trace is printed and the program exits as an internal error.
					System.err.println(programName + ": ERROR: " + e.getMessage() + ".");
					e.printStackTrace();
					System.exit(ExitStatus.INTERNAL_ERROR.getStatus());
				}
			}
			catch (InvalidArgumentException e)
			{
				// Exceptions raised while building or running the worker each map to their own
				// exit status.
				System.err.println(programName + ": ERROR: " + e.getMessage() + ".");
				System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
			}
			catch (CancelledException e)
			{
				System.err.println(programName + ": cancelled.");
				System.exit(ExitStatus.CANCELLED_BY_USER.getStatus());
			}
		}

		else
		{
			// go into GUI mode.
			File startupDirectory = Util.getPreferredStartupDirectory();

			// user.dir is changed only when the preferred directory exists and is a directory.
			// Otherwise the launch directory stays in effect.
			if (startupDirectory != null && startupDirectory.exists() && startupDirectory.isDirectory())
				System.setProperty("user.dir", startupDirectory.getPath());

			SliceExtractorFrame sliceExtractorFrame = new SliceExtractorFrame();
			sliceExtractorFrame.setVisible(true);

			// The constructor does not return while the frame is open. It polls quitMe every 100
			// ms and then falls through to a normal exit.
			while (!sliceExtractorFrame.quitMe)
			{
				try
				{
					Thread.sleep(100);
				}
				catch (InterruptedException ex)
				{
					System.err.println(programName + ": ERROR: interrupted - exiting.");
				}
			}
		}

		// Only the GUI path reaches this point, because every command-line path has already called
		// System.exit.
		System.exit(ExitStatus.NORMAL.getStatus());

	} // constructor


	/**
	 * The product name.
	 */
	private static final String productName = "JimTools";

	/**
	 * Whether to extract only the odd-numbered slices.
	 */
	private boolean oddOnly = false;

	/**
	 * Whether to extract only the even-numbered slices.
	 */
	private boolean evenOnly = false;

	/**
	 * Option: odd slices only.
	 */
	private final static Option oddOption;

	/**
	 * Option: even slices only.
	 */
	private final static Option evenOption;

	/**
	 * The first slice to be extracted.
	 */
	private Integer firstSlice = null;

	/**
	 * Option: the first slice to be extracted.
	 */
	private final static Option firstOption;

	/**
	 * The last slice to be extracted.
	 */
	private Integer lastSlice = null;

	/**
	 * Option: the last slice to be extracted.
	 */
	private final static Option lastOption;

	/**
	 * The step between slices to be extracted.
	 */
	private Integer sliceStep = null;

	/**
	 * Option: the step between slices to be extracted.
	 */
	private final static Option stepOption;

	/**
	 * The list of slices to be extracted.
	 */
	private String sliceList = null;

	/**
	 * Option: the slice list to be extracted.
	 */
	private final static Option numberOption;

	/**
	 * Whether the slice list gives the slices NOT to be extracted.
	 */
	private boolean excludeSlices = false;

	/**
	 * Option: the slice list NOT to be extracted.
	 */
	private final static Option excludeNumberOption;

	/**
	 * Whether command is being run quietly (no progress/informational messages).
	 */
	private boolean quiet = false;

	/**
	 * Our command line options.
	 */
	private final static Options options;

	/**
	 * An option group.
	 */
	static private final OptionGroup optionGroup;

	/**
	 * The input image file.
	 */
	ReadableImage inputImage = null;

	/**
	 * The specified output file name.
	 */
	String outputFileName = null;


	/**
	 * OptionBuilder keeps its settings in static state, and each create() consumes them and resets
	 * the builder. The calls for one option must therefore stay together and end with its
	 * create(). This block runs when the class loads, so the options exist before main()
	 * constructs the object.
	 */
	static
	{
		OptionBuilder.hasArg(false);
		OptionBuilder.withDescription("Extracts the odd-numbered slices.");
		OptionBuilder.withLongOpt("odd");
		oddOption = OptionBuilder.create("o");

		OptionBuilder.hasArg(false);
		OptionBuilder.withDescription("Extracts the even-numbered slices.");
		OptionBuilder.withLongOpt("even");
		evenOption = OptionBuilder.create("e");

		OptionBuilder.hasArg(true);
		OptionBuilder.withDescription(
				"Specifies the first slice to be extracted (default: 1).");
		OptionBuilder.withLongOpt("first");
		OptionBuilder.withArgName("integer");
		OptionBuilder.withType(1);
		firstOption = OptionBuilder.create("f");

		OptionBuilder.hasArg(true);
		OptionBuilder.withDescription(
				"Specifies the last slice to be extracted (default: #slices).");
		OptionBuilder.withLongOpt("last");
		OptionBuilder.withArgName("integer");
		OptionBuilder.withType(0);
		lastOption = OptionBuilder.create("l");

		OptionBuilder.hasArg(true);
		OptionBuilder.withDescription("Specifies the step between slices (default: 1).");
		OptionBuilder.withLongOpt("step");
		OptionBuilder.withArgName("integer");
		OptionBuilder.withType(1);
		stepOption = OptionBuilder.create("s");

		OptionBuilder.hasArg(true);
		OptionBuilder.withDescription("Specifies a list <int-list> of slices to extract (comma-separated" +
				", and with ranges denoted by a hyphen). Examples: 3,7,9-12,15 or 6-11,1-5,10");
		OptionBuilder.withLongOpt("number");
		OptionBuilder.withArgName("int-list");
		numberOption = OptionBuilder.create("n");

		OptionBuilder.hasArg(true);
		OptionBuilder.withDescription("Specifies a list <int-list> of slices NOT to extract (comma-separated" +
				", and with ranges denoted by a hyphen, as above).");
		OptionBuilder.withLongOpt("Number");
		OptionBuilder.withArgName("int-list");
		excludeNumberOption = OptionBuilder.create("N");

		options = new Options();
		optionGroup = new OptionGroup();

		options.addOption(CommonOptions.HELP);
		options.addOption(CommonOptions.VERSION);
		options.addOption(CommonOptions.QUIET);
		options.addOption(SliceExtractor.oddOption);
		options.addOption(SliceExtractor.evenOption);
		options.addOption(SliceExtractor.firstOption);
		options.addOption(SliceExtractor.lastOption);
		options.addOption(SliceExtractor.stepOption);
		options.addOption(SliceExtractor.numberOption);
		options.addOption(SliceExtractor.excludeNumberOption);

	} // static initializer


	/**
	 * Parses the command line arguments.
	 *
	 * @param argv the parameters with which SliceExtractor was invoked.
	 */
	private void parseArgs(String[] argv)
	{
		CommandLineParser parser = new GnuParser();
		try
		{
			CommandLine line = parser.parse(SliceExtractor.options, argv);
			if (line.hasOption(CommonOptions.HELP.getOpt()))
			{  // help
				CommonOptions.printUsage(programName, SliceExtractor.options, "inputImage outputImage");
				// Help and version exit before the positional arguments are checked, so they work
				// without naming any image files.
				System.exit(ExitStatus.HELP_REQUESTED.getStatus());
			}
			if (line.hasOption(CommonOptions.VERSION.getOpt()))
			{ // version
				Build.printVersion();
				System.exit(ExitStatus.NORMAL.getStatus());
			}
			if (line.hasOption(CommonOptions.QUIET.getOpt()))
			{  // quiet mode
				this.quiet = true;
			}
			if (line.hasOption(SliceExtractor.oddOption.getOpt()))
			{
				this.oddOnly = true;
			}
			if (line.hasOption(SliceExtractor.evenOption.getOpt()))
			{
				this.evenOnly = true;
			}
			if (line.hasOption(SliceExtractor.firstOption.getOpt()))
			{
				try
				{
					// The field stays null when the option is absent, which the worker receives as
					// "not specified". Text that is not an integer raises NumberFormatException
					// and ends the program with INVALID_ARGUMENT.
					this.firstSlice = Integer.valueOf(line.getOptionValue(SliceExtractor.firstOption.getOpt()));
				}
				catch (NumberFormatException e)
				{
					System.err.println(programName + ": ERROR: bad first slice value (must be an integer).");
					System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
				}
			}
			if (line.hasOption(SliceExtractor.lastOption.getOpt()))
			{
				try
				{
					this.lastSlice = Integer.valueOf(line.getOptionValue(SliceExtractor.lastOption.getOpt()));
				}
				catch (NumberFormatException e)
				{
					System.err.println(programName + ": ERROR: bad last slice value (must be an integer).");
					System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
				}
			}
			if (line.hasOption(SliceExtractor.stepOption.getOpt()))
			{
				try
				{
					this.sliceStep = Integer.valueOf(line.getOptionValue(SliceExtractor.stepOption.getOpt()));
				}
				catch (NumberFormatException e)
				{
					System.err.println(programName + ": ERROR: bad slice step value (must be an integer).");
					System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
				}
			}
			if (line.hasOption(SliceExtractor.numberOption.getOpt()))
			{
				this.sliceList = line.getOptionValue(SliceExtractor.numberOption.getOpt());
				// A list given with -n names the slices to keep.
				this.excludeSlices = false;
			}
			if (line.hasOption(SliceExtractor.excludeNumberOption.getOpt()))
			{
				// sliceList starts null and only the -n branch above sets it, so a non-null value
				// here means -n was also given. This check must stay after the -n branch.
				if (this.sliceList != null)
				{
					System.err.println(programName + ": ERROR: you may not specify both options -" +
							SliceExtractor.numberOption.getOpt() + " and -" +
							SliceExtractor.excludeNumberOption.getOpt() + ".");
					System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
				}
				this.sliceList = line.getOptionValue(SliceExtractor.excludeNumberOption.getOpt());
				// A list given with -N names the slices to leave out.
				this.excludeSlices = true;
			}

			// now check the arguments are valid.
			String[] args = line.getArgs();
			// Exactly two positional arguments are needed, input then output. Too few and too many
			// give different exit statuses.
			if (args == null ||
					args.length < 2)
			{
				System.err.println(programName + ": ERROR: specify two non-optional arguments.");
				CommonOptions.printUsage(programName, SliceExtractor.options, "inputImage outputImage");
				System.exit(ExitStatus.NOT_ENOUGH_ARGUMENTS.getStatus());
			}
			if (args.length > 2)
			{
				System.err.println(programName + ": ERROR: specify two non-optional arguments.");
				CommonOptions.printUsage(programName, SliceExtractor.options, "inputImage outputImage");
				System.exit(ExitStatus.TOO_MANY_ARGUMENTS.getStatus());
			}

			try
			{
				// The input image is opened during parsing, so an unreadable input exits with
				// IMAGE_OPEN_ERROR before any worker is created.
				this.inputImage = ImageUtils.getReadableImage(args[0]);
			}
			catch (InvalidImageException e)
			{
				System.err.println(programName + ": ERROR: problem opening input file: " + e.getMessage() + ".");
				System.exit(ExitStatus.IMAGE_OPEN_ERROR.getStatus());
			}
			this.outputFileName = args[1];

		}
		catch (UnrecognizedOptionException e)
		{
			// UnrecognizedOptionException is a subclass of ParseException, so its catch has to
			// come first to get its own handling.
			System.err.println(e.getMessage());
			CommonOptions.printUsage(programName, SliceExtractor.options, "inputImage outputImage");
			System.exit(ExitStatus.UNRECOGNIZED_ARGUMENT.getStatus());
		}
		catch (ParseException e)
		{
			System.err.println(e.getMessage());
			CommonOptions.printUsage(programName, SliceExtractor.options, "inputImage outputImage");
			System.exit(ExitStatus.UNRECOGNIZED_ARGUMENT.getStatus());
		}
	} // parseArgs()

} // class SliceExtractor
