package com.velsavia.apps.qfat;

import com.velsavia.image.ComplexMode;
import com.velsavia.image.DoubleComplex;
import com.velsavia.image.Histogram;
import com.velsavia.image.ImageSaveException;
import com.velsavia.image.ImageUtils;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.ParameterNotSetException;
import com.velsavia.image.PhaseImage;
import com.velsavia.image.PixelDataType;
import com.velsavia.image.ReadableImage;
import com.velsavia.image.WritableImage;
import com.velsavia.imagedisplay.ImageViewer;
import com.velsavia.math.NotFittedException;
import com.velsavia.multisliceimage.ImageName;
import com.velsavia.multisliceimage.InfoStorer;
import com.velsavia.platform.ExitStatus;
import com.velsavia.util.Build;
import com.velsavia.util.CancelledException;
import com.velsavia.util.InfoItem;
import com.velsavia.util.InfoList;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.LocaleIndependentFormats;
import com.velsavia.util.MonitorWorker;
import com.velsavia.util.Twiddler;

import java.io.IOException;
import java.util.TreeSet;

import javax.swing.ProgressMonitor;

import lombok.SneakyThrows;

/**
 * Worker thread that performs fat/water separation.
 * 
 */
public final class QFatWorker extends MonitorWorker
{
	final static String RESOURCE_PATH = "/com/velsavia/apps/qfat";

	/** Array of input image(s). */
	ReadableImage[] images;
	
	/** The UI, or null if not used in command-line mode. */
	final QFatFrame ui;

	/** The image viewer for displaying intermediate results. */
	final ImageViewer progressSink;
	
	/** viewer to use if none specified. */
	ImageViewer fallbackSink;
	
	/** the output parameter images. */
	final WritableImage[] outputImages;
	
	/** number of columns in first image (should be the same for all.) */
	private int nCols;
	
	/** number of rows in first image. */
	private int nRows;
	
	/** number of slices in each location for first image (should be the same for all.) */
	private int nSlices;
	
	/** number of total slices the first image. */
	private int nTotalSlices;
	
	/** Number of pixels in a slice. */
	private final int pixelsPerSlice;
	
 	/** number of slice locations. */
	private final int sliceLocations;
	
	/** number of echoes. */
	private final int echoCount;
	
	/** slice-by-slice fitting? */
	private final boolean sliceBySlice;
	
	/** hybrid fitting? */
	private final boolean hybridFitting;
	
	/** magnitude/phase data? */
	boolean usesMagnitudePhase = false;
	
	/** voxel x-size. */
	float pixelXSize = 1.0f;
	
	/** voxel y-size. */
	float pixelYSize = 1.0f;
	
	/** voxel z-size. */
	float pixelZSize = 1.0f;
	
	/** zero background? */
	private final boolean zeroBackground;

	/** indexed/sorted pairs of image number and slice number. */
	final SliceSortKey[] samples;
	
	/** the object that does the actual fitting. */
	final QFatEstimator fitter;
	
	/** verbose output? */
	final boolean verbose;
	
	
	/**
	 * Constructor for command-line use.
	 * @param images the input images.
	 * @param larmorFrequency the Larmor frequency (Hz) to search around (if <code>null</code>, we will try to work it out from the image metadata).
	 * @param echoTimes the echo times to use (if <code>null</code>, we will try to work them out from the image metadata).
	 * @param fatSpectrum the fat spectrum.
	 * @param deltaB0Range the range of ppm B0 values to search.
	 * @param smoothness the B0 smoothness prior.
	 * @param maxNodes maximum number of graph nodes (in millions).
	 * @param minT2 minimum T2 value to fit, in ms (can be null).
	 * @param maxT2 maximum T2 value to fit, in ms (can be null).
	 *  @param hybridFitting hybrid, complex/magnitude fitting?
	 *  @param reverseAssignments assume the fat field is assigned before the water field?
	 *  @param sliceBySlice fit one slice at a time?
	 *  @param zeroBackground if true, set background voxels to 0.0 in parameter maps.
	 *  @param verbose verbose messages?
	 *  
	 * @throws ImageSaveException  if the required image cannot be saved.
	 * @throws InvalidImageException if the image is invalid.
	 * @throws NotFittedException if there is an error in fitting.
	 * @throws InvalidArgumentException if an argument is invalid.
	 */
	public QFatWorker(final ReadableImage[] images,
			  		  final Double larmorFrequency,
					  final float[] echoTimes,
					  final FatSpectrum fatSpectrum,
					  final Double deltaB0Range,
					  final Smoothness smoothness,
					  final int maxNodes,
					  final Float minT2,
					  final Float maxT2,
					  final boolean hybridFitting,
					  final boolean reverseAssignments,
					  final boolean sliceBySlice,
					  final boolean zeroBackground,
					  final boolean verbose)
		throws ImageSaveException, InvalidImageException, NotFittedException, InvalidArgumentException
	{
		this(images,
			 (QFatFrame)null,
			 (ImageViewer)null,
			 larmorFrequency,
			 echoTimes,
			 fatSpectrum,
			 deltaB0Range,
			 smoothness,
			 maxNodes,
			 minT2,
			 maxT2,
			 hybridFitting,
			 reverseAssignments,
			 sliceBySlice,
			 zeroBackground,
			 verbose);
	}

	/**
	 * Constructor with an optional UI and progress viewer.
	 * @param images the input images.
	 * @param ui the UI (if used).
	 * @param progressSink for showing progress.
	 * @param larmorFrequency the Larmor frequency (Hz) to search around (if <code>null</code>, we will try to work it out from the image metadata).
	 * @param echoTimes the echo times to use (if <code>null</code>, we will try to work them out from the image metadata).
	 * @param fatSpectrum the fat spectrum.
	 * @param deltaB0Range the range of ppm B0 values to search.
	 * @param smoothness the B0 smoothness prior.
	 * @param maxNodes maximum number of graph nodes (in millions).
	 * @param minT2 minimum T2 value to fit, in ms (can be null).
	 * @param maxT2 maximum T2 value to fit, in ms (can be null).
	 *  @param hybridFitting hybrid, complex/magnitude fitting?
	 *  @param reverseAssignments assume the fat field is assigned before the water field?
	 *  @param sliceBySlice fit one slice at a time?
	 *  @param zeroBackground if true, set background voxels to 0.0 in parameter maps.
	 *  @param verbose verbose messages?
	 *  
	 * @throws ImageSaveException  if the required image cannot be saved.
	 * @throws InvalidImageException if the image is invalid.
	 * @throws NotFittedException if there is an error in fitting.
	 * @throws InvalidArgumentException if an argument is invalid.
	 */
	public QFatWorker(final ReadableImage[] images,
					  final QFatFrame ui,
					  final ImageViewer progressSink,
					  final Double larmorFrequency,
					  final float[] echoTimes,
					  final FatSpectrum fatSpectrum,
					  final Double deltaB0Range,
					  final Smoothness smoothness,
					  final int maxNodes,
					  final Float minT2,
					  final Float maxT2,
					  final boolean hybridFitting,
					  final boolean reverseAssignments,
					  final boolean sliceBySlice,
					  final boolean zeroBackground,
					  final boolean verbose)
		throws ImageSaveException, InvalidImageException, NotFittedException, InvalidArgumentException
	{
		super(ui, "QFat");
		this.ui = ui;
		this.progressSink = progressSink;
		this.hybridFitting = hybridFitting;
		this.sliceBySlice = sliceBySlice;
		this.zeroBackground = zeroBackground;
		this.verbose = verbose;
		
		// This must run before pixelsPerSlice is computed, because it sets nCols, nRows and the
		// voxel sizes from the first image.
		this.checkImages(images);
		this.images = images;
		
		this.pixelsPerSlice = this.nCols * this.nRows;
		
		// When no frequency is given it is read from the first image's metadata, which throws if
		// the frequency is absent.
		Double theLarmorFrequency = larmorFrequency; // initial claim, not final.
		if (theLarmorFrequency == null)
		{
			theLarmorFrequency = this.larmorFrequency(images[0]);
		}

		float[] theEchoTimes = echoTimes;
		if (theEchoTimes == null)
		{
			theEchoTimes = echoTimes(images);
		}
		// Metadata echo times come from a sorted set, so this counts distinct times. At least 2
		// are needed.
		this.echoCount = theEchoTimes.length;
		if (this.echoCount == 0)
			throw new InvalidImageException("could not find echo times from the image(s)");
		else if (this.echoCount < 2)
			throw new InvalidImageException("at least 2 unique echo times are needed; only " + this.echoCount + " found");

		// work out a sort order for ascending echo time
		this.samples = buildSamples(images, theEchoTimes);
		
		if (images.length == 1 && images[0].getStoredPixelDataType().isComplex())
		{
			// For a single complex image every stored slice is one sample, so locations are total
			// slices divided by echo count using integer division. 120 slices with 6 echoes gives
			// 20.
			this.sliceLocations = this.samples.length / this.echoCount;
		}
		else if (images[0].getStoredPixelDataType().isComplex())
		{
			// Several complex images are read as one image per echo, so each image's total slice
			// count is the number of locations.
			this.sliceLocations = images[0].getTotalNSlices();
		}
		else
		{
			// look for blocks of the same complex mode
			int realCount = 0, imagCount = 0, magCount = 0, phaseCount = 0;
			for (final SliceSortKey key : this.samples)
			{
				// count dodgy mixes
				if (key.mode == ComplexMode.REAL)
					realCount++;
				else if (key.mode == ComplexMode.IMAGINARY)
					imagCount++;
				else if (key.mode == ComplexMode.MAGNITUDE)
					magCount++;
				else if (key.mode == ComplexMode.PHASE)
					phaseCount++;
			}
			// This is reached only when no slice was identified as real, imaginary, magnitude or
			// phase.
			if (realCount == 0 && imagCount == 0 && magCount == 0 && phaseCount == 0)
				throw new InvalidImageException("input image must contain both real and imaginary, or both magnitude and phase data");
			
			if (realCount == imagCount && realCount > 0)
			{
				// Real and imaginary slices must come in equal numbers, with each echo
				// contributing one of each per location. 120 of each with 6 echoes gives 20
				// locations. Keys whose mode was not found count as none of the four modes.
				this.sliceLocations = realCount / this.echoCount;
				this.usesMagnitudePhase = false;
			}
			else if (magCount == phaseCount && magCount > 0)
			{
				this.sliceLocations = magCount / this.echoCount;
				this.usesMagnitudePhase = true;
			}
			else
				throw new InvalidImageException("could not determine number of slice locations; mismatched number of real/imaginary or magnitude/phase images.");
		}
	
		double maxPhase = 0.0;
		for (final float TE : theEchoTimes)
		{
			// The frequency offset is 3.5 ppm of the Larmor frequency. At 64 MHz that is 224 Hz,
			// so TE 2 gives a phase of about 2815, while TE 0.0005 gives about 0.70 and fails the
			// check below. Only the largest echo time has to reach 1.0.
			final double phase = 2.0D*StrictMath.PI * (theLarmorFrequency*3.5/1e6D) * TE;
			if (phase > maxPhase)
				maxPhase = phase;
		}
		if (maxPhase < 1.0)
			throw new InvalidArgumentException("infeasibly short echo times; are they specified in milliseconds?");
		
		// The search range defaults to 6.0 ppm when none is given.
		Double theDeltaB0Range = deltaB0Range; // initial claim, not final.
		if (theDeltaB0Range  == null)
			theDeltaB0Range = 6.0;
		
		// In slice-by-slice mode the estimator is sized for a single slice, since fitField then
		// receives one slice at a time. The node limit is given in millions, so a maxNodes above
		// 2147 exceeds the int range.
		this.fitter = new QFatEstimator(theLarmorFrequency, this.nCols, this.nRows, sliceBySlice ? 1 : this.sliceLocations, this.sliceLocations,
										theEchoTimes,
										fatSpectrum, theDeltaB0Range, smoothness, maxNodes * 1000000, minT2, maxT2, hybridFitting, reverseAssignments, zeroBackground,
										this, verbose);
		
		
		this.outputImages = this.createOutputImages(images, theLarmorFrequency, theEchoTimes, fatSpectrum, theDeltaB0Range, smoothness, maxNodes, minT2, maxT2, hybridFitting, reverseAssignments, sliceBySlice, zeroBackground);
		
	} // QFatWorker constructor

	
	/**
	 * The background work.
	 * @return the ExitStatus
	 */
	@Override
	public ExitStatus doInBackground()
	{		
		// set the thread priority to a comfortable value
		Thread.currentThread().setPriority(Thread.NORM_PRIORITY - 1);

		int counter = 0;
		// The progress monitor exists only with a UI, and cancellation is checked only then.
		if (this.ui != null)
		{
			final int max;
			if (this.sliceBySlice)
				max = this.sliceLocations*5 + 2; // set large enough that we don't go off the end (done by fit class)
			else
				max = 6; // set large enough that we don't go off the end (done by fit class)
			
			// set up the progress monitor dialog box
			this.monitor = new ProgressMonitor(this.ui, "Fat/water separation", "Reading images ...", 0, max);
			this.ui.showStatus("reading images ...");
		}
		
		try
		{
        	// read the complex data into memory; it will be discarded when no longer needed.
            final DoubleComplex[][] theComplexData = QFatWorker.this.readComplexData(QFatWorker.this.images,
        			 																 QFatWorker.this.nCols,
        			 																 QFatWorker.this.nRows,
        			 																 QFatWorker.this.sliceLocations,
        			 																 QFatWorker.this.echoCount,
        			 																 QFatWorker.this.samples,
        			 																 QFatWorker.this.usesMagnitudePhase,
        			 																 this.verbose);
            // don't need the input images any more.
            for (final ReadableImage img : QFatWorker.this.images)
            {
            	// Input images are closed once their data is in memory. A close failure is ignored
            	// because nothing more is read from them.
            	try
            	{
            		img.close();
            	}
        		catch (final IOException ignored)
        		{ }
            }
            
            if (this.ui != null)
        		this.checkCancelled("Thresholding ...", counter++);
			
        	double threshold = 0.0D;
			if (this.zeroBackground)
			{
				final int pixelCount = this.pixelsPerSlice * this.sliceLocations;
				// Moduli are never negative, so starting from zero yields each voxel's largest
				// modulus over all echoes.
				final double[] voxelMagnitudes = new double[pixelCount]; // initialized to zeroes
				for (int pixel = 0; pixel < pixelCount; pixel++)
				{ // find the maximum magnitude for this pixel (voxel scale)
					for (int echo = 0; echo < this.echoCount; echo++)
					{
						if (theComplexData[echo][pixel].getMod() > voxelMagnitudes[pixel])
							voxelMagnitudes[pixel] = theComplexData[echo][pixel].getMod();
					}
				}
				// The background threshold is one twentieth of the intensity at the 0.98
				// cumulative point of the histogram of per-voxel maxima, so 1000 gives 50. It
				// stays 0.0 when background zeroing is off.
				threshold = new Histogram(voxelMagnitudes, PixelDataType.DOUBLE).getCumulativeIntensity(0.98F, true) / 20.0D;
				if (this.verbose)
					System.out.println("QFat: threshold=" + LocaleIndependentFormats.TWO_DP_FORMAT.format(threshold));
				if (this.ui != null)
					this.checkCancelled("Threshold=" + threshold, counter++);
			}

			int nOutputImages = this.outputImages.length;
			
			if (this.sliceBySlice)
			{
				// This buffer is overwritten on every pass of the slice loop. Only the float
				// arrays returned by fitField are written out for each slice.
				final DoubleComplex[][] theSlicecomplexData = new DoubleComplex[this.echoCount][this.pixelsPerSlice]; // original complex data recycled here.
				for (int s = 0; s < this.sliceLocations; s++)
				{
					if (this.verbose)
						System.out.println("QFat: processing slice " + (s+1) + ".");
	            	// copy the relevant data
	            	for (int pixel = 0; pixel < this.pixelsPerSlice; pixel++)
	          			for (int echo = 0; echo < this.echoCount; echo++)
	           				theSlicecomplexData[echo][pixel] = theComplexData[echo][s*this.pixelsPerSlice + pixel];
	            	
	            	final float[][] thePixels = this.fitter.fitField(theSlicecomplexData,
							                				         QFatWorker.this.pixelXSize,
								 								 	 QFatWorker.this.pixelYSize,
								 								 	 QFatWorker.this.pixelZSize,
								 								 	 threshold,
								 								 	 counter);
					
				    // output each parameter in turn
				    for (int i = 0; i < nOutputImages; i++)
				    {
						{
							// Row i of the fit result is written to the output created for
							// parameter name i, at slice location s.
							this.outputImages[i].putSlice(thePixels[i], s);
						}
				    }
				    
				    // This keeps the count in step with the 5 steps per slice reserved in the
				    // monitor maximum.
				    counter += 5;
				} // fitting slice-by-slice
			}
			else
			{ // do complete fit
				final float[][] thePixels = this.fitter.fitField(theComplexData,
					                							 QFatWorker.this.pixelXSize,
						 										 QFatWorker.this.pixelYSize,
						 										 QFatWorker.this.pixelZSize,
						 										 threshold,
						 										 0);

			    // output each parameter in turn
			    for (int i = 0; i < nOutputImages; i++)
			    {
					{
						this.outputImages[i].putPix(thePixels[i], true);
					}
			    }
			    
				counter += 5;
			}

			// close the output images
            for (int i = 0; i < nOutputImages; i++)
            {
		        try
				{
		            this.outputImages[i].close();
				}
				catch (final IOException ignored)
				{ }
            }
		}
		catch (final InvalidArgumentException iae)
		{
			ImageUtils.closeImages(this.outputImages);
			this.errorMessage = iae.getMessage();
			return ExitStatus.INVALID_ARGUMENT;
		}
		catch (final InvalidImageException e)
		{
			ImageUtils.closeImages(this.outputImages);
			this.errorMessage = e.getMessage();
			return ExitStatus.INVALID_IMAGE_ERROR;
		}
		catch (final IOException e)
		{
			ImageUtils.closeImages(this.outputImages);
			this.errorMessage = e.getMessage();
			return ExitStatus.IO_ERROR;
		}
		catch (final CancelledException e)
		{
			ImageUtils.closeImages(this.outputImages);
			// Cancellation leaves errorMessage unset, so done() reports no error.
			return ExitStatus.CANCELLED_BY_USER;
		}
		
		return ExitStatus.NORMAL;
	} // doInBackground() method

	
	/**
	 * post-processing routine that is automatically called when doInBackground has finished.
	 */
	@SuppressWarnings("all")
	@Override
	public void done()
	{		
		// The worker is removed from the UI before super.done(). Errors are shown only in the UI
		// and only when the work was not cancelled; in command-line mode nothing is reported here.
		if (this.ui != null)
		{
			this.ui.removeActionWorker(this);
			this.ui.showStatus("fat/water separation complete");
		}
		
		super.done();
		
		if (!this.isCancelled())
			if (this.errorMessage != null)
			{
				if (this.ui != null)
				{
					this.ui.showStatus(this.errorMessage);
					this.ui.showError(this.errorMessage);
				}
				return;
			}

		return;
	} // done() method
	

	/**
	 * Check the input images for consistency and compatibility.
	 * @param localImgs the input images.
	 * @throws InvalidArgumentException if the input images are not consistent and compatible.
	 */
	private void checkImages(final ReadableImage[] localImgs)
		throws InvalidArgumentException
	{
		// check all images are of the same pixel data type and compatible dimensions
		PixelDataType imageInformationPixelDataType = null;
		int nImages = localImgs.length;
		for (int imageCtr = 0; imageCtr < nImages; imageCtr++)
		{
			// All images must share the presentation pixel type. The first image sets that type
			// and the dimensions the others are checked against.
			final PixelDataType pixelType = localImgs[imageCtr].getPresentationPixelDataType();
			if (imageCtr == 0)
				imageInformationPixelDataType = pixelType;
			else if (imageInformationPixelDataType != pixelType)
				throw new InvalidArgumentException("images with mixed pixel data types cannot be processed");
			
			final int nColsThis = localImgs[imageCtr].getNCols();
			final int nRowsThis = localImgs[imageCtr].getNRows();
			final int nSlicesThis = localImgs[imageCtr].getNSlices();
			final int nTotalSlicesThis = localImgs[imageCtr].getTotalNSlices();
			if (imageCtr > 0)
			{
				if (nColsThis != this.nCols)
					throw new InvalidArgumentException("number of columns in input image " + localImgs[imageCtr].getSuggestedFileName() + " does not match the number in the first image");
			}
			else
				this.nCols = nColsThis;
			
			if (imageCtr > 0)
			{
				if (nRowsThis != this.nRows)
					throw new InvalidArgumentException("number of rows in input image " + localImgs[imageCtr].getSuggestedFileName() + " does not match the number in the first image");
			}
			else
				this.nRows = nRowsThis;
			
			if (imageCtr > 0)
			{
				if (nSlicesThis != this.nSlices)
					throw new InvalidArgumentException("number of slices in input image " + localImgs[imageCtr].getSuggestedFileName() + " does not match the number in the first image");
			}
			else
				this.nSlices = nSlicesThis;
			
			if (imageCtr > 0)
			{
				if (nTotalSlicesThis != this.nTotalSlices)
					throw new InvalidArgumentException("number of slices in input image " + localImgs[imageCtr].getSuggestedFileName() + " does not match the number in the first image");
			}
			else
				this.nTotalSlices = nTotalSlicesThis;
			
			if (imageCtr == 0)
			{
				try
				{
					// Voxel sizes come from the first image only and stay 1.0 where unset.
					this.pixelXSize = localImgs[imageCtr].getPixelXSize();
				}
				catch (final ParameterNotSetException ignored) { }
				try
				{
					this.pixelYSize = localImgs[imageCtr].getPixelYSize();
				}
				catch (final ParameterNotSetException ignored) { }
				try
				{
					this.pixelZSize = localImgs[imageCtr].getPixelZSize();
				}
				catch (final ParameterNotSetException ignored) { }
			}
		} // for (imageCtr etc.)
	} // checkImages() method


	/**
	 * Create output images for the different quantities that we will calculate.
	 * @param localImgs the images.
	 * @param larmorFrequency the Larmor frequency (Hz).
	 * @param echoTimes the echo times to use (ms).
	 * @param fatSpectrum the fat spectrum to use
	 * @param deltaB0Range range of B0 to search, ppm.
	 * @param smoothness the B0 smoothness
	 * @param maxNodes maximum number of graph nodes (in millions)
	 * @param minT2 minimum T2 value to fit, in ms (can be null).
	 * @param maxT2 maximum T2 value to fit, in ms (can be null).
	 *  @param hybridFitting hybrid, complex/magnitude fitting?
	 *  @param reverseAssignments assume the fat field is assigned before the water field?
	 *  @param sliceBySlice fit one slice at a time?
	 *  @param zeroBackground if true, set background voxels to 0.0 in parameter maps.

	 * @return the newly created images.
	 * @throws ImageSaveException if there was a problem creating the new images.
	 * @throws InvalidImageException if the wrong image type is input
	 */
	private WritableImage[] createOutputImages(final ReadableImage[] localImgs,
											   final Double larmorFrequency,
											   final float[] echoTimes,
											   final FatSpectrum fatSpectrum,
											   final Double deltaB0Range,
											   final Smoothness smoothness,
											   final int maxNodes,
											   final Float minT2,
											   final Float maxT2,
											   final boolean hybridFitting,
											   final boolean reverseAssignments,
											   final boolean sliceBySlice,
											   final boolean zeroBackground)
		throws ImageSaveException, InvalidImageException
	{
		final String[] parameterNames = QFatEstimator.getParameterNames();
		final int nImages = parameterNames.length;
		final WritableImage[] outputImages = new WritableImage[nImages];
		for (int i = 0; i < nImages; i++)
		{
			final String newFileName = ImageName.addSuffix(localImgs[0].getSuggestedFileName(), "_" + parameterNames[i]);
			try
			{
				// Each output is based on the first input image and has one float slice per
				// location.
				outputImages[i] = ImageUtils.getWritableImage(localImgs[0],
															  ImageUtils.getWritableImageClass(localImgs[0].getClass()),
															  this.sliceLocations,
															  PixelDataType.FLOAT);
				outputImages[i].appendAuditInfo("Vendor", "Sample_Vendor_Co");
				outputImages[i].appendAuditInfo("Build version", Build.getVersion());
				outputImages[i].appendAuditInfo("Class that created this image", QFat.class.getSimpleName());
				outputImages[i].appendAuditInfo("Larmor frequency (Hz)", Double.toString(larmorFrequency));
				final StringBuilder sb = new StringBuilder();
				int ctr = 0;
				for (final float TE : echoTimes)
				{
					sb.append(Float.toString(TE));
					if (ctr != echoTimes.length-1)
						sb.append(",");
					ctr++;
				}
				outputImages[i].appendAuditInfo("Echo times", sb.toString());
				outputImages[i].appendAuditInfo("B0 search range", Double.toString(deltaB0Range) + " ppm");
				outputImages[i].appendAuditInfo("Min T2", (minT2 == null) ? "none" : Float.toString(minT2));
				outputImages[i].appendAuditInfo("Max T2", (maxT2 == null) ? "none" : Float.toString(maxT2));
				outputImages[i].appendAuditInfo("Fat spectrum", fatSpectrum.toString());
				outputImages[i].appendAuditInfo("B0 smoothness", smoothness.toString());
				// This records the node limit as a node count rather than in millions, as passed
				// to the estimator.
				outputImages[i].appendAuditInfo("Max. graph nodes", Integer.toString(maxNodes * 1000000));
				outputImages[i].appendAuditInfo("Slice-by-slice fitting", sliceBySlice ? "yes" : "no");
				outputImages[i].appendAuditInfo("Hybrid complex/magnitude fitting", hybridFitting ? "yes" : "no");
				outputImages[i].appendAuditInfo("Reverse assignments", reverseAssignments ? "yes" : "no");
				outputImages[i].appendAuditInfo("Zero background", zeroBackground ? "yes" : "no");
    			StringBuilder sb2;
     			if (localImgs[0].getSuggestedFileName() == null)
     				sb2 = new StringBuilder("<unknown>");
        		else
     				sb2 = new StringBuilder(localImgs[0].getSuggestedFileName());
    			for (int imgCtr = 1; imgCtr < localImgs.length; imgCtr++)
    			{
    				if (localImgs[imgCtr].getSuggestedFileName() == null)
    					sb2.append(",<unknown>");
    				else
    					sb2.append("," + localImgs[imgCtr].getSuggestedFileName());
    			}
				outputImages[i].appendAuditInfo("Input images", sb2.toString());
				outputImages[i].write(newFileName);
				outputImages[i].close();
				// The image is written and closed, then reopened by file name, so later putSlice
				// and putPix calls go through an image opened from the saved file with its audit
				// entries.
				outputImages[i] = ImageUtils.getWritableImage(newFileName);
			}
			catch (IOException e)
			{
				// Any I/O failure while creating an output is rethrown as ImageSaveException
				// naming the file. Outputs already created are left in place.
				throw new ImageSaveException("could not create output image " + newFileName + ": " + e.getMessage());
			}
		} // for each parameter

		return outputImages;
	} // createOutputImages() method


   /**
	* Method that finds the Larmor frequency from the image metadata.
	* This only works if the images are an instance of the {@link InfoStorer} class.
	* @param localImg the image.
	* @return the working Larmor frequency.
	*/
	@SneakyThrows
	private double larmorFrequency(final ReadableImage localImg)
	{
		// try and get the larmor frequency from the image dicom info list
		if (localImg instanceof InfoStorer)
		{
			final InfoList infoList = ((InfoStorer)localImg).getInfoList();
			for (final InfoItem item : infoList)
			{
				final String name = item.getName();
				// This matches the DICOM Imaging Frequency item or any item whose name contains
				// "BF1". The first value that parses as a number wins, and non-numeric values are
				// skipped.
				if (name.indexOf("<0x0018, 0x0084> Decimal String, ACQ Imaging Frequency") >= 0 ||
					name.indexOf("BF1") >= 0) // also check for 'BF1'
				{
					// Values are in MHz, so "63.87" returns 63870000 Hz.
					final String value = item.getValue();
					try
					{
						// it is in MHz, so need conversion to Hz
						return Double.parseDouble(value) * 1.0e6D;
					}
					catch (final NumberFormatException ignored)
					{
					}
				}
			}
		}

		// didn't find it.
		throw new InvalidImageException("Larmor frequency could not be found from image; specify B0 field strength in Tesla with option -" + QFat.FIELD_STRENGTH_OPTION.getOpt());
	} // larmorFrequency() method


	/**
	 * Work out the set of unique echo times from a list of image(s)
	 * @param localImgs the input image(s).
	 * @return a float[] of echo times; an InvalidImageException is thrown if the information is not present in the image. 
	 */
	@SneakyThrows
	private float[] echoTimes(final ReadableImage[] localImgs)
	{
		// The TreeSet both removes repeated echo times and sorts them ascending, so slices at 2.4,
		// 1.2 and 2.4 give [1.2, 2.4]. Any slice without a TE aborts with an exception, even if
		// other slices have one.
		final TreeSet<Float> echoTimeSet = new TreeSet<Float>(); // echo times sorted here
		int imageCtr = 0;
		for (final ReadableImage i : localImgs)
		{
			final int nTotalSlices = i.getTotalNSlices();
			for (int s = 0; s < nTotalSlices; s++)
			{
				final Float echoTime = localImgs[imageCtr].getScanTE(s);
				if (echoTime == null)
					throw new InvalidImageException("echo times could not be found from input image " + (imageCtr+1) + "; specify echo times with option -" + QFat.ECHO_TIMES_OPTION.getOpt());
				echoTimeSet.add(echoTime);
			}
			imageCtr++;
		} // for each input image

		final int echoCount = echoTimeSet.size();
		final Float[] tempEchoTimes = echoTimeSet.toArray(new Float[0]);
		final float[] echoTimes = new float[tempEchoTimes.length];
		for (int i = 0; i < echoTimes.length; i++)
			echoTimes[i] = tempEchoTimes[i];
		return echoTimes;
	} // echoTimes() method

	
	/**
	 * Build the samples array that will help us to read magnitude an phase data in a suitable order for later use.
	 * @param localImgs the input image(s).
	 * @param echoTimes the echo time(s) to use.
	 * @return a SliceSortKey[] array.
	 */
	@SneakyThrows
	private SliceSortKey[] buildSamples(final ReadableImage[] localImgs,
										final float[] echoTimes)
	{
		SliceSortKey[] samples;
		final int imageCount = localImgs.length;
		if (imageCount == 1 && localImgs[0].getStoredPixelDataType().isComplex())
		{
			// input is a single set of complex image(s)
			int s = 0;
			final int totalNSlices = localImgs[0].getTotalNSlices(); // 1 or more
			final int nEcholocations = totalNSlices / echoTimes.length; // 1 or more

			samples = new SliceSortKey[totalNSlices];
			int slicesThisEcho = 0;
			int echoCtr = 0;
			for (int i = 0; i < totalNSlices; i++)
			{
				if (slicesThisEcho == nEcholocations)
				{
					slicesThisEcho = 0;
					echoCtr++;
				}
				samples[i] = new SliceSortKey(0, s++, null, echoTimes[echoCtr]);
				slicesThisEcho++;
			}
		}
		else
		{	
			// input has multiple image(s) - each image can be magnitude/phase, real/imaginary, or complex.
			final TreeSet<SliceSortKey> treeSet = new TreeSet<SliceSortKey>();
			for (int imageCtr = 0; imageCtr < imageCount; imageCtr++)
			{
				final ReadableImage image = localImgs[imageCtr];
				final int nTotalSlices = image.getTotalNSlices(); // 1 or more
				// Non-complex inputs must be InfoStorer images, since each slice's complex mode is
				// read from their info lists. Any other image is rejected.
				if (localImgs[imageCtr] instanceof InfoStorer)
				{
					final InfoStorer infoStorer = (InfoStorer)localImgs[imageCtr];
					final InfoList imageInfo = infoStorer.getInfoList();
					final ComplexMode imageComplexMode = modeFromInfo(imageInfo);
					for (int s = 0; s < nTotalSlices; s++)
					{
						// we have to work out the complex mode here, as different slices can have different magnitude/phase assignments
						ComplexMode sliceComplexMode;
						// A null image-level mode falls back to the slice's own info list. A slice
						// with no mode there keeps null.
						if (imageComplexMode == null)
						{
							final InfoList sliceInfo = infoStorer.getSliceInfoList(s);
							sliceComplexMode = modeFromInfo(sliceInfo);
						}
						else
							sliceComplexMode = imageComplexMode;
						
						final Float TE = image.getScanTE(s);
						if (TE != null)
							treeSet.add(new SliceSortKey(imageCtr, s, sliceComplexMode, TE));
						else if (echoTimes != null)
						{ // if we can't find an echo time associated with the slice, we have to assume that they are not interleaved
							// Without a per-slice TE, the images are taken as equal consecutive
							// blocks with one echo per block. With 4 images of 10 slices and 2
							// echoes the divisor is 20, so images 0 and 1 get echo 0 and images 2
							// and 3 get echo 1. Every slice of an image gets the same echo time.
							final int echoCtr = ((imageCtr*nTotalSlices)) / (nTotalSlices * imageCount / echoTimes.length);
							treeSet.add(new SliceSortKey(imageCtr, s, sliceComplexMode, echoTimes[echoCtr]));
						}
						else
							throw new InvalidImageException("echo time could not be found from image; specify echo times with option -" + 
							                                QFat.ECHO_TIMES_OPTION.getOpt() + ".");
					} // for each slice
				} // if localImgs[imageCtr] instanceof InfoStorer
				else
					throw new InvalidImageException(localImgs[imageCtr].getSuggestedFileName() + " is not Complex " + 
				                                    "and is not a format that stores the image information needed by this programme");
			} // for each input image

			// The TreeSet keeps only one of any keys that compare equal, so duplicates shorten
			// this array and lower the mode counts from which the constructor derives slice
			// locations.
			samples = treeSet.toArray(new SliceSortKey[0]);
		}

		return samples;
	} // buildSamples() method

	
	/**
	 * Reads complex data from the input image(s) into an array for processing.
	 * @param localImgs the input image, magnitude, and phase images.
	 * @param nCols number of columns in input images.
	 * @param nRows number of rows in input images.
	 * @param nSlices the number of slice locations.
	 * @param nEchoes the number of echoes.
	 * @param samples indexed/sorted pairs of image number and slice number.
	 * @param usesMagnitudePhase data is magnitude/phase (if not, it is real/imaginary).
	 * @param verbose verbose output? 
	 * @return the complex data
	 * @throws InvalidArgumentException if there is an error with magnitude/phase data
	 * @throws InvalidImageException if the pixels of an input image cannot be read.
	 */
	private DoubleComplex[][] readComplexData(final ReadableImage[] localImgs,
											  final int nCols,
											  final int nRows,
											  final int nSlices,
											  final int nEchoes,
											  final SliceSortKey[] samples,
											  final boolean usesMagnitudePhase,
											  final boolean verbose)
		throws InvalidArgumentException, InvalidImageException
    {
    	final int pixelsPerSlice = nCols * nRows;
    	
		// set up array for final data
		final DoubleComplex[][] complexData = new DoubleComplex[nEchoes][pixelsPerSlice * nSlices]; // main array re-used for later fitting; main loop is over echoes
		
		Twiddler twiddler = null;
		if (verbose)
		{
			System.out.print("QFat: reading image data ");
			twiddler = new Twiddler();
		}
		
		float[] phase; // phase map in radians; reused for each slice
		
		if (localImgs[0].getStoredPixelDataType().isComplex())
		{
			final PixelDataType pixelType = localImgs[0].getStoredPixelDataType();
			if (localImgs.length == 1)
			{
				for (int sliceCtr = 0; sliceCtr < nSlices; sliceCtr++)
				{
					for (int echoCtr = 0; echoCtr < nEchoes; echoCtr++)
					{
						if (twiddler != null)
							twiddler.twiddle();
						
						// A single complex image holds the echoes as consecutive blocks of nSlices
						// stored slices, so with 20 locations echo 2, slice 5 reads stored slice
						// 45.
						final int index = samples[sliceCtr + echoCtr*nSlices].slice;
							
						if (pixelType == PixelDataType.COMPLEX)
						{
							// Complex pixels are stored as interleaved pairs, with the real part
							// at 2i and the imaginary part at 2i+1.
							final float[] pix = (float[])localImgs[0].getSlice(index);
							for (int i = 0; i < pixelsPerSlice; i++)
								complexData[echoCtr][sliceCtr*pixelsPerSlice+i] = new DoubleComplex(pix[2*i], pix[2*i+1]);
						}
						else
						{
							final double[] pix = (double[])localImgs[0].getSlice(index);
							for (int i = 0; i < pixelsPerSlice; i++)
								complexData[echoCtr][sliceCtr*pixelsPerSlice+i] = new DoubleComplex(pix[2*i], pix[2*i+1]);
						}
					}
				}
			}
			else
			{
				// With several complex images, image number echoCtr holds echo echoCtr and its
				// slices are read in stored order. Samples is not consulted here, so there must be
				// at least nEchoes images.
				for (int echoCtr = 0; echoCtr < nEchoes; echoCtr++)
					for (int sliceCtr = 0; sliceCtr < nSlices; sliceCtr++)
					{
						if (twiddler != null)
							twiddler.twiddle();
							
						if (pixelType == PixelDataType.COMPLEX)
						{
							final float[] pix = (float[])localImgs[echoCtr].getSlice(sliceCtr);
							for (int i = 0; i < pixelsPerSlice; i++)
								complexData[echoCtr][sliceCtr*pixelsPerSlice+i] = new DoubleComplex(pix[2*i], pix[2*i+1]);
						}
						else
						{
							final double[] pix = (double[])localImgs[echoCtr].getSlice(sliceCtr);
							for (int i = 0; i < pixelsPerSlice; i++)
								complexData[echoCtr][sliceCtr*pixelsPerSlice+i] = new DoubleComplex(pix[2*i], pix[2*i+1]);
						}
					}
			}
		}
		else
		{
			for (int sliceCtr = 0; sliceCtr < nSlices; sliceCtr++)
				for (int echoCtr = 0; echoCtr < nEchoes; echoCtr++)
				{
					if (twiddler != null)
						twiddler.twiddle();
					
					// the magnitude (or real) samples come first, followed by the phase (or imaginary) samples
					final int magnitudeIndx = sliceCtr + echoCtr*nSlices;
					// Magnitude (or real) keys fill the first half of samples and phase (or
					// imaginary) keys the second half, each half echo-major. With 20 locations and
					// 6 echoes, magnitude index 45 (echo 2, slice 5) pairs with phase index 165.
					final int phaseIndx = magnitudeIndx+nSlices*nEchoes;
					final int magnitudeSlice = samples[magnitudeIndx].slice;
					final int phaseSlice = samples[phaseIndx].slice;
					final int magnitudeImg = samples[magnitudeIndx].index;
					final int phaseImg = samples[phaseIndx].index;
					
					final PixelDataType magnitudePixelType = localImgs[magnitudeImg].getPresentationPixelDataType();
					final PixelDataType phasePixelType = localImgs[phaseImg].getPresentationPixelDataType();
					// Magnitudes are converted without intensity scaling. The phase map, in
					// radians, then gives real and imaginary parts m·cos φ and m·sin φ.
					if (usesMagnitudePhase)
					{
						// coerce the magnitudes to double precision
						final double[] magnitudes = (double[])magnitudePixelType.coerce(localImgs[magnitudeImg].getSlice(magnitudeSlice),
		    				                                                            PixelDataType.DOUBLE,
		    				                                                            false); // don't want scaling here
						phase = PhaseImage.getPhase(localImgs[phaseImg].getSlice(phaseSlice), phasePixelType);
						for (int i = 0; i < pixelsPerSlice; i++)
							complexData[echoCtr][sliceCtr*pixelsPerSlice+i] = new DoubleComplex(magnitudes[i]*StrictMath.cos(phase[i]),
									                                                            magnitudes[i]*StrictMath.sin(phase[i]));
					}
					else
					{
						// coerce the real/imaginary data to double precision
						final double[] reals = (double[])magnitudePixelType.coerce(localImgs[magnitudeImg].getSlice(magnitudeSlice),
		    				                                                       PixelDataType.DOUBLE,
		    				                                                       false); // don't want scaling here
						final double[] imags = (double[])phasePixelType.coerce(localImgs[phaseImg].getSlice(phaseSlice),
		    				                                                   PixelDataType.DOUBLE,
		    				                                                   false); // don't want scaling here
						for (int i = 0; i < pixelsPerSlice; i++)
							complexData[echoCtr][sliceCtr*pixelsPerSlice+i] = new DoubleComplex(reals[i], imags[i]);
					}
				}
		}
		
		if (twiddler != null)
			twiddler.done("done.");

		return complexData;
    } // readComplexData() method

	
    /**
     * Get the Complex mode (magnitude, phase, real or imaginary) from a DICOM InfoList.
     * @param list the InfoList.
     * @return the Complex mode (<code>null</code> if the information could not be found).
     */
    private ComplexMode modeFromInfo(final InfoList list)
    {
		// The method returns at the first Image Type item whose value holds one of the codes. If
		// an item holds none of them, later items are still searched.
		for (final InfoItem item : list)
		{
			if (item.getName().indexOf("<0x0008, 0x0008> Code String, ID Image Type") >= 0)
			{
				final String thisVal = item.getValue();
				// A match at position 0 is not counted, so the backslash-delimited code must
				// follow earlier text. Magnitude is tested first, then phase, real and imaginary.
				if (thisVal.indexOf("\\M\\") > 0)
					return ComplexMode.MAGNITUDE;
				else if (thisVal.indexOf("\\P\\") > 0)
					return ComplexMode.PHASE;
				else if (thisVal.indexOf("\\R\\") > 0)
					return ComplexMode.REAL;
				else if (thisVal.indexOf("\\I\\") > 0)
					return ComplexMode.IMAGINARY;
			}
		}
		
    	return null;
    } // modeFromInfo() method
}
