/*
 * Command-line tool that prints ROI totals for an image as a text report on standard output. main
 * initialises the platform and the constructor does all the work, ending the process with
 * System.exit instead of returning. parseArguments must run first because it fills the two file
 * names and the complex mode that the later steps read. The ROIs are read from the ROI file and
 * checked against the image's slice count, and the pixel sizes are taken from the image. The ROIs
 * are then grouped by slice and passed to ROITotaliserWorker.calculateTotals, whose categories
 * write themselves into the report. Each failure prints a message to standard error and exits with
 * its own ExitStatus code.
 */
package com.velsavia.apps.util;

import com.lowagie.text.DocumentException;
import com.velsavia.apps.jim.ROITotaliserWorker;
import com.velsavia.apps.particle.Particle;
import com.velsavia.image.ComplexMode;
import com.velsavia.image.ImageUtils;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.ParameterNotSetException;
import com.velsavia.image.ReadableImage;
import com.velsavia.license.License;
import com.velsavia.multisliceimage.roi.ROI;
import com.velsavia.multisliceimage.roi.ROIException;
import com.velsavia.platform.ExitStatus;
import com.velsavia.platform.Platform;
import com.velsavia.util.Build;
import com.velsavia.util.CancelledException;
import com.velsavia.util.CommonOptions;
import com.velsavia.util.LocaleIndependentFormats;
import com.velsavia.util.MonitorWorker;
import com.velsavia.util.ReportGenerator;
import com.velsavia.util.TextReportGenerator;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionGroup;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.UnrecognizedOptionException;

/**
 * Report ROI totals for an image.
 *<p>
 * Usage:
 * <pre>
 * RoiTotals [OPTIONS] roiFile image
 * </pre>
 * <p>
 * Use the <code>-h</code> option for help.
 * <p>
 */
public class RoiTotals
{
	private static final String toolName = "RoiTotals";

	/**
	 * Each option is a clone of Particle's option, so adding it to this tool's group and option
	 * set changes only the copy.
	 */
	private static final Option realOption = (Option)Particle.realOption.clone(),
		imaginaryOption = (Option)Particle.imaginaryOption.clone(),
		magnitudeOption = (Option)Particle.magnitudeOption.clone(),
		phaseOption = (Option)Particle.phaseOption.clone();

	private static final Options options = new Options();

	/**
	 * Because these four options are in one OptionGroup, giving more than one of them makes the
	 * parser throw, and the ParseException handler in parseArguments reports it.
	 */
	private static final OptionGroup complexModeGroup = new OptionGroup();

	static
	{
		options.addOption(CommonOptions.HELP);
		options.addOption(CommonOptions.VERSION);
		complexModeGroup.addOption(realOption);
		complexModeGroup.addOption(imaginaryOption);
		complexModeGroup.addOption(magnitudeOption);
		complexModeGroup.addOption(phaseOption);
		options.addOptionGroup(complexModeGroup);
	} // static

	private String roiFileName = null;
	private String imageFileName = null;
	/**
	 * This value is kept when none of the four complex-mode options is given.
	 */
	private ComplexMode complexMode = ComplexMode.DEFAULT_COMPLEX_MODE;

	public static void main(String[] arguments)
	{
		Platform.initialise(true);

		new RoiTotals(arguments);
	} // main()

	/**
	 * Constructor.
	 * <p>Reports ROI totals for the image.
	 * Does not return - this is a command-line application.
	 * @param arguments an array of command line arguments.
	 */
	public RoiTotals(String[] arguments)
	{
		Platform.registerProgram(toolName, (License) null);

		// This runs after the static block has built the option set, so it checks the complete
		// set.
		CommonOptions.checkForDuplicateOptions(options);

		// When this returns, both file names are non-null, because any other outcome ends the
		// process.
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

		// A null list or an empty list ends the run, so every later step has at least one ROI.
		if (rois == null || rois.size() < 1)
		{
			System.err.println(toolName + ": ERROR: no ROIs in ROI file.");
			System.exit(ExitStatus.ROI_ERROR.getStatus());
		}

		ReadableImage image = null;
		// These starting values are never used in the output, because each one is either
		// overwritten or the process exits first.
		float pixelWidth = 1.0f;
		float pixelHeight = 1.0f;
		Float pixelDepth = null;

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
		final int ncols = image.getNCols();
		final int nrows = image.getNRows();
		final int nslices = image.getTotalNSlices();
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
			// If the Z size is missing, the slice thickness is used instead. If that is also null,
			// the run continues with only a warning, and the report prints "Pixel depth is
			// unknown".
			pixelDepth = image.getPixelZSize();
		}
		catch (final ParameterNotSetException ex)
		{
			pixelDepth = image.getSliceThickness();
		}
		if (pixelDepth == null)
		{
			System.err.println(toolName + ": WARNING: could find image slice thickness.");
		}
		image.getPresentationPixelDataType();
		try
		{
			// The returned pixels are not kept. The call only makes the run stop with
			// INVALID_IMAGE_ERROR if the pixel values cannot be read.
			image.getPix(true);
		}
		catch (final InvalidImageException ex)
		{
			System.err.println(toolName + ": ERROR: could read image pixel values: " + ex.getMessage() + ".");
			System.exit(ExitStatus.INVALID_IMAGE_ERROR.getStatus());
		}

		// format the ROIs ...
		final ROI[][] allROIs = new ROI[nslices][];
		for (int sliceIndex = 0; sliceIndex < nslices; sliceIndex++)
		{
			final List<ROI> slicedROIs = new LinkedList<>();
			for (final ROI roi : rois)
			{
				if (roi.getSlice() == sliceIndex && !roi.isDeleted())
				{
					slicedROIs.add(roi);
				}
			}
			// A slice with no ROIs gets a zero-length array rather than null.
			allROIs[sliceIndex] = slicedROIs.toArray(new ROI[0]);
		} // for each slice

		try
		{
			final ReportGenerator report = new TextReportGenerator(toolName, System.out);
			report.addImageInfo(image);
			report.addParagraph("Pixel width=" + LocaleIndependentFormats.SIX_DP_FORMAT.format(pixelWidth) + " mm");
			report.addParagraph("Pixel height=" + LocaleIndependentFormats.SIX_DP_FORMAT.format(pixelHeight) + " mm");
			if (pixelDepth != null)
			{
				report.addParagraph("Pixel depth=" + LocaleIndependentFormats.SIX_DP_FORMAT.format(pixelDepth) + " mm");
			}
			else
			{
				report.addParagraph("Pixel depth is unknown");
			}
			// A single-space paragraph separates the pixel-size lines from the totals.
			report.addParagraph(" ");

			// No monitor is passed and the chosen complex mode is applied. Each returned category
			// appends its own section, using pixelDepth, which may be null.
			for (final ROITotaliserWorker.ROITotalsCategory category : ROITotaliserWorker.calculateTotals(image,
				ncols, nrows, nslices, pixelWidth, pixelHeight, pixelDepth, allROIs, (MonitorWorker) null,
				this.complexMode))
			{
				category.addToReport(report, pixelDepth);
			}

			// The report is written only after every category has been added, so an exception from
			// the loop above stops the run before anything is written.
			report.generateReport();
		}
		catch (ROIException ex)
		{
			System.err.println(toolName + ": ERROR: " + ex.getMessage());
			System.exit(ExitStatus.ROI_ERROR.getStatus());
		}
		catch (IOException | DocumentException ex)
		{
			System.err.println(toolName + ": ERROR: " + ex.getMessage());
			System.exit(ExitStatus.IO_ERROR.getStatus());
		}
		catch (CancelledException ex)
		{
			System.err.println(toolName + ": cancelled.");
			System.exit(ExitStatus.CANCELLED_BY_USER.getStatus());
		}

		// This line is reached only when every step above has succeeded.
		System.exit(ExitStatus.NORMAL.getStatus());
	} // constructor


	/**
	 * Parse the command line arguments.
	 */
	private void parseArguments(String[] arguments)
	{
		final CommandLineParser parser = new GnuParser();
		try
		{
			final CommandLine line = parser.parse(options, arguments);

			// help
			if (line.hasOption(CommonOptions.HELP.getOpt()))
			{
				CommonOptions.printUsage(toolName, options, "roiFile image");
				System.exit(ExitStatus.HELP_REQUESTED.getStatus());
			}

			// version
			if (line.hasOption(CommonOptions.VERSION.getOpt()))
			{
				Build.printVersion();
				System.exit(ExitStatus.NORMAL.getStatus());
			}

			// complex mode options ...
			if (line.hasOption(realOption.getOpt()))
			{
				this.complexMode = ComplexMode.REAL;
			}
			if (line.hasOption(imaginaryOption.getOpt()))
			{
				this.complexMode = ComplexMode.IMAGINARY;
			}
			if (line.hasOption(magnitudeOption.getOpt()))
			{
				this.complexMode = ComplexMode.MAGNITUDE;
			}
			if (line.hasOption(phaseOption.getOpt()))
			{
				this.complexMode = ComplexMode.PHASE;
			}

			// get the argument(s)
			final String[] args = line.getArgs();
			// Exactly two positional arguments are accepted: the ROI file first and then the
			// image.
			if (args == null || args.length < 2)
			{
				System.err.println(toolName + ": specify the roi and image file names.");
				CommonOptions.printUsage(toolName, options, "roiFile image");
				System.exit(ExitStatus.NOT_ENOUGH_ARGUMENTS.getStatus());
			}

			// check there are not too many
			if (args.length > 2)
			{
				System.err.println(toolName + ": ERROR: too many arguments.");
				CommonOptions.printUsage(toolName, options, "roiFile image");
				System.exit(ExitStatus.TOO_MANY_ARGUMENTS.getStatus());
			}

			// get the file names
			this.roiFileName = args[0];
			this.imageFileName = args[1];
		}
		catch (final UnrecognizedOptionException ex)
		{
			System.err.println(ex.getMessage());
			CommonOptions.printUsage(toolName, options, "roiFile image");
			System.exit(ExitStatus.UNRECOGNIZED_ARGUMENT.getStatus());
		}
		catch (final ParseException ex)
		{
			System.err.println(ex.getMessage());
			CommonOptions.printUsage(toolName, options, "roiFile image");
			System.exit(ExitStatus.UNRECOGNIZED_ARGUMENT.getStatus());
		}
	} // parseArguments()

} // class RoiTotals
