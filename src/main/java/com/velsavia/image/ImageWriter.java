package com.velsavia.image;

import com.velsavia.dicom.DCMImage;
import com.velsavia.dicom.ScanningSequence;
import com.velsavia.dicom.SequenceVariant;
import com.velsavia.multisliceimage.Analyze.ANZImage;
import com.velsavia.multisliceimage.Analyze.ANZPixFormat;
import com.velsavia.multisliceimage.Analyze.Analyze75Image;
import com.velsavia.multisliceimage.Analyze.NIFTI2Image;
import com.velsavia.multisliceimage.Analyze.NIFTIHeader;
import com.velsavia.multisliceimage.Analyze.NIFTIImage;
import com.velsavia.multisliceimage.InfoStorer;
import com.velsavia.multisliceimage.MultiSliceImage;
import com.velsavia.multisliceimage.UNC.UNCImage;
import com.velsavia.multisliceimage.UNC.UNCPixFormat;
import com.velsavia.platform.Platform;
import com.velsavia.util.Build;
import com.velsavia.util.CancelledException;
import com.velsavia.util.InfoItem;
import com.velsavia.util.InfoList;
import com.velsavia.util.InvalidArgumentException;

import java.awt.Component;
import java.io.File;
import java.io.IOException;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

import org.jogamp.vecmath.Point3f;
import org.jogamp.vecmath.Vector3f;

/**
 * Utility class to write an image, permitting the user to change the pixel data type.
 */
public abstract class ImageWriter
{
	/**
	 * Only static methods exist; this constructor stops instantiation.
	 */
	private ImageWriter()
	{
	}

	/**
	 * Writes out an image, allowing the user to choose the image name and format.
	 * It will not permit the user to change the pixel data type -- the pixel data type
	 * of the new image will be the same as for the image given.
	 *
	 * @param image         the image to write.
	 * @param selectedName  if non-null, write out image to this path, without
	 *                      asking user for a filename or confirmation.
	 * @param interactive   if true, display simple dialogs to ask the user for confirmation etc.
	 * @param prettyPrinted if true, add linefeeds and indents to XML files to
	 *                      make them more human-readable.
	 * @return the name of the file that the data was written to (may be different from the input
	 * <code>selectedName</code> since in some image formats, a filename extension may be appended.
	 * @throws CancelledException   if the user cancelled the save operation.
	 * @throws InvalidImageException if the image header was not set, which might
	 *                              occur when trying to write a DICOM image.
	 * @throws IOException          if the image could not be saved.
	 * @throws IllegalArgumentException if some fatal coding error
	 */
	public static String write(final WritableImage image,
							   final String selectedName,
							   final boolean interactive,
							   final boolean prettyPrinted)
		throws InvalidImageException, IOException
	{
		// Keeps the image's own class and, through the next overload, its pixel type, so an
		// unchanged image takes the direct write path.
		return write(image,
			selectedName,
			image.getClass(),
			interactive,
			prettyPrinted);
	}

	/**
	 * Writes out an image, allowing the user to choose the image name, image format and pixel type.
	 *
	 * @param image         the image to write.
	 * @param selectedName  if non-null, write out image to this path, without
	 *                      asking user for a filename or confirmation.
	 * @param imageClass    the class of image to write.
	 * @param interactive   if true, display simple dialogs to ask the user for confirmation etc.
	 * @param prettyPrinted if true, add linefeeds and indents to XML files to
	 *                      make them more human-readable.
	 * @return the name of the file that the data was written to (may be different from the input
	 * <code>selectedName</code> since in some image formats, a filename extension may be appended.
	 * @throws CancelledException   if the user cancelled the save operation.
	 * @throws InvalidImageException if the image header was not set, which might
	 *                              occur when trying to write a DICOM image, or if the image is too big to fit into a different format.
	 * @throws IOException          if the image could not be saved.
	 * @throws IllegalArgumentException if some fatal coding error
	 */
	public static String write(final ReadableImage image,
							   final String selectedName,
							   final Class<? extends WritableImage> imageClass,
							   final boolean interactive,
							   final boolean prettyPrinted)
		throws InvalidImageException, IOException
	{
		return write(image,
			selectedName,
			imageClass,
			image.getPresentationPixelDataType(),
			ComplexMode.MAGNITUDE,
			interactive,
			prettyPrinted,
			null,
			null);
	}

	/**
	 * Writes out an image, allowing the user to choose the image name, image format and pixel type.
	 * This variant allows you to specify a parent component for the file chooser if required.
	 * It will not permit the user to change the pixel data type -- the pixel data type
	 * of the new image will be the same as for the image given.
	 *
	 * @param image         the image to write.
	 * @param selectedName  if non-null, write out image to this path, without
	 *                      asking user for a filename or confirmation.
	 * @param interactive   if true, display dialogs to ask the user for confirmation etc.
	 * @param prettyPrinted if true, add linefeeds and indents to XML files to
	 *                      make them more human-readable.
	 * @param parent        the parent component (set to <code>null</code> if there isn't one).
	 * @return the name of the file that the data was written to (may be different from the input
	 * <code>selectedName</code> since in some image formats, a filename extension may be appended.
	 * @throws CancelledException   if the user cancelled the save operation.
	 * @throws InvalidImageException if the image header was not set, which might
	 *                              occur when trying to write a DICOM image.
	 * @throws IOException          if the image could not be saved.
	 * @throws IllegalArgumentException if some fatal coding error
	 */
	public static String write(final WritableImage image,
							   final String selectedName,
							   final boolean interactive,
							   final boolean prettyPrinted,
							   final Component parent)
		throws InvalidImageException
	{
		return write(image,
			selectedName,
			image.getClass(),
			image.getPresentationPixelDataType(),
			ComplexMode.MAGNITUDE,
			interactive,
			prettyPrinted,
			parent,
			null);
	}

	/**
	 * Writes out an image, allowing the user to choose the image name, image format and pixel type.
	 * This is the general-use method: all the others are convenience methods to call this method
	 * with reasonable defaults.
	 *
	 * @param image         the image to write.
	 * @param selectedName  if non-null, write out image to this path, without
	 *                      asking user for a filename or confirmation.
	 * @param imageClass    the class of image to write.
	 * @param pixelDataType the output pixel data type.
	 * @param complexMode   the complex mode (magnitude or phase); only applies if the image is complex.
	 * @param interactive   if true, display dialogs to ask the user for confirmation etc.
	 * @param prettyPrinted if true, add linefeeds and indents to XML files to
	 *                      make them more human-readable.
	 * @param parent        the parent component (set to <code>null</code> if there isn't one).
	 * @param xmlHeader     the XML header to use; may be null.
	 * @return the name of the file that the data was written to (may be different from the input
	 * <code>selectedName</code> since in some image formats, a filename extension may be appended.
	 * @throws CancelledException   if the user cancelled the save operation.
	 * @throws InvalidImageException if the image header was not set, which might
	 *                              occur when trying to write a DICOM image, or if the image is too big to fit into a different format.
	 * @throws IOException          if the image could not be saved.
	 * @throws IllegalArgumentException if some fatal coding error
	 */
	public static synchronized String write(final ReadableImage image,
											final String selectedName,
											final Class<? extends WritableImage> imageClass,
											final PixelDataType pixelDataType,
											final ComplexMode complexMode,
											final boolean interactive,
											final boolean prettyPrinted,
											final Component parent,
											final byte[] xmlHeader)
		throws InvalidImageException
	{
		// Every throwable, checked or not, is rethrown unchanged through sneakyThrow.
		try
		{
			// The output name is settled first, so cancelling the chooser throws before any
			// histogram or pixel work is done.
			String outputFileName = userSelectImageFileName(selectedName, image.getSuggestedFileName(), imageClass, parent);

			// make sure the range of the pixel data will fit into the range for the required pixel data type
			// this involves clipping the data, or rescaling the intensities
			double scale = 1.0;
			// Only single-element (scalar) pixels are range-checked, and never for DICOM output.
			// Otherwise scale stays 1.0 and no dialog appears.
			if (image.getPresentationPixelDataType().getArrayElementsPerPixel() == 1 &&
				imageClass != DCMImage.class)
			{
				// scalar image, not DICOM
				Histogram histogram = Histogram.newInstance(image);
				double[] imageMinMax = image.getPresentationPixelDataType().getMinMax(image.getPix());
				double toMin = pixelDataType.getRangeMin();
				double toMax = pixelDataType.getRangeMax();
				// A target range starting at zero cannot hold negatives, so the minimum (and the
				// maximum, if it is also negative) is clamped to 0. Because toMin is then 0, the
				// minimum test below can no longer trigger; only the maximum can prompt a rescale.
				if (toMin == 0.0 && imageMinMax[0] < 0.0)
				{
					if (Platform.isHeadless())
					{
						System.err.println("WARNING: the data range for the new image cannot store the full range of intensities. Data will be rescaled.");
					} else
					{
						final String warning = "Negative pixel values will be clipped";
						JOptionPane.showMessageDialog(parent,
							warning,
							"Save As warning",
							JOptionPane.WARNING_MESSAGE);
					}
					imageMinMax[0] = 0.0;
					if (imageMinMax[1] < 0.0)
					{
						imageMinMax[1] = 0.0;
					}
				}

				// The maximum may exceed toMax by a factor of nBins/(nBins-2) before the user is
				// asked. For example, with 100 bins, a maximum of 260 against a toMax of 255 tests
				// as 254.8, so there is no prompt and scale stays 1.0. The minimum gets no such
				// allowance.
				if (imageMinMax[0] < toMin ||
					imageMinMax[1] * (histogram.getNBins() - 2) / histogram.getNBins() > toMax)
				{
					// clip (0), rescale (1), or cancel (anything else)?
					int choice = -1;

					if (Platform.isHeadless())
					{
						System.err.println("WARNING: the data range for the new image cannot store the full range of intensities. Data will be rescaled.");
						choice = 1;
					} else
					{
						final Object[] options = {"Clip", "Rescale", "Cancel"};
						choice = JOptionPane.showOptionDialog(parent,
							new String[]{
								"The data range for the new image cannot",
								"store the full range of intensities.",
								"",
								"Do you want to:"},
							"Save As warning",
							JOptionPane.YES_NO_CANCEL_OPTION,
							JOptionPane.WARNING_MESSAGE,
							null,
							options,
							options[0]); // default is clip
					}

					switch (choice)
					{
						// Default falls through to the cancel cases, so any unexpected return
						// value cancels the save rather than writing unscaled data.
						default:
						case JOptionPane.CANCEL_OPTION:
						case JOptionPane.CLOSED_OPTION:
							throw new CancelledException("save cancelled");
						case JOptionPane.YES_OPTION:
							break; // clip, so do nothing
						// The index returned by showOptionDialog selects from the options array: 0
						// (YES_OPTION) is Clip and 1 (NO_OPTION) is Rescale. Scale is the smallest
						// of the ratios that bring each bound inside the target range. For
						// example, a minimum of -500 into -128 gives 0.256, and a maximum of 1000
						// into 127 gives 0.127, so 0.127 is used. An unsigned target (toMin 0)
						// limits only by the maximum.
						case JOptionPane.NO_OPTION:
							// work out the scale factor:
							// we calculate the largest scale to fit both the upper and lower intensity bounds
							if (imageMinMax[0] < 0 &&
								toMin < 0.0 &&                      // make sure the new pixel data type can store negative values
								toMin / imageMinMax[0] < scale)
							{
								scale = toMin / imageMinMax[0];
							}
							if (imageMinMax[1] > 0.0 &&
								toMax / imageMinMax[1] < scale)
							{
								scale = toMax / imageMinMax[1];
							}
							if (Platform.isHeadless())
								System.err.println("WARNING: scaling factor=" + scale);
							break;
					}
				}
			}

			// Same class and same pixel type means no conversion, so the image writes itself. The
			// cast holds because imageClass extends WritableImage and equals the image's own
			// class.
			if (imageClass.equals(image.getClass()) && pixelDataType == image.getPresentationPixelDataType()) // just write out with the default method
				return ((WritableImage) image).write(outputFileName);
			else
			{
				// image classes or pixel data types are different, we need to make a new image and copy the data
				WritableImage outImage = null;

				final int nDim = image.getNDim();
				final int[] dims = image.getDims();
				final int nCols = image.getNCols();
				final int nRows = image.getNRows();
				final int nSlices = image.getNSlices();
				final int nFrames = image.getNFrames();
				PixelDataType outPixelDataType = null;
				if (imageClass == UNCImage.class)
				{
					int nOutDim = nDim;
					int[] outDims = new int[10];
					// For nDim above 4, the source dims are copied in their own order. outDims has
					// 10 entries, so nDim must not exceed 10.
					if (nDim > 4)  // UNC images can store up to nDim dimensions: just copy dims
					{
						for (int dim = 0; dim < nDim; dim++)
							outDims[dim] = dims[dim];
					} else // UNC contains redundant entry for missing dimensions in cols, rows, slices or frames
					{
						// For 4 or fewer dimensions, dims are stored slowest first (frames,
						// slices, rows, cols), and unit-length slice and frame dimensions are
						// dropped. For example, a single 256x256 slice becomes a 2-D image.
						if (nFrames > 1)
						{
							nOutDim = 4;
							outDims[0] = nFrames;
							outDims[1] = nSlices;
							outDims[2] = nRows;
							outDims[3] = nCols;
						} else if (nSlices > 1)
						{
							nOutDim = 3;
							outDims[0] = nSlices;
							outDims[1] = nRows;
							outDims[2] = nCols;
						} else
						{
							nOutDim = 2;
							outDims[0] = nRows;
							outDims[1] = nCols;
						}
					}
					UNCPixFormat pixFormat = UNCPixFormat.getInstance(pixelDataType);
					outPixelDataType = pixFormat.getPixelDataType();
					outImage = new UNCImage(outputFileName, pixFormat, nOutDim, outDims);
				} else if (imageClass == NIFTIImage.class ||
					imageClass == Analyze75Image.class)
				{
					ANZPixFormat pixFormat = ANZPixFormat.getInstance(pixelDataType);
					outPixelDataType = pixFormat.getPixelDataType();
					// NIFTI and Analyze only stores some dimensions: for higher dimensions, we only copy what these formats can store
					Short[] outDims = new Short[nDim];
					// NIfTI and Analyze take dims fastest first, with cols at index 0. The array
					// is only filled up to nDim entries.
					outDims[0] = (short) nCols;
					outDims[1] = (short) nRows;
					if (nDim > 2)
					{
						outDims[2] = (short) nSlices;
						if (nDim > 3)
						{
							outDims[3] = (short) nFrames;
							if (nDim > 4)
							{
								outDims[4] = (short) dims[4];
								if (nDim > 5)
								{
									outDims[5] = (short) dims[5];
									if (nDim > 6)
									{
										outDims[6] = (short) dims[6];
										if (nDim > 7)
										{
											// Dimensions 0 to 6 can be stored; an 8- or
											// higher-dimensional image is rejected before any
											// output image is created.
											throw new InvalidImageException("cannot save a " + nDim + "-dimensional image in " +
												NIFTIImage.class.getSimpleName() +
												" format");
										}
									}
								}
							}
						}
					}
					if (imageClass == NIFTIImage.class)
					{
						outImage = new NIFTIImage(outputFileName, pixFormat, outDims);
					}
					else // Analyze
					{
						outImage = new Analyze75Image(outputFileName, pixFormat, outDims);
					}
				} else if (imageClass == NIFTI2Image.class)
				{
					ANZPixFormat pixFormat = ANZPixFormat.getInstance(pixelDataType);
					outPixelDataType = pixFormat.getPixelDataType();
					// NIFTI2 only stores some dimensions: for higher dimensions, we only copy what these formats can store
					Long[] outDims = new Long[nDim];
					outDims[0] = (long) nCols;
					outDims[1] = (long) nRows;
					if (nDim > 2)
					{
						outDims[2] = (long) nSlices;
						if (nDim > 3)
						{
							outDims[3] = (long) nFrames;
							if (nDim > 4)
							{
								outDims[4] = (long) dims[4];
								if (nDim > 5)
								{
									outDims[5] = (long) dims[5];
									if (nDim > 6)
									{
										outDims[6] = (long) dims[6];
										if (nDim > 7)
										{
											throw new InvalidImageException("cannot save a " + nDim + "-dimensional image in " +
												NIFTI2Image.class.getSimpleName() +
												" format");
										}
									}
								}
							}
						}
					}
					outImage = new NIFTI2Image(outputFileName, pixFormat, outDims);
				} else if (imageClass == DCMImage.class)
				{
					try
					{
						// The DICOM image is built from the whole source image, and its pixel type
						// is whatever the DICOM constructor chooses, not pixelDataType.
						outImage = new DCMImage(image, interactive, parent, xmlHeader);
						outPixelDataType = outImage.getPresentationPixelDataType();
					} catch (InvalidArgumentException e)
					{
						// InvalidArgumentException is reported as InvalidImageException, as
						// documented for this method.
						throw new InvalidImageException(e.getMessage());
					}
				} else
					throw new IOException("cannot save as " + imageClass.getSimpleName());

				// add vendor and build info to audit trail
				outImage.appendAuditInfo("Vendor",
					"Velsavia_Systems_Limited");
				outImage.appendAuditInfo("Build version",
					Build.getVersion());
				outImage.appendAuditInfo("Class that created this image",
					ImageWriter.class.getName());

				// copy the header info
				if (outImage instanceof MultiSliceImage)
					((MultiSliceImage) outImage).setTitle(image.getTitle());

				// assemble the pixel spacings
				Float[] spacings = new Float[4];
				// image.getPixelXSize() etc. throw an exception if you call them before you've set it.
				try
				{
					spacings[0] = image.getPixelXSize();
				} catch (ParameterNotSetException e)
				{
				}
				try
				{
					spacings[1] = image.getPixelYSize();
				} catch (ParameterNotSetException e)
				{
				}
				try
				{
					spacings[2] = image.getPixelZSize();
				} catch (ParameterNotSetException e)
				{
				}
				// Null entries in spacings mean not set. Analyze-family images get 1.0 for a
				// missing or zero X or Y spacing.
				if (ANZImage.class.isAssignableFrom(imageClass))
				{
					// we need to have non-zero pixel spacings for Analyze images
					if (spacings[0] == null || spacings[0] == 0.0f)
						spacings[0] = 1.0f;
					if (spacings[1] == null || spacings[1] == 0.0f)
						spacings[1] = 1.0f;
				}
				// For Analyze 7.5, a missing or zero Z spacing falls back to the slice thickness,
				// which may itself be null.
				if (imageClass == Analyze75Image.class && (spacings[2] == null || spacings[2] == 0.0f))
				{
					spacings[2] = image.getSliceThickness();
				}
				try
				{
					spacings[3] = image.getTimeBetweenFrames();
					// Negative frame intervals are stored as 0.
					if (spacings[3] < 0.0f)
						spacings[3] = 0.0f;
				} catch (ParameterNotSetException e)
				{
				}
				outImage.setPixelSpacing(spacings);

				// Demographic fields are copied only where the output has none, so values that the
				// DICOM constructor already set are kept. Patient sex is copied even when the
				// source value is null.
				if (outImage.getPatientName() == null && image.getPatientName() != null)
					outImage.setPatientName(image.getPatientName());
				if (outImage.getPatientID() == null && image.getPatientID() != null)
					outImage.setPatientID(image.getPatientID());
				if (outImage.getPatientDoB() == null && image.getPatientDoB() != null)
					outImage.setPatientDoB(image.getPatientDoB());
				if (outImage.getPatientSex() == null)
					outImage.setPatientSex(image.getPatientSex());
				if (outImage.getScanDate() == null && image.getScanDate() != null)
					outImage.setScanDate(image.getScanDate());
				if (outImage.getModality() == null && image.getModality() != null)
					outImage.setModality(image.getModality());
				if (outImage.getPatientPosition() == null && image.getPatientPosition() != null)
					outImage.setPatientPosition(image.getPatientPosition());

				final ScanningSequence inScanningSequence = image.getScanningSequence();
				if (outImage.getScanningSequence() == null && inScanningSequence != null)
					outImage.setScanningSequence(inScanningSequence);
				final SequenceVariant inSequenceVariant = image.getSequenceVariant();
				if (outImage.getSequenceVariant() == null && inSequenceVariant != null)
					outImage.setSequenceVariant(inSequenceVariant);

				// TR, TI and flip angle overwrite any output value whenever the source has one.
				if (image.getScanTR() != null)
					outImage.setScanTR(image.getScanTR());
				if (image.getScanTI() != null)
					outImage.setScanTI(image.getScanTI());
				if (image.getFlipAngle() != null)
					outImage.setFlipAngle(image.getFlipAngle());

				// A single TE for the whole image takes priority. Otherwise per-index values are
				// copied, indexed by slice for single-frame images and by frame otherwise. The
				// saturation offset below follows the same rule.
				Float scanTE = image.getScanTE();
				if (scanTE != null)
					outImage.setScanTE(scanTE);
				else
				{
					// if an individual value is set for each slice or frame, copy them
					if (nFrames == 1)
					{
						for (int sliceNumber = 0; sliceNumber < nSlices; sliceNumber++)
						{
							if (image.getScanTE(sliceNumber) != null)
								outImage.setScanTE(image.getScanTE(sliceNumber), sliceNumber);
						}
					} else
					{
						for (int frameNumber = 0; frameNumber < nFrames; frameNumber++)
						{
							if (image.getScanTE(frameNumber) != null)
								outImage.setScanTE(image.getScanTE(frameNumber), frameNumber);
						}
					}
				}
				Float saturationFreqOffset = image.getSaturationFreqOffsetPPM();
				if (saturationFreqOffset != null)
					outImage.setSaturationFreqOffsetPPM(saturationFreqOffset);
				else
				{
					// if an individual value is set for each slice or frame, copy them
					if (nFrames == 1)
					{
						for (int sliceNumber = 0; sliceNumber < nSlices; sliceNumber++)
						{
							if (image.getSaturationFreqOffsetPPM(sliceNumber) != null)
								outImage.setSaturationFreqOffsetPPM(image.getSaturationFreqOffsetPPM(sliceNumber), sliceNumber);
						}
					} else
					{
						for (int frameNumber = 0; frameNumber < nFrames; frameNumber++)
						{
							if (image.getSaturationFreqOffsetPPM(frameNumber) != null)
								outImage.setSaturationFreqOffsetPPM(image.getSaturationFreqOffsetPPM(frameNumber), frameNumber);
						}
					}
				}
				// Diffusion and trigger-delay values are per slice when there is one frame, and
				// per frame otherwise; null entries are skipped.
				if (nFrames == 1)
				{
					for (int sliceNumber = 0; sliceNumber < nSlices; sliceNumber++)
					{
						Float bValue = image.getSliceDWbValue(sliceNumber);
						if (bValue != null)
							outImage.setSliceDWbValue(bValue, sliceNumber);
						Vector3f bVec = image.getSliceDWGradientVector(sliceNumber);
						if (bVec != null)
							outImage.setSliceDWGradientVector(bVec, sliceNumber);
						float[] bMatrix = image.getSliceDWBMatrix(sliceNumber);
						if (bMatrix != null)
							outImage.setSliceDWBMatrix(bMatrix, sliceNumber);
						Float trigDel = image.getSliceTriggerDelayMS(sliceNumber);
						if (trigDel != null)
							outImage.setSliceTriggerDelayMS(trigDel, sliceNumber);
					}
				} else
				{
					for (int frameNumber = 0; frameNumber < nFrames; frameNumber++)
					{
						Float bValue = image.getFrameDWbValue(frameNumber);
						if (bValue != null)
							outImage.setFrameDWbValue(bValue, frameNumber);
						Vector3f bVec = image.getFrameDWGradientVector(frameNumber);
						if (bVec != null)
							outImage.setFrameDWGradientVector(bVec, frameNumber);
						float[] bMatrix = image.getFrameDWBMatrix(frameNumber);
						if (bMatrix != null)
							outImage.setFrameDWBMatrix(bMatrix, frameNumber);
						Float trigDel = image.getFrameTriggerDelayMS(frameNumber);
						if (trigDel != null)
							outImage.setFrameTriggerDelayMS(trigDel, frameNumber);
					}
				}

				// Slice thickness
				Float sliceThickness = image.getSliceThickness();
				// sometimes only pixel Z size is set - copy it into slice thickness if necessary
				if (sliceThickness == null)
				{
					try
					{
						sliceThickness = Float.valueOf(image.getPixelZSize());
					} catch (ParameterNotSetException e)
					{
					}
				}
				// sliceThickness may still be null here if neither thickness nor Z pixel size was
				// set.
				outImage.setSliceThickness(sliceThickness);

				// Frame of reference
				outImage.setFrameOfReferenceUID(image.getFrameOfReferenceUID());

				// Image orientation
				Vector3f[] imageOrientation = image.getImageOrientationPatient();
				// Image position
				Point3f imagePosition = image.getImagePositionPatient();

				// do we need to fake the orientation and position of the image?
				if (outImage instanceof NIFTIImage &&                   // a NIFTI image
					NIFTIHeader.getPreferredFSLCompatibleNIFTI()) // the user prefers FSL compatible NIFTIs
				{
					// For FSL-compatible NIfTI output, a missing orientation defaults to axial.
					if (imageOrientation == null) // these are patient axes - if there isn't any info, make some up
						imageOrientation = MostLikePlane.AXIAL.getImageOrientationPatient();
					if (imagePosition == null) // if there's no position info, centre the volume on the origin
					{
						float xSize = 1.0f;
						float ySize = 1.0f;
						float zSize = 1.0f;
						try
						{
							xSize = image.getPixelXSize();
						} catch (ParameterNotSetException ex)
						{
						}
						try
						{
							ySize = image.getPixelYSize();
						} catch (ParameterNotSetException ex)
						{
						}
						try
						{
							zSize = image.getPixelZSize();
						} catch (ParameterNotSetException ex)
						{
						}
						// set to -1/2 * the image size * pixel size in each direction
						imagePosition = new Point3f(-xSize * (nCols - 1) / 2.0f, -ySize * (nRows - 1) / 2.0f, -zSize * (nSlices - 1) / 2.0f);
					}
				}

				int nSlicesPerVolume = nSlices;
				// Assumes total slices is a multiple of nSlices. For example, 120 total slices
				// with 30 per volume gives 4 volumes.
				int nVolumes = image.getTotalNSlices() / nSlicesPerVolume;
				// the slice order may have to be reversed if the orientation is flipped to agree with the most like plane
				boolean reverseSliceOrder = false;
				if (imageOrientation != null)
				{
					// copy the image orientation/position vectors in case they need to be changed.
					Point3f volumePos = null;
					if (imagePosition != null)
						volumePos = new Point3f(imagePosition);
					// Copies are made so that flipping the slice axis below does not alter the
					// source image's vectors.
					Vector3f[] sliceOrientation = new Vector3f[imageOrientation.length];
					for (int ix = 0; ix < imageOrientation.length; ix++)
					{
						sliceOrientation[ix] = new Vector3f(imageOrientation[ix]);
					}

					// we may need to reverse the slice order if positions are different
					boolean positionsAllSame = false;
					// Identical positions are only tested for a single volume with several slices.
					// In that case no slice-order check is made and this block sets no orientation
					// or position on the output.
					if (nVolumes == 1 && nSlicesPerVolume > 1)
					{
						positionsAllSame = true;
						Point3f indent = image.getImagePositionPatient(0);
						for (int slice = 1; slice < nSlicesPerVolume; slice++)
						{
							if (!indent.equals(image.getImagePositionPatient(slice)))
							{
								positionsAllSame = false;
								break;
							}
						}
					}
					if (!positionsAllSame) // if they're not all the same, then we need to check the slice table order
					{
						// obtain the most likely plane from the orientation
						MostLikePlane mostLikePlane = MostLikePlane.getInstance(sliceOrientation);
						// get its preferred slice axis
						Vector3f fromPlaneZAxis = mostLikePlane.getImageOrientationPatient()[2];
						// compare that with our z-axis
						if (sliceOrientation.length > 2 && sliceOrientation[2].dot(fromPlaneZAxis) < 0.0f)
						{
							// the given direction cosines may be in the opposite direction to the most like plane definition
							sliceOrientation[2].scale(-1.0f);
							// scaling will make it agree with the most like plane definition.
							// However this means that the volume position will be wrong: it will be on the opposite
							// corner of the image, so we need to get the first slice position from the last slice
							volumePos = image.getImagePositionPatient(nSlices - 1);
							reverseSliceOrder = true;
						}
						// Set slice orientations/positions
						outImage.setImageOrientationPositionPatient(sliceOrientation, volumePos, false);
						// The output format may store the slice axis differently from what was
						// set. If it ends up opposite to the input axis, slices must be written in
						// reverse.
						Vector3f[] outputOrientations = outImage.getImageOrientationPatient();
						if (outputOrientations != null &&
							outputOrientations.length > 2 &&
							new Vector3f(outputOrientations[2]).dot(new Vector3f(imageOrientation[2])) < 0.0f)
						{
							// the output slice axis points the opposite way to the input slice axis
							reverseSliceOrder = true;
						}
					}
				}
				// there is no global orientation: copy each slice's orientation and position
				if (imageOrientation == null)
				{
					// Without a global orientation, each slice's own orientation and position are
					// copied in input order, skipping nulls.
					for (int slice = 0; slice < nSlices; slice++)
					{
						Vector3f[] sliceOrient = image.getImageOrientationPatient(slice);
						if (sliceOrient != null) outImage.setImageOrientationPatient(sliceOrient, slice);
						Point3f indent = image.getImagePositionPatient(slice);
						if (indent != null) outImage.setImagePositionPatient(indent, slice);
					}
				}

				// rescale units (if they exist) are a property of the whole volume
				if (image.getRescaleUnits() != null)
					outImage.setRescaleUnits(image.getRescaleUnits());

				// set the colour mapping
				try
				{
					if (image.getNativeColourMapping() != null)
						outImage.setNativeColourMapping(image.getNativeColourMapping());
				} catch (InvalidColourMappingException e)
				{
					// couldn't set the colour mapping: it is not copied.
				}

				// now copy over the other info from the input image
				if (image instanceof InfoStorer && outImage instanceof InfoStorer)
				{
					InfoStorer inImageInfoStorer = (InfoStorer) image;
					InfoStorer outImageInfoStorer = (InfoStorer) outImage;
					InfoList infoList = inImageInfoStorer.getInfoList();
					if (infoList != null)
					{
						// Image-level info items are copied by name.
						for (InfoItem thisItem : infoList)
						{
							outImageInfoStorer.putInfo(thisItem.getName(), thisItem.getValue());
						}
					}

					// only copy slice info if slices have been stored
					if (nSlices > 1)
					{
						for (int volIdx = 0; volIdx < nVolumes; volIdx++)
						{
							for (int sliceIdx = volIdx * nSlicesPerVolume,
								 sliceOutIdx = volIdx * nSlicesPerVolume + (reverseSliceOrder ? nSlicesPerVolume - 1 : 0),
								 sliceOutIncr = reverseSliceOrder ? -1 : 1,
								 nSlicesToWrite = nSlicesPerVolume;
								 nSlicesToWrite > 0;
								 sliceIdx++, nSlicesToWrite--, sliceOutIdx += sliceOutIncr)
							{
								try
								{
									InfoList thisSliceInfoList = inImageInfoStorer.getSliceInfoList(sliceIdx);
									if (thisSliceInfoList != null)
										outImageInfoStorer.putSliceInfo(thisSliceInfoList, sliceOutIdx);
								} catch (IndexOutOfBoundsException e)
								{
									// no slice info for that slice index
								}
							}
						}
					}
					// Frame info keeps its frame index; reverseSliceOrder does not apply to it.
					if (nFrames > 1)
					{
						for (int frame = 0; frame < nFrames; frame++)
						{
							InfoList frameInfo = inImageInfoStorer.getFrameInfoList(frame);
							if (frameInfo != null)
								outImageInfoStorer.putFrameInfo(frameInfo, frame);
						}
					}
				}

				// copy the image data into the output image
				// how we do this depends on the pixel data type
				// we want to get the min and max pixel intensities in the output image if we can
				int minToStore = Integer.MAX_VALUE;
				int maxToStore = Integer.MIN_VALUE;
				try
				{
					PixelDataType inputPixelDataType = image.getPresentationPixelDataType();
					inputPixelDataType.getPixels(null, nCols * nRows);
					Object newPixelArray;
					boolean isFirst = true; // for coercing complex images
					// Each slice is multiplied by scale before coercion. The output's rescale
					// slope is then set to 1/scale: for example, scale 0.255 gives about 3.92, so
					// stored value times slope approximates the original intensity.
					for (int volIdx = 0; volIdx < nVolumes; volIdx++)
					{
						for (int sliceIdx = volIdx * nSlicesPerVolume,
							 sliceOutIdx = volIdx * nSlicesPerVolume + (reverseSliceOrder ? nSlicesPerVolume - 1 : 0),
							 sliceOutIncr = reverseSliceOrder ? -1 : 1,
							 nSlicesToCopy = nSlicesPerVolume;
							 nSlicesToCopy > 0;
							 sliceIdx++, nSlicesToCopy--, sliceOutIdx += sliceOutIncr)
						{
							// get the input slice pixels
							newPixelArray = image.getSlice(sliceIdx);

							// if rescaling, then scale the image
							if (scale != 1.0)
								inputPixelDataType.scale(newPixelArray, scale);

							// coerce the pixels into the required tmp pixel data type
							Object tmpPix =
								inputPixelDataType.coerce(newPixelArray,
									outPixelDataType,
									complexMode,
									isFirst);

							// put the pixels into the 3D volume
							outImage.putSlice(tmpPix, sliceOutIdx);

							// update the max and min storable intensities wrt this slice
							if (scale == 1.0)
							{
								// the image has not been scaled: track the min and max intensities
								double[] minMax = outPixelDataType.getMinMax(tmpPix);
								if (minMax[0] < minToStore)
									minToStore = (int) Math.floor(minMax[0]);
								if (minMax[1] > maxToStore)
									maxToStore = (int) Math.ceil(minMax[1]);
							}
						} // loop over slices in the volume

						// set the intensity rescale parameters if the output format supports it
						if (scale != 0.0 &&
							outImage.supportsIntensityRescaling())
							outImage.setIntensityRescale((float) (1.0 / scale), 0.0f);
					} // loop over volumes
				} catch (IllegalArgumentException e)
				{
					// Coercion or storage failures surface as IOException.
					ImageUtils.closeImages(outImage);
					throw new IOException("image could not be saved: " + e.getMessage());
				}

				// The sentinel values mean nothing was tracked (scaled data, or no slices), so the
				// min and max are left unset. A rejected setMinMax does not stop the write.
				if (minToStore != Integer.MAX_VALUE && maxToStore != Integer.MIN_VALUE)
					try
					{
						outImage.setMinMax(minToStore, maxToStore);
					} catch (InvalidImageException e)
					{
						// non-fatal error: don't set the min and max - proceed.
					}

				// write out the image
				String writtenFileName = null;
				outImage.setSuggestedFileName(outputFileName);
				// DICOM output is written here with prettyPrinted. For other formats, the returned
				// name is the one the output image reports, which may differ from outputFileName.
				if (imageClass == DCMImage.class)
				{
					DCMImage dicomImage = (DCMImage) outImage;
					writtenFileName = dicomImage.write(outputFileName, prettyPrinted);
				} else
				{
					writtenFileName = outImage.getSuggestedFileName();
				}
				// The output image is closed before its name is returned.
				outImage.close();
				return writtenFileName;
			} // imageClass.equals(image.getClass())
		} // try ...
		catch (Throwable thrown)
		{
			// rethrow checked exceptions without declaring them
			throw sneakyThrow(thrown);
		}
	}

	/**
	 * T is inferred as RuntimeException at the call site, so a checked exception can be rethrown
	 * from a method that does not declare it. Writing "throw sneakyThrow(...)" tells the compiler
	 * that the call never returns normally.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T
	{
		throw (T) thrown;
	}

	/**
	 * Gets the name of a file to which an image will be written.
	 *
	 * @param selectedName the name of the file to write to: may be null, in which case we use
	 *                     <code>{@link ImageFileChooser}</code> to ask the user for a filename.
	 * @param files        the suggested file name for the file chooser.
	 * @param imageClass   the output image class.
	 * @param parent       the parent component for the file chooser.
	 * @return the full path name of the file to write to.
	 * @throws CancelledException if the user cancelled the save operation.
	 * @throws IOException        if an existing image could not be overwritten.
	 */
	public static String userSelectImageFileName(final String selectedName,
												 final String files,
												 final Class<? extends WritableImage> imageClass,
												 final Component parent)
		throws CancelledException,
		IOException
	{
		String outputFileName = null;
		File selectedFile = null;
		// A null name opens the save chooser; rejecting the dialog or choosing no file cancels the
		// save.
		if (selectedName == null)
		{
			ImageFileChooser.SaveChooser savePanel = new ImageFileChooser.SaveChooser(imageClass,
				files);
			if ((savePanel.showDialog(parent)) != JFileChooser.APPROVE_OPTION)
				throw new CancelledException("cancelled");
			selectedFile = savePanel.getSelectedFile();
			if (selectedFile == null)
				throw new CancelledException("no output image name specified");
		} else
			selectedFile = new File(selectedName);

		// The overwrite check applies only to UNC output when the overwrite preference is off.
		// With no parent there is no dialog, so an existing file leads straight to the IOException
		// below.
		if (imageClass == UNCImage.class
			&& selectedFile.exists()
			&& !UNCImage.getPreferredOverwrite())
		{
			// image already exists, we need to confirm that the user wants to overwrite it
			if (parent != null)
				switch (JOptionPane.showConfirmDialog(parent,
					"Image exists. Overwrite?", // message
					"Save As warning", // title
					JOptionPane.YES_NO_OPTION))
				{
					// Yes deletes the existing image before anything is written; any other answer
					// cancels.
					case JOptionPane.YES_OPTION:
						// delete the existing image
						ImageUtils.deleteImage(selectedFile.getAbsolutePath(), imageClass);
						break;
					case JOptionPane.NO_OPTION:
					case JOptionPane.CANCEL_OPTION:
					default:
						throw new CancelledException("save cancelled");
				}
			// Reached after deletion, or with no parent; a file that still exists cannot be
			// replaced.
			if (selectedFile.exists())
				throw new IOException(selectedFile + " exists and cannot be overwritten");
		}

		try
		{
			// If canonicalisation fails, the absolute path is used instead.
			outputFileName = selectedFile.getCanonicalPath(); // make sure output file name is canonical
		} catch (IOException e)
		{
			outputFileName = selectedFile.getAbsolutePath();
		}
		return (outputFileName);
	}
}
