package com.velsavia.apps.active;

import com.lowagie.text.DocumentException;
import com.lowagie.text.Font;
import com.velsavia.graph.GraphWindow;
import com.velsavia.graph.LineSeries;
import com.velsavia.graph.PlotPanel;
import com.velsavia.image.ComplexMode;
import com.velsavia.image.ImageUtils;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.PhaseImage;
import com.velsavia.image.PixelDataType;
import com.velsavia.image.ReadableImage;
import com.velsavia.math.CubicSpline;
import com.velsavia.math.Correlation;
import com.velsavia.multisliceimage.ImageName;
import com.velsavia.multisliceimage.roi.ROI;
import com.velsavia.multisliceimage.roi.ROIStats;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.LocaleIndependentFormats;
import com.velsavia.util.PdfReportGenerator;
import com.velsavia.util.ReportGenerator;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;

/**
 * A calculation which estimates pulse wave velocity over ROI sequentially delineated along a pulse wave in a 4D image.
 */
class PWV extends SelectableROICalculation
{
	private final static String vencKey       = "vencCmPerSec";
	private final static String frameStartKey = "frameStart";
	private final static String frameEndKey   = "frameEnd";

	public static final Option phaseImageOption;
	static
	{
		OptionBuilder.hasArg(true);
		OptionBuilder.withDescription("Set the velocity-encoded phase image to <image>.");
		OptionBuilder.withLongOpt("phase-image");
		OptionBuilder.withArgName("image");
		phaseImageOption = OptionBuilder.create("h");
	}
	public static final Option magnitudeImageOption;
	static
	{
		OptionBuilder.hasArg(true);
		OptionBuilder.withDescription("Set the magnitude image to <image>.");
		OptionBuilder.withLongOpt("magnitude-image");
		OptionBuilder.withArgName("image");
		magnitudeImageOption = OptionBuilder.create("m");
	}
	public static final Option rrIntervalOption;
	static
	{
		OptionBuilder.hasArg(true);
		OptionBuilder.withDescription("Set the R-R interval to <interval>.");
		OptionBuilder.withLongOpt("rr");
		OptionBuilder.withArgName("interval");
		rrIntervalOption = OptionBuilder.create("R");
	}
	public static final Option frameIntervalOption;
	static
	{
		OptionBuilder.hasArg(true);
		OptionBuilder.withDescription("Set the time between movie frames to <dt>.");
		OptionBuilder.withLongOpt("delta-t");
		OptionBuilder.withArgName("dt");
		frameIntervalOption = OptionBuilder.create("T");
	}
	public static final Option vencOption;
	static
	{
		OptionBuilder.hasArg(true);
		OptionBuilder.withDescription("Set the velocity-encoding VENC value to <venc>.");
		OptionBuilder.withLongOpt("venc");
		OptionBuilder.withArgName("venc");
		vencOption = OptionBuilder.create("V");
	}
	public static final Option distanceOption;
	static
	{
		OptionBuilder.hasArg(true);
		OptionBuilder.withDescription("Set the pulse-wave propagation distance to <distance> in millimetres.");
		OptionBuilder.withLongOpt("distance");
		OptionBuilder.withArgName("distance");
		distanceOption = OptionBuilder.create("d");
	}
	public static final Option frameStartOption;
	static
	{
		OptionBuilder.hasArg(true);
		OptionBuilder.withDescription("Set the start frame for cross-correlation calculation to <frame>.");
		OptionBuilder.withLongOpt("frame-start");
		OptionBuilder.withArgName("frame");
		frameStartOption = OptionBuilder.create("S");
	}
	public static final Option frameEndOption;
	static
	{
		OptionBuilder.hasArg(true);
		OptionBuilder.withDescription("Set the end frame for cross-correlation calculation to <frame>.");
		OptionBuilder.withLongOpt("frame-end");
		OptionBuilder.withArgName("frame");
		frameEndOption = OptionBuilder.create("E");
	}
	private static final Option[] calcOptions = { phaseImageOption,
												  magnitudeImageOption,
												  vencOption,
												  rrIntervalOption,
												  frameIntervalOption,
												  distanceOption,
												  frameStartOption,
												  frameEndOption
												};
	private final ReadableImage phaseImage;
	private final ReadableImage magnitudeImage;
	private Float frameInterval; // time between frames in seconds
	private final Float venc;
	private final float distance; // mm
	private final Integer startFrame;
	private final Integer endFrame;
	private final boolean pdfOutput;
	private final boolean verbose;

	/**
	 * Creates an empty PWV calculation with no images or parameters set.
	 */
	PWV()
	{
		super();
		this.phaseImage = null;
		this.magnitudeImage = null;
		this.frameInterval = null;
		this.venc = null;
		this.distance = 0.0f;
		this.startFrame = null;
		this.endFrame = null;
		this.pdfOutput = false;
		this.verbose = false;
	}

	/**
	 * The public constructor.
	 * @param line CommandLine object of options passed into the app.
	 * @param pdfOutput whether to write report data to PDF format rather than HTML
	 * @param verbose whether to be verbose
	 * @throws InvalidArgumentException if the required options were not set to appropriate values.
	 */
	public PWV(CommandLine line, boolean pdfOutput, boolean verbose)
		 throws InvalidArgumentException
	{
		super();
		this.pdfOutput = pdfOutput;
		this.verbose = verbose;
		ReadableImage phaseImage = null;
		ReadableImage magnitudeImage = null;
		Float venc = null;
		Float frameInterval = null; // time between frames in seconds
		float distance;
		Integer startFrame = null;
		Integer endFrame = null;

		// get the images
		if (line.hasOption(PWV.phaseImageOption.getOpt()))
		{
			String optionValue = line.getOptionValue(PWV.phaseImageOption.getOpt());
			try
			{
				phaseImage = ImageUtils.getReadableImage(optionValue);
			}
			catch (InvalidImageException e)
			{
				throw new InvalidArgumentException("could not read phase image: " + e.getMessage(), e);
			}

			if (line.hasOption(magnitudeImageOption.getOpt()))
			{
				optionValue = line.getOptionValue(PWV.magnitudeImageOption.getOpt());
				try
				{
					magnitudeImage = ImageUtils.getReadableImage(optionValue);
				}
				catch (InvalidImageException e)
				{
					throw new InvalidArgumentException("could not read magnitude image: " + e.getMessage(), e);
				}
			}

			int nSlices = phaseImage.getNSlices();
			int nFrames = phaseImage.getNFrames();
			// A movie stored along the slice dimension is treated as one slice with that many
			// frames. For example, 20 slices of 1 frame become 1 slice of 20 frames. The same swap
			// is done in both constructors and in doCalc, so frame counts agree.
			if (nFrames == 1)
			{
				nFrames = nSlices;
				nSlices = 1;
			}
			// The check still fails after the swap, because the image has only one slice and one
			// frame.
			if (nFrames == 1)
				throw new InvalidArgumentException("image seems to contain only 1 movie frame");

			// get the frame timing options
			if (line.hasOption(PWV.rrIntervalOption.getOpt()))
			{
				// R-R interval given
				try
				{
					Float rrInterval = Float.valueOf(line.getOptionValue(rrIntervalOption.getOpt()));
					if (rrInterval <= 0.0f)
						throw new InvalidArgumentException("invalid R-R interval (" + rrInterval + "): must be greater than zero");
					if (rrInterval > 4000.0f)
						throw new InvalidArgumentException("infeasibly large R-R interval (" + rrInterval + ")");
					// The R-R interval is in ms and is spread evenly over the frames, giving
					// seconds per frame. For example, 800 ms over 20 frames gives 0.04 s.
					frameInterval = rrInterval / 1000.0f / (float)nFrames;
				}
				catch (NumberFormatException e)
				{
					throw new InvalidArgumentException("invalid R-R interval: " + e.getMessage(), e);
				}
			}

			if (line.hasOption(frameIntervalOption.getOpt()))
			{
				// The two timing options are mutually exclusive, so giving both is rejected rather
				// than letting one override the other.
				if (frameInterval != null)
					throw new InvalidArgumentException("you may specify either the R-R interval (option " + rrIntervalOption.getOpt() +
													   ") or the time between movie frames (option "
													   + frameIntervalOption.getOpt() + ") but not both");
				// time between movie frames given

				try
				{
					Float frameInt = Float.valueOf(line.getOptionValue(frameIntervalOption.getOpt()));
					if (frameInt <= 0.0f)
						throw new InvalidArgumentException("invalid time between movie frames (" + frameInt + "): must be greater than zero");
					if (frameInt > 1000.0f)
						throw new InvalidArgumentException("infeasibly large time between movie frames (" + frameInt + ")");
					// The frame interval is given in ms and stored in seconds.
					frameInterval = frameInt / 1000.0f;
				}
				catch (NumberFormatException e)
				{
					throw new InvalidArgumentException("invalid time between frames: " + e.getMessage(), e);
				}
			}

			if (frameInterval == null)
			{
				// otherwise derive the frame interval from the image
				frameInterval = TimingPanel.findTimeBetweenFrames(phaseImage, nSlices, nFrames) / 1000.0f;
			}

			if (line.hasOption(PWV.vencOption.getOpt()))
			{
				try
				{
					venc = Float.valueOf(line.getOptionValue(PWV.vencOption.getOpt()));
				}
				catch (NumberFormatException e)
				{
					throw new InvalidArgumentException("invalid VENC value: " + e.getMessage(), e);
				}
				if (venc <= 0.0f)
					throw new InvalidArgumentException("invalid VENC value (" + venc + "): must be greater than zero");
			}

			if (line.hasOption(PWV.distanceOption.getOpt()))
			{
				try
				{
					distance = Float.valueOf(line.getOptionValue(PWV.distanceOption.getOpt()));
				}
				catch (NumberFormatException e)
				{
					throw new InvalidArgumentException("invalid distance value: " + e.getMessage(), e);
				}
				if (distance <= 0.0f)
					throw new InvalidArgumentException("invalid distance value (" + distance + "): must be greater than zero");
			}
			else
				throw new InvalidArgumentException("missing required option for " + this.getCalculationName() + ": " +
												   distanceOption.getOpt());

			// get optional options

			if (line.hasOption(frameStartOption.getOpt()))
			{
				try
				{
					// Frames are given 1-based on the command line and stored 0-based, so an
					// entered value of 0 or less fails the negative check.
					startFrame = Integer.parseInt(line.getOptionValue(frameStartOption.getOpt())) - 1;
				}
				catch (NumberFormatException e)
				{
					throw new InvalidArgumentException("invalid start frame value: " + e.getMessage(), e);
				}
				if (startFrame < 0)
					throw new InvalidArgumentException("invalid start frame (" + startFrame + "): must be not be negative");
			}

			if (line.hasOption(frameEndOption.getOpt()))
			{
				try
				{
					endFrame = Integer.valueOf(line.getOptionValue(frameEndOption.getOpt())) - 1;
				}
				catch (NumberFormatException e)
				{
					throw new InvalidArgumentException("invalid end frame value: " + e.getMessage(), e);
				}
				if (endFrame < 0)
					throw new InvalidArgumentException("invalid end frame (" + endFrame + "): must be not be negative");
			}

			if (endFrame != null && startFrame != null)
			{
				// Both values are already 0-based, so the ordering test is unaffected by the
				// shift. Equal start and end frames are rejected.
				if (endFrame <= startFrame)
					throw new InvalidArgumentException("end frame must be after start frame");
			}
		}
		else
			throw new InvalidArgumentException("missing required option for " + getCalculationName() + ": " + phaseImageOption.getOpt());
		// assign final versions
		this.phaseImage = phaseImage;
		this.magnitudeImage = magnitudeImage;
		this.frameInterval = frameInterval;
		this.venc = venc;
		this.distance = distance;
		this.startFrame = startFrame;
		this.endFrame = endFrame;
	} // constructor

	/**
	 * Constructor to create a PWV object to calculate pulse wave velocity.
	 *
	 * @param phase           the velocity-encoded phase image (must not be null).
	 * @param magnitude       the magnitude image (may be null). If non-null, its number of slices and frames must be consistent
	 *                        with the phase image.
	 * @param rrInterval      the R-R interval (ms). Must be null if specifying timeBetweenFrames.
	 * @param timeBetweenFrames time between frames (ms). Must be null if rrInterval is non-null.
	 * @param venc            the VENC value (cm/s). Must be non-null.
	 * @param distance        the distance between the two ROIs (mm).
	 * @param startFrame	  start frame (may be null).
	 * @param endFrame		  end frame (may be null).
	 */
	PWV(ReadableImage phase,
		ReadableImage magnitude,
		Float rrInterval,
		Float timeBetweenFrames,
		Float venc,
		float distance,
		Integer startFrame,
		Integer endFrame)
		throws InvalidArgumentException
	{
		super();
		this.phaseImage = phase;
		this.magnitudeImage = magnitude;
		if (rrInterval != null && timeBetweenFrames != null)
			throw new InvalidArgumentException("you must not specify both the R-R interval and the time between movie frames");

		int nSlices = phase.getNSlices();
		int nFrames = phase.getNFrames();
		if (nFrames == 1)
		{
			nFrames = nSlices;
			nSlices = 1;
		}
		if (nFrames == 1)
			throw new InvalidArgumentException("image seems to contain only 1 movie frame");

		// An explicit time between frames takes precedence over the R-R interval. Supplying both
		// has already been rejected above.
		if (timeBetweenFrames != null)
			this.frameInterval = timeBetweenFrames / 1000.0f;
		else if (rrInterval != null)
			this.frameInterval = rrInterval / 1000.0f / (float)nFrames;
		else
			// otherwise derive the frame interval from the image
			this.frameInterval = TimingPanel.findTimeBetweenFrames(phase, nSlices, nFrames) / 1000.0f;

		this.venc = venc;
		this.distance = distance;
		// Frame arguments here are 1-based, as on the command line, and are stored 0-based.
		if (startFrame != null)
			this.startFrame = startFrame - 1;
		else
			this.startFrame = null;
		if (endFrame != null)
			this.endFrame = endFrame - 1;
		else
			this.endFrame = null;
		if (startFrame != null && endFrame != null)
			if (endFrame <= startFrame)
				throw new InvalidArgumentException("end frame must be greater than start frame");
		this.pdfOutput = false;
		this.verbose = false;
	}

	@Override
	public String getCalculationName()
	{
		return "PWV";
	}

	@Override
	public String getCalculationDescription()
	{
		return "pulse wave velocity";
	}

	/**
	 * Gets a string describing this option type of ROI calculation, suitable to be an option
	 * on a command line.
	 *
	 * @return a string describing this option type of ROI calculation, suitable to be an option
	 *         on a command line.
	 */
	public static String getOptionName()
	{
		return "pwv";
	}

	public static Option[] getCalcOptions()
	{
		return calcOptions;
	}

	@Override
	public void doCalc(final ROIPropagationFrame propagationFrame,
					   final ROI[][][] rois,
					   final ReadableImage[] images,
					   int nCols,
					   int nRows,
					   float pixelXSize,
					   float pixelYSize)
	  throws InvalidArgumentException
	{
		try
		{
			// generate image of phases (in radians)
			float[] phase = PhaseImage.getPhase(phaseImage, magnitudeImage, null);
			// A phase of ±π radians maps to ±VENC. With a VENC of 150 cm/s, a phase of 0.5 rad
			// gives about 23.9 cm/s.
			double velocityScale = (venc != null) ? venc / Math.PI : 1.0d; // convert rad to cm/s

			int nSlices = phaseImage.getNSlices();
			int nFrames = phaseImage.getNFrames();
			if (nFrames == 1)
			{
				nFrames = nSlices;
				nSlices = 1;
			}
			// The ROIs are indexed [slice][frame][roi], so the second dimension must equal the
			// number of phase frames.
			if (nFrames != rois[0].length)
				throw new InvalidArgumentException("number of time points in phase image (" + nFrames +
												   ") does not match ROIs in main image (" + rois[0].length +	")");

			int nROIs = 0;
			// ROIs are counted from frame 0 of each slice. Every frame of a slice is then indexed
			// with that same count.
			for (int slice = 0; slice < nSlices; slice++)
				nROIs += rois[slice][0].length;

			LineSeries[] series = new LineSeries[nROIs];

			String yLabel = "Volume flow rate (arb. units)";

			// Flow is labelled in ml/s only when a VENC is set; otherwise it is labelled in
			// arbitrary units.
			if (venc != null)
				yLabel = "Volume flow rate / ml/s";

			GraphWindow graphFrame = null;
			graphFrame = new GraphWindow("Volume Flow Rate", propagationFrame, 1, false, true, false);
			graphFrame.graphPanel.setXLabel("Time / s");
			graphFrame.graphPanel.setYLabel(yLabel);

			double[][] volumeFlow = new double[nROIs][nFrames];
			double[] time = new double[nFrames];
			double[] peakVelocity = new double[nROIs];
			double[] peakVFR = new double[nROIs];
			int roi = 0;
			for (int slice = 0; slice < nSlices; slice++)
			{
				int roisInSlice = rois[slice][0].length;
				for (int r = 0; r < roisInSlice; r++)
				{
					double maxFlow = -Double.MAX_VALUE;
					double minFlow = Double.MAX_VALUE;
					// Peaks start at the most negative double, so the first frame always sets
					// them.
					peakVelocity[roi] = -Double.MAX_VALUE;
					peakVFR[roi] = -Double.MAX_VALUE;
					for (int t = 0; t < nFrames; t++)
					{
						// Time is measured from frame 0 in seconds. It is rewritten identically
						// for each ROI.
						time[t] = t * this.frameInterval;
						ROI rr = rois[slice][t][r];

						// get the stats over the specified region
						ROIStats stats = rr.getStats(phase, // data
													 PixelDataType.FLOAT, // data type
													 nCols, // data number of columns
													 nRows,  // data number of rows
													 rr.getSlice() * nRows * nCols, // startPixelOffset
													 pixelXSize, // data x size (mm)
													 pixelYSize, // data y size (mm)
													 null // complexMode
						);

						// Flow velocity (cm/s)
						if (Math.abs(stats.mean * velocityScale) > peakVelocity[roi])
							peakVelocity[roi] = Math.abs(stats.mean * velocityScale);

						// The area is in mm² and the velocity in cm/s, so dividing by 100 gives
						// cm³/s, which is ml/s. For example, 300 mm² at a mean of 20 cm/s gives 60
						// ml/s.
						volumeFlow[roi][t] = stats.area * stats.mean * velocityScale / 100.0d;
						if (volumeFlow[roi][t] > maxFlow)
							maxFlow = volumeFlow[roi][t];
						if (volumeFlow[roi][t] < minFlow)
							minFlow = volumeFlow[roi][t];
						if (Math.abs(volumeFlow[roi][t]) > peakVFR[roi])
							peakVFR[roi] = Math.abs(volumeFlow[roi][t]);
					} // frames

					// check if the minFlow is greater in absolute magnitude than maxFlow. If so, invert the flow so it's positive
					if (Math.abs(minFlow) > Math.abs(maxFlow))
					{
						for (int t = 0; t < nFrames; t++)
							volumeFlow[roi][t] *= -1.0d;
					}

					// add the series to the graph
					series[roi] = new LineSeries(time,
												 volumeFlow[roi],
												 LocaleIndependentFormats.FOUR_DP_FORMAT,
												 LocaleIndependentFormats.FOUR_DP_FORMAT);
					series[roi].setDrawLines(true);
					// Only the first series replaces the window's existing content; later series
					// are added to it. The first ROI is drawn red and all others green.
					if (roi == 0)
						series[roi].setColor(Color.RED);
					else
						series[roi].setColor(Color.GREEN);
					series[roi].setDrawSymbols(false);
					if (roi == 0)
						graphFrame.graphPanel.replaceSeries(series[roi], PixelDataType.FLOAT, null);
					else
						graphFrame.graphPanel.addSeries(series[roi]);

					roi++;
				} // per ROI in a slice
			} // per slice

			// show the graph
			if (propagationFrame != null)
				graphFrame.setVisible(true);

			// Pulse wave velocity is computed only for exactly two ROIs. With any other count,
			// only the flow curves are graphed.
			if (nROIs == 2)
			{
				// calculate cross-correlations between the two sites

				// spline interpolate the signals so we have finer time resolution for cross-correlation
				CubicSpline spline0, spline1;
				// Both splines are parameterised by frame number (0 to nFrames-1), so
				// interpolation positions are in frame units.
				spline0 = new CubicSpline(0.0d, (double)(nFrames - 1), volumeFlow[0], true);
				spline1 = new CubicSpline(0.0d, (double)(nFrames - 1), volumeFlow[1], true);
				// With 1000 points per frame, a window spanning 20 frames gives 20001 samples per
				// signal.
				int resolution = 1000; // number of interpolated points per frame

				int startFrame = 0;
				if (this.startFrame != null)
					startFrame = this.startFrame;
				int stopFrame = nFrames - 1;
				// An end frame beyond the last frame is clamped to the last frame. The start frame
				// is used as given.
				if (this.endFrame != null && this.endFrame < nFrames)
					stopFrame = this.endFrame;
				int length = stopFrame - startFrame;
				if (length < 1)
					throw new InvalidArgumentException("start frame must be before end frame");
				double signalA[] = new double[resolution * length + 1];
				double signalB[] = new double[resolution * length + 1];
				for (int i = 0; i < signalA.length; i++)
				{
					double x = (double)i / (double)resolution + (double)startFrame;
					signalA[i] = spline0.interpolate(x);
					signalB[i] = spline1.interpolate(x);
				}

				// The maximum lag searched is half the sampled window length.
				double[] correlation = Correlation.crossCorrelation(signalA, signalB, resolution * length / 2, true);
				double maxCorr = -Double.MAX_VALUE;
				double meanLag = 0.0;
				for (int i = 0; i < correlation.length; i++)
				{
					if (correlation[i] > maxCorr)
					{
						maxCorr = correlation[i];
						// The peak index is measured from the centre of the correlation, negated,
						// then turned from samples into frames (divide by resolution) and frames
						// into seconds. With resolution 1000 and 0.04 s per frame, a peak 2500
						// samples before the centre gives a lag of 2.5 frames, i.e. 0.1 s.
						meanLag = (double)-(i - correlation.length/2) / (double)resolution * (double)frameInterval;
					}
				}

				// report results
				List<String> reportLines = new LinkedList<String>();
				// Distance is in mm and the lag in seconds, so the quotient is mm/s and dividing
				// by 1000 gives m/s. For example, 100 mm over a 0.1 s lag is 1000 mm/s, i.e. 1
				// m/s.
				double pulseWaveVelocity = ((double)distance / meanLag) / 1000.0;  // m/s
				reportLines.add("Time between frames=" + LocaleIndependentFormats.FOUR_DP_FORMAT.format(frameInterval * 1000.0f)
								+ " ms");
				if (venc != null)
					reportLines.add("VENC=" + LocaleIndependentFormats.TWO_DP_FORMAT.format(venc) + " cm/s");
				reportLines.add("Propagation distance=" + LocaleIndependentFormats.TWO_DP_FORMAT.format(distance) + " mm");
				if (this.startFrame != null)
					reportLines.add("Start frame=" + Integer.toString(this.startFrame + 1));
				// This refers to the stored, 0-based end frame, and is reported 1-based.
				if (endFrame != null)
					reportLines.add("End frame=" + Integer.toString(this.endFrame + 1));
				reportLines.add("Lag=" + LocaleIndependentFormats.TWO_DP_FORMAT.format(meanLag * 1000.0) + " ms");
				reportLines.add("PWV=" + LocaleIndependentFormats.FOUR_DP_FORMAT.format(pulseWaveVelocity) + " m/s");
				reportLines.add("Peak flow velocity for ROI 1="
								+ LocaleIndependentFormats.FOUR_DP_FORMAT.format(peakVelocity[0]) + " cm/s");
				reportLines.add("Peak flow velocity for ROI 2="
								+ LocaleIndependentFormats.FOUR_DP_FORMAT.format(peakVelocity[1]) + " cm/s");
				reportLines.add("Peak VFR for ROI 1=" + LocaleIndependentFormats.FOUR_DP_FORMAT.format(peakVFR[0]) + " mL/s");
				reportLines.add("Peak VFR for ROI 2=" + LocaleIndependentFormats.FOUR_DP_FORMAT.format(peakVFR[1]) + " mL/s");

				// display results
				ReportGenerator reportGenerator = null;
				// Without a GUI, results always go to standard output. A report file is written
				// only when PDF output was requested.
				if (propagationFrame == null)
				{
					for (String reportLine : reportLines)
						System.out.println("ROIPropagate: " + reportLine + ".");
					if (pdfOutput)
					{
						try
						{
							// The PDF is named after the phase image with "_PWV" appended and a
							// .pdf extension.
							reportGenerator = new PdfReportGenerator(this.getCalculationName(), new File(ImageName.addExtension(ImageName.addSuffix(phaseImage.getSuggestedFileName(), "_" + this.getCalculationName()), ".pdf")));
						}
						catch (IOException e)
						{
							throw e;
						}
						catch (DocumentException e)
						{
							throw e;
						}
					}
				}
				else
				{
					// write results to a dialog
					reportGenerator = ReportGenerator.getInstance(propagationFrame,
																  reportLines,
												   				  this.getCalculationName(),
																  ImageName.removeExtension(phaseImage.getSuggestedFileName()) + '_' + this.getCalculationName());

					// A null generator here means the user cancelled, so no report is written.
					if (reportGenerator == null)
						propagationFrame.showStatus("report generation cancelled");
				}
				if (reportGenerator != null)
					// write report including graph to PDF/HTML
					writeReport(propagationFrame,
								reportGenerator,
								phaseImage,
							    series,
					 		    reportLines);
			} // 2 ROIs
		} // try
		catch (IOException e)
		{
			if (propagationFrame != null)
			{
				propagationFrame.showError("could not create report: " + e.getMessage());
				propagationFrame.showStatus("could not create report");
			}
			else
				System.err.println(this.getCalculationName() + ": WARNING: problem writing report: " + e.getMessage());
		} // catch(IOException
		catch (DocumentException e)
		{
			if (propagationFrame != null)
			{
				propagationFrame.showError("could not create report: " + e.getMessage());
				propagationFrame.showStatus("could not create report");
			}
			else
				System.err.println(this.getCalculationName() + ": WARNING: problem writing report: " + e.getMessage());
		}
		catch (InvalidImageException e)
		{
			// Image read failures are rethrown as argument errors, the only checked exception
			// doCalc declares.
			throw new InvalidArgumentException(e.getMessage(), e);
		}
	} // doCalc()

	/**
	 * Writes a PDF or HTML report of the pulse wave velocity calculation
	 *
	 * @param propagationFrame parent frame for GUI, or null if run as command line tool.
	 * @param reportGenerator  the generator to which the report is written.
	 * @param sourceImage      a source image (for information).
	 * @param graphSeries      graphed data as a LineSeries.
	 * @param reportLines      report lines.
	 */
	void writeReport(final ROIPropagationFrame propagationFrame,
					 final ReportGenerator reportGenerator,
					 final ReadableImage sourceImage,
					 final LineSeries graphSeries[],
					 final List<String> reportLines)
	{
		try
		{
			Font font = new Font();
			font.setStyle(Font.BOLD);

			// write information about the source image and summary information
			reportGenerator.addImageInfo(sourceImage);
			reportGenerator.addParagraph(" ");
			for (String reportLine : reportLines)
				reportGenerator.addParagraph(reportLine);
			reportGenerator.addParagraph(" ");

			// create a new plot panel
			PlotPanel plotPanel = new PlotPanel(false);
			for (LineSeries lineSeries : graphSeries)
				plotPanel.addSeries(lineSeries);
			plotPanel.setXLabel("Time / s");
			plotPanel.setYLabel("Volume Flow Rate / mL/s");
			reportGenerator.addGraph(plotPanel, "Volume Flow Rate");

			// write out the report
			reportGenerator.generateReport();
			if (propagationFrame != null)
				propagationFrame.showStatus("report written");
		} // try()
		catch (DocumentException e)
		{
			if (propagationFrame != null)
			{
				propagationFrame.showError("problem writing report: " + e.getMessage());
				propagationFrame.showStatus("report has not been saved");
			}
			else
				System.err.println(this.getCalculationName() + ": WARNING: problem writing report: " + e.getMessage());
		}
		catch (IOException e)
		{
			if (propagationFrame != null)
			{
				propagationFrame.showError("problem writing report: " + e.getMessage());
				propagationFrame.showStatus("report has not been saved");
			}
			else
				System.err.println(this.getCalculationName() + ": WARNING: problem writing report: " + e.getMessage());

		}
	} // writeReport()


	@Override
	public CalculationSpecifierPanel getSpecifierPanel(ROIPropagationFrame propagationFrame, String title)
	{
		return new PWVSpecifierPanel(propagationFrame, title);
	}

}
