package com.velsavia.apps.brainfu;

import com.velsavia.apps.register.Register;
import com.velsavia.image.ImageUtils;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.ReadableImage;
import com.velsavia.image.template.WeightingType;
import com.velsavia.license.License;
import com.velsavia.platform.ExitStatus;
import com.velsavia.platform.Platform;
import com.velsavia.util.Build;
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
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.UnrecognizedOptionException;

/**
 * BrainFU performs a follow-up analysis of brain images acquired at multiple time points,
 * with one or more contrasts at each time point. It runs from the command line, or as a GUI.
 */
public class BrainFU
{
	/**
	 * Used as the worker name and as the prefix of the warnings printed by the worker.
	 */
	public static final String APP_NAME = "BrainFU";

	/** the software licence product name for this application. */
	private static final String LICENSE_PRODUCT = "JimTools";

	// maximum number of iterations to perform
	static final int MAX_ITERATIONS = 3;

	// default number of iterations
	static final int DEFAULT_ITERATIONS = 2;

	/** option to set the base name of all output images. */
	static final Option basenameOption = (Option) CommonOptions.BASENAME.clone();

	/** option to refine the registrations. */
	static final Option refinementOption = (Option) Register.writeOption.clone();

	/**
	 * OptionBuilder keeps its settings in static state until create() is called, so each option's
	 * settings must come directly before its own create() call.
	 */
	static
	{
		OptionBuilder.hasArg(true);
		OptionBuilder.withDescription("Specifies the template image to be used as the target for the first iteration.");
		OptionBuilder.withLongOpt("template");
		OptionBuilder.withArgName("image-name");
		OptionBuilder.withType("");
		templateOption = OptionBuilder.create("m");
	}

	/** option to specify the template image to be used. */
	public static final Option templateOption;

	/** option to mask the output difference images. */
	public static final Option maskDifferenceOption;

	/** option to calculate the magnitude of the output difference images. */
	public static final Option magnitudeDifferenceOption;

	/** option to write the final template image to disk. */
	public static final Option writeTemplateOption;

	/** option to set the number of iterations. */
	public static final Option iterationsOption;

	/** option to set the number of time points. */
	public static final Option timePointsOption;

	/** option to set the image weighting type. */
	static final Option weightingOption;

	/** option to specify that the slices in the input files are in reverse order to the usual radiological convention. */
	static final Option reverseSlicesOption;

	/**
	 * Same OptionBuilder pattern: every group of settings ends with create(), which produces that
	 * option from those settings.
	 */
	static
	{
		OptionBuilder.hasArg(false);
		OptionBuilder.withDescription("Specifies that the output difference images are to be masked using the brain mask found.");
		OptionBuilder.withLongOpt("mask-difference");
		maskDifferenceOption = OptionBuilder.create("a");
		OptionBuilder.hasArg(false);
		OptionBuilder.withDescription("Specifies that the magnitude of the output difference images is to be calculated.");
		OptionBuilder.withLongOpt("magnitude-difference");
		magnitudeDifferenceOption = OptionBuilder.create("g");
		OptionBuilder.hasArg(false);
		OptionBuilder.withDescription("Specifies that the final template image is to be written to disk.");
		OptionBuilder.withLongOpt("write-template");
		writeTemplateOption = OptionBuilder.create("W");
		OptionBuilder.hasArg(true);
		// The help text is built from the constants, so it stays in step with the range that
		// parseArguments enforces.
		OptionBuilder.withDescription("Sets the number of iterations of registration (default: " + DEFAULT_ITERATIONS +
									  "; max: " + MAX_ITERATIONS + ").");
		OptionBuilder.withLongOpt("n-iter");
		OptionBuilder.withArgName("integer");
		OptionBuilder.withType(0);
		iterationsOption = OptionBuilder.create("n");


		OptionBuilder.hasArg(true);
		OptionBuilder.withDescription("Specify the number of time points.");
		OptionBuilder.withLongOpt("n-times");
		OptionBuilder.withArgName("integer");
		timePointsOption = OptionBuilder.create("t");

		// These are copies, so the descriptions set on them below stay with this application's
		// options.
		weightingOption = (Option) WeightingType.WEIGHTING_OPTION.clone();
		reverseSlicesOption = (Option) CommonOptions.REVERSE_SLICES.clone();
	}

    /**
     * The full option set, used both for parsing and for the usage text.
     */
    private static final Options allOptions;

    static
    {
    	// generate the list of available options
        allOptions = new Options();
        allOptions.addOption(CommonOptions.HELP);
        allOptions.addOption(CommonOptions.VERSION);
        allOptions.addOption(CommonOptions.VERBOSE);
        allOptions.addOption(templateOption);
        allOptions.addOption(maskDifferenceOption);
        allOptions.addOption(magnitudeDifferenceOption);
        allOptions.addOption(writeTemplateOption);
        // The weighting description lists every WeightingType by its describe() text, so a new
        // enum value appears in the help without further edits.
        WeightingType[] weightingTypes = WeightingType.values();
        String[] weightingNames = new String[weightingTypes.length];
        int iWt = 0;
        for (WeightingType weightingType : weightingTypes)
            weightingNames[iWt++] = weightingType.describe();
        weightingOption.setDescription("Sets the image weighting type for Brain Finder. Must be one of: " +
                                           String.join("; ", weightingNames) +
                                           " Default is not to perform brain extraction.");
        allOptions.addOption(weightingOption);
        allOptions.addOption(iterationsOption);
        reverseSlicesOption.setDescription("Indicates that slices are in reversed order " +
                                               "compared to normal radiological convention (i.e., they are in head->foot order).");
		allOptions.addOption(reverseSlicesOption);
        allOptions.addOption(timePointsOption);
        basenameOption.setDescription("Set the base name for the output images.");
        allOptions.addOption(basenameOption);
        allOptions.addOption(refinementOption);
    }

    /**
     * The constructor does all the work and ends the JVM through System.exit.
     */
    static public void main(String[] args)
    {
        new BrainFU(args);
    }

	/** the input images to register. */
	private ReadableImage[][] inputImages = null;

	/** the (optional) target template image. */
	private ReadableImage templateImage = null;

    /** the base name for all output images. */
    private String outputBasename = null;

    /** the image weighting. */
    private WeightingType weighting = null;

    /** the number of iterations. */
    private int iterations = DEFAULT_ITERATIONS;

    /** the number of time points for each contrast. */
    private Integer timePoints = null;

    /** true if we are to reverse the slices in the input volume(s). */
    private boolean reverseSlices = false;

	/** true if we are to mask output difference images using the brain mask. */
	private boolean maskDifference = false;

	/** true if we are to output magnitude difference images. */
	private boolean magnitudeDifference = false;

	/** true if we are to output the final template image. */
	private boolean writeTemplate = false;

	/** true if we are to refine the registrations. */
	private boolean refinedRegistration = false;

    /** print additional debug messages */
    private boolean verbose = false;

    /**
     * For standalone use only.
     *
     * @param args command-line arguments.
     */
    private BrainFU(String[] args)
    {
        Platform.initialise();
		// Without a licence the program exits before any arguments are parsed.
		License license = License.getLicense(LICENSE_PRODUCT, Build.getMajorVersion());
		if (license == null)
		{
			System.exit(ExitStatus.NO_LICENSE.getStatus());
		}
		Platform.registerProgram(APP_NAME, license);
		CommonOptions.checkForDuplicateOptions(allOptions);
        // Headless means command-line mode: parse, run one worker, and exit with its status.
        if (Platform.isHeadless())
        {
            this.parseArguments(args, allOptions);
			BrainFUWorker worker = null;
			try
			{
				// If this fails, every catch below exits, so worker is never null at execute().
				worker = new BrainFUWorker(this.inputImages, this.templateImage, this.weighting, this.iterations,
						   this.reverseSlices, this.outputBasename, this.maskDifference, this.magnitudeDifference,
						   this.writeTemplate, this.refinedRegistration, this.verbose);
			}
			catch (InvalidArgumentException e)
			{
				System.err.println("BrainFU: ERROR: " + e.getMessage() + ".");
				System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
			}
			catch (InvalidImageException e)
			{
				System.err.println("BrainFU: ERROR: " + e.getMessage() + ".");
				System.exit(ExitStatus.IMAGE_OPEN_ERROR.getStatus());
			}
			catch (IOException e)
			{
				System.err.println("BrainFU: ERROR: " + e.getMessage() + ".");
				System.exit(ExitStatus.IO_ERROR.getStatus());
			}
			worker.execute();
			try
			{
				// get() blocks until the worker has finished, so the exit status is final.
				ExitStatus status = worker.get();
				if (worker.errorMessage != null)
						System.err.println("BrainFU: ERROR: " + worker.errorMessage + ".");
				System.exit(status.getStatus());
			}
			catch (InterruptedException | CancellationException e)
			{
				// InterruptedException comes from waiting in get(), and CancellationException from
				// a cancelled worker; both are reported as a user cancel.
				System.exit(ExitStatus.CANCELLED_BY_USER.getStatus());
			}
			catch (ExecutionException e)
			{
				System.err.println("BrainFU: ERROR: " + e.getMessage() + ".");
				e.printStackTrace();
				System.exit(ExitStatus.INTERNAL_ERROR.getStatus());
			}
		}
        else
        {
            // run the application in GUI mode
            File preferredStartupDirectory = Util.getPreferredStartupDirectory();

            // user.dir is changed only when the preferred directory exists and really is a
            // directory.
            if (preferredStartupDirectory != null && preferredStartupDirectory.exists() &&
				preferredStartupDirectory.isDirectory())
                // set the user.dir property to the preferred startup directory
                System.setProperty("user.dir", preferredStartupDirectory.getPath());

            BrainFollowUpFrame frame = new BrainFollowUpFrame();
            frame.setVisible(true);

            // The main thread polls every 100 ms until the frame sets quitMe, so the exit below
            // waits for the GUI. An interrupt does not end the wait.
            while (!frame.quitMe)
                try
                {
                    Thread.sleep(100);
                }
                catch (InterruptedException e)
                {
                    // do nothing
                }
        }

        // Only the GUI path gets here, because every headless path has already exited.
        System.exit(ExitStatus.NORMAL.getStatus());
    }



	/**
	 * Parse the arguments.
	 *
	 * @param arguments the command-line arguments provided by the user.
	 */
    void parseArguments(String[] arguments, org.apache.commons.cli.Options options)
    {
        // Every error in this method ends the JVM through System.exit. If it returns, all fields
        // are set and valid.
        CommandLineParser parser = new GnuParser();

        try
        {
            // parse the command line arguments
            CommandLine line = parser.parse(options, arguments);

            // check for the help and version options
            if (line.hasOption(CommonOptions.HELP.getOpt()))
            {
                printUsage(options);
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
            if (line.hasOption(CommonOptions.REVERSE_SLICES.getOpt()))
				this.reverseSlices = true;

			// check for output images base name option.
			if (line.hasOption(basenameOption.getOpt()))
				this.outputBasename = line.getOptionValue(basenameOption.getOpt());
			else
			{
				// base name option is missing
				System.err.println("BrainFU: ERROR: required option -" + basenameOption.getOpt() +
					", to specify output images basename, is missing.");
				System.exit(ExitStatus.MISSING_ARGUMENT.getStatus());
			}

			// check for the option to specify a template image to work with
			if (line.hasOption(templateOption.getOpt()))
			{
				try
				{
					this.templateImage = ImageUtils.getReadableImage(line.getOptionValue(templateOption.getOpt()));
				}
				catch (InvalidImageException e)
				{
					System.err.println("BrainFU: ERROR: couldn't open template image: " + e.getMessage() + ".");
					System.exit(ExitStatus.IMAGE_OPEN_ERROR.getStatus());
				}
			}

			// Plain flags take no argument, so only their presence matters.
			if (line.hasOption(maskDifferenceOption.getOpt()))
				maskDifference = true;

			if (line.hasOption(magnitudeDifferenceOption.getOpt()))
				magnitudeDifference = true;

			if (line.hasOption(writeTemplateOption.getOpt()))
				writeTemplate = true;

			// check for the option to specify image weighting, e.g. T1-weighted
			if (line.hasOption(weightingOption.getOpt()))
			{
				try
				{
					this.weighting = WeightingType.parse(line.getOptionValue(weightingOption.getOpt()));
				}
				catch (InvalidArgumentException e)
				{
					System.err.println("BrainFU: ERROR: invalid image weighting type: " +
						line.getOptionValue(WeightingType.WEIGHTING_OPTION.getOpt()) +
						".");
					System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
				}
			}
			// masking the difference images needs a weighting type
			if (maskDifference && this.weighting == null)
			{
				System.err.println("BrainFU: ERROR: you cannot select option -" + maskDifferenceOption.getOpt() +
					" unless option -" + weightingOption.getOpt() + " is also selected.");
				System.exit(ExitStatus.CONFLICTING_ARGUMENTS.getStatus());
			}

			// check for the option to specify the number of iterations of registration to do
			if (line.hasOption(iterationsOption.getOpt()))
			{
				try
				{
					// Valid range is 1 to MAX_ITERATIONS (3). A non-numeric value reaches the
					// NumberFormatException handler.
					this.iterations = Integer.parseInt(line.getOptionValue(iterationsOption.getOpt()));
					if (this.iterations < 1)
					{
						System.err.println("BrainFU: ERROR: the number of iterations must be at least 1.");
						System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
					}

					if (this.iterations > BrainFU.MAX_ITERATIONS)
					{
						System.err.println("BrainFU: ERROR: infeasibly large number of iterations " +
							"(maximum allowed: " + BrainFU.MAX_ITERATIONS + ").");
						System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
					}
				}
				catch (NumberFormatException ex)
				{
					System.err.println("BrainFU: ERROR: bad number of iterations: " +
						line.getOptionValue(iterationsOption.getOpt()) + ".");
					System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
				}
			}

			// check for the option to specify the number of time points to work with
			if (line.hasOption(timePointsOption.getOpt()))
			{
				try
				{
					// Follow-up needs two or more time points. Together with the default below,
					// timePoints is always at least 2 after this block.
					this.timePoints = Integer.parseInt(line.getOptionValue(timePointsOption.getOpt()));
					if (this.timePoints < 2)
					{
						System.err.println("BrainFU: ERROR: the number of time points must be at least 2 for follow-up.");
						System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
					}
				}
				catch (NumberFormatException ex)
				{
					System.err.println("BrainFU: ERROR: bad number of time points: " +
						line.getOptionValue(timePointsOption.getOpt()) + ".");
					System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
				}
			}

			// check for refinement option
			if (line.hasOption(refinementOption.getOpt()))
				refinedRegistration = true;

			// process the input images that are left on the command line
			String[] args = line.getArgs();
			// Two images are the minimum whether or not -t was given.
			if (args == null || args.length < 2)
			{
				System.err.println("BrainFU: ERROR: not enough arguments: " +
						"there must be at least 2 input images.");
				System.exit(ExitStatus.NOT_ENOUGH_ARGUMENTS.getStatus());
			}

			// With no -t every image is a time point of a single contrast, for example 4 images
			// give 4 time points and 1 contrast.
			if (this.timePoints == null)
				// assume we have one time point per image - i.e. only one contrast
				this.timePoints = args.length;

			// Integer division, then a check that nothing is left over. For example, 6 images with
			// -t 3 give 2 contrasts, while 7 images with -t 3 give 2 contrasts covering only 6
			// images and are rejected.
			int nContrasts = args.length / this.timePoints;
			if (nContrasts * this.timePoints != args.length)
			{
				System.err.println("BrainFU: ERROR: number of input images (" + args.length + ") " +
					"is not compatible with " + this.timePoints + " time points " +
					"and " + nContrasts + " contrasts.");
				System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
			}

			// Images are read contrast by contrast: all time points of contrast 1 first, then
			// contrast 2, matching the usage text.
			this.inputImages = new ReadableImage[nContrasts][this.timePoints];
			int iImage = 0;
			for (int iContr = 0; iContr < nContrasts; iContr++)
			{
				for (int iTime = 0; iTime < this.timePoints; iTime++)
				{
					try
					{
						this.inputImages[iContr][iTime] = ImageUtils.getReadableImage(args[iImage]);
						iImage++;
					}
					catch (InvalidImageException e)
					{
						// iImage has not been incremented yet, so iImage + 1 is the 1-based
						// position of the failing image on the command line.
						System.err.println("BrainFU: ERROR: couldn't open input image " +
							(iImage + 1) + " (" + args[iImage] + "): " + e.getMessage() + ".");
						System.exit(ExitStatus.IMAGE_OPEN_ERROR.getStatus());
					}
				}
			}
        }
        catch (UnrecognizedOptionException e)
        {
            // UnrecognizedOptionException is a ParseException, so it must be caught first. Both
            // cases print usage and exit with the same status.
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
    }


    /**
     * Print usage information for this application.
     */
    void printUsage(org.apache.commons.cli.Options options)
    {
		CommonOptions.printUsage("BrainFU",
								 options,
								 "timePoint1Contrast1 timePoint2Contrast1 ... timePointNContrast1 " +
								 "timePoint1Contrast2 timePoint2Contrast2 ... timePointNContrast2 " +
								 "...timePointNContrastM");
    }

}
