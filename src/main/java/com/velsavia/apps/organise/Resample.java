package com.velsavia.apps.organise;

import com.velsavia.filter.FilterSelection;
import com.velsavia.filter.SpatialFilter;
import com.velsavia.image.ImageUtils;
import com.velsavia.image.InterpolationType;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.MostLikePlane;
import com.velsavia.image.ReadableImage;
import com.velsavia.image.RotationAngle;
import com.velsavia.image.SubSampleType;
import com.velsavia.license.License;
import com.velsavia.platform.ExitStatus;
import com.velsavia.platform.Platform;
import com.velsavia.util.Build;
import com.velsavia.util.CommonOptions;
import com.velsavia.util.FloatListParser;
import com.velsavia.util.IntegerListParser;
import com.velsavia.util.IntegerRangeListParser;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.Util;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.ParseException;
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
 * The application which allows the user to re-sample image pixels to a given dimension and pixel size.
 */
public class Resample
{
	/**
	 * The name of our application.
	 */

	public static final String appName = "Resample";
	private static final String productName = "JimTools";

	/**
	 * The Options object used to specify what this application can do.
	 */
	private static final Options options = new Options();

	/** Option to use nearest neighbour interpolation. */
	public static final Option nearestNeighbourOption;

	/** Option to use sinc interpolation. */
	public static final Option sincOption;

	/** Option to use sinc interpolation in-plane. */
	public static final Option sincInPlaneOption;

	/** Option to sub-sample with a low-pass filter. */
	public static final Option lowPassOption;

	/** Option to sub-sample without averaging. */
	public static final Option withoutAveragingOption;

	/** The group of options for specifying the interpolation method to use. */
	private static final OptionGroup interpolationGroup;

	/** The group of options for specifying the sub-sampling method to use. */
	private static final OptionGroup subSampleGroup;

	/** Option to specify the dimensions in pixels of the cropped image. */
	public static final Option cropOption;

	/** Option to resample to a given pixel size. */
	public static final Option dimensionsOption;

	/** Option to specify the dimensions in pixels of the padded image. */
	public static final Option padOption;

	/** Option to specify rotation angle. */
	public static final Option rotateOption;

	/** Option to request horizontal flip. */
	public static final Option flipHorizontalOption;

	/** Option to request vertical flip. */
	public static final Option flipVerticalOption;

	/** Option to request slice order flip. */
	public static final Option flipSliceOption;

	static
	{
		// static initializer to create the command-line options

		// interpolation options ***********************************************
		OptionBuilder.hasArg(false);
		// OptionBuilder keeps its settings in static state that create() consumes, so each
		// option's builder calls must stay together just before its own create().
		OptionBuilder.withDescription("Uses nearest neighbour interpolation.");
		OptionBuilder.withLongOpt(InterpolationType.NEAREST_NEIGHBOUR.toShortString());
		nearestNeighbourOption = OptionBuilder.create("n");

		OptionBuilder.hasArg(false);
		OptionBuilder.withDescription("Uses sinc interpolation.");
		OptionBuilder.withLongOpt(InterpolationType.SINC.toShortString());
		sincOption = OptionBuilder.create("s");

		OptionBuilder.hasArg(false);
		OptionBuilder.withDescription("Uses sinc interpolation in-plane, and linear otherwise.");
		OptionBuilder.withLongOpt(InterpolationType.SINC_IN_PLANE_LINEAR_OTHERWISE.toShortString());
		sincInPlaneOption = OptionBuilder.create("i");

		// sub-sample options ****************************************************
		OptionBuilder.hasArg(false);
		OptionBuilder.withDescription("Does sub-sampling by low-pass filtered sinc interpolation.");
		OptionBuilder.withLongOpt("low-pass");
		lowPassOption = OptionBuilder.create("f");

		OptionBuilder.hasArg(false);
		OptionBuilder.withDescription("Does sub-sampling without averaging (nearest-neighbour).");
		OptionBuilder.withLongOpt("without-averaging");
		withoutAveragingOption = OptionBuilder.create("w");

		// Options in one group exclude each other, so giving two from the same group makes parse()
		// throw a ParseException, which is caught at the end of parseArguments.
		interpolationGroup = new OptionGroup();
		subSampleGroup = new OptionGroup();

		// crop option ****************************************************
		OptionBuilder.hasArg(true);
		OptionBuilder.withDescription("Crops to the specified pixels before any resampling. " +
									  "<crop-dim> is of the form: low0:high0,low1:high1,..,lowN:highN. " +
									  "The low and high indices are the pixel indices in each dimension " +
									  "(indexed from 1). " +
									  "The LAST pair of indices refer to the column direction, the second last " +
									  "to the row, the third last to the slice, and the fourth last to the time dimension. ");
		OptionBuilder.withLongOpt("crop");
		OptionBuilder.withArgName("crop-dim");
		cropOption = OptionBuilder.create("c");

		// resampling ****************************************************
		OptionBuilder.hasArg(false);
		OptionBuilder.withDescription("Resamples to a pixel size, rather than a number of pixels.");
		OptionBuilder.withLongOpt("dimensions");
		dimensionsOption = OptionBuilder.create("d");

		// pad option ****************************************************
		OptionBuilder.hasArg(true);
		OptionBuilder.withDescription(
			"Pads the cropped/resampled image. Specify the number of samples in the padded image " +
			"as a comma-separated list. " +
			"<pad-dim> is of the form: pad0,pad1,..,padN.");
		OptionBuilder.withLongOpt("pad");
		OptionBuilder.withArgName("pad-dim");
		padOption = OptionBuilder.create("p");

		// rotate option *****************************************************
		OptionBuilder.hasArg(true);
		OptionBuilder.withDescription("Rotates the image by an angle <angle> specified by \"" +
									  RotationAngle.PLUS_90.toString() + "\",\"" +
									  RotationAngle.PLUS_180.toString() + "\", or \"" +
									  RotationAngle.MINUS_90.toString() +
									  "\" degrees.");
		OptionBuilder.withLongOpt("rotate");
		OptionBuilder.withArgName("angle");
		rotateOption = OptionBuilder.create("R");

		// flip option ****************************************************
		OptionBuilder.hasArg(false);
		OptionBuilder.withDescription("Flips the image horizontally (about a vertical axis).");
		OptionBuilder.withLongOpt("flip-horizontal");
		flipHorizontalOption = OptionBuilder.create("fh");

		// flip option ****************************************************
		OptionBuilder.hasArg(false);
		OptionBuilder.withDescription("Flips the image vertically (about a horizontal axis).");
		OptionBuilder.withLongOpt("flip-vertical");
		flipVerticalOption = OptionBuilder.create("fv");

		// flip option ****************************************************
		OptionBuilder.hasArg(false);
		OptionBuilder.withDescription("Flips the image in the slice direction (reverses the slice order).");
		OptionBuilder.withLongOpt("flip-slice");
		flipSliceOption = OptionBuilder.create("fs");

		options.addOption(CommonOptions.HELP);
		options.addOption(CommonOptions.VERSION);
		options.addOption(CommonOptions.VERBOSE);
		options.addOption(nearestNeighbourOption);
		options.addOption(sincOption);
		options.addOption(sincInPlaneOption);
		options.addOption(cropOption);
		options.addOption(dimensionsOption);
		options.addOption(padOption);
		options.addOption(rotateOption);
		options.addOption(flipHorizontalOption);
		options.addOption(flipVerticalOption);
		options.addOption(flipSliceOption);
		options.addOption(CommonOptions.ORIENT);
		options.addOption(CommonOptions.OLD_ORIENT);
		options.addOption(CommonOptions.REVERSE_SLICES);

		interpolationGroup.addOption(nearestNeighbourOption);
		interpolationGroup.addOption(sincOption);
		interpolationGroup.addOption(sincInPlaneOption);

		options.addOptionGroup(interpolationGroup);

		subSampleGroup.addOption(lowPassOption);
		subSampleGroup.addOption(withoutAveragingOption);

		options.addOptionGroup(subSampleGroup);

		options.addOption(FilterSelection.FILTER_SELECTION_OPTION);
		// now add the known filter options
		try
		{
			// Each known filter class must have a static getOptions(). Its options join the shared
			// set so the parser accepts them, and any failure here ends class initialisation with
			// an InternalError.
			for (Class<?> c : FilterSelection.getKnownClasses())
			{
				Method method = c.getMethod("getOptions");
				Options filterOptions = (Options) method.invoke(null);
				for (Object o : filterOptions.getOptions())
				{
					options.addOption((Option) o);
				}
			}
		}
		catch (Throwable e)
		{
			throw new InternalError(e.getMessage());
		}
	}

	// the input image
	/** program-wide input image. */
	ReadableImage inputImage;
	/** program-wide name of the output image file. */
	String outputImageName;

	// options
	/** Verbose messages are on. */
	boolean verbose = false;
	/** Dimensions for cropping. */
	int[][] cropDims = null;
	/** The filter to be used. */
	SpatialFilter filter = null;
	/** default: resample by number of image samples. */
	boolean resampleByPixelSize = false;
	/** Dimensions for padding. */
	int[] padDims = null;
	/** Rotation angle. */
	RotationAngle rotation = null;
	/** Flip horizontally request. */	
	boolean flipHorizontal = false;
	/** Flip vertically request. */
	boolean flipVertical = false;
	/** Flip slice order request. */
	boolean flipSlice = false;


	// resampling stuff ************************************************
	/**
	 * The interpolation method to use: default is linear.
	 */
	InterpolationType interpolation = InterpolationType.LINEAR;
	/**
	 * The sub-sampling method to use: default is by averaging.
	 */
	SubSampleType subSampleType = SubSampleType.BY_AVERAGING;
	/**
	 * These stay null unless the orientation options are given. reverseSlices is set only together
	 * with oldOrientation.
	 */
	MostLikePlane oldOrientation = null;
	MostLikePlane newOrientation = null;
	Boolean reverseSlices = null;

	/**
	 * The new dimension of the re-sampled image in pixels.
	 */
	int[] resampleDims = null;
	/**
	 * The new pixel sizes for the re-sampled image.
	 */
	float[] pixelSizes = null;

	/**
	 * Runs Resample.
	 *
	 * @param arguments command-line arguments: run with -h options for details.
	 */
	public static void main(String[] arguments)
	{
		// The constructor does all the work and ends by calling System.exit.
		new Resample(arguments);
	}

	/**
	 * Constructor for Resample Application.
	 *
	 * @param arguments command-line arguments: run with -h options for details.
	 */
	private Resample(String[] arguments)
	{
		Platform.initialise();
		License license = License.getLicense(productName, Build.getMajorVersion());
		// Without a license the application exits before registering or parsing anything.
		if (license == null)
			System.exit(ExitStatus.NO_LICENSE.getStatus()); // couldn't get a license
		Platform.registerProgram(appName, license);

		// Runs after the filter options have been merged in by the static initialiser, so clashes
		// between those and this application's own options are caught.
		CommonOptions.checkForDuplicateOptions(options);

		if (Platform.isCommandLine())
		{
			// We are running from the command line.
			this.parseArguments(arguments);

			ResampleWorker worker = null;

			try
			{
				worker = new ResampleWorker(this.inputImage,
											this.outputImageName,
											this.cropDims,
											this.filter,
											this.resampleDims,
											this.pixelSizes,
											this.padDims,
											this.rotation,
											this.flipHorizontal,
											this.flipVertical,
											this.flipSlice,
											this.newOrientation,
											this.oldOrientation,
											this.reverseSlices,
											this.interpolation,
											this.subSampleType,
											this.verbose);
			}
			catch (InvalidArgumentException e)
			{
				System.err.println(Resample.appName + ": ERROR: " + e.getMessage() + ".");
				System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
			}

			// get() below waits for the result of this work and supplies the exit status.
			worker.execute();

			try
			{
				ExitStatus returnValue = (ExitStatus) worker.get();
				// A set error message is printed, but the exit status still comes from the
				// returned value.
				if (worker.errorMessage != null)
					System.err.println(Resample.appName + ": ERROR" + ": " + worker.errorMessage + ".");
				System.exit(returnValue.getStatus());
			}
			catch (InterruptedException | CancellationException e)
			{
				// An interrupted wait is treated the same as a cancellation.
				System.exit(ExitStatus.CANCELLED_BY_USER.getStatus());
			}
			catch (ExecutionException e)
			{
				// A failure inside the work is reported as an internal error, with its stack
				// trace.
				System.err.println(Resample.appName + ": ERROR" + ": " + e.getMessage() + ".");
				e.printStackTrace();
				System.exit(ExitStatus.INTERNAL_ERROR.getStatus());
			}
		}
		else
		{
			// GUI
			// set the working directory:
			File startupDir = Util.getPreferredStartupDirectory();
			// user.dir is changed only when the preferred directory exists and is a directory.
			// This happens before the frame is created.
			if (startupDir != null)
				if (startupDir.exists())
					if (startupDir.isDirectory())
						System.setProperty("user.dir", startupDir.getPath());

			ImageResamplerFrame f = new ImageResamplerFrame();
			f.setVisible(true);

			// wait until the frame asks to quit, then exit the application
			while (true)
			{
				// Polls every 100 ms until the frame sets quitMe. The loop holds the constructor
				// here so the JVM does not exit until then.
				if (f.quitMe)
					break;
				else
				{
					try
					{
						Thread.sleep(100);
					}
					catch (InterruptedException e)
					{
						// ignore
					}
				}
			}
		}
		// Reached only after the GUI frame quits, because every command-line path has already
		// called System.exit above.
		System.exit(ExitStatus.NORMAL.getStatus());
	}

	/**
	 * Parses program arguments and sets the options accordingly.
	 * This is called when the application is run from the command line.
	 *
	 * @param arguments the command-line arguments.
	 */
	private void parseArguments(String[] arguments)
	{
		CommandLineParser parser = new GnuParser();
		try
		{
			CommandLine line = parser.parse(options, arguments);

			// as a matter of convenience, if there is more than one argument left
			// we try to open the *second-to-last* one as the input image
			if (line.getArgs().length > 1)
			{
				try
				{
					// The image is opened here, before the other options are read, because the
					// filter factory below needs the input image. The second-to-last remaining
					// argument is used because the output name is always last.
					this.inputImage = ImageUtils.getReadableImage(line.getArgs()[line.getArgs().length - 2]);
				}
				catch (InvalidImageException e)
				{
					System.err.println(Resample.appName + ": ERROR: problem opening input image: " + e.getMessage() + ".");
					System.exit(ExitStatus.IMAGE_OPEN_ERROR.getStatus());
				}
			}

			if (line.hasOption(CommonOptions.HELP.getOpt()))
			{
				printUsage();
				System.exit(ExitStatus.HELP_REQUESTED.getStatus());
			}

			if (line.hasOption(CommonOptions.VERSION.getOpt()))
			{
				Build.printVersion();
				System.exit(ExitStatus.NORMAL.getStatus());
			}

			if (line.hasOption(CommonOptions.VERBOSE.getOpt()))
				this.verbose = true;

			if (line.hasOption(Resample.cropOption.getOpt()))
			{
				IntegerRangeListParser cropParser = new IntegerRangeListParser(line.getOptionValue(Resample.cropOption.getOpt()));
				try
				{
					this.cropDims = cropParser.getList(1, Integer.MAX_VALUE);
					for (int i = 0; i < this.cropDims.length; i++)
					{
						// Converts the user's 1-based indices to 0-based ones, so "2:10" becomes
						// [1, 9]. The parse's lower bound of 1 keeps every result at 0 or above.
						this.cropDims[i][0]--;
						this.cropDims[i][1]--;
					}
				}
				catch (ParseException e)
				{
					System.err.println(Resample.appName + ": ERROR: invalid crop dimensions: " + e.getMessage() + ".");
					System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
				}
			}

			if (line.hasOption(Resample.padOption.getOpt()))
			{ // padded dimensions of the output image
				try
				{
					// Each padded size must be at least 1.
					this.padDims = new IntegerListParser(line.getOptionValue(Resample.padOption.getOpt())).getList(1, Integer.MAX_VALUE);
				}
				catch (InvalidArgumentException | ParseException e)
				{
					System.err.println(Resample.appName + ": ERROR: invalid pad dimensions: " + e.getMessage() + ".");
					System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
				}
			}

			if (line.hasOption(Resample.rotateOption.getOpt()))
			{
				try
				{
					this.rotation = RotationAngle.getInstance(line.getOptionValue(Resample.rotateOption.getOpt()));
				}
				catch (InvalidArgumentException e)
				{
					System.err.println(Resample.appName + ": ERROR: couldn't get rotation angle: " + e.getMessage() + ".");
					System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
				}
			}

			if (line.hasOption(Resample.flipHorizontalOption.getOpt()))
				this.flipHorizontal = true;

			if (line.hasOption(Resample.flipVerticalOption.getOpt()))
				this.flipVertical = true;

			if (line.hasOption(Resample.flipSliceOption.getOpt()))
				this.flipSlice = true;

			if (line.hasOption(Resample.dimensionsOption.getOpt()))
				this.resampleByPixelSize = true;

			// At most one of these three can be present because they share interpolationGroup.
			// LINEAR is kept when none is given.
			if (line.hasOption(Resample.nearestNeighbourOption.getOpt()))
				this.interpolation = InterpolationType.NEAREST_NEIGHBOUR;

			if (line.hasOption(Resample.sincOption.getOpt()))
				this.interpolation = InterpolationType.SINC;

			if (line.hasOption(Resample.sincInPlaneOption.getOpt()))
				this.interpolation = InterpolationType.SINC_IN_PLANE_LINEAR_OTHERWISE;

			// These two share subSampleGroup, so at most one applies. BY_AVERAGING is kept when
			// neither is given.
			if (line.hasOption(Resample.lowPassOption.getOpt()))
				this.subSampleType = SubSampleType.LPF;

			if (line.hasOption(Resample.withoutAveragingOption.getOpt()))
				this.subSampleType = SubSampleType.NN;

			if (line.hasOption(CommonOptions.ORIENT.getOpt()))
			{
				try
				{
					this.newOrientation = MostLikePlane.getInstance(line.getOptionValue(CommonOptions.ORIENT.getOpt()));
				}
				catch (InvalidArgumentException e)
				{
					System.err.println(Resample.appName + ": ERROR: couldn't get new orientation: " + e.getMessage() + ".");
					System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
				}
				// A value that parses to UNKNOWN is refused, just like one that cannot be parsed.
				if (this.newOrientation == MostLikePlane.UNKNOWN)
				{
					System.err.println(Resample.appName + ": ERROR: invalid new orientation: " + this.newOrientation + ".");
					System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
				}
			}

			if (line.hasOption(CommonOptions.OLD_ORIENT.getOpt()))
			{
				try
				{
					this.oldOrientation = MostLikePlane.getInstance(line.getOptionValue(CommonOptions.OLD_ORIENT.getOpt()));
				}
				catch (InvalidArgumentException e)
				{
					System.err.println(Resample.appName + ": ERROR:  couldn't get current orientation: " +
									   e.getMessage() + ".");
					System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
				}
				if (this.oldOrientation == MostLikePlane.UNKNOWN)
				{
					System.err.println(Resample.appName + ": ERROR: invalid current orientation: " +
									   this.oldOrientation + ".");
					System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
				}
			}

			if (line.hasOption(CommonOptions.REVERSE_SLICES.getOpt()))
			{
				// reverseSlices is tri-state. It is null when no current orientation is given, and
				// TRUE or FALSE otherwise, so this step must follow the parsing of the current
				// orientation.
				if (this.oldOrientation == null)
				{
					System.err.println(Resample.appName + ": ERROR: option -" + CommonOptions.REVERSE_SLICES.getOpt() +
									   " may only be used if you also set the current orientation.");
					System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
				}
				this.reverseSlices = Boolean.TRUE;
			}
			else if (this.oldOrientation != null)
			{
				this.reverseSlices = Boolean.FALSE;
			}

			if (line.hasOption(FilterSelection.FILTER_SELECTION_OPTION.getOpt()))
			{
				String filterName = line.getOptionValue(FilterSelection.FILTER_SELECTION_OPTION.getOpt());
				try
				{
					for (Class<?> c : FilterSelection.getKnownClasses())
					{
						Method method = c.getMethod("getOptionName");
						String s = (String) method.invoke(null);
						if (s.equalsIgnoreCase(filterName))
						{
							method = c.getMethod("newInstance", new Class[]{
								CommandLine.class, ReadableImage.class});
							// Each filter class must have a static getOptionName() and a static
							// newInstance(CommandLine, ReadableImage). The name match ignores
							// case, and if no name matches, filter stays null.
							this.filter = (SpatialFilter) method.invoke(null,
																		line,
																		this.inputImage
								                                       );
						}
					}
				}
				catch (InvocationTargetException e)
				{
					System.err.println(Resample.appName + ": ERROR: bad filter option: " + e.getTargetException().getMessage() + ".");
					System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
				}
				catch (NoSuchMethodException e)
				{
					System.err.println(Resample.appName + ": ERROR: bad filter implementation: " +
									   "no method \"newInstance\" to obtain filter from command-line options.");
					System.exit(ExitStatus.INTERNAL_ERROR.getStatus());
				}
				catch (Throwable e)
				{
					e.printStackTrace();
					throw new InternalError("programming error: " + e.getMessage());
				}
			}

			String[] args = line.getArgs(); // remaining arguments
			// At least the input and output names are needed, and more than three arguments are
			// refused below.
			if (args == null || args.length < 2)
			{
				System.err.println(Resample.appName + ": ERROR: not enough arguments.");
				printUsage();
				System.exit(ExitStatus.NOT_ENOUGH_ARGUMENTS.getStatus());
			}
			if (args.length > 3)
			{
				System.err.println(Resample.appName + ": ERROR: too many arguments.");
				printUsage();
				System.exit(ExitStatus.TOO_MANY_ARGUMENTS.getStatus());
			}

			// With three arguments the first is the resample list. With two, resampleDims and
			// pixelSizes both stay null, even when the pixel-size option is given.
			if (args.length == 3)
			{
				// the first argument gives the resample dimensions or pixel sizes:
				if (this.resampleByPixelSize)
				{
					try
					{
						// Pixel sizes are parsed with a lower bound of 0.
						this.pixelSizes = new FloatListParser(args[0]).getList(0.0f, Float.MAX_VALUE);
					}
					catch (InvalidArgumentException | ParseException e)
					{
						System.err.println(Resample.appName +
										   ": ERROR: invalid pixel size for resampled image: " + e.getMessage() + ".");
						System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
					}
			 	}
				else
				{
					try
					{
						// Each dimension must lie between 1 and 32767.
						this.resampleDims = new IntegerListParser(args[0]).getList(1, 32767);
					}
					catch (InvalidArgumentException | ParseException e)
					{
						System.err.println(Resample.appName +
										   ": ERROR: invalid image dimensions for resampled image: " + e.getMessage() + ".");
						System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
					}
				}
			}

			// check crop and resample dimensions against input image dimensions
			int nDim = this.inputImage.getNDim();
			int[] dims = this.inputImage.getDims();		

			if (this.cropDims != null)
			{
				// the count must match, except that images of more than 4D take 4 and keep the rest:
				if (nDim <= 4 && this.cropDims.length != nDim)
				{
					System.err.println(Resample.appName + ": ERROR: input image is " + nDim +
									   "-dimensional; you supplied " + this.cropDims.length +
									   " crop dimensions.");
					System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
				}
				if (nDim > 4 && this.cropDims.length != 4)
				{
					System.err.println(Resample.appName + ": ERROR: a " + nDim +
									   "-dimensional image needs 4 crop dimensions.");
					System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
				}
				// Only reached when the image has more than 4 dimensions, since with 4 or fewer
				// the count must already equal nDim.
				if (this.cropDims.length != nDim)
				{	
					// fill in the default values for any unspecified dimensions:
					int[][] fullDims = new int[nDim][2];
					// i and j step backwards together, so the supplied values line up with the
					// trailing dimensions. For a 5-D image with 4 crop pairs, dimension 0 gets the
					// default and dimensions 1 to 4 take pairs 0 to 3.
					for (int i = nDim - 1, j = this. cropDims.length - 1; i >= 0; i--, j--)			
						if (j >= 0)
						{
							fullDims[i][0] = this.cropDims[j][0];
							fullDims[i][1] = this.cropDims[j][1];
						}
						else
						{
							fullDims[i][0] = 0;
							// An unspecified dimension keeps its full extent, from 0 to dims[i] -
							// 1.
							fullDims[i][1] = dims[i] - 1;
						}
					this.cropDims = fullDims;
				}
			} 

			// check again for resample dimensions, if specified:
			if (this.resampleDims != null)
			{
				// the count must match, except that images of more than 4D take 4 and keep the rest:
				if (nDim <= 4 && this.resampleDims.length != nDim)
				{
					System.err.println(Resample.appName + ": ERROR: input image is " + nDim +
										   "-dimensional; you supplied " + this.resampleDims.length +
										   " resample dimensions.");
					System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
				}
				if (nDim > 4 && this.resampleDims.length != 4)
				{
					System.err.println(Resample.appName + ": ERROR: a " + nDim +
									   "-dimensional image needs 4 resample dimensions.");
					System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
				}

				if (this.resampleDims.length != nDim)
				{
					// fill in the default values for the unspecified dimensions:
					int[] fullDims = new int[nDim];
					for (int i = nDim - 1, j = this. resampleDims.length - 1; i >=0; i--, j--)			
						if (j >= 0)
							fullDims[i] = this.resampleDims[j];
						else
							fullDims[i] = dims[i];
					this.resampleDims = fullDims;
				}
			}

			// and again for pixel sizes, if specified:
			if (this.pixelSizes != null)
			{
				// the count must match, except that images of more than 4D take 4:
				if (nDim <= 4 && this.pixelSizes.length != nDim)
				{
					System.err.println(Resample.appName + ": ERROR: input image is " + nDim +
										   "-dimensional; you supplied " + this.pixelSizes.length +
										   " pixel sizes.");
					System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
				}
				if (nDim > 4 && this.pixelSizes.length != 4)
				{
					System.err.println(Resample.appName + ": ERROR: a " + nDim +
									   "-dimensional image needs 4 pixel sizes.");
					System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
				}

				if (this.pixelSizes.length != nDim)
				{
					// fill in the default values for the unspecified dimensions:
					float[] fullSizes = new float[nDim];
					for (int i = nDim - 1, j = this. pixelSizes.length - 1; i >=0; i--, j--)			
						if (j >= 0)
							fullSizes[i] = this.pixelSizes[j];
						else
							fullSizes[i] = 1.0f;
					this.pixelSizes = fullSizes;
				}
			}

			// and again for pad dimensions, if specified:
			if (this.padDims != null)
			{
				// the count must match, except that images of more than 4D take 4 and keep the rest:
				if (nDim <= 4 && this.padDims.length != nDim)
				{
					System.err.println(Resample.appName + ": ERROR: input image is " + nDim +
										   "-dimensional; you supplied " + this.padDims.length +
										   " resample dimensions.");
					System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
				}
				if (nDim > 4 && this.padDims.length != 4)
				{
					System.err.println(Resample.appName + ": ERROR: a " + nDim +
									   "-dimensional image needs 4 resample dimensions.");
					System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
				}

				if (this.padDims.length != nDim)
				{
					// fill in the default values for the unspecified dimensions:
					int[] fullDims = new int[nDim];
					// As with resampling, an unspecified dimension takes the input size.
					for (int i = nDim - 1, j = this. padDims.length - 1; i >=0; i--, j--)			
						if (j >= 0)
							fullDims[i] = this.padDims[j];
						else
							fullDims[i] = dims[i];
					this.padDims = fullDims;
				}
			}		

			// The output name is always the last remaining argument.
			this.outputImageName = args[args.length - 1];
		}
		catch (UnrecognizedOptionException e)
		{
			System.err.println(e.getMessage());
			CommonOptions.printUsage(Resample.appName, options, "inputImage outputImage");
			System.exit(ExitStatus.UNRECOGNIZED_ARGUMENT.getStatus());
		}
		catch (org.apache.commons.cli.ParseException e)
		{
			System.err.println(e.getMessage());
			CommonOptions.printUsage(Resample.appName, options, "inputImage outputImage");
			System.exit(ExitStatus.UNRECOGNIZED_ARGUMENT.getStatus());
		}

	} // parseArguments()

	/**
	 * Prints the usage of this application.
	 */
	static void printUsage()
	{
		// The bracketed list is the optional first argument, used only when three arguments
		// remain.
		CommonOptions.printUsage(Resample.appName, options, "[dim0,dim1,dim2,..dimN] inputImage outputImage");

		System.out.println("The optional argument before the input image name is a list of dimensions for the ");
		System.out.println("resampled image, or pixel sizes if option -" +
						   Resample.dimensionsOption.getOpt() + " is used.");
		System.out.println("If present, the number of dimensions specified in the comma-separated lists must equal ");
		System.out.println("the dimensionality of the image if the image has 4 dimensions or fewer. If the image ");
		System.out.println("has more than 4 dimensions, the comma-separated lists must be of length 4.");
		System.out.println("The interpolation type has no effect if interpolation is not needed.");
		System.out.println("The sub-sampling type has no effect if sub-sampling is not needed.");
		System.out.println("The default interpolation type is linear.");
		System.out.println("The default sub-sampling type is by averaging.");
		System.out.println("N.B. Cropping is applied BEFORE resampling, so that the number of samples specified for");
		System.out.println("resampling apply to the cropped image.");
		System.out.println("N.B. Padding is applied AFTER cropping/resampling.");
	}

} // Resample class
