package com.velsavia.apps.fuzzy;

import com.velsavia.apps.particle.Particle;
import com.velsavia.geom3d.ThreeDModelWriter;
import com.velsavia.image.ImageUtils;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.ReadableImage;
import com.velsavia.license.License;
import com.velsavia.multisliceimage.ImageName;
import com.velsavia.multisliceimage.roi.CanAddROIToFrame;
import com.velsavia.multisliceimage.roi.ROI;
import com.velsavia.multisliceimage.roi.ROIException;
import com.velsavia.platform.ExitStatus;
import com.velsavia.platform.Platform;
import com.velsavia.util.Build;
import com.velsavia.util.CommonOptions;
import com.velsavia.util.IntensityRelation;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.MonitorWorker;
import com.velsavia.util.PDF;
import com.velsavia.util.ReportGenerator;
import com.velsavia.util.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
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
import org.apache.commons.cli.Options;
import org.apache.commons.cli.UnrecognizedOptionException;

/**
 * Calculates the regions connected to one or more <i>seed points</i>.
 * The seeds are taken from an input ROI file, supplied separately.
 * Connectivity can be in 2 or 3 dimensions.
 * <P>
 * The program can be run with a GUI or from the command line.
 **/
public class FuzzyConnector
{
	/**
	 * Product name, used when checking for a license.
	 */
	private static final String PRODUCT_NAME = "JimTools";

	// the command line options
	/**
	 * Propagate connections in 3-D rather than 2-D.
	 */
	private static final Option threeDOption;

	/**
	 * Combine seed ROIs into a single set of seed points.
	 */
	private static final Option combineOption;

	/**
	 * The name of the seed ROI file.
	 */
	private static final Option seedsOption;

	/**
	 * The name of the output ROI file.
	 */
	protected static final Option outputRoiFileOption;

	/**
	 * The relationship between the intensities of features and non-features in the image set.
	 */
	protected static final Option intensityRelationOption;

	/**
	 * The threshold level of connectivity.
	 */
	private static final Option thresholdOption;

	/**
	 * Fill in holes.
	 */
	private static final Option fillHolesOption;

	/**
	 * All command line options.
	 */
	private static final Options allOptions;


	/**
	 * OptionBuilder keeps its settings in static state until create() is called, so each group of
	 * calls must stay together and end with its own create() before the next option is started.
	 */
	static // static initialiser for the constant options.
	{

		//
		// the command line options
		//
		OptionBuilder.hasArg(false);
		OptionBuilder.withDescription("Propagates connections in 3-D, rather than 2-D.");
		OptionBuilder.withLongOpt("three-d");
    threeDOption = OptionBuilder.create("3");

		// combine seeds option
		OptionBuilder.hasArg(false);
		OptionBuilder.withDescription("Combines all ROIs into a single set of seed points.");
		OptionBuilder.withLongOpt("combine");
    combineOption = OptionBuilder.create("c");

		// seeds option
		OptionBuilder.hasArg(true);
		OptionBuilder.withDescription("Specifies the name of the ROI file from which seeds will be taken."
			+ " If none is specified, then the ROI file name will be taken from the name of the first input image.");
		OptionBuilder.withType("");
		OptionBuilder.withArgName("roi-file");
		OptionBuilder.withLongOpt("seeds");
    seedsOption = OptionBuilder.create("s");

		// output ROI file option
		OptionBuilder.hasArg(true);
		OptionBuilder.withDescription("Specifies the name of the output ROI file that outlines the features." +
	    " If none is specified, then the output ROI file name will be taken from the first input image name with the suffix \"Features\".");
		OptionBuilder.withType("");
		OptionBuilder.withArgName("roi-file");
		OptionBuilder.withLongOpt("output-roi-file");
		outputRoiFileOption = OptionBuilder.create("R");

		// The shared option is cloned so that setting this program's description does not change
		// the text seen by other programs that use IntensityRelation.OPTION.
		intensityRelationOption = (Option)IntensityRelation.OPTION.clone();
		StringBuffer buffer = new StringBuffer();
		buffer.append("Specify the intensity relationship between the feature and non-feature parts of the image. "
			+ "Specify a comma-separated list, equal in length to the number " +
			"of input images, where each item in the list is one of: ");
		// Each relation's abbreviation shown in the help is the first character of its name.
		for (IntensityRelation relation: IntensityRelation.values())
			buffer.append("\"" + relation.toString() + "\" (can be abbreviated to \"" + relation.toString().charAt(0) +
				"\") to indicate that the feature is " + relation.getDescription() + " the surrounding non-feature pixels. ");
		buffer.append("Example: b,d,u would indicate the in the first input image the ");
		buffer.append("feature is bright, in the second it is dark, and in the third, its intensity is unknown, or may vary, relative to the background.");
		intensityRelationOption.setDescription(buffer.toString());

		thresholdOption = (Option)CommonOptions.THRESHOLD.clone();
		fillHolesOption = (Option)Particle.fillHolesOption.clone();

		//
		// create the options
		//
		allOptions = new Options();
    allOptions.addOption(CommonOptions.HELP);
    allOptions.addOption(CommonOptions.VERSION);
    allOptions.addOption(CommonOptions.VERBOSE);
    allOptions.addOption(threeDOption);
    allOptions.addOption(seedsOption);
    allOptions.addOption(CommonOptions.REVERSE_SLICES);
		// Setting the description on the clone leaves CommonOptions.THRESHOLD unchanged. The
		// default shown here comes from getDefaultThreshold(), the same source as the field
		// initialiser, so the help text and the actual default stay the same.
		thresholdOption.setDescription("Set the threshold level of connectivity. Default: " + getDefaultThreshold() + ".");
    allOptions.addOption(thresholdOption);
		allOptions.addOption(PDF.PDF_OPTION);
		allOptions.addOption(ThreeDModelWriter.VRML_OPTION);
		// This changes only the cloned option, not Particle.fillHolesOption. It is registered
		// through getOptionList() rather than through allOptions.
		fillHolesOption.setDescription("Fill in holes in features.");
	}

	public static void main(String[] args)
	{
		// The constructor does all the work and ends the process through System.exit.
		new com.velsavia.apps.fuzzy.FuzzyConnector(args);
	} // main method


	/**
	 * The fuzzy connectivity threshold.
	 */
	private float connectivityThreshold = FuzzyConnector.getDefaultThreshold();

	/**
	 * Flag to connect all seeds into a single particle.
	 */
	private boolean combineSeeds = false;

	/**
	 * Flag to indicate we want a 3-d feature based on seeds in 2D slices.
	 */
	private boolean threeD = false;

	/**
	 * Flag to indicate that holes should be filled in.
	 */
	private boolean fillHoles = false;

	/**
	 * Flag to indicate that the particle should be written out to a VRML file.
	 */
	private boolean vrmlOutput = false;

	/**
	 * Flag to indicate whether we want to analyse the slices in reverse order.
	 */
	private boolean reverseSlices = false;

	/**
	 * Whether to print diagnostic messages to the console in non-gui mode.
	 */
	private boolean verbose = false;

	/**
	 * The type of report to generate.
	 */
	private ReportGenerator.ReportType reportType = null;

	/**
	 * The input images to work on.
	 */
	ReadableImage[] inputImages = null;

	/**
	 * The relationship between the features and non-feature parts of the images.
	 */
	private IntensityRelation[] intensityRelations = null;

	/**
	 * The seed ROIs.
	 */
	List<ROI> seeds = null;

	/**
	 * The name of the file from which the seeds were read.
	 */
	private String seedsFileName = null;

	/**
	 * The name of the output ROI file.
	 */
	private String outputFileName = null;


	/**
	 * Creates a FuzzyConnector without starting it.
	 */
	public FuzzyConnector()
	{
	}

	/**
	 * Create and start a FuzzyConnector.
	 *
	 * @param args the command-line arguments.
	 */
	protected FuzzyConnector(String[] args)
	{
		// File permissions are initialised before the license check, and the license is then
		// recorded against getProgramName(). If no license is found, the process exits before any
		// option parsing or GUI work.
		Platform.initialise();
		License license = License.getLicense(PRODUCT_NAME, Build.getMajorVersion());
		if (license == null)
			System.exit(ExitStatus.NO_LICENSE.getStatus());
		Platform.registerProgram(this.getProgramName(), license);

		// do a safety check for duplicate options
		CommonOptions.checkForDuplicateOptions(allOptions);

		if (Platform.isCommandLine())
		{
			// Every parse error, missing input or unreadable seed file exits inside
			// parseArguments, so the fields below are filled when it returns.
			this.parseArguments(args);
			try
			{
				// create a new FuzzyConnectionWorker
				MonitorWorker worker = this.createWorker(
					this,
					seeds,
					inputImages,
					connectivityThreshold,
					threeD,
					intensityRelations,
					fillHoles,
					combineSeeds,
					vrmlOutput,
					reverseSlices,
					outputFileName,
					verbose,
					reportType);

				worker.execute();
				try
				{
					// This blocks until the worker finishes. The worker's own ExitStatus becomes
					// the process exit code, and any error message is printed first.
					ExitStatus status = worker.get();
					if (worker.errorMessage != null)
						System.err.println(this.getProgramName() + ": ERROR: " + worker.errorMessage + ".");
					System.exit(status.getStatus());
				}
				catch (InterruptedException | CancellationException e)
				{
					System.exit(ExitStatus.CANCELLED_BY_USER.getStatus());
				}
				catch (ExecutionException e)
				{
					System.err.println(this.getProgramName() + ": ERROR: " + e.getMessage() + ".");
          e.printStackTrace();
					System.exit(ExitStatus.INTERNAL_ERROR.getStatus());
				}
			}
			catch (ROIException e)
			{
				System.err.println(this.getProgramName() + ": ERROR: " + e.getMessage() + ".");
				System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
			}
			catch (InvalidArgumentException e)
			{
				System.err.println(this.getProgramName() + ": ERROR: " + e.getMessage() + ".");
				System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
			} // catches
		}
		else // we're in GUI mode
		{
			// Setting user.dir only when the preferred directory exists and is a directory means a
			// stale preference leaves the current directory unchanged.
			File pref = Util.getPreferredStartupDirectory();
			if (pref != null   && pref.exists() && pref.isDirectory())
				System.setProperty("user.dir", pref.getPath());
			FuzzyConnectorFrame mainFrame = this.createWindow();
			mainFrame.setVisible(true);
			// This polls the frame's quit flag every 100 ms to keep the constructor, and so the
			// process, alive until the window asks to quit. Interrupts are ignored so that only
			// quitMe ends the wait.
			while (!mainFrame.quitMe)
			{
				try
				{
					Thread.sleep(100);
				}
				catch (InterruptedException e)
				{
				}
			}
		} // else GUI
		// Only GUI mode reaches this line, because every path through the batch branch calls
		// System.exit with its own status.
		System.exit(ExitStatus.NORMAL.getStatus());

	} // constructor

	/**
	 * Uses the apache command line parser to parse the command line arguments.
	 *
	 * @param argv the command line arguments
	 */
	private void parseArguments(String[] argv)
	{
		// combine allOptions with the ones for this program
		Options options = new Options();
		// The fixed options are merged with getOptionList() on each call, so a subclass can add or
		// change its own options without touching allOptions.
		for (Option op : (Collection<Option>)allOptions.getOptions())
			options.addOption(op);
		for (Option op : this.getOptionList())
			options.addOption(op);
		CommandLineParser parser = new GnuParser();
		try
		{
			// parse the command line arguments
			CommandLine line = parser.parse(options, argv);

			// get options, if any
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
				this.verbose = true;
			if (line.hasOption(FuzzyConnector.thresholdOption.getOpt()))
			{
				try
				{
					// Only a parse failure is caught here. Any text accepted by Float.valueOf,
					// such as "0.3", becomes the threshold.
					this.connectivityThreshold = Float.valueOf(line.getOptionValue(FuzzyConnector.thresholdOption.getOpt())).floatValue();
				}
				catch (NumberFormatException e)
				{
					System.err.println(this.getProgramName() + ": bad connectivity threshold (must be an number between 0 and 1).");
					System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
				}
			}
			if (line.hasOption(FuzzyConnector.threeDOption.getOpt()))
				this.threeD = true;
			if (line.hasOption(FuzzyConnector.fillHolesOption.getOpt()))
				this.fillHoles = true;
			if (line.hasOption(FuzzyConnector.combineOption.getOpt()))
				this.combineSeeds = true;
			if (line.hasOption(FuzzyConnector.seedsOption.getOpt()))
				this.seedsFileName = line.getOptionValue(seedsOption.getOpt());
			if (line.hasOption(FuzzyConnector.outputRoiFileOption.getOpt()))
				this.outputFileName = line.getOptionValue(outputRoiFileOption.getOpt());
			if (line.hasOption(PDF.PDF_OPTION.getOpt()))
				this.reportType = ReportGenerator.ReportType.PDF;
			if (line.hasOption(ThreeDModelWriter.VRML_OPTION.getOpt()))
				this.vrmlOutput = true;
			if (line.hasOption(CommonOptions.REVERSE_SLICES.getOpt()))
				this.reverseSlices = true;
			if (line.hasOption(FuzzyConnector.intensityRelationOption.getOpt()))
				try
				{
					this.intensityRelations
						= IntensityRelation.parseRelations(
							line.getOptionValue(FuzzyConnector.intensityRelationOption.getOpt()));
				}
				catch (ParseException e)
				{
					System.err.println(this.getProgramName() + ": ERROR: bad intensity relationship: " + e.getMessage());
					System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
				}

			// parse any non-options as input filename(s) (at least one)
			String args[] = line.getArgs();
			// At least one non-option argument is required, because the first one supplies the
			// default seed and output names.
			if ((args == null) || (args.length < 1))
			{
				System.err.println(this.getProgramName() + ": specify at least one input image.");
				this.printUsage(options);
				System.exit(ExitStatus.NOT_ENOUGH_ARGUMENTS.getStatus());
			}

			// Images are stored in command-line order, which is the order the comma-separated
			// intensity relations are matched against.
			int i = 0;
			this.inputImages = new ReadableImage[args.length];
			for (String arg : args)
			{
				try
				{
					this.inputImages[i] = ImageUtils.getReadableImage(arg);
				}
				catch (InvalidImageException e)
				{
					System.err.println(this.getProgramName() + ": ERROR: could not open input image " +
						arg + ": " + e.getMessage() + ".");
					System.exit(ExitStatus.IMAGE_OPEN_ERROR.getStatus());
				}
				i++;
			} // loop over args

			// With no seeds option, seeds are read from the first input image's name with the
			// "roi" extension added.
			if (this.seedsFileName == null)
				this.seedsFileName = ImageName.addExtension(args[0], "roi");
			// The try-with-resources closes the seed file stream whether or not reading succeeds.
			try (FileInputStream fis = new FileInputStream(this.seedsFileName))
			{
				this.seeds = ROI.getROIs(fis);
			}
			catch (FileNotFoundException e)
			{
				System.err.println(this.getProgramName() + ": ERROR: could not get seeds ROIs: " + e.getMessage() + ".");
				System.exit(ExitStatus.IO_ERROR.getStatus());
			}
			catch (IOException e)
			{
				System.err.println(this.getProgramName() + ": ERROR: could not get seeds ROIs: " +
					this.seedsFileName + "(" +
					e.getMessage() + ").");
				System.exit(ExitStatus.IO_ERROR.getStatus());
			}

			// This default name is built only after the inputs and seeds have loaded, and it uses
			// the first input image name as its base.
			if (this.outputFileName == null)
				this.outputFileName = ImageName.addExtension(ImageName.addSuffix(args[0], "Features"), "roi");

		} //try
		catch (UnrecognizedOptionException e)
		{
			System.err.println(e.getMessage());
			this.printUsage(options);
			System.exit(ExitStatus.UNRECOGNIZED_ARGUMENT.getStatus());
		}
		catch (org.apache.commons.cli.ParseException e)
		{
			System.err.println(e.getMessage());
			this.printUsage(options);
			System.exit(ExitStatus.UNRECOGNIZED_ARGUMENT.getStatus());
		}

	} // parseArguments method


	/**
	 * Prints usage information.
	 */
	private void printUsage(Options options)
	{
		CommonOptions.printUsage(getProgramName(), options, "image1 [image2 image3 ...]");
	} // printUsage method


	/**
	 * Creates a MonitorWorker (or subclass) to perform the image analysis.
	 *
	 * @param owner             the object which created the worker.
	 * @param seeds             the seed ROIs.
	 * @param images            the images to compute the connections for.
	 * @param connectivity      the connectivity threshold.
	 * @param threeD            whether to calculate 3-dimensional connectivity, rather than per slice.
	 * @param intensityRelations the relationship between the feature intensity and the background (non-feature) intensity.
	 * @param fillHoles         whether to fill in holes in features.
	 * @param combineSeeds      whether to combine all seeds ROIs into a single seed particle.
	 * @param vrmlOutput        whether to generate VRML output.
	 * @param reverseSlices     whether to process the slices in reverse order.
	 * @param outputFileName    the name of the file for the output ROI.
	 * @param verbose           whether to print diagnostic messages to the console in non-gui mode.
	 * @param reportType        the type of report to generate.
	 * @return a <code>MonitorWorker</code> object, ready for execution.
	 * @throws ROIException             if there is an ROI error.
	 * @throws InvalidArgumentException if an argument is invalid.
	 */
	MonitorWorker createWorker(FuzzyConnector owner,
														 List<ROI> seeds,
														 ReadableImage[] images,
														 float connectivity,
														 boolean threeD,
														 IntensityRelation[] intensityRelations,
														 boolean fillHoles,
														 boolean combineSeeds,
														 boolean vrmlOutput,
														 boolean reverseSlices,
														 String outputFileName,
														 boolean verbose,
														 ReportGenerator.ReportType reportType)
		throws ROIException, InvalidArgumentException
	{
		// Passing null for the frame and the ROI target runs the worker with no GUI attached.
		return new com.velsavia.apps.fuzzy.FuzzyConnectionWorker(
			owner,
			seeds,
			images,
			connectivity,
			threeD,
			intensityRelations,
			fillHoles,
			combineSeeds,
			vrmlOutput,
			outputFileName,
			(FuzzyConnectorFrame)null,
			(CanAddROIToFrame)null,
			verbose,
			true,
			reportType);
	} // createWorker() method


	/**
	 * Creates a GUI window to interact with the user.
	 *
	 * @return a <code>FuzzyConnectorFrame</code> object, ready to be displayed.
	 */
	FuzzyConnectorFrame createWindow()
	{
		return new FuzzyConnectorFrame();
	} // createWindow() method


	/**
	 * Gets a List of Options (which can be empty but not null) that are specific to FuzzyConnector.
	 *
	 * @return the List of specific <code>Option</code>s.
	 */
	List<Option> getOptionList()
	{
		// A new list is built on each call so callers may add to it. Subclasses override this
		// method to supply their own program-specific options.
		List<Option> list = new LinkedList<Option>();
		list.add(FuzzyConnector.combineOption);
		list.add(fillHolesOption);
		list.add(outputRoiFileOption);
		list.add(intensityRelationOption);
		return list;
	} // getOptionList() method


	/**
	 * Gets the name of the program to be used in help messages, etc.
	 *
	 * @return the program name.
	 */
	String getProgramName()
	{
		// This uses the class literal rather than getClass(), so a subclass keeps this name in
		// messages and the license record unless it overrides the method.
		return FuzzyConnector.class.getSimpleName();
	} // getProgramName() method


	/**
	 * Gets the default fuzzy connectivity threshold.
	 *
	 * @return the default threshold.
	 */
	static float getDefaultThreshold()
	{
		// The same value is used as the field default and in the threshold help text.
		return 0.5f;
	} // getDefaultThreshold() method


	/**
	 * Gets the label to be used for the features in the seed particles.
	 *
	 * @return the label.
	 */
	String getFeatureLabel()
	{
		return "feature";
	} // getFeatureLabel() method

} // FuzzyConnector class
