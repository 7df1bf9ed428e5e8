/*
 * Command-line tool that prints ROI counts and totals of area, perimeter, volume and surface area,
 * with an optional image supplying the pixel sizes and pixel data. The constructor parses the
 * options into instance fields, reads the ROI file, and, only when an image name was given, reads
 * the image's dimensions, pixel sizes, data type and pixels. It then prints one block per selected
 * grouping, in this order: annotation match, each colour, and each slice. After that it prints
 * either per-ROI statistics through ViewableImage.writeROIStatistics when -w is set, or the totals
 * for all ROIs. printStats builds every block. Each failure prints to standard error and exits
 * with its own ExitStatus code.
 */
package com.velsavia.apps.util;

import com.velsavia.apps.jim.ViewableImage;
import com.velsavia.image.ComplexMode;
import com.velsavia.image.ImageUtils;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.ParameterNotSetException;
import com.velsavia.image.PixelDataType;
import com.velsavia.image.ReadableImage;
import com.velsavia.license.License;
import com.velsavia.multisliceimage.roi.ROI;
import com.velsavia.multisliceimage.roi.ROIState;
import com.velsavia.multisliceimage.roi.ROIStats;
import com.velsavia.platform.ExitStatus;
import com.velsavia.platform.Platform;
import com.velsavia.util.Build;
import com.velsavia.util.CancelledException;
import com.velsavia.util.CommonOptions;
import com.velsavia.util.LocaleIndependentFormats;
import com.velsavia.util.MonitorWorker;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.UnrecognizedOptionException;

/**
 * Get ROI volumes, areas and perimeters
 */
public class Roivol
{
	private final static String toolName = "Roivol";

	private static final Option annotationOption,
		colourOption,
		sliceOption,
		writeStatsOption;

	private static final Options options;

	static
	{
		// OptionBuilder keeps static state. The calls before each create describe the next option,
		// and create resets the builder, so every group of calls must end with create before the
		// next group starts.
		OptionBuilder.hasArg(true);
		OptionBuilder.withDescription("Select ROIs that have the specified annotation <annotation>."
			+ " The test of the annotation is case-insensitive.");
		OptionBuilder.withArgName("annotation");
		OptionBuilder.withLongOpt("annot");
		annotationOption = OptionBuilder.create("a");

		OptionBuilder.hasArg(false);
		OptionBuilder.withDescription("Separate ROI statistics by ROI colour.");
		OptionBuilder.withLongOpt("colour");
		colourOption = OptionBuilder.create("c");

		OptionBuilder.hasArg(false);
		OptionBuilder.withDescription("Separate ROI statistics by image slice number.");
		OptionBuilder.withLongOpt("slice");
		sliceOption = OptionBuilder.create("s");

		OptionBuilder.hasArg(false);
		OptionBuilder.withDescription("Write individual ROI statistics in the same format as the"
			+ " \"Write Statistics\" function in Jim.");
		OptionBuilder.withLongOpt("write-stats");
		writeStatsOption = OptionBuilder.create("w");

		options = new Options();
		options.addOption(CommonOptions.HELP);
		options.addOption(CommonOptions.VERSION);
		options.addOption(annotationOption);
		options.addOption(colourOption);
		options.addOption(sliceOption);
		options.addOption(writeStatsOption);
	}

	/**
	 * These fields are set by parseArguments and then read by the constructor.
	 */
	String roiFileName = null, imageFileName = null;
	String annotation = null;
	boolean separateByColour = false;
	boolean separateBySlice = false;
	boolean writeStats = false;

	public static void main(String[] arguments)
	{
		Platform.initialise(true);

		new Roivol(arguments);
	} // main()

	public Roivol(String[] arguments)
	{
		Platform.registerProgram(toolName, (License) null);

		CommonOptions.checkForDuplicateOptions(options);

		this.parseArguments(arguments);

		List<ROI> rois = null;
		try (FileInputStream fis = new FileInputStream(this.roiFileName))
		{
			rois = ROI.getROIs(fis);
		}
		catch (final FileNotFoundException ex)
		{
			System.err.println(toolName + ": ERROR: " + this.roiFileName + ": roi file not found.");
			System.exit(ExitStatus.IO_ERROR.getStatus());
		}
		catch (final IOException ex)
		{
			System.err.println(toolName + ": ERROR: problem reading ROIs: " + ex.getMessage() + ".");
			System.exit(ExitStatus.IO_ERROR.getStatus());
		}

		if (rois == null || rois.size() < 1)
		{
			System.err.println(toolName + ": ERROR: no ROIs in ROI file.");
			System.exit(ExitStatus.ROI_ERROR.getStatus());
		}

		ReadableImage image = null;
		float pixelWidth = 1.0F, pixelHeight = 1.0F;
		Float pixelDepth = null;
		// Without an image these defaults reach writeROIStatistics unchanged: a 256 by 256 size,
		// unit pixel sizes, a null depth, a null data type and null pixels. A null depth also
		// removes the volume and surface-area lines from printStats.
		int ncols = 256, nrows = 256;
		PixelDataType pixelDataType = null;
		Object bigPix = null;

		// The image is optional here. When it is given, a missing Z size is an error that ends the
		// run, unlike in RoiTotals, where it falls back to the slice thickness.
		if (this.imageFileName != null)
		{
			try
			{
				image = ImageUtils.getReadableImage(this.imageFileName);
			}
			catch (final InvalidImageException ex)
			{
				System.err.println(toolName + ": ERROR: could not open image: " + ex.getMessage() + ".");
				System.exit(ExitStatus.IMAGE_OPEN_ERROR.getStatus());
			}

			// get image info ...
			ncols = image.getNCols();
			nrows = image.getNRows();
			try
			{
				pixelWidth = image.getPixelXSize();
			}
			catch (final ParameterNotSetException ex)
			{
				System.err.println(toolName + ": ERROR: could find image pixel width: " + ex.getMessage() + ".");
				System.exit(ExitStatus.INVALID_IMAGE_ERROR.getStatus());
			}
			try
			{
				pixelHeight = image.getPixelYSize();
			}
			catch (final ParameterNotSetException ex)
			{
				System.err.println(toolName + ": ERROR: could find image pixel height " + ex.getMessage() + ".");
				System.exit(ExitStatus.INVALID_IMAGE_ERROR.getStatus());
			}
			try
			{
				pixelDepth = image.getPixelZSize();
			}
			catch (final ParameterNotSetException ex)
			{
				System.err.println(toolName + ": ERROR: could find image slice thickness: " + ex.getMessage() + ".");
				System.exit(ExitStatus.INVALID_IMAGE_ERROR.getStatus());
			}
			pixelDataType = image.getPresentationPixelDataType();

			try
			{
				bigPix = image.getPix(true);
			}
			catch (final InvalidImageException ex)
			{
				System.err.println(toolName + ": ERROR: could read image pixel values: " + ex.getMessage() + ".");
				System.exit(ExitStatus.INVALID_IMAGE_ERROR.getStatus());
			}
		}

		// Matching ignores case, and ROIs with no annotation are skipped. The block is printed
		// even when nothing matches, and then it reports zero ROIs.
		if (this.annotation != null)
		{
			// find ROIs with an annotation
			final List<ROI> annotROIs = new LinkedList<>();
			for (final ROI roi : rois)
			{
				if (roi.getAnnotation() != null)
				{
					if (roi.getAnnotation().equalsIgnoreCase(annotation))
					{
						annotROIs.add(roi);
					}
				}
			}
			printStats(annotROIs, pixelDepth, "ROIs with annotation=\"" + this.annotation + "\"");
		}

		if (this.separateByColour)
		{
			// Only colour indices from 0 to getNChoosableColors()-1 are tried, so ROIs with any
			// other colour value appear in no colour block. A colour whose ROIs are all deleted
			// still gets a block, reporting zero ROIs.
			for (int col = 0; col < ROIState.getNChoosableColors(); col++)
			{
				// find ROIs with a colour
				final List<ROI> colourROIs = new LinkedList<>();
				for (final ROI roi : rois)
				{
					if (roi.getUserColour() == col)
					{
						colourROIs.add(roi);
					}
				}
				if (colourROIs.size() > 0)
				{
					printStats(colourROIs, pixelDepth, "ROIs with colour=" + col);
				}
			}
		}

		if (this.separateBySlice)
		{
			// The array is a working copy in which grouped ROIs are set to null so that they are
			// not grouped again. Blocks follow the order in which each slice is first seen. For
			// example, slices [2,0,2] give "Slice=3" with the first and third ROIs, then
			// "Slice=1".
			ROI[] roiArray = rois.toArray(new ROI[0]);
			for (int i = 0; i < roiArray.length; i++)
			{
				ROI firstROI = roiArray[i];
				if (firstROI != null)
				{
					int slice = firstROI.getSlice();
					List<ROI> sliceROIs = new LinkedList<>();
					sliceROIs.add(firstROI);
					for (int j = i + 1; j < roiArray.length; j++)
					{
						ROI nextROI = roiArray[j];
						if (nextROI != null)
						{
							if (nextROI.getSlice() == slice)
							{
								sliceROIs.add(nextROI);
								roiArray[j] = null;
							} // if on same slice
						} // if not already processed
					} // for each remaining ROI
					// The stored slice index starts at 0, so 1 is added for the label.
					printStats(sliceROIs, pixelDepth, "Slice=" + (slice + 1));
				} // if not already processed
			} // for each ROI
		}

		// With -w, the per-ROI statistics replace the all-ROIs totals block. Any grouped blocks
		// selected above are still printed before it. The complex mode is fixed to MAGNITUDE here,
		// and no monitor is passed.
		if (this.writeStats)
		{
			try
			{
				ViewableImage.writeROIStatistics(rois,
					System.out,
					bigPix,
					pixelDataType,
					ncols, nrows,
					pixelWidth, pixelHeight, pixelDepth,
					true, true, true, true, true,
					true, true, true, true, true, true, true, true,
					ComplexMode.MAGNITUDE,
					(MonitorWorker) null);
			}
			catch (CancelledException ex)
			{
				System.err.println(toolName + ": cancelled.");
				System.exit(ExitStatus.CANCELLED_BY_USER.getStatus());
			}
		}
		else
		{
			printStats(rois, pixelDepth, "all ROIs");
		}
		System.exit(ExitStatus.NORMAL.getStatus());
	} // constructor

	/**
	 * Deleted ROIs are skipped in both the count and the totals. Area comes from getStats, called
	 * with no pixel data and fixed arguments. Perimeter comes from getPerimeter and is added only
	 * when getStats returns non-null, so an ROI with null stats is counted but adds nothing.
	 */
	private void printStats(List<ROI> rois, Float pixelDepth, String label)
	{
		int nROIs = rois.size();
		double totalArea = 0.0, totalPerimeter = 0.0;
		int nNonDeletedROIs = 0;
		for (int i = 0; i < nROIs; i++)
		{
			ROI roi = rois.get(i);
			if (!roi.isDeleted())
			{
				nNonDeletedROIs++;
				ROIStats areaInfo = roi.getStats(null, (PixelDataType) null, 512, 512, 0, 1.0F, 1.0F,
					ComplexMode.MAGNITUDE);
				if (areaInfo != null)
				{
					totalArea += areaInfo.area;
					totalPerimeter += roi.getPerimeter();
				}
			}
		}
		System.out.println(toolName + ": for " + label);
		System.out.println(toolName + ": number of ROIs=" + Integer.toString(nNonDeletedROIs));
		System.out.println(
			toolName + ": total ROI area=" + LocaleIndependentFormats.SIX_DP_FORMAT.format(totalArea) + " square mm");
		// do volumes
		if (pixelDepth != null)
		{
			System.out.println(toolName + ": total ROI volume=" +
				LocaleIndependentFormats.SIX_DP_FORMAT.format(totalArea * pixelDepth) + " cubic mm");
		}
		System.out.println(
			toolName + ": total ROI perimeter=" + LocaleIndependentFormats.SIX_DP_FORMAT.format(totalPerimeter) +
				" mm");
		// Surface area is the total perimeter times the depth. For example, perimeter 12 and depth
		// 2 give 24 square mm.
		if (pixelDepth != null)
		{
			System.out.println(toolName + ": total ROI surface area=" +
				LocaleIndependentFormats.SIX_DP_FORMAT.format(totalPerimeter * pixelDepth) + " square mm");
		}
	}

	/** Parse the command line arguments. */
	private void parseArguments(String[] arguments)
	{
		final CommandLineParser parser = new GnuParser();
		try
		{
			final CommandLine line = parser.parse(options, arguments);

			// help
			if (line.hasOption(CommonOptions.HELP.getOpt()))
			{
				CommonOptions.printUsage(toolName, options, "roiFile [image]");
				System.exit(ExitStatus.HELP_REQUESTED.getStatus());
			}

			// version
			if (line.hasOption(CommonOptions.VERSION.getOpt()))
			{
				Build.printVersion();
				System.exit(ExitStatus.NORMAL.getStatus());
			}

			// separate by colour option
			if (line.hasOption(Roivol.colourOption.getOpt()))
			{
				this.separateByColour = true;
			}

			// separate by slice option
			if (line.hasOption(Roivol.sliceOption.getOpt()))
			{
				this.separateBySlice = true;
			}

			// write statistics option
			if (line.hasOption(Roivol.writeStatsOption.getOpt()))
			{
				this.writeStats = true;
			}

			// annotation option
			if (line.hasOption(Roivol.annotationOption.getOpt()))
			{
				this.annotation = line.getOptionValue(Roivol.annotationOption.getOpt());
			}

			// get the argument(s)
			final String[] args = line.getArgs();
			// One or two positional arguments are accepted: the ROI file, optionally followed by
			// the image.
			if (args == null || args.length < 1)
			{
				System.err.println(toolName + ": specify the roi file name.");
				CommonOptions.printUsage(toolName, options, "roiFile [image]");
				System.exit(ExitStatus.NOT_ENOUGH_ARGUMENTS.getStatus());
			}

			// check there are not too many
			if (args.length > 2)
			{
				System.err.println(toolName + ": ERROR: too many arguments.");
				CommonOptions.printUsage(toolName, options, "roiFile [image]");
				System.exit(ExitStatus.TOO_MANY_ARGUMENTS.getStatus());
			}

			// get the file names
			this.roiFileName = args[0];
			if (args.length > 1)
			{
				this.imageFileName = args[1];
			}
		}
		catch (final UnrecognizedOptionException ex)
		{
			System.err.println(ex.getMessage());
			CommonOptions.printUsage(toolName, options, "roiFile [image]");
			System.exit(ExitStatus.UNRECOGNIZED_ARGUMENT.getStatus());
		}
		catch (final ParseException ex)
		{
			System.err.println(ex.getMessage());
			CommonOptions.printUsage(toolName, options, "roiFile [image]");
			System.exit(ExitStatus.UNRECOGNIZED_ARGUMENT.getStatus());
		}
	} // parseArguments()

} // class Roivol
