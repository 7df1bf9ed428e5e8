package com.velsavia.apps.perfusion;

import com.velsavia.apps.mask.MaskBitSet;
import com.velsavia.apps.register.RegisterException;
import com.velsavia.dicom.DCMImage;
import com.velsavia.dynamic.AutoCorrelationEstimate;
import com.velsavia.dynamic.DynamicMaskSelectorWorker;
import com.velsavia.dynamic.DynamicRegisterer;
import com.velsavia.dynamic.DynamicResult;
import com.velsavia.dynamic.SliceProcessor;
import com.velsavia.filter.GaussianBlurFilter;
import com.velsavia.image.ComplexMode;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.ParameterNotSetException;
import com.velsavia.image.PixelDataType;
import com.velsavia.image.ReadableImage;
import com.velsavia.image.WritableImage;
import com.velsavia.math.NotFittedException;
import com.velsavia.math.NumericalPreferences;
import com.velsavia.multisliceimage.Analyze.ANZPixFormat;
import com.velsavia.multisliceimage.Analyze.Analyze75Image;
import com.velsavia.multisliceimage.Analyze.NIFTI2Image;
import com.velsavia.multisliceimage.Analyze.NIFTIImage;
import com.velsavia.multisliceimage.ImageName;
import com.velsavia.multisliceimage.InfoStorer;
import com.velsavia.multisliceimage.UNC.UNCImage;
import com.velsavia.multisliceimage.UNC.UNCPixFormat;
import com.velsavia.multisliceimage.roi.CombineMode;
import com.velsavia.multisliceimage.roi.MaskAction;
import com.velsavia.multisliceimage.roi.MaskMode;
import com.velsavia.multisliceimage.roi.ROI;
import com.velsavia.multisliceimage.roi.ROIStats;
import com.velsavia.platform.ErrorConsole;
import com.velsavia.platform.ExitStatus;
import com.velsavia.util.Build;
import com.velsavia.util.CancelledException;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.LocaleIndependentFormats;
import com.velsavia.util.MonitorWorker;
import com.velsavia.util.MultiContrastAnalysisFrame;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.ParseException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CancellationException;

import javax.swing.ProgressMonitor;

import static com.velsavia.platform.Platform.LINE_SEPARATOR;

/**
 * SwingWorker that performs DCE-MRI analysis, writing either parameter map images or a report.
 */
public abstract class AbstractDynamicWorker extends MonitorWorker
{
	ReadableImage[] inputImages; // the dynamic data
	String outputBaseName = null; // the output basename for images
	private static final String NEWLINE = System.lineSeparator();

	String roiFileName = null; // the ROI file defining the tumour region (not supplied with outputs)
	String referenceRoiFileName = null; // the ROI file defining the reference ROI
	String aifOutputFileName = null; // the output AIF file name for output
	boolean separateSliceImages = false; // input images have slices in separate images
	int nSlices; // number of slices in the data
	int nTimePoints; // total number of time points
	int nSteadyStates; // number of steady-states images
	final float timeBetweenImages; // time between dynamic images, in seconds
	float contrastArrivalTime; // contrast arrival time, in seconds (from start of scan)
	Float analysisEndTime; // end of analysis, in seconds (from start of scan)
	int nTruncatedFrames; // number of truncated frames, when analysisEndTime non-null 
	int contrastArrivalImage; // contrast arrival image, indexed from 0.
	final int tissueLagFrames; // how much later tissue data starts compared to AIF
	String aifRoiFileName = null; // ROI file to be used to get the input function (can be null)
	String aifFileName = null; // the file containing the AIF
	String aifReferenceRoiFileName = null; // the name of the ROI file drawn on the reference image used to calculate the concentrations of the corresponding aifRoiFile.
	int nCandidatePixels = -1; // number of candidate pixels for automatic AIF selection
	int nAutoAifPixels = -1; // number of pixels to be used for the automatic AIF calculation from the candidate pixels
	private final boolean showAif; // show the AIF in a frame at the end of the analysis
	private boolean writeAifRoi; // write the pixels used to calculate the AIF to an ROI file
	final float repetitionTime; // T1-weighted repetition time, in s
	final float flipAngle; // T1-weighted flip angle, in rad
	float relaxivity; // [Gd] relaxivity, in mM s^-1
	float tissueRelaxivity; // assumed tissue relaxivity, in mM s^-1
	float haematocrit; // peripheral haematocrit
	float baselineT1; // assumed baseline (i.e. pre-contrast) T1 value of the tissue in seconds.   
	Double intensityThreshold; // intensity threshold to exclude pixels from analysis
	PerfusionAnalysisFrame analysisFrame; // parent frame (may be null, e.g. on command line)
	final float baselineValue; // the baseline value
	final boolean useBrainFinder; // use the brain finder to locate the brain region
	@SuppressWarnings("FieldCanBeLocal")
	private final Float maskThreshold; // ... according to this threshold strength
	MaskBitSet binaryMask; // the user-specified mask to define pixels to be analysed (can be null)
	final File maskFile; // binary mask file
	final float smoothingFwhm; // if > 0f, the FWHM of a smoothing Gaussian filter to be applied
	boolean registerImages = false; // should we register the dynamic images before analysis
	boolean verbose = false; // verbose reporting on stdout
	boolean writeFitImages = false; // write the fitted curve images
	SequenceType contrastType; // the MR T1-weighted pre-contrast data type
	ConversionParams relaxivityModel; // the relaxivity model for IR and SR
	ReadableImage referenceImage; // the corresponding reference image (e.g. PD for SR data)
	final AbstractDynamicContrastModel model; // the dynamic contrast model chosen
	private float pixelXSize; // the x pixel size of the input images
	private float pixelYSize; // the y pixel size of the input images

	/**
	 * Creates a new worker that will process dynamic contrast images.
	 *
	 * @param progName             the name of the program running this worker (used to write messages to stderr or stdout)
	 * @param inputImages          a list of dynamic images, or null
	 * @param analysisFrame        the parent frame (may be null)
	 * @param outputBaseName       the output image base name, or null
	 * @param roiFileName          the tumour ROI file name, or null to write output files for the whole image
	 * @param referenceRoiFileName the name of the ROI file drawn on the reference image used to calculate the concentrations of the corresponding roiFileName, or null
	 * @param aifOutputFileName    the name of the output AIF file, or null not to write one.
	 * @param separateSliceImages  whether different slice locations are in separate files.
	 * @param nTimePoints          the number of time points in the data
	 * @param nSteadyStates        the number of steady-state images
	 * @param timeBetweenImages    the time between each dynamic, in s
	 * @param contrastArrivalTime  the contrast arrival time, in s
	 * @param analysisEndTime      the end-of-analysis time, in s, or null to analyse the whole dataset
	 * @param contrastType         the SequenceType of the data
	 * @param conversionParams     the relaxivities and models for conversion of signal to [C]
	 * @param referenceImage       the reference image (e.g. proton density) to calibrate CA concentrations, or null
	 * @param repetitionTime       the repetition time, in ms
	 * @param flipAngle            the flip angle, in degrees
	 * @param relaxivity           the [Gd] relaxivity, in mM<sup>-1</sup>s<sup>-1</sup>
	 * @param tissueRelaxivity     the assumed tissue relaxivity, in mM<sup>-1</sup>s<sup>-1</sup>
	 * @param haematocrit          the peripheral haematocrit
	 * @param baselineT1           the assumed baseline (i.e. pre-contrast) T1 value of the tissue in seconds
	 * @param intensityThreshold   the intensity threshold to exclude particular pixels from the analysis, or null
	 * @param model                the dynamic contrast model chosen
	 * @param tissueLagFrames      how much later tissue data starts compared to AIF
	 * @param aifRoiFileName       the ROI file to be used to get the input function (or null)
	 * @param aifReferenceRoiFileName the ROI file to be used on any reference image to get the correct AIF
	 * @param aifFileName          the name of the AIF file to be used, or null
	 * @param nCandidatePixels     the number of candidate pixels in which to search for an AIF
	 * @param nAutoAifPixels       the number of pixels to be used to calculate the AIF
	 * @param writeAifRoi          write the pixels used to calculate the AIF to an ROI file.
	 * @param showAif              show the AIF in a frame at the end of the analysis
	 * @param baselineValue        the baseline value
	 * @param useBrainFinder       use the brain finder to locate the brain region
	 * @param maskThreshold        if useBrainFinder is true, ...according to this threshold strength
	 * @param binaryMask           the user-defined binary mask, or null to have the mask selected automatically.
	 * @param maskFile             the file containing the mask image, if the mask is to be read from a file
	 * @param smoothingFwhm        the FWHM of the Gaussian filter to be used to smooth the images, or <= 0f
	 * @param registerImages       true if the images are to be registered before analysis
	 * @param verbose              flag to print verbose messages to stdout
	 * @param writeFitImages       flag to write the fitted concentration curve images.
	 * @throws InvalidArgumentException if the arguments are invalid.
	 */
	AbstractDynamicWorker(final String progName,
						  final ReadableImage[] inputImages,
						  final PerfusionAnalysisFrame analysisFrame,
						  final String outputBaseName,
						  final String roiFileName,
						  final String referenceRoiFileName,
						  final String aifOutputFileName,
						  final boolean separateSliceImages,
						  final int nTimePoints,
						  final int nSteadyStates,
						  final float timeBetweenImages,
						  final float contrastArrivalTime,
						  final Float analysisEndTime,
						  final SequenceType contrastType,
						  final ConversionParams conversionParams,
						  final ReadableImage referenceImage,
						  final float repetitionTime,
						  final float flipAngle,
						  final float relaxivity,
						  final float tissueRelaxivity,
						  final float haematocrit,
						  final float baselineT1,
						  final Double intensityThreshold,
						  final AbstractDynamicContrastModel model,
						  final int tissueLagFrames,
						  final String aifRoiFileName,
						  final String aifReferenceRoiFileName,
						  final String aifFileName,
						  final int nCandidatePixels,
						  final int nAutoAifPixels,
						  final boolean writeAifRoi,
						  final boolean showAif,
						  final float baselineValue,
						  final boolean useBrainFinder,
						  final Float maskThreshold,
						  final MaskBitSet binaryMask,
						  final File maskFile,
						  final boolean registerImages,
						  final float smoothingFwhm,
						  final boolean verbose,
						  final boolean writeFitImages)
			throws InvalidArgumentException
	{
		super(analysisFrame, progName);

		// Registration cannot be combined with an AIF ROI file or a tumour ROI file.
		if (registerImages && aifRoiFileName != null)
			throw new InvalidArgumentException("definition of AIF from ROIs is not possible in conjunction with image registration");

		if (registerImages && roiFileName != null)
			throw new InvalidArgumentException("ROI analysis is not possible in conjunction with image registration");

		this.inputImages = inputImages;
		this.referenceImage = referenceImage;
		this.analysisFrame = analysisFrame;
		this.separateSliceImages = separateSliceImages;

		this.nTimePoints = nTimePoints;
		this.nSteadyStates = nSteadyStates;
		this.contrastArrivalTime = contrastArrivalTime;
		this.analysisEndTime = analysisEndTime;
		this.timeBetweenImages = timeBetweenImages;

		this.contrastType = contrastType;
		this.relaxivityModel = conversionParams;
		// Stored in seconds: 5 ms becomes 0.005 s.
		this.repetitionTime = repetitionTime / 1000.0f; // convert from ms to s
		// Stored in radians: 30 degrees becomes 0.5236 rad.
		this.flipAngle = (float) (flipAngle * Math.PI / 180.0); // convert from degrees to radians
		this.relaxivity = relaxivity;
		this.tissueRelaxivity = tissueRelaxivity;
		this.haematocrit = haematocrit;
		this.baselineT1 = baselineT1;
		this.intensityThreshold = intensityThreshold;
		this.model = model;
		this.tissueLagFrames = tissueLagFrames;
		this.aifRoiFileName = aifRoiFileName;
		this.aifReferenceRoiFileName = aifReferenceRoiFileName;
		// IR, SR and FLASH data need a reference-image ROI alongside an AIF ROI file.
		if (aifRoiFileName != null &&
				aifReferenceRoiFileName == null &&
				(contrastType == SequenceType.IR || contrastType == SequenceType.SR || contrastType == SequenceType.FLASH))
			throw new InvalidArgumentException("ROI file for AIF on reference image must be supplied");
		this.aifFileName = aifFileName;
		// CT data needs an AIF from an ROI or a file, because automatic selection is rejected.
		if (contrastType == SequenceType.CT &&
				aifRoiFileName == null &&
				aifFileName == null)
			throw new InvalidArgumentException("Auto-AIF may not be used with CT data");
		this.nCandidatePixels = nCandidatePixels;
		this.nAutoAifPixels = nAutoAifPixels;
		this.writeAifRoi = writeAifRoi;
		this.showAif = showAif;
		this.smoothingFwhm = smoothingFwhm;

		this.baselineValue = baselineValue;
		if (contrastType == SequenceType.CT && useBrainFinder)
			throw new InvalidArgumentException("brain finder may not be used with CT data");
		this.useBrainFinder = useBrainFinder;
		this.maskThreshold = maskThreshold;
		this.binaryMask = binaryMask;
		this.maskFile = maskFile;
		this.registerImages = registerImages;
		this.verbose = verbose;
		this.writeFitImages = writeFitImages;

		this.analysisFrame = analysisFrame;

		// check that the number of temporal images and the number of steady-state images are compatible
		if (nSteadyStates < 0 ||
				nSteadyStates > nTimePoints - 1) // need at least 1 image for analysis
			throw new InvalidArgumentException("number of steady state images (" + nSteadyStates + ") is not compatible with " + nTimePoints + " time points");

		// Index of the first frame at or after contrast arrival, rounded down. Example: 20.5 s / 4
		// s = 5.125 gives frame 5. It must be at least 1 and strictly greater than nSteadyStates,
		// so that at least one steady-state pre-contrast frame exists for the baseline.
		this.contrastArrivalImage = (int) Math.floor(contrastArrivalTime / timeBetweenImages);
		if (this.contrastArrivalImage < 1)
			throw new InvalidArgumentException("illegal contrast arrival time: must have at least 1 image before contrast appears");
		if (this.contrastArrivalImage < nSteadyStates)
			throw new InvalidArgumentException("the first image after contrast arrival is number " +
					(this.contrastArrivalImage + 1) +
					"; this occurs before a steady state has been reached");
		else if (this.contrastArrivalImage == nSteadyStates)
			throw new InvalidArgumentException("there must be at least one image after a steady state has been reached" +
					NEWLINE +
					"but before contrast arrival, to allow pre-contrast intensity to be computed");
		// Frames dropped from the end of the data. Example: 60 time points at 4 s with an end time
		// of 200 s gives round(50) = 50 and 60 - 1 - 50 = 9 truncated frames, so frame 50 is the
		// last one analysed. An end time beyond the data gives a negative count, which is clamped
		// to 0 below.
		if (analysisEndTime != null)
			this.nTruncatedFrames = nTimePoints - 1 - Math.round(analysisEndTime / timeBetweenImages);
		else
			this.nTruncatedFrames = 0;

		if (this.nTruncatedFrames < 0)
			this.nTruncatedFrames = 0;
		// At least 3 frames are needed from contrast arrival up to the last analysed frame.
		// Example: 60 points, 9 truncated, arrival at 5 leaves 46. A count of 0 or less gets its
		// own message.
		if (((nTimePoints - this.nTruncatedFrames) - this.contrastArrivalImage) < 3)
			if (((nTimePoints - this.nTruncatedFrames) - this.contrastArrivalImage) <= 0)
				throw new InvalidArgumentException("not enough images between contrast arrival and end of data");
			else
				throw new InvalidArgumentException("perfusion cannot be calculated from only " + ((nTimePoints - this.nTruncatedFrames) - this.contrastArrivalImage) + " post-contrast images");

		// Both pixel counts must be at least 1 only when the AIF is found automatically.
		if (aifRoiFileName == null && aifFileName == null)
		{ // looking for an automatic AIF
			if (nCandidatePixels < 1)
				throw new InvalidArgumentException("number of candidate pixels for automatic AIF selection must be positive");
			if (nAutoAifPixels < 1)
				throw new InvalidArgumentException("number of pixels for automatic AIF selection must be positive");
		}

		// Output images and a tumour ROI are mutually exclusive; which one is given selects image
		// mode or report mode.
		if ((outputBaseName != null) && (roiFileName != null))
			throw new InvalidArgumentException("you may not supply both the output image basename and a tumour ROI file");

		this.outputBaseName = outputBaseName;
		this.roiFileName = roiFileName;
		this.referenceRoiFileName = referenceRoiFileName;
		// IR, SR and FLASH data need a reference-image ROI alongside a tumour ROI file.
		if ((roiFileName != null) &&
				(referenceRoiFileName == null) &&
				(contrastType == SequenceType.IR || contrastType == SequenceType.SR || contrastType == SequenceType.FLASH))
			throw new InvalidArgumentException("ROI file for region to be analysed on reference image must be supplied");

		this.aifOutputFileName = aifOutputFileName;
	} // constructor.

	/**
	 * Main processing method for the worker.
	 */
	@Override
	public ExitStatus doInBackground()
	{
		// Below Thread.NORM_PRIORITY (5), so the interface stays responsive during analysis.
		Thread.currentThread().setPriority(4);

		try
		{
			// Without images supplied at construction, they are read from the parent frame.
			if (this.inputImages == null && this.analysisFrame != null)
			{
				this.analysisFrame.showStatus("reading input images ...");
				try
				{
					this.inputImages = this.analysisFrame.getInputImages(true);
				}
				catch (InvalidArgumentException e)
				{
					this.errorMessage = "could not open input images: " + e.getMessage();

					return ExitStatus.IMAGE_OPEN_ERROR;
				}
			}

			// get the pixel sizes
			pixelXSize = 1.0f;
			// Pixel sizes default to 1 when the image does not record them.
			try
			{
				pixelXSize = this.inputImages[0].getPixelXSize();
			}
			catch (ParameterNotSetException e)
			{
			}
			pixelYSize = 1.0f;
			try
			{
				pixelYSize = this.inputImages[0].getPixelYSize();
			}
			catch (ParameterNotSetException e)
			{
			}

			// A single image holds every slice at every time point, so slices = total / time
			// points. Example: 600 / 60 = 10. Integer division drops any remainder.
			if (this.inputImages.length == 1)
				this.nSlices = this.inputImages[0].getTotalNSlices() / this.nTimePoints;
			else if (this.separateSliceImages)
				this.nSlices = this.inputImages.length; // different slice locations in separate images
			else
				this.nSlices = this.inputImages[0].getTotalNSlices(); // different time points in separate images

			// Zero when a single image has fewer slices than time points.
			if (this.nSlices <= 0)
			{
				this.errorMessage = "invalid number of time points";

				return ExitStatus.INVALID_ARGUMENT;
			}

			// check that the reference image, if supplied, is the correct size
			if (this.referenceImage != null)
			{
				if (this.referenceImage.getNSlices() != this.nSlices)
				{
					this.errorMessage = "reference image does not have the required " + this.nSlices + (this.nSlices == 1 ? " slice" : " slices");

					return ExitStatus.INVALID_IMAGE_ERROR;
				}

				// check that the reference image has the same pixel size as the images to be analysed:
				if (this.referenceImage.getNCols() != this.inputImages[0].getNCols())
				{
					this.errorMessage = "number of columns in reference image does not match that of the image to be analysed";

					return ExitStatus.INVALID_IMAGE_ERROR;
				}

				if (this.referenceImage.getNRows() != this.inputImages[0].getNRows())
				{
					this.errorMessage = "number of rows in reference image does not match that of the image to be analysed";

					return ExitStatus.INVALID_IMAGE_ERROR;
				}
			}

			if (this.inputImages == null || this.inputImages.length < 1)
			{
				this.errorMessage = "could not open input images";

				return ExitStatus.INVALID_ARGUMENT;
			}

			// warn user about the pixels for the AIF image not being saved if input images have multiple slice locations:
			if (this.inputImages != null &&
					this.inputImages.length >= 1 &&
					this.writeAifRoi &&
					this.inputImages.length > 1 &&
					this.separateSliceImages)
			{
				final String warning = "pixels found by Auto AIF cannot be written to an ROI file when the different slice locations are in separate input images";

				if (this.analysisFrame != null)
					this.analysisFrame.showWarning(warning);
				else
					System.err.println(this.getProgName() + ": WARNING: " + warning + ".");
				this.writeAifRoi = false;
			}

			// create the output images
			WritableImage[] images = null;
			// Output images exist only when a base name is given; otherwise a report is produced
			// from the tumour ROI.
			if (this.outputBaseName != null)
			{
				this.model.getVarUnits();
				try
				{
					images = this.createOutputImages(this.inputImages,
							this.outputBaseName,
							this.nSlices);
					StringBuilder inputImageList = null;
					if (inputImages[0].getSuggestedFileName() == null)
						inputImageList = new StringBuilder("<unknown>");
					else
						inputImageList = new StringBuilder(this.inputImages[0].getSuggestedFileName());

					for (int i = 1; i < this.inputImages.length; i++)
					{
						if (this.inputImages[i].getSuggestedFileName() == null)
							inputImageList.append(",<unknown>");
						else
							inputImageList.append("," + this.inputImages[i].getSuggestedFileName());
					}

					// get various parameters from the input image:
					Float xPixelSpacing = null;
					Float yPixelSpacing = null;
					Float zPixelSpacing = null;
					Float timeBetweenFrames = null;
					try
					{
						xPixelSpacing = inputImages[0].getPixelXSize();
					}
					catch (ParameterNotSetException e)
					{
					}
					try
					{
						yPixelSpacing = inputImages[0].getPixelYSize();
					}
					catch (ParameterNotSetException e)
					{
					}
					try
					{
						zPixelSpacing = inputImages[0].getPixelZSize();
					}
					catch (ParameterNotSetException e)
					{
					}
					try
					{
						timeBetweenFrames = inputImages[0].getTimeBetweenFrames();
						// A negative frame interval from the image is recorded as 0.
						if (timeBetweenFrames != null && timeBetweenFrames < 0.0f)
							timeBetweenFrames = 0.0f;
					}
					catch (ParameterNotSetException e)
					{
					}

					// copy the input images parameters to output images:
					for (int i = 0; i < images.length; i++)
					{
						images[i].setPixelSpacing(new Float[]{xPixelSpacing, yPixelSpacing, zPixelSpacing, timeBetweenFrames});
						images[i].setImageOrientationPositionPatient(inputImages[0].getImageOrientationPatient(),
								inputImages[0].getImagePositionPatient(),
								true);

						// write the particular settings in the audit trail:
						images[i].appendAuditInfo("Vendor", "Velsavia_Systems_Limited");
						images[i].appendAuditInfo("Class that created this image",
								"com.velsavia.apps.perfusion.AbstractDynamicWorker");
						images[i].appendAuditInfo("Build version", Build.getVersion());
						images[i].appendAuditInfo("Input images", inputImageList.toString());
						images[i].appendAuditInfo("Number of Time Points", Integer.toString(AbstractDynamicWorker.this.nTimePoints));
						images[i].appendAuditInfo("Time Between Images", Float.toString(AbstractDynamicWorker.this.timeBetweenImages) + "s");
						images[i].appendAuditInfo("Number of Steady States", Integer.toString(this.nSteadyStates));
						images[i].appendAuditInfo("Time of Contrast Arrival", Float.toString(contrastArrivalTime) + "s");
						if (analysisEndTime != null)
							images[i].appendAuditInfo("Time of Analysis End", Float.toString(analysisEndTime) + "s");
						if (this.contrastType != SequenceType.CT)
						{
							images[i].appendAuditInfo("Arterial Relaxivity", Float.toString(this.relaxivity));
							images[i].appendAuditInfo("Tissue Relaxivity", Float.toString(this.tissueRelaxivity));
						}
						else
						{ // writing out the slope of the SI vs time curve instead
							images[i].appendAuditInfo("Slope of SI vs Conc", Float.toString(this.relaxivity));
						}
						images[i].appendAuditInfo("Arterial Haematocrit", Float.toString(this.haematocrit));
						images[i].appendAuditInfo("Intensity Threshold", intensityThreshold == null ? "none" : intensityThreshold.toString());
						images[i].appendAuditInfo("Tissue Lag Frames", Integer.toString(this.tissueLagFrames));
						if (aifRoiFileName != null)
						{
							images[i].appendAuditInfo("AIF ROI Filename", aifRoiFileName);
						}
						// Only one of the AIF reference ROI, the AIF file, or the auto-AIF pixel
						// counts is recorded in the audit trail.
						if (aifReferenceRoiFileName != null)
						{
							images[i].appendAuditInfo("AIF reference ROI Filename", aifReferenceRoiFileName);
						}
						else if (aifFileName != null)
						{
							images[i].appendAuditInfo("AIF Filename", aifFileName);
						}
						else
						{
							images[i].appendAuditInfo("Number of Candidate Pixels For Auto AIF", Integer.toString(this.nCandidatePixels));
							images[i].appendAuditInfo("Number of Pixels For Auto AIF", Integer.toString(this.nAutoAifPixels));
						}
						images[i].appendAuditInfo("Registration", this.registerImages ? "on" : "off");
						DynamicMaskSelectorWorker.appendMaskAuditInfo(images[i],
								this.useBrainFinder,
								this.maskThreshold,
								this.intensityThreshold,
								this.binaryMask,
								this.maskFile);
						images[i].appendAuditInfo("Smoothing Filter", this.smoothingFwhm > 0.0f ? "on" : "off");
						if (this.smoothingFwhm > 0.0f)
							images[i].appendAuditInfo("Smoothing Filter FWHM", this.smoothingFwhm + " mm");
						images[i].appendAuditInfo("Dynamic_Model", this.model.toString());
					}

					this.setOutputImages(images);
				}
				catch (InvalidArgumentException e)
				{
					this.errorMessage = "could not create output image: " + e.getMessage();

					return ExitStatus.IMAGE_CREATE_ERROR;
				}
			}

			this.printAnalysisInfo(); // prints information if verbose to stdout

			// A mask is computed only when none was supplied. It must exist before registration
			// and AIF finding, which both use it.
			if (this.binaryMask == null)
			{
				// get the mask to be used for analysis/registration:
				try
				{
					final DynamicMaskSelectorWorker worker =
							new DynamicMaskSelectorWorker(this.analysisFrame,
									this.getProgName(),
									this.inputImages,
									this.useBrainFinder,
									this.maskThreshold,
									this.maskFile,
									this.intensityThreshold,
									this.nTimePoints,
									this.nSlices,
									this.separateSliceImages,
									this.nSteadyStates,
									this.nTruncatedFrames,
									this,
									this.verbose);
					worker.execute();
					// Blocks this background thread until the mask worker finishes.
					ExitStatus workerStatus = worker.get();
					switch (workerStatus)
					{
						case NORMAL:
							this.binaryMask = worker.getBinaryMask();
							break; // just continue
						case CANCELLED_BY_USER:
							// Mark this worker cancelled without interrupting it, so that done()
							// suppresses the error dialog.
							this.cancel(false);
							return ExitStatus.CANCELLED_BY_USER;
						default:
							this.errorMessage = "masking failed: " + worker.errorMessage;
							return workerStatus;
					}
				}
				catch (InvalidArgumentException e)
				{
					this.errorMessage = "analysis failed: " + e.getMessage();

					return ExitStatus.INTERNAL_ERROR;
				}
				catch (CancellationException e)
				{ // cancelled
					this.errorMessage = "cancelled";

					return ExitStatus.CANCELLED_BY_USER;
				}
			}

			// register the images if required:
			if (this.registerImages)
			{
				try
				{
					final DynamicRegisterer registerer =
							new DynamicRegisterer(this,
									inputImages,
									referenceImage,
									this.binaryMask,
									this.nTimePoints,
									this.nSlices,
									this.separateSliceImages,
									this.nSteadyStates,
									this.nTruncatedFrames,
									this.verbose);
					registerer.register();
					this.inputImages = registerer.getRegisteredImages();
					this.referenceImage = registerer.getRegisteredReferenceImage();
				}
				catch (RegisterException e)
				{
					this.errorMessage = e.getMessage();

					return ExitStatus.NON_SPECIFIC_ERROR;
				}
				catch (CancelledException e)
				{
					return ExitStatus.CANCELLED_BY_USER;
				}
			}

			if (this.analysisFrame != null)
				this.analysisFrame.showStatus("finding AIF ...");

			ArterialInputFunction aif = null;
			try
			{
				aif = this.getAif(this.binaryMask);
			}
			catch (CancelledException e)
			{
				this.cancel(false);
				return ExitStatus.CANCELLED_BY_USER;
			}
			catch (InvalidArgumentException e)
			{
				this.errorMessage = e.getMessage();

				return ExitStatus.NON_SPECIFIC_ERROR;
			}
			catch (InvalidImageException e)
			{
				this.errorMessage = "while getting AIF: " + e.getMessage();

				return ExitStatus.NON_SPECIFIC_ERROR;
			}
			catch (IOException e)
			{
				this.errorMessage = e.getMessage();
				return ExitStatus.IO_ERROR;
			}

			if (this.analysisFrame != null && this.showAif)
				aif.showPlot(this.analysisFrame,
						this.timeBetweenImages,
						this.contrastArrivalImage);

			try
			{
				File outputAifFile = null;
				// An AIF file next to the output images (base name with its extension replaced by
				// ".aif") takes precedence over aifOutputFileName.
				if (this.outputBaseName != null)
					outputAifFile = new File(ImageName.removeExtension(this.outputBaseName) + ".aif");
				else if (this.aifOutputFileName != null)
					outputAifFile = new File(this.aifOutputFileName);

				if (outputAifFile != null)
				{
					// Resolving the canonical path raises an IOException for an unusable path
					// before anything is written.
					outputAifFile.getCanonicalPath(); // check valid
					aif.writeToFile(this.timeBetweenImages, outputAifFile);
				}
			}
			catch (FileNotFoundException e)
			{
				this.errorMessage = e.getMessage();
				return ExitStatus.IO_ERROR;
			}
			catch (IOException e)
			{
				this.errorMessage = "could not create AIF file: " + e.getMessage();
				return ExitStatus.IO_ERROR;
			}

			if (this.analysisFrame != null)
				this.analysisFrame.showStatus("calculating ...");

			// Captured after registration, so the finally block closes whichever images were
			// analysed.
			int nInputImages = this.inputImages.length;
			int nOutputImages = 0;
			if (images != null)
				nOutputImages = images.length;
			boolean outputWriteFailed = false;
			// Number of pre-contrast frames counted from the first frame after the steady states,
			// shifted by the tissue lag so tissue curves start later than the AIF. Example:
			// contrastArrivalImage 5, nSteadyStates 2, tissueLagFrames 1 gives 4 baseline frames.
			int baselineData = this.contrastArrivalImage - this.nSteadyStates + this.tissueLagFrames;
			// do the dynamic contrast calculations:
			this.model.setInputFunction(aif, this.timeBetweenImages);
			// Frames left for conversion after the steady states, the baseline frames and the
			// truncated tail. rawData therefore holds baselineData + maxData = nTimePoints -
			// nSteadyStates - nTruncatedFrames entries. It is reused for every pixel and filled
			// from index 0 with the first frame after the steady states.
			int maxData = this.nTimePoints - this.nSteadyStates - baselineData - this.nTruncatedFrames;
			final float[] rawData = new float[baselineData + maxData];

			try
			{
				if (nOutputImages > 0)
				{ // output an image
					// find out how large the image is:
					int nRows = images[0].getNRows();
					int nCols = images[0].getNCols();
					int nPix = nRows * nCols;

					// One pixel array per analysed frame for the current slice, replaced on each
					// slice.
					float[][] imageTCS = new float[this.nTimePoints - this.nSteadyStates - this.nTruncatedFrames][];
					// One row per output image (model variables, then RMSE), reused for every
					// slice.
					float[][] results = new float[nOutputImages][nPix]; // array of results for one slice
					float referenceValue = 0.0f;
					if (this.verbose)
						System.out.print(this.getProgName() + ": analysis done   " + LocaleIndependentFormats.ONE_DP_PERCENTAGE_FORMAT.format(0L));
					// The progress range is 0..999.
					if (this.analysisFrame != null)
						this.monitor = new ProgressMonitor(this.analysisFrame,
								this.getProgName() + " Analysis",
								"Calculating ...",
								0,
								999);

					// create the filter, if there is one
					GaussianBlurFilter filter = null;
					if (this.smoothingFwhm > 0.0f)
						filter = GaussianBlurFilter.newInstance(this.inputImages[0], new float[]{this.smoothingFwhm, this.smoothingFwhm});

					float[] referencePix = null;
					// One concentration curve per pixel, rebuilt for each slice.
					float[][] concentrationTCS = new float[nPix][this.nTimePoints - this.nSteadyStates - this.nTruncatedFrames];
					PixelDataType referenceType = null;
					if (referenceImage != null)
						referenceType = this.referenceImage.getPresentationPixelDataType();
					for (int slice = 0; slice < this.nSlices; slice++)
					{
						// read the slice data from all the images
						for (int timePoint = this.nSteadyStates; timePoint < this.nTimePoints - this.nTruncatedFrames; timePoint++)
						{
							this.checkCancelled(); // check we haven't been cancelled ...
							try
							{
								imageTCS[timePoint - this.nSteadyStates] =
										(float[]) MultiContrastAnalysisFrame.getSlicePix(slice,
												timePoint,
												this.inputImages,
												this.separateSliceImages,
												this.nSlices,
												this.binaryMask,
												"time point",
												true);
							}
							catch (InvalidImageException e)
							{
								this.errorMessage = "analysis failed (invalid image): " + e.getMessage();
								return ExitStatus.INVALID_IMAGE_ERROR;
							}
							catch (InvalidArgumentException e)
							{
								this.errorMessage = "analysis failed: " + e.getMessage();
								return ExitStatus.INVALID_IMAGE_ERROR;
							}

							// apply the filter, if there is one
							if (filter != null)
								filter.filterInPlace(imageTCS[timePoint - this.nSteadyStates], PixelDataType.FLOAT, nCols, nRows, 1);
						}

						// get the reference pixels if necessary
						if (this.referenceImage != null)
						{
							try
							{
								// The reference slice is smoothed the same way, so it matches the
								// smoothed dynamic data pixel for pixel.
								referencePix = referenceType.getPixelsAsFloat(this.referenceImage.getSlice(slice));
							}
							catch (InvalidImageException e)
							{
								this.errorMessage = "analysis failed (invalid image): " + e.getMessage();
								return ExitStatus.IMAGE_CREATE_ERROR;
							}

							// apply the filter, if there is one
							if (filter != null)
								filter.filterInPlace(referencePix, PixelDataType.FLOAT, nCols, nRows, 1);
						}

						for (int pixel = 0; pixel < nPix; pixel++)
						{
							this.checkCancelled(); // check we haven't been cancelled ...

							// get the corresponding concentration/time points:
							boolean nullish = true;
							for (int timePoint = this.nSteadyStates; timePoint < this.nTimePoints - this.nTruncatedFrames; timePoint++)
							{
								if (imageTCS[timePoint - this.nSteadyStates][pixel] != 0.0f)
									nullish = false;

								rawData[timePoint - this.nSteadyStates] = imageTCS[timePoint - this.nSteadyStates][pixel];
							}

							// Clear the curve left by the previous slice. The SliceProcessor
							// receives null for pixels with no curve.
							concentrationTCS[pixel] = null; // reset
							if (nullish == false)
							{
								// referenceValue carries the reference-image intensity for this
								// pixel. It stays 0 when there is no reference image.
								if (referencePix != null)
									referenceValue = referencePix[pixel];

								try
								{
									// translate into concentrations:
									concentrationTCS[pixel] = this.getConcentrationCurve(rawData, baselineData, maxData, referenceValue);
								}
								catch (InvalidArgumentException e)
								{
									// leave the curve unset for this pixel
								}
							}

						}

						// now fit the model to every voxel's data:
						SliceProcessor slicer = new SliceProcessor(this.model,
								concentrationTCS,
								nCols,
								slice,
								this.nSlices,
								this.verbose,
								this,
								(AutoCorrelationEstimate) null);
						DynamicResult[] sliceResults = slicer.process();

						// put the slice results into the all-slice array of results:
						for (int pixel = 0; pixel < nPix; pixel++)
						{
							// Result layout: fitted variables go in rows 0..n-1 and the RMS error
							// goes in row n = fittedValues.length. This matches the image order
							// from createOutputImages: one image per variable name, then "RMSE".
							// The number of fitted values must therefore equal the model's
							// variable-name count.
							DynamicResult result = sliceResults[pixel];
							if (result != null)
							{
								float[] fittedValues = result.getFittedVarValues();
								for (int fittedValue = 0; fittedValue < fittedValues.length; fittedValue++)
									results[fittedValue][pixel] = fittedValues[fittedValue];
								// store the RMS error
								results[fittedValues.length][pixel] = result.getRMSError();
							}
							else if (NumericalPreferences.isNanOnFitFailure())
							{
								for (int fittedValue = 0; fittedValue < results.length; fittedValue++)
									results[fittedValue][pixel] = Float.NaN;
							}
							else
							{
								for (int fittedValue = 0; fittedValue < results.length; fittedValue++)
									results[fittedValue][pixel] = 0.0f;
							}
						}

						{
							// now write the slice into its output image:
							for (int varValue = 0; varValue < nOutputImages; varValue++)
							{
								images[varValue].putSlice(results[varValue], slice);
							}
						}

					} // for slice

					// all done
					if (this.verbose)
						System.out.println("");
				} // if nOutputImages > 0
				else
				{ // just output a report
					// Report mode, used when there are no output images. The tumour ROI curve is
					// built with tissueRelaxivity and baselineT1 in the relaxivity and haematocrit
					// argument positions. postContrastStart = nSteadyStates + baselineData equals
					// contrastArrivalImage + tissueLagFrames, so the tissue lag is applied here as
					// well.
					try
					{
						// get the contrast concentration time courses
						final float[] concentrationTCS = this.getAifFromRoiFile(this.roiFileName,
								this.inputImages,
								this.pixelXSize,
								this.pixelYSize,
								this.separateSliceImages,
								this.nSlices,
								this.nTimePoints,
								this.nSteadyStates,
								this.nTruncatedFrames,
								this.nSteadyStates + baselineData,
								this.contrastType,
								this.relaxivityModel,
								this.repetitionTime,
								this.flipAngle,
								this.tissueRelaxivity,
								this.baselineT1,
								this.referenceImage,
								this.referenceRoiFileName);

						// fit it and write out the results/images etc
						AbstractDynamicContrastResult result = this.model.fit(concentrationTCS,
								0,
								0,
								0,
								(AutoCorrelationEstimate) null,
								this);
						{
							// write the report
							result.showOrWriteReport(this.analysisFrame,
									this,
									concentrationTCS,
									aif,
									this.writeFitImages);

						}
					}
					catch (InvalidArgumentException e)
					{
						this.errorMessage = e.getMessage();

						return ExitStatus.NON_SPECIFIC_ERROR;
					}
					catch (ArithmeticException e)
					{
						this.errorMessage = e.getMessage();
						return ExitStatus.NUMERICAL_ERROR;
					}

				} // not writing image, just report

			} // try {} block
			catch (IOException e)
			{
				this.errorMessage = "could not read ROIs: " + e.getMessage();

				return ExitStatus.ROI_ERROR;
			}
			catch (CancelledException e)
			{
				this.errorMessage = "cancelled: output images are incomplete";

				return ExitStatus.CANCELLED_BY_USER;
			}
			catch (OutOfMemoryError e)
			{
				this.errorMessage = "not enough memory - contact support for information about how to increase the amount of memory available to Jim";

				return ExitStatus.OUT_OF_MEMORY;
			}
			finally
			{
				for (int inputImage = 0; inputImage < nInputImages; inputImage++)
				{
					try
					{
						this.inputImages[inputImage].close();
					}
					catch (InvalidImageException e)
					{
					}
					catch (IOException e)
					{
					}
				}
				for (int outputImage = 0; outputImage < nOutputImages; outputImage++)
				{
					try
					{
						try
						{
							images[outputImage].write(images[outputImage].getSuggestedFileName());
						}
						finally
						{
							images[outputImage].close();
						}
					}
					catch (InvalidImageException e)
					{
						this.errorMessage = "problem closing output image: " + e.getMessage();
						outputWriteFailed = true;
					}
					catch (IOException e)
					{
						this.errorMessage = "problem closing output image: " + e.getMessage();
						outputWriteFailed = true;
					}
				}
			}
			return outputWriteFailed ? ExitStatus.IMAGE_WRITE_ERROR : ExitStatus.NORMAL;
		} // try {} block
		catch (Throwable e)
		{
			ErrorConsole.report(e);
			this.errorMessage = e.toString();
			return ExitStatus.INTERNAL_ERROR;
		}

	} // doInBackground()


	/**
	 * method that's called by the Event Dispatch Thread (EDT) when the worker thread is finished.
	 */
	@Override
	public void done()
	{
		if (this.analysisFrame != null)
		{
			this.analysisFrame.removeActionWorker(this);
			this.analysisFrame.showStatus("analysis done");
		}

		super.done();

		// if not cancelled, check the outcome from the doInBackground() method:
		if (!this.isCancelled() && this.errorMessage != null)
		{
			if (this.analysisFrame != null)
			{
				this.analysisFrame.showStatus(this.errorMessage);
				this.analysisFrame.showError(this.errorMessage);
			}
		}
	} // done()


	/**
	 * Sets the output images from this worker.
	 *
	 * @param images the output images to be set, or null.
	 */
	abstract void setOutputImages(WritableImage[] images);

	/**
	 * Creates the output images, and copies relevant parameters from the input images to the output images.
	 *
	 * @param inputs         the input images
	 * @param baseOutputName the base name of the output images to be created, or null
	 * @param nSlices        the number of slices to be written in the image. This is usually the same as the number of slices in the inputImage, but may not be, if the T1 data is in separate files for separate slices,
	 * @return the output images, or null if baseOutputName is null
	 * @throws InvalidArgumentException if we have problems creating the images, e.g. we've been asked to create an image format we can't handle.
	 */
	WritableImage[] createOutputImages(final ReadableImage[] inputs,
									   final String baseOutputName,
									   final int nSlices)
			throws InvalidArgumentException
	{
		try
		{
			if (baseOutputName != null)
			{
				// The first input image is the template for size, format and header info.
				final int inputImageType = 0;

				// create the multi-slice output images for the variable values
				int nCols = inputs[inputImageType].getNCols();
				int nRows = inputs[inputImageType].getNRows();
				String[] varNames = this.model.getVarNames();
				// One image per model variable plus a final RMS-error image.
				WritableImage[] outImages = new WritableImage[varNames.length + 1];
				for (int varIndex = 0; varIndex <= varNames.length; varIndex++)
				{
					// create a blank output image for each model variable, and the RMSError:
					if (inputs[inputImageType] instanceof UNCImage)
					{
						int nDimensions = 3;
						int[] dimensions = new int[]{nSlices, nRows, nCols};
						outImages[varIndex] = new UNCImage(UNCPixFormat.REAL, nDimensions, dimensions);
					}
					else if (inputs[inputImageType] instanceof Analyze75Image)
					{
						// The Analyze and NIFTI-1 headers take short dimensions, so sizes are cast
						// to short.
						outImages[varIndex] = new Analyze75Image((short) nCols, (short) nRows, (short) nSlices, (short) 1, ANZPixFormat.FLOAT);
					}
					else if (inputs[inputImageType] instanceof NIFTI2Image)
					{
						outImages[varIndex] = new NIFTI2Image(nCols, nRows, nSlices, 1L, ANZPixFormat.FLOAT);
					}
					else if (inputs[inputImageType] instanceof NIFTIImage)
					{
						outImages[varIndex] = new NIFTIImage((short) nCols, (short) nRows, (short) nSlices, (short) 1, ANZPixFormat.FLOAT);
					}
					else if (inputs[inputImageType] instanceof DCMImage)
					{
						outImages[varIndex] = new DCMImage(inputs[inputImageType], nCols, nRows, nSlices, 1, PixelDataType.FLOAT);
					}
					else
						throw new InvalidArgumentException("cannot handle " + inputs[inputImageType].getClass().getSimpleName() + " images");

					// copy info in the input images to the headers of the output image
					if (inputs[inputImageType] instanceof InfoStorer)
					{
						InfoStorer infoStorer = (InfoStorer) inputs[inputImageType];
						((InfoStorer) outImages[varIndex]).setInfoList(infoStorer.getInfoList());
					}

					String imageFileName;
					// File names are the base name with the variable name as suffix, and "RMSE"
					// for the last image.
					if (varIndex < varNames.length)
					{ // writing a model var image
						imageFileName = ImageName.addSuffix(baseOutputName, varNames[varIndex]);
					}
					else
					{ // writing the RMS error image
						imageFileName = ImageName.addSuffix(baseOutputName, "RMSE");
					}
					outImages[varIndex].setSuggestedFileName(imageFileName);
				}
				return outImages;
			}
			else
				return null;
		}
		catch (InvalidImageException e)
		{
			throw new InvalidArgumentException(e.getMessage(), e);
		}
		catch (IOException | CancelledException e)
		{
			e.printStackTrace();
			throw new InvalidArgumentException("when creating output image: " + e.getMessage(), e);
		}
	} // createOutputImages()


	/**
	 * Print analysis info to stdout, if verbose.
	 */
	void printAnalysisInfo()
	{
		if (this.verbose)
		{
			System.out.println(this.getProgName() + ": number of time points=" + this.nTimePoints + ".");
			System.out.println(this.getProgName() + ": number of steady-state images=" + this.nSteadyStates + ".");
			System.out.println(this.getProgName() + ": contrast arrival occurs at t=" + this.contrastArrivalImage * this.timeBetweenImages + " s (image number " + (this.contrastArrivalImage + 1) + ").");
			if (this.nTruncatedFrames > 0)
				System.out.println(this.getProgName() + ": " + this.nTruncatedFrames + " frames were truncated.");
			if (this.tissueLagFrames > 0)
				System.out.println(this.getProgName() + ": actual tissue input lags AIF by " + this.tissueLagFrames + " time points.");
		}
	} // printAnalysisInfo()


	/**
	 * Get the arterial input function.
	 *
	 * @param binaryMask the user-specified binary mask (used by the automatic AIF finding methods), if any
	 * @return the ArterialInputFunction
	 */
	final ArterialInputFunction getAif(final MaskBitSet binaryMask)
			throws InvalidImageException, CancelledException, InvalidArgumentException, IOException, ParseException
	{
		// An AIF file takes precedence over an AIF ROI file, which in turn takes precedence over
		// automatic selection.
		if (this.aifFileName != null)
		{
			return loadAifFile(this.aifFileName);
		}
		else
		{ // get the AIF from the images, either via ROIs or automatically:
			final int contrastArrivalImage = this.contrastArrivalImage;
			if (this.aifRoiFileName != null)
			{ // get the AIF from the relaxation rate/time curve of the user-supplied ROIs:
				// For the AIF no frames are truncated (0 is passed), and post-contrast starts at
				// contrastArrivalImage with no tissue lag. Arterial relaxivity and haematocrit are
				// used here, unlike the tissue paths.
				final float[] concentrationTimeCurve =
						getAifFromRoiFile(this.aifRoiFileName,
								this.inputImages,
								this.pixelXSize,
								this.pixelYSize,
								this.separateSliceImages,
								this.nSlices,
								this.nTimePoints,
								this.nSteadyStates,
								0,
								contrastArrivalImage,
								this.contrastType,
								this.relaxivityModel,
								this.repetitionTime,
								this.flipAngle,
								this.relaxivity,
								this.haematocrit,
								this.referenceImage,
								this.aifReferenceRoiFileName);
				return ArterialInputFunction.fromSamples(this.timeBetweenImages, concentrationTimeCurve);
			}
			else
			{ // get the AIF automatically
				return AutoAifFinder.findAutoAif(this.inputImages,
						this.outputBaseName,
						this.separateSliceImages,
						this.nSlices,
						this.timeBetweenImages,
						this.nTimePoints,
						this.nSteadyStates,
						this.nTruncatedFrames,
						contrastArrivalImage,
						this.contrastType,
						this.relaxivityModel,
						this.repetitionTime,
						this.flipAngle,
						this.relaxivity,
						this.haematocrit,
						this.nCandidatePixels,
						this.nAutoAifPixels,
						this.writeAifRoi,
						this.intensityThreshold,
						this.referenceImage,
						binaryMask,
						this.getProgName(),
						this.verbose,
						this.analysisFrame,
						this);
			}
		}
	}


	/**
	 * Gets the concentration curve from a region within a set of input sequence images
	 * defined on a slice image using an ROI.
	 *
	 * @param roiFileName          the name of the ROI file according to which the input function will be calculated
	 * @param inputImages          the set of input dynamic sequence images
	 * @param pixelXSize           the x pixel size in mm, measured by the analysis program
	 * @param pixelYSize           the y pixel size in mm, measured by the analysis program
	 * @param separateSliceImages  whether different slice locations are in separate files.
	 * @param nSlices              the number of slices, set by the analysis program
	 * @param nTimePoints          the total number of time points
	 * @param nSteadyStates        the number of steady-state images
	 * @param nTruncatedFrames     the number of truncated final frames
	 * @param postContrastStart    the time point at which post-contrast images start
	 * @param contrastType         the SequenceType of the data
	 * @param conversionParams     the relaxivities and models for conversion of signal to [C]
	 * @param repetitionTime       the repetition time, in s
	 * @param flipAngle            the flip angle, in radians
	 * @param relaxivity           the [Gd] or [CT] relaxivity, as appropriate
	 * @param haematocrit          the peripheral haematocrit
	 * @param referenceImage       the corresponding reference image, or null, if not needed
	 * @param referenceRoiFileName the name of the ROI file drawn on the reference image used to calculate the concentrations
	 * @return the arterial concentration or CT curve, sampled at the dynamic frequency
	 * @throws InvalidArgumentException if any of the arguments are invalid.
	 * @throws IOException              if there is a problem reading an ROI file.
	 */
	private static float[] getAifFromRoiFile(final String roiFileName,
											 final ReadableImage[] inputImages,
											 final float pixelXSize,
											 final float pixelYSize,
											 final boolean separateSliceImages,
											 final int nSlices,
											 final int nTimePoints,
											 final int nSteadyStates,
											 final int nTruncatedFrames,
											 final int postContrastStart,
											 final SequenceType contrastType,
											 final ConversionParams conversionParams,
											 final float repetitionTime,
											 final float flipAngle,
											 final float relaxivity,
											 final float haematocrit,
											 final ReadableImage referenceImage,
											 final String referenceRoiFileName)
			throws InvalidArgumentException, IOException
	{
		// At least one pre-contrast frame after the steady states is needed to form the baseline
		// average.
		if ((postContrastStart - nSteadyStates) <= 0)
			throw new InvalidArgumentException("contrast calculated to arrive before steady-state reached");

		// At least 4 frames must remain from postContrastStart to the last analysed frame.
		// Example: 60 points with 9 truncated allows a start of at most 47.
		if (postContrastStart > (nTimePoints - nTruncatedFrames - 4))
			throw new InvalidArgumentException("contrast calculated to arrive too late for proper analysis");

		if (roiFileName == null)
			throw new InvalidArgumentException("no ROI file name supplied");

		List<ROI> roIs = null;
		try (FileInputStream fis = new FileInputStream(roiFileName))
		{
			roIs = ROI.getROIs(fis);
		}

		if (roIs == null || roIs.isEmpty())
			throw new InvalidArgumentException("ROI file contains no ROIs");

		// remove any deleted ROIs from the list:
		for (int i = 0; i < roIs.size(); )
		{
			if (roIs.get(i).isDeleted())
			{
				roIs.remove(i);
			}
			else
				i++;
		}

		if (roIs.size() < 1)
			throw new InvalidArgumentException("ROI file contains no ROIs");

		// check that the ROIs are all on one slice:
		Integer firstTimePointSlice = null;
		Integer firstRoiSlice = null;
		boolean onSameSlice = true; // assume true until we find otherwise
		for (ROI roi : roIs)
		{
			Integer roiSlice = roi.getSlice();

			if (inputImages.length == 1)
			{ // if the input images has all the slices for all the time points in one input file:
				// get the temporal image number corresponding to the slice on which the current ROI is defined:
				Integer slice = getSliceIndex(roiSlice, nSlices, nTimePoints, separateSliceImages);

				// The first ROI fixes the temporal image that the others are compared with.
				if (firstTimePointSlice == null) // first ROI in ROI set
					firstTimePointSlice = slice;

				if (!slice.equals(firstTimePointSlice))
					onSameSlice = false; // not on same temporal image
			}
			else
			{ // input images are in separate files:
				if (firstRoiSlice == null) // first ROI in ROI set
					firstRoiSlice = roiSlice;

				if (separateSliceImages)
				{ // different slices are in different files
					if (!roiSlice.equals(firstRoiSlice))
						onSameSlice = false; // not on same slice
				}
			}
		}

		if (onSameSlice)
		{ // ROIs on the same slice: calculate combined average intensity at each time point
			return getAifFromRois(roIs,
					inputImages,
					pixelXSize,
					pixelYSize,
					separateSliceImages,
					nSlices,
					nTimePoints,
					nSteadyStates,
					nTruncatedFrames,
					postContrastStart,
					contrastType,
					conversionParams,
					repetitionTime,
					flipAngle,
					relaxivity,
					haematocrit,
					referenceImage,
					referenceRoiFileName);
		}
		else
		{ // ROIs on more than one slice
			return getConcentrationFromRois(roIs,
					inputImages,
					pixelXSize,
					pixelYSize,
					separateSliceImages,
					nSlices,
					nTimePoints,
					nSteadyStates,
					nTruncatedFrames,
					postContrastStart,
					contrastType,
					conversionParams,
					repetitionTime,
					flipAngle,
					relaxivity,
					haematocrit,
					referenceImage,
					referenceRoiFileName);
		}
	} // getAifFromRoiFile


	/**
	 * Gets the concentration curve from regions within a set of input sequence images
	 * defined on the same slice image using ROIs.
	 *
	 * @param roiList              the list of ROIs.
	 * @param inputImages          the set of input sequence images
	 * @param pixelXSize           the x pixel size in mm, measured by the analysis program
	 * @param pixelYSize           the y pixel size in mm, measured by the analysis program
	 * @param separateSliceImages  whether different slice locations are in separate files.
	 * @param nSlices              the number of slices, set by the analysis program
	 * @param nTimePoints          the number of time points
	 * @param nSteadyStates        the number of steady-state images
	 * @param nTruncatedFrames     the number of truncated final frames
	 * @param postContrastStart    the time point at which post-contrast images start
	 * @param contrastType         the SequenceType of the data
	 * @param conversionParams     the relaxivities and models for conversion of signal to [C]
	 * @param repetitionTime       the repetition time, in s
	 * @param flipAngle            the flip angle, in radians
	 * @param relaxivity           the relaxivity
	 * @param haematocrit          the peripheral haematocrit
	 * @param referenceImage       the corresponding reference image, or null, if not needed
	 * @param referenceRoiFileName the name of the ROI file drawn on the reference image used to calculate the concentrations
	 * @return the contrast agent concentration time course based on measurements over the ROIs
	 * @throws InvalidArgumentException if any of the arguments are invalid.
	 */
	private static float[] getAifFromRois(final List<ROI> roiList,
										  final ReadableImage[] inputImages,
										  final float pixelXSize,
										  final float pixelYSize,
										  final boolean separateSliceImages,
										  final int nSlices,
										  final int nTimePoints,
										  final int nSteadyStates,
										  final int nTruncatedFrames,
										  final int postContrastStart,
										  final SequenceType contrastType,
										  final ConversionParams conversionParams,
										  final float repetitionTime,
										  final float flipAngle,
										  final float relaxivity,
										  final float haematocrit,
										  final ReadableImage referenceImage,
										  final String referenceRoiFileName)
			throws InvalidArgumentException
	{
		try
		{

			final int nCols = inputImages[0].getNCols();
			final int nRows = inputImages[0].getNRows();

			double preContrastIntensityTCS[] = new double[postContrastStart - nSteadyStates];
			double postContrastIntensityTCS[] = new double[nTimePoints - postContrastStart - nTruncatedFrames];

			// Steady-state frames are read but discarded by the split below. Only frames from
			// nSteadyStates up to the truncation point are kept.
			for (int timePoint = 0; timePoint < (nTimePoints - nTruncatedFrames); timePoint++)
			{
				// get the combined average intensity at this time point for all the ROIs
				double intensitySum = 0.0;
				double areaSum = 0.0;
				for (ROI roi : roiList)
				{
					final int sliceIndex = getRoiSlice(roi,
							inputImages,
							nSlices,
							nTimePoints,
							separateSliceImages);
					final PixelDataType pixelDataType = MultiContrastAnalysisFrame.getSliceDataType(sliceIndex,
							timePoint,
							inputImages,
							separateSliceImages,
							nSlices,
							false);
					final ROIStats roiStats =
							roi.getStats(MultiContrastAnalysisFrame.getSlicePix(sliceIndex,
									timePoint,
									inputImages,
									separateSliceImages,
									nSlices,
									null,
									"time point",
									false),
									pixelDataType,
									nCols,
									nRows,
									0,
									pixelXSize,
									pixelYSize,
									(ComplexMode) null);
					if (roiStats != null && roiStats.area != 0.0)
					{
						intensitySum += roiStats.mean * roiStats.area;
						areaSum += roiStats.area;
					}
					else
						throw new InvalidArgumentException("ROI for has zero area; only use ROIs that enclose an area");
				}

				// Area-weighted mean over all ROIs. Example: mean 100 over area 20 and mean 200
				// over area 10 gives (2000 + 2000) / 30 = 133.3.
				double averageIntensity = intensitySum / areaSum;

				// split the data into pre- and post-contrast:
				if (timePoint >= postContrastStart)
					postContrastIntensityTCS[timePoint - postContrastStart] = averageIntensity;
				else if (timePoint >= nSteadyStates)
					preContrastIntensityTCS[timePoint - nSteadyStates] = averageIntensity;
			}

			// find the average pre-contrast intensity
			double avPreContrastIntensity = 0.0;
			for (int i = 0; i < preContrastIntensityTCS.length; i++)
			{
				avPreContrastIntensity += preContrastIntensityTCS[i];
			}
			// The length is at least 1 because the caller rejects postContrastStart <=
			// nSteadyStates.
			avPreContrastIntensity /= preContrastIntensityTCS.length;

			double referenceIntensity = 0.0;
			if (referenceImage != null)
			{
				referenceIntensity = getReferenceIntensity(referenceImage,
						referenceRoiFileName,
						nCols,
						nRows,
						pixelXSize,
						pixelYSize);
			}

			float[] concentrationTCS = new float[postContrastIntensityTCS.length];
			// convert the post-contrast intensities into concentrations:
			for (int i = 0; i < postContrastIntensityTCS.length; i++)
			{
				try
				{
					concentrationTCS[i] =
							contrastType.toConcentration(postContrastIntensityTCS[i],
									avPreContrastIntensity,
									conversionParams,
									referenceIntensity,
									relaxivity,
									haematocrit,
									repetitionTime,
									flipAngle);
				}
				catch (InvalidArgumentException e)
				{
					throw new InvalidArgumentException("couldn't find arterial input function: " + e.getMessage(), e);
				}
				catch (NotFittedException e)
				{ // no fit - leave as zero
					concentrationTCS[i] = 0.0f;
				}
			}

			return concentrationTCS;

		} // try {} block
		catch (InvalidImageException e)
		{
			throw new InvalidArgumentException("while getting conc/time curve: " + e.getMessage(), e);
		}
	} // getAifFromRois()


	/**
	 * Gets the concentration curve from regions within a set of input sequence images
	 * defined on different ROIs on any slice of the image(s).
	 *
	 * @param roiList              the list of ROIs.
	 * @param inputImages          the set of input sequence images
	 * @param pixelXSize           the x pixel size in mm, measured by the analysis program
	 * @param pixelYSize           the y pixel size in mm, measured by the analysis program
	 * @param separateSliceImages  whether different slice locations are in separate files.
	 * @param nSlices              the number of slices, set by the analysis program
	 * @param nTimePoints          the number of time points
	 * @param nSteadyStates        the number of steady-state images
	 * @param nTruncatedFrames     the number of truncated final frames
	 * @param postContrastStart    the time point at which post-contrast images start
	 * @param contrastType         the SequenceType of the data
	 * @param conversionParams     the relaxivities and models for conversion of signal to [C]
	 * @param repetitionTime       the repetition time, in s
	 * @param flipAngle            the flip angle, in radians
	 * @param relaxivity           the relaxivity or (for CT) the proportionality constant between concentration and signal increase
	 * @param haematocrit          the peripheral haematocrit
	 * @param referenceImage       the corresponding reference image, or null, if not needed
	 * @param referenceRoiFileName the name of the ROI file drawn on the reference image used to calculate the concentrations
	 * @return the contrast agent concentration time course, based on measurements over the ROIs
	 * @throws InvalidArgumentException if any of the arguments are invalid.
	 */
	private static float[] getConcentrationFromRois(final List<ROI> roiList,
													final ReadableImage[] inputImages,
													final float pixelXSize,
													final float pixelYSize,
													final boolean separateSliceImages,
													final int nSlices,
													final int nTimePoints,
													final int nSteadyStates,
													final int nTruncatedFrames,
													final int postContrastStart,
													final SequenceType contrastType,
													final ConversionParams conversionParams,
													final float repetitionTime,
													final float flipAngle,
													final float relaxivity,
													final float haematocrit,
													final ReadableImage referenceImage,
													final String referenceRoiFileName)
			throws InvalidArgumentException
	{
		try
		{

			final int nCols = inputImages[0].getNCols();
			final int nRows = inputImages[0].getNRows();

			double[] preContrastIntensityTCS = new double[postContrastStart - nSteadyStates];
			double[] postContrastIntensityTCS = new double[nTimePoints - postContrastStart - nTruncatedFrames];

			for (int timePoint = 0; timePoint < (nTimePoints - nTruncatedFrames); timePoint++)
			{ // loop over all analysed time points

				// get the combined average intensity at this time point for all the ROIs
				double intensitySum = 0.0;
				double areaSum = 0.0;

				for (int slice = 0; slice < nSlices; slice++)
				{
					// the ROI slice index that corresponds to this slice and time point
					int slicesTimePoint;
					// ROI slice number that corresponds to this slice location and time point. In
					// one image grouped by location: slice 2, time point 5, 60 time points gives
					// 2*60+5 = 125. In one image grouped by time with 10 slices: 5*10+2 = 52. With
					// separate files, it is the time point when files hold one location each,
					// otherwise the slice.
					if (inputImages.length == 1)
					{
						if (separateSliceImages)
							slicesTimePoint = slice * nTimePoints + timePoint;
						else
							slicesTimePoint = timePoint * nSlices + slice;
					}
					else if (separateSliceImages)
						slicesTimePoint = timePoint;
					else
						slicesTimePoint = slice;

					// get the ROIs that have been defined on this time point
					final List<ROI> slicesRois = new LinkedList<>();
					for (ROI roi : roiList)
					{
						if (roi.getSlice() == slicesTimePoint)
							slicesRois.add(roi);
					}

					// calculate the ROI stats for these ROIs and combine:
					ROIStats timePointRoiStats = null;
					if (slicesRois.size() > 0)
					{
						final Object slicePixels = MultiContrastAnalysisFrame.getSlicePix(slice,
								timePoint,
								inputImages,
								separateSliceImages,
								nSlices,
								null,
								"time point",
								false);
						final PixelDataType pixelDataType = MultiContrastAnalysisFrame.getSliceDataType(slice,
								timePoint,
								inputImages,
								separateSliceImages,
								nSlices,
								false);
						// Several ROIs on the same slice are measured jointly as a union rather
						// than one by one.
						if (slicesRois.size() > 1) // joint combination of ROIs
							timePointRoiStats = ROI.getStats(slicesRois,
									slicePixels,
									pixelDataType,
									nCols,
									nRows,
									0,
									pixelXSize,
									pixelYSize,
									CombineMode.UNION,
									MaskAction.NONE,
									MaskMode.HALF,
									0.0,
									(ComplexMode) null);
						else // single ROI
							timePointRoiStats = slicesRois.get(0).getStats(slicePixels,
									pixelDataType,
									nCols,
									nRows,
									0,
									pixelXSize,
									pixelYSize,
									(ComplexMode) null);

						if (timePointRoiStats != null && timePointRoiStats.area != 0.0)
						{
							intensitySum += timePointRoiStats.mean * timePointRoiStats.area;
							areaSum += timePointRoiStats.area;
						}
						else
							throw new InvalidArgumentException("ROI has zero area; only use ROIs that enclose an area");
					}
				}

				// Every analysed time point needs at least one ROI, steady-state frames included,
				// because the loop starts at 0.
				if (areaSum == 0.0)
					throw new InvalidArgumentException("no ROIs defined for time point " + (timePoint + 1));

				double averageIntensity = intensitySum / areaSum;

				// split the data into pre- and post-contrast:
				if (timePoint >= postContrastStart)
					postContrastIntensityTCS[timePoint - postContrastStart] =
							averageIntensity;
				else if (timePoint >= nSteadyStates)
					preContrastIntensityTCS[timePoint - nSteadyStates] =
							averageIntensity;

			}

			// find the average pre-contrast intensity
			double avPreContrastIntensity = 0.0;
			for (int i = 0; i < preContrastIntensityTCS.length; i++)
			{
				avPreContrastIntensity += preContrastIntensityTCS[i];
			}
			avPreContrastIntensity /= preContrastIntensityTCS.length;

			double referenceIntensity = 0.0;
			if (referenceImage != null)
			{
				referenceIntensity = getReferenceIntensity(referenceImage,
						referenceRoiFileName,
						nCols,
						nRows,
						pixelXSize,
						pixelYSize);
			}

			float[] concentrationTCS = new float[postContrastIntensityTCS.length];
			// convert the post-contrast intensities into concentrations:
			for (int i = 0; i < postContrastIntensityTCS.length; i++)
			{
				try
				{
					concentrationTCS[i] =
							contrastType.toConcentration(postContrastIntensityTCS[i],
									avPreContrastIntensity,
									conversionParams,
									referenceIntensity,
									relaxivity,
									haematocrit,
									repetitionTime,
									flipAngle);
				}
				catch (InvalidArgumentException e)
				{
					throw new InvalidArgumentException("couldn't find concentration function: " + e.getMessage(), e);
				}
				catch (NotFittedException e)
				{ // no fit - leave as zero
					concentrationTCS[i] = 0.0f;
				}
			}

			return concentrationTCS;
		}
		catch (InvalidImageException e)
		{
			throw new InvalidArgumentException("invalid image " + e.getMessage(), e);
		}

	}

	/**
	 * Gets the reference intensity.
	 *
	 * @param referenceImage       the corresponding reference image
	 * @param referenceRoiFileName the name of the ROI file drawn on the reference image used to calculate the concentrations
	 * @param nCols                the number of columns in the image
	 * @param nRows                the number of rows in the image
	 * @param pixelXSize           the pixel size in the x direction
	 * @param pixelYSize           the pixel size in the y direction
	 * @return the intensity
	 * @throws InvalidArgumentException if the arguments are invalid.
	 * @throws InvalidImageException if the pixels of the reference image cannot be read.
	 */
	private static double getReferenceIntensity(final ReadableImage referenceImage,
												final String referenceRoiFileName,
												final int nCols,
												final int nRows,
												final float pixelXSize,
												final float pixelYSize)
			throws InvalidArgumentException, InvalidImageException
	{
		final PixelDataType dataType = referenceImage.getPresentationPixelDataType();
		// get the region over which to calculate the mean reference intensity
		if (referenceRoiFileName == null)
			throw new InvalidArgumentException("name of corresponding reference ROI file not supplied");

		try
		{
			try (FileInputStream fis = new FileInputStream(referenceRoiFileName))
			{
				List<ROI> referenceRoIs = ROI.getROIs(fis);
				if (referenceRoIs == null || referenceRoIs.size() == 0)
					throw new InvalidArgumentException("reference ROI file contains no ROIs");

				// remove any deleted ROIs from the list:
				Iterator<ROI> it = referenceRoIs.iterator();
				while (it.hasNext())
				{
					if ((it.next()).isDeleted())
						it.remove();
				}
				if (referenceRoIs.isEmpty())
					throw new InvalidArgumentException("reference ROI file contains no ROIs");

				double intensitySum = 0.0;
				double areaSum = 0.0;
				final int nSlices = referenceImage.getTotalNSlices();

				for (ROI roi : referenceRoIs)
				{
					final int slice = roi.getSlice();
					// Each ROI must lie within the reference image's total slice count.
					if (slice >= nSlices)
						throw new InvalidArgumentException("ROI in reference ROI file defined on a slice outside the range of reference image");
					final ROIStats roiStats =
							roi.getStats(referenceImage.getSlice(slice),
									dataType,
									nCols,
									nRows,
									0,
									pixelXSize,
									pixelYSize,
									(ComplexMode) null);
					if (roiStats != null && roiStats.area != 0.0)
					{
						intensitySum += roiStats.mean * roiStats.area;
						areaSum += roiStats.area;
					}
					else
						throw new InvalidArgumentException("ROI for reference image has zero area; only use ROIs that enclose an area");
				}

				// Area-weighted mean intensity over all reference ROIs, computed as at the AIF ROI
				// average.
				return intensitySum / areaSum;
			}
		}
		catch (FileNotFoundException e)
		{
			throw new InvalidArgumentException("reference ROI file \"" + referenceRoiFileName + "\": file not found");
		}
		catch (IOException e)
		{
			throw new InvalidArgumentException("couldn't get reference intensity: " + e.getMessage(), e);
		}
	}


	/**
	 * Returns the 0-indexed slice number corresponding to an ROI.
	 *
	 * @param roi                 the ROI
	 * @param inputImages         the input images
	 * @param nSlices             number of slices
	 * @param nTimePoints         number of time points
	 * @param separateSliceImages whether the slice locations appear in separate files
	 * @return the slice number
	 * @throws InvalidArgumentException if the slice number is invalid.
	 */
	static int getRoiSlice(final ROI roi,
						   final ReadableImage[] inputImages,
						   final int nSlices,
						   final int nTimePoints,
						   final boolean separateSliceImages)
			throws InvalidArgumentException
	{
		final int roiSlice = roi.getSlice();
		int slice;

		if (inputImages.length == 1)
		{
			// cope with case where ROI defined on a time point, rather than slice location
			if (inputImages[0].getTotalNSlices() % nTimePoints != 0)
				throw new InvalidArgumentException("number of slices in input image is not a multiple of the number of time points");

			// Single image holding every slice at every time point. If slice locations are grouped
			// (separateSliceImages), the ROI slice divided by nTimePoints gives the location: 125
			// / 60 = 2. If time points are grouped, the ROI slice modulo nSlices gives it: 52 % 10
			// = 2.
			if (separateSliceImages)
				slice = roiSlice / nTimePoints;
			else
				slice = roiSlice % nSlices;
		}
		else
		{ // input images are in separate files
			if (separateSliceImages)
			{ // different slice locations are in separate files; use the ROI source to get the correct image
				// With one file per slice location, the ROI's image source must equal an input
				// image's suggested file name exactly. The index of that image is the slice
				// location.
				String imageSource = roi.getImageSource();
				if (imageSource == null || imageSource.length() == 0)
					throw new InvalidArgumentException("couldn't get contrast agent conc.; image on which ROIs were defined cannot be found in ROI file");

				// now find the image in the inputImages with the image source name:
				slice = -1;
				for (int imageIndex = 0; imageIndex < inputImages.length; imageIndex++)
				{
					if (inputImages[imageIndex].getSuggestedFileName().equals(imageSource))
					{
						slice = imageIndex;
						break;
					}
				}

				if (slice < 0)
					throw new InvalidArgumentException("couldn't get contrast agent conc.; image on which ROIs were defined cannot be found");
			}
			else
				slice = roiSlice;
		}

		// All three layouts end with the same upper-bound check against nSlices.
		if (slice >= nSlices)
			throw new InvalidArgumentException("couldn't get contrast agent conc.; ROI is defined on a slice outside the slice range");

		return slice;
	} // getRoiSlice


	/**
	 * Returns the 0-indexed slice number corresponding to a slice in an ROI file.
	 *
	 * @param roiSlice            the slice from the ROI file
	 * @param nSlices             number of slices
	 * @param nTimePoints         number of time points
	 * @param separateSliceImages whether the slice locations appear in separate files
	 * @return the slice number
	 */
	static int getSliceIndex(final int roiSlice,
							 final int nSlices,
							 final int nTimePoints,
							 final boolean separateSliceImages)
	{
		int slice;
		// Returns the time-point index within a single combined image, as used at the same-slice
		// check. Grouped by location: 125 % 60 = 5. Grouped by time: 52 / 10 = 5.
		if (separateSliceImages)
			slice = roiSlice % nTimePoints;
		else
			slice = roiSlice / nSlices;

		return slice;
	} // getSliceIndex


	/**
	 * Loads an Arterial Input Function from a named file.
	 *
	 * @param aifFileName the name of the file.
	 * @return the ArterialInputFunction
	 * @throws IOException    if the file cannot be opened.
	 * @throws ParseException if the file is malformed
	 */
	static private ArterialInputFunction loadAifFile(String aifFileName)
			throws IOException, ParseException
	{
		// Checked up front so a missing file gives a message naming it.
		File file = new File(aifFileName);
		if (!file.exists())
			throw new IOException("AIF file " + aifFileName + " does not exist");

		return ArterialInputFunction.fromFile(file);
	}


	/**
	 * Routine that converts selected samples to concentration or CT.
	 *
	 * @param rawData         the raw sample data (magnitude data), of length nBaselineFrames + maxData
	 * @param nBaselineFrames the number of baseline frames at the start of the scan.
	 * @param maxData         the number of frames after the baseline frames to be converted
	 * @param referenceValue  the intensity of the reference image (or 0.0 if none supplied)
	 * @return the concentration data points
	 */
	private float[] getConcentrationCurve(float[] rawData,
										  int nBaselineFrames,
										  int maxData,
										  float referenceValue)
			throws InvalidArgumentException
	{
		// calculate the mean baseline value:
		float baselineSum = 0.0f;
		int i = 0;
		for (; i < nBaselineFrames; i++)
			baselineSum += rawData[i];
		// Mean of the first nBaselineFrames samples. Example: 100, 102, 98, 100 gives 100. A count
		// of 0 would make this 0f/0, which is NaN in float arithmetic.
		float baselineValue = baselineSum / nBaselineFrames;

		// translate into concentrations:
		float[] concentrations = new float[maxData];
		i = 0;
		for (; i < maxData; i++)
		{
			try
			{
				// Tissue conversion passes tissueRelaxivity and baselineT1 in the positions where
				// the AIF path passes relaxivity and haematocrit.
				concentrations[i] = this.contrastType.toConcentration(rawData[i + nBaselineFrames],
						baselineValue,
						this.relaxivityModel,
						referenceValue,
						this.tissueRelaxivity,
						this.baselineT1,
						this.repetitionTime,
						this.flipAngle);
			}
			catch (NotFittedException e)
			{ // couldn't fit T1 for this voxel: simply store zero contrast
				// A voxel whose value cannot be converted stores zero for that frame only; the
				// other frames are still converted.
				concentrations[i] = 0.0f;
			}
		}

		return concentrations;
	} // getConcentrationCurve()

} // class AbstractDynamicWorker
