package com.velsavia.apps.brainatrophy;

import com.velsavia.apps.brainfu.BrainFU;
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
import com.velsavia.util.PDF;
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
 * The BrainAtrophy program. This processes images from multiple time points to assess brain atrophy.
 * <p>It runs either as a command line application or with a GUI.
 */
public class BrainAtrophy
{
	/**
	 * The program name.
	 */
	public static final String PROGRAM_NAME = "BrainAtrophy";

	/**
	 * The licensed product name.
	 */
	private static final String LICENSE_NAME = "JimTools";

	/**
	 * Option to output basename.
	 */
	public static final Option baseNameOption = (Option)CommonOptions.BASENAME.clone();

	/**
	 * Option to specify the template image used as the registration target for the first registration iteration.
	 */
	public static final Option templateOption;
	/**
	 * OptionBuilder keeps its settings in static state until create() consumes them. Each block
	 * must finish its builder calls before calling create(), and options must not be built
	 * concurrently.
	 */
	static
	{
		OptionBuilder.hasArg(true);
		OptionBuilder.withDescription("Specifies the template image to be used as the registration target for the first registration iteration.");
		OptionBuilder.withLongOpt("template");
		OptionBuilder.withArgName("image-name");
		OptionBuilder.withType("");
		templateOption = OptionBuilder.create("m");
	}

	/**
	 * Option to indicate whether to use Mutual Information as the cost function of the initial affine registration.
	 */
	private static final Option mutualInfoOption;
	static
	{
		OptionBuilder.hasArg(false);
		OptionBuilder.withDescription("Register the template image to the T1-weighted images using Mutual Information"
									  + " as the cost function for the initial affine registration.");
		OptionBuilder.withType("");
		OptionBuilder.withLongOpt("mutual-info");
		mutualInfoOption = OptionBuilder.create("u");
	}

	/**
	 * Option to indicate whether to use extra regularisation for the diffeomorphic registration.
	 */
	private static final Option extraRegularisationOption;
	static
	{
		OptionBuilder.hasArg(false);
		OptionBuilder.withDescription("Provide extra regularisation when diffeomorphically registering the template to the T1-weighted image.");
		OptionBuilder.withType("");
		OptionBuilder.withLongOpt("extra-regularisation");
		extraRegularisationOption = OptionBuilder.create("e");
	}

	/**
	 * Option to specify the number of time points.
	 */
	static final Option timePointsOption = (Option)BrainFU.timePointsOption.clone();

	/**
	 * Option to specify the strength of the Markov Random Field (MRF) regularisation.
	 */
	static final Option mrfStrengthOption;
	static
	{
		OptionBuilder.hasArg(true);
		OptionBuilder.isRequired(false);
		OptionBuilder.withDescription("Specify the strength of the Markov Random Field (MRF) regularisation."
									  + " Min: 0; Max: 10.0; Default: 5.0. Specify a strength of 0 for no MRF reglarisation.");
		OptionBuilder.withLongOpt("mrf-strength");
		OptionBuilder.withArgName("strength");
		mrfStrengthOption = OptionBuilder.create("r");
	}


	/**
	 * Option to indicate that lesion segmentation should be carried out.
	 */
	public static final Option lesionSegmentationOption;
	static
	{
		OptionBuilder.hasArg(false);
		OptionBuilder.withDescription("Specifies that WM lesions are to be segmented.");
		OptionBuilder.withLongOpt("lesion-segmentation");
		lesionSegmentationOption = OptionBuilder.create("l");
	}

	/**
	 * Option to indicate that lesion segmentation training data should be generated.
	 */
	public static final Option generateTrainingDataOption;
	static
	{
		OptionBuilder.hasArg(false);
		OptionBuilder.withDescription("Specifies that training data for a lesion classifier is to be generated.");
		OptionBuilder.withLongOpt("generate-training-data");
		generateTrainingDataOption = OptionBuilder.create("g");
	}

	/**
	 * Option to specify user-defined region stats file.
	 */
	public static final Option regionStatsOption;
	static
	{
		OptionBuilder.hasArg(true);
		OptionBuilder.withDescription("Specifies the file name for the region stats. Default is to use the built-in stats.");
		OptionBuilder.withLongOpt("region-stats");
		OptionBuilder.withArgName("region-stats-file-name");
		OptionBuilder.withType("");
		regionStatsOption = OptionBuilder.create("s");
	}

	/**
	 * Option to specify the lesion threshold.
	 */
	public static final Option lesionThresholdOption;
	static
	{
		OptionBuilder.hasArg(true);
		OptionBuilder.isRequired(false);
		OptionBuilder.withDescription("Specify the threshold for lesion selection. Min: 0; Max: 0.999; Default: 0.5. A lower value results in bigger lesions.");
		OptionBuilder.withLongOpt("lesion-threshold");
		OptionBuilder.withArgName("threshold");
		// The short name has two characters ("-lt").
		lesionThresholdOption = OptionBuilder.create("lt");
	}

	/**
	 * Set of all options.
	 */
	private static final Options options = new Options();

	/**
	 * baseNameOption's description is replaced here, before the option is added to the set.
	 */
	static
	{
		options.addOption(CommonOptions.HELP);
		options.addOption(CommonOptions.VERSION);
		options.addOption(CommonOptions.VERBOSE);
		options.addOption(PDF.PDF_OPTION);
		options.addOption(templateOption);
		options.addOption(mutualInfoOption);
		options.addOption(extraRegularisationOption);
		options.addOption(timePointsOption);
		BrainAtrophy.baseNameOption.setDescription("Set the base name for the output images.");
		options.addOption(mrfStrengthOption);
		options.addOption(lesionSegmentationOption);
		options.addOption(generateTrainingDataOption);
		options.addOption(regionStatsOption);
		options.addOption(lesionThresholdOption);
		options.addOption(baseNameOption);
		// Putting the two lesion options in one group makes the parser reject a command line that
		// gives both. That rejection surfaces as a ParseException in parseArguments.
		OptionGroup group = new OptionGroup();
		group.addOption(lesionSegmentationOption);
		group.addOption(generateTrainingDataOption);
		options.addOptionGroup(group);
	}

	/**
	 * The program entry point.
	 *
	 * @param args array of command line arguments.
	 */
	public static void main(String[] args)
	{
		// The constructor does all the work and always ends in System.exit.
		new BrainAtrophy(args);
	}

	/**
	 * The images we process, indexed by contrast then time point.
	 */
	private ReadableImage[][] images = null;

	/**
	 * The template image to be used as the registration target for the first registration iteration.
	 */
	private ReadableImage templateImage = null;

	/**
	 * Indicates whether to use Mutual Information as the cost function of the initial affine registration.
	 */
	private boolean mutualInfo = false;

	/**
	 * Indicates to provide extra regularisation when carrying out the diffeomorphic registration.
	 */
	private boolean extraRegularisation = false;

	/**
	 * Whether to output a PDF report.
	 */
	private boolean pdfOutput = false;

	/**
	 * The strength of the MRF regularisation.
	 */
	private float mrfStrength = 5.0f;

	/**
	 * The basename for the output images.
	 */
	private String baseName = null;

	/**
	 * The number of time points.
	 */
	private Integer timePoints = null;

	/**
	 * The type of lesion segmentation specified on the command line.
	 */
	private LesionSegmentationType mode = LesionSegmentationType.NONE;

	/**
	 * The name of the region stats file.
	 */
	private String regionStatsFileName = null;

	/**
	 * The lesion threshold.
	 */
	private float lesionThreshold = 0.5f;

	/**
	 * Whether to show program information while running.
	 */
	private boolean verbose = false;


	/**
	 * Constructor. Initiates GUI, or computation when run from the command line.
	 *
	 * @param args the command line arguments
	 */
	private BrainAtrophy(String[] args)
	{
		// sort out the licensing...
		Platform.initialise();

		// Without a license for this major version the program exits before parsing any arguments.
		License license = License.getLicense(LICENSE_NAME, Build.getMajorVersion());
		if ( license == null )
		{
			System.exit(ExitStatus.NO_LICENSE.getStatus());
		}

		Platform.registerProgram(PROGRAM_NAME, license);

		// check for duplication options
		CommonOptions.checkForDuplicateOptions(options);

		// The command-line path exits on every outcome, so it never reaches the GUI code below.
		if ( Platform.isCommandLine() )
		{
			// we are using the command line...
			this.parseArguments(args, options);

			// now construct the worker thread - this also does error checking
			BrainAtrophyWorker worker = null;
			try
			{
				// The worker gets the number of time points only through the dimensions of the
				// images array. Every construction failure exits, so worker is non-null after this
				// block.
				worker = new BrainAtrophyWorker(this.images,
						this.templateImage,
						this.mutualInfo,
						this.extraRegularisation,
						this.mrfStrength,
						this.mode,
						this.regionStatsFileName,
						this.lesionThreshold,
						this.baseName,
						this.pdfOutput,
						this.verbose
				);
			}
			catch ( InvalidArgumentException e )
			{
				System.err.println(PROGRAM_NAME + ": ERROR: " + e.getMessage() + ".");
				System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
			}
			catch ( InvalidImageException e )
			{
				System.err.println(PROGRAM_NAME + ": ERROR: " + e.getMessage() + ".");
				System.exit(ExitStatus.IMAGE_OPEN_ERROR.getStatus());
			}
			catch ( IOException e )
			{
				System.err.println(PROGRAM_NAME + ": ERROR: " + e.getMessage() + ".");
				System.exit(ExitStatus.IO_ERROR.getStatus());
			}
			catch ( CancelledException e )
			{
				System.err.println(PROGRAM_NAME + ": ERROR: " + e.getMessage() + ".");
				System.exit(ExitStatus.CANCELLED_BY_USER.getStatus());
			}

			// now run it
			worker.execute();
			try
			{
				// Blocks until the worker finishes. Any worker error message is printed, but the
				// exit status still comes from the worker.
				ExitStatus exitStatus = worker.get();
				if ( worker.errorMessage != null )
				{
					System.err.println(PROGRAM_NAME + ": ERROR: " + worker.errorMessage + ".");
				}
				System.exit(exitStatus.getStatus());
			}
			catch ( InterruptedException | CancellationException e )
			{
				// An interrupted wait is reported the same way as a user cancellation.
				System.exit(ExitStatus.CANCELLED_BY_USER.getStatus());
			}
			catch ( ExecutionException e )
			{
				System.err.println(PROGRAM_NAME + ": ERROR: " + e.getMessage() + ".");
				e.printStackTrace();
				System.exit(ExitStatus.INTERNAL_ERROR.getStatus());
			}
		}
		else // we are not using the command line
		{
			// set the current directory to the preferred startup option
			File preferredStartupDirectory = Util.getPreferredStartupDirectory();
			// user.dir is changed only for a directory that exists.
			if (preferredStartupDirectory != null &&
					preferredStartupDirectory.exists() &&
					preferredStartupDirectory.isDirectory())
			{
				System.setProperty("user.dir", preferredStartupDirectory.getPath());
			}

			// show the GUI
			BrainAtrophyFrame frame = new BrainAtrophyFrame();

			// Polls the frame's quit flag every 100 ms. Interrupts are ignored, so only the frame
			// can end the loop.
			frame.setVisible(true);

			// just let the program run in the GUI. When the GUI is closed, it will
			// set quitMe to true
			while (!frame.quitMe)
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
		// get here when the GUI is closed
		System.exit(ExitStatus.NORMAL.getStatus());
	} // end of constructor


	/**
	 * Parses the command line arguments, setting internal variables appropriately.
	 *
	 * @param arguments the command line arguments
	 * @param options   the Options
	 */
	void parseArguments(String[] arguments, Options options)
	{
		CommandLineParser parser = new GnuParser();
		try
		{
			CommandLine line = parser.parse(options, arguments);

			// Help and version are checked first, so they work without the otherwise required
			// basename or input images.
			if (line.hasOption(CommonOptions.HELP.getOpt()))
			{
				this.printUsage(options);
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

			if (line.hasOption(PDF.PDF_OPTION.getOpt()))
			{
				this.pdfOutput = true;
			}

			// The basename is mandatory on the command line, and a missing one exits here.
			if (line.hasOption(BrainAtrophy.baseNameOption.getOpt()))
			{
				this.baseName = line.getOptionValue(BrainAtrophy.baseNameOption.getOpt());
			}
			else
			{
				System.err.println(PROGRAM_NAME + ": ERROR: required option -" + BrainAtrophy.baseNameOption.getOpt() + ", to specify output images basename, is missing.");
				System.exit(ExitStatus.MISSING_ARGUMENT.getStatus());
			}

			if ( line.hasOption(BrainAtrophy.templateOption.getOpt()) )
			{
				try
				{
					// The template is opened during parsing, so an unreadable template exits
					// before any input image is read.
					this.templateImage = ImageUtils.getReadableImage(line.getOptionValue(BrainAtrophy.templateOption.getOpt()));
				}
				catch ( InvalidImageException e )
				{
					System.err.println(PROGRAM_NAME + ": ERROR: couldn't open template image: " + e.getMessage() + ".");
					System.exit(ExitStatus.IMAGE_OPEN_ERROR.getStatus());
				}
			}

			if ( line.hasOption(BrainAtrophy.mutualInfoOption.getOpt()) )
			{
				this.mutualInfo = true;
			}

			if ( line.hasOption(BrainAtrophy.extraRegularisationOption.getOpt()) )
			{
				this.extraRegularisation = true;
			}

			if ( line.hasOption(BrainAtrophy.timePointsOption.getOpt()) )
			{
				try
				{
					// Only non-numeric text is rejected here. Zero or negative counts are caught
					// after the image count is known.
					this.timePoints = Integer.parseInt(line.getOptionValue(BrainAtrophy.timePointsOption.getOpt()));
				}
				catch ( NumberFormatException e )
				{
					System.err.println(PROGRAM_NAME + ": ERROR: bad number of time points: " + line.getOptionValue(BrainAtrophy.timePointsOption.getOpt()) + ".");
					System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
				}
			}

			if ( line.hasOption(mrfStrengthOption.getOpt()) )
			{
				try
				{
					// The allowed range is 0..10 inclusive, and 0 disables MRF regularisation.
					// Range errors reuse NumberFormatException so they share the error report
					// below.
					this.mrfStrength = Float.parseFloat(line.getOptionValue(mrfStrengthOption.getOpt()));
					if ( this.mrfStrength < 0.0f )
					{
						throw new NumberFormatException("must be non-negative");
					}
					if ( this.mrfStrength > 10.0f )
					{
						throw new NumberFormatException("must not be greater than 10.0");
					}
				}
				catch ( NumberFormatException e )
				{
					System.err.println(PROGRAM_NAME + ": ERROR: bad MRF strength: " +
							e.getMessage() + ".");
					System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
				}
			}


			// The option group guarantees that at most one of these two modes is set.
			if ( line.hasOption(lesionSegmentationOption.getOpt()) )
			{
				this.mode = LesionSegmentationType.AUTOMATIC;
			}

			if ( line.hasOption(generateTrainingDataOption.getOpt()) )
			{
				this.mode = LesionSegmentationType.GENERATE_TRAINING_DATA;
			}

			if ( line.hasOption(regionStatsOption.getOpt()) )
			{
				this.regionStatsFileName = line.getOptionValue(regionStatsOption.getOpt());
			}

			if ( line.hasOption(BrainAtrophy.lesionThresholdOption.getOpt()) )
			{
				try
				{
					// The allowed range is 0..0.999 inclusive.
					this.lesionThreshold = Float.parseFloat(line.getOptionValue(lesionThresholdOption.getOpt()));
					if ( this.lesionThreshold < 0.0f )
					{
						throw new NumberFormatException("must be non-negative");
					}
					if ( this.lesionThreshold > 0.999f )
					{
						throw new NumberFormatException("must not be bigger than than 0.999");
					}
				}
				catch ( NumberFormatException e )
				{
					System.err.println(PROGRAM_NAME + ": ERROR: bad lesion threshold: " +
							e.getMessage() + ".");
					System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
				}
			}

			String[] args = line.getArgs();
			// Positional arguments are the input image names, and at least one is required.
			if ( args == null ||
				 args.length < 1 )
			{
				System.err.println(PROGRAM_NAME + ": ERROR: not enough arguments: there must be at least 1 input image.");
				System.exit(ExitStatus.NOT_ENOUGH_ARGUMENTS.getStatus());
			}

			// Without an explicit count, every image is a time point of a single contrast.
			if ( timePoints == null )
			{
				this.timePoints = args.length;
			}
			if ( this.timePoints < 1 )
			{
				System.err.println(PROGRAM_NAME + ": ERROR: the number of time points must be at least 1 for atrophy assessment.");
				System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
			}

			// check that the number of time points is compatible with the number of images
			int nContrasts = args.length / this.timePoints;
			if ( (nContrasts * this.timePoints) != (args.length) )
			{
				System.err.println(PROGRAM_NAME + ": ERROR: number of input images (" + args.length +
					") is not compatible with " + timePoints + " time points and " + nContrasts + " contrasts.");
				System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
			}

			// we do the fetching of the images on the command line
			// set the image array
			this.images = new ReadableImage[nContrasts][this.timePoints];

			// Images are taken contrast by contrast: all time points of the first contrast, then
			// all of the next. For example, "T1a T1b FLAIRa FLAIRb" with 2 time points.
			int imageIndex = 0;
			for ( int contrast = 0; contrast < nContrasts; contrast++)
			{
				for ( int timePoint = 0; timePoint < this.timePoints; timePoint++)
				{
					try
					{
						this.images[contrast][timePoint] = ImageUtils.getReadableImage(args[imageIndex]);
						imageIndex++;
					}
					catch (InvalidImageException e)
					{
						// Reports the failing image's 1-based position on the command line.
						System.err.println(PROGRAM_NAME + ": ERROR: couldn't open input image " +
								(imageIndex + 1) + ": " + e.getMessage() + ".");
						System.exit(ExitStatus.IMAGE_OPEN_ERROR.getStatus());
					}
				}
			}
		}
		catch (UnrecognizedOptionException e)
		{
			// Unknown options print usage and exit with the unrecognised-argument status.
			System.err.println(e.getMessage());
			this.printUsage(options);
			System.exit(ExitStatus.UNRECOGNIZED_ARGUMENT.getStatus());
		}
		catch (ParseException e)
		{
			System.err.println(e.getMessage());
			this.printUsage(options);
			System.exit(ExitStatus.UNRECOGNIZED_ARGUMENT.getStatus());
		}
	} // end of parseArguments() method

	/**
	 * Prints program usage information.
	 *
	 * @param options the Options object.
	 */
	void printUsage(Options options)
	{
		// The usage order matches the contrast-major image order that parseArguments expects.
		CommonOptions.printUsage(PROGRAM_NAME, options,
			"T1TimePoint1 T1TimePoint2 ...T1TimePointN [FLAIRTimePoint1 FLAIRTimePoint2 ...FLAIRTimePointN]");
	}

} // end of BrainAtrophy class
