package com.velsavia.apps.organise;

import com.velsavia.dicom.DCMImage;
import com.velsavia.image.ImageUtils;
import com.velsavia.image.ImageWriter;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.PixelDataType;
import com.velsavia.image.ReadableImage;
import com.velsavia.image.WritableImage;
import com.velsavia.imagedisplay.ImageViewer;
import com.velsavia.multisliceimage.InfoStorer;
import com.velsavia.platform.ErrorConsole;
import com.velsavia.platform.ExitStatus;
import com.velsavia.util.Build;
import com.velsavia.util.CancelledException;
import com.velsavia.util.ImageOrganiserFrame;
import com.velsavia.util.InfoList;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.MessageShower;
import com.velsavia.util.MonitorWorker;

import java.awt.Window;
import java.io.IOException;
import java.util.Arrays;

import javax.swing.ProgressMonitor;

/**
 * Builds the output image in the constructor, then copies slice data in the background, records
 * the overall pixel range, and finally writes the image to a file or shows it in the viewer.
 */
class ConcatenatorWorker extends MonitorWorker
{
	/**
	 * The input images to be concatenated.
	 */
	protected final ReadableImage[] inputImages;
	
	/**
	 * The output image.
	 */
	protected final WritableImage outputImage;
	
	/**
	 * The WritableImage pixel data type.
	 */
	protected final PixelDataType pixelDataType;

    /**
	 * Where to show progress.
	 */
	protected final MessageShower messageShower;
	
	/**
	 * The ImageViewer to show the output image in, or null.
	 */
	protected final ImageViewer outputSink;

	/**
	 * True if the output image is to be written to a file.
	 */
	protected final boolean writeToFile;
	
	/**
	 * Verbose command line output.
	 */
	protected final boolean verbose;

	/**
	 * Main constructor.
	 *
	 * @param inputImages       the input images. Must not be null or an empty array.
	 * @param messageShower     for showing messages and errors.
	 * @param outputSink        for displaying the output image.
	 * @param askForFileName    True if we want to ask the user for a filename.
	 * @throws CancelledException       if the user cancelled the operation when choosing the output file.
	 * @throws InvalidArgumentException if no input files.
	 */
	ConcatenatorWorker(ReadableImage[] inputImages,
					   MessageShower messageShower,
					   ImageViewer outputSink,
					   boolean askForFileName)
		throws CancelledException, InvalidArgumentException
	{ this(inputImages, messageShower, outputSink, null, askForFileName, false); }

	/**
	 * Command-line constructor.
	 *
	 * @param inputImages    the input images. Must not be null or an empty array.
	 * @param outputFileName the output file name.
	 * @param verbose        True if we want verbose command line output.
	 * @throws CancelledException       if the user cancelled the operation when choosing the output file.
	 * @throws InvalidArgumentException if no input files.
	 */
	ConcatenatorWorker(ReadableImage[] inputImages,
					   String outputFileName,
					   boolean verbose)
		throws CancelledException, InvalidArgumentException
	{ this(inputImages, null, null, outputFileName, true, verbose); }

	/**
	 * Full constructor.
	 *
	 * @param inputImages       the input images. Must not be null or an empty array.
	 * @param messageShower     for showing messages and errors.
	 * @param outputSink        for displaying the output image.
	 * @param outputFileName    the output file name.
	 * @param writeToFile       True if we want to write to a file.
	 * @throws CancelledException       if the user cancelled the operation when choosing the output file.
	 * @throws InvalidArgumentException if no input files.
	 */
	ConcatenatorWorker(ReadableImage[] inputImages,
							   MessageShower messageShower,
							   ImageViewer outputSink,
							   String outputFileName,
							   boolean writeToFile,
							   boolean verbose)
		throws CancelledException, InvalidArgumentException
	{
		// Progress dialogs are given the message shower's parent window, or no parent on the
		// command line.
		super(messageShower == null ? null : messageShower.getParentWindow(), "Concatenator");
		this.messageShower = messageShower;
		this.outputSink = outputSink;
		this.verbose = verbose;
		// Writing is forced when there is no viewer, because the show branch in doInBackground
		// calls the viewer. This flag also decides whether concatenate asks for a file name.
		boolean writeFile = writeToFile || outputSink == null;

		// this may take some time ... 
		this.outputImage = this.concatenate(inputImages, outputFileName, writeFile);
		// Taken from the output image, which concatenate builds from the first input. All inputs
		// share this presentation pixel type.
		this.pixelDataType = this.outputImage.getPresentationPixelDataType();

		// Set after concatenate, which works on its parameter rather than on this field.
		this.inputImages = inputImages;
		this.writeToFile = writeFile;
	}

	/**
	 * Gets a new image which is the slice-wise concatenation of the input images.
	 * The input images must have the same number of columns, rows, and must have the same pixel data type.
	 * An audit line showing the input image file names is added to the output image.
	 *
	 * @param inputImages       The images to concatenate. Must not be null or an empty array.
	 * @param fileName          the suggested filename for the concatenated image.
	 * @param askForFileName    True to ask the user for a filename.
	 * @return a new image which is the slice-wise concatenation of the inputImages.
	 * @throws CancelledException       if the user cancelled the operation when choosing the output file.
	 * @throws InvalidArgumentException if there are no input images, or not all the input images have the same
	 *                                  number of columns, rows or the same pixel data type.
	 */
	WritableImage concatenate(ReadableImage[] inputImages, String fileName, boolean askForFileName)
		throws CancelledException,
			   InvalidArgumentException
	{
		if (inputImages == null)
			throw new InvalidArgumentException("no input images");
		int nImages = inputImages.length;
		// Null and empty input both throw. Only the empty case also shows a status message.
		if (nImages < 1)
		{
			if (this.messageShower != null)
				this.messageShower.showStatus("no input images");
			throw new InvalidArgumentException("no input images");
		}

		// check dimensions and pixel type
		int nCols = inputImages[0].getNCols();
		int nRows = inputImages[0].getNRows();
		PixelDataType pixelDataType = inputImages[0].getPresentationPixelDataType();
		int nSlices = inputImages[0].getTotalNSlices();
		// Only columns, rows and pixel type must match. Slice counts may differ between inputs.
		// Image numbers in the messages are 1-based.
		for (int i = 1; i < nImages; i++)
		{
			if (inputImages[i].getNCols() != nCols)
			{                           
				if (this.messageShower != null)
					this.messageShower.showStatus("invalid input image");
				throw new InvalidArgumentException("invalid input image " + (i + 1) + ":  " +
					"number of columns (" + inputImages[i].getNCols() + ") is " +
					"different from first image (" + nCols + ")");
			}

			if (inputImages[i].getNRows() != nRows)
			{                           
				if (this.messageShower != null)
					this.messageShower.showStatus("invalid input image");
				throw new InvalidArgumentException("invalid input image " + (i + 1) + ":  " +
					"number of rows (" + inputImages[i].getNRows() + ") is " +
					"different from first image (" + nRows + ")");
			}

			if (!inputImages[i].getPresentationPixelDataType().equals(pixelDataType))
			{                           
				if (this.messageShower != null)
					this.messageShower.showStatus("invalid input image");
				throw new InvalidArgumentException("invalid input image " + (i + 1) + ":  " +
					"data type (" + inputImages[i].getPresentationPixelDataType().toString() + ") is " +
					"different from first image (" + pixelDataType.toString() + ")");
			}

			// Gives the total output slice count. For example, inputs of 10, 20 and 5 slices give
			// 35.
			nSlices += inputImages[i].getTotalNSlices();
		}

		// OK, dimensions and pixel types are the same, so create a blank image to hold the result.
		try
		{
			// Uses the first input as the template, sized to the total slice count.
			WritableImage result = ImageUtils.getWritableImage(inputImages[0], nSlices);

			// add some audit information to the result image
			result.appendAuditInfo("Vendor", "Acme_Imaging_Works");
			result.appendAuditInfo("Class that created this image", this.getClass().getName());
			result.appendAuditInfo("Build version", Build.getVersion());
			StringBuilder buf;
			// A missing name is recorded as "<unknown>", so three inputs might give
			// "a,<unknown>,c".
			if (inputImages[0].getSuggestedFileName() == null)
				buf = new StringBuilder("<unknown>");
			else
				buf = new StringBuilder(inputImages[0].getSuggestedFileName());
			for (int i = 1; i < inputImages.length; i++)
			{
				if (inputImages[i].getSuggestedFileName() == null)
					buf.append(",<unknown>");
				else
					buf.append("," + inputImages[i].getSuggestedFileName());
			}
			result.appendAuditInfo("Input images", buf.toString());
		
			// copy any InfoList objects stored in the input images
			int outSliceIdx = 0;
			// Output indices follow the same image-then-slice order that doInBackground uses to
			// copy pixels, so per-slice info lands on the matching slice. For example, slice 0 of
			// the second image goes to index nSlices of the first.
			for (int inImage = 0; inImage < inputImages.length; inImage++)
			{
				for (int inSlice = 0; inSlice < inputImages[inImage].getTotalNSlices(); inSlice++)
				{
					// Only one copy path is taken per slice. InfoStorer is tested before DCMImage.
					if (inputImages[inImage] instanceof InfoStorer && result instanceof InfoStorer)
					{
						try
						{
							InfoList infoList = ((InfoStorer)inputImages[inImage]).getSliceInfoList(inSlice);
							((InfoStorer)result).setSliceInfoList(infoList, outSliceIdx);
						}
						catch (IndexOutOfBoundsException e)
						{                                       
							// InfoList doesn't exist for requested slice - no problem
						}
					}
					else if (inputImages[inImage] instanceof DCMImage && result instanceof DCMImage)
						((DCMImage)inputImages[inImage]).copyPerFrameSequences((DCMImage)result,
												inSlice, outSliceIdx);
					outSliceIdx++;
				}
			}

			// set up 3D block parameters if possible; failure is ignored
			try
			{
				// Not every result supports 3D block parameters, so a failure here does not stop
				// the concatenation.
				ImageUtils.set3DBlockParameters(result);
			}
			catch (InvalidImageException ignored) {}

			if (askForFileName)
			{
				Window mainWindow = this.messageShower == null ? null : this.messageShower.getParentWindow();
				// The chosen name is stored on the image and later passed to ImageWriter.write.
				result.setSuggestedFileName(ImageWriter.userSelectImageFileName(fileName,
																				null,
																				result.getClass(),
																				mainWindow));
			}

			return result;
		}
		catch (InvalidImageException e)
		{
			if (this.messageShower != null)
				this.messageShower.showStatus(e.getMessage());
			throw new InvalidArgumentException(e.getMessage(), e);
		}
		catch (IOException e)
		{
			if (this.messageShower != null)
				this.messageShower.showStatus(e.getMessage());
			throw new InvalidArgumentException(e.getMessage(), e);
		}
		catch (OutOfMemoryError e)
		{
			if (this.messageShower != null)
				this.messageShower.showStatus("out of memory");
			// Memory exhaustion while building the result reaches the constructor as an
			// InvalidArgumentException.
			throw new InvalidArgumentException("not enough memory for result");
		}
	} // end concatenate() method

	/**
	 * Does the background (long-running) task.
	 *
	 * @return an ExitStatus depending on the success or otherwise of the operation.
	 */
	@Override
	public ExitStatus doInBackground()
	{
		// Thread.MIN_PRIORITY + 3 is 4, just below Thread.NORM_PRIORITY.
		Thread.currentThread().setPriority(Thread.MIN_PRIORITY + 3);
		// These sentinels stay unchanged if no slices are copied or the pixel type has no range
		// branch below. In that case setMinMax is skipped.
		int overallMin = Integer.MAX_VALUE,
			overallMax = Integer.MIN_VALUE;
		int outputSlice = 0;            
		
		try
		{
			// first, concatenate the slices
			Object slice = null;
			if (this.messageShower != null)
				this.monitor = new ProgressMonitor(this.messageShower.getParentWindow(),
												   "Concatenating slices ...",
												   "",
												   outputSlice, this.outputImage.getTotalNSlices());
			else if (this.verbose)
			{
				System.out.print("Concatenating slices ");
			}       

			for (int inImageIdx = 0; inImageIdx < this.inputImages.length; inImageIdx++)
			{
				int nSlices = this.inputImages[inImageIdx].getTotalNSlices();
				for (int inputSlice = 0; inputSlice < nSlices; inputSlice++)
				{                   
					try
					{                       
						// The output slice index doubles as the progress value.
						checkCancelled(Integer.valueOf(outputSlice));
					}
					catch (CancelledException e)
					{
						ImageUtils.closeImages(Arrays.copyOfRange(this.inputImages, inImageIdx, this.inputImages.length));
						return ExitStatus.CANCELLED_BY_USER;
					}
					if (this.verbose)
						System.out.print(Integer.toString(outputSlice + 1) + " ");
					
					try
					{
						slice = this.inputImages[inImageIdx].getSlice(slice, inputSlice);
					}
					catch (InvalidImageException e)
					{
						this.errorMessage = "problem getting slice " + (inputSlice + 1) + " for input image " + (inImageIdx + 1) + ": " + e.getMessage();
						ImageUtils.closeImages(Arrays.copyOfRange(this.inputImages, inImageIdx, this.inputImages.length));
						return ExitStatus.INVALID_IMAGE_ERROR;
					}                       

					{
						// first check min and max - these depend on the pixel type:
						if (this.pixelDataType == PixelDataType.BINARY)
						{
							// Binary images always get the range 0..1, whatever the data holds.
							overallMin = 0;
							overallMax = 1;
						}
						else if (this.pixelDataType == PixelDataType.BYTE)
						{
							byte[] bMinMax = (byte[])slice;
							for (int i = 0; i < bMinMax.length; i++)
							{
								if (bMinMax[i] < overallMin)
									overallMin = (int)bMinMax[i];
								if (bMinMax[i] > overallMax)
									overallMax = (int)bMinMax[i];
							}
						}
						else if (this.pixelDataType == PixelDataType.UBYTE)
						{
							byte[] bMinMax = (byte[])slice;
							for (int i = 0; i < bMinMax.length; i++)
							{
								// Masking reads the byte as unsigned, so -1 counts as 255.
								int val = ((int)bMinMax[i]) & 0x000000ff;
								if (val < overallMin)
									overallMin = val;
								if (val > overallMax)
									overallMax = val;
							}
						}
						else if (this.pixelDataType == PixelDataType.SHORT)
						{
							short[] sMinMax = (short[])slice;
							for (int i = 0; i < sMinMax.length; i++)
							{
								if (sMinMax[i] < overallMin)
									overallMin = (int)sMinMax[i];
								if (sMinMax[i] > overallMax)
									overallMax = (int)sMinMax[i];
							}
						}
						else if (this.pixelDataType == PixelDataType.USHORT)
						{
							short[] sMinMax = (short[])slice;
							for (int i = 0; i < sMinMax.length; i++)
							{
								// Masking reads the short as unsigned, so -1 counts as 65535.
								int val = ((int)sMinMax[i]) & 0x0000ffff;
								if (val < overallMin)
									overallMin = val;
								if (val > overallMax)
									overallMax = val;
							}
						}
						else if (this.pixelDataType == PixelDataType.INT)
						{
							int[] iMinMax = (int[])slice;
							for (int i = 0; i < iMinMax.length; i++)
							{
								if (iMinMax[i] < overallMin)
									overallMin = iMinMax[i];
								if (iMinMax[i] > overallMax)
									overallMax = iMinMax[i];
							}
						}
						else if (this.pixelDataType == PixelDataType.RGB_INTERLACED ||
								 this.pixelDataType == PixelDataType.RGB_BY_PLANE ||
								 this.pixelDataType == PixelDataType.COLOURPACKED)
						{
							// Colour types always get the range 0..255.
							overallMin = 0;
							overallMax = 255;
						}

						this.outputImage.putSlice(slice, outputSlice);
						// Advanced only after a successful put, so an error message names the
						// 1-based slice that failed.
						outputSlice++;
					}
				}

				try
				{
					// Each input is closed as soon as its slices are copied. Close failures do not
					// affect the result.
					this.inputImages[inImageIdx].close();
				}
				catch (InvalidImageException ignored) {}
				catch (IOException ignored) {}
			}

			if (this.verbose)
				System.out.println("");

			// Only a range actually found is stored in the output image.
			if (overallMin != Integer.MAX_VALUE && overallMax != Integer.MIN_VALUE)
			{                   
				try
				{
					this.outputImage.setMinMax(overallMin, overallMax);
				}
				catch (InvalidImageException ignored) {} // no problem!
			}
		}
		catch (OutOfMemoryError e)
		{
			this.errorMessage = "not enough memory - contact support for information about how to increase the " +
				"amount of memory available to Jim";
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
			// always write or show the resulting image, even if we hit a problem
			try
			{
				// This runs on every exit from the try, including cancellation and errors. A
				// return from here replaces the status returned above. A cancelled run is written
				// to file rather than shown.
				if (this.writeToFile || this.isCancelled())
				{
					// use the parent window, if any, for any dialogs that ImageWriter may show
					Window mainWindow = this.messageShower == null ? null : this.messageShower.getParentWindow();
					ImageWriter.write(this.outputImage, this.outputImage.getSuggestedFileName(), false, false, mainWindow);
					this.outputImage.close(); 
				}
				else // show it in the viewer
				{
					this.outputImage.setSuggestedFileName("ConcatenatedImage");
					// The viewer gets the image only if it agrees to unload its current one.
					if (this.outputSink.unloadImage())
						this.outputSink.setImage(this.outputImage);                     
					else
						this.outputImage.close();
				}
			}
			catch (IOException | InvalidImageException e)
			{
				this.errorMessage = "problem closing output image: " + e.getMessage();
				return ExitStatus.IMAGE_WRITE_ERROR;
			}
			catch (CancelledException e)
			{
				this.errorMessage = "cancelled";
				return ExitStatus.CANCELLED_BY_USER;
			}
		}       

		return ExitStatus.NORMAL;
	} // end doInBackground() method
	
	/**
	 * Invoked when the task is complete.
	 */
	@Override
	public void done()
	{
		if (this.messageShower != null)
		{
			this.messageShower.showStatus("concatenation done");
			if (this.messageShower instanceof ImageOrganiserFrame)
				((ImageOrganiserFrame)this.messageShower).removeActionWorker(this);
		}
		// The worker is detached from the organiser frame before the base class finishes.
		super.done();
		
		// tell user if there has been a problem
		if (!this.isCancelled() && this.errorMessage != null && this.messageShower != null)
		{
			this.messageShower.showStatus(this.errorMessage);
			this.messageShower.showError(this.errorMessage);
		}
	}
	
} // end ConcatenatorWorker class
