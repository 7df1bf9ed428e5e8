/*
 * Finds the brain in one input image and runs a second BPF stage on it from the command line, or
 * opens a window when no command line is in use. On the command line, parseArgs fills the instance
 * fields, and the constructor then reads them. It opens the input image and runs a mask-finding
 * worker, chosen by whether template images were given, waiting for it to finish. It then runs a
 * BPFWorker on the same image and ROI file, and the process exits with that worker's status. The
 * static block must build and register every option before parseArgs runs.
 */
package com.velsavia.apps.brain;

import com.velsavia.apps.uniformity.Unicorr;
import com.velsavia.image.ImageUtils;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.ReadableImage;
import com.velsavia.image.template.WeightingType;
import com.velsavia.license.License;
import com.velsavia.multisliceimage.ImageName;
import com.velsavia.platform.ExitStatus;
import com.velsavia.platform.Platform;
import com.velsavia.util.AlreadyProcessedException;
import com.velsavia.util.Build;
import com.velsavia.util.CommonOptions;
import com.velsavia.util.FloatListParser;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.PDF;
import com.velsavia.util.Util;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.UnrecognizedOptionException;

/**
 * The BrainFinder2 program: finds the brain in an input image and computes the brain mask,
 * either from the command line or through the GUI.
 */
public final class BrainFinder2
{

	/**
	 * The program name.
	 */
	public static final String programName = "BrainFinder2";

	/**
	 * Command line options.
	 */
	private static final Options options = new Options();

	/**
	 * Apply bias field correction?
	 */
	private boolean applyBiasCorrection = true;

	/**
	 * Set by the BrainFinder.vrmlOption option.
	 */
	private boolean writeVrml = false;

	/**
	 * Set by the BrainFinder.greyWhiteOption option.
	 */
	private boolean greyWhite = false;

	/**
	 * The initial guess.
	 */
	private float[] initialGuess = null;

	/**
	 * The CSF/Brain threshold.
	 */
	private Float csfBrainThreshold = null;

	/**
	 * The BPF threshold fraction (between 0 and 1 inclusive).
	 */
	private Float bpfThresholdFraction = null;

	/**
	 * Set by the BrainFinder.imagesOption option.
	 */
	private boolean writeImages = false;

	/**
	 * Make a PDF?
	 */
	private boolean makePdf = false;

	/**
	 * Verbose output?
	 */
	private boolean verbose = false;

	/**
	 * The input image name.
	 */
	private String inputName = null;

	/**
	 * The image weighting.
	 */
	private WeightingType weighting = WeightingType.DEFAULT;

	/**
	 * The template image.
	 */
	private ReadableImage templateImage = null;

	/**
	 * The template brain mask image.
	 */
	private ReadableImage brainMaskImage = null;

	/**
	 * Option for specifying the template image.
	 */
	public static final Option templateOption;
	/**
	 * Option for specifying the template brain mask image.
	 */
	public static final Option brainMaskOption;

	/**
	 * OptionBuilder keeps its settings in static state until create is called, so each option's
	 * calls must come as an unbroken run ending in its own create.
	 */
	static
	{
		OptionBuilder.hasArg(true);
		OptionBuilder.withDescription("Specifies the tEmplate image. Compulsory if a " +
				"brain mask image has been specified.");
		OptionBuilder.withLongOpt("template");
		OptionBuilder.withArgName("image-name");
		OptionBuilder.withType("");
		templateOption = OptionBuilder.create("e");
		OptionBuilder.hasArg(true);
		OptionBuilder.withDescription("Specifies the template brain mask image. " +
				"Compulsory if a template image has been specified.");
		OptionBuilder.withLongOpt("brain-mask");
		OptionBuilder.withArgName("image-name");
		OptionBuilder.withType("");
		brainMaskOption = OptionBuilder.create("bm");

		// Several options are shared with BrainFinder so both programs accept the same flags; the
		// constructor checks this set for clashing names.
		BrainFinder2.options.addOption(CommonOptions.HELP);
		BrainFinder2.options.addOption(CommonOptions.VERSION);
		BrainFinder2.options.addOption(CommonOptions.VERBOSE);
		BrainFinder2.options.addOption(PDF.PDF_OPTION);
		BrainFinder2.options.addOption(Unicorr.noUnicorrOption);
		BrainFinder2.options.addOption(BrainFinder.csfThresholdOption);
		BrainFinder2.options.addOption(BrainFinder.bpfThresholdOption);
		BrainFinder2.options.addOption(BrainFinder.greyWhiteOption);
		BrainFinder2.options.addOption(BrainFinder.initialGuessesOption);
		BrainFinder2.options.addOption(BrainFinder.imagesOption);
		BrainFinder2.options.addOption(BrainFinder.vrmlOption);
		BrainFinder2.options.addOption(WeightingType.WEIGHTING_OPTION);
		BrainFinder2.options.addOption(templateOption);
		BrainFinder2.options.addOption(brainMaskOption);
	}

	/**
	 * Main method: processes command line options, and writes the output images.
	 *
	 * @param argv command line arguments to parse.
	 */
	public static void main(final String[] argv)
	{
		// The constructor does all the work, and each path through it that throws nothing ends in
		// System.exit.
		new BrainFinder2(argv);
	}

	/**
	 * Private constructor: processes command-line arguments, or runs the GUI.
	 *
	 * @param argv command line arguments to parse.
	 */
	private BrainFinder2(final String[] argv)
	{
		// The platform is initialised before the licence lookup and before the
		// command-line-or-window check that depends on it.
		Platform.initialise();

		// check that we have a license for this program
		final License license = License.getLicense("JimTools", Build.getMajorVersion());
		// Without a licence the program exits before parsing any options or opening any image.
		if (license == null)
			System.exit(ExitStatus.NO_LICENSE.getStatus());

		Platform.registerProgram(BrainFinder2.programName, license);
		CommonOptions.checkForDuplicateOptions(BrainFinder2.options); // programmer check

		if (Platform.isCommandLine())
		{
			this.parseArgs(argv);

			// Default: if neither a CSF/Brain threshold nor a BPF fraction was given, the fraction
			// becomes 0.5; if only the CSF threshold was given, the fraction stays null when
			// passed to BPFWorker.
			if ((this.csfBrainThreshold == null) && (this.bpfThresholdFraction == null))
				this.bpfThresholdFraction = 0.5f;

			// Only AlreadyProcessedException from the first stage clears this; the value is handed
			// to BPFWorker so the second stage still runs.
			boolean mayProcess = true; // default

			// open the input image
			ReadableImage inputImage = null;
			try
			{
				try
				{
					inputImage = ImageUtils.getReadableImage(this.inputName);
				}
				catch (InvalidImageException e1)
				{
					System.err.println(BrainFinder2.programName + ": ERROR opening input file: " + e1.getMessage() + ".");
					System.exit(ExitStatus.IMAGE_OPEN_ERROR.getStatus());
				}

				// The ROI file name comes from the input name with the "roi" extension added, and
				// the same File is passed to both workers.
				File roiFile = new File(ImageName.addExtension(this.inputName, "roi"));
				try
				{
					// find the brain mask with a background worker
					BrainFinderWorker worker = null;
					// parseArgs lets through either both template images or neither, so this test
					// separates the template case from the plain case.
					if ((this.templateImage != null) && (this.brainMaskImage != null))
					{
						worker = new TemplateBrainFinder(
								inputImage,
								roiFile,
								this.templateImage,
								this.brainMaskImage,
								this.applyBiasCorrection,
								this.writeVrml,
								this.verbose
						);
					}
					else
					{
						worker = new BrainFinder3(
								inputImage,
								roiFile, // assume ROI file same basename as image
								this.applyBiasCorrection,
								this.weighting,
								this.writeVrml,
								this.verbose
						);
					}

					// execute starts the worker, and get blocks until it finishes; the second
					// stage is built only after that.
					worker.execute();

					try
					{
						final ExitStatus exitStatus = worker.get();
						// Only NORMAL goes on to the BPF stage; any other status prints the
						// worker's error message, if one is set, and exits with that status's
						// code.
						switch (exitStatus)
						{
							case NORMAL: // keep going
								break;

							default:
								if (worker.errorMessage != null)
									System.err.println(BrainFinder2.programName + ": ERROR: " + worker.errorMessage + ".");

								System.exit(exitStatus.getStatus());
								break;
						}
					}
					catch (InterruptedException | CancellationException e)
					{
						// Interruption or cancellation while waiting is reported as a user
						// cancellation.
						System.exit(ExitStatus.CANCELLED_BY_USER.getStatus());
					}
					catch (ExecutionException e)
					{
						// ExecutionException carries a failure raised inside the worker; it prints
						// the message and stack trace and exits with INTERNAL_ERROR.
						System.err.println(BrainFinder2.programName + ": ERROR: " + e.getMessage() + ".");
						e.printStackTrace();
						System.exit(ExitStatus.INTERNAL_ERROR.getStatus());
					}
				}
				catch (InvalidArgumentException | InvalidImageException e)
				{
					// These come from building or starting the worker, and both count as bad
					// arguments.
					System.err.println(BrainFinder2.programName + ": ERROR: " + e.getMessage() + ".");
					System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
				}
				catch (AlreadyProcessedException e)
				{
					// An already-processed image is not an error: processing goes on to the BPF
					// stage with mayProcess false.
					mayProcess = false;
				}

				// continue processing the file
				try
				{
					// The thresholds, initial guess and output flags from parseArgs are used only
					// by this stage.
					BPFWorker worker = new BPFWorker(
							BrainFinder2.programName,
							inputImage,
							roiFile,
							this.csfBrainThreshold,
							this.greyWhite,
							this.initialGuess,
							this.bpfThresholdFraction,
							this.writeImages,
							this.verbose,
							mayProcess,
							this.makePdf);

					worker.execute();

					try
					{
						// The process exits here with the worker's status, NORMAL included, after
						// printing any error message the worker set.
						final ExitStatus exitStatus = worker.get();

						if (worker.errorMessage != null)
							System.err.println(BrainFinder2.programName + ": ERROR: " + worker.errorMessage + ".");
						System.exit(exitStatus.getStatus());
					}
					catch (InterruptedException e)
					{
						// Here only interruption is mapped to user cancellation.
						System.exit(ExitStatus.CANCELLED_BY_USER.getStatus());
					}
					catch (ExecutionException e)
					{
						System.err.println(BrainFinder2.programName + ": ERROR: " + e.getMessage() + ".");
						// Unlike the first stage, a worker failure here exits with
						// NON_SPECIFIC_ERROR and prints no stack trace.
						System.exit(ExitStatus.NON_SPECIFIC_ERROR.getStatus());
					}
				}
				catch (InvalidArgumentException e)
				{
					System.err.println(BrainFinder2.programName + ": ERROR: " + e.getMessage() + ".");
					System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
				}
			}
			finally
			{
				// The null check covers the case where the input image was never opened; a failure
				// to close is only a warning.
				if (inputImage != null)
				{
					try
					{
						inputImage.close();
					}
					catch (InvalidImageException e)
					{
						System.err.println(BrainFinder2.programName + ": WARNING: " +
								"error closing input image: " +
								e.getMessage() + ".");
					}
					catch (IOException e)
					{
						System.err.println(BrainFinder2.programName + ": WARNING: " +
								"error closing input image: " +
								e.getMessage() + ".");
					}
				}
			}
		}
		else // run the GUI
		{
			// The working directory is changed only when the preferred startup directory exists
			// and is a directory.
			final File preferredStartupDirectory = Util.getPreferredStartupDirectory();
			if ((preferredStartupDirectory != null) && (preferredStartupDirectory.exists()) && (preferredStartupDirectory.isDirectory()))
				System.setProperty("user.dir", preferredStartupDirectory.getPath());

			final BrainFinderFrame ba = new BrainFinderFrame();
			ba.setVisible(true);
			// The constructor polls the frame's quit flag every 100 ms, so it blocks until the
			// window asks to quit; an interrupt just leads to the next check.
			while (!ba.quitMe)
				try
				{
					Thread.sleep(100);
				}
				catch (InterruptedException e)
				{
				}
		}

		// Reached after the window loop ends, giving a normal exit status.
		System.exit(ExitStatus.NORMAL.getStatus());
	}


	/**
	 * Parses the command line arguments.
	 *
	 * @param argv The command line argument list.
	 */
	private void parseArgs(final String[] argv)
	{
		final CommandLineParser clParser = new GnuParser();

		try
		{
			CommandLine line = clParser.parse(BrainFinder2.options, argv);
			// Help and version are handled before any other option and exit at once, with
			// HELP_REQUESTED and NORMAL respectively.
			if (line.hasOption(CommonOptions.HELP.getOpt()))
			{
				BrainFinder2.printUsage();
				System.exit(ExitStatus.HELP_REQUESTED.getStatus());
			}
			if (line.hasOption(CommonOptions.VERSION.getOpt()))
			{
				Build.printVersion();
				System.exit(ExitStatus.NORMAL.getStatus());
			}
			if (line.hasOption(CommonOptions.VERBOSE.getOpt())) this.verbose = true;
			if (line.hasOption(PDF.PDF_OPTION.getOpt()))
				this.makePdf = true;
			if (line.hasOption(Unicorr.noUnicorrOption.getOpt()))
				this.applyBiasCorrection = false;
			if (line.hasOption(BrainFinder.vrmlOption.getOpt()))
				this.writeVrml = true;

			// check for template image and brain mask image
			if (line.hasOption(templateOption.getOpt()))
			{
				try
				{
					// Template and mask images are opened while parsing, so a bad path exits with
					// IMAGE_OPEN_ERROR before the input image is touched.
					this.templateImage = ImageUtils.getReadableImage(line.getOptionValue(templateOption.getOpt()));
				}
				catch (InvalidImageException ex)
				{
					System.err.println(BrainFinder2.programName + ": ERROR: couldn't open template image: " + ex.getMessage() + ".");
					System.exit(ExitStatus.IMAGE_OPEN_ERROR.getStatus());
				}
			}
			if (line.hasOption(brainMaskOption.getOpt()))
			{
				try
				{
					this.brainMaskImage = ImageUtils.getReadableImage(line.getOptionValue(brainMaskOption.getOpt()));
				}
				catch (InvalidImageException ex)
				{
					System.err.println(BrainFinder2.programName + ": ERROR: couldn't open brain mask image: " + ex.getMessage() + ".");
					System.exit(ExitStatus.IMAGE_OPEN_ERROR.getStatus());
				}
			}
			// Either both template images are given or neither; one without the other exits with
			// MISSING_ARGUMENT, and this check runs after both opens have succeeded.
			if (this.templateImage != null)
			{
				if (this.brainMaskImage == null)
				{
					System.err.println(BrainFinder2.programName + ": ERROR: brain mask image must be specified with option -" + brainMaskOption.getOpt() + ".");
					System.exit(ExitStatus.MISSING_ARGUMENT.getStatus());
				}
			}
			if (this.brainMaskImage != null)
			{
				if (this.templateImage == null)
				{
					System.err.println(BrainFinder2.programName + ": ERROR: template image must be specified with option -" + templateOption.getOpt() + ".");
					System.exit(ExitStatus.MISSING_ARGUMENT.getStatus());
				}
			}

			if (line.hasOption(BrainFinder.bpfThresholdOption.getOpt()))
			{
				try
				{
					final float threshold = Float.parseFloat(line.getOptionValue(BrainFinder.bpfThresholdOption.getOpt()));
					// The negated tests also reject NaN, since every comparison with NaN is false.
					// For example, "0" and "1" pass, while "1.5" and "NaN" exit with
					// INVALID_ARGUMENT.
					if (!(threshold >= 0.0f) || !(threshold <= 1.0f))
					{
						System.err.println(BrainFinder2.programName + ": ERROR: " +
								"BPF threshold fraction must be between 0 and 1 inclusive.");
						System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
					}
					// A given fraction overrides the 0.5 default that the constructor would
					// otherwise apply.
					this.bpfThresholdFraction = threshold;
				}
				catch (NumberFormatException e)
				{
					System.err.println(BrainFinder2.programName + ": ERROR: " +
							"bad BPF threshold fraction: " +
							line.getOptionValue(BrainFinder.bpfThresholdOption.getOpt()) + ".");
					System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
				}
			}
			if (line.hasOption(BrainFinder.greyWhiteOption.getOpt())) this.greyWhite = true;
			if (line.hasOption(BrainFinder.csfThresholdOption.getOpt()))
			{
				try
				{
					// The CSF/Brain threshold has no range check; any text Float.valueOf accepts
					// is kept.
					this.csfBrainThreshold = Float.valueOf(line.getOptionValue(BrainFinder.csfThresholdOption.getOpt()));
				}
				catch (NumberFormatException e)
				{
					System.err.println(BrainFinder2.programName + ": ERROR: " +
							"bad CSF/Brain threshold: " +
							line.getOptionValue(BrainFinder.csfThresholdOption.getOpt()) + ".");
					System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
				}
			}
			if (line.hasOption(BrainFinder.initialGuessesOption.getOpt()))
			{
				try
				{
					// The bounds passed to getList span the whole finite float range, so the list
					// is limited only by what FloatListParser itself accepts.
					this.initialGuess = new FloatListParser(
							line.getOptionValue(BrainFinder.initialGuessesOption.getOpt()))
							.getList(-Float.MAX_VALUE, Float.MAX_VALUE);
				}
				catch (InvalidArgumentException | ParseException e)
				{
					System.err.println(BrainFinder2.programName + ": ERROR: " +
							"invalid initial guess: " +
							e.getMessage() + ".");
					System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
				}
			}
			if (line.hasOption(BrainFinder.imagesOption.getOpt())) this.writeImages = true;
			if (line.hasOption(WeightingType.WEIGHTING_OPTION.getOpt()))
			{
				try
				{
					// Without this option the weighting stays DEFAULT; it is passed only to the
					// non-template worker.
					this.weighting = WeightingType.parse(
							line.getOptionValue(WeightingType.WEIGHTING_OPTION.getOpt()));
				}
				catch (InvalidArgumentException e)
				{
					System.err.println(BrainFinder2.programName + ": ERROR: " +
							"invalid image weighting type: " +
							line.getOptionValue(WeightingType.WEIGHTING_OPTION.getOpt()) + ".");
					System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
				}
			}

			String[] args = line.getArgs();
			// Exactly one positional argument, the input image name, is required; zero or two or
			// more print usage and exit with distinct statuses.
			if ((args == null) || (args.length < 1))
			{
				System.out.println(BrainFinder2.programName + ": ERROR: not enough arguments.");
				BrainFinder2.printUsage();
				System.exit(ExitStatus.NOT_ENOUGH_ARGUMENTS.getStatus());
			}
			if (args.length > 1)
			{
				System.err.println(BrainFinder2.programName + ": ERROR: too many arguments.");
				BrainFinder2.printUsage();
				System.exit(ExitStatus.TOO_MANY_ARGUMENTS.getStatus());
			}

			this.inputName = args[0];
		}
		catch (UnrecognizedOptionException e)
		{
			// UnrecognizedOptionException is a subclass of the commons-cli ParseException, so it
			// must be caught first; both print usage and exit with UNRECOGNIZED_ARGUMENT.
			System.err.println(e.getMessage());
			BrainFinder2.printUsage();
			System.exit(ExitStatus.UNRECOGNIZED_ARGUMENT.getStatus());
		}
		catch (org.apache.commons.cli.ParseException e)
		{
			System.err.println(e.getMessage());
			BrainFinder2.printUsage();
			System.exit(ExitStatus.UNRECOGNIZED_ARGUMENT.getStatus());
		}
	} // parseArgs()

	/**
	 * Print usage information.
	 */
	static void printUsage()
	{
		// "inputImage" labels the single positional argument in the usage text.
		CommonOptions.printUsage(BrainFinder2.programName, options, "inputImage");
	}

} // BrainFinder2 class
