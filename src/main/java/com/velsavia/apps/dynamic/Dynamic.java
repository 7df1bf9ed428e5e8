/*
 * Entry point for dynamic time-series analysis, run either from the command line or through a GUI
 * frame. The static initializer builds one Options set from the shared common options plus the
 * options of each known dynamic model, fetched by reflection. In command-line mode the constructor
 * checks the license and then calls parseArguments, which fills the instance fields, loads the
 * input images and builds the model last. Those fields are passed to a DynamicWorker, which is
 * run, waited on, and whose ExitStatus becomes the process exit code. Otherwise a
 * DynamicAnalysisFrame is shown and polled until it asks to quit.
 */
package com.velsavia.apps.dynamic;

import com.velsavia.apps.mask.MaskBitSet;
import com.velsavia.apps.register.TSRegister;
import com.velsavia.dynamic.DynamicMaskSelectorWorker;
import com.velsavia.dynamic.DynamicModel;
import com.velsavia.dynamic.DynamicModelSelection;
import com.velsavia.filter.GaussianBlurFilter;
import com.velsavia.image.ImageUtils;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.ReadableImage;
import com.velsavia.license.License;
import com.velsavia.platform.ExitStatus;
import com.velsavia.platform.Platform;
import com.velsavia.util.Build;
import com.velsavia.util.CommonOptions;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.MultiContrastAnalysisFrame;
import com.velsavia.util.Util;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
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
 * Main method for the Dynamic application.
 */

public class Dynamic
{
	/**
	 * The application name.
	 */
	public static final String appName = "Dynamic";

	/**
	 * The option used to specify the number of steady-states (transient)
	 */
	public static final Option steadyStatesOption;

	/**
	 * The option used to create the residuals image.
	 */
	static final Option residualsOption;

	/** The 'contiguous' option. */
	static final Option contiguousOption = (Option) CommonOptions.CONTIGUOUS.clone();

	/** the n-times option. */
	static final Option nTimesOption;

	/**
	 * Product name passed with the build's major version to License.getLicense; a null license
	 * makes the constructor exit with NO_LICENSE before anything else runs.
	 */
	private static final String licenseProduct = "JimTools";

	// all the options, including those of the known dynamic models
	private static final Options options;

	/**
	 * OptionBuilder keeps static state that create() consumes and resets, so each group of builder
	 * calls must come directly before its own create() call, with no other builder use in between.
	 */
	static
	{
		// the option to set the number of steady-state images
		OptionBuilder.hasArg(true);
		OptionBuilder.withDescription("Sets the number of pre-steady state time points (default: 0). Analysis discards the pre-steady-state images.");
		OptionBuilder.withLongOpt("steady-states");
		OptionBuilder.withArgName("integer");
		OptionBuilder.withType(1);
		steadyStatesOption = OptionBuilder.create("s");

		// the "produce residuals" option
		OptionBuilder.hasArg(false);
		OptionBuilder.withDescription("Creates an image of the residuals between the data and the model.");
		OptionBuilder.withLongOpt("residuals");
		residualsOption = OptionBuilder.create("d");

		// Cloned so that the description and long name set below change only this application's
		// copy, not the shared CommonOptions.N_CONTRASTS object.
		nTimesOption = (Option) CommonOptions.N_CONTRASTS.clone();

		options = new Options();
		options.addOption(CommonOptions.HELP);
		options.addOption(CommonOptions.VERSION);
		options.addOption(CommonOptions.VERBOSE);
		options.addOption(CommonOptions.BRAINFINDER);
		options.addOption(DynamicMaskSelectorWorker.BT_OPTION);
		options.addOption(CommonOptions.MASK_IMAGE);
		options.addOption(CommonOptions.MASK_ROIS);
		// Changes the cloned contiguous option only; the shared CommonOptions.CONTIGUOUS keeps its
		// own text.
		contiguousOption.setDescription("Specify that the different time points are contiguous" +
			" in the input image(s).");
		options.addOption(contiguousOption);
		options.addOption(Dynamic.steadyStatesOption);
		options.addOption(GaussianBlurFilter.BLUR_FWHM);
		options.addOption(Dynamic.residualsOption);
		options.addOption(DynamicModelSelection.MODEL_SELECTION_OPTION);
		options.addOption(CommonOptions.THRESHOLD);
		nTimesOption.setDescription("Set the number of time points in the input image (necessary" +
			" only when a single input image is used).");
		nTimesOption.setLongOpt("n-times");
		options.addOption(nTimesOption);
		options.addOption(CommonOptions.DELTA_T);
		options.addOption(TSRegister.REGISTER_OPTION);

		// now add options for all the known models
		for (Class dynamicModelClass : DynamicModelSelection.getKnownClasses())
		{
			// Any failure here, such as a missing method, a non-static method or a wrong return
			// type, ends class initialisation with an InternalError, so the application cannot
			// start at all.
			try
			{
				Method getModelOptions = dynamicModelClass.getMethod("getModelOptions");
				Option[] dynamicModelOptions = (Option[]) getModelOptions.invoke(null);
				for (Option dynamicModelOption : dynamicModelOptions)
					options.addOption(dynamicModelOption);
			}
			catch (Throwable t)
			{
				t.printStackTrace(System.err);
				throw new InternalError(t.getMessage());
			}
		}
	}

	/**
	 * Stays null until parseArguments creates the model by reflection, after the image geometry is
	 * known.
	 */
	DynamicModel model = null;

	/**
	 * Null means no threshold was given on the command line.
	 */
	Double threshold = null;

	boolean contiguous = false;

	private boolean useBrainFinder = false;

	/**
	 * Default fraction; it is replaced only when brain finding is enabled and the fraction is
	 * strictly between 0 and 1.
	 */
	private Float brainThresholdFraction = 0.35f;

	private MaskBitSet binaryMask = null;

	private File maskROIFile = null;

	boolean register = false;

	/**
	 * Left at 0.0 unless the blur option is given; negative values are rejected.
	 */
	float smoothingFWHM = 0.0f;

	boolean createResiduals = false;

	boolean verbose = false;

	ReadableImage[] inputImages = null;

	String outputBaseName = null;

	/**
	 * Overridden by the delta-t option, which must be strictly positive.
	 */
	float timeBetweenImages = 1.0f;

	/**
	 * -1 means not given: with several input images it must stay negative and is derived from the
	 * images; with one image it must be set to a positive divisor of the slice count.
	 */
	int nTimes = -1;

	/**
	 * Number of leading time points to discard; negative values are rejected and 0 is accepted.
	 */
	int nSteadyStates = 0;

	/**
	 * Package friendly no-arg constructor.
	 */
	Dynamic()
	{
	}

	/**
	 * Main constructor.
	 *
	 * @param args the command line arguments.
	 */
	private Dynamic(String[] args)
	{
		// Platform setup must come before the license lookup and program registration that follow.
		Platform.initialise();

		License license = License.getLicense(Dynamic.licenseProduct, Build.getMajorVersion());
		if (license == null)
			System.exit(ExitStatus.NO_LICENSE.getStatus());
		Platform.registerProgram(Dynamic.appName, license);

		// do some simple checks so that the programmer hasn't mistakenly
		// used duplicate option strings
		CommonOptions.checkForDuplicateOptions(options);

		// Chooses between batch processing of the parsed arguments and the interactive frame.
		if (Platform.isCommandLine())
		{
			// Returns only if every argument is valid; any error calls System.exit, so afterwards
			// the images, output base name, time count and model are all set.
			this.parseArguments(args, options, Dynamic.appName);

			// OK - we can create the worker
			DynamicWorker worker = null;

			// If the worker constructor rejects an argument the process exits, so the execute call
			// below never sees a null worker.
			try
			{
				worker = new DynamicWorker(Dynamic.appName,
					this.inputImages,
					this.outputBaseName,
					this.contiguous,
					this.nTimes,
					this.timeBetweenImages,
					this.nSteadyStates,
					this.model,
					this.threshold,
					this.useBrainFinder,
					this.brainThresholdFraction,
					this.binaryMask,
					this.maskROIFile,
					this.register,
					this.smoothingFWHM,
					this.createResiduals,
					this.verbose);
			}
			catch (InvalidArgumentException ex)
			{
				System.err.println(Dynamic.appName + ": ERROR: invalid argument: " + ex.getMessage() + ".");
				System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
			}
			// Starts the analysis; get() below blocks until it finishes and returns its
			// ExitStatus.
			worker.execute();
			try
			{
				// we wait here for normal termination
				ExitStatus exitStatus = worker.get();
				// The worker's error message is reported whatever status it returns, and that
				// status becomes the process exit code.
				if (worker.errorMessage != null)
					System.err.println(Dynamic.appName + ": ERROR: " + worker.errorMessage + ".");
				System.exit(exitStatus.getStatus());
			}
			catch (InterruptedException ex)
			{
				System.err.println(Dynamic.appName + ": interrupted.");
				System.exit(ExitStatus.CANCELLED_BY_USER.getStatus());
			}
			catch (java.util.concurrent.CancellationException ex)
			{
				System.err.println(Dynamic.appName + ": cancelled.");
				System.exit(ExitStatus.CANCELLED_BY_USER.getStatus());
			}
			catch (java.util.concurrent.ExecutionException ex)
			{
				// The worker threw during its run; the stack trace is printed and the exit status
				// is INTERNAL_ERROR.
				System.err.println(Dynamic.appName + ": ERROR: execution error: " + ex.getMessage() + ".");
				ex.printStackTrace();
				System.exit(ExitStatus.INTERNAL_ERROR.getStatus());
			}
		}
		else
		{
			// set the default directory
			File startupDir = Util.getPreferredStartupDirectory();
			// The preferred directory is applied only if it exists and is a directory; otherwise
			// user.dir is left unchanged.
			if (startupDir != null && startupDir.exists() && startupDir.isDirectory())
				System.setProperty("user.dir", startupDir.getPath());

			// not in command-line mode - bring up the GUI
			DynamicAnalysisFrame frame = new DynamicAnalysisFrame();
			frame.setVisible(true);
			// Polls every 100 ms until the frame sets quitMe; interrupts are ignored and polling
			// goes on.
			while (!frame.quitMe)
			{
				try
				{
					Thread.sleep(100);
				}
				catch (InterruptedException ex) {}
			}
		}

		// Reached only from the GUI branch, because every command-line path has already called
		// System.exit.
		System.exit(ExitStatus.NORMAL.getStatus());
	}


	/**
	 * The main method for the Dynamic application.
	 *
	 * @param args command line arguments.
	 */
	public static void main(String[] args)
	{
		// All the work happens in the constructor, which always ends the JVM.
		new Dynamic(args);
	}

	/**
	 * Parses the command line arguments, and loads the input image(s).
	 *
	 * @param argv    the command line arguments.
	 * @param options the command line options, as defined in class variable {@link
	 *                #options options}
	 * @param name    the application name
	 */
	void parseArguments(String[] argv,
						Options options,
						String name)
	{
		// GnuParser is the Commons CLI parser used here; parsing runs before the help check, so an
		// unknown option fails even when help is also requested.
		CommandLineParser parser = new GnuParser();
        try
        {
			CommandLine line = parser.parse(options, argv);

			// Help and version are handled before the other options, so nothing else is validated
			// when either is present.
			if (line.hasOption(CommonOptions.HELP.getOpt()))
			{
				Dynamic.printUsage(name, options);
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

			if (line.hasOption(CommonOptions.BRAINFINDER.getOpt()))
			{
				this.useBrainFinder = true;
			}

			// The fraction is used only when brain finding is on; otherwise a warning is printed
			// and the default stays. For example, 0.35 is accepted, while 1.0 and NaN both fail
			// the range test.
			if (line.hasOption(DynamicMaskSelectorWorker.BT_OPTION.getOpt()))
			{
				if (this.useBrainFinder)
				{
					try
					{
						this.brainThresholdFraction = Float.parseFloat(line.getOptionValue(DynamicMaskSelectorWorker.BT_OPTION.getOpt()));
						if (!(brainThresholdFraction > 0.0f && brainThresholdFraction < 1.0f))
						{
							System.err.println(Dynamic.appName + ": ERROR: brain threshold fraction must be between 0 and 1 exclusive.");
							System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
						}
					}
					catch (NumberFormatException ex)
					{
						System.err.println(Dynamic.appName + ": ERROR: bad brain threshold fraction: "
							+ line.getOptionValue(DynamicMaskSelectorWorker.BT_OPTION.getOpt()) + ".");
						System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
					}
				}
				else
					System.err.println(Dynamic.appName + ": WARNING: " +
						"brain isolation not enabled; brain threshold fraction ignored.");
			}

			// The mask image is opened and turned into a bit set at once, so an unreadable mask
			// stops the run before any input image is loaded.
			if (line.hasOption(CommonOptions.MASK_IMAGE.getOpt()))
			{
				String maskImageBasename = line.getOptionValue(CommonOptions.MASK_IMAGE.getOpt());
				try
				{
					ReadableImage maskImage = ImageUtils.getReadableImage(maskImageBasename);
					this.binaryMask = new MaskBitSet(maskImage);
				}
				catch (InvalidImageException e)
				{
					System.err.println(Dynamic.appName + ": ERROR: could not open mask image: " + e.getMessage());
					System.exit(ExitStatus.IMAGE_OPEN_ERROR.getStatus());
				}
			}

			// Only the path is stored; the file is neither opened nor checked here.
			if (line.hasOption(CommonOptions.MASK_ROIS.getOpt()))
			{
				final String maskROIFileName = line.getOptionValue(CommonOptions.MASK_ROIS.getOpt());
				this.maskROIFile = new File(maskROIFileName);
			}

			// Zero is accepted; only unparseable or negative widths are rejected.
			if (line.hasOption(GaussianBlurFilter.BLUR_FWHM.getOpt()))
			{
				try
				{
					this.smoothingFWHM = Float.parseFloat(line.getOptionValue(
						GaussianBlurFilter.BLUR_FWHM.getOpt()));
				}
				catch (NumberFormatException ex)
				{
					System.err.println(Dynamic.appName + ": ERROR: invalid smoothing filter FWHM value: "
						+ ex.getMessage() + ".");
					System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
				}
				if (this.smoothingFWHM < 0.0f)
				{
					System.err.println(Dynamic.appName + ": ERROR: invalid negative smoothing filter FWHM value: "
						+ this.smoothingFWHM + ".");
					System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
				}
			}

			if (line.hasOption(Dynamic.residualsOption.getOpt()))
				this.createResiduals = true;

			if (line.hasOption(TSRegister.REGISTER_OPTION.getOpt()))
				this.register = true;

			if (line.hasOption(Dynamic.contiguousOption.getOpt()))
				this.contiguous = true;

			if (line.hasOption(CommonOptions.THRESHOLD.getOpt()))
			{
				try
				{
					this.threshold = Double.valueOf(line.getOptionValue(
						CommonOptions.THRESHOLD.getOpt()));
				}
				catch (NumberFormatException ex)
				{
					System.err.println(Dynamic.appName + ": ERROR: invalid threshold value: "
						+ ex.getMessage() + ".");
					System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
				}
			}

			// Only the parse is checked here; the value is checked against the loaded images
			// further down.
			if (line.hasOption(Dynamic.nTimesOption.getOpt()))
			{
				try
				{
					this.nTimes = Integer.parseInt(line.getOptionValue(Dynamic.nTimesOption.getOpt()));
				}
				catch (NumberFormatException ex)
				{
					System.err.println(Dynamic.appName + ": ERROR: invalid number of time points: "
						+ ex.getMessage() + ".");
					System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
				}
			}

			if (line.hasOption(Dynamic.steadyStatesOption.getOpt()))
			{
				try
				{
					this.nSteadyStates = Integer.valueOf(line.getOptionValue(Dynamic.steadyStatesOption.getOpt()));
					if (this.nSteadyStates < 0)
					{
						System.err.println(Dynamic.appName + ": ERROR: number of pre-steady-state images must be" +
							" positive (" + this.nSteadyStates + " supplied).");
						System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
					}
				}
				catch (NumberFormatException ex)
				{
					System.err.println(Dynamic.appName + ": ERROR: invalid number of pre-steady-state images: "
						+ ex.getMessage() + ".");
					System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
				}
			}

			if (line.hasOption(CommonOptions.DELTA_T.getOpt()))
			{
				String deltaTimeString = line.getOptionValue(CommonOptions.DELTA_T.getOpt());
				try
				{
					this.timeBetweenImages = Float.parseFloat(deltaTimeString);
				}
				catch (NumberFormatException ex)
				{
					System.err.println(Dynamic.appName + ": ERROR invalid time between images: " + deltaTimeString + ".");
					System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
				}
				// Zero and negative intervals are rejected after a successful parse.
				if (this.timeBetweenImages <= 0.0f)
				{
					System.err.println(Dynamic.appName + ": ERROR invalid time between images: "
						+ this.timeBetweenImages + " (must be positive).");
					System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
				}
			}

			// find the user selected model class
			Class modelClass = null;
			try
			{
				// The model class is resolved before the images are read, so a bad model name
				// fails without opening any files.
				modelClass = DynamicModelSelection.getModelClass(
					line.getOptionValue(DynamicModelSelection.MODEL_SELECTION_OPTION.getOpt()));
			}
			catch (InvalidArgumentException ex)
			{
				System.err.println(Dynamic.appName + ": ERROR: invalid model: "
					+ ex.getMessage() + ".");
				System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
			}

			// now deal with all other arguments
			String[] args = line.getArgs();

			// check for validity of input image file arguments
			if (args == null || args.length < 2)
			{
				System.err.println(Dynamic.appName + ": ERROR: not enough arguments.");
				Dynamic.printUsage(name, options);
				System.exit(ExitStatus.NOT_ENOUGH_ARGUMENTS.getStatus());
			}

			// get the base name of the output file
			this.outputBaseName = args[0];

			// read the input images one by one
			int nInputImages = args.length - 1;
			this.inputImages = new ReadableImage[nInputImages];

			for (int i = 0; i < nInputImages; i++)
			{
				try
				{
					// Images are opened in command-line order, and the first failure exits.
					this.inputImages[i] = ImageUtils.getReadableImage(args[1 + i]);
				}
				catch (InvalidImageException ex)
				{
					System.err.println(Dynamic.appName + ": ERROR opening input file " +
						args[1 + i] + ": " + ex.getMessage());
					System.exit(ExitStatus.IMAGE_OPEN_ERROR.getStatus());
				}
			}

			// set the number of time points from the input image(s)
			if (nInputImages > 1)
			{
				if (this.nTimes >= 0)
				{
					System.err.println(Dynamic.appName + ": ERROR: " +
						"you may not specify the number of time points with multiple input images.");
					System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
				}

				if (this.contiguous)
					this.nTimes = this.inputImages[0].getNSlices();
				else
					this.nTimes = this.inputImages.length;
			}
			else
			{
				// With one image the count must be given explicitly; the -1 default is rejected
				// here.
				if (this.nTimes <= 0)
				{
					System.err.println(Dynamic.appName + ": ERROR: specify the number of " +
						"time points in the input image with option -" + nTimesOption.getOpt() + ".");
					System.exit(ExitStatus.CONFLICTING_ARGUMENTS.getStatus());
				}

				// The slices must split evenly into time points. For example, 60 slices with
				// nTimes 20 passes, but with 25 it fails because 60 % 25 = 10.
				if (this.inputImages[0].getTotalNSlices() % this.nTimes != 0)
				{
					System.err.println(Dynamic.appName + ": ERROR: total number of slices" +
						" (" + this.inputImages[0].getTotalNSlices() + ")" +
						" is not a multiple of the number of time points" +
						" (" + this.nTimes + ").");
					System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
				}
			}

			// get the image dimensions and the number of slice locations
			int nCols = this.inputImages[0].getNCols();
			int nRows = this.inputImages[0].getNRows();
			// Slice locations depend on nTimes and on whether the data is contiguous, so nTimes
			// must be final before this call.
			int nSliceLocations = MultiContrastAnalysisFrame.getNSliceLocations(this.inputImages,
				this.nTimes, this.contiguous, "time points");

			// Every model must have a public constructor with exactly these types, in this order:
			// the parsed line, nTimes, time between images, steady states, columns, rows and slice
			// locations. The model reads its own options from the line.
			Class[] constructorArgTypes = {CommandLine.class, Integer.TYPE, Float.TYPE, Integer.TYPE, Integer.TYPE, Integer.TYPE, Integer.TYPE};
			try
			{
				Constructor modelConstructor = modelClass.getConstructor(constructorArgTypes);
				this.model = (DynamicModel) modelConstructor.newInstance(line, this.nTimes,
					this.timeBetweenImages, this.nSteadyStates, nCols, nRows, nSliceLocations);
			}
			catch (InstantiationException ex)
			{
				System.err.println(Dynamic.appName + ": ERROR: could not create " + modelClass + ": " +
					ex.getMessage() + ".");
				System.exit(ExitStatus.INTERNAL_ERROR.getStatus());
			}
			catch (NoSuchMethodException ex)
			{
				// Prints the required parameter types, separated by commas, so a model author can
				// see the expected signature.
				System.err.print(Dynamic.appName + ": ERROR: the " + modelClass + " must be provided with" +
					" a constructor " + modelClass + "(");
				for (int i = 0; i < constructorArgTypes.length; i++)
				{
					System.out.print(constructorArgTypes[i].getName());
					if (i != constructorArgTypes.length - 1)
						System.out.print(",");
				}
				System.out.println(")");

				System.exit(ExitStatus.INTERNAL_ERROR.getStatus());
			}
			catch (IllegalAccessException ex)
			{
				System.err.println(Dynamic.appName + ": ERROR: illegal access: " + ex.getMessage() + ".");
				System.exit(ExitStatus.INTERNAL_ERROR.getStatus());
			}
			catch (InvocationTargetException ex)
			{
				// An exception thrown inside the model constructor arrives wrapped; its cause's
				// message is reported as a bad option.
				ex.printStackTrace();
				System.err.println(Dynamic.appName + ": ERROR: bad option: " + ex.getCause().getMessage() + ".");
				System.exit(ExitStatus.INTERNAL_ERROR.getStatus());
			}
        }
        catch (UnrecognizedOptionException ex)
        {
            // This catch must come before the ParseException catch, since
            // UnrecognizedOptionException is a subclass and would otherwise be hidden.
            System.err.println("unrecognised option :" + ex.getMessage());
            Dynamic.printUsage(name, options);
            System.exit(ExitStatus.UNRECOGNIZED_ARGUMENT.getStatus());
        }
		catch (InvalidArgumentException ex)
        {
            System.err.println(Dynamic.appName + ": ERROR: invalid argument: " + ex.getMessage() + ".");
            System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
        }
        catch (ParseException ex)
        {
			System.err.println(ex.getMessage());
			Dynamic.printUsage(name, options);
			System.exit(ExitStatus.UNRECOGNIZED_ARGUMENT.getStatus());
        }
	}

	/**
	 * Print out the usage instructions.
	 *
	 * @param name    the application name
	 * @param options the command line options, as specified in class variable {@link
	 *                #options options}
	 */
	static void printUsage(String name,
						   Options options)
	{
		// Usage line: the output base name comes first, followed by one or more images.
		CommonOptions.printUsage(name, options, "outputBaseName image1 " +
			"[image2 image3 ... imageN]");
	}
}
