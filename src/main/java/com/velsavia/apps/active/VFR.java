package com.velsavia.apps.active;

import com.lowagie.text.DocumentException;
import com.lowagie.text.Font;
import com.velsavia.apps.unwrap.PhaseUnwrapper;
import com.velsavia.graph.GraphWindow;
import com.velsavia.graph.LineSeries;
import com.velsavia.graph.PlotPanel;
import com.velsavia.image.ComplexMode;
import com.velsavia.image.ImageUtils;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.PhaseImage;
import com.velsavia.image.PixelDataType;
import com.velsavia.image.ReadableImage;
import com.velsavia.math.NotFittedException;
import com.velsavia.multisliceimage.ImageName;
import com.velsavia.multisliceimage.roi.ROI;
import com.velsavia.multisliceimage.roi.ROIState;
import com.velsavia.multisliceimage.roi.ROIStats;
import com.velsavia.util.BitSet;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.LocaleIndependentFormats;
import com.velsavia.util.PdfReportGenerator;
import com.velsavia.util.ReportGenerator;

import java.awt.geom.Rectangle2D;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;

/**
 * An ROIPropagate calculation that calculates the volume flow rate through an ROI.
 */
class VFR extends SelectableROICalculation
{
	private final static float MAX_RR_INTERVAL_MS = 4000;
	private final static float MAX_FRAME_INTERVAL_MS = 1000;
	static private final String timingFromImageOptionName = "getTimingFromImage";
	static private final String setRRIntervalOptionName = "setRRInterval";
	static private final String rrIntervalOptionKey = "rrIntervalMS";
	static private final String timeBetweenFramesOptionKey = "timeBetweenFramesMS";
	static private final String vencCmPerSecOptionKey = "vencCmPerSec";
	static private final String stationaryTissuePhaseCorrectionOptionKey = "stationaryTissuePhaseCorrection";
	static private final String autoPhaseUnwrapOptionKey = "autoPhaseUnwrap";

	private static final boolean enableDebug = false;
	private static final boolean enableVerbose = false;
	private static final boolean enableTrace = false;

	public static final Option phaseImageOption;
	public static final Option magnitudeImageOption;
	public static final Option rrIntervalOption;
	public static final Option timeBetweenFramesOption;
	public static final Option vencOption;
	public static final Option stationaryROIOption;
	public static final Option autoPhaseUnwrapOption;

	/**
	 * All the command line options for this calculation.
	 */
	private static final Option[] calcOptions;

	/**
	 * The velocity-encoded phase data image for the calculation.
	 */
	private final ReadableImage phaseImage;

	/**
	 * The magnitude image for the calculation.
	 */
	private final ReadableImage magnitudeImage;

	/**
	 * The time between frames (in seconds).
	 */
	private Float timeBetweenFrames;

	/**
	 * The VENC (cm/s) value for the calculation.
	 */
	private final float venc;

	/**
	 * An optional file containing ROI's over a stationary tissue region in the phase image for phase offset correction.
	 */
	private final File stationaryROIFile;

	/**
	 * Whether or not to turn on automatic unwrapping of the phase map.
	 */
	private final boolean autoPhaseUnwrap;

	/**
	 * Whether or not to generate a PDF report.
	 */
	private final boolean generatePdfReport;

	/**
	 * Whether or not to be verbose.
	 */
	private final boolean verbose;

	/**
	 * OptionBuilder keeps static settings that each create() uses up. Every option's settings must
	 * therefore come directly before its own create() call.
	 */
	static
	{
		OptionBuilder.hasArg(true);
		OptionBuilder.withDescription("Set the velocity-encoded phase image to <image>.");
		OptionBuilder.withLongOpt("phase-image");
		OptionBuilder.withArgName("image");
		phaseImageOption = OptionBuilder.create("h");

		OptionBuilder.hasArg(true);
		OptionBuilder.withDescription("Set the magnitude image to <image>.");
		OptionBuilder.withLongOpt("magnitude-image");
		OptionBuilder.withArgName("image");
		magnitudeImageOption = OptionBuilder.create("m");

		OptionBuilder.hasArg(true);
		OptionBuilder.withDescription("Set the R-R interval to <interval>.");
		OptionBuilder.withLongOpt("rr");
		OptionBuilder.withArgName("interval");
		rrIntervalOption = OptionBuilder.create("R");

		OptionBuilder.hasArg(true);
		OptionBuilder.withDescription("Set the time between movie frames to <dt>.");
		OptionBuilder.withLongOpt("delta-t");
		OptionBuilder.withArgName("dt");
		timeBetweenFramesOption = OptionBuilder.create("T");

		OptionBuilder.hasArg(true);
		OptionBuilder.withDescription("Set the velocity-encoding VENC value to <venc>.");
		OptionBuilder.withLongOpt("venc");
		OptionBuilder.withArgName("venc");
		vencOption = OptionBuilder.create("V");

		OptionBuilder.hasArg(true);
		OptionBuilder.withDescription("Specifies the ROI file for stationary tissue in the phase image. If set, phase offsets are corrected using the stationary tissue region selected by the user. The default is not to perform this phase correction.");
		OptionBuilder.withLongOpt("stationary");
		OptionBuilder.withArgName("roi-file");
		stationaryROIOption = OptionBuilder.create("st");

		OptionBuilder.hasArg(false);
		OptionBuilder.withDescription("Turns on automatic phase unwrapping inside vessels.");
		OptionBuilder.withLongOpt("auto-phase-unwrap");
		autoPhaseUnwrapOption = OptionBuilder.create("a");

		calcOptions = new Option[] {phaseImageOption, magnitudeImageOption, rrIntervalOption,
									timeBetweenFramesOption, vencOption, stationaryROIOption,
									autoPhaseUnwrapOption};
	}

	/**
	 * Constructor.
	 */
    VFR()
	{
		// This instance has no images or settings, so only members that do not touch them can be
		// used.
		this.phaseImage = null;
		this.magnitudeImage = null;
		this.timeBetweenFrames = null;
		this.venc = 0.0f;
		this.stationaryROIFile = null;
		this.autoPhaseUnwrap = false;
		this.generatePdfReport = false;
		this.verbose = false;
	}

	/**
	 * Constructor.
	 *
	 * @param phaseImage     the velocity-encoded phase data image for the calculation.
	 * @param magnitudeImage the magnitude image for the calculation.
	 * @param rrInterval     The period of the heart beat (R-R interval) on ms, used to set the time between movie frames.
	 *                       <strong>You should set either this parameter OR timeBetweenFrames, but not both.</strong>
	 * @param timeBetweenFramesParam The time between movie frames (in ms).
	 *                       <strong>You should set either this parameter OR rrInterval, but not both.</strong>
	 * @param venc           The VENC (cm/s) value for the calculation.
	 * @param stationaryFile An optional file containing ROI's over a stationary tissue region in the phase image for phase offset correction.
	 * @param autoUnwrap     Whether to turn on automatic phase unwrapping inside vessel ROIs.
	 */
	VFR(final ReadableImage phaseImage,
		 final ReadableImage magnitudeImage,
		 final Float rrInterval,
		 final Float timeBetweenFramesParam,
		 final float venc,
		 final File stationaryFile,
		 final boolean autoUnwrap)
	   throws InvalidArgumentException
	{
		this.phaseImage = phaseImage;
		this.magnitudeImage = magnitudeImage;
		if (rrInterval != null && timeBetweenFramesParam != null)
			throw new InvalidArgumentException("you must not specify both the R-R interval and the time between movie frames");
		int nSlices = phaseImage.getNSlices();
		int nFrames = phaseImage.getNFrames();
		// A single-frame image is read as one slice whose slices are the movie frames. For
		// example, 1 frame and 30 slices becomes 30 frames and 1 slice. The same swap is repeated
		// in the command-line constructor and in doCalc, so all three must stay in step.
		if (nFrames == 1)
		{
			nFrames = nSlices;
			nSlices = 1;
		}
		// Reaching this point with one frame means the image has one slice and one frame, and no
		// flow curve can be formed from that.
		if (nFrames == 1)
			throw new InvalidArgumentException("image seems to contain only 1 movie frame");

		// Only one of the two timing inputs may be set; that is checked above. R-R interval and
		// frame interval arrive in ms, but timeBetweenFrames is held in seconds. For example, an
		// R-R of 1000 ms over 25 frames gives 0.04 s. Unlike the command-line path, this
		// constructor applies no range check to either value.
		if (timeBetweenFramesParam != null)
			this.timeBetweenFrames = timeBetweenFramesParam / 1000;	// convert to s
		else if (rrInterval != null)
			this.timeBetweenFrames = rrInterval / 1000 / nFrames;	// convert to s
		else // timeBetweenFrames wasn't specified
			this.timeBetweenFrames = TimingPanel.findTimeBetweenFrames(phaseImage, nSlices, nFrames) / 1000;	// convert to s

		this.venc = venc;
		this.stationaryROIFile = stationaryFile;
		this.autoPhaseUnwrap = autoUnwrap;
		this.generatePdfReport = false;
		this.verbose = false;
	}

	// Inherited abstract methods

	@Override
	public String getCalculationName()
	{
		return "VFR";
	}

	@Override
	public String getCalculationDescription()
	{
		return "volume flow rate";
	}

	/**
	 * The option name for the command line interface.
	 * @return command line option name.
	 */
	public static String getOptionName()
	{
		return "vfr";
	}

	/**
	 * Returns the list of command line options for this calculation.
	 *
	 * @return the list of command line options.
	 */
	public static Option[] getCalcOptions()
	{
		return calcOptions;
	}

	/**
	 * Constructs an instance for this calculation from command line arguments.
	 *
	 * @param line					the command line list of arguments.
	 * @param generatePdf			whether to generate a PDF of the report.
	 * @param beVerbose				whether to be verbose.
	 * @throws InvalidArgumentException if the instance could not be constructed from the command line arguments.
	 */
	public VFR(final CommandLine line,
			   final boolean generatePdf,
			   final boolean beVerbose)
		throws InvalidArgumentException
	{
		this.generatePdfReport = generatePdf;
		this.verbose = beVerbose;

		if (line.hasOption(phaseImageOption.getOpt()))
		{
			String phaseImageFileName = line.getOptionValue(phaseImageOption.getOpt());
			try
			{
				this.phaseImage = ImageUtils.getReadableImage(phaseImageFileName);
			}
			catch (InvalidImageException e)
			{
				throw new InvalidArgumentException("could not read phase image: " + e.getMessage(), e);
			}
			if (line.hasOption(magnitudeImageOption.getOpt()))
			{
				String magnitudeImageFileName = line.getOptionValue(magnitudeImageOption.getOpt());
				try
				{
					this.magnitudeImage = ImageUtils.getReadableImage(magnitudeImageFileName);
				}
				catch (InvalidImageException e)
				{
					throw new InvalidArgumentException("could not read magnitude image: " + e.getMessage(), e);
				}
			}
			else // not set
				this.magnitudeImage = null;

			int nSlices = this.phaseImage.getNSlices();
			int nFrames = this.phaseImage.getNFrames();
			if (nFrames == 1)
			{
				nFrames = nSlices;
				nSlices = 1;
			}
			if (nFrames == 1)
				throw new InvalidArgumentException("image seems to contain only 1 movie frame");

			// The R-R interval must be handled before the frame interval. The frame-interval
			// branch detects that both were given by finding timeBetweenFrames already set.
			if (line.hasOption(rrIntervalOption.getOpt()))
			{
				try
				{
					Float rrInterval = Float.valueOf(line.getOptionValue(rrIntervalOption.getOpt()));
					// Accepted range is (0, 4000] ms. A value of 1000 ms over 20 frames gives 0.05
					// s between frames.
					if (rrInterval <= 0.0f)
						throw new InvalidArgumentException("invalid R-R interval (" + rrInterval + "): must be greater than zero");
					if (rrInterval > MAX_RR_INTERVAL_MS)
						throw new InvalidArgumentException("infeasibly large R-R interval (" + rrInterval + ")");

					this.timeBetweenFrames = rrInterval / 1000 / nFrames;	// convert to s
				}
				catch (NumberFormatException e)
				{
					throw new InvalidArgumentException("invalid R-R interval: " + e.getMessage(), e);
				}
			}

			if (line.hasOption(timeBetweenFramesOption.getOpt()))
			{
				if (this.timeBetweenFrames != null)
					throw new InvalidArgumentException("you may specify either the R-R interval (option " +
							VFR.rrIntervalOption.getOpt() +
							") or the time between movie frames (option " +
							VFR.timeBetweenFramesOption.getOpt() +
							") but not both");
				try
				{
					Float frameInterval = Float.valueOf(line.getOptionValue(timeBetweenFramesOption.getOpt()));
					if (frameInterval <= 0.0f)
						throw new InvalidArgumentException("invalid time between movie frames (" + frameInterval + "): must be greater than zero");
					// Accepted range is (0, 1000] ms, converted to seconds below.
					if (frameInterval > MAX_FRAME_INTERVAL_MS)
						throw new InvalidArgumentException("infeasibly large time between movie frames (" + frameInterval + ")");

					this.timeBetweenFrames = frameInterval / 1000;	// convert to s
				}
				catch (NumberFormatException e)
				{
					throw new InvalidArgumentException("invalid time between frames: " + e.getMessage(), e);
				}
			}

			// This is reached only when neither -R nor -T was given. findTimeBetweenFrames returns
			// ms, hence the division by 1000.
			if (this.timeBetweenFrames == null)	// didn't get it from R-R interval or time between frames
				// try and find it from the image - returns in ms
				this.timeBetweenFrames = TimingPanel.findTimeBetweenFrames(this.phaseImage, nSlices, nFrames) / 1000;	// convert to s

			// The stationary-ROI and auto-unwrap fields are assigned only inside this branch. The
			// else branch throws, so every final field is still assigned exactly once on each path
			// that completes.
			if (line.hasOption(vencOption.getOpt()))
			{
				try
				{
					this.venc = Float.valueOf(line.getOptionValue(vencOption.getOpt()));
				}
				catch (NumberFormatException e)
				{
					throw new InvalidArgumentException("invalid VENC value: " + e.getMessage(), e);
				}
				if (this.venc <= 0.0f)
					throw new InvalidArgumentException("invalid VENC value (" + this.venc + "): must be greater than zero");

				if (line.hasOption(stationaryROIOption.getOpt()))
				{
					// The file is only checked for existence and readability here. It is parsed
					// into ROIs later, in doCalc.
					this.stationaryROIFile = new File(line.getOptionValue(stationaryROIOption.getOpt()));
					if (!this.stationaryROIFile.exists())
						throw new InvalidArgumentException("stationary tissue ROI file does not exist");
					if (!this.stationaryROIFile.canRead())
						throw new InvalidArgumentException("stationary tissue ROI file cannot be read");
				}
				else // not set
					this.stationaryROIFile = null;	// don't perform stationary tissue-based phase correction

				this.autoPhaseUnwrap = line.hasOption(autoPhaseUnwrapOption.getOpt());
			}
			else
				throw new InvalidArgumentException("the VENC value must be set");
		}
		else
			throw new InvalidArgumentException("missing required option for " + this.getCalculationName() +
											   ": " + phaseImageOption.getOpt());
	}

	@Override
	public void doCalc(final ROIPropagationFrame frame,
					   final ROI rois[][][],
					   final ReadableImage[] images,
					   final int nCols,
					   final int nRows,
					   final float pixelXSize,
					   final float pixelYSize)
		throws InvalidArgumentException
	{
	  	try
		{
			int nSlices = this.phaseImage.getNSlices();
			int nFrames = this.phaseImage.getNFrames();

			// allow 1 slice with multiple frames, or multiple slices with 1 frame
			if (nFrames == 1)
			{
				nFrames = nSlices;
				nSlices = 1;
			}
			// The ROI array is indexed [slice][frame][roi], so rois[0].length is the number of
			// frames held for the first slice. It must equal the frame count of the phase image
			// after the slice/frame swap above.
			if (nFrames != rois[0].length)
				throw new InvalidArgumentException("number of time points in phase image (" + nFrames + ") does not match ROIs in " +
								   "main image (" + rois[0].length + ")");
			List<ROI> stationaryRois = null;
			if (this.stationaryROIFile != null)
			{
				FileInputStream stationaryStream = new FileInputStream(this.stationaryROIFile);
				try
				{
					stationaryRois = ROI.getROIs(stationaryStream);
				}
				finally
				{
					stationaryStream.close();
				}
			}
			float[] phase = PhaseImage.getPhase(this.phaseImage,
												this.magnitudeImage,
												stationaryRois);

			// A phase of ±π maps to ±VENC. For example, with a VENC of 150 cm/s, a mean phase of
			// π/2 gives 75 cm/s.
			double vencFactor = this.venc / Math.PI; // to convert from phase to velocity

			// This is the total ROI count over all slices and sizes the per-ROI arrays. Inside the
			// loop below, nRois is reused as the per-slice count, while n keeps counting across
			// slices.
			int nRois = 0;
			for (int s = 0; s < nSlices; s++)
				nRois += rois[s][0].length;

			LineSeries[] meanVelocitySeries = new LineSeries[nRois];
			GraphWindow meanVelocityGraph = new GraphWindow("Mean Velocity",
															frame,
															Integer.valueOf(1),
															false,
															true,
															false);
			meanVelocityGraph.graphPanel.setXLabel("Time / s");
			meanVelocityGraph.graphPanel.setYLabel("Mean Velocity / cm/s");

			LineSeries[] flowSeries = new LineSeries[nRois];
			GraphWindow flowRateGraph = new GraphWindow("Volume Flow Rate",
														frame,
														Integer.valueOf(1),
														false,
														true,
														false);
			flowRateGraph.graphPanel.setXLabel("Time / s");
			flowRateGraph.graphPanel.setYLabel("Volume flow rate / ml/s");

			double[][] meanVelocities = new double[nRois][nFrames];	// cm/s
			double[][] flowRates = new double[nRois][nFrames];		// cubic cm/s
			double[] times = new double[nFrames];					// s
			double[] meanVelocity = new double[nRois];				// cm/s
			double[] meanFlowRate = new double[nRois];				// cubic cm/s
			double[] peakVelocity = new double[nRois];				// cm/s
			double[] peakFlowRate = new double[nRois];				// cubic cm/s
			String[] roiNames = new String[nRois];					// names of ROIs

			for (int s = 0, n = 0; s < nSlices; s++)
			{
				nRois = rois[s][0].length;
				for (int r = 0; r < nRois; r++, n++)
				{
					roiNames[n] = "ROI " + Integer.toString(n+1);	// default name

					// find out if there is an annotation in at least one of the time frames
					for (int f = 0; f < nFrames; f++)
					{
						String annotation = rois[s][f][r].getAnnotation();
						if (annotation != null && annotation.trim().length() > 0)
						{
							roiNames[n] = annotation;
							break;
						}
					}
					double maxFlowRate = -Double.MAX_VALUE;
					double minFlowRate = Double.MAX_VALUE;
					meanVelocity[n] = 0.0;
					meanFlowRate[n] = 0.0;
					// Peaks start at -Double.MAX_VALUE so the first frame always replaces them.
					// Both peaks are kept as absolute values.
					peakVelocity[n] = -Double.MAX_VALUE;	// cm/s
					peakFlowRate[n] = -Double.MAX_VALUE;	// cubic cm/s

					for (int f = 0; f < nFrames; f++)
					{
						// times is shared by every series and is rewritten with the same values
						// for each ROI.
						times[f] = (f * timeBetweenFrames);
						ROI roi = rois[s][f][r]; // get the ROI.
						// The ROI's slice selects the plane of the flat phase array at offset
						// slice * nCols * nRows.
						int slice = roi.getSlice();

						/* If autoPhaseUnwrap is switched on, we unwrap the phase map in a box centred on the
						   bounding box of the ROI with dimensions 2x that of the bounding box.
						*/
						if (this.autoPhaseUnwrap)
						{
							Rectangle2D boundingRect = roi.getBoundingRectangle(nCols,
																				nRows,
																				pixelXSize,
																				pixelYSize);
							// The unwrap box is centred on the ROI bounds and is twice their size,
							// clipped to the image. For example, bounds 10×6 at (20,30) give
							// centre (25,33), columns 15..35 and rows 27..39, a 21×13 block.
							double blockWidth = boundingRect.getWidth() * 2.0;
							double blockHeight = boundingRect.getHeight() * 2.0;
							double centreCol = boundingRect.getX() + boundingRect.getWidth() / 2.0;
							double centreRow = boundingRect.getY() + boundingRect.getHeight() / 2.0;
							int startCol = (int) Math.floor(centreCol - blockWidth / 2.0);
							int startRow = (int) Math.floor(centreRow - blockHeight / 2.0);
							if (startCol < 0)
								startCol = 0;
							if (startRow < 0)
								startRow = 0;
							int endCol = (int) Math.ceil(centreCol + blockWidth / 2.0);
							int endRow = (int) Math.ceil(centreRow + blockHeight / 2.0);
							if (endCol >= nCols)
								endCol = nCols - 1;
							if (endRow >= nRows)
								endRow = nRows - 1;
							int blockCols = endCol - startCol + 1;
							int blockRows = endRow - startRow + 1;
							float[] block = new float[blockCols * blockRows];
							// The block is copied out row by row so the unwrapper sees a compact
							// blockCols × blockRows image.
							for (int row = startRow, i = 0; row <= endRow; row++, i++)
								for (int col = startCol, j = 0; col <= endCol; col++, j++)
									block[i * blockCols + j] = phase[slice * nCols * nRows + row * nCols + col];
							// Any failure from the unwrapper, including unchecked ones, is
							// reported as an invalid argument.
							float[] blockUnwrapped;
							try
							{
								blockUnwrapped = new PhaseUnwrapper(block,
																	blockCols,
																	blockRows,
																	1,  //slices
																	(BitSet) null,
																	true,
																	true,
																	false).getUnwrapped();
							}
							catch (Throwable e)
							{
								throw new InvalidArgumentException("could not unwrap phase: " + e.getMessage());
							}
							// The unwrapped values are written back into phase itself. Later ROIs
							// and frames that overlap this region therefore start from phase that
							// has already been unwrapped.
							for (int row = startRow, i = 0; row <= endRow; row++, i++)
								for (int col = startCol, j = 0; col <= endCol; col++, j++)
									phase[slice * nCols * nRows + row * nCols + col] = blockUnwrapped[i * blockCols + j];
						}

						// get the region stats
						ROIStats phaseStats = roi.getStats(phase,
														   PixelDataType.FLOAT,
														   nCols,
														   nRows,
														   slice * nCols * nRows,
														   pixelXSize, pixelYSize, (ComplexMode) null);
						double phaseMean = phaseStats.mean;	// radians
						meanVelocities[n][f] = phaseMean * vencFactor;	// cm/s
						// meanVelocity keeps the sign of the velocity, so flow in opposite
						// directions across frames cancels out. peakVelocity uses the magnitude.
						meanVelocity[n] += meanVelocities[n][f]; // as a sum
						if (Math.abs(phaseMean * vencFactor) > peakVelocity[n])
							peakVelocity[n] = Math.abs(phaseMean * vencFactor); // cm/s
						// flow rate is mean velocity times area - cubic cm/s
						flowRates[n][f] = phaseStats.area * phaseMean * vencFactor / 100.0;
						if (flowRates[n][f] > maxFlowRate)
							maxFlowRate = flowRates[n][f];
						if (flowRates[n][f] < minFlowRate)
							minFlowRate = flowRates[n][f];
						// Unlike meanVelocity, the mean flow rate averages absolute values, so
						// reverse flow adds to it rather than cancelling.
						meanFlowRate[n] += Math.abs(flowRates[n][f]); // as a sum
						if (Math.abs(flowRates[n][f]) > peakFlowRate[n])
							peakFlowRate[n] = Math.abs(flowRates[n][f]); // cubic cm/s

					} // for f

					// create series and graph
					meanVelocity[n] /= nFrames;	// mean of the sum
					meanFlowRate[n] /= nFrames;	// mean of the sum
					meanVelocitySeries[n] = new LineSeries(times,
														   meanVelocities[n],
														   LocaleIndependentFormats.FOUR_DP_FORMAT,
														   LocaleIndependentFormats.FOUR_DP_FORMAT);
					meanVelocitySeries[n].setLabel(roiNames[n]);
					meanVelocitySeries[n].setDrawLines(true);
					// Series colours cycle through eight ROI draw colours, and the same index is
					// used in both graphs so each ROI keeps its colour.
					meanVelocitySeries[n].setColor(ROIState.NORMAL.getDrawColor((byte) (n % 8)));
					meanVelocitySeries[n].setDrawSymbols(false);
					// The first series replaces the graph's initial content. Every later series is
					// added alongside it.
					if (n == 0)
						meanVelocityGraph.graphPanel.replaceSeries(meanVelocitySeries[n], PixelDataType.FLOAT, (ComplexMode) null);
					else
						meanVelocityGraph.graphPanel.addSeries(meanVelocitySeries[n]);

					// create series and graph
					flowSeries[n] = new LineSeries(times,
												   flowRates[n],
												   LocaleIndependentFormats.FOUR_DP_FORMAT,
												   LocaleIndependentFormats.FOUR_DP_FORMAT);
					flowSeries[n].setLabel(roiNames[n]);
					flowSeries[n].setDrawLines(true);
					flowSeries[n].setColor(ROIState.NORMAL.getDrawColor((byte) (n % 8)));
					flowSeries[n].setDrawSymbols(false);
					if (n == 0)
						flowRateGraph.graphPanel.replaceSeries(flowSeries[n], PixelDataType.FLOAT, (ComplexMode) null);
					else
						flowRateGraph.graphPanel.addSeries(flowSeries[n]);

				} // for r
			} // for s

			// The graphs are shown only when there is a parent frame. Without one, results go to
			// stdout and, optionally, to a PDF.
			if (frame != null)
			{
				meanVelocityGraph.setVisible(true);
				flowRateGraph.setVisible(true);
			}

			// create report lines
			List<String> reportLines = new LinkedList<String>();
			// timeBetweenFrames is converted back from seconds to ms for the report.
			reportLines.add("Time between frames=" +
							LocaleIndependentFormats.FOUR_DP_FORMAT.format(timeBetweenFrames * 1000) +
							" ms");
			reportLines.add("VENC=" +
							LocaleIndependentFormats.TWO_DP_FORMAT.format(this.venc) +
							" cm/s");
			if (this.stationaryROIFile != null)
				reportLines.add("Stationary tissue ROI file=" +
								this.stationaryROIFile.toString());
			reportLines.add("Auto phase unwrap was " + (this.autoPhaseUnwrap ? "on" : "off"));
			for (int n = 0; n < flowSeries.length; n++)
			{
				reportLines.add("Mean flow velocity for ROI \"" + roiNames[n] +
								"\"=" + LocaleIndependentFormats.FOUR_DP_FORMAT.format(meanVelocity[n]) +
								" cm/s");
				reportLines.add("Mean VFR for ROI \"" + roiNames[n] +
								"\"=" + LocaleIndependentFormats.FOUR_DP_FORMAT.format(meanFlowRate[n])
								+ " mL/s");
				reportLines.add("Peak flow velocity for ROI \"" + roiNames[n] +
								"\"=" + LocaleIndependentFormats.FOUR_DP_FORMAT.format(peakVelocity[n]) +
								" cm/s");
				reportLines.add("Peak VFR for ROI \"" + roiNames[n] +
								"\"=" + LocaleIndependentFormats.FOUR_DP_FORMAT.format(peakFlowRate[n])
								+ " mL/s");
			}

			ReportGenerator report = null;
			// Without a frame, the PDF is named after the phase image with "_VFR" and ".pdf"
			// added.
			if (frame == null)
			{
				// write report to stdout instead
				for (String line: reportLines)
					System.out.println("ROIPropagate: " + line + ".");
				// and possibly PDF file
				if (this.generatePdfReport)
					report = new PdfReportGenerator(this.getCalculationName(),
												    new File(ImageName.addExtension(
														     ImageName.addSuffix(this.phaseImage.getSuggestedFileName(),
																				 "_" + this.getCalculationName()),
										 							".pdf")));
			}
			else
			{
				report = ReportGenerator.getInstance(frame,
													 reportLines,
													 this.getCalculationName(),
													 ImageName.removeExtension(this.phaseImage.getSuggestedFileName()) +
														 "_" + this.getCalculationName());
				// A null generator here means the user cancelled, so no report is written.
				if (report == null)
					frame.showStatus("report generation cancelled");
			}
			if (report != null)
				this.writeReport(frame, report, this.phaseImage, meanVelocitySeries, flowSeries, reportLines);
		}
		catch (IOException e)
		{
			if (frame != null)
			{
				frame.showError("could not create report: " + e.getMessage());
				frame.showStatus("could not create report");
			}
			else
				System.err.println(this.getCalculationName() + ": WARNING: problem writing report: " +
								   e.getMessage());
		}
		catch (DocumentException e)
		{
			if (frame != null)
			{
				frame.showError("could not create report: " + e.getMessage());
				frame.showStatus("could not create report");
			}
			else
				System.err.println(this.getCalculationName() + ": WARNING: problem writing report: " +
								   e.getMessage());
		}
		catch (InvalidImageException e)
		{
			throw new InvalidArgumentException(e.getMessage(), e);
		}
	} // doCalc()

	/**
	 * Writes a report of the results of the ROI propagation calculation through the supplied
	 * <code>ReportGenerator</code>.
	 * If an error occurs whilst writing the report,
	 * it informs the user
	 * (if the <code>frame</code> is not null), and tidies up. Exceptions are not propagated.
	 *
	 * @param frame          the parent frame
	 * @param reportGenerator the report generator to use.
	 * @param image          The image to which the ROI propagation calculation was applied.
	 * @param meanVelocitySeries The velocity vs. time series for each ROI.
	 * @param flowSeries The flow rate vs. time series for each ROI.
	 * @param statsList      the list of plain text statistics lines.
	 */
	void writeReport(final ROIPropagationFrame frame,
						final ReportGenerator reportGenerator,
						final ReadableImage image,
						final LineSeries[] meanVelocitySeries,
						final LineSeries[] flowSeries,
						final List<String> statsList)
	{
		try
		{
			// write PDF report
			Font boldFont = new Font(); // IText default font
			boldFont.setStyle(Font.BOLD);

			// add information about the image
			reportGenerator.addImageInfo(image);
			// Blank paragraphs act as spacers between report sections.
			reportGenerator.addParagraph(" ");

			// add the statistics lines
			for (String statisticsLine : statsList)
				reportGenerator.addParagraph(statisticsLine);
			reportGenerator.addParagraph(" ");

			// add graph showing mean velocity vs time
			PlotPanel velocityGraphPanel = new PlotPanel(false);
			for (LineSeries series : meanVelocitySeries)
				velocityGraphPanel.addSeries(series);
			velocityGraphPanel.setXLabel("Time / s");
			velocityGraphPanel.setYLabel("Mean Velocity / cm/s");
			reportGenerator.addGraph(velocityGraphPanel, "Flow Velocity");

			reportGenerator.addParagraph(" ");

			// add graph showing flow rate vs time
			PlotPanel flowRateGraphPanel = new PlotPanel(false);
			for (LineSeries series : flowSeries)
				flowRateGraphPanel.addSeries(series);
			flowRateGraphPanel.setXLabel("Time / s");
			flowRateGraphPanel.setYLabel("Volume Flow Rate / mL/s");
			reportGenerator.addGraph(flowRateGraphPanel, "Volume Flow Rate");
			// The report is generated only after both graphs are added. Errors are shown to the
			// user or printed, never passed to the caller.
			reportGenerator.generateReport();
			if (frame != null)
				frame.showStatus("report written");
		}
		catch (DocumentException e)
		{
			if (frame != null)
			{
				frame.showError("problem writing report: " + e.getMessage());
				frame.showStatus("report has not been saved");
			}
			else
				System.err.println(this.getCalculationName() + ": WARNING: problem writing report: " +
								   e.getMessage());
		}
		catch (IOException e)
		{
			if (frame != null)
			{
				frame.showError("problem writing report: " + e.getMessage());
				frame.showStatus("report has not been saved");
			}
			else
				System.err.println(this.getCalculationName() + ": WARNING: problem writing report: " +
								   e.getMessage());
		}
		return;
	} // writeReport()

	/**
	 * Gets a panel for the display of additional buttons to choose and specify the calculation.
	 *
	 * @param frame           the parent frame.
	 *
	 * @param controlPanelConstraintsLabel Used to fill in constraints when adding component to control panel.
	 *
	 * @return the calculation specifier panel.
	 */
	@Override
	public CalculationSpecifierPanel getSpecifierPanel(final ROIPropagationFrame frame,
													   final String controlPanelConstraintsLabel)
	{
		return new FlowRatePanel(frame, controlPanelConstraintsLabel);
	} // getSpecifierPanel()

} // VFR class
