/*
 * Fits diffusion models to diffusion-weighted images from the command line, or opens the diffusion
 * analysis window when the platform is not in command-line mode. The static initialiser builds the
 * Commons CLI option set when the class loads, before main runs. The constructor checks the
 * licence first. In command-line mode, parseArguments fills the instance fields from the parsed
 * options, and the constructor then passes every field to a DiffusionFitterWorker and waits for
 * its result. Bad input is reported by printing to stderr and calling System.exit with an
 * ExitStatus code rather than by throwing, so the worker is only built from values that passed
 * these checks. Both branches of the constructor end in System.exit.
 */
package com.velsavia.apps.diffusion;

import com.velsavia.apps.mask.MaskBitSet;
import com.velsavia.dynamic.DynamicMaskSelectorWorker;
import com.velsavia.image.ImageUtils;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.MostLikePlane;
import com.velsavia.image.ReadableImage;
import com.velsavia.license.License;
import com.velsavia.platform.ExitStatus;
import com.velsavia.platform.Platform;
import com.velsavia.util.Build;
import com.velsavia.util.CommonOptions;
import com.velsavia.util.InvalidArgumentException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.UnrecognizedOptionException;

/**
 *
 * Command-line utility to fit diffusion models to diffusion-weighted images.
 * Without command-line mode, the diffusion analysis GUI is launched instead.
 *
 */
public final class DiffusionFitter
{

	/**
	 * Prefixes every error and warning line and is the name registered with the licence.
	 */
	public static final String PROGRAM_NAME = "DiffusionFitter";	
	/**
	 * Product name used, together with the build's major version, to look up the licence.
	 */
	static final String PRODUCT_NAME = "JimTools";
	/**
	 * These options are built in the static initialiser, and the ones without private are
	 * package-visible.
	 */
	static final Option GRAD_SPEC_OPTION;
	static final Option X_REVERSED_OPTION;
	static final Option Y_REVERSED_OPTION;
	static final Option Z_REVERSED_OPTION;
	private static final Option PAT_COORDS_OPTION;
	private static final Option N_CONTRASTS_OPTION;
	static final Option CONTIGUOUS_OPTION;
	private static final Option THRESHOLD_OPTION;
	private static final Option FIT_TYPE_OPTION;

	/**
	 * Holds every option the parser accepts and the usage text prints; it is also passed to
	 * CommonOptions.checkForDuplicateOptions before parsing.
	 */
	private static final Options OPTIONS;
	
	/**
	 * The main routine.
	 *
	 * @param arguments command line arguments.
	 */
	public static void main(String[] arguments)
	{
		// The object is created only for what its constructor does, and that constructor ends by
		// calling System.exit.
		new DiffusionFitter(arguments);
	} // end of main()

	// fields
	private DiffusionFitType fitType = DiffusionFitType.DEFAULT;
	/**
	 * Stays null when no threshold option is given, and is passed to the worker unchanged.
	 */
	private Double threshold = null;
	/**
	 * Zero means the option was not given; a value that is given is rejected unless it is at least
	 * 1.
	 */
	private int nContrasts = 0;
	private boolean contiguous = false;
	/**
	 * Stays null unless the old-orientation option is given and names a known plane.
	 */
	private MostLikePlane currentOrientation = null;
	private MostLikePlane newOrientation = null;
	/**
	 * Three states: null when no current orientation is given, false by default once one is given,
	 * and true only with the reverse-slices option.
	 */
	private Boolean reverseSlices = null;
	private boolean patCoords = false;
	private boolean xReversed = false;
	private boolean yReversed = false;
	private boolean zReversed = false;
	private boolean brainFinder = false;
	/**
	 * This default of 0.35 is replaced only when brain finding is enabled and the supplied value
	 * lies strictly between 0 and 1.
	 */
	private Float brainThreshold = 0.35f;
	private MaskBitSet mask = null;
	private File maskROIsFile = null;
	private boolean verbose = false;
	/**
	 * Filled from the positional arguments after the first, in the order they were given.
	 */
	private ReadableImage []inputImages = null;
	private String outputBaseName = null;
	/**
	 * Stays null without the grad-spec option; the option text says the gradients are then taken
	 * from the input images.
	 */
	private GradientSpec gradientSpec = null;
	
	/**
	 * Constructor for DTI command line tool.
	 *
	 * @param args command line arguments.
	 */
	private DiffusionFitter(final String[] args)
	{
		// Platform setup happens before the licence lookup and registration that depend on it.
		Platform.initialise();
		// A null licence ends the program with NO_LICENSE before any arguments are read.
		License licence = License.getLicense(PRODUCT_NAME, Build.getMajorVersion());
		if (licence == null)
			System.exit(ExitStatus.NO_LICENSE.getStatus());

		// register the licence
		Platform.registerProgram(PROGRAM_NAME, licence);
		
		CommonOptions.checkForDuplicateOptions(OPTIONS);

		if (Platform.isCommandLine())
		{
			// Returns only if all arguments are valid, because every rejection inside exits the
			// JVM.
			this.parseArguments(args);

			// the DiffusionFitterWorker does all the work
			try
			{
				// The null frame runs the worker without the GUI; an InvalidArgumentException
				// thrown while building it is caught by the outer handler.
				DiffusionFitterWorker worker = new DiffusionFitterWorker(this.inputImages, this.outputBaseName,
					this.nContrasts,
					this.contiguous,
					this.gradientSpec,
					this.patCoords,
					this.xReversed,
					this.yReversed,
					this.zReversed,
					this.fitType,
					this.threshold,
					this.brainFinder,
					this.brainThreshold,
					this.mask,
					this.maskROIsFile,
					this.newOrientation,
					this.currentOrientation,
					this.reverseSlices,
					(DiffusionAnalysisFrame)null,
					this.verbose);
				// After execute, get waits for the worker's ExitStatus, and that status becomes
				// the process exit code.
				worker.execute();
				try
				{
					ExitStatus exitCode = worker.get();
					// Any error message the worker recorded is printed before exiting with the
					// status it returned.
					if (worker.errorMessage != null)
						System.err.println(PROGRAM_NAME + ": ERROR: " + worker.errorMessage + ".");
					System.exit(exitCode.getStatus());
				}
				catch (InterruptedException e)
				{
					// Interruption and cancellation both map to the same CANCELLED_BY_USER status.
					System.exit(ExitStatus.CANCELLED_BY_USER.getStatus());
				}
				catch (CancellationException e)
				{
					System.exit(ExitStatus.CANCELLED_BY_USER.getStatus());
				}
				catch (java.util.concurrent.ExecutionException e)
				{
					// A failure inside the worker arrives wrapped in an ExecutionException; its
					// stack trace is printed and the status is INTERNAL_ERROR.
					System.err.println(PROGRAM_NAME + ": ERROR: " + e.getMessage() + ".");
					e.printStackTrace();
					System.exit(ExitStatus.INTERNAL_ERROR.getStatus());
				}
			}
			catch (InvalidArgumentException iae)
			{
				System.err.println(PROGRAM_NAME + ": ERROR: " + iae.getMessage() + ".");
				System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
			}
		}
		else // run the GUI
		{
			// In GUI mode this thread keeps the program alive until the frame sets quitMe.
			DiffusionAnalysisFrame gui = new DiffusionAnalysisFrame();
			gui.setVisible(true);
			while (! gui.quitMe)
			{
				try
				{
					// Polls every 100 ms; an interrupt is ignored, so only quitMe ends the loop.
					Thread.sleep(100);
				}
				catch (java.lang.InterruptedException ie) {}
			}
			gui.dispose();
		}
		// In practice only the GUI branch gets here, because each handled command-line outcome
		// above has already exited.
		System.exit(ExitStatus.NORMAL.getStatus());

	} // end of Constructor



	/**
	 * Parses command line arguments.
	 * The member variables holding the fitting settings are set by this method.
	 *
	 * @param arguments the command line arguments.
	 */
	private void parseArguments(final String []arguments)
	{
		// GnuParser is the legacy Commons CLI parser that matches the OptionBuilder-built options
		// below.
		final CommandLineParser parser = new GnuParser();
		try
		{
			// Unknown options and other parse failures are thrown here and handled at the end of
			// the method.
			final CommandLine cl = parser.parse(OPTIONS, arguments);

			// process each option in turn

			if (cl.hasOption(CommonOptions.HELP.getOpt()))
			{
				// Help and version are checked first, so they exit even when the rest of the
				// arguments are wrong.
				this.printUsage();
				System.exit(ExitStatus.HELP_REQUESTED.getStatus());
			}
			if (cl.hasOption(CommonOptions.VERSION.getOpt()))
			{
				Build.printVersion();
				System.exit(ExitStatus.NORMAL.getStatus());
			}

			if (cl.hasOption(CommonOptions.VERBOSE.getOpt()))
			{
				this.verbose = true;
			}

			if (cl.hasOption(PAT_COORDS_OPTION.getOpt()))
			{
				this.patCoords = true;
			}

			if (cl.hasOption(X_REVERSED_OPTION.getOpt()))
			{
				this.xReversed = true;
			}

			if (cl.hasOption(Y_REVERSED_OPTION.getOpt()))
			{
				this.yReversed = true;
			}

			if (cl.hasOption(Z_REVERSED_OPTION.getOpt()))
			{
				this.zReversed = true;
			}

			if (cl.hasOption(CommonOptions.BRAINFINDER.getOpt()))
			{
				this.brainFinder = true;
			}

			// The brain threshold is honoured only if the brain-finder option was also given,
			// which is why the brain-finder check must come before this block.
			if (cl.hasOption(DynamicMaskSelectorWorker.BT_OPTION.getOpt()))
			{
				if (this.brainFinder)
				{
					try
					{
						this.brainThreshold = Float.parseFloat(cl.getOptionValue(DynamicMaskSelectorWorker.BT_OPTION.getOpt()));
						// The negated comparisons also reject NaN; for example 0.35 passes, while
						// 0, 1.0 and NaN all fail.
						if (!(this.brainThreshold > 0.0f) || !(this.brainThreshold < 1.0f))
						{
							System.err.println(PROGRAM_NAME + ": ERROR: brain threshold fraction must be between 0 and 1 exclusive.");
							System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
						}
					}
					catch (NumberFormatException e)
					{
						System.err.println(PROGRAM_NAME + ": ERROR: bad brain threshold fraction: " + cl.getOptionValue(DynamicMaskSelectorWorker.BT_OPTION.getOpt()) + ".");
						System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
					}
				}
				else
					System.err.println(PROGRAM_NAME + ": WARNING: brain isolation not enabled; brain threshold fraction ignored.");
			}

			if (cl.hasOption(CommonOptions.MASK_IMAGE.getOpt()))
			{
				final String maskImageName = cl.getOptionValue(CommonOptions.MASK_IMAGE.getOpt());
				try
				{
					// assume that the mask image is a mask
					final ReadableImage maskImg = ImageUtils.getReadableImage(maskImageName);
					// The mask image is read into a MaskBitSet and closed straight away.
					this.mask = new MaskBitSet(maskImg);
					ImageUtils.closeImages(maskImg);
				}
				catch (InvalidImageException iie)
				{
					System.err.println(PROGRAM_NAME + ": ERROR: could not open mask image: " + iie.getMessage());
					System.exit(ExitStatus.IMAGE_OPEN_ERROR.getStatus());
				}
			}

			if (cl.hasOption(CommonOptions.MASK_ROIS.getOpt()))
			{
				final String maskROIsName = cl.getOptionValue(CommonOptions.MASK_ROIS.getOpt());
				// Only the path is stored here; the file is not opened during parsing.
				this.maskROIsFile = new File(maskROIsName);
			}

			if (cl.hasOption(N_CONTRASTS_OPTION.getOpt()))  // get the number of contrasts specified
			{
				String optString = cl.getOptionValue(N_CONTRASTS_OPTION.getOpt());
				try
				{
					this.nContrasts = Integer.parseInt(optString);
				}
				catch (NumberFormatException nfe) // if parsing failed
				{
					System.err.println(PROGRAM_NAME + ": ERROR: bad number of diffusion weightings: " + optString + ".");
					System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
				}
				// Values such as 0 or -3 parse as integers but are rejected here.
				if (this.nContrasts <= 0)
				{
					System.err.println(PROGRAM_NAME + ": ERROR: bad number of diffusion weightings (must be at least 1).");
					System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
				}
			}

			if (cl.hasOption(CONTIGUOUS_OPTION.getOpt()))
				this.contiguous = true;

			if (cl.hasOption(THRESHOLD_OPTION.getOpt()))
			{
				try
				{
					// Double.valueOf accepts forms such as 1e3; the threshold stays null if the
					// option is absent.
					this.threshold = Double.valueOf(cl.getOptionValue(THRESHOLD_OPTION.getOpt()));
				}
				catch (NumberFormatException nfe)
				{
					System.err.println(PROGRAM_NAME + ": ERROR: bad threshold value.");
					System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
				}
			}

			if (cl.hasOption(GRAD_SPEC_OPTION.getOpt()))
			{
				final String gradFileName = cl.getOptionValue(GRAD_SPEC_OPTION.getOpt());
				// The try-with-resources block closes the stream once GradientSpec has read it;
				// FileNotFoundException is caught before IOException because it is a subclass of
				// it.
				try (FileInputStream strm = new FileInputStream(gradFileName))
				{
					this.gradientSpec = new GradientSpec(strm);
				}
				catch (FileNotFoundException fnfe) // in case file isn't readable
				{
					System.err.println(PROGRAM_NAME + ": ERROR: gradient/b-matrices file (" + gradFileName + ") not found.");
					System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
				}
				catch (IOException ioe) // in case file isn't readable
				{
					System.err.println(PROGRAM_NAME + ": ERROR: couldn't read B-matrices: " + ioe.getMessage() + ".");
					System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
				}
			}

			if (cl.hasOption(FIT_TYPE_OPTION.getOpt()))
			{
				try
				{
					// An unknown type name prints every valid type with its description before
					// exiting.
					this.fitType = DiffusionFitType.getInstance(cl.getOptionValue(FIT_TYPE_OPTION.getOpt()));
				}
				catch (InvalidArgumentException iae)
				{
					System.err.println(PROGRAM_NAME + ": ERROR: " + iae.getMessage() + ".");
					System.err.println("Valid fit types are:");
					for (DiffusionFitType f: DiffusionFitType.values())
						System.err.println("      " + f.toString() + " (" + f.getDescription() + ")");
					System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
				}
			}


			if (cl.hasOption(CommonOptions.ORIENT.getOpt()))
			{
				String orientSpec = cl.getOptionValue(CommonOptions.ORIENT.getOpt());
				try
				{
					// A name fails either by throwing or by mapping to UNKNOWN, and both cases are
					// rejected.
					this.newOrientation = MostLikePlane.getInstance(orientSpec);
				}
				catch (InvalidArgumentException iae)
				{
					System.err.println(PROGRAM_NAME + ": ERROR: couldn't get new orientation: " + iae.getMessage() + ".");
					System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
				}

				if (this.newOrientation == MostLikePlane.UNKNOWN)
				{
					System.err.println(PROGRAM_NAME + ": ERROR: invalid new orientation: " + orientSpec + ".");
					System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
				}
			}

			if (cl.hasOption(CommonOptions.OLD_ORIENT.getOpt()))
			{
				String orientSpec = cl.getOptionValue(CommonOptions.OLD_ORIENT.getOpt());
				try
				{
					this.currentOrientation = MostLikePlane.getInstance(orientSpec);
				}
				catch (InvalidArgumentException iae)
				{
					System.err.println(PROGRAM_NAME + ": ERROR: couldn't get current orientation: " + iae.getMessage() + ".");
					System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
				}

				if (this.currentOrientation == MostLikePlane.UNKNOWN)
				{
					System.err.println(PROGRAM_NAME + ": ERROR: invalid current orientation: " + orientSpec + ".");
					System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
				}
			}

			// This check needs currentOrientation, so it must stay after the old-orientation block
			// above.
			if (cl.hasOption(CommonOptions.REVERSE_SLICES.getOpt()))
			{
				if (this.currentOrientation == null)
				{
					System.err.println(PROGRAM_NAME + ": ERROR: option -" + CommonOptions.REVERSE_SLICES.getOpt() +
						" may only be used if you also set the current orientation.");
					System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
				}
				this.reverseSlices = true;
			}
			else if (this.currentOrientation != null)
				this.reverseSlices = false;  // default

			// Positional arguments are the output base name followed by one or more images; for
			// example, "out a.img b.img" gives base name "out" and 2 input images.
			final String[] roiNameList = cl.getArgs();
			if (roiNameList == null || roiNameList.length < 2)
			{
				System.err.println(PROGRAM_NAME + ": specify at leat 2 non-optional arguments.");
				this.printUsage();
				System.exit(ExitStatus.NOT_ENOUGH_ARGUMENTS.getStatus());
			}

			// get the output file name prefix
			this.outputBaseName = roiNameList[0];
			int nInputImages = roiNameList.length - 1;
			// if number of diffusion weightings not set, and we need it
			if (this.nContrasts <= 0 && this.gradientSpec == null && nInputImages == 1)
			{
				System.err.println(PROGRAM_NAME + ": ERROR: the number of diffusion weightings must be specified using option -" +
					N_CONTRASTS_OPTION.getOpt() + ".");
				System.exit(ExitStatus.MISSING_ARGUMENT.getStatus());
			}

			// get the input image(s)
			this.inputImages = new ReadableImage[nInputImages];
			for (int i = 0; i < nInputImages; i++)
			{
				try
				{
					// Image i comes from positional argument i+1, because argument 0 is the output
					// base name.
					this.inputImages[i] = ImageUtils.getReadableImage(roiNameList[1 + i]);
				}
				catch (InvalidImageException iie)
				{
					System.err.println(PROGRAM_NAME + ": ERROR opening input file " + roiNameList[1 + i] + ": " + iie.getMessage() + ".");
					System.exit(ExitStatus.IMAGE_OPEN_ERROR.getStatus());
				}
			}
		}
		catch (UnrecognizedOptionException uoe)
		{
			// UnrecognizedOptionException is a subclass of ParseException, so it must be caught
			// first; both print usage and use the same exit status.
			System.err.println(uoe.getMessage());
			this.printUsage();
			System.exit(ExitStatus.UNRECOGNIZED_ARGUMENT.getStatus());
		}

		catch (ParseException pe)
		{
			System.err.println(pe.getMessage());
			this.printUsage();
			System.exit(ExitStatus.UNRECOGNIZED_ARGUMENT.getStatus());
		}
	} // end of parseArguments()

	/**
	 * Prints the command line usage message.
	 */
	private void printUsage()
	{
		// The trailing text describes the positional arguments that parseArguments expects.
		CommonOptions.printUsage(PROGRAM_NAME, OPTIONS, "outputBaseName image1 [image2] [image3] ...");
	} // end of printUsage()


	/* Initialises the Options objects. */
	static
	{
		// Gradient options
		OptionBuilder.hasArg(true);
		// OptionBuilder keeps its settings in static state until create uses and resets them, so
		// each group of calls must end in its own create.
		OptionBuilder.withDescription("Indicates that the gradient vector/B-matrix set should be obtained from a gradient" +
			" specification XML file. If this option is not used, an attempt will be made to obtain the gradient specification" +
			" from the input image(s).");
		OptionBuilder.withLongOpt("grad-spec");
		GRAD_SPEC_OPTION = OptionBuilder.create("g");

		OptionBuilder.hasArg(false);
		OptionBuilder.withDescription("Indicates that the x-gradient sign is opposite to convention.");
		OptionBuilder.withLongOpt("x-reversed");
		X_REVERSED_OPTION = OptionBuilder.create("X");

		OptionBuilder.hasArg(false);
		OptionBuilder.withDescription("Indicates that the y-gradient sign is opposite to convention.");
		OptionBuilder.withLongOpt("y-reversed");
		Y_REVERSED_OPTION = OptionBuilder.create("Y");

		OptionBuilder.hasArg(false);
		OptionBuilder.withDescription("Indicates that the z-gradient sign is opposite to convention.");
		OptionBuilder.withLongOpt("z-reversed");
		Z_REVERSED_OPTION = OptionBuilder.create("Z");

		OptionBuilder.hasArg(false);
		OptionBuilder.withDescription("Specifies that the gradient/b-matrices are defined in a patient-centric coordinate " +
			"system (R-L, A-P, I-S) and need to be transformed to the image.");
		OptionBuilder.withLongOpt("pat-coords");
		PAT_COORDS_OPTION = OptionBuilder.create("p");

		// These three are clones, so the descriptions set below change only this program's copies
		// and not the shared CommonOptions.
		N_CONTRASTS_OPTION = (Option) CommonOptions.N_CONTRASTS.clone();

		CONTIGUOUS_OPTION = (Option) CommonOptions.CONTIGUOUS.clone();

		THRESHOLD_OPTION = (Option) CommonOptions.THRESHOLD.clone();

		OptionBuilder.hasArg(true);
		OptionBuilder.withLongOpt("fit-type");
		OptionBuilder.withArgName("type");
		// This option gets no description here; it is set below from the list of fit types.
		FIT_TYPE_OPTION = OptionBuilder.create("f");

		// a collection of the above options
		OPTIONS = new Options();
		// The shared CommonOptions instances are added directly, not cloned.
		OPTIONS.addOption(CommonOptions.HELP);
		OPTIONS.addOption(CommonOptions.VERSION);
		OPTIONS.addOption(CommonOptions.VERBOSE);
		OPTIONS.addOption(GRAD_SPEC_OPTION);
		OPTIONS.addOption(X_REVERSED_OPTION);
		OPTIONS.addOption(Y_REVERSED_OPTION);
		OPTIONS.addOption(Z_REVERSED_OPTION);
		OPTIONS.addOption(CommonOptions.BRAINFINDER);
		OPTIONS.addOption(DynamicMaskSelectorWorker.BT_OPTION);
		OPTIONS.addOption(CommonOptions.MASK_IMAGE);
		OPTIONS.addOption(CommonOptions.MASK_ROIS);

		N_CONTRASTS_OPTION.setDescription("Sets the number of diffusion weightings in the single input image. Ignored if there is more than one input image, or if the gradients are specified in an XML file.");
		OPTIONS.addOption(N_CONTRASTS_OPTION);
		CONTIGUOUS_OPTION.setDescription("Specify that the different diffusion weightings are contiguous in the input image(s).");
		THRESHOLD_OPTION.setDescription("Sets an intensity threshold for fitting. If, at one location, all pixel values are below the threshold, that pixel isn't fitted.");
		OPTIONS.addOption(CONTIGUOUS_OPTION);
		OPTIONS.addOption(THRESHOLD_OPTION);

		// The help text lists each fit type as "name (description)", so it follows
		// DiffusionFitType automatically.
		String s = "Sets the diffusion fitting type. <type> must be one of:";
		for (DiffusionFitType ft : DiffusionFitType.values())
			s += " " + ft.toString() + " (" + ft.getDescription() + ")";
		s += ".";
		FIT_TYPE_OPTION.setDescription(s);
		OPTIONS.addOption(FIT_TYPE_OPTION);
		OPTIONS.addOption(CommonOptions.ORIENT);
		OPTIONS.addOption(CommonOptions.OLD_ORIENT);
		OPTIONS.addOption(CommonOptions.REVERSE_SLICES);

	} // end of static{}

} // end of DiffusionFitter class
