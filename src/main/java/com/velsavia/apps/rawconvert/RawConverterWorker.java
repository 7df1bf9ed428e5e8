package com.velsavia.apps.rawconvert;

import com.velsavia.dicom.BodyPart;
import com.velsavia.dicom.DCMImage;
import com.velsavia.dicom.Laterality;
import com.velsavia.dicom.Modality;
import com.velsavia.dicom.PatientPosition;
import com.velsavia.image.ImageUtils;
import com.velsavia.image.ImageWriter;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.MostLikePlane;
import com.velsavia.image.PixelDataType;
import com.velsavia.image.WritableImage;
import com.velsavia.imagedisplay.ImageViewer;
import com.velsavia.multisliceimage.Analyze.ANZPixFormat;
import com.velsavia.multisliceimage.Analyze.Analyze75Image;
import com.velsavia.multisliceimage.Analyze.NIFTI2Image;
import com.velsavia.multisliceimage.Analyze.NIFTIImage;
import com.velsavia.multisliceimage.MultiSliceImage;
import com.velsavia.multisliceimage.UNC.UNCImage;
import com.velsavia.multisliceimage.UNC.UNCPixFormat;
import com.velsavia.platform.ErrorConsole;
import com.velsavia.platform.ExitStatus;
import com.velsavia.util.Build;
import com.velsavia.util.CancelledException;
import com.velsavia.util.IndeterminateProgressMonitor;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.MonitorWorker;

import java.awt.Dimension;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteOrder;
import java.util.Date;

import lombok.SneakyThrows;

import org.jogamp.vecmath.Point3f;
import org.jogamp.vecmath.Vector3f;

/**
 * A class which encapsulates all the swing worker behaviour to process raw data.
 */
public class RawConverterWorker extends MonitorWorker
{
	// Class variables
	static final String PACKAGE_PATH = "/com/velsavia/apps/rawconvert";
	static final InputDataType DEFAULT_PIXEL_FORMAT = InputDataType.Short;
	public static final float DEFAULT_SCALE = 1.0f;
	static final ByteOrder NATIVE_BYTE_ORDER = ByteOrder.nativeOrder();
	static final int BLOCK_SIZE = 256;
	static final int DEFAULT_OFFSET = 0;
	public static final boolean DEFAULT_ENABLED = true;
	static final boolean SKIP_VALIDATION = false;
	
	static final boolean USE_NATIVE_ORDER = false;
	static final boolean DEBUG = false;

	/**
	 * This is set by buildImage during construction and used by every later readSlice.
	 */
	PixelDataType pixelType = null;
	
	// The current status display panel
	RawConverterFrame statusDisplay;
	File[] inputFiles;
	WritableImage outputImage;				// the output image
	ImageViewer imageStore = null;		// used to store the output image, if save to disk is false
	
	// the rest of the processing parameters
	InputDataType inputType = null;			// the input data type
	ByteOrder inputByteOrder = null;		// the byte order of the input
	int initialOffset = 0;					// the offset to the beginning of the first slice, in bytes
	int interSliceOffset = 0;				// the offset between the end of one slice and the beginning of the next, in bytes
	boolean storeResult = false;			// true to store the resulting image on disk
	boolean flipX = false;					// true to flip the data on the x (columns) axis
	boolean flipY = false;					// true to flip the data on the y (rows) axis
	boolean reverseSlices = false;			// true to add slices in reverse order to image
	boolean verbose = false;				// true to print progress
	boolean clip = false;					// true to allow clipping of pixel values in order to convert to a result data type
	
	/**
	 * Constructor for command line invocation.
	 * @param inputTypeIn		the type of the raw input data
	 * @param outputTypeIn		the type of the output data
	 * @param inputFiles		the input files
	 * @param byteOrder			the byte order of the input
	 * @param startOffset		the byte offset to the first slice
	 * @param interSliceOffset	the offset from the end of one slice to the beginning of another, in bytes
	 * @param imageDims			the dimensions of the image
	 * @param sliceThick		the slice thickness, in mm
	 * @param pixelSizes		the sizes of the pixels, in mm, within each slice
	 * @param outputName		the name of the output file
	 * @param outputClass		the output image type
	 * @param title				the title for the image
	 * @param modality			the modality of the image
	 * @param bodyPart			the body part
	 * @param laterality		the laterality
	 * @param patientName		the name of the patient
	 * @param patientID			the patient ID
	 * @param patientPosition	the patient position
	 * @param patientDoB		the patient date of birth
	 * @param studyID			the study ID
	 * @param seriesNumber		the series number to be allocated to this image
	 * @param mlp				the most-like plane, or null
	 * @param flipX				the x-axis should be flipped
	 * @param flipY				the y-axis should be flipped
	 * @param reverseSlices		true to add slices in reverse order to image
	 * @param clip				true to allow clipping of pixel values in order to convert to a result data type
	 * @param verbose			true to print progress to the console
	 * @throws InvalidArgumentException if an invalid argument is supplied
	 */
	public RawConverterWorker(final InputDataType inputTypeIn,
			   				  final OutputDataType outputTypeIn,
							  final File[] inputFiles,
							  final ByteOrder byteOrder,
							  final int startOffset,
							  final int interSliceOffset,
							  final Dimension imageDims,
							  final float sliceThick,
							  final float[] pixelSizes,
							  final String outputName,
							  final Class<? extends WritableImage> outputClass,
							  final String title,
			   		  		  final Modality modality,
			   		  		  final BodyPart bodyPart,
			   		  		  final Laterality laterality,
			   		  		  final String patientName,
			   		  		  final String patientID,
			   		  		  final PatientPosition patientPosition,
			   		  		  final Date patientDoB,
							  final String studyID,
							  final Integer seriesNumber,
							  final MostLikePlane mlp,
							  final boolean flipX,
							  final boolean flipY,
							  final boolean reverseSlices,
							  final boolean clip,
							  final boolean verbose)
		throws InvalidArgumentException
	{
		// Command-line use has no status display or viewer, so the result is always written to
		// disk.
		this(inputTypeIn,
			 outputTypeIn,
			 inputFiles,
			 byteOrder,
			 startOffset,
			 interSliceOffset,
			 imageDims,
			 sliceThick, 
			 pixelSizes,
			 outputClass,
			 title,
			 modality,
			 bodyPart,
			 laterality,
			 patientName,
			 patientID,
			 patientPosition,
			 patientDoB,
			 studyID,
             seriesNumber,
             mlp,
             flipX, 
             flipY,
             reverseSlices,
             (RawConverterFrame)null,	// no status display in command line invocation
             (ImageViewer)null,			// no image viewer in command line invocation
             outputName,
             true,						// store image on disk
             clip,
             verbose);
	}
	
	/**
	 * Constructor.
	 * @param inputTypeIn		the type of the raw input data
	 * @param outputTypeIn		the type of the output data
	 * @param inputFiles		the input files
	 * @param byteOrder			the byte order of the input
	 * @param startOffset		the byte offset to the first slice
	 * @param interSliceOffset	the offset from the end of one slice to the beginning of another, in bytes
	 * @param imageDims			the dimensions of the image
	 * @param sliceThick		the slice thickness, in mm
	 * @param pixelSizes		the sizes of the pixels, in mm, within each slice
	 * @param outputClass		the output image type
	 * @param title				the title for the image
	 * @param mlp				the most-like plane, or null
	 * @param flipX				the x-axis should be flipped
	 * @param flipY				the y-axis should be flipped
	 * @param reverseSlices		true to add slices in reverse order to image
	 * @param statusDisplay		the displayer for information about the processing, or null
	 * @param imageStore		the store for the output image, or null
	 * @param storeResult		true if the output image should be stored on disk
	 * @param clip				true to allow clipping of pixel values in order to convert to a result data type
	 * @throws InvalidArgumentException if an invalid argument is supplied
	 */
	public RawConverterWorker(final InputDataType inputTypeIn,
			   				  final OutputDataType outputTypeIn,
							  final File[] inputFiles,
							  final ByteOrder byteOrder,
							  final int startOffset,
							  final int interSliceOffset,
							  final Dimension imageDims,
							  final float sliceThick,
							  final float[] pixelSizes,
							  final Class<? extends WritableImage> outputClass,
							  final String title,
							  final MostLikePlane mlp,
							  final boolean flipX,
							  final boolean flipY,
							  final boolean reverseSlices,
							  final RawConverterFrame statusDisplay,
							  final ImageViewer imageStore,
							  final boolean storeResult,
							  final boolean clip)
		throws InvalidArgumentException
	{
		// This form sets no patient, study or series details. It never prints progress, and output
		// is written to disk only as storeResult or a null imageStore requires.
		this(inputTypeIn,
			 outputTypeIn,
			 inputFiles,
			 byteOrder,
			 startOffset,
			 interSliceOffset,
			 imageDims,
			 sliceThick, 
			 pixelSizes,
			 outputClass,
			 title,
			 (Modality)null,
			 (BodyPart)null,
			 (Laterality)null,
			 (String)null,
			 (String)null,
			 (PatientPosition)null,
			 (Date)null,
			 (String)null,
             (Integer)null,		// no series number
             mlp,
             flipX, 
             flipY,
             reverseSlices,
             statusDisplay,
             imageStore,
             (String)null,
             storeResult,
             clip,
             false /* not verbose */);
	}
	
	/**
	 * Full constructor.
	 * @param inputTypeIn		the type of the raw input data
	 * @param outputTypeIn		the type of the output data
	 * @param inputFiles		the input files
	 * @param byteOrder			the byte order of the input
	 * @param startOffset		the byte offset to the first slice
	 * @param interSliceOffset	the offset from the end of one slice to the beginning of another, in bytes
	 * @param imageDims			the dimensions of the image
	 * @param sliceThick		the slice thickness, in mm
	 * @param pixelSizes		the sizes of the pixels, in mm, within each slice
	 * @param outputClass		the output image type
	 * @param title				the title for the image
	 * @param modality			the modality of the image
	 * @param bodyPart			the body part
	 * @param laterality		the laterality
	 * @param patientName		the name of the patient
	 * @param patientID			the patient ID
	 * @param patientPosition	the patient position
	 * @param patientDoB		the patient date of birth
	 * @param studyID			the study ID
	 * @param seriesNumber		the series number for this image
	 * @param mlp				the most-like plane, or null
	 * @param flipX				the x-axis should be flipped
	 * @param flipY				the y-axis should be flipped
	 * @param reverseSlices		true to add slices in reverse order to image
	 * @param statusDisplay		the displayer for information about the processing, or null
	 * @param imageStore		the store for the output image, or null
	 * @param outputName		the name of the output file
	 * @param storeResult		true if the output image should be stored on disk
	 * @param clip				true to allow clipping of pixel values in order to convert to a result data type
	 * @param verboseIn			true to print progress to the console
	 * @throws InvalidArgumentException if an invalid argument is supplied
	 */
	RawConverterWorker(final InputDataType inputTypeIn,
			   				  final OutputDataType outputTypeIn,
							  final File[] inputFiles,
							  final ByteOrder byteOrder,
							  final int startOffset,
							  final int interSliceOffset,
							  final Dimension imageDims,
							  final float sliceThick,
							  final float[] pixelSizes,
							  final Class<? extends WritableImage> outputClass,
							  final String title,
							  final Modality modality,
							  final BodyPart bodyPart,
							  final Laterality laterality,
							  final String patientName,
							  final String patientID,
							  final PatientPosition patientPosition,
							  final Date patientDoB,
							  final String studyID,
							  final Integer seriesNumber,
							  final MostLikePlane mlp,
							  final boolean flipX,
							  final boolean flipY,
							  final boolean reverseSlices,
							  final RawConverterFrame statusDisplay,
							  final ImageViewer imageStore,
							  final String outputName,
							  final boolean storeResult,
							  final boolean clip,
							  final boolean verboseIn)
		throws InvalidArgumentException
	{
		// The status display, which may be null, is passed on to the parent worker under this
		// program name.
		super(statusDisplay, "RawConverter");
	
        this.statusDisplay = statusDisplay;
        this.imageStore = imageStore;
		
		this.inputType = inputTypeIn;
		this.inputByteOrder = byteOrder;
		this.initialOffset = startOffset;
		this.interSliceOffset = interSliceOffset;
		this.verbose = verboseIn;
		this.inputFiles = inputFiles;
		this.storeResult = storeResult;
		this.flipX = flipX;
		this.flipY = flipY;
		this.reverseSlices = reverseSlices;
		this.clip = clip;
		
		// A negative range comparison means the output type cannot hold every input value. The
		// conversion is refused unless clipping has been allowed.
		if (inputTypeIn.compareRange(outputTypeIn) < 0 && (!clip)) // we must clip in order to be able to convert the data type
			throw new InvalidArgumentException("input data must be clipped to produce output data");

		// build the output image
		this.outputImage = this.buildImage(inputFiles,
											imageDims,
											sliceThick,
											pixelSizes,
											outputClass,
											title,
											modality,
											bodyPart,
											laterality,
											patientName,
											patientID,
											patientPosition,
											patientDoB,
											studyID,
                                            seriesNumber,
											mlp,
											outputName,
											outputTypeIn,
											storeResult || (imageStore == null));	// if we're not storing the image elsewhere, we must write to disk
	}
	
	/**
	 * Fills the output image from each input file in turn and then records its min/max. The
	 * finally block closes the image or hands it to the viewer. The returned status and
	 * errorMessage report the outcome.
	 */
	@Override
	public ExitStatus doInBackground()
	{    			
		int slicesRead;
		int nCols, nRows;
		
		// A lower priority keeps the conversion from competing with the user interface thread.
		Thread.currentThread().setPriority(Thread.NORM_PRIORITY - 1); // run the thread at a lower priority
		
		// These sentinels are replaced only by integer pixel types, binary and colour. For any
		// other type they stay untouched, and no min/max is set on the image.
		final int[] minMax = {Integer.MAX_VALUE, Integer.MIN_VALUE}; // only really necessary for integer data
		
    	if (this.statusDisplay != null)
    	{
    		// show the progress monitor frame
    	    this.indeterminateMonitor = new IndeterminateProgressMonitor(this.statusDisplay,
        																	  "Conversion in progress ",
        																	  "Raw Conversion");
    	}
		
		try
		{
    		nCols = this.outputImage.getNCols();
    		nRows = this.outputImage.getNRows();

	        // read each file in turn
    		int slicesSoFar = 0;
	        for (int i = 0; i < this.inputFiles.length; i++)
	        {
        		// After cancellation the remaining files are skipped rather than ending the method
        		// at once. The finally block still closes the image.
        		if (!this.isCancelled())
        		{
	        		try
	        		{
	        			if (this.verbose)
	        				System.out.print(this.getProgName() + ": reading file " + this.inputFiles[i].getName() + " ... ");
	        			
	        			slicesRead = this.readFile(this.outputImage,
	        									   this.inputFiles[i],
	        									   slicesSoFar,
	        									   nCols,
	        									   nRows,
	        									   minMax);						
	        			if (this.verbose)
        				{
        					if (slicesRead == 1)
        						System.out.println("1 slice.");
        					else
        						System.out.println((Integer.toString(slicesRead) + " slices."));
        				}
	        			
	        			slicesSoFar += slicesRead;
	        			
		        		// A cancellation made while a file was being read is noticed after that
		        		// file and ends the method with CANCELLED_BY_USER.
		        		this.checkCancelled();
	        		}
	        		catch (InvalidArgumentException e)
	        		{
	        			this.errorMessage = "raw conversion failed: " + e.getMessage();
	        			return ExitStatus.INVALID_ARGUMENT;
	        		}	        		
	        		catch (IOException e)
	        		{
	        			this.errorMessage = "raw conversion failed: " + e.getMessage();
	        			return ExitStatus.IO_ERROR;
	        		}
	        		catch (CancelledException e)
	        		{
	        			return ExitStatus.CANCELLED_BY_USER;
	        		}
        		}
        	}
    	
    		// The file list is not needed after reading and is released here.
    		this.inputFiles = null;

        	try
        	{
	        	// Both entries must have moved off their sentinels, which means at least one slice
	        	// of a tracked type was stored.
	        	if (minMax[0] != Integer.MAX_VALUE && minMax[1] != Integer.MIN_VALUE)
	        		this.outputImage.setMinMax(minMax[0], minMax[1]);
        	}
	    	catch (InvalidImageException e)
	    	{
	    		// don't worry
	    	}
		}
		catch (InvalidImageException e)
		{
    		// The image is closed here and then cleared, so the finally block does not pass it to
    		// the viewer.
    		ImageUtils.closeImages(this.outputImage);
    		this.outputImage = null;
			this.errorMessage = "raw conversion failed: " + e.getMessage();
			return ExitStatus.INVALID_IMAGE_ERROR;
		}
		catch (IllegalArgumentException e)
		{
    		this.outputImage = null;
			this.errorMessage = "raw conversion failed: " + e.getMessage();
			return ExitStatus.INVALID_ARGUMENT;
		}
		catch (OutOfMemoryError e)
		{
			// Here the image is kept, so the finally block still closes it or hands it on.
			this.errorMessage = "not enough memory - contact support for information about how to increase the amount of memory available to Jim";
			return ExitStatus.OUT_OF_MEMORY;
		}
		catch (Throwable t)
		{
            ErrorConsole.report(t);
            this.errorMessage = t.toString();
			return ExitStatus.INTERNAL_ERROR;
		}
		finally
		{
	    	try
			{
	    		if (this.outputImage != null)
	    		{
		    		// A stored or cancelled image, or one with no image viewer, is only closed.
		    		// Otherwise it goes to the image viewer, which receives it only if its current
		    		// image could be unloaded.
		    		if (this.storeResult || this.isCancelled() || this.imageStore == null)
		    		{
		    			this.outputImage.close();
		    		}
		    		else
		    		{
	            		this.outputImage.setSuggestedFileName("RawConvertedImage");
		                if (this.imageStore.unloadImage())
		                	this.imageStore.setImage(this.outputImage);
		    		}
	    		}
			}
			catch (IOException e)
			{
				this.errorMessage = "problem closing output image: " + e.getMessage();
				// A return inside finally replaces any status already returned from the try block,
				// so a close failure turns an earlier success or error into IMAGE_WRITE_ERROR.
				return ExitStatus.IMAGE_WRITE_ERROR;
			}
			catch (InvalidImageException e)
			{
				this.errorMessage = "problem closing output image: " + e.getMessage();
				return ExitStatus.IMAGE_WRITE_ERROR;
			}
			// The worker is removed from the status display on every exit path. done() removes it
			// again.
			if (this.statusDisplay != null)
				this.statusDisplay.removeActionWorker(this);
		}
        	
		// clear up
		this.outputImage = null;
		this.imageStore = null;
	   					
		return ExitStatus.NORMAL;
	} // doInBackground()
	
	/**
	 * Write the image on completion of the thread.
	 */
	@Override
	public void done()
	{
		// The completion message is shown first and is overwritten below when an error message
		// exists.
		if (this.statusDisplay != null)
		{
			this.statusDisplay.removeActionWorker(this);
			this.statusDisplay.showStatus("raw conversion complete");
		}
		super.done();	// tidy up
        // After cancellation no error is shown, even if an error message was recorded.
        if (!this.isCancelled())
		{
        	if (this.errorMessage != null) // something went wrong
        	{
        		if (this.statusDisplay != null)
        		{
        			this.statusDisplay.showStatus(this.errorMessage);
        			this.statusDisplay.showError(this.errorMessage);
        		}
        	}
		}
	}
	
	/**
	 * Creates the destination image. 
	 * @param files				the list of files to be converted
	 * @param matrix			the image pixel dimensions
	 * @param sliceThickness	the slice thickness, in mm
	 * @param pixelSpacing		the pixel spacing, in mm
	 * @param imageType			the image class
	 * @param title				the image title
	 * @param modality			the modality of the image
	 * @param bodyPart			the body part
	 * @param laterality		the laterality
	 * @param patientName		the name of the patient
	 * @param patientID			the patient ID
	 * @param patientPosition	the patient position
	 * @param patientDoB		the patient date of birth
	 * @param studyID			the study ID
	 * @param seriesNumber		the series number for this image
	 * @param mlp				the most-like plane, or null
	 * @param outputFileName	the name of the output file
	 * @param outputType		the output data type
	 * @param storeOnDisk		whether to write the image to disk
	 * @return the image to be filled with the raw data
	 */
	@SneakyThrows
	WritableImage buildImage(final File[] files, 
				      final Dimension matrix, 
				      final float sliceThickness, 
				      final float[] pixelSpacing, 
				      final Class<? extends WritableImage> imageType, 
				      final String title,
				      final Modality modality,
				      final BodyPart bodyPart,
				      final Laterality laterality,
				      final String patientName,
				      final String patientID,
				      final PatientPosition patientPosition,
				      final Date patientDoB,
				      final String studyID,
                      final Integer seriesNumber,
				      final MostLikePlane mlp,
				      final String outputFileName,
				      final OutputDataType outputType,
				      final boolean storeOnDisk)
	{
        // Checks the inputs, counts the slices in all files, and creates and describes the output
        // image. If required, it writes the image to disk and reopens it. Checked exceptions from
        // here reach the constructor through @SneakyThrows.
        WritableImage result;
    	int nFiles = 0;
    	if (files != null)
    		nFiles = files.length;
    	
    	// A null or empty file array is rejected before any file is opened.
    	if (nFiles < 1)
    	{
            if (this.statusDisplay != null)
                this.statusDisplay.showStatus("no input files");
            throw new InvalidArgumentException("no input files");
    	}
    		
		if (pixelSpacing == null)
		{
            if (this.statusDisplay != null)
                this.statusDisplay.showStatus("pixel sizes have not been specified");
            throw new InvalidArgumentException("pixel sizes have not been specified");
        }

		// Exactly two in-plane sizes, column spacing then row spacing, are required.
		if (pixelSpacing.length != 2)
		{
			if (this.statusDisplay != null)
				this.statusDisplay.showStatus("invalid pixel sizes specification");
			throw new InvalidArgumentException("invalid pixel sizes specification");
		}
    	
    	// The pixel type has to be set here, before the slice-counting pass below, because
    	// readSlice consults it through isComplex() even when no output image is given.
    	this.pixelType = this.inputType.getPixelDataType(this.inputType, outputType, imageType);
    	
        final int nCols = (int)matrix.getWidth();
        final int nRows = (int)matrix.getHeight();

        if (this.verbose)	// only display if we're in verbose mode
        {
        	System.out.println(this.getProgName() + ": input data type=" + this.inputType + ".");
        	System.out.println(this.getProgName() + ": input byte order=" + this.inputByteOrder + ".");
        	System.out.println(this.getProgName() + ": initial offset=" + this.initialOffset + " bytes.");
        	System.out.println(this.getProgName() + ": inter-slice offset=" + this.interSliceOffset + " bytes.");
        	System.out.println(this.getProgName() + ": in-plane matrix=" + (int)matrix.getWidth() + " x " + (int)matrix.getHeight() + ".");
        	System.out.println(this.getProgName() + ": pixel size=" + pixelSpacing[0] + " mm x " + pixelSpacing[1] + " mm.");
        	System.out.println(this.getProgName() + ": slice thickness=" + sliceThickness + " mm.");
        	System.out.println(this.getProgName() + ": creating " + imageType.getSimpleName() + " image.");
            if (outputFileName != null)
            	System.out.println(this.getProgName() + ": output image name=" + outputFileName + ".");
        	System.out.println(this.getProgName() + ": output data type=" + outputType + ".");
	        if (mlp != null)
	        	System.out.println(this.getProgName() + ": most-like plane=" + mlp);
        }
    	
        // get the number of slices in total
        int slicesSoFar = 0;
        // This first pass reads every file fully only to count slices, so the image can be created
        // at its final depth. doInBackground reads the files a second time to fill it, and both
        // passes must see the same data for the slice indices to stay within the image.
        for (int i = 0; i < nFiles; i++)
        {
        	try
        	{
        		// read the file and work out the number of slices
        		slicesSoFar += this.readFile(null, 			// don't bother storing the image
        									 files[i], 
        									 slicesSoFar, 
        									 nCols, 
    										 nRows,
    										 null); 		// don't bother getting the min/max; it won't be stored anyway
        	}
        	catch (IOException e)
        	{
        		throw new InvalidArgumentException(e.getMessage(), e);
        	}
        	catch (InvalidImageException e)
        	{
        		throw new InvalidArgumentException(e.getMessage(), e);
        	}              
        }

    	try
    	{
            // make a new image of the appropriate type
            if (imageType == UNCImage.class)
        		result = new UNCImage(UNCPixFormat.getInstance(pixelType),
									  3,		// 3D volume
									  new int[]{slicesSoFar, nRows, nCols});
            else if (imageType == Analyze75Image.class)
            	result = new Analyze75Image((short)nCols, // nCols,
            						   (short)nRows, // nRows, 
            						   (short)slicesSoFar, // volumeDepth, 
            						   (short)1, // nTimepoints,
            						   ANZPixFormat.getInstance(pixelType));
            else if (imageType == NIFTIImage.class)
            	result = new NIFTIImage((short)nCols, // nCols,
                						(short)nRows, // nRows, 
                						(short)slicesSoFar, // volumeDepth, 
                						(short)1, // nTimepoints,
                						ANZPixFormat.getInstance(pixelType));
            else if (imageType == NIFTI2Image.class)
            	result = new NIFTI2Image(nCols, 	// nCols,
                					     nRows, 	// nRows, 
                						 slicesSoFar, 	// volumeDepth, 
                						 1L, 				// nTimepoints,
                						 ANZPixFormat.getInstance(pixelType));
            else if (imageType == DCMImage.class)
            {
            	result = DCMImage.newInstance(nCols, 
            							 nRows, 
            							 slicesSoFar, 
            							 1, 
            							 pixelType, 
            							 modality, 
            							 bodyPart, 
            							 laterality, 
            							 patientName, 
            							 patientID, 
            							 patientPosition, 
            							 patientDoB, 
            							 studyID, 
                                         seriesNumber,
            							 mlp, 
            							 this.statusDisplay);
            }
            else
            	throw new InternalError("could not create an image of class " + imageType + ": unimplemented");
            result.appendAuditInfo("Vendor", "Example_Vendor_Inc");
            result.appendAuditInfo("Class that created this image", this.getClass().getName());
            result.appendAuditInfo("Build version", Build.getVersion());
            result.appendAuditInfo("Input data type", inputType.toString());
            result.appendAuditInfo("Input byte order", inputByteOrder.toString());
            result.appendAuditInfo("Initial offset (bytes)", Integer.toString(this.initialOffset));
        	result.appendAuditInfo("Inter-slice offset (bytes)", Integer.toString(this.interSliceOffset));
            // The audit entry names the single input file, or a comma-separated list when there
            // are several.
            if (inputFiles.length == 1)		// single input file
            	result.appendAuditInfo("Input file", inputFiles[0].getPath());
            else
            {
            	StringBuilder fileListBuffer = new StringBuilder(inputFiles[0].getPath());
            	for (int i = 1; i < inputFiles.length; i++)
            		fileListBuffer.append("," + inputFiles[i].getPath());
            	result.appendAuditInfo("Input files", fileListBuffer.toString());
            }
            if (result instanceof MultiSliceImage)
            {
            	MultiSliceImage img = (MultiSliceImage)result;
                img.setTitle(title);
            }

            // the rest of the image parameters
    		result.setPixelSpacing(new Float[]{pixelSpacing[0], pixelSpacing[1], sliceThickness});
    		if (modality != null)
    			result.setModality(modality);
    		if (bodyPart != null)
    			result.setBodyPart(bodyPart);
    		if (laterality != null)
    			result.setLaterality(laterality);
    		if (patientName != null)
    			result.setPatientName(patientName);
    		if (patientID != null)
    			result.setPatientID(patientID);
    		if (patientPosition != null)
    			result.setPatientPosition(patientPosition);
    		if (patientDoB != null)
    			result.setPatientDoB(patientDoB);
    		if (studyID != null)
    			result.setStudyID(studyID);
    		if (seriesNumber != null)
    			result.setSeriesNumber(seriesNumber);
    		if (mlp != null)
    		{
    			final Vector3f[] ipv = mlp.getImageOrientationPatient();
    			Point3f ipp = null;
    			switch (mlp)
    			{
    			case SAGITTAL:
    				// The patient position places the volume centre at the origin. For example,
    				// 256 columns of 1.0 mm give an offset of -127.5 mm along that axis, and 1
    				// slice gives 0.
    				ipp = new Point3f(-sliceThickness * (slicesSoFar-1) / 2.0f, 
    								  -pixelSpacing[0] * (nCols-1) / 2.0f,
    								  pixelSpacing[1] * (nRows-1) / 2.0f);
    				break;
    			case CORONAL:
    				ipp = new Point3f(-pixelSpacing[0] * (nCols-1) / 2.0f,
    								  -sliceThickness * (slicesSoFar-1) / 2.0f,
    								  pixelSpacing[1] * (nRows-1) / 2.0f);
    				break;
    			default:	// AXIAL
    				ipp = new Point3f(-pixelSpacing[0] * (nCols-1) / 2.0f,
    								  -pixelSpacing[1] * (nRows-1) / 2.0f,
    								  -sliceThickness * (slicesSoFar-1) / 2.0f);
    				break;
    			}
    			
    			// Orientation and position are applied only when the plane supplies orientation
    			// vectors.
    			if (ipv != null)
    				result.setImageOrientationPositionPatient(ipv, ipp, false);	
    		}
    		
    		// write the result if we're storing on disk
    		if (storeOnDisk)
    		{
    			final String writtenFile;
    			// The image is written first and then reopened from the written file. The returned
    			// image is therefore the one on disk, and readSlice later puts its slices into
    			// that image.
    			writtenFile = ImageWriter.write(result, 
    											outputFileName, 
    											true,
    											false,
    											this.statusDisplay);
    			
    			// read the written image back in
    			result.close();
    			result = ImageUtils.getWritableImage(writtenFile);	
    		}
    		return result;
        }
    	catch (InvalidImageException e)
    	{
            if (this.statusDisplay != null)
                this.statusDisplay.showStatus(e.getMessage());
            throw new InvalidArgumentException(e.getMessage(), e);
        }
    	catch (IOException e)
    	{
            if (this.statusDisplay != null)
                this.statusDisplay.showStatus(e.getMessage());
            throw new InvalidArgumentException(e.getMessage(), e);
    	}
    	catch (OutOfMemoryError e)
    	{
            if (this.statusDisplay != null) 
                this.statusDisplay.showStatus("out of memory");
            // Running out of memory while building the image is reported to the caller as an
            // invalid argument.
            throw new InvalidArgumentException("not enough memory for result");
    	}
	}	
	
	/**
	 * Read a file into the output image.
	 * @param outputImage	the output image, or null if only the number of slices is to be determined
	 * @param file			the input raw data file
	 * @param startSlice	the slice at which to start filling the output image
	 * @param nCols			the number of columns in the image
	 * @param nRows			the number of rows in the image
	 * @param minMax		if non-null, this integer array is given the min and max values in the array
	 * @return the total number of slices read from the file
	 * @throws InvalidImageException if a slice cannot be put into the output image
	 * @throws InvalidArgumentException if the slice data cannot be converted
	 * @throws IOException if the file cannot be read, or does not hold a single slice
	 */
	private int readFile(final WritableImage outputImage, 
					     final File file,
				  		 final int startSlice, 
				  		 final int nCols, 
				  		 final int nRows,
				  		 final int[] minMax)
		throws InvalidImageException, InvalidArgumentException, IOException
	{
		// Returns the number of whole slices in the file after the initial offset. When
		// outputImage is null, the data are read only to count slices.
		int slicesThisFile = 0;
		
        try (DataInputStream is = new DataInputStream(new FileInputStream(file)))
        {
	        // skip any bytes before the data starts
	        int initialOffsetRemaining = this.initialOffset;
	        while (initialOffsetRemaining > 0)
	        {
	            // skip may return fewer bytes than requested, so it is called repeatedly until the
	            // whole offset has been passed.
	            initialOffsetRemaining -= is.skip(initialOffsetRemaining);
	        }
	        // read the slices in one by one
	        try
	        {
	            // Reading stops at the first IOException. Once at least one slice has been read,
	            // that exception is taken as the end of the file, so any trailing bytes shorter
	            // than one slice are dropped without notice.
	            while (true) // we'll go till we run out of data
	            {
		            this.readSlice(is, 
		            		outputImage,
		                    nCols, 
		                    nRows,
		                    startSlice + slicesThisFile, 
		                    minMax);
	                
		            slicesThisFile++;
	                
	                // now skip the inter-slice offset
	                int interSliceOffsetRemaining = this.interSliceOffset;
	                // The gap is skipped after every slice, the last one included. The next
	                // readSlice then fails and ends the loop in the usual way.
	                while (interSliceOffsetRemaining > 0)
	                    interSliceOffsetRemaining -= is.skip(interSliceOffsetRemaining);
	            }
	        }
	        catch (IOException e)
	        {
	            // A file holding less than one full slice after the initial offset is an error. In
	            // the counting pass this surfaces from buildImage as an InvalidArgumentException.
	            if (slicesThisFile < 1)
	            	throw new IOException("file " + file.getName() + " does not contain enough data for a single slice");
	        }
        }
		
		// return the total number of slices
		return slicesThisFile;
	}
	
	/**
	 * Read in a single block of data into the slice-th slice of the output image.
     * @param is            the data input stream
     * @param outputImage	the output image, or null
     * @param nCols         the number of columns in the image
     * @param nRows         the number of rows in the image
     * @param slice         the slice number
     * @param minMax		if non-null, this integer array is given the min and max values in the array
     * @throws IOException  if the input stream does not contain enough data, or there is a problem reading it
	 * @throws InvalidArgumentException if the slice data cannot be converted
	 * @throws InvalidImageException if the slice cannot be put into the output image
	 */
	void readSlice(final DataInputStream is,
   				   final WritableImage outputImage,
                   final int nCols,
                   final int nRows,
                   final int slice,
                   final int[] minMax)
        throws InvalidImageException, InvalidArgumentException, IOException
    {
		// For a complex pixel type each pixel carries two values. For example, a 256 x 256 complex
		// slice reads 131072 values.
		int totalNData = nCols * nRows;
		if (this.pixelType.isComplex())
			 totalNData *= 2;
		    
		// read the data in
        Object sliceData = inputType.readData(is, totalNData, inputByteOrder);
        
		// With no output image the slice is read only to move through the stream and is not
		// converted.
		if (outputImage != null)
		{
	        // convert the results to the correct format if necessary
	        Object outputData = inputType.convert(sliceData, pixelType, this.clip);
			if (this.flipX)
				this.pixelType.flipX(outputData, nCols, nRows);
			if (this.flipY)
				this.pixelType.flipY(outputData, nCols);
			if (this.reverseSlices)
			{
				// With reversal, stream slice 0 goes to the last slice of the image. For example,
				// with 10 slices, slice 0 is stored at index 9 and slice 9 at index 0.
				outputImage.putSlice(outputData, outputImage.getTotalNSlices() - 1 - slice);	
			}
			else
				outputImage.putSlice(outputData, slice);
			
			// update min/max
			if (minMax != null)
			{
	            // Binary data is given the fixed range 0 to 1 without scanning the pixels.
	            if (this.pixelType == PixelDataType.BINARY)
	            {
	            	minMax[0] = 0;
	            	minMax[1] = 1;
	            }
	            else if (this.pixelType == PixelDataType.UBYTE)
	            {
	                byte[] data = (byte[])outputData;
					for (int i = 0; i < data.length; i++)
	                {
	                	// Masking gives the unsigned value, so a stored byte of -1 counts as 255.
	                	int ubyte = (int)(data[i] & 0xFF);
	                    if (ubyte < minMax[0])
	                        minMax[0] = (short)ubyte;
	                    if (ubyte > minMax[1])
	                        minMax[1] = (short)ubyte;
	                }
	            }
	            else if (this.pixelType == PixelDataType.BYTE)
	            {
	                byte[] data = (byte[])outputData;
					for (int i = 0; i < data.length; i++)
	                {
	                    if (data[i] < minMax[0])
	                        minMax[0] = data[i];
	                    if (data[i] > minMax[1])
	                        minMax[1] = data[i];
	                }
	            }
	            else if (this.pixelType == PixelDataType.SHORT)
	            {
	                short[] data = (short[])outputData;
					for (int i = 0; i < data.length; i++)
	                {
	                    if (data[i] < minMax[0])
	                        minMax[0] = data[i];
	                    if (data[i] > minMax[1])
	                        minMax[1] = data[i];
	                }
	            }
	            else if (this.pixelType == PixelDataType.USHORT)
	            {
	                short[] data = (short[])outputData;
					for (int i = 0; i < data.length; i++)
	                {
	                    // Masking gives the unsigned value, so a stored short of -1 counts as
	                    // 65535.
	                    int ushort = (int)(data[i] & 0xFFFF);
	                    if (ushort < minMax[0])
	                        minMax[0] = ushort;
	                    if (ushort > minMax[1])
	                        minMax[1] = ushort;
	                }
	            }
	            else if (this.pixelType == PixelDataType.INT)
	            {
	                int[] data = (int[])outputData;
					for (int i = 0; i < data.length; i++)
	                {
	                    if (data[i] < minMax[0])
	                        minMax[0] = (int)data[i];
	                    if (data[i] > minMax[1])
	                        minMax[1] = (int)data[i];
	                }
	            }
	            else if (this.pixelType == PixelDataType.RGB_INTERLACED ||
	            		 this.pixelType == PixelDataType.RGB_BY_PLANE ||
	            		 this.pixelType == PixelDataType.COLOURPACKED)
	            {
	            	// Colour data is given the fixed range 0 to 255 without scanning the pixels.
	            	minMax[0] = 0;
	            	minMax[1] = 255;
	            }
			}
		}
    }
}
