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
import com.velsavia.util.InfoList;
import com.velsavia.util.IntegerListParser;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.MonitorWorker;

import java.io.IOException;
import java.text.ParseException;
import java.util.LinkedList;
import java.util.List;

import javax.swing.ProgressMonitor;

/**
 * The actual worker thread that does the slice extracting for Slice Extractor.
 */
class SliceExtractorWorker extends MonitorWorker
{
	/**
	 * The base resource path for Slice Extractor.
	 */
	final static String resourcePath	= "/com/velsavia/apps/organise/SliceExtractor";

	/**
	 * The image to extract slices from.
	 */
	private final ReadableImage inputImage;

	/**
	 * The output image.
	 */
	private final WritableImage outputImage;

	private final SliceExtractorFrame owner; // parent frame - null for command line
	private final ImageViewer imageViewer; // viewer to show result of operation
	private final boolean autoWrite; // true if we should write the result to a file
	private final boolean quiet; // true to suppress progress output on the console

	/**
	 * The slice numbers to extract (numbered from 1).
	 */
	private int[] sliceNumbers;

	/**
	 * The pixel type for the output image.
	 */
	private final PixelDataType pixelType;

	/**
	 * This constructor is for use without a parent frame or image viewer; the result is always written out.
	 * <p>
	 * Extracts a subset of slices from a multi-slice image.
	 *
	 * @param odd            if true, extract the odd slices.
	 * @param even           if true, extract the even slices.
	 * @param first          the first slice to extract (1..totalNumberOfSlices).
	 * @param last           the last slice to extract (1..totalNumberOfSlices).
	 * @param step           the slice step size.
	 * @param inputImage     the image to extract slices from.
	 * @param outputFileName the name of the output file to write the result to
	 * @param quiet          set to suppress progress output on the console
	 * @throws CancelledException       when the worker is cancelled before it executes to completion.
	 * @throws InvalidArgumentException if the arguments are inconsistent or are
	 *                                  otherwise invalid.
	 */
	SliceExtractorWorker(final boolean odd,
						 final boolean even,
						 final Integer first,
						 final Integer last,
						 final Integer step,
						 final String sliceList,
						 final boolean invert,
						 final ReadableImage inputImage,
						 final String outputFileName,
						 final boolean quiet)
			throws CancelledException, InvalidArgumentException
	{
		// Command-line form: there is no frame or viewer, and autoWrite is forced true, so the
		// result is always written to outputFileName.
		this(odd, even, first, last, step, sliceList, invert, inputImage, outputFileName, quiet, (SliceExtractorFrame)null, (ImageViewer)null, true);
	}

	/**
	 * This constructor is for use with Swing based applications.
	 * <p>
	 * Extracts a subset of slices from a multi-slice image.
	 *
	 * @param owner       the parent frame (so progress bar can be positioned).
	 * @throws CancelledException       when the worker is cancelled before it executes to completion.
	 * @throws InvalidArgumentException if the arguments are inconsistent or are
	 *                                  otherwise invalid.
	 */
	SliceExtractorWorker(final boolean odd,
						 final boolean even,
						 final Integer first,
						 final Integer last,
						 final Integer step,
						 final String sliceList,
						 final boolean invert,
						 final ReadableImage inputImage,
						 final boolean quiet,
						 final SliceExtractorFrame owner,
						 final ImageViewer imageViewer,
						 final boolean autoWrite)
			throws CancelledException, InvalidArgumentException
	{
		// No output file name is passed here. If the result is to be written, the name is chosen
		// through ImageWriter.userSelectImageFileName in createOutputImage.
		this(odd, even, first, last, step, sliceList, invert, inputImage, (String)null, quiet, owner, imageViewer, autoWrite);
	}

	/**
	 * This constructor is for use with Swing based applications.
	 * <p>
	 * Extracts a subset of slices from a multi-slice image.
	 *
	 * @param odd            if true, extract the odd slices.
	 * @param even           if true, extract the even slices.
	 * @param first          the first slice to extract (1..totalNumberOfSlices).
	 * @param last           the last slice to extract (1..totalNumberOfSlices).
	 * @param step           the slice step size.
	 * @param inputImage     the image to extract slices from.
	 * @param outputFileName the name of the output file to write the result to
	 * @param owner          the parent frame (so progress bar can be positioned).
	 * @throws CancelledException       when the worker is cancelled before it executes to completion.
	 * @throws InvalidArgumentException if the arguments are inconsistent or are
	 *                                  otherwise invalid.
	 */
	SliceExtractorWorker(final boolean odd,
						 final boolean even,
						 final Integer first,
						 final Integer last,
						 final Integer step,
						 final String sliceList,
						 final boolean invert,
						 final ReadableImage inputImage,
						 final String outputFileName,
						 final boolean quiet,
						 final SliceExtractorFrame owner,
						 final ImageViewer imageViewer,
						 final boolean autoWrite)
			throws CancelledException, InvalidArgumentException
	{
		super(owner, "SliceExtractor");
		this.owner = owner;
		this.imageViewer = imageViewer;
		this.inputImage = inputImage;
		this.quiet = quiet;

		// check for consistency of arguments
		if (odd)
		{
			// Odd and even each pick slices by parity, so they cannot be combined with each other,
			// with a step or with a slice list. The same pair is checked again in the even branch.
			if (even)
				throw new InvalidArgumentException("options odd and even are mutually exclusive");
			if (step != null)
				throw new InvalidArgumentException("options odd and slice step are mutually exclusive");
			if (sliceList != null)
				throw new InvalidArgumentException("options odd slices and numbered slices are mutually exclusive");
		}
		if (even)
		{
			if (odd)
				throw new InvalidArgumentException("options odd and even are mutually exclusive");
			if (step != null)
				throw new InvalidArgumentException("options even and slice step are mutually exclusive");
			if (sliceList != null)
				throw new InvalidArgumentException("options even slices and numbered slices are mutually exclusive");
		}
		// At least one selector is required. A first/last range alone, e.g. first=3, last=7 with
		// no step, is rejected here.
		if (!odd && !even && step == null && sliceList == null)
		{
			throw new InvalidArgumentException("no slices to extract specified");
		}

		// A slice list names slices directly, so first, last and step cannot also be given.
		if (first != null && sliceList != null)
			throw new InvalidArgumentException("specifying first slice and numbered slices are mutually exclusive");
		if (last != null && sliceList != null)
			throw new InvalidArgumentException("specifying last slice and numbered slices are mutually exclusive");
		if (step != null && sliceList != null)
			throw new InvalidArgumentException("specifying slice step and numbered slices are mutually exclusive");

		final int nSlices = inputImage.getTotalNSlices();


		int startSlice = 1; // the slice to start at (1,2,...)
		if (first != null)
		{
			startSlice = first.intValue();
		}
		// The default start of 1 is also range-checked, so an image with zero slices fails here.
		if (startSlice < 1 || startSlice > nSlices)
			throw new InvalidArgumentException("first slice is outside valid range 1.." + nSlices);

		int endSlice = nSlices; // the slice to end at (1,2,...)
		if (last != null)
		{
			endSlice = last.intValue();
		}
		if (endSlice < 1 || endSlice > nSlices)
			throw new InvalidArgumentException("last slice is outside valid range 1.." + nSlices);

		// set up the step size
		int stepSize = 1;
		// The default direction follows first/last. For example, first=9, last=3 walks 9,8,...,3.
		// An explicit step overrides this, so step=2 with first=9, last=3 selects nothing and is
		// rejected at the empty-selection check.
		if (endSlice < startSlice)
			stepSize = -1;
		if (step != null)
			stepSize = step.intValue();
		if (stepSize == 0)
			throw new InvalidArgumentException("invalid zero slice step");

		if (sliceList == null)
		{
			final List<Integer> sliceNumberList = new LinkedList<Integer>();
			// The loop runs in the step's direction, inclusive of endSlice. For example, first=2,
			// last=9, step=3 gives 2,5,8; odd with first=9, last=1 gives 9,7,5,3,1. Slices are all
			// at least 1, so slice/2*2 != slice is an odd test.
			for (int slice = startSlice; stepSize > 0 && slice <= endSlice || stepSize < 0 && slice >= endSlice; slice += stepSize)
				if (odd && slice / 2 * 2 != slice)
					sliceNumberList.add(Integer.valueOf(slice));
				else if (even && slice / 2 * 2 == slice)
					sliceNumberList.add(Integer.valueOf(slice));
				else if (!odd && !even)
					sliceNumberList.add(Integer.valueOf(slice));

			// convert to array format
			sliceNumbers = new int[sliceNumberList.size()];
			for (int i = 0; i < sliceNumbers.length; i++)
				sliceNumbers[i] = sliceNumberList.get(i).intValue();
		}
		else // sliceList is specified
		{
			try
			{
				// Slice numbers are 1-based and limited to 1..nSlices. With invert, the parsed
				// list is replaced by IntegerListParser.notList over the same range.
				sliceNumbers = new IntegerListParser(sliceList).getList(1, nSlices);
				if (invert)
				{
					sliceNumbers = IntegerListParser.notList(sliceNumbers, 1, nSlices);
				}
			}
			catch (InvalidArgumentException | ParseException ex)
			{
				// Parse failures are rewrapped so that callers only ever see
				// InvalidArgumentException.
				throw new InvalidArgumentException("invalid slice numbers: " + ex.getMessage(), ex);
			}
		}

		// An empty selection must be rejected before the output image is built, because the audit
		// string there reads the last element.
		if (sliceNumbers == null || sliceNumbers.length < 1)
		{
			throw new InvalidArgumentException("no slices to extract");
		}

		// Without a viewer there is nowhere to show the result, so it is always written.
		final boolean autoWriteOutput = autoWrite || this.imageViewer == null;

		// set up the output image
		this.outputImage = this.createOutputImage(inputImage, outputFileName, sliceNumbers.length, autoWriteOutput);
		this.pixelType = this.outputImage.getPresentationPixelDataType();
		// pixelType decides how doInBackground casts each slice array, so it must match what
		// getSlice returns.
		this.autoWrite = autoWriteOutput;

	} // SliceExtractorWorker constructor

	/**
	 * Creates the output image.
	 *
	 * @param inputImage  the input image to read from.
	 * @param nSlices     the number of slices in the output image.
	 * @param autoRequest set if the user wants to auto-save the image
	 * @return the set up output image.
	 * @throws CancelledException       if the user cancels selection of the output file name.
	 * @throws InvalidArgumentException if the output image is not valid.
	 */
	private WritableImage createOutputImage(final ReadableImage inputImage,
											final String outputFileName,
											final int nSlices,
											final boolean autoRequest)
			throws CancelledException, InvalidArgumentException
	{
		try
		{
			// The output has the input's layout but only nSlices slices.
			final WritableImage outputImage = ImageUtils.getWritableImage(inputImage, nSlices);

			// copy over acquisition info, if possible
			if (inputImage instanceof InfoStorer && outputImage instanceof InfoStorer)
			{
				Object sliceData = null;

				for (int destSliceI = 0; destSliceI < sliceNumbers.length; destSliceI++)
				{
					// sliceNumbers is 1-based and the info lists are 0-based. Output slice
					// destSliceI takes its info from that source slice.
					final int srcSliceI = sliceNumbers[destSliceI] - 1;

					// try to get slice info list from input image
					try
					{
						sliceData = null;
						InfoList sourceInfoList = ((InfoStorer)inputImage).getSliceInfoList(srcSliceI);
						// Slices without an info list, or whose index is out of range, are skipped
						// rather than failing the whole copy.
						if (sourceInfoList != null)
							((InfoStorer)outputImage).setSliceInfoList(sourceInfoList, destSliceI);
					}
					catch (IndexOutOfBoundsException e)
					{
						// ignore - if the slice is out of bounds, we carry on
					}
				}
			}
			else if (inputImage instanceof DCMImage && outputImage instanceof DCMImage)
			{
				// DICOM per-frame sequences are copied only when the InfoStorer branch did not
				// apply.
				final DCMImage inputDCMImage = (DCMImage)inputImage;
				final DCMImage outputDCMImage = (DCMImage)outputImage;

				// copy over per-frame sequence information if it's a DICOM image
				for (int i = 0; i < sliceNumbers.length; i++)
				{
					inputDCMImage.copyPerFrameSequences(outputDCMImage, sliceNumbers[i] - 1, i);
				}
			}

			// set the audit attributes
			outputImage.appendAuditInfo("Vendor", "Example_Vendor_Co");
			outputImage.appendAuditInfo("Class that created this image", this.getClass().getName());
			outputImage.appendAuditInfo("Build version", Build.getVersion());
			String inputFileName = "<unknown>";
			if (inputImage.getSuggestedFileName() != null)
				inputFileName = inputImage.getSuggestedFileName();
			outputImage.appendAuditInfo("Input image", inputFileName);
			final StringBuilder sliceList = new StringBuilder();
			// This joins the slice numbers with commas, e.g. {3,5,7} gives "3,5,7".
			for (int i = 0; i < sliceNumbers.length - 1; i++)
			{
				sliceList.append(sliceNumbers[i] + ",");
			}
			sliceList.append(sliceNumbers[sliceNumbers.length - 1]);
			outputImage.appendAuditInfo("Slices extracted", sliceList.toString());


			// set the 3D block parameters
			try
			{
				// A failure to set block parameters leaves the output usable, so it is ignored.
				ImageUtils.set3DBlockParameters(outputImage);
			}
			catch (InvalidImageException ignored)
			{
			}

			// set up the suggested output file name
			if (autoRequest) // only if we have been requested to write out the image automatically
				outputImage.setSuggestedFileName(ImageWriter.userSelectImageFileName(outputFileName, (String)null, outputImage.getClass(), this.owner));

			return outputImage;
		}
		catch (InvalidImageException e)
		{
			if (this.owner != null)
				this.owner.showStatus(e.getMessage());
			// Every failure is reported to the caller as InvalidArgumentException, and to the
			// owner's status line when there is one.
			throw new InvalidArgumentException(e.getMessage(), e);
		}
		catch (IOException e)
		{
			if (this.owner != null)
				this.owner.showStatus(e.getMessage());
			ErrorConsole.report(e);
			throw new InvalidArgumentException(e.getMessage(), e);
		}
		catch (OutOfMemoryError e)
		{
			if (this.owner != null)
				this.owner.showStatus("out of memory");
			throw new InvalidArgumentException("not enough memory for result");
		}
	} // createOutputImage()

	/**
	 * Creates the slices.
	 */
	@Override
	public ExitStatus doInBackground()
	{
		// Runs one step below Thread.NORM_PRIORITY (5) so that the GUI stays responsive.
		Thread.currentThread().setPriority(4);

		// This buffer is handed back to getSlice on each pass so a slice array can be reused.
		Object sliceData = null;
		// These are sentinels. They stay unchanged if no branch below updates them, e.g. for pixel
		// types not listed, and then setMinMax is skipped.
		int minPixelValue = Integer.MAX_VALUE;
		int maxPixelValue = Integer.MIN_VALUE;

		// A progress monitor exists only with a GUI owner. On the command line, slice numbers are
		// printed instead.
		if (this.owner != null)
			this.monitor = new javax.swing.ProgressMonitor(this.owner,
					"Slice Extractor",
					"Extracting slices ...",
					0, sliceNumbers.length);

		if (this.owner == null)
			if (!this.quiet)
				System.out.print("Extracting slices ");

		try
		{
			for (int destDataSliceI = 0; destDataSliceI < sliceNumbers.length; destDataSliceI++)
			{
				final int srcDataSliceI = sliceNumbers[destDataSliceI] - 1;

				if (this.monitor != null)
				{
					// check if the operation has been cancelled_by_user
					try
					{
						this.checkCancelled(Integer.valueOf(destDataSliceI));
					}
					catch (CancelledException e)
					{
						// The finally block still runs on this return, closing the input and
						// handling the output.
						return ExitStatus.CANCELLED_BY_USER;
					}
				}
				else // no monitor - just print current data slice number
				{
					if (!this.quiet)
					{
						System.out.print(Integer.toString(srcDataSliceI + 1) + " ");
					}
				}
				// now read this slice
				try
				{
					// A read failure is recorded and the loop continues. Only the last error
					// message survives.
					sliceData = this.inputImage.getSlice(sliceData, srcDataSliceI);
				}
				catch (InvalidImageException e)
				{
					this.errorMessage = "problem reading slice " + (srcDataSliceI + 1) + ": " + e.getMessage();
					continue;
				}

				// work out the intensity range, then copy the pixel data
				{
					// Binary and colour types use a fixed range, so they skip the per-pixel scan.
					if (this.pixelType == PixelDataType.BINARY)
					{
						minPixelValue = 0;
						maxPixelValue = 1;
					}
					else if (this.pixelType == PixelDataType.BYTE)
					{
						// workout the minimum and maximum pixel values for later
						final byte[] pixels = (byte[])sliceData;
						for (int i = 0; i < pixels.length; i++)
						{
							if (pixels[i] < minPixelValue)
								minPixelValue = pixels[i];
							if (pixels[i] > maxPixelValue)
								maxPixelValue = pixels[i];
						}
					}
					else if (this.pixelType == PixelDataType.UBYTE)
					{
						// workout the minimum and maximum pixel values for later
						final byte[] pixels = (byte[])sliceData;
						for (int i = 0; i < pixels.length; i++)
						{
							// The mask reads the byte as unsigned, e.g. (byte)-1 becomes 255.
							int pixelValue = pixels[i] & 0xff;
							if (pixelValue < minPixelValue)
								minPixelValue = pixelValue;
							if (pixelValue > maxPixelValue)
								maxPixelValue = pixelValue;
						}
					}
					else if (this.pixelType == PixelDataType.SHORT)
					{
						// workout the minimum and maximum pixel values for later
						final short[] pixels = (short[])sliceData;
						for (int i = 0; i < pixels.length; i++)
						{
							if (pixels[i] < minPixelValue)
								minPixelValue = pixels[i];
							if (pixels[i] > maxPixelValue)
								maxPixelValue = pixels[i];
						}
					}
					else if (this.pixelType == PixelDataType.USHORT)
					{
						// workout the minimum and maximum pixel values for later
						final short[] pixels = (short[])sliceData;
						for (int i = 0; i < pixels.length; i++)
						{
							// The mask reads the short as unsigned, e.g. (short)-1 becomes 65535.
							int pixelValue = pixels[i] & 0xffff;
							if (pixelValue < minPixelValue)
								minPixelValue = pixelValue;
							if (pixelValue > maxPixelValue)
								maxPixelValue = pixelValue;
						}
					}
					else if (this.pixelType == PixelDataType.INT)
					{
						// workout the minimum and maximum pixel values for later
						final int[] pixels = (int[])sliceData;
						for (int i = 0; i < pixels.length; i++)
						{
							if (pixels[i] < minPixelValue)
								minPixelValue = pixels[i];
							if (pixels[i] > maxPixelValue)
								maxPixelValue = pixels[i];
						}
					}
					else if (this.pixelType == PixelDataType.RGB_INTERLACED ||
							this.pixelType == PixelDataType.RGB_BY_PLANE ||
							this.pixelType == PixelDataType.COLOURPACKED)
					{
						minPixelValue = 0;
						maxPixelValue = 255;
					}

					// now write this data slice to the output image
					this.outputImage.putSlice(sliceData, destDataSliceI);
				}

			} // loop over data slices
			if (this.owner == null)
				if (!this.quiet)
					System.out.println("");

			if (minPixelValue != Integer.MAX_VALUE && maxPixelValue != Integer.MIN_VALUE)
			{
				// set min and max of output image
				try
				{
					this.outputImage.setMinMax(minPixelValue, maxPixelValue);
				}
				catch (InvalidImageException ignored)
				{
				}
			}
		}
		catch (OutOfMemoryError e)
		{
			this.errorMessage = "not enough memory - contact support for information about how to increase the amount of memory available to Jim";
			return ExitStatus.OUT_OF_MEMORY;
		}
		catch (Throwable t)
		{
			ErrorConsole.report(t);
			this.errorMessage = t.getClass() + ": " + t.toString();
			return ExitStatus.INTERNAL_ERROR;
		}
		finally
		{
			try
			{
				// The input image is closed on every path, including cancellation and errors.
				this.inputImage.close(); // close the input image
			}
			catch (InvalidImageException | IOException ignored)
			{
			}
			try
			{
				// The else branch is reached only with a viewer present, because the constructor
				// forces autoWrite when imageViewer is null.
				if (this.autoWrite || this.isCancelled())
				{
					// now write out the result, and then close the output image
					try
					{
						ImageWriter.write(this.outputImage, this.outputImage.getSuggestedFileName(), false, false, this.owner);
					}
					finally
					{
						this.outputImage.close();
					}
				}
				else
				{
					this.outputImage.setSuggestedFileName("SliceExtractedImage"); // give it a sensible name
					// The result is shown only if the viewer agrees to release its current image.
					if (this.imageViewer.unloadImage())
						this.imageViewer.setImage(this.outputImage);
					else
						this.outputImage.close();
				}
			}
			catch (IOException | InvalidImageException e)
			{
				this.errorMessage = "problem closing output image: " + e.getMessage();
				// A return inside finally replaces any earlier return value, such as
				// INTERNAL_ERROR or CANCELLED_BY_USER.
				return ExitStatus.IMAGE_WRITE_ERROR;
			}
			catch (CancelledException e)
			{
				this.errorMessage = "cancelled";
				return ExitStatus.CANCELLED_BY_USER;
			}
		} // finally

		return ExitStatus.NORMAL;
	} // doInBackground()

	/**
	 * Removes this worker from the parent frame, and reports the status and any error when the worker has completed.
	 */
	@Override
	public void done()
	{
		// The owner is detached and notified before the superclass completion handling.
		if (owner != null)
		{
			this.owner.removeActionWorker(this);
			this.owner.showStatus("slice extraction done");
		}
		super.done();
		// Errors are shown only in the GUI and only when the run was not cancelled.
		if (!this.isCancelled() && this.errorMessage != null)
		{
			if (this.owner != null)
			{
				this.owner.showError(this.errorMessage);
				this.owner.showStatus(this.errorMessage);
			}
		}
	} // done()

} // class SliceExtractorWorker
