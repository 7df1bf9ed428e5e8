package com.velsavia.apps.organise;

import com.velsavia.dicom.DCMImage;
import com.velsavia.image.ImageFileChooser;
import com.velsavia.image.ImageUtils;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.ParameterNotSetException;
import com.velsavia.image.PixelDataType;
import com.velsavia.image.ReadableImage;
import com.velsavia.image.WritableImage;
import com.velsavia.imagedisplay.ImageViewer;
import com.velsavia.multisliceimage.Analyze.ANZException;
import com.velsavia.multisliceimage.Analyze.ANZPixFormat;
import com.velsavia.multisliceimage.Analyze.Analyze75Image;
import com.velsavia.multisliceimage.Analyze.NIFTI2Image;
import com.velsavia.multisliceimage.Analyze.NIFTIImage;
import com.velsavia.multisliceimage.ImageName;
import com.velsavia.multisliceimage.InfoStorer;
import com.velsavia.multisliceimage.UNC.UNCException;
import com.velsavia.multisliceimage.UNC.UNCImage;
import com.velsavia.multisliceimage.UNC.UNCPixFormat;
import com.velsavia.platform.ErrorConsole;
import com.velsavia.platform.ExitStatus;
import com.velsavia.util.Beep;
import com.velsavia.util.Build;
import com.velsavia.util.CancelledException;
import com.velsavia.util.ImageOrganiserFrame;
import com.velsavia.util.InfoList;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.MessageShower;
import com.velsavia.util.MonitorWorker;
import com.velsavia.util.Twiddler;

import java.awt.Component;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.ProgressMonitor;

/**
 * A worker that de-mosaics images and cleans up after it. It enables the ImageOrganiserFrame to
 * remain responsive while it is running.
 */
public class DeMosaicWorker extends MonitorWorker
{
	/**
	 * The input mosaic images.
	 */
	private final ReadableImage[] images;

	/**
	 * The base name of the output de-mosaic-ed image.
	 */
	private final String baseName;

	/**
	 * The required dimensions of the output image.
	 */
	private final ImageDimension outputType;

	private final MosaicLayout mosaicSpec;

	/**
	 * The MessageShower used to display messages.
	 */
	private final MessageShower shower;

	/**
	 * The image store to use for the created image.
	 */
	private final ImageViewer imageStore;

	/**
	 * Whether to write output files.
	 */
	private final boolean writeFiles;

	/**
	 * The number of columns in each tile of the mosaic.
	 */
	private final short tileColumns;

	/**
	 * The number of rows in each tile of the mosaic.
	 */
	private final short tileRows;

	/**
	 * The number of slices effectively (as described by the mosaic spec) contained
	 * in each mosaic image.
	 */
	private final short slicesPerMosaic;

	/**
	 * The total number of slices for all images in the input queue.
	 */
	private final short totalSlices;

	/**
	 * Whether to write some output to the console.
	 */
	private final boolean verbose;

	/**
	 * The number of output volumes. Only greater than 1 if writing one file per volume.
	 */
	private final int outputVolumeCount;


	/**
	 * The pixel type of the output image.
	 */
	private final PixelDataType pixelType;

	/**
	 * Creates a DeMosaicWorker instance from the passed parameters, when invoked from the command line.
	 *
	 * @param baseName    the base name of the files to be written.
	 * @param outputType  the required output image type (3D or 4D).
	 * @param sliceNumbers the slice numbers to extract from the mosaic images.
	 * @param verbose     whether to write some output to the console.
	 * @throws CancelledException       if the user cancelled.
	 * @throws InvalidArgumentException if there is an inconsistency in the passed images.
	 */
	DeMosaicWorker(ReadableImage[] images, String baseName, ImageDimension outputType, MosaicLayout mosaicSpec, int[] sliceNumbers, boolean verbose)
	                                                                                                                                                 throws CancelledException, InvalidArgumentException
	{
		this(images, baseName, outputType, mosaicSpec, sliceNumbers, (OrganiserToolFrame)null, (ImageViewer)null, true, verbose);
	} // constructor: command line

	/**
	 * Constructs a DeMosaicWorker instance to put images together.
	 *
	 * @param writeFiles  true if output files to be written.
	 * @throws CancelledException       if the user cancelled.
	 * @throws InvalidArgumentException if there is a problem with the passed images.
	 */
	public DeMosaicWorker(ReadableImage[] images, ImageDimension outputType, MosaicLayout mosaicSpec, MessageShower shower, ImageViewer imageStore, boolean writeFiles)
	                                                                                                                                                                    throws CancelledException, InvalidArgumentException
	{
		// delegate to the full constructor, asking for the base name if files are to be written
		this(images, (String)null, outputType, mosaicSpec, (int[])null, shower, imageStore, writeFiles, false);
	} // constructor: from ImageOrganiserFrame


	/**
	 * Constructs a DeMosaicWorker instance to de-mosaic the given images.
	 *
	 * @param baseName    the base name of the files to be written, or null to ask the user for it when files are to be written.
	 * @param outputType  the required output image type (3D or 4D).
	 * @param sliceNumbers the slice numbers to extract from the mosaic images.
	 * @param writeFiles  true if output files to be written.
	 * @throws CancelledException       if the user cancelled.
	 * @throws InvalidArgumentException if there is a problem with the input images.
	 */
	DeMosaicWorker(ReadableImage[] images,
	               String baseName,
	               ImageDimension outputType,
	               MosaicLayout mosaicSpec,
	               int[] sliceNumbers,
	               MessageShower shower,
	               ImageViewer imageStore,
	               boolean writeFiles,
	               boolean verbose)
	throws CancelledException, InvalidArgumentException
	{
		// With no shower (command line), the worker has no parent window.
		super(shower == null ? (Component)null : shower.getParentWindow(), "DeMosaic");
		this.images = images;
		this.outputType = outputType;
		this.mosaicSpec = mosaicSpec;
		this.shower = shower;
		this.imageStore = imageStore;
		this.verbose = verbose;

		// check we have sensible input images
		this.validateImages(this.images);

		// work out the size of the individual tiles in the mosaic images
		this.tileColumns = (short)(images[0].getNCols() / mosaicSpec.getCols());
		// This uses integer division, so a grid that does not divide the image exactly is caught
		// by the checks below. For example, 384 / 6 = 64 passes, but 385 / 6 = 64 fails because 64
		// * 6 != 385.
		this.tileRows = (short)(images[0].getNRows() / mosaicSpec.getRows());

		// work out how many slices there are effectively in each mosaic
		this.slicesPerMosaic = mosaicSpec.getNumSelected();

		// work out how many slices there will be in total
		short sliceCount = 0;
		// Each input slice is one mosaic, so totalSlices counts mosaics, not output slices. Each
		// mosaic yields slicesPerMosaic output slices.
		for (ReadableImage image : this.images)
			sliceCount += image.getTotalNSlices();
		this.totalSlices = sliceCount;

		// check that the columns and rows of the mosaic spec seem sensible
		if (this.tileColumns * mosaicSpec.getCols() != images[0].getNCols())
			throw new InvalidArgumentException("infeasible number of mosaic columns");
		if (this.tileRows * mosaicSpec.getRows() != images[0].getNRows())
			throw new InvalidArgumentException("infeasible number of mosaic rows");

		// just one output volume unless one file per volume
		if (outputType == ImageDimension.THREE_D_ONE_PER_TIMEPOINT)
			this.outputVolumeCount = this.totalSlices;
		else
			this.outputVolumeCount = 1;

		// always write files if we're writing one file per volume
		this.writeFiles = writeFiles || outputType == ImageDimension.THREE_D_ONE_PER_TIMEPOINT;

		// set the type of the output images to the same as the input images
		this.pixelType = images[0].getPresentationPixelDataType();

		// The user is asked for a base name only when files are to be written and none was passed.
		// This path requires a non-null shower, because the dialogs are parented on its window.
		if (this.writeFiles && (baseName == null))
		{
			String suggestedFileName = images[0].getSuggestedFileName();
			File file = null;
			if (suggestedFileName != null)
				file = new File(suggestedFileName).getParentFile();
			ImageFileChooser.SaveChooser chooser = new ImageFileChooser.SaveChooser(images[0].getClass(), file == null ? null : file.getAbsolutePath());

			// the chooser starts in the directory of the first image
			chooser.setDialogTitle("Output image base name");

			int status = chooser.showDialog(shower.getParentWindow());
			if (status != JFileChooser.APPROVE_OPTION)
				throw new CancelledException("cancelled");

			File selectedFile = chooser.getSelectedFile(); // the file chosen by the user

			// check if the target files exist already
			File outputFile;
			// With several output volumes, only the first volume's name (suffix "1") is checked
			// for an existing file.
			if (this.outputVolumeCount > 1)
				outputFile = new File(ImageName.addSuffix(selectedFile, Integer.toString(1))); // add the volume number suffix to the first image name
			else
				outputFile = selectedFile;

			// isFile excludes an existing directory of the same name.
			if (outputFile.isFile() && outputFile.exists())
			{
				// warn the user that the file exists and ask if it is to be overwritten
				Beep.boop();
				Object[] options = {"Overwrite", "Cancel"};
				JOptionPane pane = new JOptionPane("Attention: output image(s) already exist",
						JOptionPane.WARNING_MESSAGE,
						JOptionPane.YES_NO_OPTION,
						null,
						options,
						options[1]);
				JDialog dialog = pane.createDialog(shower.getParentWindow(), "Warning!");
				dialog.pack();
				dialog.setVisible(true);
				// A null value means the dialog was closed without a choice, which is treated like
				// Cancel. Cancel is also the default button.
				if (pane.getValue() == null || ((String)pane.getValue()).equals(options[1]))
					throw new CancelledException("cancelled");
			}
			// This is the name as selected. Volume suffixes are added per image in
			// createOutputImage.
			baseName = selectedFile.toString();
		}
		this.baseName = baseName;

	} // DeMosaicWorker constructor


	/**
	 * Check that the passed images are good, appropriate images to use for de-mosaicing.
	 *
	 * @param images the array of images to check.
	 * @throws com.velsavia.util.InvalidArgumentException if a problem found with the images.
	 */
	void validateImages(ReadableImage[] images)
	throws InvalidArgumentException
	{
		// Null or empty input is rejected here, before the constructor reads images[0].
		if (images == null)
			throw new InvalidArgumentException("no images to change");

		// find out the number of images
		int numImages = images.length;
		if (numImages < 1)
			throw new InvalidArgumentException("need at least 1 image to de-mosaic");

		// find out information about the first image to check against.
		// Note that all the subsequent images have to be the same,
		// so we only have to do this for the first.
		int imageDims = images[0].getNDim();
		int[] dims = images[0].getDims();
		PixelDataType pType = images[0].getPresentationPixelDataType();
		// Every later image is compared against the first one only. Dimensionality, each dimension
		// and the pixel type must all match.
		for (int i = 1; i < numImages; i++)
		{
			if (images[i].getNDim() != imageDims)
				throw new InvalidArgumentException("input image " + (i + 1) + " has different dimensionality (" +
						images[i].getNDim() + ") from first image (" + imageDims + ")");
			int[] invDims = images[i].getDims();
			for (int dim = 0; dim < imageDims; dim++)
			{
				if (invDims[dim] != dims[dim])
					throw new InvalidArgumentException("input image " + (i + 1) + " has dimension " + (dim + 1) +
							" (" + invDims[dim] + ") different from first image (" +
							dims[dim] + ")");
			}
			if (images[i].getPresentationPixelDataType() != pType)
				throw new InvalidArgumentException("input image " + (i + 1) + " has different pixel data type (" +
						images[i].getPresentationPixelDataType() + ") from first image (" +
						pType + ")");
		}
	} // validateImages() method


	/**
	 * Calculate the de-mosaic-ed frames in a background thread.
	 *
	 * @return a NORMAL exit status if the new image was calculated successfully.
	 */
	@Override
	public ExitStatus doInBackground()
	{
		// Running just below normal priority keeps the GUI thread responsive.
		Thread.currentThread().setPriority(Thread.NORM_PRIORITY - 1);

		// initial values
		int frameCount = 0;
		InfoList sliceInfoList = null;

		// set up some variables we will need later
		int minValue = Integer.MAX_VALUE;
		// These are sentinels meaning no pixel has been seen yet. They accumulate over every
		// mosaic feeding the current output image and are reset once that image is complete. Pixel
		// types not listed below leave them unset, so setMinMax is skipped.
		int maxValue = Integer.MIN_VALUE;


		// show progress if there is a GUI
		if (this.shower != null)
			monitor = new ProgressMonitor(this.shower.getParentWindow(), "Processing frames ", "", 0, this.totalSlices - 1);

		Twiddler twiddler = null;
		if (this.verbose)
		{
			System.out.print(this.getProgName() + ": ");
			twiddler = new Twiddler();
		}
		WritableImage outputImage = null;
		// de-mosaic all the input images
		int cols = this.mosaicSpec.getCols();
		int rows = this.mosaicSpec.getRows();
		// The previous array is passed back into getSlice on every call.
		Object src = null; // source image pixels for the whole mosaic image
		int nextImageToClose = 0; // index of the first input image not yet closed
		try
		{
			int currentVolumeIndex = 0;
			int frameIndex = 0;
			// loop over all the input images and create the output de-mosaic-ed images
			for (int imageIndex = 0; imageIndex < this.images.length; imageIndex++)
			{
				int totalNumSlices = this.images[imageIndex].getTotalNSlices(); // images may be volumes

				// consider each slice of the current input image
				for (int slice = 0; slice < totalNumSlices; slice++)
				{
					// A new output image is started only after the previous one was written and
					// set to null. When files are not written it stays non-null, so every mosaic
					// goes into one image.
					if (outputImage == null)
					{
						outputImage = createOutputImage(currentVolumeIndex, outputVolumeCount, this.images[imageIndex]);
						currentVolumeIndex++;
						// Slice positions restart at 0 in each new output image.
						frameIndex = 0;
					}
					// work out the current slice index
					frameCount++;
					try
					{
						// frameCount is the 1-based number of the mosaic being processed.
						this.checkCancelled("Processing mosaic " + Integer.toString(frameCount), frameCount);
					} // try block
					catch (CancelledException e)
					{
						// Returning here still runs the finally block, which writes the partly
						// filled image because the worker is cancelled.
						return ExitStatus.CANCELLED_BY_USER;
					} // catch block
					if (twiddler != null)
						twiddler.twiddle();

					// get the next mosaic to de-mosaic
					try
					{
						src = this.images[imageIndex].getSlice(src, slice);

						if (this.images[imageIndex] instanceof InfoStorer)
						{
							InfoStorer inStore = (InfoStorer)this.images[imageIndex];
							try
							{
								// If the index is out of range, the list from the previous mosaic
								// is kept.
								sliceInfoList = inStore.getSliceInfoList(slice);
							} // try block
							catch (IndexOutOfBoundsException e)
							{
								;
							}
						}
					}
					catch (InvalidImageException e)
					{
						this.errorMessage = "problem getting mosaic " + (slice + 1) +
								" for input image " + (imageIndex + 1) + ": " + e.getMessage();
						return ExitStatus.INVALID_IMAGE_ERROR;
					}

					{
						// Binary and colour types get a fixed range instead of a scan.
						if (this.pixelType == PixelDataType.BINARY)
						{
							minValue = 0;
							maxValue = 1;
						} // if

						else if (this.pixelType == PixelDataType.BYTE)
						{
							byte[] byteSrc = (byte[])src;
							for (int i = 0; i < byteSrc.length; ++i)
							{
								if (byteSrc[i] < minValue)
									minValue = byteSrc[i];
								if (byteSrc[i] > maxValue)
									maxValue = byteSrc[i];
							} // for
						} // else if

						else if (this.pixelType == PixelDataType.UBYTE)
						{
							byte[] ubyteSrc = (byte[])src;
							for (int i = 0; i < ubyteSrc.length; ++i)
							{
								// Masking makes the value unsigned, so a stored byte of -1 counts
								// as 255.
								int b = ubyteSrc[i] & 0xff;

								if (b < minValue)
									minValue = b;
								if (b > maxValue)
									maxValue = b;
							} // for
						} // else if

						else if (this.pixelType == PixelDataType.SHORT)
						{
							short[] shortSrc = (short[])src;

							for (int i = 0; i < shortSrc.length; ++i)
							{
								if (shortSrc[i] < minValue)
									minValue = shortSrc[i];
								if (shortSrc[i] > maxValue)
									maxValue = shortSrc[i];
							} // for
						} // else if

						else if (this.pixelType == PixelDataType.USHORT)
						{
							short[] ushortSrc = (short[])src;
							for (int i = 0; i < ushortSrc.length; ++i)
							{
								// Masking makes the value unsigned, so a stored short of -1 counts
								// as 65535.
								int s = ushortSrc[i] & 0xffff;

								if (s < minValue)
									minValue = s;
								if (s > maxValue)
									maxValue = s;
							} // for
						} // else if

						else if (this.pixelType == PixelDataType.INT)
						{
							int[] intSrc = (int[])src;
							for (int i = 0; i < intSrc.length; ++i)
							{
								if (intSrc[i] < minValue)
									minValue = intSrc[i];
								if (intSrc[i] > maxValue)
									maxValue = intSrc[i];
							} // for
						} // else if

						else if (this.pixelType == PixelDataType.RGB_INTERLACED ||
								this.pixelType == PixelDataType.RGB_BY_PLANE ||
								this.pixelType == PixelDataType.COLOURPACKED)
						{
							minValue = 0;
							maxValue = 255;
						} // else

						if (outputImage instanceof InfoStorer && sliceInfoList != null)
						{
							InfoStorer outStore = (InfoStorer)outputImage;
							try
							{
								// The slice info goes on the first output slice that this mosaic
								// produces.
								outStore.setSliceInfoList(sliceInfoList, frameIndex);
							} // try block
							catch (IndexOutOfBoundsException e)
							{
								;
							}
						}

						// Each selected tile becomes one output slice, in the order
						// getSelectedSlices returns them. frameIndex advances once per tile.
						for (Integer sliceNumber: this.mosaicSpec.getSelectedSlices())
						{
							outputImage.putSlice(assembleSlice(src,
									this.pixelType,
									sliceNumber,
									cols,
									rows,
									this.tileColumns,
									this.tileRows),
									frameIndex++);
						}

					}

					// The image is complete once every slice has been put. For THREE_D that is
					// slicesPerMosaic * totalSlices slices. For one file per timepoint it is
					// slicesPerMosaic, so each mosaic finishes one file.
					if (frameIndex == outputImage.getTotalNSlices())
					{
						try
						{
							// Failing to set the block parameters does not stop the image from
							// being written.
							ImageUtils.set3DBlockParameters(outputImage);
						}
						catch (InvalidImageException ignored)
						{
						}

						// set the max/min, if we have a non-binary image type.
						if ((minValue != Integer.MAX_VALUE) &&
								(maxValue != Integer.MIN_VALUE))
						{
							try
							{
								outputImage.setMinMax(minValue, maxValue);
							} // try block
							catch (InvalidImageException e)
							{
								// do nothing - this just means we won't have a min and max
							} // catch block
							// The range is reset so that the next output image gets its own min
							// and max.
							minValue = Integer.MAX_VALUE;
							maxValue = Integer.MIN_VALUE;
						}

						// write out the image as it is finished
						if (this.writeFiles)
						{
							try
							{
								outputImage.write(outputImage.getSuggestedFileName());
								outputImage.close();
								// Clearing the reference makes the next mosaic start a new output
								// image with the next volume suffix.
								outputImage = null;
							}
							catch (IOException|InvalidImageException e)
							{
								this.errorMessage = "problem closing output image: " + e.getMessage();
								return ExitStatus.IMAGE_WRITE_ERROR;
							}
						}
					}
				}
				nextImageToClose = imageIndex + 1;
				try
				{
					// Each input is closed once all its mosaics are read. Close errors are
					// ignored.
					this.images[imageIndex].close();
				} // try block
				catch (InvalidImageException|java.io.IOException e)
				{
					;
				} // catch block - ignore this
			}
		} // try block
		catch (InvalidArgumentException e)
		{
			this.errorMessage = e.getMessage();
			return ExitStatus.INVALID_IMAGE_ERROR;
		} // catch block
		catch (OutOfMemoryError e)
		{
			this.errorMessage = "not enough memory - contact support for information" +
					" about how to increase the amount of memory available to Jim";
			return ExitStatus.OUT_OF_MEMORY;
		} // catch block
		catch (Throwable e)
		{
			ErrorConsole.report(e);
			this.errorMessage = e.toString();
			return ExitStatus.INTERNAL_ERROR;
		} // catch block
		finally
		{
			if (twiddler != null)
				twiddler.done();
			// close any input images left open by an early return
			ImageUtils.closeImages(Arrays.copyOfRange(this.images, nextImageToClose, this.images.length));
			// A non-null image here is either a partly filled image left by an early return, or,
			// when files are not written, the single image built in memory. A return from this
			// block replaces any status returned from the try block.
			if (outputImage != null)
			{
				// write out an unfinished image when writing files, or if we explicitly cancelled
				if (this.writeFiles || this.isCancelled())
				{
					try
					{
						outputImage.write(outputImage.getSuggestedFileName());
						outputImage.close();
					} // try block
					catch (InvalidImageException e)
					{
						this.errorMessage = "problem closing output image: " + e.getMessage();
						return ExitStatus.INVALID_IMAGE_ERROR;
					} // catch block
					catch (IOException e)
					{
						this.errorMessage = "problem closing output image: " + e.getMessage();
						return ExitStatus.INVALID_IMAGE_ERROR;
					} // catch block
				} // if
				else
				{
					outputImage.setSuggestedFileName("DeMosaicedImage");
					// When files are not written, a non-null imageStore is required. The image is
					// only handed over if unloadImage returns true.
					if (this.imageStore.unloadImage())
						this.imageStore.setImage(outputImage);
				} // else
			} // if
		} // finally block

		return ExitStatus.NORMAL;
	} // doInBackground()

	/**
	 * Run when the Worker has completed.
	 */
	@Override
	public void done()
	{
		// show some information
		if (this.shower != null)
		{
			this.shower.showStatus("de-mosaic done");
			// This detaches the worker from the frame's list of running actions.
			if (this.shower instanceof ImageOrganiserFrame)
				((ImageOrganiserFrame)this.shower).removeActionWorker(this);
		}

		super.done();

		// Errors are not shown after a cancel.
		if (!this.isCancelled() && this.errorMessage != null)
		{
			if (this.shower != null)
				this.shower.showError(this.getProgName() + ": " + this.errorMessage);
		}
	} // done() method


	/**
	 * Creates the output image for the de-mosaic-ed images.
	 *
	 * @return the created WritableImage.
	 * @throws InvalidArgumentException if the image could not be created.
	 */
	private WritableImage createOutputImage(int currentVolumeIndex, int outputVolumeCount, ReadableImage inputImage)
	throws InvalidArgumentException, IOException
	{
		String outputImageName = this.baseName;
		// Volume suffixes are 1-based, so volume index 0 gets "1".
		if (outputVolumeCount > 1)
			outputImageName = ImageName.addSuffix(this.baseName, Integer.toString(currentVolumeIndex + 1));

		WritableImage outputImage;
		try
		{
			// create the output image of the appropriate class and filetype
			if (inputImage instanceof UNCImage)
			{
				// An existing image of that name is deleted first. If it is still present
				// afterwards, creation is refused.
				if ((outputImageName != null) && ImageUtils.imageExists(outputImageName, UNCImage.class))
				{
					ImageUtils.deleteImage(outputImageName, UNCImage.class);
					if (ImageUtils.imageExists(outputImageName, UNCImage.class)) // check it's gone
						throw new InvalidArgumentException("the image " + outputImageName + " cannot be overwritten");
				} // if
				try
				{
					int nDim;
					int[] dims;
					switch (this.outputType)
					{
						case THREE_D:
							nDim = 3;
							// UNC dimensions run from slowest to fastest: slices, rows, columns.
							// For example, 10 mosaics with 16 selected tiles give 160 slices.
							dims = new int[]{(this.slicesPerMosaic * this.totalSlices),
								this.tileRows,
								this.tileColumns};
							break;
						case THREE_D_ONE_PER_TIMEPOINT:
							nDim = 3;
							dims = new int[]{this.slicesPerMosaic,
								this.tileRows,
								this.tileColumns};
							break;
						case FOUR_D:
							nDim = 4;
							// In 4D output each mosaic is one timepoint of slicesPerMosaic slices.
							dims = new int[]{this.totalSlices,
								this.slicesPerMosaic,
								this.tileRows,
								this.tileColumns};
							break;
						default:
							throw new InternalError("unimplemented output type: " + this.outputType);
					}
					outputImage = new UNCImage(UNCPixFormat.getInstance(this.pixelType),
							nDim,
							dims);
				} // try block
				catch (UNCException e)
				{
					throw new InvalidArgumentException(e.getMessage(), e);
				} // catch block
			} // if
			else if (inputImage instanceof Analyze75Image)
			{
				try
				{
					switch (this.outputType)
					{
						case THREE_D:
							// The Analyze and NIFTI constructors take columns, rows, slices, then
							// timepoints.
							outputImage = new Analyze75Image(this.tileColumns,
									this.tileRows,
									(short)(this.slicesPerMosaic * this.totalSlices),
									(short)1,
									ANZPixFormat.getInstance(this.pixelType));
							break;
						case THREE_D_ONE_PER_TIMEPOINT:
							outputImage = new Analyze75Image(this.tileColumns,
									this.tileRows,
									this.slicesPerMosaic,
									(short)1,
									ANZPixFormat.getInstance(this.pixelType));
							break;
						case FOUR_D:
							outputImage = new Analyze75Image(this.tileColumns,
									this.tileRows,
									this.slicesPerMosaic,
									this.totalSlices,
									ANZPixFormat.getInstance(this.pixelType));
							break;
						default:
							throw new InternalError("unimplemented output type: " + this.outputType);
					}
				} // try block
				catch (ANZException e)
				{
					throw new InvalidArgumentException(e.getMessage(), e);
				} // catch block
			} // else if
			else if (inputImage instanceof NIFTI2Image)
			{
				try
				{
					switch (this.outputType)
					{
						case THREE_D:
							outputImage = new NIFTI2Image(this.tileColumns,
									this.tileRows,
									this.slicesPerMosaic * this.totalSlices,
									(long)1,
									ANZPixFormat.getInstance(this.pixelType));
							break;
						case THREE_D_ONE_PER_TIMEPOINT:
							outputImage = new NIFTI2Image(this.tileColumns,
									this.tileRows,
									this.slicesPerMosaic,
									(long)1,
									ANZPixFormat.getInstance(this.pixelType));
							break;
						case FOUR_D:
							outputImage = new NIFTI2Image(this.tileColumns,
									this.tileRows,
									this.slicesPerMosaic,
									this.totalSlices,
									ANZPixFormat.getInstance(this.pixelType));
							break;
						default:
							throw new InternalError("unimplemented output type: " + this.outputType);
					}
				} // try block
				catch (ANZException e)
				{
					throw new InvalidArgumentException(e.getMessage(), e);
				} // catch block
			} // else if
			else if (inputImage instanceof NIFTIImage)
			{
				try
				{
					switch (this.outputType)
					{
						case THREE_D:
							outputImage = new NIFTIImage(this.tileColumns,
									this.tileRows,
									(short)(this.slicesPerMosaic * this.totalSlices),
									(short)1,
									ANZPixFormat.getInstance(this.pixelType));
							break;
						case THREE_D_ONE_PER_TIMEPOINT:
							outputImage = new NIFTIImage(this.tileColumns,
									this.tileRows,
									this.slicesPerMosaic,
									(short)1,
									ANZPixFormat.getInstance(this.pixelType));
							break;
						case FOUR_D:
							outputImage = new NIFTIImage(this.tileColumns,
									this.tileRows,
									this.slicesPerMosaic,
									this.totalSlices,
									ANZPixFormat.getInstance(this.pixelType));
							break;
						default:
							throw new InternalError("unimplemented output type: " + this.outputType);
					}
				} // try block
				catch (ANZException e)
				{
					throw new InvalidArgumentException(e.getMessage(), e);
				} // catch block
			} // else if
			else if (inputImage instanceof DCMImage)
			{
				try
				{
					switch (this.outputType)
					{
						case THREE_D:
							outputImage = new DCMImage(inputImage,
									this.tileColumns,
									this.tileRows,
									(short)(this.slicesPerMosaic * this.totalSlices),
									1,
									this.pixelType);
							break;
						case THREE_D_ONE_PER_TIMEPOINT:
							outputImage = new DCMImage(inputImage,
									this.tileColumns,
									this.tileRows,
									this.slicesPerMosaic,
									1,
									this.pixelType);
							break;
						case FOUR_D:
							outputImage = new DCMImage(inputImage,
									this.tileColumns,
									this.tileRows,
									this.slicesPerMosaic,
									this.totalSlices,
									this.pixelType);
							break;
						default:
							throw new InternalError("unimplemented output type: " + this.outputType);
					}
				} // try block
				catch (CancelledException e)
				{
					throw new InvalidArgumentException(e.getMessage(), e);
				} // catch block
			} // else if
			else
				throw new InvalidArgumentException("cannot create a " + inputImage.getClass().getName() + " image");
		} // try block
		catch (IOException e)
		{
			throw new InvalidArgumentException(e.getMessage(), e);
		}

		outputImage.setSuggestedFileName(
				outputImageName); // filename has now been stored in image to allow later saving
		if (outputImage instanceof InfoStorer)
		{
			// This relies on the input being an InfoStorer whenever the output is. Each branch
			// above builds the output in the input's own format.
			InfoStorer tmpStore = (InfoStorer)inputImage;
			InfoStorer newStore = (InfoStorer)outputImage;
			newStore.setInfoList(tmpStore.getInfoList());
		} // if

		// get the pixel spacing
		float x;
		try
		{
			x = inputImage.getPixelXSize();
		} // try block
		catch (ParameterNotSetException e)
		{
			// An unset pixel size defaults to 1.0. The same default applies to y and z below.
			x = 1.0f;
		} // catch block
		float y;
		try
		{
			y = inputImage.getPixelYSize();
		} // try block
		catch (ParameterNotSetException e)
		{
			y = 1.0f;
		} // catch block
		float z;
		try
		{
			z = inputImage.getPixelZSize();
		} // try block
		catch (ParameterNotSetException e)
		{
			z = 1.0f;
		} // catch block
		// Spacing is given in x, y, z order.
		outputImage.setPixelSpacing(new Float[]{x, y, z});

		// set the orientation to the same as the input images
		outputImage.setImageOrientationPositionPatient(inputImage.getImageOrientationPatient(),
				inputImage.getImagePositionPatient(),
				false);

		// Audit information here includes:
		// vendor, class that created it, build version, mosaic spec and the input file names
		outputImage.appendAuditInfo("Vendor", "Velsavia_Systems_Limited");
		outputImage.appendAuditInfo("Class that created this image", this.getClass().getName());
		outputImage.appendAuditInfo("Build version", Build.getVersion());
		outputImage.appendAuditInfo("Mosaic spec", this.mosaicSpec.toString());
		StringBuilder origFileNames;
		// The input names are joined with commas, and "<unknown>" marks an input with no file
		// name.
		if (this.images[0].getSuggestedFileName() == null)
			origFileNames = new StringBuilder("<unknown>");
		else
			origFileNames = new StringBuilder(this.images[0].getSuggestedFileName());
		for (int i = 1; i < this.images.length; i++)
			if (this.images[i].getSuggestedFileName() == null)
				origFileNames.append(",<unknown>");
			else
				origFileNames.append("," + this.images[i].getSuggestedFileName());
		outputImage.appendAuditInfo("Input images", origFileNames.toString());

		return outputImage;
	} // createOutputImage() method

	/**
	 * Assembles a slice from a mosaic image.
	 *
	 * @param src          the mosaic image.
	 * @param pixelType    the pixel type.
	 * @param sliceNumber  the slice number to extract from the mosaic image.
	 * @param cols         the number of tile columns in the mosaic image.
	 * @param rows         the number of tile rows in the mosaic image.
	 * @param mosaicWidth  the number of columns in each image.
	 * @param mosaicHeight the number of rows in each image.
	 * @return one slice of pixels from the mosaic image.
	 */
	private static Object assembleSlice(Object src, PixelDataType pixelType, int sliceNumber, int cols, int rows,
	                                    int mosaicWidth, int mosaicHeight)
	{
		// Tiles are numbered from 0 in row-major order across the mosaic grid. sliceNumber must
		// therefore be less than cols * rows, or the copy runs past the end of src.
		int block = sliceNumber;                                // the block number to take from the source image.
		int col = block % cols;                                // find col # of the block to take
		int row = block / cols;                                // find row # of the block to take
		// The tile's first pixel is found by skipping `row` full bands of tiles, then `col` tile
		// widths along the band. For example, with cols = 4, 64 x 64 tiles and sliceNumber 5, col
		// = 1 and row = 1, so the start is 1*64*4*64 + 1*64 = 16448.
		int firstSourcePixel = (row * mosaicHeight * cols * mosaicWidth); // find the first pixel of the block to copy
		firstSourcePixel += (col * mosaicWidth);                // ...and add index for colth block
		// temp holds exactly one tile row and is reused for every row. dst holds the whole tile,
		// so each returned slice is mosaicWidth * mosaicHeight pixels.
		Object temp = pixelType.getPixels(null, mosaicWidth);
		Object dst = pixelType.getPixels(null, mosaicWidth * mosaicHeight);

		for (int y = 0; y < mosaicHeight; ++y)
		{
			int firstDstPixel = y * mosaicWidth;
			temp = pixelType.copyPixels(src, firstSourcePixel, temp); // copy one row from the source image
			pixelType.copyPixels(temp, dst, firstDstPixel); // copy it into the output image
			// Each mosaic row is cols * mosaicWidth pixels long, so this steps to the same tile
			// column in the next row. With the example above the stride is 256.
			firstSourcePixel += (cols * mosaicWidth);                    // copy from next row
		}
		return dst;
	} // assembleSlice()


} // DeMosaicWorker class
