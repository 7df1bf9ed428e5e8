package com.velsavia.apps.organise;

import com.velsavia.dicom.DCMImage;
import com.velsavia.image.ImageFileChooser.SaveChooser;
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

import java.io.File;
import java.io.IOException;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.ProgressMonitor;

/**
 * A worker class for changing the dimensionality of images.
 */
public class DimChangerWorker extends MonitorWorker
{
	/** The minimum allowed dimensionality of the output image - 2 */
	static final int MIN_DIMENSIONALITY = 2;

	/** The maximum allowed dimensionality of the output image - 4. */
	static final int MAX_DIMENSIONALITY = 4;

	/** The input images. */
	private final ReadableImage[] inputImages;

	/** The base name of the output image(s). */
	private final String outputBaseName;

	/** The dimensionality of the output image. */
	private final int outputDimensionality;

	/**
	 * The number of volumes for 4-D output images built from a single input image.
	 * <p>
	 * Set to null if not used.
	 */
	private final Integer numVolumes;

	/**
	 * True if output 4-D images should be interleaved (for a single input image converted to a 4-D image).
	 */
	private final boolean interleaved;

	/** The object used for message showing. */
	private final MessageShower messageShower;

	/** The image viewer in which to show the outputs, if not saved to a file. */
	private final ImageViewer imageStore;

	/** Flag to tell if we are saving the output as a file. */
	private final boolean writeToFile;

	/** Verbose mode flag. */
	private final boolean verbose;


	/** The number of columns in the output image. */
	private final short nCols;

	/** The number of rows in the output image. */
	private final short nRows;

	/** The number of slices in the output image. */
	private final short nSlices;

	/** The number of frames in the output image. */
	private final short nFrames;

	/** The number of output images. */
	private int nOutputImages;

	/** The pixel data type. */
	private final PixelDataType pixelDataType;


	/**
	 * Constructs a DimChangerWorker object, given a list of input images, the required dimensionality of the output image,
	 * an optional base name for output images, and parameters required for 4-D output images.
	 * The images will be saved to disk automatically, as 'XXX_01', 'XXX_02', etc., where XXX is the output base name.
	 *
	 * @param images               The array of input images from which to create the dimensionality-changed images. All must have the same pixel data type and dimensionality.
	 * @param outputBaseName       The desired name of the output image, or null if it is to be determined by the user. Note that the name will have '_01' (or '_02', '_03', etc. for
	 *                             multiple output images) appended to it if multiple output images are to be written.
	 * @param outputDimensionality The desired dimensionality of the output image, one of: 2, 3, or 4.
	 * @param numVolumes           for the conversion of 3-D images to 4-D images, the number of volumes required in the 4-D images.
	 * @param interleaved          for the conversion of 3-D images to 4-D images, true if the 3-D images are to be interlaved in the output image.
	 * @param verbose              true to display verbose information to standard output.
	 * @throws CancelledException        if the user cancelled a dialog box asking for information about the operation.
	 * @throws InvalidArgumentException  if the images are incompatible, or one of the other arguments is invalid.
	 */
	DimChangerWorker(ReadableImage[] images,
		String outputBaseName,
		int outputDimensionality,
		Integer numVolumes,
		boolean interleaved,
		boolean verbose)
		throws CancelledException,
			   InvalidArgumentException
	{
		this(images, outputBaseName, outputDimensionality, numVolumes, interleaved, (OrganiserToolFrame) null, (ImageViewer) null, true, verbose);
	}

	/**
	 * Constructs a DimChangerWorker object, given a list of input images, the required dimensionality of the output image,
	 * an optional base name for output images, and parameters required for 4-D output images and optionally if the output is to be displayed as a temporary image.
	 * If the number of output images is > 1, then the images are saved to disk
	 * automatically, as 'XXX_01', 'XXX_02', etc., where XXX is the output base name;
	 * if a base name is given, then it is used,
	 * otherwise the user will be prompted for a base name.
	 * <p>
	 * The image will be saved to file if writeOutput is true, or if more than one output image will
	 * be created.
	 *
	 * @param images               The array of input images from which to create the dimensionality-changed images. All must have the same pixel data type and dimensionality, and X,Y dimensions.
	 * @param outputBaseName       The desired name of the output image, or null if it is to be determined by the user. Note that the name will have '_01' (or '_02', '_03', etc. for
	 *                             multiple output images) appended to it if multiple output images are to be written.
	 * @param outputDimensionality The desired dimensionality of the output image, one of: 2, 3, or 4.
	 * @param numVolumes           for the conversion of 3-D images to 4-D images, the number of volumes required in the 4-D images.
	 * @param interleaved          for the conversion of 3-D images to 4-D images, true if the 3-D images are to be interlaved in the output image.
	 * @param messageShower        the messageShower to use, or null if none.
	 * @param imageStore           the image viewer to use to show the output image, or null if none.
	 * @param writeOutput          true to write the output image(s) to file immediately.
	 * @throws CancelledException        if the user cancelled a dialog box asking for information about the operation.
	 * @throws InvalidArgumentException  if the images are incompatible, or one of the other arguments is invalid.
	 */
	public DimChangerWorker(ReadableImage[] images,
		String outputBaseName,
		int outputDimensionality,
		Integer numVolumes,
		boolean interleaved,
		MessageShower messageShower,
		ImageViewer imageStore,
		boolean writeOutput)
		throws CancelledException,
			   InvalidArgumentException
	{
		this(images, outputBaseName, outputDimensionality, numVolumes, interleaved, messageShower, imageStore, writeOutput, false);
	}

	/**
	 * Constructs a DimChangerWorker object, given a list of input images, the required dimensionality of the output image,
	 * an optional base name for output images, and parameters required for 4-D output images and optionally if the output is to be displayed as a temporary image.
	 * If the number of output images is > 1, then the images are saved to disk
	 * automatically, as 'XXX_01', 'XXX_02', etc., where XXX is the output base name;
	 * if a base name is given, then it is used,
	 * otherwise the user will be prompted for a base name.
	 * <p>
	 * The image will be saved to file if writeOutput is true, or if more than one output image will
	 * be created.
	 *
	 * @param images               The array of input images from which to create the dimensionality-changed images. All must have the same pixel data type and dimensionality.
	 * @param outputBaseName       The desired name of the output image, or null if it is to be determined by the user. Note that the name will have '_01' (or '_02', '_03', etc. for
	 *                             multiple output images) appended to it if multiple output images are to be written.
	 * @param outputDimensionality The desired dimensionality of the output image, one of: 2, 3, or 4.
	 * @param numVolumes           for the conversion of 3-D images to 4-D images, the number of volumes required in the 4-D images.
	 * @param interleaved          for the conversion of 3-D images to 4-D images, true if the 3-D images are to be interlaved in the output image.
	 * @param messageShower        the messageShower to use, or null if none.
	 * @param imageStore           the image viewer to use to show the output image, or null if none.
	 * @param writeOutput          true to write the output image(s) to file immediately.
	 * @param verbose              true to display verbose information to standard output.
	 * @throws CancelledException        if the user cancelled a dialog box asking for information about the operation.
	 * @throws InvalidArgumentException  if the images are incompatible, or one of the other arguments is invalid.
	 */
	DimChangerWorker(ReadableImage[] images,
		String outputBaseName,
		int outputDimensionality,
		Integer numVolumes,
		boolean interleaved,
		MessageShower messageShower,
		ImageViewer imageStore,
		boolean writeOutput,
		boolean verbose)
		throws CancelledException,
			   InvalidArgumentException
	{
		// The parent window is null when there is no messageShower, so the worker can run without
		// a GUI.
		super((messageShower == null ? null : messageShower.getParentWindow()), "DimChanger"); // set up the worker

		if (outputDimensionality < MIN_DIMENSIONALITY)
			throw new InvalidArgumentException("bad output image dimensionality (" + outputDimensionality + "); must be at least " + MIN_DIMENSIONALITY);
		if (outputDimensionality > MAX_DIMENSIONALITY)
			throw new InvalidArgumentException("bad output image dimensionality (" + outputDimensionality + "); must be no more than " + MAX_DIMENSIONALITY);

		this.inputImages = images;
		this.outputDimensionality = outputDimensionality;
		this.numVolumes = numVolumes;
		this.interleaved = interleaved;
		this.messageShower = messageShower;
		this.imageStore = imageStore;
		this.verbose = verbose;

		// Validation must run before the sizes below are derived, because they read images[0] and
		// divide by numVolumes.
		validateInputs(this.inputImages, this.outputDimensionality, this.numVolumes);

		this.nCols = (short) images[0].getNCols();
		this.nRows = (short) images[0].getNRows();
		this.nOutputImages = 0;
		// Works out the output geometry and how many output images there will be; nSlices and
		// nFrames are final, so every branch must set both.
		switch (outputDimensionality)
		{
			// Each input slice becomes its own 2-D image. For example, two 3-D inputs of 20 slices
			// each give 40 outputs.
			case 2:
				this.nSlices = 1;
				this.nFrames = 1;
				for (ReadableImage image : this.inputImages)
					this.nOutputImages += image.getTotalNSlices();
				break;
			case 3:
				// 2-D inputs are stacked as the slices of one volume. For example, 12 single-slice
				// images give one 3-D image of 12 slices.
				if (images[0].getTotalNSlices() == 1)
				{
					this.nOutputImages = 1;
					this.nSlices = (short) images.length;
					this.nFrames = 1;
				}
				else
				{
					// Each volume of each input becomes one 3-D output. For example, an input with
					// 60 total slices and 20 slices per volume gives 3 outputs.
					for (ReadableImage image : this.inputImages)
						this.nOutputImages += image.getTotalNSlices() / image.getNSlices();
					this.nSlices = (short) images[0].getNSlices();
					this.nFrames = 1;
				}
				break;
			case 4:
				this.nOutputImages = 1;
				// A single input is split into numVolumes frames. For example, 60 slices with
				// numVolumes 3 gives 20 slices by 3 frames; validateInputs has already ensured the
				// division is exact.
				if (images.length == 1 && numVolumes != null)
				{
					this.nSlices = (short) (images[0].getTotalNSlices() / numVolumes);
					this.nFrames = numVolumes.shortValue();
				}
				else
				{
					// Otherwise each input image becomes one frame of the single 4-D output.
					this.nSlices = (short) images[0].getNSlices();
					this.nFrames = (short) images.length;
				}
				break;
			default:
				throw new InternalError("unexpected output image dimensionality: " + outputDimensionality);
		}

		// Writing is forced when there is more than one output, because only one image is ever
		// handed to the image viewer at the end.
		this.writeToFile = (writeOutput || (nOutputImages > 1));

		this.pixelDataType = images[0].getPresentationPixelDataType();

		if (writeToFile && (outputBaseName == null))
		{
			// get the output image base name
			String suggestedFileName = images[0].getSuggestedFileName(); // get the image file name
			File file = null;
			if (suggestedFileName != null)
			{
				File in = new File(suggestedFileName);
				file = in.getParentFile();
			}
			SaveChooser chooser = new SaveChooser(images[0].getClass(),
				(file == null ? null : file.getAbsolutePath()));
			chooser.setDialogTitle("Output image base name");

			// The prompt is only reached when writing to file without a base name.
			int returnVal = chooser.showDialog(messageShower == null ? null : messageShower.getParentWindow());
			if (returnVal != JFileChooser.APPROVE_OPTION)
				throw new CancelledException("cancelled");

			// check if the output file exists
			File selectedFile = chooser.getSelectedFile();
			String fileName;
			File firstOutputFile;
			// Only the first output file is checked for existence, using the same suffix that
			// createOutputImage gives output index 0.
			if (nOutputImages > 1)
			{
				// work out what the first image calculated will be called
				fileName = ImageName.addSuffix(selectedFile, Integer.toString(1));
				firstOutputFile = new File(fileName);
			}
			else
				firstOutputFile = selectedFile;
			// check if the first output image already exists
			if (firstOutputFile.isFile() && firstOutputFile.exists())
			{
				Beep.boop();
				Object[] options = {"Overwrite", "Cancel"};
				JOptionPane optionPane = new JOptionPane("Attention: output image(s) already exist",
					JOptionPane.WARNING_MESSAGE,
					JOptionPane.YES_NO_OPTION,
					null,
					options,
					options[1]);
				JDialog dialog = optionPane.createDialog(messageShower == null ? null : messageShower.getParentWindow(),
					"Warning!");
				dialog.pack();
				dialog.setVisible(true);
				// A null value means the dialog was closed without a choice, which is treated the
				// same as Cancel.
				if (optionPane.getValue() == null || ((String) optionPane.getValue()).equals((String) options[1]))
					throw new CancelledException("cancelled");
			}

			outputBaseName = selectedFile.toString();

		}

		// The default name applies only when no file is written and no base name was given; it
		// becomes the viewer image's suggested name.
		if (outputBaseName == null)
			outputBaseName = "DimChangedImage";

		this.outputBaseName = outputBaseName;

	}

	/**
	 * Validates the inputs.
	 *
	 * @param images the array of input images.
	 * @param outputDimensionality the required dimensionality of the output image.
	 * @param numVolumes the number of volumes for a 4-D output image built from a single input image.
	 *
	 * @throws InvalidArgumentException if there is a problem with the inputs.
	 */
	void validateInputs(ReadableImage[] images,
						int outputDimensionality,
						Integer numVolumes)
			throws InvalidArgumentException
	{
		// check that we have at least one image
		if (images == null)
			throw new InvalidArgumentException("no images to change");
		int nImages = images.length;
		if (nImages < 1)
			throw new InvalidArgumentException("need at least 1 image to change dimensions");

		int nDim = images[0].getNDim();
		int[] dims = images[0].getDims();
		PixelDataType pixelDataType = images[0].getPresentationPixelDataType();

		// The output must differ from the input dimensionality.
		if (nDim == outputDimensionality)
			throw new InvalidArgumentException("input image is already " + nDim + "-dimensional");

		// Any increase in dimensionality from a single image, including to 3-D, needs numVolumes.
		// The total slice count must be a whole multiple of it, so 60 slices with 7 volumes is
		// rejected.
		if (nImages == 1 && nDim < outputDimensionality)
		{
			if (numVolumes == null)
				throw new InvalidArgumentException("the number of 3-D image volumes must be specified");
			int nSlices = images[0].getTotalNSlices();
			if (nSlices < numVolumes)
				throw new InvalidArgumentException("the number of slices in the input image (" + nSlices +
						") is less than the specified number of volumes (" + numVolumes + ")");
			if (nSlices % numVolumes != 0)
				throw new InvalidArgumentException("the number of slices in the input image (" + nSlices +
						") is not an integer multiple of the specified number of volumes (" + numVolumes + ")");
		}

		// check that all images have the same dimensions, and the same pixel data type
		for (int i = 1; i < nImages; i++)
		{
			if (images[i].getNDim() != nDim)
				throw new InvalidArgumentException("input image " + (i + 1) +
						" has different dimensionality (" + images[i].getNDim() + ") from first image (" + nDim + ")");
			int[] dims_i = images[i].getDims();
			for (int j = 0; j < nDim; j++)
				if (dims_i[j] != dims[j])
					throw new InvalidArgumentException("input image " + (i + 1) + " has dimension " + (j + 1) +
							" (" + dims_i[j] + ") different from first image (" + dims[j] + ")");
			if (images[i].getPresentationPixelDataType() != pixelDataType)
				throw new InvalidArgumentException("input image " + (i + 1) + " has different pixel data type (" +
						images[i].getPresentationPixelDataType() + ") from first image (" + pixelDataType + ")");
		}
	}

	/**
	 * Overrides the doInBackground method in SwingWorker.
	 * <p>
	 * Copies the slices of the input images into the output image(s) of the new dimensionality.
	 */
	@Override
	public ExitStatus doInBackground()
	{
		Thread.currentThread().setPriority(Thread.NORM_PRIORITY - 1); // make this a low-priority thread

		int nSlicesProcessed = 0;
		// The previous slice array is passed back into each getSlice call.
		Object sliceData = null;
		// Holds the slice info for the current slice; it stays null for inputs that are not
		// InfoStorers.
		InfoList info = null;

		// initialise minimum and maximum signal values
		int minVal = Integer.MAX_VALUE;
		int maxVal = Integer.MIN_VALUE;

		// For example, 40 2-D outputs give 40 × 1 × 1 = 40 slices. The monitor's maximum is
		// therefore totalSlices - 1.
		int totalSlices = this.nOutputImages * this.nFrames * this.nSlices; // the output slices to process
		// create a monitor in case the user wants to cancel this
		if (messageShower != null)
			monitor = new ProgressMonitor(messageShower.getParentWindow(),
				"Processing slices ",
				"",
				0, totalSlices - 1);

		Twiddler twiddler = null;
		if (verbose)
		{
			System.out.print(getProgName() + ": ");
			twiddler = new Twiddler();
		}

		WritableImage outputImage = null;
		try
		{
			// loop over each input image
			int outputImageIndex = 0;
			int outputSliceIndex = 0;
			int inputImageIndex;
			for (inputImageIndex = 0; inputImageIndex < inputImages.length; inputImageIndex++)
			{
				int nInputSlices = inputImages[inputImageIndex].getTotalNSlices();
				for (int inputSliceIndex = 0; inputSliceIndex < nInputSlices; inputSliceIndex++)
				{
					// Output images are created lazily on the first slice, and again after a
					// written image has been set to null. Each new output restarts the output
					// slice count at 0.
					if (outputImage == null)
					{
						// create the output image
						outputImage = createOutputImage(outputImageIndex, nOutputImages, inputImages[inputImageIndex]);
						outputImageIndex++;
						outputSliceIndex = 0;
					}
					// Interleaved input stores the frames of each slice consecutively. For
					// example, with 3 frames and 20 slices, input slice 7 is frame 1, slice 2, so
					// it goes to output slice 1 × 20 + 2 = 22. This overrides the sequential
					// count.
					if (inputImages.length == 1 && outputDimensionality == 4 && this.interleaved)
					{
						int frame = inputSliceIndex % nFrames;
						int slice = inputSliceIndex / nFrames;
						outputSliceIndex = frame * this.nSlices + slice;
					}


					nSlicesProcessed++; // increment the number of slices that have been extracted

					// check if the user has cancelled
					try
					{
						checkCancelled("Processing slice " + Integer.toString(nSlicesProcessed),
							Integer.valueOf(nSlicesProcessed));
					}
					catch (CancelledException e)
					{
						return ExitStatus.CANCELLED_BY_USER;
					}

					if (twiddler != null) // we are in verbose mode
						twiddler.twiddle();

					// get the new slice
					try
					{
						sliceData = inputImages[inputImageIndex].getSlice(sliceData, inputSliceIndex); // get the image slice
						if (inputImages[inputImageIndex] instanceof InfoStorer)
						{
							InfoStorer infoStorer = (InfoStorer) inputImages[inputImageIndex];
							try
							{
								// Reset first so that a failed lookup leaves null rather than the
								// previous slice's info, which would otherwise be copied to the
								// wrong slice.
								info = null;
								info = infoStorer.getSliceInfoList(inputSliceIndex); // get the additional slice info list
							}
							catch (IndexOutOfBoundsException e)
							{
								// info is set to null, which is used later to prevent the copying of slice info
							}
						}
					}
					catch (InvalidImageException e)
					{
						this.errorMessage = "problem getting slice " + (inputSliceIndex + 1) +
								" for input image " + (inputImageIndex + 1) + ": " + e.getMessage();
						return ExitStatus.INVALID_IMAGE_ERROR;
					}

					// put the slice into the current output image
					{
						// set up the minimum and maximum signal values
						if (pixelDataType == PixelDataType.BINARY)
						{
							minVal = 0;
							maxVal = 1;
						}
						else if (pixelDataType == PixelDataType.BYTE)
						{
							byte[] byteSlice = (byte[]) sliceData;
							for (int j = 0; j < byteSlice.length; j++)
							{
								if (byteSlice[j] < minVal)
									minVal = byteSlice[j];
								if (byteSlice[j] > maxVal)
									maxVal = byteSlice[j];
							}
						}
						else if (pixelDataType == PixelDataType.UBYTE)
						{
							byte[] byteSlice = (byte[]) sliceData;
							for (int j = 0; j < byteSlice.length; j++)
							{
								int ival = 0xff & byteSlice[j];
								if (ival < minVal)
									minVal = ival;
								if (ival > maxVal)
									maxVal = ival;
							}
						}
						else if (pixelDataType == PixelDataType.SHORT)
						{
							short[] shortSlice = (short[]) sliceData;
							for (int j = 0; j < shortSlice.length; j++)
							{
								if (shortSlice[j] < minVal)
									minVal = shortSlice[j];
								if (shortSlice[j] > maxVal)
									maxVal = shortSlice[j];
							}
						}
						else if (pixelDataType == PixelDataType.USHORT)
						{
							short[] shortSlice = (short[]) sliceData;
							for (int j = 0; j < shortSlice.length; j++)
							{
								int ival = 0xffff & shortSlice[j];
								if (ival < minVal)
									minVal = ival;
								if (ival > maxVal)
									maxVal = ival;
							}
						}
						else if (pixelDataType == PixelDataType.INT)
						{
							int[] intSlice = (int[]) sliceData;
							for (int j = 0; j < intSlice.length; j++)
							{
								if (intSlice[j] < minVal)
									minVal = intSlice[j];
								if (intSlice[j] > maxVal)
									maxVal = intSlice[j];
							}
						} // need slicker max and min methods for Float, Double
						else if (pixelDataType == PixelDataType.RGB_INTERLACED ||
								pixelDataType == PixelDataType.RGB_BY_PLANE ||
								pixelDataType == PixelDataType.COLOURPACKED)
						{
							minVal = 0;
							maxVal = 255;
						}

						// Slice info is copied only when the input supplied it. An out-of-range
						// slice index is ignored rather than treated as a failure.
						if (outputImage instanceof InfoStorer)
						{
							InfoStorer infoStorer = (InfoStorer) outputImage;
							if (info != null)
								try
								{
									infoStorer.setSliceInfoList(info, outputSliceIndex);
								}
								catch (IndexOutOfBoundsException e)
								{
									/* do nothing */
								}
						}

						// write the new slice
						outputImage.putSlice(sliceData, outputSliceIndex);
					}

					// write the output image if we need to
					if (outputSliceIndex == outputImage.getTotalNSlices() - 1)
					{
						try
						{
							ImageUtils.set3DBlockParameters(outputImage);
						}
						catch (InvalidImageException e)
						{
							/* do nothing */
						}

						// set the output image minimum and maximum signal values
						if (minVal != Integer.MAX_VALUE && maxVal != Integer.MIN_VALUE)
						{
							try
							{
								outputImage.setMinMax(minVal, maxVal); // set the minimum and maximum for the output image
							}
							catch (InvalidImageException e)
							{
								/* do nothing */
							}
							minVal = Integer.MAX_VALUE; // reset the minimum and maximum
							maxVal = Integer.MIN_VALUE;
						}

						// write the output image to file if we need to
						if (writeToFile)
						{
							try
							{
								outputImage.write(outputImage.getSuggestedFileName());
								outputImage.close();
								// Setting this to null also keeps the finally block from putting
								// an already-written image into the viewer.
								outputImage = null; // this prevents later writing
							}
							catch (IOException | InvalidImageException e)
							{
								ImageUtils.closeImages(outputImage);
								this.errorMessage = "problem closing output image: " + e.getMessage();
								return ExitStatus.IMAGE_WRITE_ERROR;
							}
						}
					}
					outputSliceIndex++;
				} // end of loop over each slice in the current input image
				try
				{
					// Each input is closed once all its slices are copied; close failures are
					// ignored.
					inputImages[inputImageIndex].close();
				}
				catch (InvalidImageException | IOException e)
				{
					// do nothing
				}
			} // end of loop over each input image
		}
		catch (InvalidArgumentException e)
		{
			this.errorMessage = e.getMessage();
			return ExitStatus.INVALID_IMAGE_ERROR;
		}
		catch (IOException e)
		{
			this.errorMessage = e.getMessage();
			return ExitStatus.IO_ERROR;
		}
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
			if (twiddler != null)
				twiddler.done();
			// This runs on every exit path, including errors. Only an unsaved output from a run
			// that was not cancelled is passed to the viewer, and it is shown only if the current
			// image unloads.
			if (outputImage != null && !writeToFile && !isCancelled())
			{
				// we have not written output images to file, but henceforth they will be treated as outputs
				// so we insert the temporary image into the image viewer
				outputImage.setSuggestedFileName(this.outputBaseName);

				if (this.imageStore != null && this.imageStore.unloadImage())
					// show the output image once the current image has been unloaded
					this.imageStore.setImage(outputImage);
				else
					ImageUtils.closeImages(outputImage);
			}
		}

		return ExitStatus.NORMAL;
	}

	/**
	 * Overrides the MonitorWorker.done() method.
	 * <p>
	 * Called back in the Event Dispatch Thread when the doInBackground() method has finished.
	 */
	@Override
	public void done()
	{
		if (this.messageShower != null)
		{
			this.messageShower.showStatus("dimensionality change done");
			// Detaches this worker from the organiser frame once it has finished.
			if (this.messageShower instanceof ImageOrganiserFrame)
				((ImageOrganiserFrame) this.messageShower).removeActionWorker(this);
		}

		super.done(); // this should clean up the SwingWorker

		// display an error if there was one
		if (!isCancelled() && (this.errorMessage != null) && this.messageShower != null)
			this.messageShower.showError(getProgName() + ": " + this.errorMessage);

	}

	/**
	 * Create the output image.
	 *
	 * @param outputImageIndex the output image index.
	 * @param numOutputImages  the number of output images.
	 * @param image            an input image. Used for its attributes.
	 * @return the new output image.
	 */
	private WritableImage createOutputImage(int outputImageIndex, int numOutputImages, ReadableImage image)
			throws InvalidArgumentException, IOException
	{
		String outImageFileName = this.outputBaseName;

		// The suffix is index + 1, so the first of several outputs gets "1", which matches the
		// existence check in the constructor.
		if (numOutputImages > 1)
			outImageFileName = ImageName.addSuffix(this.outputBaseName, Integer.toString(outputImageIndex + 1));

		WritableImage outputImage = null;
		{
			if (image instanceof UNCImage)
			{
				// An existing UNC image of the same name is deleted before writing. If it still
				// exists afterwards, the run fails rather than writing over it.
				if (writeToFile && outImageFileName != null &&
						ImageUtils.imageExists(outImageFileName, UNCImage.class))
				{
					ImageUtils.deleteImage(outImageFileName, UNCImage.class);
					if (ImageUtils.imageExists(outImageFileName, UNCImage.class))
						throw new InvalidArgumentException("the image " + outImageFileName + " cannot be overwritten");
				}
				try
				{
					int[] dimSizes;
					// UNC dimensions are ordered slowest-varying first: frames, slices, rows,
					// columns.
					if (this.outputDimensionality == 2)
						dimSizes = new int[]{this.nRows, this.nCols};
					else if (this.outputDimensionality == 3)
						dimSizes = new int[]{this.nSlices, this.nRows, this.nCols};
					else
						// 4-D
						dimSizes = new int[]{this.nFrames, this.nSlices, this.nRows, this.nCols};
					outputImage =
							new UNCImage(UNCPixFormat.getInstance(this.pixelDataType), this.outputDimensionality, dimSizes);
				}
				catch (UNCException e)
				{
					throw new InvalidArgumentException(e.getMessage(), e);
				}
			}
			else if (image instanceof Analyze75Image)
			{
				try
				{
					// Analyze and NIFTI constructors take the sizes fastest-varying first:
					// columns, rows, slices, frames.
					outputImage =
							new Analyze75Image(this.nCols, this.nRows, this.nSlices, this.nFrames,
									ANZPixFormat.getInstance(this.pixelDataType));
				}
				catch (ANZException e)
				{
					throw new InvalidArgumentException(e.getMessage(), e);
				}
			}
			else if (image instanceof NIFTI2Image)
			{
				try
				{
					outputImage =
							new NIFTI2Image(this.nCols, this.nRows, this.nSlices, this.nFrames,
									ANZPixFormat.getInstance(this.pixelDataType));
				}
				catch (ANZException e)
				{
					throw new InvalidArgumentException(e.getMessage(), e);
				}
			}

			else if (image instanceof NIFTIImage)
			{
				try
				{
					outputImage =
							new NIFTIImage(this.nCols, this.nRows, this.nSlices, this.nFrames,
									ANZPixFormat.getInstance(this.pixelDataType));
				}
				catch (ANZException e)
				{
					throw new InvalidArgumentException(e.getMessage(), e);
				}
			}
			else if (image instanceof DCMImage)
			{
				try
				{
					outputImage = new DCMImage(image, this.nCols, this.nRows, this.nSlices, this.nFrames, this.pixelDataType);
				}
				catch (CancelledException e)
				{
					// A CancelledException here is reported as an internal error, not as a user
					// cancel.
					throw new InternalError("cancelled by user"); // shouldn't happen
				}
			}
			else
				throw new InvalidArgumentException("cannot create a " + image.getClass().getSimpleName() + " image");
		}

		outputImage.setSuggestedFileName(outImageFileName);

		// The info list is copied from the input image, whose format the output shares.
		if (outputImage instanceof InfoStorer)
			((InfoStorer) outputImage).setInfoList(((InfoStorer) image).getInfoList());

		// Each spacing stays null when the input does not have it set.
		Float dx = null;
		try
		{
			dx = image.getPixelXSize();
		}
		catch (ParameterNotSetException e)
		{
			/* do nothing */
		}
		Float dy = null;
		try
		{
			dy = image.getPixelYSize();
		}
		catch (ParameterNotSetException e)
		{
			/* do nothing */
		}
		Float dz = null;
		try
		{
			dz = image.getPixelZSize();
		}
		catch (ParameterNotSetException e)
		{
			/* do nothing */
		}
		Float dt = null;
		try
		{
			dt = image.getTimeBetweenFrames();
			// A negative frame interval is treated as meaning the input has no time sequence.
			if (dt != null && dt.floatValue() < 0f)
				dt = null; // no time-sequence
		}
		catch (ParameterNotSetException e)
		{
			/* do nothing */
		}
		// The order is x, y, z and time; null entries are passed through unset.
		Float[] pixSize = {dx, dy, dz, dt};
		outputImage.setPixelSpacing(pixSize);

		outputImage.setImageOrientationPositionPatient(image.getImageOrientationPatient(),
				image.getImagePositionPatient(),
				true);

		outputImage.appendAuditInfo("Vendor", "Example_Imaging_Company");
		outputImage.appendAuditInfo("Class that created this image", this.getClass().getName());
		outputImage.appendAuditInfo("Build version", Build.getVersion());
		outputImage.appendAuditInfo("Output dimensionality", Integer.toString(this.outputDimensionality));
		StringBuilder linkedImages;
		if (this.inputImages[0].getSuggestedFileName() == null)
			linkedImages = new StringBuilder("<unknown>");
		else
			linkedImages = new StringBuilder(this.inputImages[0].getSuggestedFileName());
		for (int i = 1; i < this.inputImages.length; i++)
		{
			if (this.inputImages[i].getSuggestedFileName() == null)
				linkedImages.append(",<unknown>");
			else
				linkedImages.append("," + this.inputImages[i].getSuggestedFileName());
		}
		outputImage.appendAuditInfo("Linked images", linkedImages.toString());

		return outputImage;
	}


}
