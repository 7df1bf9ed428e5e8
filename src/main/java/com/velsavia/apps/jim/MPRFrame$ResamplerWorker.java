package com.velsavia.apps.jim;

import com.velsavia.dicom.DCMImage;
import com.velsavia.image.ColourVolumeInterpolator;
import com.velsavia.image.ImageFileChooser;
import com.velsavia.image.ImageUtils;
import com.velsavia.image.ImageWriter;
import com.velsavia.image.InterpolationType;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.MostLikePlane;
import com.velsavia.image.PixelDataType;
import com.velsavia.image.VolumeInterpolator;
import com.velsavia.image.WritableImage;
import com.velsavia.multisliceimage.Analyze.ANZImage;
import com.velsavia.multisliceimage.Analyze.ANZPixFormat;
import com.velsavia.multisliceimage.Analyze.Analyze75Image;
import com.velsavia.multisliceimage.Analyze.NIFTI2Image;
import com.velsavia.multisliceimage.Analyze.NIFTIImage;
import com.velsavia.multisliceimage.InfoStorer;
import com.velsavia.multisliceimage.MultiSliceImage;
import com.velsavia.multisliceimage.UNC.UNCImage;
import com.velsavia.multisliceimage.UNC.UNCPixFormat;
import com.velsavia.platform.ErrorConsole;
import com.velsavia.platform.ExitStatus;
import com.velsavia.util.Build;
import com.velsavia.util.CancelledException;
import com.velsavia.util.InfoList;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.MonitorWorker;

import java.io.File;
import java.io.IOException;

import javax.swing.JFileChooser;
import javax.swing.ProgressMonitor;

import org.jogamp.java3d.Transform3D;
import org.jogamp.vecmath.Matrix3d;
import org.jogamp.vecmath.Point3d;
import org.jogamp.vecmath.Point3f;
import org.jogamp.vecmath.Vector3d;
import org.jogamp.vecmath.Vector3f;

/**
 * The Resampler worker - resamples the current slab geometry.
 */
class MPRFrame$ResamplerWorker extends MonitorWorker
{
	final MPRFrame frame;
	/** The output 3D image being created. */
	private WritableImage resultImage;

	/** True if the resulting image is to be saved to disk, otherwise false if to be returned to Jim. */
	private final boolean saveToDisk;

	/** The error message to be shown, if any. */
	private String errorMessage;

	/** True if we should flip the image in Y (column) direction. */
	private boolean flipY;

	/** True if we should flip the image in X (row) direction. */
	private boolean flipX;

	/** True if we should reverse the order of the slices. */
	private boolean reverseSlices;

	/** Constructor. */
	MPRFrame$ResamplerWorker(MPRFrame frame) throws InvalidArgumentException, InvalidImageException
	{
		// The constructor runs on the calling thread, before execute(). It validates, may show a
		// file chooser, and creates the output image. Any throw here means no background work
		// happens.
		super(frame, "MPR");
		this.frame = frame;

		// The choice is read once, so changing the button during resampling has no effect on this
		// run.
		this.saveToDisk = frame.saveToDiskButton.isSelected();
		this.errorMessage = null; // none
		this.flipY = false;
		this.flipX = false;
		this.reverseSlices = false;

		if (frame.resamplingVolume != null)
		{
			final int nCols = frame.resamplingVolume.getNCols();
			final int nRows = frame.resamplingVolume.getNRows();
			final int nSlices = frame.resamplingVolume.getNSlices();

			// instantiate the image to be written to disk
			ViewableImage image = frame.mainDisplay.getViewableImage();
			if (image != null)
			{
				// check the size of the output image against the maximum allowed with an Analyze image, if necessary
				if (ANZImage.class.isAssignableFrom(image.getImageClass()))
				{
					if (nCols > 32767)
						throw new InvalidImageException("an Analyze image cannot have " + nCols + " columns (max=32767)");
					if (nRows > 32767)
						throw new InvalidImageException("an Analyze image cannot have " + nRows + " rows (max=32767)");
					if (nSlices > 32767)
						throw new InvalidImageException("an Analyze image cannot have " + nSlices + " slices (max=32767)");
				}

				PixelDataType imagePixelDataType = image.getPresentationPixelDataType();
				File saveFile = null;
				String saveFileName = null;

				// work out what type of image to make - we use the preferred type, unless the ViewableImage is writable
				Class<? extends WritableImage> outputImageClass = ImageUtils.getPreferredImageClass();
				if (WritableImage.class.isAssignableFrom(image.getImageClass()))
					outputImageClass = ImageUtils.getWritableImageClass(image.getImageClass());

				if (this.saveToDisk)
				{
					// get a File chooser for this image type
					ImageFileChooser.SaveChooser saveChooser =
						new ImageFileChooser.SaveChooser(outputImageClass, image.getSuggestedFileName());

					// show a File chooser for the target file
					if (saveChooser.showDialog(frame) != JFileChooser.APPROVE_OPTION)
						throw new InvalidArgumentException("resampling cancelled");

					saveFile = saveChooser.getSelectedFile();
					if (saveFile == null)
						throw new InvalidArgumentException("no output image specified");
					saveFileName = saveFile.toString();
				}

				try
				{
					if (outputImageClass == UNCImage.class)
					{
						// UNC dimensions run slowest first: slices, rows, columns.
						int[] dimensions = new int[3];
						dimensions[0] = nSlices;
						dimensions[1] = nRows;
						dimensions[2] = nCols;
						resultImage = new UNCImage(UNCPixFormat.getInstance(imagePixelDataType),
												   dimensions.length, dimensions);
					}
					else if (outputImageClass == Analyze75Image.class)
					{
						// The fourth dimension is 1, so the output is a single 3D volume.
						resultImage = new Analyze75Image((short)nCols,
														 (short)nRows,
														 (short)nSlices,
														 (short)1,
														 ANZPixFormat.getInstance(imagePixelDataType));
					}
					else if (outputImageClass == NIFTIImage.class)
					{
						resultImage = new NIFTIImage((short)nCols,
													 (short)nRows,
													 (short)nSlices,
													 (short)1,
													 ANZPixFormat.getInstance(imagePixelDataType));
					}
					else if (outputImageClass == NIFTI2Image.class)
					{
						// NIFTI-2 takes int and long dimensions, so it is not limited to 32767.
						resultImage = new NIFTI2Image(nCols,
													  nRows,
													  nSlices,
													  1L,
													  ANZPixFormat.getInstance(imagePixelDataType));
					}
					else if (outputImageClass == DCMImage.class)
					{
						resultImage = new DCMImage(image, nCols, nRows, nSlices, 1, image.getPresentationPixelDataType());
					}
					else
					{
						// InternalError is not among the exceptions doIt() catches.
						throw new InternalError("can't resample a " + image.getImageClass().getSimpleName() + " image: not implemented");
					}

					if (resultImage instanceof MultiSliceImage)
						((MultiSliceImage)resultImage).setTitle("Created by MPR");
					resultImage.appendAuditInfo("Vendor", "Example_Imaging_Company");
					resultImage.appendAuditInfo("Class that created this image", "Multi-Planar Reconstruction");
					resultImage.appendAuditInfo("Build version", Build.getVersion());
					resultImage.appendAuditInfo("Resampled from", frame.mainDisplay.getCurrentFileName());
					// Metadata is copied only when the output format can store an info list and
					// the source has one.
					if (resultImage instanceof InfoStorer)
					{
						// copy the meta data from the parent image
						final InfoStorer infoStorer = (InfoStorer)resultImage;
						InfoList infoList = image.getInfoList();
						if (infoList != null)
							infoStorer.setInfoList(infoList);
					}

					// DICOM-specific information
					resultImage.setSliceThickness((Float) null);
					resultImage.setPixelSpacing(new Float[] { frame.resamplingVolume.getPixelXSize(),
															  frame.resamplingVolume.getPixelYSize(),
															  frame.resamplingVolume.getPixelZSize() });

					// we keep the Frame Of Reference if the original image had one
					resultImage.setFrameOfReferenceUID(image.getFrameOfReferenceUID());

					// work out the Image Orientation (Patient)
					Vector3f[] imageOrientationPatient = image.getImageOrientationPatient();
					// An image without orientation is treated as axial.
					if (imageOrientationPatient == null)
						imageOrientationPatient = MostLikePlane.AXIAL.getImageOrientationPatient();

					// and the Image Centre (Patient)
					Vector3d imageCentrePatient = null;
					{
						final Point3f imagePatientFloat = ImageUtils.getImageCentrePatient(image);
						if (imagePatientFloat != null)
							imageCentrePatient = new Vector3d(imagePatientFloat);
					}
					if (imageCentrePatient == null)
						imageCentrePatient = new Vector3d(0.0D, 0.0D, 0.0D);

					// Each standard plane has a reference diagonal. For an axial image, a row
					// vector of (-1,0,0) has a dot product of -1 with (1,1,0), so it is negated to
					// (1,0,0). Only the first two vectors are adjusted.
					final Vector3f standardOrientation;
					final MostLikePlane mostLikePlane = image.getMostLikePlane();
					switch (mostLikePlane)
					{
						case CORONAL:
							standardOrientation = new Vector3f(1.0F, 0.0F, -1.0F);
							break;
						case SAGITTAL:
							standardOrientation = new Vector3f(0.0F, 1.0F, -1.0F);
							break;
						case AXIAL:
						default:
							standardOrientation = new Vector3f(1.0F, 1.0F, 0.0F);
					}

					// invert axes so that they are on the positive side of the diagonal
					for (int i = 0; i < 2; i++)
					{
						if (imageOrientationPatient[i].dot(standardOrientation) < 0.0F)
							imageOrientationPatient[i].scale(-1.0F);
					}

					// The rotation columns are the image orientation vectors and the translation
					// is the image centre. This maps resampling-volume coordinates, centred on the
					// image, into patient coordinates.
					Transform3D transform = new Transform3D();
					transform.setRotation(new Matrix3d(imageOrientationPatient[0].x, imageOrientationPatient[1].x, imageOrientationPatient[2].x,
													   imageOrientationPatient[0].y, imageOrientationPatient[1].y, imageOrientationPatient[2].y,
													   imageOrientationPatient[0].z, imageOrientationPatient[1].z, imageOrientationPatient[2].z));
					transform.setTranslation(imageCentrePatient);
					Point3d firstPixelCentrePatient = new Point3d(frame.resamplingVolume.getFirstPixelLocation());
					transform.transform(firstPixelCentrePatient);

					// now transform the resamplingVolume direction cosines into patient space
					final Vector3f[] normalisedDirCos = frame.resamplingVolume.getNormalisedDirCos();
					Vector3d[] dirCosPatient = new Vector3d[3];
					for (int i = 0; i < 3; i++)
					{
						dirCosPatient[i] = new Vector3d(normalisedDirCos[i]);
						// Transforming a Vector3d applies only the rotation, so the direction
						// cosines are not shifted by the image centre.
						transform.transform(dirCosPatient[i]);
					}
					resultImage.setImageOrientationPositionPatient(
						new Vector3f[] { new Vector3f(dirCosPatient[0]),
										 new Vector3f(dirCosPatient[1]),
										 new Vector3f(dirCosPatient[2]) },
						new Point3f(firstPixelCentrePatient),
						false);

					// did we need to flip the slices in X, Y, or Z direction, according to how the new resultImage decided to deal with the Image Orientation (Patient)?
					final Vector3f[] resultImageOrientationPatient = resultImage.getImageOrientationPatient();
					// The output image may store its orientation with different signs from those
					// requested. A negative dot product marks an axis whose pixels must be flipped
					// when written.
					if (resultImageOrientationPatient != null)
					{
						if (resultImageOrientationPatient[0].dot(new Vector3f(dirCosPatient[0])) < 0.0F)
							flipY = true;
						if (resultImageOrientationPatient[1].dot(new Vector3f(dirCosPatient[1])) < 0.0F)
							flipX = true;
						if (resultImageOrientationPatient[2].dot(new Vector3f(dirCosPatient[2])) < 0.0F)
							reverseSlices = true;
					}

					// The image is written first, then reopened from the path the writer reports,
					// so pixel writes go to the file actually created.
					if (saveFileName != null)
					{
						// we need to write the image to disk before it can be used
						String realPath =
							ImageWriter.write(this.resultImage,
											  saveFileName,
											  false,
											  false,
											  frame.mainDisplay);

						// now open the written image again
						this.resultImage.close(); // close it
						this.resultImage =
							ImageUtils.getWritableImage(realPath);  // return the new one
					}
					frame.showStatus("resampling started ...");
				}
				catch (IOException e)
				{
					// Write failures and cancellation are rethrown as InvalidArgumentException,
					// which doIt() reports.
					throw new InvalidArgumentException(e.getMessage(), e);
				}
				catch (CancelledException e)
				{
					throw new InvalidArgumentException("resampling cancelled");
				}

				// set up the progress dialog
				monitor = new ProgressMonitor(frame,
											  "Resampling ...",
											  "Resampling slice ",
											  0,
											  nSlices - 1);
			}
			else
			{
				throw new InvalidArgumentException("no image is loaded");
			}
		}
		else
			throw new InvalidArgumentException("MPR volume is not defined");

	} // constructor


	/** Updates the progress bar, and resamples the specified slab geometry. */
	@Override
	public ExitStatus doInBackground()
	{
		boolean ok = false; // not OK yet
		try
		{
			final int nCols = this.resultImage.getNCols();
			final int nRows = this.resultImage.getNRows();
			final int nSlices = this.resultImage.getNSlices();
			final PixelDataType pixDataType = this.resultImage.getPresentationPixelDataType();
			float[] floatSlice = null;
			byte[] byteSlice = null;
			Object sliceResult = null;

			// get the interpolator and interpolation type
			VolumeInterpolator vvi = frame.volumeInterpolator;
			ColourVolumeInterpolator cvi = frame.colourVolumeInterpolator;
			final InterpolationType interpolationType = frame.getSelectedInterpolationType();

			// Display interpolators always use the fixed type. A different user choice gets a new
			// interpolator derived from the existing one, leaving the display ones untouched.
			if (interpolationType != MPRFrame.interpolationType)
			{
				// using a different interpolation type to that used to display the image.  Make a new VolumeInterpolator now.
				if (frame.volumeInterpolator != null)
				{
					vvi = VolumeInterpolator.getInstance(frame.volumeInterpolator, interpolationType);
				}
				else if (frame.colourVolumeInterpolator != null)
				{
					cvi = new ColourVolumeInterpolator(frame.colourVolumeInterpolator, interpolationType);
				}
			}

			for (int sliceNo = 0; sliceNo < nSlices; sliceNo++)
			{
				// have we been asked to stop?
				this.checkCancelled("Resampling slice " + Integer.toString(sliceNo + 1), sliceNo);

				// get the sample locations of the current slice
				final float[] sliceLocations;
				// With reverseSlices, output slice 0 is taken from the last slice of the volume.
				if (this.reverseSlices)
					sliceLocations = frame.resamplingVolume.getSlice(nSlices - sliceNo - 1);
				else
					sliceLocations = frame.resamplingVolume.getSlice(sliceNo);

				// interpolate this slice, coercing as necessary
				if (vvi != null)
				{
					// floatSlice and byteSlice are passed back in as output buffers, so one array
					// can be reused for every slice.
					floatSlice = vvi.interpolate(sliceLocations, floatSlice);
					// Interpolated values are coerced into the output image's presentation type
					// before writing.
					if (pixDataType.isComplex())
					{
						sliceResult = PixelDataType.COMPLEX.coerce(floatSlice, pixDataType, true);
					}
					else
					{
						sliceResult = PixelDataType.FLOAT.coerce(floatSlice, pixDataType, true);
					}
				}
				else if (cvi != null)
				{
					byteSlice = cvi.interpolate(sliceLocations, byteSlice);
					sliceResult = byteSlice;
				}
				if (this.flipY)
					pixDataType.flipY(sliceResult, nCols);
				if (this.flipX)
					pixDataType.flipX(sliceResult, nCols, nRows);
				// A single-slice output is addressed as 2D, so it uses two-element start and end
				// indices.
				if (nSlices == 1) // image is a 2D image
					this.resultImage.putPix(sliceResult,
												  new int[] { 0, 0 },
												  new int[] { nRows - 1, nCols - 1 });
				else // image is a stack
					this.resultImage.putPix(sliceResult,
												  new int[] { sliceNo, 0, 0 },
												  new int[] { sliceNo, nRows - 1, nCols - 1 });
				frame.showStatus("resampled slice " + Integer.toString(sliceNo + 1));
			}

			ok = true;
			frame.showStatus("resampling complete");
		}
		catch (InvalidImageException e)
		{
			this.errorMessage = e.getMessage();
			frame.showStatus("ERROR: " + e.getMessage());
		}
		catch (IllegalArgumentException iae)
		{
			this.errorMessage = iae.getMessage();
			frame.showStatus("ERROR: " + iae.getMessage());
		}
		catch (CancelledException cancelled)
		{
			// When saving to disk, a cancel leaves a partly written file, so the user is warned.
			if (this.saveToDisk)
				this.errorMessage = "output image is incomplete";
			frame.showStatus("resampling cancelled");
		}
		catch (OutOfMemoryError oome)
		{
			this.errorMessage = "not enough memory - contact support for information about how to increase the amount of memory available to Jim";
			return ExitStatus.OUT_OF_MEMORY;
		}
		catch (Throwable t)
		{
			ErrorConsole.report(t); // report the problem - it's probably an error in the code
			this.errorMessage = t.toString();
			return ExitStatus.INTERNAL_ERROR;
		}
		finally
		{
			// remove this worker from the list of action workers
			frame.removeActionWorker(this);

			if (ok || this.saveToDisk)
			{
				if (this.saveToDisk)
				{
					// close the output image
					try
					{
						this.resultImage.close();
					}
					catch (IOException e)
					{
						this.errorMessage = e.getMessage();
						return ExitStatus.IMAGE_WRITE_ERROR;
					}
					catch (InvalidImageException e)
					{
						this.errorMessage = e.getMessage();
						return ExitStatus.IMAGE_WRITE_ERROR;
					}
				}
				else if (ok)	// create a new viewing frame
				{
					this.resultImage.setSuggestedFileName("MPROutputImage");
					// The new image is shown only if the current one could be unloaded. Otherwise
					// the result is not displayed.
					if (frame.imageDisplayer.unloadImage())
						frame.imageDisplayer.setImage(this.resultImage);

				} // saving to the disk or not
			} // tidying up after the read
			frame.setEnabled(true);
		}

		return ExitStatus.NORMAL;

	} // doInBackground()


	/**
	 * Shows the error message, if any, unless the worker was cancelled.
	 */
	@Override
	public void done()
	{
		super.done();

		// Errors are shown after the background work ends, but not for a cancelled worker.
		if (! this.isCancelled() && this.errorMessage != null)
			frame.showError(this.errorMessage);

	} // done()

} // ResamplerWorker
