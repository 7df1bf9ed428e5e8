package com.velsavia.apps.mask;

import com.velsavia.image.ImageUtils;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.ParameterNotSetException;
import com.velsavia.image.ReadableImage;
import com.velsavia.license.License;
import com.velsavia.multisliceimage.roi.CombineMode;
import com.velsavia.multisliceimage.roi.MaskAction;
import com.velsavia.multisliceimage.roi.MaskMode;
import com.velsavia.multisliceimage.roi.ROI;
import com.velsavia.platform.ExitStatus;
import com.velsavia.platform.Platform;
import com.velsavia.util.Build;
import com.velsavia.util.CommonOptions;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.Util;

import java.io.File;
import java.io.IOException;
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
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.UnrecognizedOptionException;

/**
 * An application that masks images with another image or a set of ROIs.
 * <br>
 * Examples:
 * <pre>
 * java com.velsavia.apps.mask.Masker input.dcm mask.roi output.dcm
 *  or
 * java com.velsavia.apps.mask.Masker input.nii mask.nii output.nii
 * </pre>
 */
public class Masker
{
	/**
	 * The application name.
	 */
	public static final String APP_NAME = "Masker";
	
	/**
	 * The product name used for licensing.
	 */
	private static final String PRODUCT_NAME = "JimTools";
	
	/**
	 * Command line argument for "combine ROIs by Union".
	 */
	private static final Option UNION_OPTION =
		OptionBuilder.hasArg(false)
	                 .withDescription("Combines ROIs by union, rather than the default XOR. (Only effective when masking using an ROI file - ignored when masking using an image).")
	                 .withLongOpt("union")
		             .create("u");
	
	/**
	 * Command line argument for "combine ROIs by Intersection".
	 */
	private static final Option INTERSECTION_OPTION =
		OptionBuilder.hasArg(false)
		             .withDescription("Combines ROIs by inTersection, rather than the default XOR. (Only effective when masking using ROIs - ignored when masking using an image).")
		             .withLongOpt("intersection")
		             .create("t");
	
	/**
	 * Command line argument for "background pixel intensity value".
	 */
	private static final Option BACKGROUND_OPTION =
		OptionBuilder.hasArg(true)
	                 .withDescription("Sets the pixel intensity value for the background pixels to <number>. Pixels that are in the background are set to this intensity. Default is zero.")
	                 .withArgName("number")
		             .withLongOpt("background")
		             .create("b");
	
	/**
	 * Command line argument for "Inside masking".
	 */
	private static final Option INSIDE_OPTION =
		OptionBuilder.hasArg(false)
		             .withDescription("Sets the region inside the mask to the background, rather than the default which is to set the region outside the mask to the background.")
		             .withLongOpt("inside")
		             .create("i");
	
	/**
	 * Command line argument for "soft Inside masking".
	 */
	private static final Option INSIDE_SOFT_OPTION =
		OptionBuilder.hasArg(false)
		             .withDescription("Soft inside masking - pixels that are on the border of ROIs are soft masked. (Only effective for masking using ROIs - ignored when masking using an image).")
		             .withLongOpt("inside-soft")
		             .create("I");
	
	/**
	 * Command line argument for "soft Outside masking".
	 */
	private static final Option OUTSIDE_SOFT_OPTION =
		OptionBuilder.hasArg(false)
		             .withDescription("Soft outside masking - pixels that are on the border of ROIs are soft masked. (Only effective for masking using ROIs - ignored when masking using an image).")
		             .withLongOpt("outside-soft")
		             .create("O");
	
	/**
	 * Command line argument for "set masking mode".
	 */
	public static final Option MASK_MODE_OPTION =
		OptionBuilder.hasArg(true)
	                 .withLongOpt("mask-mode")
	                 .withArgName("mode")
	                 .withType("")
	                 .create("m");
	
	/**
	 * Command line argument for "Create binary (0s and 1s) output images".
	 */
	private static final Option BINARY_OPTION =
		OptionBuilder.hasArg(false)
		             .withDescription("Create a biNary output (masked) image - one containing only pixel intensity values that are zero or one.")
		             .withLongOpt("binary")
		             .create("n");
	
	
	/** List of command line options. */
	private static final Options OPTIONS = new Options();
	
	/** Group of options for how to combine ROIs */
	private static final OptionGroup COMBINE_GROUP = new OptionGroup();
	
	/** Group of options for masking modes. */
	private static final OptionGroup MASK_ACTION_GROUP = new OptionGroup();
	
	
	static
	{
		
		OPTIONS.addOption(CommonOptions.HELP);
		OPTIONS.addOption(CommonOptions.VERSION);
		OPTIONS.addOption(CommonOptions.VERBOSE);
		OPTIONS.addOption(UNION_OPTION);
		OPTIONS.addOption(INTERSECTION_OPTION);
		OPTIONS.addOption(BACKGROUND_OPTION);
		OPTIONS.addOption(BINARY_OPTION);
		OPTIONS.addOption(INSIDE_OPTION);
		OPTIONS.addOption(INSIDE_SOFT_OPTION);
		OPTIONS.addOption(OUTSIDE_SOFT_OPTION);
		
		// The help text is built from MaskMode.values(), so every mode is listed without a
		// separate list to keep in step.
		StringBuilder modeHelp = new StringBuilder("Sets the masking mode. The mode may be one of: ");
		for (MaskMode mode: MaskMode.values())
			modeHelp.append("\""  + mode.name().toLowerCase() + "\" (pixels that are " +
			                               mode.getToolTipString() +
			                               " ROIs are defined to be inside the mask) ");
		// This note is appended after the mode list so it closes the generated description.
		modeHelp.append(". (Only effective for hard masking using ROIs - ignored when masking using an image or when soft masking).");        
		// The description is set after creation because it depends on the enum values built above.
		MASK_MODE_OPTION.setDescription(modeHelp.toString());
		
		OPTIONS.addOption(MASK_MODE_OPTION);
		
		// mutually exclusive option groups
		COMBINE_GROUP.addOption(UNION_OPTION);
		COMBINE_GROUP.addOption(INTERSECTION_OPTION);
		MASK_ACTION_GROUP.addOption(INSIDE_OPTION);
		MASK_ACTION_GROUP.addOption(INSIDE_SOFT_OPTION);
		MASK_ACTION_GROUP.addOption(OUTSIDE_SOFT_OPTION);
		
		OPTIONS.addOptionGroup(COMBINE_GROUP);
		OPTIONS.addOptionGroup(MASK_ACTION_GROUP);
	}
	
	/** Intensity value for the background pixels. */
	private double backgroundValue = (double)0.0;
	
	/** How to combine ROIs. */
	private CombineMode combineMode = CombineMode.XOR;
	
	/** When masking with an ROI, action for masked region. */
	private MaskAction maskAction = MaskAction.MASK_OUTSIDE;
	
	/** When hard masking with an ROI, what mask voxels are considered to be part of the mask. */
	private MaskMode maskMode = MaskMode.HALF;
	
	/** Create binary output images. */
	private boolean binary = false;
	
	/** Verbose output. */
	private boolean verbose = false;
	
	/** the input image. */
	private ReadableImage inputImage = null;
			
	/** name of the output filename. */
	private String outputFileName = null;
	
	/** the file containing the mask, either an image or ROI. */
	private File maskFile = null;
	
	
	/**
	 * Main method to run Masker from the command line.
	 *
	 * @param argv the command line arguments.
	 */
	public static void main(String[] argv)
	{
		// All work happens in the constructor, and every path through it ends in System.exit.
		new Masker(argv);
	} // main() method
	
	
	/**
	 * Constructor - runs the application as command line or GUI.
	 *
	 * @param argv the command line arguments.
	 */
	private Masker(final String[] argv)
	{
		Platform.initialise();
		
		// check the software license
		License lic = License.getLicense(PRODUCT_NAME, Build.getMajorVersion());
		// Without a licence the program exits before any argument is parsed.
		if (lic == null)
			System.exit(ExitStatus.NO_LICENSE.getStatus());
		Platform.registerProgram(APP_NAME, lic);
		
		// final check for duplicate options before parsing
		CommonOptions.checkForDuplicateOptions(OPTIONS);
		
		if (Platform.isCommandLine()) // we've been given command line arguments
		{
			this.parseArguments(argv);

			ReadableImage imageMask = null;
			List<ROI> roiList = null;
			String roiError = "";
			
			// The mask file is first tried as an ROI file. On failure roiList stays null and the
			// file is then tried as an image, and roiError is kept so that both failure messages
			// can be shown if the image route also fails.
			try
			{
				// The ROI loader is given the input image's pixel size and matrix size. If the
				// input image lacks any of these, ParameterNotSetException abandons the ROI route
				// and the mask is treated as an image.
				Float pixelSizeX = this.inputImage.getPixelXSize();
				Float pixelSizeY = this.inputImage.getPixelYSize();
				Integer nCols = this.inputImage.getNCols();
				Integer nRows = this.inputImage.getNRows();

				roiList = ROI.getROIs(this.maskFile, pixelSizeX, pixelSizeY, nCols, nRows);
			}
			catch (ParameterNotSetException e)
			{
				roiError = e.getMessage();
			}
			catch (IOException e)
			{
				roiError = e.getMessage();
			}
			
			// not an ROI file, so try to open the mask as an image
			if (roiList == null)
			{
				try
				{
					imageMask = ImageUtils.getReadableImage(this.maskFile);
				}
				catch (InvalidImageException e)
				{
					System.err.println(APP_NAME + ": ERROR: could not open mask file as an ROI file, error message was: " + roiError + ".");
					System.err.println(APP_NAME + ": ERROR: could not open mask file as an image, error message was: " + e.getMessage() + ".");
					System.exit(ExitStatus.IMAGE_OPEN_ERROR.getStatus());
				}
			}
			
			// Every catch below exits, so worker is never null when execute() is reached.
			MaskerWorker worker = null;
			try
			{
				worker = new MaskerWorker(this.inputImage,
				                          imageMask,
				                          roiList,
				                          this.maskFile,
				                          this.backgroundValue,
				                          this.combineMode,
				                          this.maskAction,
				                          this.maskMode,
				                          this.binary,
				                          this.outputFileName,
				                          this.verbose);
			}
			catch (InvalidArgumentException e)
			{
				System.err.println(APP_NAME + ": ERROR: " + e.getMessage() + ".");
				System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
			}
			catch (InvalidImageException e)
			{
				System.err.println(APP_NAME + ": ERROR: " + e.getMessage() + ".");
				System.exit(ExitStatus.INVALID_IMAGE_ERROR.getStatus());
			}

			worker.execute(); // run the worker
			
			try
			{
				// This blocks until the worker finishes. The worker's own exit status becomes the
				// process exit status, and its error message, if any, is printed first.
				ExitStatus exitStatus = worker.get();
				if (worker.errorMessage != null)
					System.err.println(APP_NAME + ": ERROR: " + worker.errorMessage + ".");
				System.exit(exitStatus.getStatus());
			}
			catch (InterruptedException | CancellationException e)
			{
				// Interruption of this wait and cancellation of the worker both report as a user
				// cancel.
				System.exit(ExitStatus.CANCELLED_BY_USER.getStatus());
			}
			catch (ExecutionException e)
			{
				// An exception thrown inside the worker arrives wrapped here, so the stack trace
				// is printed to help trace it.
				System.err.println(APP_NAME + ": ERROR: " + e.getMessage() + ".");
				e.printStackTrace();
				System.exit(ExitStatus.INTERNAL_ERROR.getStatus());
			}
		}
		else // no command line options specified ---> GUI
		{
			// start in the preferred directory
			File startupDir = Util.getPreferredStartupDirectory();
			if (startupDir != null &&
				startupDir.exists() &&
				startupDir.isDirectory())
			{
				// The preferred directory is used only if it exists and is a directory; otherwise
				// the working directory is left as it is.
				System.setProperty("user.dir", startupDir.getPath());
			}

			ImageMaskingFrame imf = new ImageMaskingFrame();
			imf.setVisible(true);
			
			// wait for window to close
			while (!imf.quitMe)
			{
				// sleep for 100 ms
				try
				{
					// Interruption is ignored, so only the frame setting quitMe ends this wait.
					// The process then exits with normal status.
					Thread.sleep(100);
				}
				catch (InterruptedException e)
				{
					// do nothing
				}
			}
		}
		
		System.exit(ExitStatus.NORMAL.getStatus());
	} // constructor
	
	
	/**
	 * Method to process the command line options specified to Masker.
	 */
	private void parseArguments(final String[] argv)
	{
		CommandLineParser clp = new GnuParser();
		try
		{
			CommandLine cl = clp.parse(OPTIONS, argv);

			// check for help
			if (cl.hasOption(CommonOptions.HELP.getOpt()))
			{
				// Help exits with its own status, distinct from the normal exit used for the
				// version.
				CommonOptions.printUsage(APP_NAME, OPTIONS, "inputImage mask outputImage");            
				System.exit(ExitStatus.HELP_REQUESTED.getStatus());
			}
			
			if (cl.hasOption(CommonOptions.VERSION.getOpt()))
			{
				Build.printVersion();
				System.exit(ExitStatus.NORMAL.getStatus());
			}
						
			if (cl.hasOption(CommonOptions.VERBOSE.getOpt()))
				this.verbose = true;
			
			// Union and intersection form one option group, so the parser rejects both together
			// with a ParseException. This field then holds at most one of them, with XOR left when
			// neither is given.
			if (cl.hasOption(UNION_OPTION.getOpt()))
				this.combineMode = CombineMode.UNION;
			
			if (cl.hasOption(INTERSECTION_OPTION.getOpt()))
				this.combineMode = CombineMode.INTERSECTION;
			
			// The three mask-action options are in one group, so at most one of these assignments
			// can run. MASK_OUTSIDE stays when none is given.
			if (cl.hasOption(INSIDE_OPTION.getOpt()))
				this.maskAction = MaskAction.MASK_INSIDE;
			
			if (cl.hasOption(INSIDE_SOFT_OPTION.getOpt()))
				this.maskAction = MaskAction.MASK_INSIDE_SOFT;
			
			if (cl.hasOption(OUTSIDE_SOFT_OPTION.getOpt()))
				this.maskAction = MaskAction.MASK_OUTSIDE_SOFT;
			
			if (cl.hasOption(MASK_MODE_OPTION.getOpt()))
			{
				String maskValue = cl.getOptionValue(MASK_MODE_OPTION.getOpt());
				try
				{
					// An unrecognised mode name throws InvalidArgumentException and ends the
					// program.
					this.maskMode = MaskMode.getInstance(maskValue);
				}
				catch (InvalidArgumentException e)
				{
					System.err.println(APP_NAME + ": ERROR: mask mode: " + maskValue + ".");
					System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
				}
			}
			
			if (cl.hasOption(BINARY_OPTION.getOpt()))
				this.binary = true;
			
			if (cl.hasOption(BACKGROUND_OPTION.getOpt()))
			{
				String replString = cl.getOptionValue(BACKGROUND_OPTION.getOpt());
				try
				{
					// Any string Double.valueOf accepts is allowed here, including exponent forms
					// such as "1e3".
					this.backgroundValue = Double.valueOf(replString).doubleValue();
				}
				catch (NumberFormatException e)
				{
					System.err.println(APP_NAME + ": ERROR: bad background value: " + replString + ".");
					System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
				}
			}
			
			// Binary output fixes the background at zero, so any other -b value is rejected. An
			// explicit "-b 0" is still accepted. This must follow the parsing of both -n and -b.
			if (this.binary && this.backgroundValue != (double)0.0)
			{
				System.err.println( APP_NAME + ": ERROR: for binary ouput images, you may not specify the background pixel intensity value. It will always be zero.");
				System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
			}
			
			// the remaining options should be the input and output files
			String args[] = cl.getArgs();

			// Exactly three positional arguments are required, in the order input image, mask,
			// output image.
			if (args == null ||
				args.length < 3)
			{
				System.out.println(APP_NAME + ": ERROR: not enough arguments.");
				printHelp();
				System.exit(ExitStatus.NOT_ENOUGH_ARGUMENTS.getStatus());
			}
			
			if (args.length > 3)
			{
				System.out.println(APP_NAME + ": ERROR: too many arguments.");
				printHelp();
				System.exit(ExitStatus.TOO_MANY_ARGUMENTS.getStatus());
			}
			
			this.inputImage = null;
			try
			{
				// The input image is opened during parsing because the constructor needs its pixel
				// and matrix sizes to read an ROI mask.
				this.inputImage = ImageUtils.getReadableImage(args[0]);
			}
			catch (InvalidImageException e)
			{
				System.err.println(APP_NAME + ": ERROR: opening input file: " + e.getMessage() + ".");
				System.exit(ExitStatus.IMAGE_OPEN_ERROR.getStatus());
			}
			
			// The mask is not opened here, because whether it is an ROI file or an image is
			// decided later in the constructor.
			this.maskFile = new File(args[1]);
			this.outputFileName = args[2];
		}
		catch (UnrecognizedOptionException e)
		{
			System.err.println(e.getMessage());
			printHelp();
			System.exit(ExitStatus.UNRECOGNIZED_ARGUMENT.getStatus());
		}
		catch (ParseException e)
		{
			System.err.println(e.getMessage());
			printHelp();
			System.exit(ExitStatus.UNRECOGNIZED_ARGUMENT.getStatus());
		}
	} // parseArguments() method
	
	
	/**
	 * Prints the usage and a description of the mask argument.
	 */
	static void printHelp()
	{
		CommonOptions.printUsage(APP_NAME, OPTIONS, "inputImage mask outputImage");
	
		System.out.println("Mask can either be the name of an image, or of an ROI file.");
		System.out.println("When using an image as a mask, zero-intensity pixels in the mask image");
		System.out.println("are set to the background intensity in the output image.");
		System.out.println("When using an ROI file as a mask, ROIs in each slice are combined using");
		System.out.println("a combination operation (XOR, Union or Intersection; default: XOR), and");
		System.out.println("and the resulting shape is used as a mask.");
	}
	
} // class Masker
