package com.velsavia.apps.fitter;

import com.velsavia.apps.mask.MaskBitSet;
import com.velsavia.dynamic.DynamicMaskSelectorWorker;
import com.velsavia.image.ImageUtils;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.PixelDataType;
import com.velsavia.image.ReadableImage;
import com.velsavia.image.WritableImage;
import com.velsavia.multisliceimage.ImageName;
import com.velsavia.platform.ErrorConsole;
import com.velsavia.platform.ExitStatus;
import com.velsavia.util.Build;
import com.velsavia.util.CancelledException;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.LocaleIndependentFormats;
import com.velsavia.util.MonitorWorker;
import com.velsavia.util.MultiContrastAnalysisFrame;

import java.io.File;
import java.io.IOException;
import java.util.TreeSet;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.swing.ProgressMonitor;

/**
 * Performs the work of fitting functions to input images in a background worker.
 */
public class FitterWorker extends MonitorWorker
{
	/** The path to the resources for this Worker. */
	static final String resourcePath = "/com/velsavia/apps/fitter";

	static final int  maxIterations = 1000;
	
	/** the input images */
	protected ReadableImage[] inputImages = null;
	
	/** The base name for all output images */
	private String    outputName;

	/** the output images. */
	private WritableImage[] outputImages = null;
	
	/** the independent values of the input images */
	final float[] independentValues;
	
	/** The function to be fitted */
	final FittableFunction function;
	
	/** Have the different images for the independent variable been interleaved on a slice-by-slice basis? */
	protected boolean slicesInterleaved = false;
	
	
	/** Number of slice locations in output images. */
	protected int nSliceLocations;

	/** the masking threshold, if known, or null if not */
	private Double                maskThreshold = null;

	/** the binary mask to use, if not supplied in a mask File */
	private MaskBitSet binaryMask;

	/** the mask file to read, if not supplied as a MaskBitSet */
	private File maskFile;

	/** invert the mask? */
	private boolean invertMask;

	/** Minimum value - used to calculate mask if image is not a mask */
	private Float     maskMinValue;

	/** the parent frame */
	final ImageFitterFrame parentFrame;
	
	/** Suppress error dialog boxes? */
	private final boolean suppressErrorDialog;

	/** Debugging verbose output. */
	boolean verbose = false;

    /**
	 * Constructor without a parent frame.
	 * <p>
	 * @param function      the function to be fitted
	 * @param independentValues	the values of the independent variable for the input images,
	 *                          or null if to be read from image
	 * @param images        the existing images to get the input time points from
     * @param invertMask    invert the calculated mask?
	 * @param maskMinValue  the threshold to apply to the input image to calculate the mask
	 * @param binaryMask	the binary mask, or null if not in use.
	 * @param maskFile 		 the mask file, or null if not in use (otherwise use binaryMask).
     * @param outputName    the output images to hold the results
     * @param floatingPoint     store results as 32-bit floating-point output images?
     * @param rmsError      include an image of root mean squared error in the results?
	 * @param slicesInterleaved  have the different contrasts for the different reference functions
	 *                           been interleaved slice-by-slice?
	 * @param maskThreshold 	 the masking threshold to use, if known, or null to calculate
	 * @param verbose           debugging verbose output?
     * @throws InvalidArgumentException if the arguments passed to the program are invalid
     * @throws IOException            if an error occurs getting the image dimensions
     */
    FitterWorker(final FittableFunction function,
                 final float[] independentValues, // might be null
    			 final ReadableImage[] images,
    			 final boolean invertMask,
    			 final Float maskMinValue,
                 final MaskBitSet binaryMask,
                 final File maskFile,
                 final String outputName,
                 final boolean floatingPoint,
    			 final boolean rmsError,
    			 final boolean slicesInterleaved,
    			 final Double maskThreshold,
    			 final boolean verbose)
    	throws InvalidArgumentException,
    		   IOException
    {
		// With no parent frame there are no status messages, dialogs or progress monitor.
		this(function,
			 independentValues,
			 images,
			 invertMask,			 
			 maskMinValue,
             binaryMask,
             maskFile,
			 outputName,
			 floatingPoint,
			 rmsError,
			 slicesInterleaved,
			 maskThreshold,
			 verbose,
			 null); // no parent frame
	}

    /**
     * Public constructor, without verbose output.
     * <p>
     * @param function      the function to be fitted
     * @param independentValues	the values of the independent variable for the input images,
     *                          or null if to be read from image
     * @param images        the existing images to be analyzed
     * @param invertMask    invert the calculated mask?
     * @param maskMinValue  the threshold to apply to the input image to calculate the mask
     * @param binaryMask	the binary mask, or null if not in use.
     * @param maskFile 		 the mask file, or null if not in use (otherwise use 'mask').
     * @param outputName    the output images to hold the results
     * @param floatingPoint     store results as 32-bit floating-point output images?
     * @param rmsError      include an image of root mean squared error in the results?
     * @param slicesInterleaved  have the different contrasts for the different reference functions
     *                           been interleaved slice-by-slice?
     * @param maskThreshold 	 the masking threshold to use, if known, or null to calculate
     * @param parentFrame the parent frame, for dialogs
     * @throws InvalidArgumentException if the arguments passed to the program are invalid
     * @throws IOException            if an error occurs getting the image dimensions
     */
    public FitterWorker(final FittableFunction function,
                        final float[]          independentValues, // might be null
                        final ReadableImage[]  images,
                        final boolean          invertMask,
                        final Float            maskMinValue,
                        final MaskBitSet       binaryMask,
                        final File             maskFile,
                        final String           outputName,
                        final boolean          floatingPoint,
                        final boolean          rmsError,
                        final boolean          slicesInterleaved,
                        final Double           maskThreshold,
                        final ImageFitterFrame parentFrame)
            throws InvalidArgumentException,
                   IOException
    {
        // Same as the full constructor, with verbose output off.
        this(function,
                independentValues,
                images,
                invertMask,
                maskMinValue,
                binaryMask,
                maskFile,
                outputName,
                floatingPoint,
                rmsError,
                slicesInterleaved,
                maskThreshold,
                false, // not verbose
                parentFrame);
    }

    /**
	 * Constructor for graphical user interface, or command-line.
     * Checks that input images all exist and are compatible, and creates the output images.
	 * <p>
	 * @param function          the function to be fitted
	 * @param independentValues	the values of the independent variable for the input images,
	 *                          or null if to be read from image
	 * @param images            the existing images to get the input time points from
     * @param invertMask        invert the calculated mask?
	 * @param maskMinValue      the Minimum value - used to calculate mask if image is not a mask.
	 * @param binaryMask	the binary mask, or null if not in use.
	 * @param maskFile 		 the mask file, or null if not in use (otherwise use binaryMask).
     * @param outputName        the output images to hold the results
     * @param floatingPoint     store results as 32-bit floating-point output images?
     * @param rmsError          include an image of root mean squared error in the results?
	 * @param slicesInterleaved Have slices with different time parameter values
	 *                          been interleaved slice-by-slice?
	 * @param maskThreshold 	the masking threshold to use, if known, or null to calculate
     * @param verbose           debugging verbose output?
	 * @param parentFrame       the parent frame, or null.
     * @throws InvalidArgumentException if the arguments passed to the program are invalid
     * @throws IOException            if an error occurs getting the image dimensions
     */
    FitterWorker(final FittableFunction function,
                        final float[] independentValues, // might be null
    			 		final ReadableImage[] images,
    			 		final boolean invertMask,
    			 		final Float maskMinValue,
                        final MaskBitSet        binaryMask,
                        final File              maskFile,
                        final String            outputName,
                        final boolean           floatingPoint,
    			 		final boolean           rmsError,
    			 		final boolean           slicesInterleaved,
    			 		final Double            maskThreshold,
                        final boolean           verbose,
    			 		final ImageFitterFrame  parentFrame)
    	throws InvalidArgumentException,
    		   IOException
    {
		// The checking constructor runs first. It fixes independentValues and nSliceLocations,
		// which createOutputImages below needs, and it leaves outputName null, so outputName must
		// be assigned after this call.
		this(function,
			 independentValues,
			 slicesInterleaved,
			 images,
			 parentFrame,
			 false); // don't suppress error dialogs by default
		
		// The checking constructor does not set the threshold. It is needed here for the mask
		// audit information and for computing the mask later.
		this.maskThreshold = maskThreshold;

		// createOutputImages would return null for a null name, so a missing name is rejected here
		// with a clearer message.
		if (outputName == null || outputName.length() == 0)
			throw new InvalidArgumentException("output image base name not supplied");
		this.outputName = outputName;
        this.invertMask = invertMask;
        this.maskMinValue = maskMinValue;
        this.binaryMask = binaryMask;
        this.maskFile = maskFile;
		this.verbose = verbose;
		
        try
		{
			// Uses nSliceLocations from the checking constructor, so the output images have one
			// slice per location rather than one per input slice.
			this.outputImages = this.createOutputImages(images,
														this.outputName,
														this.independentValues,
														floatingPoint,
														rmsError,
														function,
														this.nSliceLocations,
														maskThreshold,
														this.binaryMask,
														this.maskFile,
														invertMask,
														this.maskMinValue,
														parentFrame);
			if (this.outputImages == null)
				throw new InvalidArgumentException("no output image base name specified");
		}
		  catch (InvalidImageException ex)
		  {
		    // InvalidImageException is rewrapped, so callers only see InvalidArgumentException or
		    // IOException.
		    throw new InvalidArgumentException(ex.getMessage(), ex);
		  }
	} // constructor


	/**
	 * Constructor which just checks the input arguments. For unattended use.
	 * @param function			the function to be fitted
	 * @param independentValues	the values of the independent variable for input images,
	 *                          or null if to be read from images
	 * @param slicesInterleaved have the different inset images been interleaved on a slice-by-slice basis?
	 * @param images			the input images
	 * @param parentFrame		parent frame, for creating dialogs with, or null if not in use.
	 * @param suppressErrorDialog suppress the showing of error dialogs?
	 * @throws InvalidArgumentException if the arguments passed to the program are invalid
	 */
	protected FitterWorker(final FittableFunction function,
				 		   final float[] independentValues,
				 		   final boolean slicesInterleaved,
				 		   final ReadableImage[] images,
				 		   final ImageFitterFrame parentFrame,
                           final boolean suppressErrorDialog)
		throws InvalidArgumentException
	{
		super(parentFrame,
			  "Fitter");

		this.function = function;
		this.parentFrame = parentFrame;
				
		// The number of fit variables is the minimum number of independent values, and of distinct
		// ones, checked below.
		String[] varNames = this.function.getVarNames();
				
		// check independent values
		if (independentValues == null) // read from input images
		{
			// With no values given, the function must be able to read them from the image headers.
			// A missing value in any slice read aborts with a request to enter them by hand.
			String independentVariableName = this.function.getIndependentVariableName();
			if (!this.function.canGetIndependentVariableValueFromImage()) 
				throw new InvalidArgumentException("cannot get the " + independentVariableName + " values from the input image; input manually"); 			
			// With several images, each image is one contrast, and its value is read from slice 0
			// only.
			if (images.length > 1) // get the independent variable from the image header
			{
				this.independentValues = new float[images.length];
				for (int i = 0; i < images.length; i++)
				{
					Float inVal = this.function.getIndependentVariableValue(images[i], 0);
					if (inVal == null)
						throw new InvalidArgumentException("could not get the " + independentVariableName + " value from input image " + (i+1) + "; input values manually");
					this.independentValues[i] = inVal;
				}
			}
			else // only a single input, get the independent variable from each location
			{
				// get the independent values from the single image
				TreeSet<Float> indVals = new TreeSet<Float>();
				// A single image carries all contrasts, so every slice is read. The TreeSet keeps
				// each distinct value once, in ascending order, and its size is the number of
				// contrasts.
				int nSlices = images[0].getTotalNSlices();
				for (int sl = 0; sl < nSlices; sl++)
				{
					Float inVal = this.function.getIndependentVariableValue(images[0], sl);
					if (inVal == null)
						throw new InvalidArgumentException("could not get the " + independentVariableName + " value from input image; input values manually");
					indVals.add(inVal);
				}
				// check if we have enough independent values
				int n_ind = indVals.size();
				// Every value must cover the same number of slices, and there must be at least one
				// value per fit variable. For example, 24 slices with 4 distinct values gives 6
				// each and passes; 25 slices gives 4*6 = 24, which is not 25, and is rejected.
				int n_per_ind = nSlices/n_ind;
				if (n_ind * n_per_ind != nSlices || n_ind < varNames.length)
					throw new InvalidArgumentException("could not determine " + independentVariableName + " values; input values manually"); 
				// Values are read back by slice position rather than taken from the sorted set, so
				// their order follows the slice order. Interleaved slices hold contrast k at slice
				// k. Otherwise contrasts come in blocks, so with 24 slices and 4 values, slices 0,
				// 6, 12 and 18 are read.
				this.independentValues = new float[n_ind];
				int index = 0;
				for (int sl = 0; sl < n_ind; sl++)
				{
					Float inVal = this.function.getIndependentVariableValue(images[0], index);
					if (inVal == null)
						throw new InvalidArgumentException("could not get the " + independentVariableName + " value from input image; input values manually");
					this.independentValues[sl] = inVal;
					if (slicesInterleaved)
						index++;
					else
						index += n_per_ind;
				}
			}
		} // if
		else // independent values for input images are defined
			this.independentValues = independentValues;
				
		this.suppressErrorDialog = suppressErrorDialog;
		
		// An empty array from the caller is rejected; when read from images the array has at least
		// one value.
		if (this.independentValues.length == 0)
			throw new InvalidArgumentException("independent variable values are not set");

		if (this.independentValues.length < varNames.length)
			throw new InvalidArgumentException("not enough independent variable values - need at least " + varNames.length);
		
		// check we have unique independent values
		int nUnique = 1;
		// nUnique starts at 1 for the first value. A later value counts only if it equals no
		// earlier one, using exact float comparison; for example {100, 200, 200, 400} gives 3.
		for (int i = 1; i < this.independentValues.length; i++)
		{
			boolean isUnique = true;
			for (int j = 0; j < i; j++)
				if (this.independentValues[i] == this.independentValues[j])
					isUnique = false;
			if (isUnique)
				nUnique++;
		}
		// Repeated values do not count towards the minimum, so {100, 100, 100} cannot fit two
		// variables even though there are three values.
		if (nUnique < varNames.length)
			throw new InvalidArgumentException("not enough unique independent variable values for this many fit variables");
				
		this.slicesInterleaved = slicesInterleaved;

		this.inputImages = images;

		// Only images with one array element per pixel can be fitted.
		for (ReadableImage image : this.inputImages)
		{
		    PixelDataType fileType = image.getPresentationPixelDataType();
		    if (fileType.getArrayElementsPerPixel() > 1)
		        throw new InvalidArgumentException("cannot fit to images of type " + fileType);
		}

		// check input images are long enough
		this.nSliceLocations = MultiContrastAnalysisFrame.getNSliceLocations(this.inputImages, 
																			 this.independentValues.length, 
																			 this.slicesInterleaved, 
																			 "independent variable");
						
		// Left null here; the output-creating constructor sets it, so in unattended use there is
		// no output name.
		this.outputName = null;
	} // constructor
   

	/**
	 * Create the output images, and set their audit information.
     * Checks that input images all exist and are compatible.
	 * @param images           the existing input images
	 * @param outputName       the output images' name
     * @param independentValues the values of the independent variable -
     *                         must be of correct size
     * @param floatingPoint    store output images as 32-bit floating-point images?
	 * @param rmsError         create a separate image of root mean squared error also?
	 * @param function         the function to be fitted
	 * @param nSliceLocations	number of slice locations in output images.
	 * @param maskThreshold		The masking threshold used, or null if not known.
	 * @param binaryMask	the binary mask, or null if not in use.
	 * @param maskFile 		the mask file, or null if not in use.
	 * @param invertMask    invert the calculated mask?
	 * @param maskMinValue  the Minimum value - used to calculate mask if image is not a mask.
	 * @param parentFrame 		the parent frame, for dialog boxes.
	 * @throws InvalidArgumentException if the arguments passed to the program are invalid
	 * @throws InvalidImageException    if an error occurs while reading the input images
	 * @throws IOException              if an I/O error occurs
	 */
	@SuppressWarnings("FromString")
    static WritableImage[] createOutputImages(final ReadableImage[]  images,
											  final String           outputName,
											  final float[]          independentValues,
											  final boolean          floatingPoint,
											  final boolean          rmsError,
											  final FittableFunction function,
											  final int              nSliceLocations,
											  final Double           maskThreshold,
                                              final MaskBitSet       binaryMask,
                                              final File             maskFile,
                                              final boolean          invertMask,
                                              final Float            maskMinValue,
											  final ImageFitterFrame parentFrame)
		throws InvalidImageException,
			   InvalidArgumentException,
			   IOException
	{
        // Fails before touching images[0] when the array is empty; with a frame, the reason also
        // goes to the status line.
        final int numImages = images.length;
        // check input images
        if (numImages < 1)
        {
            if (parentFrame != null)
                parentFrame.showStatus("no input images");
            throw new InvalidArgumentException("no input images");
        }
        // find out what type of image we have, and make an output image of that type.
        int nDim = images[0].getNDim();
        int[] dims = images[0].getDims();
        StringBuilder inputImageNames;
        // Input file names are collected into a comma-separated list for the audit record, with
        // "<unknown>" for any image without a suggested name.
        if (images[0].getSuggestedFileName() == null)
            inputImageNames = new StringBuilder("<unknown>");
        else
            inputImageNames = new StringBuilder(images[0].getSuggestedFileName());
        for (int i = 1; i < images.length; i++)
        	if (images[i].getSuggestedFileName() == null)
        		inputImageNames.append(",<unknown>");
        	else
        		inputImageNames.append("," + images[i].getSuggestedFileName());

        // check input images, checking dimensions agree
        for (int i = 1; i < numImages; i++)
        {
        	// Two single-slice images with the same rows and columns are accepted even if their
        	// dimensionality differs. Every other image must match the first in dimensionality and
        	// in each dimension.
        	if (images[i].getTotalNSlices() == 1 && // single-slice image
        		images[0].getTotalNSlices() == 1 &&
        		images[i].getNRows() == images[0].getNRows() &&
        		images[i].getNCols() == images[0].getNCols())
        		; // don't complain, leave it to the dynamic worker to deal with
        	else
        	{
	            if (images[i].getNDim() != nDim)
	            {
	                if (parentFrame != null)
	                    parentFrame.showStatus("invalid input image");
	                throw new InvalidArgumentException("invalid input image "
               		+ (i+1) +
	                ":  dimensionality ("
	                + images[i].getNDim() +
	                ") is different from first image (" +
	                nDim + ")");
	            }
	            int[] idms = images[i].getDims();
	            for (int d = 0; d < nDim; d++)
	                if (idms[d] != dims[d])
	                {
	                    if (parentFrame != null)
	                    	parentFrame.showStatus("invalid input image");
	                    throw new InvalidArgumentException("invalid input image "
	               			+ (i+1) +
		                    ":  dimension "
		                    + (d+1) + " (" +
		                    idms[d] +
		                    ") is different from first image (" +
		                    dims[d] + ")");
	                }
    		}
        } // for

		try
		{
			// A null base name means no output images are wanted, and null is returned.
			if (outputName != null)
			{
				// create the output images:
				String[] varNames = function.getVarNames();
				// One image per fit variable, plus one RMS error image at the end when requested.
				// For 2 variables with rmsError that is 3 images, with index 2 for the error.
				int nOutputImages = varNames.length + (rmsError ? 1 : 0);
				WritableImage[] res_images = new WritableImage[nOutputImages];
				PixelDataType fileType;
				// This type applies to parameter images only; the RMS error image is always FLOAT.
				if (floatingPoint)                                               
					fileType = PixelDataType.FLOAT;
				else
					fileType = images[0].getPresentationPixelDataType();
				for (int v = 0; v < nOutputImages; v++)
				{
				   	if (v < varNames.length)
				   		res_images[v] = ImageUtils.getWritableImage(images[0], 
	   					ImageUtils.getWritableImageClass(images[0].getClass()),
	   					nSliceLocations,
	   					fileType);
				   	else // root mean squared error
				   		res_images[v] = ImageUtils.getWritableImage(images[0], 
		   					ImageUtils.getWritableImageClass(images[0].getClass()),
		   					nSliceLocations,
		   					PixelDataType.FLOAT);

		   			// rescale if we can and use floating point
				   	if (res_images[v].supportsIntensityRescaling())
			   			res_images[v].setIntensityRescale(1.0f, 0.0f);
					
					// fill in Audit information:
				   	res_images[v].setImageOrientationPositionPatient(images[0].getImageOrientationPatient(),
			                                                              images[0].getImagePositionPatient(),
			                                                              true);   
				   	String[] indVarValStrings; // string representations of independent variable values
				    res_images[v].appendAuditInfo("Vendor", "Example_Vendor"); //$NON-NLS-1$ //$NON-NLS-2$
				    res_images[v].appendAuditInfo("Class that created this image", "Fitter"); //$NON-NLS-1$ //$NON-NLS-2$
				    res_images[v].appendAuditInfo("Build version", Build.getVersion());
				    res_images[v].appendAuditInfo("Fitted function", function.getFunctionName());
				    if (v < varNames.length)
				    {
				    	res_images[v].appendAuditInfo("Fitted variable", varNames[v].toString());
				    	res_images[v].appendAuditInfo("Fitted variable units", function.getVarUnits()[v]);
				    }
				    else // the root mean squared error image
				    	res_images[v].appendAuditInfo("Image type", "RMS error");
				    // Every output image records all independent values, written with
				    // Float.toString and joined by commas, for example "100.0,200.0,400.0".
				    indVarValStrings = new String[independentValues.length];
				    for (int j = 0; j < independentValues.length; j++)
				    	indVarValStrings[j] = Float.toString(independentValues[j]);
				    res_images[v].appendAuditInfo(function.getIndependentVariableName() + " values", String.join(",", indVarValStrings)); //$NON-NLS-1$ //$NON-NLS-2$
				    res_images[v].appendAuditInfo("Input images", inputImageNames.toString());
				    // Records how the mask was obtained, from whichever of these settings is in
				    // use.
				    DynamicMaskSelectorWorker.appendMaskAuditInfo(res_images[v],
							invertMask,
							maskMinValue,
							maskThreshold,
							binaryMask,
							maskFile);
				}
				return res_images;
			}
			else
				return (WritableImage[])null; // no output images 
		}
		  catch (OutOfMemoryError e)
		  {	
			  // Running out of memory while allocating outputs becomes an
			  // InvalidArgumentException, so the caller sees an ordinary argument failure.
			  if (parentFrame != null)
				  parentFrame.showStatus("out of memory");
			  throw new InvalidArgumentException("not enough memory for resulting images");
		  }
	} // createOutputImages()

	/**
	 * This method is called from within the SwingWorker thread to do the fitting.
	 * @return normal, if finished OK, otherwise some other code.
	 */
	@Override
	public ExitStatus doInBackground()
	{
		// Priority 4 is one below Thread.NORM_PRIORITY, so this worker yields to normal-priority
		// threads such as the event thread.
		Thread.currentThread().setPriority(4);
		PixelDataType[] fileTypes = new PixelDataType[this.independentValues.length];
		
		String[] varNames = this.function.getVarNames();
	  	int nInputImages = this.inputImages.length;
	  	int nVars = varNames.length;
	  	ExitStatus writeStatus = ExitStatus.NORMAL;


	  	if (this.verbose)
	  	{
	  		System.out.println(this.getProgName() + ": fitting \"" + this.function.getFunctionName() + "\".");
	  		System.out.println(this.getProgName() + ": fit variables are:");
	  		for (int i = 0; i < nVars; i++)
                System.out.println(this.getProgName() + ":   " + varNames[i]);
	  	}
			    
		try
		{
			// Sizes come from the first output image, so nSlices is the number of slice locations,
			// not the total slices of an interleaved input. N counts all voxels and Nslice those
			// in one slice.
			int nSlices = this.outputImages[0].getTotalNSlices();
			int nRows = this.outputImages[0].getNRows();
			int nCols = this.outputImages[0].getNCols();
			int N = nSlices*nRows*nCols;
			int Nslice = nRows*nCols;
			for (int i = 0; i < this.independentValues.length; i++)
			{
				// A single input image holds every contrast, so all of them share its pixel type.
				if (nInputImages == 1)
					fileTypes[i] = this.inputImages[0].getPresentationPixelDataType();
				else // nInputImages == nValues
					fileTypes[i] = this.inputImages[i].getPresentationPixelDataType();
				// This repeats the constructor's check, but reports through errorMessage and a
				// status instead of an exception.
				if (fileTypes[i].getArrayElementsPerPixel() != 1)
				{
					this.errorMessage = "cannot handle images of type " + fileTypes[i].toString();
					return ExitStatus.INVALID_ARGUMENT;
				}
			}

			// apply masking
			if (this.binaryMask == null)
			{
				try
				{
					// A mask is computed only when no binary mask was supplied. It is built from
					// the same inputs, contrast count and slice layout as the fit.
					DynamicMaskSelectorWorker maskSelectorWorker = new DynamicMaskSelectorWorker(this.parentFrame, // ourParent
							this.getProgName(),
							this.inputImages,
							this.invertMask,
							this.maskMinValue,
							this.maskFile,
							this.maskThreshold,
							this.independentValues.length,
							nSlices,
							this.slicesInterleaved,
							0, // offset
							0, // increment
							this, // monitorWorker
							this.verbose);
					maskSelectorWorker.execute();
					// get() blocks this background thread until the mask worker finishes. An
					// ExecutionException or InterruptedException from it falls through to the
					// Throwable handler at the end.
					ExitStatus status = maskSelectorWorker.get();
					if (status == ExitStatus.NORMAL)
					{
						// Storing the mask on the field is what makes the slice reads below apply
						// it.
						this.binaryMask = maskSelectorWorker.getBinaryMask();
					}
					else if (status == ExitStatus.CANCELLED_BY_USER)
					{
						this.errorMessage = "cancelled";
						return ExitStatus.CANCELLED_BY_USER;
					}
					else
					{
						this.errorMessage = maskSelectorWorker.errorMessage;
						return status;
					}
				}
				catch (InvalidArgumentException e)
				{
					this.errorMessage = "analysis failed: " + e.getMessage();
					return ExitStatus.INTERNAL_ERROR;
				}
				catch (CancellationException e)
				{
					this.errorMessage = "cancelled";
					return ExitStatus.CANCELLED_BY_USER;					
				}
			} // if

			// pix holds one slice per contrast and res_pixels one slice per output image. Both are
			// reused for every slice and passed to every fitter thread.
			Object[] pix = new Object[this.independentValues.length];
			double[][] res_pixels = new double[this.outputImages.length][nRows*nCols];

            // min and max value of each calculated variable, applied to the output images if known
            int[] minValues = new int[nVars]; // per variable
            int[] maxValues = new int[nVars]; // per variable
            for (int v = 0; v < nVars; v++)
            {
                // Sentinel values mean nothing is known; setMinMax is applied below only for a
                // variable whose values have moved off both.
                minValues[v] = Integer.MAX_VALUE;
                maxValues[v] = Integer.MIN_VALUE;
            } // for
					
			// The builder is passed to every FitterThread; at the end its length sets how many
			// backspaces erase the progress text.
			StringBuilder sb = new StringBuilder(); // progress string buffer
 			if (this.verbose)
 			{
				sb.append(LocaleIndependentFormats.NO_DP_PERCENTAGE_FORMAT.format(0.0));
				System.out.print(this.getProgName() + ": done " + sb.toString());
 			}
			if (this.parentFrame != null)
			    this.monitor = new ProgressMonitor(this.parentFrame,
				    "Image Fitter",
				    "Performing image fitting ...",
				    0,
				    100);

			// Each slice is shared across one chunk per processor, with at least 100 voxels per
			// chunk. For example, a 256 by 256 slice on 8 processors gives 65536/8 = 8192 voxels
			// per chunk.
			int nMaxThreads = Runtime.getRuntime().availableProcessors(); // max number of threads to use
			int chunkSize;
			if (Nslice / nMaxThreads < 100)
				chunkSize = 100;
			else
				chunkSize = Nslice / nMaxThreads;

			for (int slice = 0; slice < nSlices; slice++)
			{
				// A fresh pool is made for every slice, then shut down and awaited before that
				// slice's results are written. This is the barrier that stops the next slice from
				// overwriting the shared pix and res_pixels arrays while threads still read or
				// fill them.
				ExecutorService exServ = Executors.newFixedThreadPool(nMaxThreads);
				int sl = slice;

				// get the data from input images as an array of pixel arrays
				for (int i = 0; i < this.independentValues.length; i++)
				{
					try
					{
						// Pulls contrast i of this slice location from the inputs, following the
						// interleaving, using binaryMask.
						pix[i] = MultiContrastAnalysisFrame.getSlicePix(slice,
																 i, // contrast index
																 this.inputImages,
																 this.slicesInterleaved,
																 nSlices,
				   											     this.binaryMask,
				   											     "independent variable",
                                                                 false);
					}
					catch (InvalidImageException e)
					{
						this.errorMessage = "problem getting pixels from input image: " + e.getMessage();
						return ExitStatus.INVALID_IMAGE_ERROR;
					}
				} // for

                // we make a FitterThread for each chunk of voxels in the slice
				for (int chunk = 0; chunk < nMaxThreads; chunk++)
				{
					final int min = chunk * chunkSize;
					final int max;
					// The last chunk runs to Nslice to take the remainder of the integer division.
					// With 1003 voxels on 8 processors each chunk has 125, and the last covers 875
					// to 1003. With the 100-voxel minimum a small slice needs fewer chunks, so a
					// chunk stops at Nslice and those past it are empty.
					if (chunk == nMaxThreads - 1)
						max = Nslice;
					else
						max = Math.min(min + chunkSize, Nslice);

					Thread t = new FitterThread(this,
												min,
												max,
												nCols,
												chunkSize,
												sl,
												nRows,
												nMaxThreads,
												N,
												sb,
												fileTypes,
												pix,
												res_pixels, 
												nVars);
										
				    t.setUncaughtExceptionHandler(ErrorConsole.INSTANCE); // make sure we report the exception properly
					exServ.submit(t);
				} // for

				exServ.shutdown();

				try
				{
					// A slow slice is waited for, however long it takes, so that the next slice
					// does not reuse the shared arrays while its threads still run.
					while (!exServ.awaitTermination(10, TimeUnit.MINUTES))
					{
					}
				}
				catch (InterruptedException e)
				{
					// This CancelledException is not caught by the cancellation check below. It
					// reaches the Throwable handler and returns INTERNAL_ERROR.
					throw new CancelledException("interrupted");
				}
				
			    // terminate if we need to, or go on if not
				try
				{
					// Cancellation is checked once per slice, after that slice's threads have
					// finished; the images are still written by the finally block.
					this.checkCancelled();
				}
					catch (CancelledException e)
				{
					return ExitStatus.CANCELLED_BY_USER;
				}

				// write each set of pixels to its respective file
				{
					for (int i = 0; i < nVars; i++)
					{
					 	PixelDataType fileType = this.outputImages[i].getPresentationPixelDataType();
					 	// Results are computed as doubles and converted to each output image's own
					 	// pixel type before the slice is stored.
					 	this.outputImages[i].putSlice(PixelDataType.DOUBLE.coerce(res_pixels[i], fileType, true), slice);
					} // n
				 	// An output image beyond the fit variables is the RMS error image, always last
				 	// and always stored as FLOAT.
				 	if (this.outputImages.length > nVars)
					 	// store the RMS residual error
					 	this.outputImages[this.outputImages.length-1].putSlice(PixelDataType.DOUBLE.coerce(res_pixels[this.outputImages.length-1], PixelDataType.FLOAT, true), slice);
				}
			} // slice
			
			if (this.verbose)
			{
				for (int i = 0; i < sb.length(); i++) 
					System.out.print("\b"); // delete
            	System.out.println("100%");
			}
			
 			try
 			{
				for (int i = 0; i < nVars; i++)
				{
 					if (minValues[i] != Integer.MAX_VALUE &&
 						maxValues[i] != Integer.MIN_VALUE)    
 						this.outputImages[i].setMinMax(minValues[i], maxValues[i]);
				} // for
 			}
				  catch (InvalidImageException e)
				  {
				  } // catch()			
		} // try
		catch (OutOfMemoryError ex)
		{
			this.errorMessage = "not enough memory - contact support for information about how to increase the amount of memory available to Jim";
			return ExitStatus.OUT_OF_MEMORY;
		}
		catch (Throwable e)
		{
			ErrorConsole.report(e);
			this.errorMessage = e.toString();
			return ExitStatus.INTERNAL_ERROR;
		}
		finally
		{
			// This block runs on every return above, including errors and cancellation. So the
			// monitor is closed, the inputs are closed, and the output images are written with
			// whatever slices were stored.
			if (this.monitor != null)
				this.monitor.close();

			// close input images
			for (int i = 0; i < nInputImages; i++)
				try
				{
					// Close failures are ignored, so one failing image does not stop the others
					// from being closed or the outputs from being written.
					this.inputImages[i].close();
				}
				catch (InvalidImageException x)
				{}
				catch (IOException x)
				{}
			
			try
			{
                for (int v = 0; v < nVars; v++)
				{
			    	// Each parameter image is named from the base name with its variable name as
			    	// suffix; the RMS image uses the suffix "RMSError".
			    	String fn = ImageName.addSuffix(this.outputName, varNames[v]);
					this.outputImages[v].write(fn);
					this.outputImages[v].close();
                }
				
				if (this.outputImages.length > nVars)
				{
			    	String fn = ImageName.addSuffix(this.outputName, "RMSError");
					// write the residual error image
					this.outputImages[this.outputImages.length-1].write(fn);
					this.outputImages[this.outputImages.length-1].close();
				}					
			}
			catch (InvalidImageException x)
			{
				this.errorMessage = "problem writing output image: " + x.getMessage();
				writeStatus = ExitStatus.INVALID_IMAGE_ERROR;
			}
			catch (IOException x)
			{
				this.errorMessage = "problem writing output image: " + x.getMessage();
				writeStatus = ExitStatus.INTERNAL_ERROR;
			}
		} // finally
		return writeStatus;
	} // doInBackground


	@Override
	public void done()
	{
		// The frame drops this worker and reports completion before the superclass done runs,
		// whatever the outcome.
		if (this.parentFrame != null)
		{
			this.parentFrame.removeActionWorker(this);
			this.parentFrame.showStatus("fitting complete");
		}
			
		// call the superclass done method
		super.done();

		// Errors are shown only in a frame, and only when the worker was not cancelled from
		// outside. The dialog is skipped when suppressErrorDialog is set, leaving only the status
		// line.
		if (!this.isCancelled() &&              // hasn't been externally cancelled
		    this.errorMessage != null &&
            this.parentFrame != null)           // not running in unattended mode      
        {
            this.parentFrame.showStatus(this.errorMessage);
            if (!this.suppressErrorDialog)
                this.parentFrame.showError(this.errorMessage);
        }
	} // done()

} // class FitterWorker
