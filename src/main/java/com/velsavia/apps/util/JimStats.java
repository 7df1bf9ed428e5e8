/*
 * Reads the one image named on the command line and prints to standard output only the statistics
 * that the options ask for. main creates an instance, and its constructor first calls parseArgs.
 * parseArgs fills the instance fields and exits the JVM on any bad argument. The constructor then
 * opens the image and may rewrite pixel values in memory: negatives become absolute values and NaN
 * or Inf become zero. One pass over the pixels inside the open threshold interval gathers min,
 * max, sums and intensity-weighted index sums, and a second pass adds the standard deviations.
 * Histograms are built from the pixel array for the robust range, the percentiles and the user
 * histogram, and the run ends through System.exit with an ExitStatus code.
 */
package com.velsavia.apps.util;

import com.velsavia.graph.TableSeparator;
import com.velsavia.image.ComplexMode;
import com.velsavia.image.Histogram;
import com.velsavia.image.ImageUtils;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.ParameterNotSetException;
import com.velsavia.image.PixelDataType;
import com.velsavia.image.ReadableImage;
import com.velsavia.license.License;
import com.velsavia.platform.ExitStatus;
import com.velsavia.platform.Platform;
import com.velsavia.util.Build;
import com.velsavia.util.CommonOptions;

import java.io.IOException;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.UnrecognizedOptionException;
import org.jogamp.vecmath.Point3d;
import org.jogamp.vecmath.Point3f;
import org.jogamp.vecmath.Vector3f;

/**
 * The {@code JimStats} class implements a tool to print out basic statistics of an image, such as: min, max; mean; standard deviations; number of voxels;
 * volume; histogram of intensities; and so on.
 * <p>
 * If multiple slices or frames or dynamics are present in the image, all slices/frames/dynamics are processed and output together.
 */
public class JimStats
{
	// constants
	private static final String PROGRAM_NAME = "JimStats";

	// constants
	private static final int MAX_HISTO_BINS = 10000;

	// options
	private static final Option absOption = OptionBuilder.hasArg(false)
		.withDescription("Convert all pixel intensities to absolute value before computing the statistics.")
		.withLongOpt("abs")
		.create("a");
	private static final Option nanOption = OptionBuilder.hasArg(false)
		.withDescription("Convert all NaN or Inf pixel intensities to zeros before computing the statistics.")
		.withLongOpt("nan")
		.create("n");
	private static final Option lowerThresholdOption = OptionBuilder.hasArg(true)
		.withDescription("Set the lower intensity threshold to <thresh>. All pixel intensities at or below the threshold are disregarded.")
		.withArgName("thresh")
		.withLongOpt("lthresh")
		.create("l");
	private static final Option upperThresholdOption = OptionBuilder.hasArg(true)
		.withDescription("Set the upper intensity threshold to <thresh>. All pixel intensities at or above the threshold are disregarded.")
		.withArgName("thresh")
		.withLongOpt("uthresh")
		.create("u");
	private static final Option cogMmOption = OptionBuilder.hasArg(false)
		.withDescription("Output the centre of gravity of the pixel intensity in mm coordinates.")
		.withLongOpt("cog-mm")
		.create("c");
	private static final Option cogVoxOption = OptionBuilder.hasArg(false)
		.withDescription("Output the centre of gravity of the pixel intensity in voxel coordinates.")
		.withLongOpt("cog-vox")
		.create("C");
	private static final Option robustOption = OptionBuilder.hasArg(false)
		.withDescription("Output the robust minimum and maximum pixel intensities.")
		.withLongOpt("robust")
		.create("r");
	private static final Option minMaxOption = OptionBuilder.hasArg(false)
		.withDescription("Output the minimum and maximum pixel intensities.")
		.withLongOpt("min-max")
		.create("R");
	private static final Option meanOption = OptionBuilder.hasArg(false)
		.withDescription("Output the mean pixel intensity.")
		.withLongOpt("mean")
		.create("m");
	private static final Option nonZeroMeanOption = OptionBuilder.hasArg(false)
		.withDescription("Output the mean pixel intensity for all voxels that have non-zero intensity.")
		.withLongOpt("non-zero-mean")
		.create("M");
	private static final Option sdOption = OptionBuilder.hasArg(false)
		.withDescription("Output the standard deviation of pixel intensity.")
		.withLongOpt("sd")
		.create("s");
	private static final Option nonZeroSdOption = OptionBuilder.hasArg(false)
		.withDescription("Output the standard deviation of pixel intensity for all voxels that have non-zero intensity.")
		.withLongOpt("non-zero-sd")
		.create("S");
	private static final Option volOption = OptionBuilder.hasArg(false)
		.withDescription("Output the total number and total volume of all voxels.")
		.withLongOpt("vol")
		.create("v");
	private static final Option nonZeroVolOption = OptionBuilder.hasArg(false)
		.withDescription("Output the total number and total volume of all voxels that have non-zero intensity.")
		.withLongOpt("non-zero-vol")
		.create("V");
	private static final Option histoOption = OptionBuilder.hasArg(true)
		.withDescription("Output a histogram of intensities with the specified number of bins <nbins>.")
		.withArgName("nbins")
		.withLongOpt("histo")
		.create("h");
	private static final Option histoMinOption = OptionBuilder.hasArg(true)
		.withDescription("Set the minumum intensity histogram bin value to <min>.")
		.withArgName("min")
		.withLongOpt("histo-min")
		.create("N");
	private static final Option histoMaxOption = OptionBuilder.hasArg(true)
		.withDescription("Set the maximum intensity histogram bin value to <max>.")
		.withArgName("max")
		.withLongOpt("histo-max")
		.create("X");
	private static final Option percentileOption = OptionBuilder.hasArg(true)
		.withDescription("Output the <n>th percentile in the intensity histogram. <n> must be between in the range [0..100]")
		.withArgName("n")
		.withLongOpt("percentile")
		.create("p");
	private static final Option nonZeroPercentileOption = OptionBuilder.hasArg(true)
		.withDescription("Output the <n>th percentile in the intensity histogram for all voxels that have non-zero intensity. <n> must be between in the range [0..100]")
		.withArgName("n")
		.withLongOpt("non-zero-percentile")
		.create("P");

	/**
	 * One option set serves both the parser in parseArgs and every printUsage call, so an option
	 * registered below is accepted and listed in the usage text together.
	 */
	private static final Options options = new Options();
	static
	{
		options.addOption(CommonOptions.HELP);
		options.addOption(CommonOptions.VERSION);
		options.addOption(lowerThresholdOption);
		options.addOption(upperThresholdOption);
		options.addOption(absOption);
		options.addOption(nanOption);
		options.addOption(robustOption);
		options.addOption(minMaxOption);
		options.addOption(meanOption);
		options.addOption(nonZeroMeanOption);
		options.addOption(sdOption);
		options.addOption(nonZeroSdOption);
		options.addOption(volOption);
		options.addOption(nonZeroVolOption);
		options.addOption(cogMmOption);
		options.addOption(cogVoxOption);
		options.addOption(histoOption);
		options.addOption(histoMinOption);
		options.addOption(histoMaxOption);
		options.addOption(percentileOption);
		options.addOption(nonZeroPercentileOption);
	}

	/**
	 * Main program.
	 *
	 * @param argv the command line arguments.
	 */
	public static void main(final String[] argv)
	{
		// The constructor does the whole run and ends through System.exit on its normal path and
		// on its handled errors, so nothing is meant to run after this call.
		new JimStats(argv);
	}

	/**
	 * Private constructor - does all the work.
	 *
	 * @param argv the command line arguments.
	 */
	private JimStats(final String[] argv)
	{
		Platform.initialise(true);
		Platform.registerProgram(PROGRAM_NAME, (License)null);

		// The duplicate check runs on the complete option set before any parsing takes place.
		CommonOptions.checkForDuplicateOptions(options);

		// Parsing must come first because it sets imageName and every flag and threshold read
		// below. On any invalid argument it exits before the image is opened.
		this.parseArgs(argv);

		ReadableImage inputImage = null;
		try
			{
				inputImage = ImageUtils.getReadableImage(this.imageName); // read in the input image
			}
		catch (InvalidImageException e)
			{
				System.err.println(PROGRAM_NAME + ": ERROR: couldn't open image: " + e.getMessage() + ".");
				// The program exits here when the open fails, so inputImage is non-null in the
				// code that follows.
				System.exit(ExitStatus.IMAGE_OPEN_ERROR.getStatus());
			}

		// read in and check the input image
		try
			{
				final int nDim = inputImage.getNDim();
				final int[] dims = inputImage.getDims();

				// nPixels counts every pixel across all dimensions and bounds every loop and
				// histogram below. It is a different value from npixels, which counts only the
				// pixels that pass the thresholds.
				final int nPixels = ImageUtils.getNPixels(nDim, dims);
				// The last entry of dims is taken as the column count and the one before it as the
				// row count, so npixelsPerSlice is one 2-D plane. Any leading dimensions fold into
				// the slice index, which requires nDim to be at least 2.
				final int nCol = dims[nDim - 1];
				final int npixelsPerSlice = nCol * dims[nDim - 2];
				// Pixel sizes default to 1 so that volumes and mm positions still come out in
				// voxel units when the image lacks a size parameter; each axis is looked up on its
				// own.
				float psx = 1.0f, psy = 1.0f, psz = 1.0f; // size of the pixels in mm.
				try
					{
						psx = inputImage.getPixelXSize();
					}
				catch (ParameterNotSetException e)
					{
						// do nothing - the default values of psx will do.
					}
				try
					{
						psy = inputImage.getPixelYSize();
					}
				catch (ParameterNotSetException e)
					{
						// do nothing - the default values of psy will do.
					}
				try
					{
						psz = inputImage.getPixelZSize();
					}
				catch (ParameterNotSetException e)
					{
						// do nothing - the default values of psz will do.
					}
				final PixelDataType pixelDataType = inputImage.getPresentationPixelDataType();
				// Every loop reads one double per pixel index, so pixel types that use more than
				// one array element per pixel are refused before any pixel is read.
				if (pixelDataType.getArrayElementsPerPixel() > 1)
					{
						System.err.println(PROGRAM_NAME + ": " + PROGRAM_NAME + " does not work with "
							+ pixelDataType + " images.");
						System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
					}

				// The abs and NaN steps below write into this array in place. The statistics
				// passes and all three histograms then read the modified values.
				Object inputPix = inputImage.getPix();

				// Convert to absolute values if required.
				final double minusOne = -1.0;
				// Only negative values are rewritten, by multiplying them by minus one; zero and
				// positive values are left as they are.
				if (this.absValues)
					{
						for (int i = 0; i < nPixels; i++)
							{
								final double p = pixelDataType.getDoubleValue(inputPix, i);
								if (p < 0.0)
									{
										pixelDataType.setValue(inputPix, i, minusOne * p);
									}
							}
					}

				// Zero NaNs if required
				if (this.zeroNaN)
					{
						// Only FLOAT and DOUBLE images are scanned; for every other pixel type
						// this step does nothing.
						if ((pixelDataType == PixelDataType.FLOAT) || (pixelDataType == PixelDataType.DOUBLE))
							{
								for (int i = 0; i < nPixels; i++)
									{
										final double p = pixelDataType.getDoubleValue(inputPix, i);
										if (Double.isNaN(p) || Double.isInfinite(p))
											{
												pixelDataType.setValue(inputPix, i, 0.0);
											}
									}
							}
					}

				// first pass: get the intensity statistics
				double min = Double.POSITIVE_INFINITY;
				// min and max start at the infinities so that the first accepted pixel replaces
				// both. If no pixel passes the thresholds, they stay at positive and negative
				// infinity and are printed that way.
				double max = Double.NEGATIVE_INFINITY;
				double nonZeroMin = Double.POSITIVE_INFINITY;
				double nonZeroMax = Double.NEGATIVE_INFINITY;
				double cog = 0.0, nonZeroCog = 0.0, sd = 0.0, nonZeroSd = 0.0, sumX = 0.0, sumY = 0.0, sumZ = 0.0;
				// Both counters count only pixels inside the thresholds, and nNonZeroPixels is the
				// subset whose value is non-zero.
				int npixels = 0, nNonZeroPixels = 0;
				for (int i = 0; i < nPixels; i++) // for each pixel
					{
						double p = pixelDataType.getDoubleValue(inputPix, i);
						// Both bounds are exclusive. NaN fails both comparisons, so NaN pixels are
						// skipped unless -n zeroed them first. With the default infinite bounds,
						// infinite values are skipped as well.
						if ((p > this.lowerThreshold) && (p < this.upperThreshold))
							{
								if (p < min)
									{
										min = p;
									}
								if (p > max)
									{
										max = p;
									}
								// In spite of its name, cog holds the plain sum of accepted
								// intensities. It is the numerator of the mean and the denominator
								// of the centre-of-gravity coordinates.
								cog += p;
								npixels++;
								if (p != 0)
									{
										nonZeroCog += p;
										nNonZeroPixels++;
									}
								if (this.showCogMm || this.showCogVox)
									{
										// we need to know slice, row and column of this pixel
										int slice = i / npixelsPerSlice;
										int pixelNSlice = i - slice * npixelsPerSlice;
										int row = pixelNSlice / nCol;
										int col = pixelNSlice - row * nCol;

										sumX += p * (double)col;
										sumY += p * (double)row;
										sumZ += p * (double)slice;
									}
							}
					}
				// Each coordinate is the intensity-weighted mean index. For example, intensities 1
				// at column 0 and 3 at column 2 give sumX 6 and cog 4, so cogx is 1.5. These
				// values are computed even when no centre of gravity is requested.
				final double cogx = sumX / cog;
				final double cogy = sumY / cog;
				final double cogz = sumZ / cog;
				// With no accepted pixels this is 0.0/0.0, which Java evaluates to NaN; the
				// non-zero mean likewise becomes NaN when no accepted pixel is non-zero.
				final double meanI = cog / (double)npixels;
				final double nonZeroMeanI = nonZeroCog / (double)nNonZeroPixels;

				// get the standard deviations
				if (this.showSd || this.showNonZeroSd)
					{
						// A second pass is needed because each deviation uses the mean from the
						// first pass. The same threshold and non-zero tests are repeated so that
						// each sum covers exactly the pixels behind its mean.
						for (int i = 0; i < nPixels; i++) // for each pixel
							{
								double p = pixelDataType.getDoubleValue(inputPix, i);
								if ((p > this.lowerThreshold) && (p < this.upperThreshold))
									{
										sd += (p - meanI) * (p - meanI); // (intensity - mean) ^ 2
										if (p != 0)
											{
												nonZeroSd += (p - nonZeroMeanI) * (p - nonZeroMeanI); // (intensity - non-zero mean) ^ 2
											}
									}
							}
						// The sum is divided by n, not n-1, so this is the population deviation.
						// Values 1, 2 and 3 have mean 2 and squared sum 2, which gives sqrt(2/3),
						// about 0.816.
						sd = Math.sqrt(sd / (double)npixels);
						nonZeroSd = Math.sqrt(nonZeroSd / (double)nNonZeroPixels);
					}

				// build the histogram
				Histogram histo = null;
				if (this.showRobust)
					{
						// This histogram is only built when the robust range is shown. It gets the
						// whole pixel array (offset 0, nPixels values) with its range set to the
						// min and max of the thresholded pixels.
						histo = new Histogram(inputPix, 0, nPixels, pixelDataType, min, max, (ComplexMode)null);
					}
				if (this.showMinMax)
					{
						System.out.println("Intensity min=" + min + " max=" + max);
					}
				if (this.showRobust)
					{
						// The robust range is read as the intensities at 2% and 98% of the
						// cumulative histogram, with the flag false; the non-zero percentile below
						// passes true.
						System.out.println("Robust intensity min=" +
							histo.getCumulativeIntensity(0.02f, false) + " max=" +
							histo.getCumulativeIntensity(0.98f, false));
					}
				if (this.showVolume)
					{
						// The int count times the float sizes gives a float volume. For example,
						// 1000 voxels of 0.5 mm on each side give 125.0.
						System.out.println("Number of voxels=" + npixels + " volume="
							+ (npixels * psx * psy * psz));
					}
				if (this.showNonZeroVolume)
					{
						System.out.println("Number of non-zero voxels=" + nNonZeroPixels
							+ " volume="
							+ (nNonZeroPixels * psx * psy * psz));
					}
				if (this.showMean)
					{
						System.out.println("Mean intensity=" + meanI);
					}
				if (this.showNonZeroMean)
					{
						System.out.println("Mean intensity of non-zero voxels=" + nonZeroMeanI);
					}
				if (this.showSd)
					{
						System.out.println("SD intensity=" + sd);
					}
				if (this.showNonZeroSd)
					{
						System.out.println("SD intensity of non-zero voxels=" + nonZeroSd);
					}
				if (this.showCogVox)
					{
						// Half a voxel is added to each index-weighted coordinate before printing.
						// The mm output below uses the coordinates without this offset.
						System.out.println("GoC voxel=" + new Point3d(cogx + 0.5, cogy + 0.5, cogz + 0.5));
					}
				if (this.showCogMm)
					{
						// The mm position is the image position plus each orientation vector
						// scaled by the coordinate times its pixel size. For example, cogx 10 with
						// psx 0.5 moves 5 mm along the column vector. scale() changes the vectors
						// held in this array.
						final Point3f firstPatientCoords = inputImage.getImagePositionPatient();
						final Vector3f[] imageOrientation = inputImage.getImageOrientationPatient();
						imageOrientation[0].scale((float)cogx * psx); // column direction scaled by the column offset in mm
						imageOrientation[1].scale((float)cogy * psy); // row direction scaled by the row offset in mm
						imageOrientation[2].scale((float)cogz * psz); // slice direction scaled by the slice offset in mm
						firstPatientCoords.add(imageOrientation[0]);
						firstPatientCoords.add(imageOrientation[1]);
						firstPatientCoords.add(imageOrientation[2]);
						System.out.println("GoC position (mm)=" + firstPatientCoords);
					}
				Histogram userHisto = null;
				// histoBins stays -1 unless -h was given, in which case parseArgs has already
				// limited it to the range 1 to MAX_HISTO_BINS.
				if (this.histoBins > 0)
					{
						// The range defaults to the thresholded min and max, and either end can be
						// overridden independently by --histo-min or --histo-max.
						double histoMin = min;
						double histoMax = max;
						if (this.histoMin != null)
							{
								histoMin = this.histoMin;
							}
						if (this.histoMax != null)
							{
								histoMax = this.histoMax;
							}

						// build the user-requested histogram
						userHisto = new Histogram(inputPix, 0, nPixels, pixelDataType, histoMin, histoMax, this.histoBins, (ComplexMode)null);
					}
				if ((this.percentile != null) || (this.nonZeroPercentile != null))
					{
						// This histogram is built with the two-argument constructor, which is
						// given neither the thresholds nor a range. Both percentiles are read from
						// the same histogram.
						Histogram quickHisto = new Histogram(inputPix, pixelDataType);
						if (this.percentile != null)
							{
								// The percent value is turned into a fraction, so 25 becomes
								// 0.25f.
								System.out.println("Histogram " + this.percentile + " percentile=" +
									quickHisto.getCumulativeIntensity((float)this.percentile / 100.0f, false));
							}
						if (this.nonZeroPercentile != null)
							{
								System.out.println("Histogram non-zero " + this.nonZeroPercentile + " percentile=" +
									quickHisto.getCumulativeIntensity((float)this.nonZeroPercentile / 100.0f, true));
							}
					}

				// The separator between bin start and count comes from TableSeparator's preferred
				// setting rather than a fixed character.
				final String tableSep = TableSeparator.getPreferred().separator;
				if (userHisto != null)
					{
						// Bin starts are taken from the histogram's own minimum and bin width, not
						// from the local histoMin and histoMax.
						final double rangeMin = userHisto.getHistoMin();
						final double binWidth = userHisto.getBinWidth();
						System.out.println("Histogram:");
						for (int histobin = 0; histobin < userHisto.getNBins(); histobin++)
							{
								// Each row gives the lower edge of a bin and its count. For
								// example, with a minimum of 0 and a width of 2.5, bin 3 prints
								// 7.5.
								System.out.println(Double.toString(rangeMin + histobin * binWidth) + tableSep +
									Double.toString(userHisto.getCount(histobin)));
							}
						// A lone "&" line marks the end of the histogram rows.
						System.out.println("&");
					}


			}
		catch (InvalidImageException e)
			{
				System.err.println(PROGRAM_NAME + ": ERROR: " + e.getMessage() + ".");
				System.exit(ExitStatus.IMAGE_CREATE_ERROR.getStatus());
			}
		finally
			{
				try
					{
						// Errors from closing are ignored, so they cannot change the exit status
						// of a run that has already printed its results.
						inputImage.close();
					}
				catch (final InvalidImageException | IOException ignored)
					{
					}
			}

		// This is the exit status after all requested output has been printed.
		System.exit(ExitStatus.NORMAL.getStatus());
	}

	/**
	 * The name of the image file that we will sample.
	 */
	private String imageName = null;
	/**
	 * This flag is set by -a and makes the constructor rewrite negative pixels before the
	 * statistics are gathered.
	 */
	private boolean absValues = false;
	private boolean zeroNaN = false;
	/**
	 * Thresholds default to the infinities so that, without -l or -u, every finite pixel passes
	 * the exclusive bounds.
	 */
	private double lowerThreshold = Double.NEGATIVE_INFINITY, upperThreshold = Double.POSITIVE_INFINITY;
	/**
	 * Each flag is set by its option in parseArgs and only controls whether a result is printed;
	 * the first statistics pass runs whatever they hold.
	 */
	private boolean showMinMax = false, showRobust = false, showMean = false, showNonZeroMean = false, showSd = false, showNonZeroSd = false,
		showVolume = false, showNonZeroVolume = false, showCogMm = false, showCogVox = false;
	/**
	 * A value of -1 means no user histogram. A validated -h value is always between 1 and
	 * MAX_HISTO_BINS.
	 */
	private int histoBins = -1;
	/**
	 * A null here means the histogram range comes from the thresholded min or max of the data.
	 */
	private Double histoMin = null, histoMax = null;
	/**
	 * A null here means the percentile was not requested. A set value has been checked to lie in 0
	 * to 100.
	 */
	private Float percentile = null, nonZeroPercentile = null;

	/**
	 * Parses arguments from the command line.
	 *
	 * @param argv the arguments from the command line.
	 */
	private void parseArgs(String[] argv)
	{
		// Define the command line parser
		CommandLineParser parser = new GnuParser();

		try
			{
				// parse the command line arguments
				CommandLine line = parser.parse(options, argv);

				// Help and version are handled before any other option is checked, so they exit
				// even when other arguments are invalid.
				if (line.hasOption(CommonOptions.HELP.getOpt()))
					{
						CommonOptions.printUsage(PROGRAM_NAME, options, "image");
						System.exit(ExitStatus.HELP_REQUESTED.getStatus());
					}
				if (line.hasOption(CommonOptions.VERSION.getOpt()))
					{
						Build.printVersion();
						System.exit(ExitStatus.NORMAL.getStatus());
					}
				if (line.hasOption(lowerThresholdOption.getOpt()))
					{
						// The value is parsed with Double.parseDouble, so forms such as
						// "-Infinity" or "1e3" are accepted as thresholds.
						String cCog = line.getOptionValue(lowerThresholdOption.getOpt());
						try
							{
								this.lowerThreshold = Double.parseDouble(cCog);
							}
						catch (final NumberFormatException e)
							{
								System.err.println(PROGRAM_NAME + ": invalid minimum threshold " + cCog + ".");
								System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
							}
					}
				if (line.hasOption(absOption.getOpt()))
					{
						this.absValues = true;
					}
				if (line.hasOption(nanOption.getOpt()))
					{
						this.zeroNaN = true;
					}
				if (line.hasOption(upperThresholdOption.getOpt()))
					{
						String cCog = line.getOptionValue(upperThresholdOption.getOpt());
						try
							{
								this.upperThreshold = Double.parseDouble(cCog);
							}
						catch (final NumberFormatException e)
							{
								System.err.println(PROGRAM_NAME + ": invalid maximum threshold " + cCog + ".");
								System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
							}
					}
				// This check runs only after both thresholds are parsed. Equal values are rejected
				// too, because the open interval between them would then hold no value.
				if (this.lowerThreshold >= this.upperThreshold)
					{
						System.err.println(PROGRAM_NAME + ": invalid minimum/maximum threshold values: minimum (" + this.lowerThreshold +
							") must be less than maximum (" + this.upperThreshold + ").");
						System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
					}
				if (line.hasOption(cogMmOption.getOpt()))
					{
						this.showCogMm = true;
					}
				if (line.hasOption(cogVoxOption.getOpt()))
					{
						this.showCogVox = true;
					}
				if (line.hasOption(minMaxOption.getOpt()))
					{
						this.showMinMax = true;
					}
				if (line.hasOption(robustOption.getOpt()))
					{
						this.showRobust = true;
					}
				if (line.hasOption(meanOption.getOpt()))
					{
						this.showMean = true;
					}
				if (line.hasOption(nonZeroMeanOption.getOpt()))
					{
						this.showNonZeroMean = true;
					}
				if (line.hasOption(sdOption.getOpt()))
					{
						this.showSd = true;
					}
				if (line.hasOption(nonZeroSdOption.getOpt()))
					{
						this.showNonZeroSd = true;
					}
				if (line.hasOption(volOption.getOpt()))
					{
						this.showVolume = true;
					}
				if (line.hasOption(nonZeroVolOption.getOpt()))
					{
						this.showNonZeroVolume = true;
					}
				if (line.hasOption(histoOption.getOpt()))
					{
						String cHisto = line.getOptionValue(histoOption.getOpt());
						try
							{
								this.histoBins = Integer.parseInt(cHisto);
							}
						catch (final NumberFormatException e)
							{
								System.err.println(PROGRAM_NAME + ": invalid number of histogram bins: " + cHisto + ".");
								System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
							}
						if (this.histoBins < 1)
							{
								System.err.println(PROGRAM_NAME + ": invalid number of histogram bins: " + cHisto + " (must be greater than zero).");
								System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
							}
						if (this.histoBins > MAX_HISTO_BINS)
							{
								System.err.println(PROGRAM_NAME + ": invalid number of histogram bins: " + cHisto + " (must be no more than " +
									MAX_HISTO_BINS + ").");
								System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
							}
					}
				if (line.hasOption(histoMinOption.getOpt()))
					{
						String cHisto = line.getOptionValue(histoMinOption.getOpt());
						try
							{
								this.histoMin = Double.valueOf(cHisto);
							}
						catch (final NumberFormatException e)
							{
								System.err.println(PROGRAM_NAME + ": invalid minimum histogram bin value: " + cHisto + ".");
								System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
							}
					}
				// The upper threshold has already been parsed at this point, which is why this
				// check can compare against the user's value and not only the default.
				if ((this.histoMin != null) && (this.histoMin > this.upperThreshold))
					{
						System.err.println(PROGRAM_NAME + ": invalid minimum histogram bin value (" + this.histoMin +
							"): must be less than threshold maximum (" + this.upperThreshold + ").");
						System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
					}
				if (line.hasOption(histoMaxOption.getOpt()))
					{
						String cHisto = line.getOptionValue(histoMaxOption.getOpt());
						try
							{
								this.histoMax = Double.valueOf(cHisto);
							}
						catch (final NumberFormatException e)
							{
								System.err.println(PROGRAM_NAME + ": invalid maximum histogram bin value " + cHisto + ".");
								System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
							}
					}
				// Only the lower threshold is compared here. The check against histoMin follows
				// once both histogram bounds are known.
				if ((this.histoMax != null) && (this.histoMax < this.lowerThreshold))
					{
						System.err.println(PROGRAM_NAME + ": invalid maximum histogram bin value (" + this.histoMax +
							"): must be greater than threshold minimum (" + this.lowerThreshold + ").");
						System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
					}
				// Equal histogram bounds are rejected just as equal thresholds are, since they
				// would leave a range of zero width.
				if ((this.histoMin != null) && (this.histoMax != null) && (this.histoMin >= this.histoMax))
					{
						System.err.println(PROGRAM_NAME + ": invalid minimum/maximum histogram bin values: minimum (" + this.histoMin +
							") must be less than maximum (" + this.histoMax + ").");
						System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
					}
				if (line.hasOption(percentileOption.getOpt()))
					{
						String cHisto = line.getOptionValue(percentileOption.getOpt());
						try
							{
								this.percentile = Float.valueOf(cHisto);
							}
						catch (final NumberFormatException e)
							{
								System.err.println(PROGRAM_NAME + ": invalid histogram percentile value (" + cHisto + ").");
								System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
							}
						// Both ends are inclusive, so 0 and 100 are accepted. The constructor
						// divides the value by 100 to get a fraction.
						if ((this.percentile < 0.0f) || (this.percentile > 100.0f))
							{
								System.err.println(PROGRAM_NAME + ": invalid histogram percentile value (" + this.percentile +
									"): must be between 0 and 100 inclusive.");
								System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
							}
					}
				if (line.hasOption(nonZeroPercentileOption.getOpt()))
					{
						String cHisto = line.getOptionValue(nonZeroPercentileOption.getOpt());
						try
							{
								this.nonZeroPercentile = Float.valueOf(cHisto);
							}
						catch (final NumberFormatException e)
							{
								System.err.println(PROGRAM_NAME + ": invalid histogram percentile (non-zero) value " + cHisto + ".");
								System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
							}
						// This is the same 0 to 100 rule applied to the non-zero percentile.
						if ((this.nonZeroPercentile < 0.0f) || (this.nonZeroPercentile > 100.0f))
							{
								System.err.println(PROGRAM_NAME + ": invalid histogram percentile value" +
									"for non-zero pixels (" + this.nonZeroPercentile +
									"): must be between 0 and 100 inclusive.");
								System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
							}
					}

				// get the program arguments
				String[] progargs = line.getArgs();

				// Exactly one positional argument, the image name, is required; zero or several
				// exit with separate status codes after printing usage.
				if ((progargs == null) || (progargs.length < 1))
					{
						System.err.println(PROGRAM_NAME + ": specify the image name.");
						CommonOptions.printUsage(PROGRAM_NAME, options, "image");
						System.exit(ExitStatus.NOT_ENOUGH_ARGUMENTS.getStatus());
					}
				if (progargs.length > 1)
					{
						System.err.println(PROGRAM_NAME + ": ERROR: too many arguments.");
						CommonOptions.printUsage(PROGRAM_NAME, options, "image");
						System.exit(ExitStatus.TOO_MANY_ARGUMENTS.getStatus());
					}

				this.imageName = progargs[0];
			}
		catch (UnrecognizedOptionException e)
			{
				// UnrecognizedOptionException is a subclass of ParseException, so its catch has to
				// come first. Both print the message and usage and exit with the same status.
				System.err.println(e.getMessage());
				CommonOptions.printUsage(PROGRAM_NAME, options, "image");
				System.exit(ExitStatus.UNRECOGNIZED_ARGUMENT.getStatus());
			}
		catch (ParseException e)
			{
				System.err.println(e.getMessage());
				CommonOptions.printUsage(PROGRAM_NAME, options, "image");
				System.exit(ExitStatus.UNRECOGNIZED_ARGUMENT.getStatus());
			}
	}

}
