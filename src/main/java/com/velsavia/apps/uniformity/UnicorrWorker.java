package com.velsavia.apps.uniformity;

import com.velsavia.dynamic.DynamicMaskSelectorWorker;
import com.velsavia.image.Histogram;
import com.velsavia.image.ImageUtils;
import com.velsavia.image.ImageWriter;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.PixelDataType;
import com.velsavia.image.ReadableImage;
import com.velsavia.image.WritableImage;
import com.velsavia.multisliceimage.ImageName;
import com.velsavia.multisliceimage.roi.ROI;
import com.velsavia.platform.ExitStatus;
import com.velsavia.platform.ErrorConsole;
import com.velsavia.util.Build;
import com.velsavia.util.CancelledException;
import com.velsavia.util.ImageOrganiserFrame;
import com.velsavia.util.IndeterminateProgressMonitor;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.LocaleIndependentFormats;
import com.velsavia.util.MonitorWorker;
import com.velsavia.apps.mask.MaskBitSet;
import com.velsavia.imagedisplay.ImageViewer;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * A worker thread that runs the uniformity correction.
 */
public class UnicorrWorker extends MonitorWorker
{
	static final String resourcePath = "/com/velsavia/apps/unicorr"; // path to resources
	static final String writeBiasFieldKey = "writeBiasField";
	static final String nLevelsOfDetailKey = "nLevelsOfDetail";
	static final String maxIterKey = "maxIter";

	// constants:
	/**
	 * The default number of iterations to apply.
	 */
	public static final int DEFAULT_ITERATIONS = 50;

	/**
	 * The minimum number of levels-of-detail for the bias field correction.
	 */
	public static final int MIN_LEVELS_OF_DETAIL = 1;

	/**
	 * The maximum allowable number of iterations.
	 */
	public static final int MAX_ITERATIONS = 250; // maximum number of iterations

	/**
	 * The default number of levels-of-detail for the bias field correction.
	 */
	static final int DEFAULT_LEVELS_OF_DETAIL = 3;

	/**
	 * The maximum number of levels-of-detail for the bias field correction.
	 */
	static final int MAX_LEVELS_OF_DETAIL = 5;

	/**
	 * Passed unchanged to BiasFieldCorrector.
	 */
	private static final int FITTING_PARAMETER = 4;      // fitting parameter for BiasFieldCorrector

	/**
	 * The threshold at which to say that the correction has converged.  Default value is 0.001.
	 */
	private static final double CONVERGENCE_THRESHOLD = 0.001;  // convergence criterion for BiasFieldCorrector

	/**
	 * The prefix to add to the name of the corrected image.
	 * The default value is "bc".
	 */
	final static String CORRECTED_PREFIX = "bc";

	/**
	 * The suffix to add to the name of the bias field image.
	 * The default value is "_Bias".
	 */
	final static String BIAS_SUFFIX = "_Bias";

	// arguments

	private final ImageOrganiserFrame organiserFrame;	// the GUI organiser frame which created this Worker (if any)
	private final MonitorWorker monitorWorker;			// the monitor worker (used to check for cancellations)
	private final ImageViewer imageViewer;				// an image viewer to load with the corrected image (in GUI mode)
	private final ReadableImage inputImage;   // the image to correct
	private final WritableImage correctedImage;       // the corrected image
	private final WritableImage biasField;            // the bias field
	private MaskBitSet maskImage;        // the mask for the regions to process
	private final File maskROIFile;			   // the ROI file used to make the mask
	private final List<ROI> maskROIs;			   // a list of masking ROIs
	private Double threshold; 			// the threshold used to make the mask
	private final int nLevels;     // the number of levels of detail
	private final boolean writeBiasFieldFlag;      // whether to write the bias field image
	private final String biasFieldPath;			// if non-null, use this bias field to correct the image
	private final boolean closeAfterSave;				// whether to close the image after saving

	// other
	boolean verbose = false; // whether to report verbose output
	final PixelDataType pixelDataType;    // the pixel data type of the inputImage

	/**
	 * Set from maxIter by the constructor and passed unchanged to BiasFieldCorrector.
	 */
	private int maxIterations = 0;

	/* =============== public methods ============================= */

	/**
	 * Constructor for use in command line mode with the bias- and corrected images calculated
	 * from scratch.
	 *
	 * @param inputImage    the image to correct.
	 * @param writeBiasFlag whether to write the calculated bias field image
	 * @param nLevels       the number of levels of detail.
	 * @param maskImage     an optional mask image of the regions to process.
	 * @param verbose       whether to report verbose output.
	 */
	public UnicorrWorker(ReadableImage inputImage,
						 boolean writeBiasFlag,
						 String biasFieldPath,
						 int nLevels,
						 Double threshold,
						 MaskBitSet maskImage,
						 File maskROIFile,
						 int maxIter,
						 boolean verbose)
			throws InvalidArgumentException, InvalidImageException, IOException
	{
		// Command-line mode has no frame or viewer, and closeAfterSave is true, so the output file
		// is written during construction.
		this("Unicorr",
			 inputImage,
			 (ImageOrganiserFrame) null,
			 (MonitorWorker) null,
			 (ImageViewer) null,
			 writeBiasFlag,
			 biasFieldPath,
			 nLevels,
			 threshold,
			 maskImage,
			 maskROIFile,
			 (List<ROI>) null,
			 true,
			 maxIter,
			 verbose);
	} // constructor for command-line mode

		/**
         * Constructor for use in GUI mode with the bias- and corrected images calculated from scratch.
         *
         * @param inputImage    the image to correct.
         * @param frame         the ImageOrganiserFrame which invoked this worker, or null if the image was specified on the command line.
         * @param imageViewer   a viewer for a single image, or null.
         * @param writeBiasFlag whether to write the calculated bias field image
         * @param nLevels       the number of levels of detail.
         * @param maskImage     an optional mask image of the regions to process.
         * @param closeAfterSave whether to write the corrected image and close it after saving.
         */
	public UnicorrWorker(ReadableImage inputImage,
						 ImageOrganiserFrame frame,
						 ImageViewer imageViewer,
						 boolean writeBiasFlag,
						 String biasFieldPath,
						 int nLevels,
						 Double threshold,
						 MaskBitSet maskImage,
						 File maskROIFile,
						 int maxIter,
						 boolean closeAfterSave)
			throws InvalidArgumentException, InvalidImageException, IOException
	{
		// GUI mode never reports verbose output.
		this("Unicorr",
			 inputImage,
			 frame,
			 (MonitorWorker) null,
			 imageViewer,
			 writeBiasFlag,
			 biasFieldPath,
			 nLevels,
			 threshold,
			 maskImage,
			 maskROIFile,
			 (List<ROI>) null,
			 closeAfterSave,
			 maxIter,
			 false);
	}

	/**
	 * Constructor for use in GUI mode with the bias- and corrected images calculated from scratch.
	 *
	 * @param name          the name of this worker.
	 * @param inputImage    the image to correct.
	 * @param frame         the ImageOrganiserFrame which invoked this worker, or null if the image was specified on the command line.
	 * @param monitorWorker the MonitorWorker which should be monitored for cancels, if any. May be null.
	 * @param nLevels       the number of levels of detail.
	 * @param threshold     the threshold to use to create the mask.
	 * @param maskImage     an optional mask image of the regions to process.
	 * @param maskROIs      an optional list of mask ROIs.
	 * @param maxIter       the maximum number of iterations to apply.
	 * @param verbose       whether to report verbose output.
	 */
	public UnicorrWorker(String name,
						 ReadableImage inputImage,
						 ImageOrganiserFrame frame,
						 MonitorWorker monitorWorker,
						 int nLevels,
						 Double threshold,
						 MaskBitSet maskImage,
						 List<ROI> maskROIs,
						 int maxIter,
						 boolean verbose)
			throws InvalidArgumentException, InvalidImageException, IOException
	{
		// No bias-field path is given, so the bias field is always estimated and never written to
		// disk.
		this(name,
			 inputImage,
			 frame,
			 monitorWorker,
			 (ImageViewer) null,
			 false,
			 (String) null,
			 nLevels,
			 threshold,
			 maskImage,
			 (File) null,
			 maskROIs,
			 false,
			 maxIter,
			 verbose);
	} // constructor for use in GUI mode with both images created from scratch


	/**
	 * Constructor which handles all parameter varieties.
	 *
	 * @param name          the name of this worker.
	 * @param inputImage    the image to correct.
	 * @param frame         the ImageOrganiserFrame which invoked this worker.
	 * @param monitorWorker the MonitorWorker which should be monitored for cancels, if any. May be null.
	 * @param imageViewer   a viewer to load the corrected image into, if requested - may be null.
	 * @param writeBiasFlag whether to write the calculated bias field image
	 * @param biasFieldPath if non-null, apply the given bias field to correct the image
	 * @param nLevels       the number of levels of detail.
	 * @param threshold     the threshold to use to create the mask.
	 * @param maskImage     an optional mask image of the regions to process.
	 * @param maskROIFile   an optional ROI file.
	 * @param maskROIs      an optional list of mask ROIs.
	 * @param closeAfterSave whether the corrected image should be written and closed after saving.
	 * @param maxIter       the maximum number of iterations to apply.
	 * @param verbose       whether to report verbose output.
	 */
	UnicorrWorker(String name,
				  ReadableImage inputImage,
				  ImageOrganiserFrame frame,
				  MonitorWorker monitorWorker,
				  ImageViewer imageViewer,
				  boolean writeBiasFlag,
				  String biasFieldPath,
				  int nLevels,
				  Double threshold,
				  MaskBitSet maskImage,
				  File maskROIFile,
				  List<ROI> maskROIs,
				  boolean closeAfterSave,
				  int maxIter,
				  boolean verbose)
			throws InvalidArgumentException, InvalidImageException, IOException
	{
		super(frame, name);
		this.organiserFrame = frame;
		// With no outside monitor, this worker checks itself for cancels. The test "monitorWorker
		// == this" later decides whether this worker owns the progress monitor.
		this.monitorWorker = (monitorWorker == null ? this : monitorWorker);
		this.imageViewer = imageViewer;
		this.maxIterations = maxIter;
		this.verbose = verbose;
		this.inputImage = inputImage;
		this.closeAfterSave = closeAfterSave;
		this.pixelDataType = inputImage.getPresentationPixelDataType();
		// Only pixel types with one array element per pixel are accepted.
		if (this.pixelDataType.getArrayElementsPerPixel() != 1)
			throw new InvalidArgumentException("uniformity correction does not work with " + this.pixelDataType + " images");

		this.writeBiasFieldFlag = writeBiasFlag;
		this.biasFieldPath = biasFieldPath;
		if (this.biasFieldPath != null)
		{
			try
			{
				// A prepared bias field is read from its path. Otherwise a new image with the
				// input's geometry and BiasFieldCorrector.WORKING_TYPE holds the estimate.
				this.biasField = ImageUtils.getWritableImage(this.biasFieldPath);
			}
			catch (InvalidImageException e)
			{
				throw new InvalidArgumentException("could not read bias field image: " + e.getMessage());
			}
		}
		else
		{
			this.biasField = ImageUtils.getWritableImage(inputImage, BiasFieldCorrector.WORKING_TYPE);
		}

		// check the image dimension
		int nDim = inputImage.getNDim();
		// Accepts 2-, 3- or 4-dimensional images only.
		if (nDim < 2 || nDim > 4)
			throw new InvalidArgumentException("uniformity correction only works with 2-, 3- or 4-dimensional images");

		// check the levels of detail number
		if (nLevels < MIN_LEVELS_OF_DETAIL || nLevels > MAX_LEVELS_OF_DETAIL)
			throw new InvalidArgumentException("number of fitting levels must be between " +
											   MIN_LEVELS_OF_DETAIL + " and " + MAX_LEVELS_OF_DETAIL + ", inclusive");
		// Valid range is MIN_LEVELS_OF_DETAIL to MAX_LEVELS_OF_DETAIL inclusive, that is 1 to 5.
		this.nLevels = nLevels;

		// check & store the mask arguments
		if (threshold != null && maskImage != null)
			throw new InvalidArgumentException("you may not specify both a threshold and a mask image");
		// At most one of threshold, mask image and ROI file may be given. A passed-in ROI list is
		// not checked against the threshold or mask image.
		if (threshold != null && maskROIFile != null)
			throw new InvalidArgumentException("you may not specify both a threshold and mask ROIs");
		if (maskImage != null && maskROIFile != null)
			throw new InvalidArgumentException("you may not specify both a mask image and mask ROIs");

		this.threshold = threshold;
		this.maskImage = maskImage;
		this.maskROIFile = maskROIFile;
		// ROIs read from a file take the place of any ROI list passed in. Only the third public
		// constructor passes a list, and it always passes a null file.
		if (this.maskROIFile != null)
			this.maskROIs = DynamicMaskSelectorWorker.getMaskROIs(this.maskROIFile);
		else
			this.maskROIs = maskROIs;

		if (this.biasFieldPath == null)
			addAuditInfo(this.biasField);

		// create the output image
		this.correctedImage = this.prepareOutputImage(inputImage, closeAfterSave);

	} // constructor which handles all possible parameter varieties

	/**
	 * Prepare the output corrected image.
	 */
	WritableImage prepareOutputImage(ReadableImage image, boolean write) throws InvalidArgumentException
	{
		// When write is true, the corrected image is created on disk at construction time, before
		// any correction has run.
		try
		{
			WritableImage writableImage;

			writableImage = ImageUtils.getWritableImage(image);
			addAuditInfo(writableImage);
			String prefixedName = ImageName.addPrefix(image.getSuggestedFileName(),
													  CORRECTED_PREFIX);
			writableImage.setSuggestedFileName(prefixedName);

			if (write)
			{
				String writtenName = ImageWriter.write(writableImage,
													   prefixedName,
													   false,
													   false,
													   this.organiserFrame);
				// if no error, close the existing image, and reopen the new one:
				writableImage.close();
				// The output is written first and then reopened from the name ImageWriter actually
				// used. Later pixel writes go to the image read back from that name, not the
				// in-memory copy.
				writableImage = ImageUtils.getWritableImage(writtenName);
			}

			return writableImage;
		}
		catch (InvalidImageException e)
		{
			if (this.organiserFrame != null)
				this.organiserFrame.showStatus(e.getMessage());
			throw new InvalidArgumentException(e.getMessage(), e);
		}
		catch (IOException e)
		{
			if (this.organiserFrame != null)
				this.organiserFrame.showStatus(e.getMessage());
			throw new InvalidArgumentException(e.getMessage(), e);
		}
		catch (java.lang.OutOfMemoryError e)
		{
			// Running out of memory is turned into InvalidArgumentException, so constructor
			// callers only handle that one checked type.
			if (this.organiserFrame != null)
				this.organiserFrame.showStatus("out of memory");
			throw new InvalidArgumentException("not enough memory for result");
		}
	} // prepareOutputImage()

	/**
	 * Apply the uniformity correction.
	 *
	 * @return the exit status of the worker.
	 */
	@Override
	public ExitStatus doInBackground()
	{
		// Priority 4 is one below Thread.NORM_PRIORITY, so the GUI thread stays responsive.
		Thread.currentThread().setPriority(4); // lower-priority background thread

		try
		{
			if (this.biasFieldPath == null)
			{
				// make the threshold and the mask

				try
				{
					// put up a progress monitor
					if (this.organiserFrame != null && this.monitorWorker == this)
					{
						this.indeterminateMonitor = new IndeterminateProgressMonitor(this.organiserFrame,
																					 "Correcting bias field",
																					 "Bias Field Correction");

					}

					// make a mask if we haven't got one already
					if (this.maskImage == null &&
						this.maskROIs == null &&
						this.threshold == null)
					{
						// With no mask image, ROIs or threshold given, an Otsu threshold from the
						// input pixels is used, so the estimate is always masked.
						this.threshold = (new Histogram(this.inputImage.getPix(),
														this.pixelDataType)).otsuThreshold();
						if (this.verbose)
							System.out.println(this.getProgName() + ": Otsu threshold=" +
											   LocaleIndependentFormats.SIX_DP_FORMAT.format(this.threshold) + ".");
					}

					// convert the threshold & ROIs into a mask
					if (this.threshold != null || this.maskROIs != null)
					{
						try
						{
							int nSlices = this.inputImage.getNSlices();
							int nFrames = this.inputImage.getNFrames();
							DynamicMaskSelectorWorker worker;
							worker = new DynamicMaskSelectorWorker(this.organiserFrame,
																   this.getProgName(),
																   new ReadableImage[]{this.inputImage},
																   false,
																   (Float) null,
																   this.maskROIs,
																   this.threshold,
																   nFrames,
																   nSlices,
																   false,
																   0,
																   0,
																   this.monitorWorker, // the worker which we will monitor for cancels
																   false);

							// execute() starts the mask worker and get() blocks until it finishes.
							// This keeps mask creation inside this background thread.
							worker.execute();
							ExitStatus exitStatus = worker.get();
							switch (exitStatus)
							{
								case CANCELLED_BY_USER:
									// Marks this worker cancelled as well, so done() reports
									// "cancelled" and suppresses the error dialog.
									this.cancel(false);
									return ExitStatus.CANCELLED_BY_USER;
								case NORMAL:
									// The mask built from the threshold or ROIs replaces any mask
									// image field, which is null on this path.
									this.maskImage = worker.getBinaryMask();
									break;
								default:
									return exitStatus;
							} // end switch
						} // end try
						catch (InterruptedException e)
						{
							// worker has been cancelled
							return ExitStatus.CANCELLED_BY_USER;
						}
						catch (InvalidArgumentException e)
						{
							this.errorMessage = "could not create mask: " + e.getMessage();
							return ExitStatus.INVALID_ARGUMENT;
						}
					} // end if making a mask from threshold & ROIS

					// checkCancelled throws CancelledException once a cancel has been requested.
					// That is caught below and returned as CANCELLED_BY_USER.
					this.monitorWorker.checkCancelled("Masking input image");
					if (this.verbose)
						System.out.print(this.getProgName() + ": masking input image ...");

					if (this.verbose)
						System.out.println(" done.");

					this.monitorWorker.checkCancelled("Estimating bias field");
					if (this.verbose)
						System.out.println(this.getProgName() + ": estimating bias field.");

					// calculate the bias field with the uniformity corrector

					BiasFieldCorrector corrector = new BiasFieldCorrector(this.inputImage,
																		  this.correctedImage,
																		  this.biasField,
																		  this.maxIterations,
																		  CONVERGENCE_THRESHOLD,
																		  this.nLevels,
																		  FITTING_PARAMETER,
																		  this.maskImage,
																		  this.monitorWorker,
																		  this.verbose);

					// Fills both correctedImage and biasField using the mask, the iteration limit
					// and the levels of detail given.
					corrector.correct();

					// save the bias field if necessary
					if (this.writeBiasFieldFlag)
					{
						// The bias field is named from the input's suggested file name with
						// "_Bias" added as a suffix.
						String biasFieldFileName = ImageName.addSuffix(this.inputImage.getSuggestedFileName(),
																	   BIAS_SUFFIX);
						this.biasField.write(biasFieldFileName);
						if (this.verbose)
							System.out.println(this.getProgName() + ": wrote bias field to " + biasFieldFileName + ".");
					}
				} // end try
				finally // make sure any progress monitor is closed
				{
					// Only a monitor this worker created itself is closed. An outside
					// monitorWorker keeps its own.
					if (this.monitorWorker == this && this.indeterminateMonitor != null)
					{
						this.indeterminateMonitor.close();
						this.indeterminateMonitor = null;
					}
				}
			} // end if calculating the bias field from scratch
			else
			{
				// we've got a prepared bias field
				if (this.verbose)
					System.out.println(this.getProgName() + ": correcting using saved bias field " + this.biasFieldPath + ".");
				float[] biasFieldFloat = this.biasField.getPresentationPixelDataType().getPixelsAsFloat(this.biasField.getPix(true));
				float[] imageFloat = this.pixelDataType.getPixelsAsFloat(this.inputImage.getPix(true));
				int nCols = this.inputImage.getNCols();
				int nRows = this.inputImage.getNRows();
				int nSlices = this.inputImage.getNSlices();
				// The bias field must match the input in columns, rows and slices, but frames are
				// not compared. A single-volume bias field is applied to every frame.
				if (this.biasField.getNCols() != nCols)
					throw new InvalidImageException("incompatible number of columns in bias field image");
				if (this.biasField.getNRows() != nRows)
					throw new InvalidImageException("incompatible number of rows in bias field image");
				if (this.biasField.getNSlices() != nSlices)
					throw new InvalidImageException("incompatible number of slices in bias field image");
				// Integer division gives the number of volumes in a time series. For example, 100
				// slices in total with a 20-slice bias field gives 5 volumes, and every volume is
				// divided by the same bias field.
				int nVolumes = this.inputImage.getTotalNSlices() / nSlices; // may be more than one volume in case of a time series
				int corrImageIndex = 0;
				for (int vol = 0; vol < nVolumes; vol++) // for each volume
				{
					// Reset for each volume so the one bias volume is reused, while corrImageIndex
					// runs on through the whole input.
					int biasFieldIndex = 0;
					for (int sl = 0; sl < nSlices; sl++) // for each slice
					{
						for (int row = 0; row < nRows; row++) // for each row
						{
							// Each corrected pixel is the input pixel divided by the bias value at
							// the same position within its volume.
							for (int col = 0; col < nCols; col++) // for each column
								imageFloat[corrImageIndex++] /= biasFieldFloat[biasFieldIndex++];
						} // for each row
					} // for each slice
				} // for each volume
				// now copy the data.
				this.correctedImage.putPix(PixelDataType.FLOAT.coerce(imageFloat,
																	  this.pixelDataType,
																	  true),
										   true);
			} // end if using a prepared bias field


		} // end try
		catch (InvalidArgumentException iaE)
		{
			this.errorMessage = iaE.getMessage();
			return ExitStatus.INVALID_ARGUMENT;
		}
		catch (InvalidImageException iiE)
		{
			this.errorMessage = iiE.getMessage();
			return ExitStatus.INVALID_IMAGE_ERROR;
		}
		catch (IOException ioE)
		{
			// Every IOException reaching here is reported with the mask-creation message.
			this.errorMessage = "could not create mask: " + ioE.getMessage();
			return ExitStatus.IO_ERROR;
		}
		catch (CancelledException e)
		{
			return ExitStatus.CANCELLED_BY_USER;
		}
		catch (java.lang.OutOfMemoryError e)
		{
			this.errorMessage = "not enough memory - contact support for information " +
								"about how to increase the amount of memory available to Jim";
			return ExitStatus.OUT_OF_MEMORY;
		}
		catch (Throwable t)
		{
			// Unexpected throwables are sent to the error console as well as kept as the error
			// message.
			com.velsavia.platform.ErrorConsole.report(t);
			this.errorMessage = t.toString();
			return ExitStatus.INTERNAL_ERROR;
		}
		finally
		{
			try
			{
				// The corrected image goes into the viewer only when it was not written and
				// closed, the run was not cancelled, and the viewer's current image was unloaded.
				if (this.imageViewer != null && !this.closeAfterSave && !this.isCancelled())
				{
					if (this.imageViewer.unloadImage())
						this.imageViewer.setImage(this.correctedImage);
				}
				else if (this.closeAfterSave)
				{
					if (this.verbose)
						System.out.println(this.getProgName() + ": wrote corrected image to " +
										   correctedImage.getSuggestedFileName() + ".");
					// In closeAfterSave mode the output was already written in prepareOutputImage,
					// and this ends the worker's use of it.
					this.correctedImage.close();
				}
			}
			catch (InvalidImageException | IOException e)
			{
				this.errorMessage = e.getMessage();
				// A return inside finally takes the place of any status already returned by the
				// try block or its catches.
				return ExitStatus.IMAGE_WRITE_ERROR;
			}
		}

		return ExitStatus.NORMAL;
	} // doInBackground()


	/**
	 * Post process after uniformity correction.
	 * <br>
	 * Reports the status, and any error, to the organiser frame.
	 */
	@Override
	public void done()
	{
		if (this.organiserFrame != null)
		{
			if (this.isCancelled())
				this.organiserFrame.showStatus("cancelled");
			else
				this.organiserFrame.showStatus("uniformity correction done");

			// update the state of list of workers
			this.organiserFrame.removeActionWorker(this);
		}

		// The frame's status and worker list are updated before super.done(). The error dialog is
		// shown afterwards.
		super.done();

		// No error is shown for a cancelled run, even if an error message was set.
		if (!this.isCancelled() &&
			this.errorMessage != null &&
			this.organiserFrame != null)
		{
			this.organiserFrame.showError(this.errorMessage);
			this.organiserFrame.showStatus(this.errorMessage);
		}

	} // done()


	/**
	 * Get the corrected image.
	 */
	public WritableImage getCorrectedImage()
	{
		return this.correctedImage;
	} // getCorrectedImage()


	/**
	 * Get the bias field.
	 */
	public ReadableImage getBiasField()
	{
		return this.biasField;
	} // getBiasField()


	/**
	 * Append audit information.
	 *
	 * @param image the image whose audit information is to be appended.
	 */
	private void addAuditInfo(WritableImage image)
	{
		try
		{
			image.appendAuditInfo("Vendor",
								  "Example_Vendor_Ltd");
			image.appendAuditInfo("Class that created this image",
								  this.getClass().getName());
			image.appendAuditInfo("Build version",
								  com.velsavia.util.Build.getVersion());
			image.appendAuditInfo("InputImage",
								  this.inputImage.getSuggestedFileName());
			// Audit content depends on the mode: levels of detail and mask settings for an
			// estimated field, or the bias-field path for a prepared one.
			if (this.biasFieldPath == null)
			{
				image.appendAuditInfo("Number of levels-of-detail",
									  Integer.toString(this.nLevels));
				DynamicMaskSelectorWorker.appendMaskAuditInfo(image,
															  this.threshold,
															  this.maskImage,
															  this.maskROIFile);
			}
			else
				image.appendAuditInfo("Applied bias field image",
									  this.biasFieldPath);

		}
		catch (IOException e)
		{
			// A failure to append audit information is ignored, and the image is still used.
			return;
		}
	} // addAuditInfo()

} // class UnicorrWorker
