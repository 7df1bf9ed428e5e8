/*
 * Opens the single image named on the command line and prints header details to standard output.
 * The constructor registers the program, then calls parseOptions, which fills the display flags,
 * the optional info name and the image path, so it must run before the image is opened. The image
 * then gets one of two outputs: the single info item named by --name, or a general summary of
 * title, pixel formats, dimensions, pixel sizes and min/max, with optional info lists. The image
 * is closed in a finally block, and a failure to open it ends the program with the image-open exit
 * status.
 */
package com.velsavia.apps.util;

import com.velsavia.dicom.DCMImage;
import com.velsavia.image.ImageUtils;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.ParameterNotSetException;
import com.velsavia.image.ReadableImage;
import com.velsavia.license.License;
import com.velsavia.multisliceimage.InfoNotFoundException;
import com.velsavia.multisliceimage.InfoStorer;
import com.velsavia.platform.ExitStatus;
import com.velsavia.platform.Platform;
import com.velsavia.util.Build;
import com.velsavia.util.CommonOptions;
import com.velsavia.util.InfoList;

import java.io.IOException;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.UnrecognizedOptionException;

/**
 * A utility to dump the header of an image to standard out.
 */
public class Header
{
	/**
	 * The main method.
	 */
	public static void main(String[] args)
	{
		// Platform setup runs before the constructor does any option parsing or image access.
		Platform.initialise(true);
		new Header(args);
	}

	/**
	 * The command line options.
	 */
	private static final Option infoOption;
	private static final Option dimInfoOption;
	private static final Option nameOption;
	private static final Option nativeOption;
	private static final Options options;

	/**
	 * The name of the program.
	 */
	private static final String programName = "Header";

	/**
	 * OptionBuilder keeps its settings in static state until create is called, so each option's
	 * hasArg, description and long-name calls must come directly before its own create call;
	 * interleaving them would give settings to the wrong option. The native option uses short name
	 * "t" because "n" is taken by --name.
	 */
	static
	{
		// define the command line options
		OptionBuilder.hasArg(false);
		OptionBuilder.withDescription("Shows extended image information if available.");
		OptionBuilder.withLongOpt("info");
		infoOption = OptionBuilder.create("i");

		OptionBuilder.hasArg(false);
		OptionBuilder.withDescription("Shows the extended image information for each dimension " +
				"of the image if available.");
		OptionBuilder.withLongOpt("dim-info");
		dimInfoOption = OptionBuilder.create("d");

		OptionBuilder.hasArg(true);
		OptionBuilder.withDescription("Shows a particular info field with the given name (for UNC and compatible NIFTI " +
			"images).");
		OptionBuilder.withLongOpt("name");
		OptionBuilder.withArgName("name");
		nameOption = OptionBuilder.create("n");

		OptionBuilder.hasArg(false);
		OptionBuilder.withDescription("Shows the 'native' image header before the 'standardised' header.");
		OptionBuilder.withLongOpt("native");
		nativeOption = OptionBuilder.create("t");

		options = new Options();
		// Help and version come from CommonOptions and sit in the same set as this tool's options,
		// which is why duplicates are checked in the constructor.
		options.addOption(CommonOptions.HELP);
		options.addOption(CommonOptions.VERSION);
		options.addOption(infoOption);
		options.addOption(dimInfoOption);
		options.addOption(nameOption);
		options.addOption(nativeOption);
	}

	/**
	 * True if the info fields should be displayed.
	 */
	private boolean showInfo = false;

	/**
	 * True if the dimension-specific info fields should be displayed.
	 */
	private boolean showDimInfo = false;

	/**
	 * True if the native header should be shown.
	 */
	private boolean showNativeHeader = false;

	/**
	 * The name of a single info item to be displayed, or null to show the general image information.
	 */
	private String infoName = null;

	/**
	 * The name of the input image path.
	 */
	private String imageName = null;

	/**
	 * The private constructor.
	 *
	 * @param args command line arguments
	 */
	private Header(String[] args)
	{
		Platform.registerProgram(programName, (License)null);

		CommonOptions.checkForDuplicateOptions(options);

		// parseOptions may end the JVM for help, version or argument errors; when it returns
		// normally, imageName holds exactly one positional argument.
		this.parseOptions(args);

		// try to open input image
		try
		{
			// An InvalidImageException from opening is handled by the outer catch; once the image
			// is open, the inner finally closes it whatever happens.
			ReadableImage image = ImageUtils.getReadableImage(this.imageName);

			try
			{
				// When --name is given, every other display flag is ignored. An image that is not
				// an InfoStorer, or one without that item, prints nothing and the program still
				// finishes normally.
				if (this.infoName != null) // need to show just this item
				{
					if (image instanceof InfoStorer)
					{
						try
						{
							System.out.println(((InfoStorer)image).getInfo(this.infoName));
						}
						catch (InfoNotFoundException exc)
						{
							// nothing to show
						}
					}
				}
				else // show the general image information
				{
					if (this.showNativeHeader)
					{
						System.out.print("Native header:");
						// Both the label and the header use print, so no line break is added
						// between them or after the header.
						System.out.print(image.getNativeHeader());
					}

					// get the number of dimensions
					int nDim = image.getNDim();
					int[] dims = image.getDims();
					System.out.println("Title of " + this.imageName + " is: " + image.getTitle());
					System.out.println("Stored pixel format is " + image.getStoredPixelDataType().toString());
					System.out.println("Presented pixel format is " + image.getPresentationPixelDataType().toString());
					System.out.print("Image is " + nDim +
											 "-dimensional:");
					System.out.print(" cols=" + image.getNCols());
					if (nDim > 1)
						System.out.print(" rows=" + image.getNRows());
					if (nDim > 2)
						System.out.print(" slices=" + image.getNSlices());
					if (nDim > 3)
						System.out.print(" frames=" + image.getNFrames());
					// Extra dimensions are printed from the highest index down. For nDim 6 the
					// loop prints dim[1] then dim[0]; for nDim 4 or fewer it prints nothing.
					for (int i = nDim - 5; i >= 0; i--)
						System.out.print(" dim[" + i + "]=" + dims[i]);

					System.out.println();

					System.out.print("Pixel size is: ");

					// Each size that is not set prints "???" in its place, so a 3-D image with no
					// Y size prints something like "0.5x???x2.0".
					try
					{
						System.out.print(image.getPixelXSize());
					}
					catch (ParameterNotSetException exc)
					{
						System.out.print("???");
					}

					if (nDim > 1)
						try
						{
							System.out.print("x" + image.getPixelYSize());
						}
						catch (ParameterNotSetException exc)
						{
							System.out.print("x???");
						}

					if (nDim > 2)
						try
						{
							System.out.print("x" + image.getPixelZSize());
						}
						catch (ParameterNotSetException exc)
						{
							System.out.print("x???");
						}

					if (nDim > 3)
						try
						{
							// The fourth component is the time between frames, not a spatial size.
							System.out.print("x" + image.getTimeBetweenFrames());
						}
						catch (ParameterNotSetException exc)
						{
							System.out.print("x???");
						}

					System.out.println();

					try
					{
						// A null min or max prints "unset" for that value alone, while an
						// InvalidImageException from either getter replaces the whole line.
						System.out.println("Min pixel value is " + (image.getMin() == null ? "unset" : image.getMin().doubleValue()) +
										           "; max is " +
										           (image.getMax() == null ? "unset" : image.getMax().doubleValue()));
					}
					catch (InvalidImageException exc)
					{
						System.out.println("Min and max pixel values are unknown");
					}

					if (image instanceof InfoStorer)
					{
						if (this.showInfo)
						{
							System.out.println("General info:");
							InfoList infoList = ((InfoStorer)image).getInfoList();
							if (infoList != null)
								System.out.print(infoList.toString());
							else
								System.out.println("none");
						}

						// Per-slice info is shown only for images of at least three dimensions.
						// The dimension argument is nDim - 3, so it is 0 for a 3-D image and 1 for
						// a 4-D one; slices are numbered from 1 in the output.
						if (this.showDimInfo && (nDim > 2))
							for (int i = 0; i < image.getNSlices(); i++)
							{
								System.out.println("Slice " + (i + 1) + " info:");
								InfoList infoList = ((InfoStorer)image).getInfoList(nDim - 3,
																		            i);
								if (infoList != null)
									System.out.print(infoList.toString());
								else
									System.out.println("none");
							}
					}

					// DICOM images also print their toString output, but only with --info.
					if (image instanceof DCMImage)
						if (this.showInfo)
						{
							System.out.println("DICOM info:");
							System.out.println(image.toString());
						}
				}
			}
			finally
			{
				try
				{
					// Errors on closing are swallowed so they neither hide the output already
					// printed nor replace an exception thrown earlier.
					image.close();
				}
				catch (InvalidImageException | IOException exc)
				{
					// ignore errors on closing
				}
			}
		}
		catch (InvalidImageException exc)
		{
			// The exit happens only after the finally block has run, or after the open itself has
			// failed.
			System.err.println(programName + ": ERROR: couldn't open " +
							           "image: " + exc.getMessage() +
							           ".");
			System.exit(ExitStatus.IMAGE_OPEN_ERROR.getStatus());
		}
	} // private constructor


	/**
	 * Parses the command line options.
	 *
	 * @param args The command line arguments.
	 */
	private void parseOptions(String[] args)
	{
		CommandLineParser parser = new GnuParser();
		try
		{
			CommandLine cmd = parser.parse(options, args);

			// general options
			if (cmd.hasOption(CommonOptions.HELP.getOpt()))
			{
				CommonOptions.printUsage(programName, options, "image");
				System.exit(ExitStatus.HELP_REQUESTED.getStatus());
			}

			if (cmd.hasOption(CommonOptions.VERSION.getOpt()))
			{
				Build.printVersion();
				System.exit(ExitStatus.NORMAL.getStatus());
			}

			if (cmd.hasOption(infoOption.getOpt()))
				this.showInfo = true;

			if (cmd.hasOption(dimInfoOption.getOpt()))
				this.showDimInfo = true;

			// getOptionValue returns the argument following -n or --name.
			if (cmd.hasOption(nameOption.getOpt()))
				this.infoName = cmd.getOptionValue(nameOption.getOpt());

			if (cmd.hasOption(nativeOption.getOpt()))
				this.showNativeHeader = true;

			// parse the rest of the arguments
			String[] leftOver = cmd.getArgs();
			// Exactly one positional argument is accepted; zero and more than one exit with
			// different statuses.
			if ((leftOver == null) || (leftOver.length < 1))
			{
				System.err.println(programName + ": specify the image name.");
				CommonOptions.printUsage(programName, options, "image");
				System.exit(ExitStatus.NOT_ENOUGH_ARGUMENTS.getStatus());
			}

			if (leftOver.length > 1)
			{
				System.err.println(programName + ": ERROR: too many arguments.");
				CommonOptions.printUsage(programName, options, "image");
				System.exit(ExitStatus.TOO_MANY_ARGUMENTS.getStatus());
			}

			this.imageName = leftOver[0];
		}
		catch (UnrecognizedOptionException exc)
		{
			System.err.println(exc.getMessage());
			CommonOptions.printUsage(programName, options, "image");
			System.exit(ExitStatus.UNRECOGNIZED_ARGUMENT.getStatus());
		}
		catch (ParseException exc)
		{
			System.err.println(exc.getMessage());
			CommonOptions.printUsage(programName, options, "image");
			System.exit(ExitStatus.UNRECOGNIZED_ARGUMENT.getStatus());
		}
	} // private void parseOptions(String[] args)

} // public class Header
