/*
 * Entry point for particle analysis, run either from the command line or through a window. The
 * static initialisers build one shared Options table and its mutually exclusive groups before any
 * instance exists. On the command line, the constructor calls parseArguments, which copies options
 * and three positional arguments into instance fields. It then packs those fields into a
 * ParticleSettings, hands that to a ParticleWorker, waits for the worker and exits with its
 * status. In GUI mode it shows a ParticleAnalysisFrame and polls its closed flag until the window
 * is shut.
 */
package com.velsavia.apps.particle;

import com.velsavia.filter.MorphologicalOperator;
import com.velsavia.filter.SpatialFilter;
import com.velsavia.image.ComplexMode;
import com.velsavia.image.ImageUtils;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.ReadableImage;
import com.velsavia.license.License;
import com.velsavia.platform.ExitStatus;
import com.velsavia.platform.Platform;
import com.velsavia.util.Build;
import com.velsavia.util.CommonOptions;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.Util;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.OptionGroup;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.UnrecognizedOptionException;

/**
 * The JimTools particle analysis application.
 */
public class Particle
{
	/**
	 * The name of this program.
	 */
	public static final String appName = "Particle";

	/**
	 * The command line options for this program.
	 */
	private static final Options options;

	// private options
	private static final Option twoDOption = OptionBuilder.hasArg(false)
		.withDescription("Connects pixels in 2 dimensions rather than 3.")
		.withLongOpt("two-d")
		.create("2");

	// general-use options
	public static final Option fillHolesOption = OptionBuilder.hasArg(false)
		.withDescription("Fills hole in particles.")
		.withLongOpt("fill-holes")
		.create("f");
	/**
	 * A flag with no argument; parseArguments turns it into deleteIfEdgeContact.
	 */
	private static final Option edgeContactDeleteOption = OptionBuilder.hasArg(false)
		.withDescription("Deletes particles that contact the edge of the field-of-view.")
		.withLongOpt("edge-contact-delete")
		.create("e");
	/**
	 * The argument is read as text and converted with Integer.parseInt in parseArguments, so the
	 * type given here is not what validates it.
	 */
	private static final Option minPixelsOption = OptionBuilder.hasArg(true)
		.withDescription("Selects only particles that have at least <num> pixels in them.")
		.withLongOpt("min-pixels")
		.withArgName("num")
		.withType(0)
		.create("n");
	/**
	 * Sets the same pixelCount field as the minimum option; minMaxGroup stops both from being
	 * given together.
	 */
	private static final Option maxPixelsOption = OptionBuilder.hasArg(true)
		.withDescription("Selects only particles that have at most <num> pixels in them.")
		.withLongOpt("max-pixels")
		.withArgName("num")
		.withType(0)
		.create("x");
	/**
	 * Shares the particleCount field with the smallest option; largestSmallestGroup keeps them
	 * exclusive.
	 */
	private static final Option largestOption = OptionBuilder.hasArg(true)
		.withDescription("Selects only the largest <num> particles.")
		.withLongOpt("largest")
		.withArgName("num")
		.withType(0)
		.create("l");
	private static final Option smallestOption = OptionBuilder.hasArg(true)
		.withDescription("Selects only the smallest <num> particles.")
		.withLongOpt("smallest")
		.withArgName("num")
		.withType(0)
		.create("s");
	/**
	 * Has no description at declaration; the first static block fills it in with the letters of
	 * the morphological operator options.
	 */
	private static final Option morphologicalOption = OptionBuilder.hasArg(false)
		.withLongOpt("morphological")
		.create("M");

	// complex mode options
	public static final Option realOption = OptionBuilder.hasArg(false)
		.withDescription("Sets the intensity selection mode for complex images to \"Real\".")
		.withLongOpt("real")
		.create("r");
	/**
	 * Each complex-mode option only selects an enum value in parseArguments; modeGroup allows at
	 * most one of them.
	 */
	public static final Option imaginaryOption = OptionBuilder.hasArg(false)
		.withDescription("Sets the intensity selection mode for complex images to \"Imaginary\".")
		.withLongOpt("imaginary")
		.create("i");
	public static final Option magnitudeOption = OptionBuilder.hasArg(false)
		.withDescription("Sets the intensity selection mode for complex images to \"Magnitude\".")
		.withLongOpt("magnitude")
		.create("m");
	public static final Option phaseOption = OptionBuilder.hasArg(false)
		.withDescription("Sets the intensity selection mode for complex images to \"Phase\".")
		.withLongOpt("phase")
		.create("p");

	/**
	 * The filename is wrapped in a File in parseArguments and passed to the worker as roiFile.
	 */
	public static final Option outputRoisOption = OptionBuilder.hasArg(true)
		.withDescription("Outputs outlines of the particles to the ROI file <filename>.")
		.withLongOpt("output-rois")
		.withArgName("filename")
		.withType("")
		.create("o");

	/**
	 * Static initialisers run in textual order, so options is assigned here before the later
	 * blocks add their groups to it.
	 */
	static
	{
		// setup the command line options
		options = new Options();

		// add the options from the filters to the command-line options
		final StringBuilder s = new StringBuilder("Performs a morphological operation on the resulting particles. " +
			"The morphological operation performed is set by options");
		// The morphological operator's own options are merged into this table so that the parser
		// accepts them on the same command line. Each short name is appended to the -M
		// description; for short names a and b the text ends "set by options -a -b.".
		for (Option option : (Collection<Option>) MorphologicalOperator.OPTIONS.getOptions())
		{
			options.addOption(option);
			s.append(" -" + option.getOpt());
		}
		s.append(".");

		options.addOption(CommonOptions.HELP);
		options.addOption(CommonOptions.VERSION);
		options.addOption(CommonOptions.VERBOSE);
		options.addOption(Particle.twoDOption);
		options.addOption(Particle.fillHolesOption);
		options.addOption(Particle.edgeContactDeleteOption);
		options.addOption(Particle.minPixelsOption);
		options.addOption(Particle.maxPixelsOption);
		options.addOption(Particle.largestOption);
		options.addOption(Particle.smallestOption);
		// The description is built by the loop above, so it lists every operator option that was
		// added to the table.
		Particle.morphologicalOption.setDescription(s.toString());
		options.addOption(Particle.morphologicalOption);
		options.addOption(Particle.realOption);
		options.addOption(Particle.imaginaryOption);
		options.addOption(Particle.magnitudeOption);
		options.addOption(Particle.phaseOption);
		options.addOption(Particle.outputRoisOption);
	}

	/**
	 * In commons-cli an OptionGroup rejects a command line that uses more than one of its options.
	 * The parser raises a ParseException, which the catch at the end of parseArguments turns into
	 * a usage message.
	 */
	private static final OptionGroup minMaxGroup = new OptionGroup();

	static
	{
		// an option group for minimum and maximum pixels
		minMaxGroup.addOption(Particle.minPixelsOption);
		minMaxGroup.addOption(Particle.maxPixelsOption);
		options.addOptionGroup(minMaxGroup);
	}

	private static final OptionGroup largestSmallestGroup = new OptionGroup();

	static
	{
		// an option group for whether to select largest or smallest
		largestSmallestGroup.addOption(Particle.largestOption);
		largestSmallestGroup.addOption(Particle.smallestOption);
		options.addOptionGroup(largestSmallestGroup);
	}

	/**
	 * Because only one mode option can appear, the sequential checks in parseArguments never
	 * overwrite one mode with another.
	 */
	private static final OptionGroup modeGroup = new OptionGroup();

	static
	{
		// an option group for the complex mode
		modeGroup.addOption(Particle.realOption);
		modeGroup.addOption(Particle.imaginaryOption);
		modeGroup.addOption(Particle.magnitudeOption);
		modeGroup.addOption(Particle.phaseOption);
		options.addOptionGroup(modeGroup);
	}

	/**
	 * Main method for the Particle app.
	 *
	 * @param argv command line arguments.
	 */
	public static void main(String[] argv)
	{
		// The constructor does all the work and ends in System.exit, so control does not come back
		// here.
		new Particle(argv);
	} // main method

	/**
	 * These fields hold the defaults used when an option is absent; parseArguments overwrites them
	 * and the constructor passes them on.
	 */
	private IntensityExpression expression = null;
	private ComplexMode complexMode = ComplexMode.DEFAULT_COMPLEX_MODE;
	private boolean connect3D = true;
	private boolean fillHoles = false;
	private boolean deleteIfEdgeContact = false;
	private boolean selectBiggest = false;
	private boolean selectSmallest = false;
	private boolean selectBiggerThan = false;
	private boolean selectSmallerThan = false;
	/**
	 * Holds the threshold for whichever of min-pixels or max-pixels was given; which one applies
	 * is read from selectBiggerThan or selectSmallerThan.
	 */
	private int pixelCount = 0;
	private int particleCount = 0; // number of particles to select for biggest or smallest selection
	private final List<SpatialFilter> morphologicalOperators = new LinkedList<SpatialFilter>();
	private boolean verbose = false;
	private ReadableImage image = null;
	private String outputPath = null;
	/**
	 * Stays null unless the output-rois option was given.
	 */
	private File roiFile = null;

	/**
	 * Constructor - does everything.
	 *
	 * @param argv command line arguments.
	 */
	private Particle(final String[] argv)
	{
		// initialize platform specifics
		Platform.initialise();

		// get the license
		final License l = License.getLicense("JimTools", Build.getMajorVersion());
		// Exits before the program is registered, so nothing after this runs without a license.
		if (l == null) // check we got a license
			System.exit(ExitStatus.NO_LICENSE.getStatus());

		Platform.registerProgram(Particle.appName, l);

		// Checks the merged table, including the options copied in from the morphological
		// operator.
		CommonOptions.checkForDuplicateOptions(Particle.options);

		// run from the command line
		if (Platform.isCommandLine())
		{
			// check for arguments
			this.parseArguments(argv);

			// set up the particle analysis settings
			ParticleSettings settings = null;
			// If construction fails the catch exits, so settings is never used while still null.
			try
			{
				// The image is already open here, because parseArguments exits when it cannot open
				// it.
				settings = new ParticleSettings(this.image,
					this.expression,
					this.complexMode,
					this.connect3D,
					this.fillHoles,
					this.deleteIfEdgeContact,
					this.selectBiggest,
					this.selectSmallest,
					this.selectBiggerThan,
					this.selectSmallerThan,
					this.pixelCount,
					this.particleCount,
					this.morphologicalOperators);
			}
			catch (InvalidArgumentException e)
			{
				System.err.println(Particle.appName + ": ERROR: invalid segmentation params: " + e.getMessage() + ".");
				System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
			}

			// Either catch below exits, so worker is non-null by the time execute is called.
			ParticleWorker worker = null;
			try
			{
				worker = new ParticleWorker(settings,
					this.image,
					this.outputPath,
					this.roiFile,
					this.verbose);
			}
			catch (IOException e)
			{
				System.err.println(Particle.appName + ": ERROR: " + e.getMessage() + ".");
				System.exit(ExitStatus.IO_ERROR.getStatus());
			}
			catch (InvalidArgumentException e)
			{
				System.err.println(Particle.appName + ": ERROR: " + e.getMessage() + ".");
				System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
			}

			worker.execute();

			try
			{
				// get blocks until the worker finishes and returns the exit status it computed.
				final ExitStatus status = worker.get(); // wait for completion
				// The worker reports a failure through errorMessage and still returns a status, so
				// the message is printed before exiting with that status.
				if (worker.errorMessage != null)
				{
					System.err.println(Particle.appName + ": ERROR: " + worker.errorMessage + ".");
				}
				System.exit(status.getStatus());
			}
			catch (InterruptedException | CancellationException e)
			{
				// it was interrupted while waiting
				System.exit(ExitStatus.CANCELLED_BY_USER.getStatus());
			}
			catch (ExecutionException e)
			{
				// ExecutionException wraps an exception thrown inside the worker; its stack trace
				// is printed to help with diagnosis.
				System.err.println(Particle.appName + ": ERROR: " + e.getMessage() + ".");
				e.printStackTrace();
				System.exit(ExitStatus.INTERNAL_ERROR.getStatus());
			}

		} // end if run from the command line
		else
		{ // run in GUI mode
			// try and update the current working directory from the preferences
			final File preferredStartupDirectory = Util.getPreferredStartupDirectory();
			// user.dir is changed only when the preferred directory exists and is a directory.
			if ((preferredStartupDirectory != null) &&
				preferredStartupDirectory.exists() &&
				preferredStartupDirectory.isDirectory())
			{
				System.setProperty("user.dir",
					preferredStartupDirectory.getPath());
			}

			final ParticleAnalysisFrame frame = new ParticleAnalysisFrame();
			frame.setVisible(true);
			// Polls every 100 ms so the constructor does not reach the final System.exit while the
			// window is open. An interrupt is ignored and polling goes on.
			while (!frame.closed)
			{
				try
				{
					Thread.sleep(100L);
				}
				catch (InterruptedException e)
				{
					// do nothing
				}
			}
		}
		// Only the GUI path reaches this line normally; each command-line branch above exits with
		// its own status.
		System.exit(ExitStatus.NORMAL.getStatus());
	} // constructor

	/**
	 * Parse the command line arguments.
	 *
	 * @param argv the command-line arguments.
	 */
	private void parseArguments(final String[] argv)
	{
		// set up the command line option parser
		final CommandLineParser parser = new GnuParser();

		// initialize the option flags from the command line arguments
		try
		{
			// parse the command line arguments
			CommandLine line = parser.parse(Particle.options, argv);

			// Help and version are handled before the positional arguments are checked, so "-h"
			// works without the three required arguments.
			if (line.hasOption(CommonOptions.HELP.getOpt()))
			{
				Particle.printUsage();
				System.exit(ExitStatus.HELP_REQUESTED.getStatus());
			}

			if (line.hasOption(CommonOptions.VERSION.getOpt()))
			{
				Build.printVersion();
				System.exit(ExitStatus.NORMAL.getStatus());
			}

			if (line.hasOption(CommonOptions.VERBOSE.getOpt()))
			{
				this.verbose = true;
			}

			if (line.hasOption(Particle.fillHolesOption.getOpt()))
			{
				this.fillHoles = true;
			}

			if (line.hasOption(Particle.edgeContactDeleteOption.getOpt()))
			{
				this.deleteIfEdgeContact = true;
			}

			if (line.hasOption(Particle.twoDOption.getOpt()))
			{
				this.connect3D = false;
			}

			// At most one of these four checks matches, because modeGroup is enforced when the
			// line is parsed.
			if (line.hasOption(Particle.realOption.getOpt()))
			{
				this.complexMode = ComplexMode.REAL;
			}
			if (line.hasOption(Particle.imaginaryOption.getOpt()))
			{
				this.complexMode = ComplexMode.IMAGINARY;
			}
			if (line.hasOption(Particle.magnitudeOption.getOpt()))
			{
				this.complexMode = ComplexMode.MAGNITUDE;
			}
			if (line.hasOption(Particle.phaseOption.getOpt()))
			{
				this.complexMode = ComplexMode.PHASE;
			}
			// A value that is not an integer, such as "ten", prints the bad text and exits with
			// INVALID_ARGUMENT.
			if (line.hasOption(Particle.minPixelsOption.getOpt()))
			{
				this.selectBiggerThan = true;
				try
				{
					this.pixelCount = Integer.parseInt(line.getOptionValue(Particle.minPixelsOption.getOpt()));
				}
				catch (NumberFormatException e)
				{
					System.err.println(Particle.appName + ": ERROR: bad minimum number of pixels: " +
						line.getOptionValue(Particle.minPixelsOption.getOpt()) +
						".");
					System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
				}
			}
			if (line.hasOption(Particle.maxPixelsOption.getOpt()))
			{
				this.selectSmallerThan = true;
				try
				{
					this.pixelCount = Integer.parseInt(line.getOptionValue(Particle.maxPixelsOption.getOpt()));
				}
				catch (NumberFormatException e)
				{
					System.err.println(Particle.appName + ": ERROR: bad maximum number of pixels: " +
						line.getOptionValue(Particle.maxPixelsOption.getOpt()) +
						".");
					System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
				}
			}
			// Stores into particleCount, the field shared with the smallest option.
			if (line.hasOption(Particle.largestOption.getOpt()))
			{
				this.selectBiggest = true;
				try
				{
					this.particleCount = Integer.parseInt(line.getOptionValue(Particle.largestOption.getOpt()));
				}
				catch (NumberFormatException e)
				{
					System.err.println(Particle.appName + ": ERROR: bad number of largest particles: " +
						line.getOptionValue(Particle.largestOption.getOpt()) +
						".");
					System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
				}
			}
			if (line.hasOption(Particle.smallestOption.getOpt()))
			{
				this.selectSmallest = true;
				try
				{
					this.particleCount = Integer.parseInt(line.getOptionValue(Particle.smallestOption.getOpt()));
				}
				catch (NumberFormatException e)
				{
					System.err.println(Particle.appName + ": ERROR: bad number of smallest particles: " +
						line.getOptionValue(Particle.smallestOption.getOpt()) +
						".");
					System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
				}
			}

			// The operator is built from the same parsed line, so it reads its own options
			// directly from it.
			if (line.hasOption(Particle.morphologicalOption.getOpt()))
			{
				try
				{
					// The cast selects the overload of newInstance that takes a ReadableImage.
					this.morphologicalOperators.add(MorphologicalOperator.newInstance(line, (ReadableImage) null));
				}
				catch (InvalidArgumentException e)
				{
					System.err.println(Particle.appName + ": ERROR: bad morphological operation: " + e.getMessage() +
						".");
					System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
				}
			}

			if (line.hasOption(Particle.outputRoisOption.getOpt()))
			{
				final String roiFileStr = line.getOptionValue(Particle.outputRoisOption.getOpt());
				this.roiFile = new File(roiFileStr);
			}

			// get the remaining command-line arguments
			String[] args = line.getArgs();

			// Exactly three positional arguments are needed, in order: expression, input image,
			// output path, for example "gt 10" in.img out.img.
			if (args.length < 3)
			{
				System.err.println(Particle.appName + ": ERROR: not enough arguments.");
				Particle.printUsage();
				System.exit(ExitStatus.NOT_ENOUGH_ARGUMENTS.getStatus());
			}
			else if (args.length > 3)
			{
				System.err.println(Particle.appName + ": ERROR: too many arguments.");
				Particle.printUsage();
				System.exit(ExitStatus.NOT_ENOUGH_ARGUMENTS.getStatus());
			}

			// get the expression
			try
			{
				// The error message repeats the user's expression text rather than the parser's
				// own message.
				this.expression = IntensityExpression.parse(args[0]);
			}
			catch (ParseException e)
			{
				System.err.println(Particle.appName + ": ERROR: invalid intensity expression: " + args[0] + ".");
				System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
			}

			// get the input image
			try
			{
				// The image is opened here, so failures are reported under IMAGE_OPEN_ERROR before
				// any settings are built.
				image = ImageUtils.getReadableImage(args[1]);
			}
			catch (InvalidImageException e)
			{
				System.err.println(Particle.appName + ": ERROR: error opening input image: " + e.getMessage() + ".");
				System.exit(ExitStatus.IMAGE_OPEN_ERROR.getStatus());
			}

			// The output path is kept as given and passed to the worker unchanged.
			this.outputPath = args[2];
		}

		// catch any errors while parsing the command line
		catch (UnrecognizedOptionException e)
		{
			// UnrecognizedOptionException is a subclass of the commons-cli ParseException, so it
			// must be caught first to get its own handling.
			System.err.println(e.getMessage());
			Particle.printUsage();
			System.exit(ExitStatus.UNRECOGNIZED_ARGUMENT.getStatus());
		}
		catch (org.apache.commons.cli.ParseException e)
		{
			System.err.println(e.getMessage());
			Particle.printUsage();
			System.exit(ExitStatus.UNRECOGNIZED_ARGUMENT.getStatus());
		}

	} // parseArguments()

	/**
	 * Prints a usage message.
	 */
	static void printUsage()
	{
		// Prints the option table, followed by the three positional argument names.
		CommonOptions.printUsage(Particle.appName,
			Particle.options,
			"expression inputImage outputImage");
		System.err.println();
		System.err.println("The default mode is for complex images is " + ComplexMode.DEFAULT_COMPLEX_MODE + ".");
		System.err.println();
		// The grammar lines describe expressions built from LT, LE, GT and GE comparisons,
		// optionally parenthesised, and combined with the four boolean operators.
		System.err.println("expression          := simple expression ||");
		System.err.println("                       compound expression");
		System.err.println("simple expression   :=  unary_operator value  ||");
		System.err.println("                        (unary_operator value)");
		System.err.println("compound expression :=  expression boolean_operator expression ||");
		System.err.println("                        (expression boolean_operator expression)");
		System.err.println("unary_operator      := LT || LE || GT || GE");
		System.err.println("boolean_operator    := \"&&\" || \"||\" || \"!&\" || \"!|\"");
		System.err.println();
		System.err.println("Example expressions:");
		// Each example entry pairs an expression (element 0) with text describing which
		// intensities it selects (element 1).
		for (String[] expArray : ParticleAnalysisFrame.EXAMPLE_EXPRESSIONS)
		{
			System.err.println("  \"" + expArray[0] + "\" - selects pixels with intensity " + expArray[1]);
		}
	} // printUsage()

} // class Particle
