package com.velsavia.apps.organise;

import com.velsavia.dicom.DCMImage;
import com.velsavia.image.FloatComplex;
import com.velsavia.image.ImageUtils;
import com.velsavia.image.ImageWriter;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.PhaseImage;
import com.velsavia.image.PixelDataType;
import com.velsavia.image.ReadableImage;
import com.velsavia.image.WritableImage;
import com.velsavia.imagedisplay.ImageViewer;
import com.velsavia.multisliceimage.Analyze.ANZPixFormat;
import com.velsavia.multisliceimage.Analyze.Analyze75Image;
import com.velsavia.multisliceimage.Analyze.NIFTI2Image;
import com.velsavia.multisliceimage.Analyze.NIFTIImage;
import com.velsavia.multisliceimage.UNC.UNCImage;
import com.velsavia.multisliceimage.UNC.UNCPixFormat;
import com.velsavia.platform.ErrorConsole;
import com.velsavia.platform.ExitStatus;
import com.velsavia.util.Build;
import com.velsavia.util.CancelledException;
import com.velsavia.util.ImageOrganiserFrame;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.MessageShower;
import com.velsavia.util.MonitorWorker;
import com.velsavia.util.Twiddler;

import java.awt.Window;
import java.io.IOException;
import java.util.List;

import javax.swing.ProgressMonitor;

/** 
 * Swing Worker that converts greyscale components to complex images.
 */
class ToComplexWorker extends MonitorWorker
{
    // constants
    
    private final ReadableImage[] inputImages;
    private final WritableImage   outputImage;
    /**
     * The dimensions come from the first input image; the second must match each one exactly.
     */
    private final int nCols;
    private final int nRows;
    private final int nSlices;
    private final ComplexComponents components;
    private final boolean negatePhase;
    private final MessageShower shower;
    private final ImageViewer owner;
    /**
     * True whenever there is no viewer, so the viewer branch in doInBackground is never reached
     * with a null owner.
     */
    private final boolean toFrame;
	private final boolean verbose;
    private final PixelDataType pixelType;

	/**
	 * Creates the ToComplexWorker for use in a command line utility.
	 * 
	 * @param images the input images.
	 * @param components the components of the complex image.
	 * @param negatePhase true if the phase is to be negated.
	 * @param verbose true for verbose output.
         * 
         * @throws com.velsavia.util.CancelledException
         *         if the user clicked Cancel in a file chooser.
         * @throws InvalidArgumentException 
         *          if the input images are invalid.
	 */
    ToComplexWorker(ReadableImage[] images,
    		         ComplexComponents components,
    		         boolean negatePhase,
    		         String outputName, 
    		         boolean verbose)
    	throws CancelledException, InvalidArgumentException
    {
    	// Command-line use has no shower and no viewer, and always writes to a file.
    	this(images, (ToComplexFrame)null, (ImageViewer)null, components, negatePhase, outputName, true, verbose);
    } // end of command-line constructor
    
	/**
	 * Creates the ToComplexWorker for use in a Frame.
	 * 
	 * @param images the input images.
	 * @param shower the Frame containing the buttons etc, which is to be updated as this
	 *               thread progresses. This will usually be a ToComplexFrame.
	 * @param owner an ImageViewer, used if writeToFile is false, in which case the result is loaded into it.
	 * @param components the components of the complex image.
	 * @param negatePhase true if the phase is to be negated.
	 * @param writeToFile true to write the complex image to a file, option will be presented 
	 *                    to the user to select a file.
	 */
    ToComplexWorker(ReadableImage[] images, 
                    MessageShower shower,
                    ImageViewer owner,
                    ComplexComponents components,
                    boolean negatePhase,
                    boolean writeToFile)
    	throws CancelledException, InvalidArgumentException
    {
        this(images, shower, owner, components, negatePhase, (String)null, writeToFile, false /* verbose */);
    } // end of GUI Constructor

    /**
	 * Creates the ToComplexWorker for use in a Frame or command line utility.
	 * 
	 * @param images the input images.
	 * @param shower the Frame containing the buttons etc, which is to be updated as this
	 *               thread progresses. This will usually be a ToComplexFrame.
	 * @param owner an ImageViewer, used if writeToFile is false, in which case the result is loaded into it.
	 * @param components the components of the complex image.
	 * @param negatePhase true if the phase is to be negated.
	 * @param writeToFile true to write the complex image to a file, option will be presented 
	 *                    to the user to select a file.
	 * @param verbose if true write verbose information to standard output.
	 */
    ToComplexWorker(ReadableImage[] images, 
                    MessageShower shower,
                    ImageViewer owner,
                    ComplexComponents components,
                    boolean negatePhase,
                    String outputName,
                    boolean writeToFile,
                    boolean verbose)
    	throws CancelledException, InvalidArgumentException
    {
    	// call superclass constructor to set the gui up
    	super(shower == null ? null : shower.getParentWindow(), ToComplex.APP_NAME);

    	// remember some things
        this.shower = shower;
        this.owner = owner;
        this.verbose = verbose;

        // check whether the result is to be written to a file or not
    	this.toFrame = writeToFile || owner == null;

    	// These must be set before createComplexImage, which compares the second image against
    	// these fields.
    	this.nCols = images[0].getNCols();
        this.nRows = images[0].getNRows();
        this.nSlices  =  images[0].getTotalNSlices();
        
        // needed for the audit information of the output image
        this.negatePhase = negatePhase;
		// createComplexImage() will create the output image (if possible)
        this.outputImage = createComplexImage(images, outputName, components, this.toFrame);
        // remember necessary things for all images
        this.components = components;
        // Pixels are written in the complex type chosen from the first input image's class.
        this.pixelType = this.outputImage.getPresentationPixelDataType();
        this.inputImages = images;

    }
    
    /**
     * Creates the complex result image (if possible).
     * 
     * @param inputImages the array of input images.
     * @param outputName the name of the output image.
     * @throws CancelledException if the user cancelled the writable image file selection.
     * @throws InvalidArgumentException
     *         if the input image file is invalid (does not exist, or is not a greyscale image).
     */
    WritableImage createComplexImage(ReadableImage[] inputImages, String outputName, ComplexComponents components, boolean selectFileName)
    	throws CancelledException, InvalidArgumentException
    {	
		if (inputImages == null || inputImages.length < 1)
		{
			if (this.shower != null) this.shower.showStatus("no input images");
			throw new InvalidArgumentException("no input images");
		}
		
		if (inputImages.length != 2)
		{
			if (this.shower != null) this.shower.showStatus("2 input images required");
			throw new InvalidArgumentException("supply 2 input images");
		}
		
		// check that we can read both input images
    	for (int arg = 0; arg < 2; arg++)
    	{
    		// Each component must supply one value per pixel, so only pixel types with a single
    		// array element are accepted.
    		if (inputImages[arg].getPresentationPixelDataType().getArrayElementsPerPixel() != 1) {
        		if (this.shower != null) this.shower.showStatus("invalid data type");
    			throw new InvalidArgumentException("input image for " + ToComplexWorker.componentName(components, arg) + " component is not a greyscale image");
    		}
    	} // for

    	// check that the images are the same size
    	
    	if (inputImages[1].getNCols() != this.nCols) {
    		if (this.shower != null) this.shower.showStatus("invalid input image");
    		throw new InvalidArgumentException("invalid input image for " + ToComplexWorker.componentName(components, 1) + " component: " +
    		                                   "number of columns (" + inputImages[1].getNCols() +
    		                                   ") is different from " + componentName(components, 0) + " component image (" + this.nCols + ")");
    	}

    	// Each dimension is compared on its own, so 64x128 against 128x64 is rejected even though
    	// both hold 8192 pixels.
    	if (inputImages[1].getNRows() != this.nRows) {
    		if (this.shower != null) this.shower.showStatus("invalid input image");
    		throw new InvalidArgumentException("invalid input image for " + ToComplexWorker.componentName(components, 1) + " component: " +
    		                                   "number of rows (" + inputImages[1].getNRows() +
    		                                   ") is different from " + componentName(components, 0) + " component image (" + this.nRows + ")");
    	}

    	if (inputImages[1].getTotalNSlices() != this.nSlices) {
    		if (this.shower != null) this.shower.showStatus("invalid input image");
    		throw new InvalidArgumentException("invalid input image " + ToComplexWorker.componentName(components, 1) + " component: " +
                    "number of slices (" + inputImages[1].getTotalNSlices() +
                    ") is different from " + componentName(components, 0) + " component image (" + this.nSlices + ")");
    	}

    	try
        {
			WritableImage outputImage;
			
			PixelDataType outputPixelDataType = null;
			
			// The output type follows the exact class of the first input (==, not instanceof), so
			// subclasses fall to the unsupported branch. DICOM and every other class are rejected,
			// and the second image's class is not considered.
			if (inputImages[0].getClass() == UNCImage.class)
				outputPixelDataType = UNCPixFormat.COMPLEX.getPixelDataType();
			else if (inputImages[0].getClass() == Analyze75Image.class ||
			         inputImages[0].getClass() == NIFTIImage.class    ||
			         inputImages[0].getClass() == NIFTI2Image.class)
			{
				outputPixelDataType = ANZPixFormat.COMPLEX.getPixelDataType();
			}
			else if (inputImages[0].getClass() == DCMImage.class)
				throw new InvalidArgumentException("cannot create complex DICOM images");
			else
				throw new InvalidArgumentException("cannot handle " + inputImages[0].getClass().getSimpleName() + " images");

			outputImage = ImageUtils.getWritableImage(inputImages[0], 
                                                          ImageUtils.getWritableImageClass(inputImages[0].getClass()), 
                                                          this.nSlices,
                                                          outputPixelDataType);
									  
			outputImage.appendAuditInfo("Vendor", "Example_Vendor");
			outputImage.appendAuditInfo("Class that created this image", this.getClass().getName());
			outputImage.appendAuditInfo("Build version", Build.getVersion());
			outputImage.appendAuditInfo("Complex components", components.toString());
			outputImage.appendAuditInfo("Negate phase", Boolean.toString(negatePhase));
			
			// add audit trail from inputImages
			StringBuilder inputImageNames;
			// A missing file name for either input is recorded as <unknown>, e.g.
			// "a.nii,<unknown>".
			if (inputImages[0].getSuggestedFileName() == null)
				inputImageNames = new StringBuilder("<unknown>");
			else
				inputImageNames = new StringBuilder(inputImages[0].getSuggestedFileName());
			if (inputImages[1].getSuggestedFileName() == null)
				inputImageNames.append(",<unknown>");
			else
				inputImageNames.append("," + inputImages[1].getSuggestedFileName());

			outputImage.appendAuditInfo("Input images", inputImageNames.toString());

			// The chosen name is stored as the suggested file name, which is the name the result
			// is written under once the conversion finishes.
			if (selectFileName)
			{
		           // let the user select a file for the complex image
				Window parent = (this.shower == null) ? null : this.shower.getParentWindow();
				outputImage.setSuggestedFileName(ImageWriter.userSelectImageFileName(outputName, 
														                             (String)null /* deviceName */, 
														                             outputImage.getClass(), 
														                             parent));
			}
			
			return outputImage;
        } // try	
        catch (InvalidImageException e)
        {
			if (this.shower != null) this.shower.showStatus(e.getMessage());
        	throw new InvalidArgumentException(e.getMessage(), e);
        }
        catch (IOException e)
        {
			if (this.shower != null) this.shower.showStatus(e.getMessage());
        	throw new InvalidArgumentException(e.getMessage(), e);
        }
        catch (OutOfMemoryError e)
        {
			if (this.shower != null) this.shower.showStatus("out of memory");
        	throw new InvalidArgumentException("not enough memory for result");
        }
    } // createComplexImage()
    
    public ExitStatus doInBackground()
    {
    	ExitStatus status = ExitStatus.NORMAL;
        // Runs one step below normal priority so the conversion yields to interactive threads.
        Thread.currentThread().setPriority(Thread.NORM_PRIORITY - 1);
        
        try
        {
        	// set up the monitor
            if (this.shower != null)
                this.monitor = new ProgressMonitor(this.shower.getParentWindow(),
                                                   "Converting to complex ...",
                                                   "",
                                                   0, this.outputImage.getTotalNSlices());
        
            // set up for verbose output
            Twiddler twiddler = null;
            if (this.verbose)
        	{
        		System.out.print("ToComplex: converting to complex ");
        		twiddler = new Twiddler();
        	}

    	    // The output buffer holds every pixel of every slice at once, e.g. 256x256x100 gives
    	    // 6,553,600 complex values. Running out of memory there returns OUT_OF_MEMORY.
    	    Object [] imagePixArrays = new Object[2];
			// Allocate a large pixel array to hold the pixel data
			// for the result complex image.
			Object outputPixArray = this.pixelType.getPixels(null, this.nCols * this.nRows * this.nSlices);
    	    
			PixelDataType [] pixelTypes = new PixelDataType[2];
			for (int c = 0; c < 2; c++)
				pixelTypes[c] = inputImages[c].getPresentationPixelDataType();

			if (this.components == ComplexComponents.REAL_IMAGINARY)
			{
				// get the real component data
				try
				{
					// Throwable is caught, so even running out of memory while reading a component
					// returns INVALID_IMAGE_ERROR, not OUT_OF_MEMORY.
					imagePixArrays[0] = this.inputImages[0].getPix(true);
				}
				catch (Throwable e) 
				{
					this.errorMessage = "problem getting pixel values for real component: " + e.getMessage();
					return ExitStatus.INVALID_IMAGE_ERROR;
				}

				if (twiddler != null) twiddler.twiddle();
		
				// get the imaginary component data
				try
				{
					imagePixArrays[1] = this.inputImages[1].getPix(true);
				}
				catch (Throwable e) 
				{
					this.errorMessage = "problem getting pixel values for imaginary component: " + e.getMessage();
					return ExitStatus.INVALID_IMAGE_ERROR;
				}
				
			} // if real/imaginary
			else
			{
				// get the magnitude component data
				try
				{
					imagePixArrays[0] = this.inputImages[0].getPix(true);
				}
				catch (Throwable e) 
				{
					this.errorMessage = "problem getting pixel values for magnitude: " + e.getMessage();
					return ExitStatus.INVALID_IMAGE_ERROR;
				}

				if (twiddler != null) twiddler.twiddle();
			
				// get the phase component data
				try
				{
					// The phase image comes first and the magnitude image second; the result is
					// read as FLOAT below.
					imagePixArrays[1] = PhaseImage.getPhase(this.inputImages[1], 
					                                        this.inputImages[0],
					                                        (List)null);
				}
				catch (Throwable e) 
				{
					this.errorMessage = "problem getting pixel values for phase: " + e.getMessage();
					return ExitStatus.INVALID_IMAGE_ERROR;
				}
				
			} // magnitude/phase
			
			// create the complex image ...
			double real;
			double imag;
			// One flat index runs over all slices, in the same order for inputs and output.
			for (int i = 0; i < this.nCols * this.nRows * this.nSlices; i++)
			{
				if (twiddler != null) 
					if ((i % 10000) == 0) 
						twiddler.twiddle();
				if (this.components == ComplexComponents.REAL_IMAGINARY)
				{
					real = pixelTypes[0].getDoubleValue(imagePixArrays[0], i);
					imag = pixelTypes[1].getDoubleValue(imagePixArrays[1], i);
				}
				else
				{
					double mag = pixelTypes[0].getDoubleValue(imagePixArrays[0], i);
					// The phase array is read as FLOAT whatever pixelTypes[1] says.
					double phase = PixelDataType.FLOAT.getDoubleValue(imagePixArrays[1], i);
					// A value outside [-π, π] aborts the whole conversion, naming the first bad
					// pixel index; nothing is written to the output.
					if (phase > (float)Math.PI || phase < -(float)Math.PI)
					{
						this.errorMessage = "unexpected phase value: " + phase + " pixel " + i;
						return ExitStatus.INVALID_IMAGE_ERROR;
					}
					// Polar to Cartesian, e.g. magnitude 2 and phase π/2 give real ≈ 0 and
					// imaginary 2. StrictMath gives the same results on every platform.
					real = mag * StrictMath.cos(phase);
					imag = mag * StrictMath.sin(phase);
				}

				// Negating the imaginary part gives the conjugate and so reverses the phase, e.g.
				// 3+4i becomes 3−4i. This applies in both modes.
				if (this.negatePhase)	        			 	
					imag *= -1;        				 	
				// Values are narrowed to float, so doubles beyond float range become infinite.
				FloatComplex complex = new FloatComplex((float)real, (float)imag);
				this.pixelType.setComplexValue(outputPixArray, complex, i);
			}
			
			// write the resulting pixels to the output image.
			{
				// Pixels reach the output only after every pixel has been computed; any earlier
				// return leaves the output unwritten.
				this.outputImage.putPix(outputPixArray, true);
			}
			
			if (twiddler != null) twiddler.done();
        } // try
        catch (OutOfMemoryError e)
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
			// This runs on every return above as well. Inputs are always closed, and failures to
			// close them are ignored.
			for (ReadableImage image : this.inputImages)
			{
				try
				{
					image.close();
				}
				catch (InvalidImageException e)
				{                                              
					;
				}
				catch (IOException e) {
					;	
				}
			}

			// close and save the complex image
            if (this.errorMessage == null && !this.isCancelled())
            {
                try
                {	
                	// The result is saved only if no error was recorded and the worker was not
                	// cancelled. With toFrame false it goes to the viewer, and only if the viewer
                	// agrees to unload its current image.
                	if (!this.toFrame)
                	{
                		this.outputImage.setSuggestedFileName("ComplexImage");
                		if (this.owner.unloadImage())
                		{
                            this.owner.setImage(this.outputImage);
                		}
                		else
                			this.outputImage.close();
                	}
                	else
                	{
    					Window window = (this.shower == null) ? null : this.shower.getParentWindow();
    					// The result is written under the suggested name set in
    					// createComplexImage, and closed only after the write.
    					ImageWriter.write(this.outputImage, this.outputImage.getSuggestedFileName(), false, false, window);
    					this.outputImage.close();
                	}
                }
                catch (IOException e)
                {
                    ImageUtils.closeImages(this.outputImage);
                    this.errorMessage = "problem closing output image: " + e.getMessage();
                    status = ExitStatus.IMAGE_WRITE_ERROR;
                }
                catch (InvalidImageException e)
                {
                    ImageUtils.closeImages(this.outputImage);
                    this.errorMessage = "problem closing output image: " + e.getMessage();
                    status =  ExitStatus.IMAGE_WRITE_ERROR;
                }
                catch (CancelledException e)
                {
                	this.errorMessage = "cancelled";
                    status =  ExitStatus.CANCELLED_BY_USER;                	
                }
            }
        } // finally
        
        return status;
    } // doInBackground() method
    
    /**
     * The "done" status is shown first and then replaced by the error message if there is one; a
     * cancelled run shows no error.
     */
    public void done()
    {
        if (this.shower != null) {
        	this.shower.showStatus("conversion to complex done");
	        if (this.shower instanceof ImageOrganiserFrame) {
	            ((ImageOrganiserFrame)this.shower).removeActionWorker(this);
	        }
        }
        super.done();
        
        if (!isCancelled() && this.errorMessage != null && this.shower != null)
        {
            this.shower.showStatus(this.errorMessage);
            this.shower.showError(this.errorMessage);
        }
    } // done() method
    

    /**
     * Index 0 is real or magnitude and index 1 is imaginary or phase, depending on the mode; any
     * other index gives "unknown".
     */
    static String componentName(ComplexComponents components, int index)
    {
    	switch (index)
    	{
    	case 0:
    		if (components == ComplexComponents.REAL_IMAGINARY)
    			return "real";
    		else
    			return "magnitude";
    	case 1:
    		if (components == ComplexComponents.REAL_IMAGINARY)
    			return "imaginary";
    		else
    			return "phase";
    	}
    	return "unknown";
    } // componentName()
    
} // class ToComplexWorker
