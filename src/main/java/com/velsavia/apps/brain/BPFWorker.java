package com.velsavia.apps.brain;

import com.lowagie.text.Chunk;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Font;
import com.velsavia.apps.mask.MaskBitSet;
import com.velsavia.apps.uniformity.UnicorrWorker;
import com.velsavia.expression.Expression;
import com.velsavia.expression.ExpressionException;
import com.velsavia.expression.ExpressionParser;
import com.velsavia.expression.NamedVariable;
import com.velsavia.filter.GaussianBlurFilter;
import com.velsavia.graph.DataBounds;
import com.velsavia.graph.GraphWindow;
import com.velsavia.graph.GridMode;
import com.velsavia.graph.LineSeries;
import com.velsavia.graph.PlotPanel;
import com.velsavia.image.ColourMapping;
import com.velsavia.image.ComplexMode;
import com.velsavia.image.Histogram;
import com.velsavia.image.ImageUtils;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.ParameterNotSetException;
import com.velsavia.image.PixelDataType;
import com.velsavia.image.ReadableImage;
import com.velsavia.image.WritableImage;
import com.velsavia.imagedisplay.DisplayableImage;
import com.velsavia.imagedisplay.ImageViewer;
import com.velsavia.math.Marquardt;
import com.velsavia.math.NotConvergedException;
import com.velsavia.multisliceimage.Analyze.ANZException;
import com.velsavia.multisliceimage.Analyze.ANZPixFormat;
import com.velsavia.multisliceimage.Analyze.NIFTIImage;
import com.velsavia.multisliceimage.ImageName;
import com.velsavia.multisliceimage.roi.CanAddROIToFrame;
import com.velsavia.multisliceimage.roi.CombineMode;
import com.velsavia.multisliceimage.roi.MaskAction;
import com.velsavia.multisliceimage.roi.MaskMode;
import com.velsavia.multisliceimage.roi.ROI;
import com.velsavia.multisliceimage.roi.ROIException;
import com.velsavia.platform.ErrorConsole;
import com.velsavia.platform.ExitStatus;
import com.velsavia.util.Build;
import com.velsavia.util.CancelledException;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.LocaleIndependentFormats;
import com.velsavia.util.MonitorWorker;
import com.velsavia.util.PdfReportGenerator;
import com.velsavia.util.ReportGenerator;
import com.velsavia.util.UIScaling;

import java.awt.BasicStroke;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.Format;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.ProgressMonitor;

/**
 * BPF worker thread.
 */
public class BPFWorker extends MonitorWorker
{
	static private final int unicorrIterations = 50;

	/*
	 * The order of the polynomial to use for bias
	 * correction.
	 */
	static private final int unicorrOrder = 2;
	
	private ImageViewer imageDisplayer = null;		
	private BrainFinderFrame frame = null;

	private final String imageFileName;
	private final PixelDataType pixelDataType;
	private Object pixels;
	boolean separateGreyWhite = false;
	private final float[] initialGuesses;
	private Float manualThreshold = null;
	private WritableImage csfImage;
	private WritableImage brainImage;
	private WritableImage whiteMatterImage;
	private final Float thresholdFraction;
	private boolean verbose = false;
	private boolean automated = false;
	private boolean generateReport;

	private int nRows;
	private int nCols;
	private int nSlices;
	private float pixelWidth;
	private float pixelHeight;
	private float pixelDepth;
	private final boolean saveImages;
	private final java.util.List<ROI> rois;

	// lines for the report
	private final java.util.List<String> reportLines = new LinkedList<String>();
	private float csfIntensity = 0.0f;	
	private float greyIntensity = 0.0f;
	private float whiteIntensity = 0.0f;
	private Float gmWmThreshold = null;
	private boolean userThreshold;
	
	private float csfVolume;
	private float gmVolume;
	private float wmVolume;
	private float brainVolume;
	
	// for creating the report
	private PlotPanel graphPanel;

	private static final float fitScale = 10.0f;
	private static final String HISTOGRAM_TITLE = "Intensity histogram, fit & threshold";

	/**
	 * Constructor for when the worker thread is launched from the command line.
	 *
	 * @param progName              a short string identifying the program that the worker thread is running on behalf of
	 * @param image                 the image to work on.
	 * @param roiFile               the Jim ROI file selecting the regions to work on.
	 * @param manualThreshold       a manually selected CSF threshold.
	 * @param separateGreyWhite     if true, separate the grey/white matter, otherwise combine.
	 * @param initialGuesses        initial guesses for the fitting procedure.
	 * @param thresholdFraction     fraction of the way between the CSF and Brain peaks to put the threshold.
	 * @param saveImages            if true, save the CSF and brain images, otherwise throw them away.
	 * @param verbose               if true, write out information about progress.
	 * @param automated             if true, report that the generation was automated
	 * @param generateReport        if true, generate a PDF report
	 * @throws InvalidArgumentException if there was a problem with the command-line arguments.
	 */
	BPFWorker(String progName,
						ReadableImage image,
						File roiFile,
						Float manualThreshold,
						boolean separateGreyWhite,
						float[] initialGuesses,
						Float thresholdFraction,
						boolean saveImages,
						boolean verbose,
						boolean automated,
						boolean generateReport)
			throws InvalidArgumentException
	{
		this(progName,
				 (BrainFinderFrame)null,
				 image,
				 roiFile,
				 manualThreshold,
				 separateGreyWhite,
				 initialGuesses,
				 thresholdFraction,
				 saveImages,
				 verbose,
				 automated,
				 generateReport);
	}

	/**
	 * Constructor for when the worker thread is launched from the graphical user interface.
	 *
	 * @param progName  the program name.
	 * @param frame     the BrainFinderFrame creating this worker.
	 * @param image		the image (may contain ROIs) to work on.
	 * @param roiFile	a ROI file for the corresponding image.
	 */
	BPFWorker(String progName,
						BrainFinderFrame frame,
						ReadableImage image,
						File roiFile)
			throws InvalidArgumentException
	{
		// frame must be non-null, because every setting is read from it.
		this(progName,
				 frame,
				 image,
				 roiFile,
				 frame.getManualThreshold(),
				 frame.isFitGreyWhite(),
				 frame.getInitialGuesses(),
				 frame.getBpfThreshold(),
				 frame.isCreateImages(),
				 false,
				 false,
				 false);
	}

	/**
	 * Constructor.
	 *
	 * @param progName          a short string identifying the program that the worker thread is running on behalf of.
	 * @param frame             the BrainFinderFrame creating this worker, or null if being launched from the command line.
	 * @param image             the image (with ROIs) to work on
	 * @param roiFile           the ROI file
	 * @param manualThreshold   A manually selected threshold. When set to null this
	 *                          will be estimated automatically.
	 * @param separateGreyWhite if true, separate the grey and white peaks, otherwise fit them as a single peak.
	 * @param initialGuesses    (optional) initial guesses for: [0] CSF, [1] grey matter and [2]
	 *                          white matter.
	 * @param thresholdFraction fraction of the way between the CSF and Brain peaks to put the threshold.
	 * @param saveImages        if true, save the CSF and brain images, otherwise throw them away.
	 * @param verbose           if true, write out information about progress.
	 * @param automated         if true, report that the generation was automated
	 * @param generateReport    if true, generate a PDF report
	 * @throws InvalidArgumentException if there was a problem with the arguments.
	 */
	private BPFWorker(String progName,
										BrainFinderFrame frame,
										ReadableImage image,
										File roiFile,
										Float manualThreshold,
										boolean separateGreyWhite,
										float[] initialGuesses,
										Float thresholdFraction,
										boolean saveImages,
										boolean verbose,
										boolean automated,
										boolean generateReport)
			throws InvalidArgumentException
	{
		super(frame, progName);
		this.frame = frame;
		// separateGreyWhite must be assigned before createOutputImages, which reads it to decide
		// whether to create a white matter image.
		this.imageFileName = image.getSuggestedFileName();
		this.separateGreyWhite = separateGreyWhite;
		this.initialGuesses = initialGuesses;
		this.manualThreshold = manualThreshold;
		this.thresholdFraction = thresholdFraction;
		this.verbose = verbose;
		this.automated = automated;
		this.generateReport = generateReport;
		this.saveImages = saveImages;		
		
		// A manual threshold excludes both a threshold fraction and initial guesses, since either
		// of those only applies when the threshold is fitted.
		if (this.manualThreshold != null && thresholdFraction != null) {
			throw new InvalidArgumentException("you may not set both a manual threshold and a BPF threshold");
		}
		
		if (this.manualThreshold != null && initialGuesses != null) {
			throw new InvalidArgumentException("you may not specify both the threshold and the initial guesses");			
		}

		// The number of initial guesses must match the number of peaks: two for CSF and brain,
		// three for CSF, grey and white.
		if (!separateGreyWhite && initialGuesses != null && initialGuesses.length != 2) {
			throw new InvalidArgumentException("supply two initial guesses for the CSF & brain peaks");
		}

		if (separateGreyWhite && initialGuesses != null && initialGuesses.length != 3) {
			throw new InvalidArgumentException("supply three initial guesses when fitting grey and white matter as two separate peaks: CSF/grey/white");
		}
			
		if (thresholdFraction != null)
			if (thresholdFraction < 0.0f || thresholdFraction > 1.0f)
				throw new InvalidArgumentException("CSF/Brain threshold fraction threshold must be between 0 and 1 inclusive");
		
		try
		{
			// Only 3-D images with one array element per pixel are accepted. The slice loops and
			// histogram treat pixels as a flat list of scalars.
			if (image.getNDim() != 3)
				throw new InvalidArgumentException("doesn't work with with " + image.getNDim() + "-dimensional images");
			this.nRows = image.getNRows();
			this.nCols = image.getNCols();
			this.nSlices = image.getNSlices();
			this.pixelDataType = image.getPresentationPixelDataType();
			if (this.pixelDataType.getArrayElementsPerPixel() != 1)
				throw new InvalidArgumentException("BPF does not work with " +
						                               this.pixelDataType + " images");
			this.pixelWidth = image.getPixelXSize();
			this.pixelHeight = image.getPixelYSize();
			this.pixelDepth = image.getPixelZSize();
			
			this.createOutputImages(image, image.getSuggestedFileName(), this.saveImages);

			// BPF masks and rescales these pixels in place, so it works on a copy and not on the
			// image's own data.
			this.pixels = image.getPix(true); // copy of pixels for modification by BPF

			if (!roiFile.exists())
				throw new InvalidArgumentException("ROI file " + roiFile.toString() + " does not exist");
			// read in the ROI file
			try (InputStream roiIs = new FileInputStream(roiFile)) {
				// At least one non-deleted ROI is required. Otherwise every slice would be zeroed
				// and nothing could be classified.
				this.rois = ROI.getROIs(roiIs);
				if (this.rois == null)
					throw new InvalidArgumentException("ROI file contains no ROIs");
				int nROIs = 0;
				for (ROI roi : this.rois) {
					if (!roi.isDeleted())
						nROIs++;
				}
				if (nROIs == 0)
					throw new InvalidArgumentException("ROI file contains no ROIs");
			} catch (FileNotFoundException fnfe) {
				throw new InvalidArgumentException("ROI file " + roiFile.toString() + " does not exist", fnfe);
			} catch (IOException ioe) {
				throw new InvalidArgumentException("couldn't load ROIs: " + ioe.getMessage(), ioe);
			}
		}
		catch (ParameterNotSetException pnse)
		{
			throw new InvalidArgumentException(pnse.getMessage(), pnse);
		}
		catch (InvalidImageException e)
		{
			throw new InvalidArgumentException(e.getMessage(), e);
		}
	}
	
	/**
	 * Constructor for when the worker thread is launched from the graphical user interface.
	 *
	 * @param frame             the BrainFinderFrame creating this worker.
	 * @param imageDisplayer    the image displayer that is appropriate for the selected image.
	 */
	BPFWorker(String progName,
						BrainFinderFrame frame,
						DisplayableImage image,
						ImageViewer imageDisplayer)
			throws InvalidArgumentException
	{
		// This constructor takes its settings and ROIs from the frame and the displayer. The
		// displayer must implement CanAddROIToFrame and hold at least one current ROI.
		super(frame, progName);
		this.frame = frame;
		this.imageDisplayer = imageDisplayer;
		this.imageFileName = this.imageDisplayer.getTitle();
		this.separateGreyWhite = frame.isFitGreyWhite();		
		this.initialGuesses = frame.getInitialGuesses();
		this.manualThreshold = frame.getManualThreshold();
		this.thresholdFraction = frame.getBpfThreshold();
		
		if (this.manualThreshold != null && thresholdFraction != null) {
			throw new InvalidArgumentException("you may not set both a manual threshold and a BPF threshold");
		}
		
		if (this.manualThreshold != null && initialGuesses != null) {
			throw new InvalidArgumentException("you may not specify both the threshold and the initial guesses");			
		}

		if (!separateGreyWhite && initialGuesses != null && initialGuesses.length != 2) {
			throw new InvalidArgumentException("supply two initial guesses for the CSF & brain peaks");
		}

		if (separateGreyWhite && initialGuesses != null && initialGuesses.length != 3) {
			throw new InvalidArgumentException("supply three initial guesses when fitting grey and white matter as two separate peaks: CSF/grey/white");
		}
		
		if (thresholdFraction != null)
			if (thresholdFraction < 0.0f || thresholdFraction > 1.0f)
				throw new InvalidArgumentException("CSF/Brain threshold fraction threshold must be between 0 and 1 inclusive");
		
		// The ROIs are read through CanAddROIToFrame, so a displayer without it cannot supply
		// them.
		if (!(this.imageDisplayer instanceof CanAddROIToFrame))
			throw new InvalidArgumentException("image displayer cannot display ROIs");
		// check that the displayed image has at least one ROI		
		try
		{
			if (!((CanAddROIToFrame)this.imageDisplayer).hasCurrentROIs())
				throw new InvalidArgumentException("image has no ROIs");
			// else go use them
			this.rois = ((CanAddROIToFrame)this.imageDisplayer).getROIs();
		}
		catch (ROIException e)
		{
			throw new InvalidArgumentException(e.getMessage(), e);
		}
		
		try
		{
			this.nCols = image.getNCols();
			this.nRows = image.getNRows();
			this.nSlices = image.getNSlices();
			this.saveImages = frame.isCreateImages();
			
			// separateGreyWhite is already set from the frame at this point. createOutputImages
			// depends on it.
			this.createOutputImages(image, this.imageFileName, this.saveImages);

			// get the required pixel sizes
			try
			{
				this.pixelWidth = image.getPixelXSize();
			}
			catch (ParameterNotSetException pnse)
			{
				throw new InvalidArgumentException("pixel width is unset");
			}

			try
			{
				this.pixelHeight = image.getPixelYSize();
			}
			catch (ParameterNotSetException pnse)
			{
				throw new InvalidArgumentException("pixel height is unset");
			}
			
			try
			{
				this.pixelDepth = image.getPixelZSize();
			}
			catch (ParameterNotSetException pnse)
			{
				throw new InvalidArgumentException("slice thickness is unset");
			}
			
			this.pixelDataType = image.getPresentationPixelDataType();
			if (this.pixelDataType.getArrayElementsPerPixel() != 1)
				throw new InvalidArgumentException("BPF does not work with " +
						                               this.pixelDataType + " images");
			// The displayed pixels are copied so that masking does not alter the image on screen.
			this.pixels = this.pixelDataType.copyPixels(image.getPix());
		}
		catch (InvalidImageException e)
		{
			throw new InvalidArgumentException(e.getMessage(), e);
		}
	}

	@Override
	public ExitStatus doInBackground()
	{
		// The worker runs just below normal priority so that it yields to the user interface
		// thread.
		Thread.currentThread().setPriority(Thread.NORM_PRIORITY - 1);

		try
		{
			if (this.imageDisplayer != null)
				this.imageDisplayer.busyCursors();

			ROI roi = null;

			final int sliceSize = this.nCols * this.nRows;

			if (this.verbose)
				System.out.print(this.getProgName() + ": masking slice");
			try
			{
				// zero all pixels outside ROIs, if any
				if (this.frame != null)
					monitor = new ProgressMonitor(this.frame, "Selecting CSF/brain ...", "", 0, this.nSlices-1);
				try
				{
					for (int sliceN = 0; sliceN < this.nSlices; sliceN++)
					{
						if (this.verbose)
							System.out.print(" " + (sliceN + 1));

						java.util.List<ROI> roisOnSlice = new LinkedList<ROI>();
						// add all the ROIs which have the current slice as a ROI
						for (ROI aROI : this.rois) {
							if (aROI.getSlice() == sliceN && !aROI.isDeleted())
								roisOnSlice.add(aROI);
						} // for each ROI
						// This is the index of the first pixel of the slice in the flat pixel
						// array. For example, a 256 x 256 slice 2 starts at 131072.
						int sliceOffset = sliceSize * sliceN;
						// A slice with no live ROI is wholly zeroed. Zero is the value that marks
						// a pixel as background everywhere after this point.
						if (roisOnSlice.size() == 0) { // there are no ROIs on this slice
							// therefore, mask all pixels
							for (int i = 0; i < sliceSize; i++)
								this.pixelDataType.setValue(this.pixels, i + sliceOffset, 0.0);
						}
						else
							ROI.getStats(roisOnSlice,
									         this.pixels,
									         this.pixelDataType,
									         this.nCols,
									         this.nRows,
									         sliceOffset,
									         this.pixelWidth,
									         this.pixelHeight,
									         CombineMode.XOR,
									         MaskAction.MASK_OUTSIDE,
									         MaskMode.HALF,
									         0.0,
													 (ComplexMode)null);

						try
						{
							// Cancellation is checked once per slice. Stopping here leaves the
							// output images unwritten apart from the save in the finally block.
							checkCancelled("Done " + (sliceN+1) + " slices", sliceN);
						}
						catch (CancelledException ce)
						{
							return ExitStatus.CANCELLED_BY_USER;
						}
					} // for each image slice
				}
				finally
				{
					if (this.verbose)
						System.out.println(".");
				}

				// correct for spatial intensity inhomogeneity
				this.userThreshold = (this.manualThreshold != null);
				// Uniformity correction runs only when the threshold is to be fitted. A
				// user-supplied threshold is applied to the masked, uncorrected intensities.
				if (!this.userThreshold)
				{
					try
					{
						// Each dimension is cast to short, so it must be no more than 32767. The
						// masked pixels are copied into this in-memory image only so that the
						// uniformity correction can work on them.
						try (NIFTIImage image = new NIFTIImage((short) this.nCols, (short) this.nRows, (short) this.nSlices, (short) 1, ANZPixFormat.getInstance(this.pixelDataType))) {
							image.setPixelXSize(this.pixelWidth);
							image.setPixelYSize(this.pixelHeight);
							image.setPixelZSize(this.pixelDepth);
							image.putPix(this.pixels, true);
							if (this.verbose)
								System.out.println(this.getProgName() + ": correcting uniformity.");
							UnicorrWorker unicorrWorker = null;
							try {
								unicorrWorker = new UnicorrWorker(this.getProgName(), // progName
									image, // image
									this.frame, // frame
									this, // monitorWorker
									unicorrOrder, // unicorr order
									(Double) null, // sigma
									(MaskBitSet) null, // mask
									(java.util.List) null, // erodeMasksMm
									unicorrIterations, // unicorr iterations
									this.verbose);  // verbose
							}
							catch (InvalidArgumentException e) {
								errorMessage = e.getMessage();
								return ExitStatus.NON_SPECIFIC_ERROR;
							}
							unicorrWorker.execute();  // start unicorr
							try {
								// This blocks until the correction finishes. A cancelled or
								// interrupted correction cancels this worker too. Any other
								// non-normal status is returned as this worker's own status.
								ExitStatus unicorrReturn = unicorrWorker.get();
								switch (unicorrReturn) {
									case NORMAL:
										break;
									case CANCELLED_BY_USER:
										this.cancel(false);
										return unicorrReturn;
									default:
										errorMessage = "uniformity correction of brain failed";
										return unicorrReturn;
								} // switch
							}
							catch (InterruptedException e) {
								this.cancel(false);
								return ExitStatus.CANCELLED_BY_USER;
							}
							catch (CancellationException e) {
								this.cancel(false);
								return ExitStatus.CANCELLED_BY_USER;
							}
							catch (ExecutionException e) {
								errorMessage = "uniformity correction of brain failed";
								return ExitStatus.NON_SPECIFIC_ERROR;
							}
							try (ReadableImage biasFieldImage = unicorrWorker.getBiasField()) {
								// divide the image by the bias field
								float[] biasFieldPixels = (float[]) biasFieldImage.getPix(true);
								int nPix = this.pixelDataType.getNPixels(this.pixels);
								for (int index = 0; index < nPix; index++) {
									double newValue = this.pixelDataType.getDoubleValue(this.pixels, index) /
										biasFieldPixels[index];
									this.pixelDataType.setValue(this.pixels, index, newValue);
								}
							}
							catch (InvalidImageException e) {
								errorMessage = e.getMessage();
								return ExitStatus.INTERNAL_ERROR;
							}
						} // try with resources
					}
					catch (ANZException e)
					{
						errorMessage = e.getMessage();
						return ExitStatus.IMAGE_WRITE_ERROR;
					}
					catch (InvalidImageException e)
					{
						errorMessage = e.getMessage();
						return ExitStatus.IMAGE_WRITE_ERROR;
					}
				}

				// work out the fit
				Histogram histogram = null;
				try
				{
					histogram = new Histogram(this.pixels, this.pixelDataType);
				}
				catch (InvalidImageException e)
				{
					errorMessage = e.getMessage();
					return ExitStatus.INTERNAL_ERROR;
				}
				// Mean, median and peak are taken with background ignored, so the zeroed pixels do
				// not pull them down.
				boolean ignoreBackground = true;
				if (this.verbose)
					System.out.println(this.getProgName() + ": global mean intensity=" + histogram.getMean(ignoreBackground));

				// get the data for a histogram: bin x-values and count values
				float[] x                   = new float[histogram.getNBins() - 1];
				float[] h                   = new float[histogram.getNBins() - 1];
				NamedVariable x_var         = null;
				Expression eqn              = null;
				
				if (!this.userThreshold)
				{					
					// set up the equation to fit
					ExpressionParser parser = new ExpressionParser();
					List variables          = new LinkedList();
					x_var = new NamedVariable("x", 0.0);
					variables.add(x_var);
					NamedVariable alphaGrey = new NamedVariable("alphaGrey", 0.0);
					NamedVariable sigmaGrey = new NamedVariable("sigmaGrey", 0.0);
					NamedVariable muGrey    = new NamedVariable("muGrey", 0.0);
					variables.add(alphaGrey);
					variables.add(sigmaGrey);
					variables.add(muGrey);

					NamedVariable alphaCSF = new NamedVariable("alphaCSF", 0.0);
					NamedVariable sigmaCSF = new NamedVariable("sigmaCSF", 0.0);
					NamedVariable muCSF    = new NamedVariable("muCSF", 0.0);
					variables.add(alphaCSF);
					variables.add(sigmaCSF);
					variables.add(muCSF);

					NamedVariable alphaWhite = null;
					NamedVariable sigmaWhite = null;
					NamedVariable muWhite = null;
					if (this.separateGreyWhite) { // add extra parameter for white matter
						alphaWhite = new NamedVariable("alphaWhite", 0.0);
						sigmaWhite = new NamedVariable("sigmaWhite", 0.0);
						muWhite    = new NamedVariable("muWhite", 0.0);
						variables.add(alphaWhite);
						variables.add(sigmaWhite);
						variables.add(muWhite);
					}
					parser.setVariables(variables);

					// Each term is alpha * exp(-((x - mu) / sigma)^2). Sigma is therefore the
					// distance at which the curve falls to alpha/e, not a standard deviation.
					String exponentialCSF    = "(alphaCSF   * exp(-pow((x-muCSF  )/sigmaCSF,   2)))";
					String exponentialGrey   = "(alphaGrey  * exp(-pow((x-muGrey )/sigmaGrey,  2)))";
					String exponentialWhite = "(alphaWhite * exp(-pow((x-muWhite)/sigmaWhite, 2)))";
					String equation = exponentialCSF + "+" + exponentialGrey;
					if (this.separateGreyWhite)
						equation += "+" + exponentialWhite;
					try
					{
						eqn = parser.parse(equation);
					}
					catch (ExpressionException e)
					{
						e.printStackTrace();
						errorMessage = e.getMessage();
						return ExitStatus.INTERNAL_ERROR;
					}

					// set up the parameters to fit to
					int nParameters = 6;
					if (this.separateGreyWhite)
						nParameters += 3;
					NamedVariable[] parameters = new NamedVariable[nParameters];
					int nPar = 0;
					parameters[nPar++] = alphaGrey;
					parameters[nPar++] = sigmaGrey;
					parameters[nPar++] = muGrey;
					parameters[nPar++] = alphaCSF;
					parameters[nPar++] = sigmaCSF;
					parameters[nPar++] = muCSF;
					if (this.separateGreyWhite)
					{
						parameters[nPar++] = alphaWhite;
						parameters[nPar++] = sigmaWhite;
						parameters[nPar++] = muWhite;
					}

					double median       = histogram.getMedian(ignoreBackground);
					double peakHeight   = histogram.getPeakHeight(ignoreBackground);
					double peakPosition = histogram.getPeakPosition(ignoreBackground);

					float[] sd = new float[x.length];

					double histoMin = histogram.getHistoMin();
					double binWidth = histogram.getBinWidth();
					for (int i = 0; i < x.length; i++)
					{
						// Each x value is the lower edge of its bin in intensity units. For
						// example, histoMin 0 and binWidth 4 give x[10] = 40. Only nBins - 1 bins
						// are used.
						x[i] = (float)(histoMin + ((float)i * binWidth)); // intensity
						// Bin 0 is forced to zero. It is the lowest bin, where the pixels zeroed
						// by masking fall, and their count would otherwise swamp the CSF and brain
						// peaks in the fit.
						if (i == 0)
							h[i] = 0.0f;
						else
							h[i] = (float)histogram.getCount(i);
						// Every point gets the same weight, so the fit is an unweighted least
						// squares scaled by the peak position. For example, a peak at 600 gives sd
						// 0.6.
						sd[i] = (float)peakPosition / 1000.0f;
					}


					// Starting values come from the histogram. The CSF peak starts at a tenth of
					// the tallest peak's height and at a third of its position, and the grey/brain
					// peak starts on the tallest peak itself. For example, a peak at 600 starts
					// CSF at 200.
					alphaCSF.setValue(peakHeight / 10.0);
					sigmaCSF.setValue(median / 10.0);
					if (initialGuesses != null)
						muCSF.setValue(initialGuesses[0]);
					else
						muCSF.setValue(peakPosition / 3.0);

					alphaGrey.setValue(peakHeight);
					sigmaGrey.setValue(median / 10.0);
					if (initialGuesses != null)
						muGrey.setValue(initialGuesses[1]);
					else
						muGrey.setValue(peakPosition);

					if (this.separateGreyWhite)
					{
						alphaWhite.setValue(peakHeight);
						sigmaWhite.setValue(median / 10.0);
						muWhite.setValue(peakPosition);
						if (initialGuesses != null)
							muWhite.setValue(initialGuesses[2]);
						else
							muGrey.setValue(peakPosition * 2.0 / 3.0);
					}

					// precisions in the fitted data
					float[] precisions = new float[parameters.length];
					for (int i = 0; i < precisions.length; i++) precisions[i] = 1e-9f;

					// Blur the counts to weed out noise. The amount of blurring used
					// is proportional to number of bins.
					float sigma = ((float)histogram.getNBins()) / 256;
					GaussianBlurFilter filter = GaussianBlurFilter.newInstance(new float[]{1.0f, 1.0f},
							                                                             new float[]{sigma, sigma});
					filter.filterInPlaceFloat(h, h.length, 1, 1, (MonitorWorker) null, false);

					// Solve for least squares fit with Marquardt algorithm
					Marquardt fitter = new Marquardt(x,
							                             h,
							                             sd,
							                             precisions,
							                             eqn,
							                             parameters,
							                             x_var,
							                             fitScale);
					try
					{
						fitter.fit(10000, this);
					}
					catch (NotConvergedException e)
					{
						errorMessage = "fitting to histogram failed to converge";
						return ExitStatus.NUMERICAL_ERROR;
					}

					// got the results of the fit
					this.csfIntensity = (float)muCSF.getValue();
					this.greyIntensity = (float)muGrey.getValue(); // call it brain intensity for now
					// we don't know which peak corresponds to greyIntensities and which to whiteIntensity;
					// so tidy up
					if (this.csfIntensity > this.greyIntensity)
					{
						float tmp = this.csfIntensity;
						this.csfIntensity = this.greyIntensity;
						this.greyIntensity = tmp;
					}
					// Three swaps sort three values. The first makes csf <= grey, the second
					// brings the smallest into csf, and the third orders grey and white. Doing
					// them in another order would not give a full sort.
					if (this.separateGreyWhite)
					{
						this.whiteIntensity = (float)muWhite.getValue();
						if (this.csfIntensity > this.whiteIntensity)
						{
							float tmp = this.csfIntensity;
							this.csfIntensity = this.whiteIntensity;
							this.whiteIntensity = tmp;
						}
						if (this.greyIntensity > this.whiteIntensity)
						{
							float tmp = this.greyIntensity;
							this.greyIntensity = this.whiteIntensity;
							this.whiteIntensity = tmp;
						}
					}
					// refine the threshold
					this.manualThreshold = this.csfIntensity + (this.greyIntensity - this.csfIntensity) * this.thresholdFraction;
					if (this.separateGreyWhite)
						this.gmWmThreshold = (this.greyIntensity + this.whiteIntensity) / 2.0f;					
				}
				// Note that threshold is set now
				
				// append the audit log
				this.csfImage.appendAuditInfo("Fit grey / white peaks separately", Boolean.toString(this.separateGreyWhite));			
				if (this.manualThreshold != null)
					this.csfImage.appendAuditInfo("CSF/Brain threshold", this.manualThreshold.toString());
				if (this.thresholdFraction != null)
					this.csfImage.appendAuditInfo("CSF/Brain threshold fraction", this.thresholdFraction.toString());
				this.brainImage.appendAuditInfo("Fit grey / white peaks separately", Boolean.toString(this.separateGreyWhite));							
				if (this.manualThreshold != null)
					this.brainImage.appendAuditInfo("CSF/Brain threshold", this.manualThreshold.toString());
				if (this.thresholdFraction != null)
					this.brainImage.appendAuditInfo("CSF/Brain threshold fraction", this.thresholdFraction.toString());									
				if (this.separateGreyWhite)
				{
					this.whiteMatterImage.appendAuditInfo("Fit grey / white peaks separately", Boolean.toString(this.separateGreyWhite));						
					if (this.manualThreshold != null)
						this.whiteMatterImage.appendAuditInfo("CSF/Brain threshold", this.manualThreshold.toString());
					if (this.thresholdFraction != null)
						this.whiteMatterImage.appendAuditInfo("CSF/Brain threshold fraction", this.thresholdFraction.toString());
				}
				
				// create CSF, Brain and possibly White Matter images
				float csfBrainThreshold = this.manualThreshold;
				float whiteGmThreshold = 0.0f;
				if (this.separateGreyWhite) {
					if (this.gmWmThreshold == null) {
						errorMessage = "grey/white matter separation needs a fitted threshold, not a manual one";
						return ExitStatus.NON_SPECIFIC_ERROR;
					}
					whiteGmThreshold = this.gmWmThreshold;
				}

				int csfCount = 0;
				int brainCount = 0;
				int whiteCount = 0;
				// These slice buffers are reused for every slice, which is why each element is
				// cleared at the top of the loop.
				float[] csfOnly   = new float[this.nCols * this.nRows];
				float[] brainOnly = new float[this.nCols * this.nRows];
				float[] whiteOnly = null;
				if (this.separateGreyWhite)
					whiteOnly = new float[this.nCols * this.nRows];

				int pixelN = 0;
				for (int z = 0; z < this.nSlices; z++)
				{
					for (int i = 0; i < sliceSize; i++)
					{
						csfOnly[i]   = 0.0f;
						brainOnly[i] = 0.0f;
						if (this.separateGreyWhite)
							whiteOnly[i] = 0.0f;
						
						double pixelValue = this.pixelDataType.getDoubleValue(this.pixels, pixelN);
						// Zero pixels are masked or background and are not counted. A pixel
						// exactly at the CSF/brain threshold counts as CSF, and one exactly at the
						// GM/WM threshold counts as grey.
						if (pixelValue != 0.0)
						{
							if (pixelValue <= csfBrainThreshold)
							{
								csfCount++;
								csfOnly[i] = (float)pixelValue;
							}
							else
							{
								if (this.separateGreyWhite)
									// grey/white
								{
									if (pixelValue <= whiteGmThreshold)
									{
										brainCount++;
										brainOnly[i] = (float)pixelValue;
									}
									else
									{
										whiteCount++;
										whiteOnly[i] = (float)pixelValue;
									}
								}
								else
									// mix grey and white
								{
									brainCount++;
									brainOnly[i] = (float)pixelValue;
								}
							}
						}
						// else pixel is zero - leave it that way
						pixelN++;
					}

					{
						// A slice that cannot be written is reported and skipped, and the counts
						// still include its pixels.
						this.csfImage.putSlice(PixelDataType.FLOAT.coerce(csfOnly, this.pixelDataType, true), z);
						this.brainImage.putSlice(PixelDataType.FLOAT.coerce(brainOnly, this.pixelDataType, true), z);
						if (this.separateGreyWhite)
							this.whiteMatterImage.putSlice(PixelDataType.FLOAT.coerce(whiteOnly, this.pixelDataType, true), z);
					}
				} // for each slice

				// create a graph of the histogram
				GraphWindow graphWindow = null;
				if (this.frame != null) {
					if (this.frame.imageDisplayer != null) {
						graphWindow = new GraphWindow(HISTOGRAM_TITLE,
										this.frame,
										this.frame.imageDisplayer.getSliceNumber(),
										false);
					}
					else {
						graphWindow = new GraphWindow(HISTOGRAM_TITLE, this.frame, (Integer)null, false);
					}
				}

				if (graphWindow != null) {
					this.graphPanel = graphWindow.graphPanel;
					graphWindow.setReadout(GridMode.XY, "Intensity=", "Count=", (String)null, (String)null);
				}
				else
					this.graphPanel = new PlotPanel(false);

				float[] fitData = new float[x.length];
				// The y range spans both the counts and the fitted curve, so the fixed range keeps
				// both curves on the graph.
				float yMin = h[0];
				float yMax = h[0];
				for (int i = 0; i < x.length; i++) {
					if (h[i] < yMin)
						yMin = h[i];
					if (h[i] > yMax)
						yMax = h[i];
				}

				// x_var stays null when the threshold was supplied, so no fit curve is drawn in
				// that case.
				if (x_var != null) {
					for (int i = 0; i < x.length; i++) {
						x_var.setValue(x[i]);
						fitData[i] = (float)eqn.evaluate();
						if (fitData[i] < yMin) {
							yMin = fitData[i];
						}
						if (fitData[i] > yMax) {
							yMax = fitData[i];
						}
					}
					LineSeries fitSeries = new LineSeries(x, fitData, LocaleIndependentFormats.SIX_DP_FORMAT, LocaleIndependentFormats.SIX_DP_FORMAT);
					fitSeries.setDrawLines(true);
					fitSeries.setDrawSymbols(false);
					this.graphPanel.replaceSeries(fitSeries, PixelDataType.FLOAT, (ComplexMode)null);

					// set the graph window to be static
					DataBounds be = new DataBounds(x[0], x[x.length - 1], yMin, yMax);
					this.graphPanel.setFixedRange(be);
				}

				LineSeries histogramSeries = new LineSeries(x, h, LocaleIndependentFormats.SIX_DP_FORMAT, LocaleIndependentFormats.SIX_DP_FORMAT);
				histogramSeries.setDrawLines(true);
				histogramSeries.setDrawSymbols(false);
				this.graphPanel.addSeries(histogramSeries);

				// The marker is placed in intensity units, the same units as the x values.
				this.graphPanel.setMarkers(this.manualThreshold); // N.B. this is proportional to x-values not bins
				// Create a dashed Stroke
				BasicStroke stroke = new BasicStroke(UIScaling.getScaledLineThickness(),
								                                          BasicStroke.CAP_SQUARE,
								                                          BasicStroke.JOIN_ROUND,
								                                          1.0f,
								                                          new float[]{UIScaling.UI_SCALE * 10.0f, UIScaling.UI_SCALE * 5.0f},
								                                          0.0f);
				this.graphPanel.setMarkerStroke(stroke);
				this.graphPanel.setXLabel("intensity");
				this.graphPanel.setYLabel("count");
				if (this.frame != null) {
					// graphWindow is always non-null when frame is non-null, because one is built
					// in both branches above.
					graphWindow.setVisible(true);
				}

				// generate the report
				String prefix = "";
				if (this.automated)
					prefix = "(automated) ";

				// The pixel counts are converted to volumes in cubic pixel units, taken as mm3.
				// For example, 1,000,000 voxels of 1 x 1 x 1 mm give 1,000,000 mm3, which is 1000
				// ml after dividing by 1000.
				this.csfVolume = csfCount * this.pixelWidth * this.pixelHeight * this.pixelDepth;
				this.gmVolume = brainCount * this.pixelWidth * this.pixelHeight * this.pixelDepth;			
				this.wmVolume = whiteCount * this.pixelWidth * this.pixelHeight * this.pixelDepth;
				this.brainVolume = this.gmVolume + this.wmVolume;				

				this.reportLines.add("For image: " + (new File(this.imageFileName)).getName());
				if (!this.userThreshold)
				{
					this.reportLines.add("CSF intensity=" + LocaleIndependentFormats.TWO_DP_FORMAT.format(csfIntensity));
					if (this.separateGreyWhite)
					{
						this.reportLines.add("Grey matter intensity=" + LocaleIndependentFormats.TWO_DP_FORMAT.format(greyIntensity));
						this.reportLines.add("White matter intensity=" + LocaleIndependentFormats.TWO_DP_FORMAT.format(whiteIntensity));
					}	
					else
						this.reportLines.add("Brain intensity=" + LocaleIndependentFormats.TWO_DP_FORMAT.format(greyIntensity));
				}	
				this.reportLines.add(prefix + (this.userThreshold ? "User-defined" : "Automatic") +
						" CSF/brain threshold=" + LocaleIndependentFormats.TWO_DP_FORMAT.format(this.manualThreshold));

				if (!this.userThreshold && this.separateGreyWhite)
				{
					this.reportLines.add(prefix + (this.userThreshold ? "User-defined" : "Automatic") +
							" GM/WM threshold=" + LocaleIndependentFormats.TWO_DP_FORMAT.format(this.gmWmThreshold));
				}

				Format volFormat = LocaleIndependentFormats.NO_DP_FORMAT;
				// Totals under 100000 mm3 (100 ml) are printed with four decimals, and larger ones
				// as whole millilitres. writeReport uses the same cut.
				if (this.brainVolume + this.csfVolume < 100000.0f)
					volFormat = LocaleIndependentFormats.FOUR_DP_FORMAT;

				this.reportLines.add(prefix + "CSF volume=" +
						volFormat.format(this.csfVolume / 1000.0f) +
						" ml");
				if (this.separateGreyWhite)
				{
					this.reportLines.add(prefix + "GM volume=" +
							volFormat.format(this.gmVolume / 1000.0f) +
							" ml");
					this.reportLines.add(prefix + "WM volume=" +
							volFormat.format(this.wmVolume / 1000.0f) +
							" ml");
				}	
				this.reportLines.add(prefix + "Brain volume=" +
						volFormat.format(this.brainVolume / 1000.0f) +
						" ml");
				this.reportLines.add(prefix + "Brain+CSF volume=" +
						volFormat.format((this.brainVolume + this.csfVolume) / 1000.0f) +
						" ml");
				// BPF is brain / (brain + CSF). For example, 1200 ml of brain and 300 ml of CSF
				// give 0.8. If no pixel was classified, both volumes are zero and the float ratio
				// is NaN.
				this.reportLines.add(prefix + "BPF=" +
						LocaleIndependentFormats.FOUR_DP_FORMAT.format(this.brainVolume / (this.brainVolume + this.csfVolume)));

				if (this.frame == null) {
					// print the report to standard out
					for (String aReportLine : this.reportLines)
						System.out.println(this.getProgName() + ": " + aReportLine);
					if (this.generateReport) { // generate a simple PDF report
						try {
							// The PDF report is written next to the input image, with the same
							// name and a .pdf extension.
							this.writeReport(new PdfReportGenerator("Brain Finder", new File(ImageName.addExtension(this.imageFileName, ".pdf"))),
								                       this.csfIntensity,
								                       this.greyIntensity,
								                       this.whiteIntensity,
								                       this.manualThreshold,
								                       this.gmWmThreshold, // null if not used
								                       this.userThreshold,
								                       this.thresholdFraction,
								                       this.csfVolume,
								                       this.gmVolume,
												               this.wmVolume, // 0 if not used
								                       true,
								                       this.automated,
								                       this.graphPanel,
								                       this.csfImage);
						}
						catch (IOException | DocumentException ioe) {
							System.err.println(this.getProgName() + ": could not create report: " + ioe.getMessage());
						}
					}
				}
			}
			catch (IOException e)
			{
				errorMessage = e.getMessage();
				return ExitStatus.IO_ERROR;
			}
		}
		catch (OutOfMemoryError e)
		{
			errorMessage = "not enough memory - contact support for information about how to increase the amount of memory available to Jim";
			return ExitStatus.OUT_OF_MEMORY;
		}
		catch (CancelledException e)
		{
			errorMessage = "cancelled";
			return ExitStatus.CANCELLED_BY_USER;
		}
		catch (Throwable t)
		{
			ErrorConsole.report(t);
			errorMessage = t.toString();
			return ExitStatus.INTERNAL_ERROR;
		} 
		finally
		{
			// This finally block runs on every exit, including errors and cancellation. Whatever
			// the images hold is saved when saveImages is set, and write failures are ignored.
			if (this.csfImage != null)
			{
				// flush the CSF image to disk
				try
				{
					if (this.saveImages) { // save the CSF image								
						this.csfImage.write(this.csfImage.getSuggestedFileName());
					}
				}
				catch (InvalidImageException e)
				{ /* this should never happen */ }
				catch (IOException e)
				{ }
			}
			if (this.brainImage != null)
			{
				try
				{
					if (this.saveImages) { // save the brain image								
						this.brainImage.write(this.brainImage.getSuggestedFileName());
					}
				}
				catch (InvalidImageException e)
				{ /* this should never happen */ }
				catch (IOException e)
				{ }
			}
			if (this.whiteMatterImage != null)
			{
				try
				{
					if (this.saveImages) { // save the white matter image								
						this.whiteMatterImage.write(this.whiteMatterImage.getSuggestedFileName());
					}
				}
				catch (InvalidImageException e)
				{ /* this should never happen */ }
				catch (IOException e)
				{ }
			}
			// Drops the working copy of the pixels once the outputs are written.
			this.pixels = null;
		} // finally
		return ExitStatus.NORMAL;
	}
	
	@Override
	public void done()
	{
		// done runs after doInBackground has returned, so reportLines and the fitted values are
		// complete here. The images are closed in the finally block whatever the outcome, after
		// doInBackground has written them.
		try
		{
			if (this.frame != null)
			{
				// The worker is removed from the frame before super.done().
				this.frame.removeActionWorker(this);
				this.frame.showStatus("BPF done");
				if (this.imageDisplayer != null)
					this.frame.enableAfterWork();
			}

			super.done();

			if (!this.isCancelled())
			{
				if (errorMessage != null)
				{
					if (this.frame != null)
					{
						this.frame.showStatus(errorMessage);
						this.frame.showError(errorMessage);
					}
				}
				else if (this.frame != null)
				{
					// write out the report
					try
					{ // N.B. the call to ReportGenerator.getInstance() is run on the Event Dispatch Thread
						// The generator is obtained on the event dispatch thread. A null generator
						// means the user declined to make a report.
						ReportGenerator reportGenerator = ReportGenerator.getInstance(this.frame,
						                                                              this.reportLines,
						                                                              "Brain Finder",
						                                                              this.imageFileName);
						if (reportGenerator == null)
							this.frame.showStatus("report generation cancelled");
						else
						{
							this.frame.showStatus("writing report ...");
							boolean includeImages = this.imageDisplayer == null || this.imageDisplayer.isRecording();
							this.writeReport(reportGenerator,
											               this.csfIntensity,
							                       this.greyIntensity,
							                       this.whiteIntensity,
											               this.manualThreshold,												               
											               this.gmWmThreshold,
											               this.userThreshold,
											               this.thresholdFraction,
																						 this.csfVolume,
																						 this.gmVolume,
											               this.wmVolume,
											               includeImages,
											               this.automated,
											               this.graphPanel,
											               this.csfImage);
							this.frame.showStatus("report created");
						}
					}
					catch (IOException | DocumentException e)
					{
						this.frame.showStatus("could not create report");
						this.frame.showError("could not create report: " + e.getMessage());
					}
				}
			} // if !canceled
		} // try
		finally
		{
			// flush the brain and white matter images to disk			
			if (this.brainImage != null)
			{
				try
				{
					this.brainImage.close();
				}
				catch (InvalidImageException e)
				{ /* this should never happen */ }
				catch (IOException e)
				{
					// nothing we can do with this as it's past now
				}
			}
			if (this.whiteMatterImage != null)
			{
				try
				{
					this.whiteMatterImage.close();
				}
				catch (InvalidImageException e)
				{ /* this should never happen */ }
				catch (IOException e)
				{
					// nothing we can do with this as it's past now
				}
			}
			if (this.csfImage != null)
			{
				// flush the CSF image to disk
				try
				{
					this.csfImage.close();
				}
				catch (InvalidImageException e)
				{ /* this should never happen */ }
				catch (IOException e)
				{
					// nothing we can do with this as it's past now
				}
			}				
		}
	} // public void done()
		
	/**
	 * Write the results of the BPF masking to the report.
	 * 
	 * @param generator        the report generator to write the report with
	 * @param csfIntensity     if not null, the CSF intensity
	 * @param greyIntensity    if not null, the grey matter intensity (or brain intensity if combining grey/white)
	 * @param whiteIntensity   if not null, the white matter intensity
	 * @param threshold        the CSF/brain threshold 
	 * @param gmWmThreshold    if not null, the GM/WM threshold (required if separating grey / white)
	 * @param userThreshold    false if auto threshold was calculated, otherwise user-specified threshold
	 * @param thresholdFraction if non-null, the fraction of the way between the CSF and brain/GM intensities to calculate the threshold 
	 * @param csfVolume        the CSF volume in mm3
	 * @param gmVolume         the brain (or grey matter) volume in mm3
	 * @param wmVolume         the white matter volume in mm3
	 * @param pixelSizeValid   set false if the pixel size is not valid
	 * @param automated        set false if the process was not automated
	 * @param plotPanel        the PlotPanel the masking used
	 * @param image            the image containing the brain / CSF (at least) to report
	 */
	void writeReport(ReportGenerator generator,
	                 Float csfIntensity,
	                 Float greyIntensity,
	                 Float whiteIntensity,
                   Float threshold,
									 Float gmWmThreshold,
				           boolean userThreshold,
				           Float thresholdFraction,									 
									 float csfVolume,
									 float gmVolume,
				           float wmVolume,
									 boolean pixelSizeValid,
				           boolean automated,
									 PlotPanel plotPanel,
				           ReadableImage image) throws IOException {
		Font bold = new Font();
		bold.setStyle(Font.BOLD);
		// A warning is put before the figures when the pixel size is not valid, because every
		// volume depends on the pixel size.
		if (!pixelSizeValid)
			generator.addParagraph(new Chunk("N.B. The following data are invalid because the image does not valid " +
																																							"valid pixel size information!",
																																							bold));
		
		String prefix = "";
		if (automated)
			prefix = "(automated) ";

		// Image details are taken from the CSF image, which was built from the input image.
		generator.addImageInfo(this.csfImage, this.imageFileName);
		generator.addParagraph("Pixel width=" + LocaleIndependentFormats.SIX_DP_FORMAT.format(this.pixelWidth) + " mm");
		generator.addParagraph("Pixel height=" + LocaleIndependentFormats.SIX_DP_FORMAT.format(this.pixelHeight) + " mm");
		generator.addParagraph("Pixel depth=" + LocaleIndependentFormats.SIX_DP_FORMAT.format(this.pixelDepth) + " mm");
		if (!userThreshold) {
			generator.addParagraph("CSF/Brain threshold fraction=" + LocaleIndependentFormats.TWO_DP_FORMAT.format(thresholdFraction));
			generator.addParagraph("CSF intensity=" + LocaleIndependentFormats.TWO_DP_FORMAT.format(csfIntensity));
			if (!this.separateGreyWhite)
				generator.addParagraph("Brain intensity=" + LocaleIndependentFormats.TWO_DP_FORMAT.format(greyIntensity));
			else {
				generator.addParagraph("Grey matter intensity=" + LocaleIndependentFormats.TWO_DP_FORMAT.format(greyIntensity));
				generator.addParagraph("White matter intensity=" + LocaleIndependentFormats.TWO_DP_FORMAT.format(whiteIntensity));
			}
		}			

		generator.addParagraph(prefix + (userThreshold ? "User-defined" : "Automatic") +

				               " CSF/brain threshold=" + LocaleIndependentFormats.TWO_DP_FORMAT.format(threshold));
		
		Format volFormat = LocaleIndependentFormats.NO_DP_FORMAT;
		if (this.brainVolume + csfVolume < 100000.0f)
			volFormat = LocaleIndependentFormats.FOUR_DP_FORMAT;		
		
		generator.addParagraph(prefix + "CSF volume=" +
				                   volFormat.format(csfVolume / 1000.0f) +
				                   " ml");			
		if (this.separateGreyWhite) {
			generator.addParagraph(prefix + "GM volume=" +
														volFormat.format(gmVolume / 1000.0f) +
														" ml");			
			generator.addParagraph(prefix + "WM volume=" +
														volFormat.format(wmVolume / 1000.0f) +
														" ml");
		}		
		// Brain volume here is gm + wm. wm is 0 when grey and white were not separated.
		generator.addParagraph(prefix + "Brain volume=" +
														volFormat.format((gmVolume + wmVolume) / 1000.0f) +
														" ml");			
		generator.addParagraph(prefix + "Brain+CSF volume=" +
														volFormat.format((gmVolume + wmVolume + csfVolume) / 1000.0f) +
														" ml");			
		generator.addParagraph(prefix + "BPF=" +
														LocaleIndependentFormats.FOUR_DP_FORMAT.format((gmVolume + wmVolume) / (gmVolume + wmVolume + csfVolume)));			

		if (generator.getReportType() != ReportGenerator.ReportType.TEXT) {
			generator.addGraph(plotPanel,
                HISTOGRAM_TITLE,
                "fitted data",
                "histogram data");
			// Sets the upper display limit for the CSF image. Integer images use 1.0, and others
			// use threshold / 100, so a threshold of 400 gives 4.0.
			float csfImageMax = 1.0f;
			if (!this.csfImage.getPresentationPixelDataType().isIntegerType())
				csfImageMax = threshold / 100.0f;
			generator.addImage(this.csfImage,
                         ColourMapping.STEP,
												 0.0,
												 csfImageMax,
												 ComplexMode.MAGNITUDE,
                         "CSF Only Image");
			// The brain, grey and white images are displayed from 0 up to the CSF/brain threshold.
			if (!this.separateGreyWhite) {
				generator.addImage(this.brainImage,
												   ColourMapping.STEP,
												   0.0,
												   threshold,
												   ComplexMode.MAGNITUDE,
                           "Brain Only Image");
			} else {
				generator.addImage(this.brainImage,
												   ColourMapping.STEP,
												   0.0,
												   threshold,
												   ComplexMode.MAGNITUDE,
                           "Grey Matter Only Image");
				generator.addImage(this.whiteMatterImage,
												   ColourMapping.STEP,
												   0.0,
												   threshold,												   
												   ComplexMode.MAGNITUDE,
												   "White Matter Only Image");
			}
		}
		generator.generateReport();
	} // writeReport()

	/**
	 * Creates the CSF and Brain images determine correct suggested filenames.
	 * 
	 * @param image          the original image being viewed by the ImageViewer
	 * @param imageFileName  the image filename of the original image
	 * @param saveImages     if true, save the images to the disk
	 */
	private void createOutputImages(ReadableImage image,
				                          String imageFileName,
				                          boolean saveImages)
			throws InvalidArgumentException
	{
		String greyOrBrainImageName = null;
		String csfImageName = null;
		String whiteImageName = null;
		if (saveImages) {
			csfImageName = ImageName.addSuffix(new File(imageFileName), "CSF");
			if (this.separateGreyWhite) {
				greyOrBrainImageName = ImageName.addSuffix(new File(imageFileName), "GM");
				whiteImageName = ImageName.addSuffix(new File(imageFileName), "WM");
			}
			else {
				greyOrBrainImageName = ImageName.addSuffix(new File(imageFileName), "Brain");
			}
		}
		else // create temporary files for csf and grey/brain images
		{
			try
			{
				// createTempFile is used only to obtain a unique path. The empty file is deleted
				// so the image can be written there later.
				File tmpFile = File.createTempFile("JimBrainFinder", "CSF");
				csfImageName = tmpFile.getAbsolutePath();
				tmpFile.delete();
				if (this.separateGreyWhite) {
					File greyTmpFile = File.createTempFile("JimBrainFinder", "GM");
					greyOrBrainImageName = greyTmpFile.getAbsolutePath();
					greyTmpFile.delete();
					File whiteTmpFile = File.createTempFile("JimBrainFinder", "WM");
					whiteImageName = whiteTmpFile.getAbsolutePath();
					whiteTmpFile.delete();
				}
				else {
					File brainTmpFile = File.createTempFile("JimBrainFinder", "Brain");
					greyOrBrainImageName = brainTmpFile.getAbsolutePath();
					brainTmpFile.delete();
				}
			}
			catch (IOException e)
			{
				throw new InvalidArgumentException("couldn't create CSF/brain images: " +
						                                   e.getMessage(),
								                                   e);
			}
		}
		try {
			// All three images are built from the input image so that they share its geometry.
			// Their slices are filled later by doInBackground.
			this.csfImage = ImageUtils.getWritableImage(image);
			this.brainImage = ImageUtils.getWritableImage(image);
			if (this.separateGreyWhite) 
				this.whiteMatterImage = ImageUtils.getWritableImage(image);
		} catch (InvalidImageException ex) {
			throw new InvalidArgumentException("couldn't create CSF/brain images: " +
					ex.getMessage(),
					ex);
		} catch (IOException e) {
			throw new InvalidArgumentException("couldn't create CSF/brain images: " +
					e.getMessage(),
					e);
		}
		this.csfImage.setSuggestedFileName(csfImageName);
		this.brainImage.setSuggestedFileName(greyOrBrainImageName);
		if (this.separateGreyWhite) {
			this.whiteMatterImage.setSuggestedFileName(whiteImageName);
		}
		try {
			this.csfImage.appendAuditInfo("Vendor", "Acme_Imaging");
			this.csfImage.appendAuditInfo("Class that created this image", getClass().getName());
			this.csfImage.appendAuditInfo("Build version", Build.getVersion());
			this.csfImage.appendAuditInfo("Image description", "CSF-only image");
			this.brainImage.appendAuditInfo("Vendor", "Acme_Imaging");
			this.brainImage.appendAuditInfo("Program creating this image", getClass().getName());
			this.brainImage.appendAuditInfo("Build version", Build.getVersion());
			if (this.separateGreyWhite)
				this.brainImage.appendAuditInfo("Image description", "grey matter-only image");
			else
				this.brainImage.appendAuditInfo("Image description", "brain-only image");					
			if (this.separateGreyWhite) {
				this.whiteMatterImage.appendAuditInfo("Vendor", "Acme_Imaging");
				this.whiteMatterImage.appendAuditInfo("Program creating this image", getClass().getName());
				this.whiteMatterImage.appendAuditInfo("Build version", Build.getVersion());
				this.whiteMatterImage.appendAuditInfo("Image description", "white matter-only image");
			}
		}
		catch (IOException e)
		{
			throw new InvalidArgumentException("couldn't create CSF/brain images: " + e.getMessage(), e);
		}
	} // createOutputImages()
	
} // class BPFWorker
