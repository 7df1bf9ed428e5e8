package com.velsavia.apps.register;

import com.velsavia.geom3d.AffineTransform3D;
import com.velsavia.image.BoundaryCondition;
import com.velsavia.image.ImageUtils;
import com.velsavia.image.ImageWriter;
import com.velsavia.image.InterpolationType;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.PixelDataType;
import com.velsavia.image.ReadableImage;
import com.velsavia.image.VolumeInterpolator;
import com.velsavia.image.WritableImage;
import com.velsavia.multisliceimage.ImageName;
import com.velsavia.multisliceimage.InfoStorer;
import com.velsavia.multisliceimage.UNC.UNCImage;
import com.velsavia.platform.ErrorConsole;
import com.velsavia.platform.ExitStatus;
import com.velsavia.util.Build;
import com.velsavia.util.CancelledException;
import com.velsavia.util.ImageLoaderWorker;
import com.velsavia.util.ImageOrganiserFrame;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.MonitorWorker;

import java.io.IOException;

import javax.swing.ProgressMonitor;

import org.jogamp.vecmath.SingularMatrixException;

/**
 * A background worker task to register an image using the header only.
 * <p>
 * Used by Jim to register one image to another, based on the image header only.
 * The process is to simply calculate the affine transformations required to
 * transform the image, and interpolate.
 */
public class HeaderRegisterWorker extends MonitorWorker
{
	private final ReadableImage fixedImage;			// the fixed (reference) image
	private final ReadableImage movingImages[];		// the images to move (register)
	private final InterpolationType interpolationType;	// the interpolation type to use
	private final ImageOrganiserFrame frame;		// parent frame (may be null)
	private final boolean loadResult;				// load the results of the registration into Jim?
	private final boolean verbose;

	/**
	 * The constructor method for a request to register using only information in the header.
	 * <p>
	 * The interpolation type and the output file names are checked.
	 * <p>
	 * The images to be registered and the reference image are not modified.
	 *
	 * @param fixedImage
	 * 				    the image to use as a fixed reference.
	 * @param images    the images to register onto the reference.
	 * @param interpolationType
	 *                  the interpolation type to use.
	 * @param verbose   if true, output lots of progress messages.
	 * @throws InvalidArgumentException
	 *                  if the interpolation type is not implemented, there are no images,
	 *                  or a registered image would overwrite an existing one.
	 */
	public HeaderRegisterWorker(final ReadableImage fixedImage,
								final ReadableImage images[],
								final InterpolationType interpolationType,
								final boolean verbose)
		throws InvalidArgumentException
	{
		this(fixedImage, images, interpolationType, (ImageRegistrationFrame)null, verbose);
	}


	/**
	 * The constructor method for a request to register using only information in the header.
	 * <p>
	 * The interpolation type and the output file names are checked.
	 * <p>
	 * The images to be registered and the reference image are not modified.
	 *
	 * @param fixedImage
	 * 				    the image to use as a fixed reference.
	 * @param images    the images to register onto the reference.
	 * @param interpolationType
	 *                  the interpolation type to use.
	 * @param frame     the parent frame.
	 * @throws InvalidArgumentException
	 *                  if the interpolation type is not implemented, there are no images,
	 *                  or a registered image would overwrite an existing one.
	 */
	public HeaderRegisterWorker(final ReadableImage fixedImage,
								final ReadableImage images[],
								final InterpolationType interpolationType,
								final ImageRegistrationFrame frame)
		throws InvalidArgumentException
	{
		this(fixedImage, images, interpolationType, frame, false);
	}


	/*
	 * Private constructor.
	 */
	private HeaderRegisterWorker(final ReadableImage fixedImage,
								 final ReadableImage images[],
								 final InterpolationType interpolationType,
								 final ImageOrganiserFrame frame,
								 final boolean verbose)
		throws InvalidArgumentException
	{
		super(frame, "Register");

		// make sure the InterpolationType is supported
		boolean ok = false;
		// Unsupported interpolation is rejected when the worker is built, before any work starts.
		InterpolationType[] implementedInterpolationTypes = VolumeInterpolator.getImplementedInterpolationTypes();
		for (int i = 0; i < implementedInterpolationTypes.length; i++)
			if (interpolationType == implementedInterpolationTypes[i])
				ok = true;
		if (!ok)
			throw new InvalidArgumentException("interpolation with " + interpolationType + " is not implemented");

		// loadResult is true if a frame has been specified, a displayer is active, and the user has selected
		// the Load Result from Registration button.
		this.loadResult = (frame != null) &&
						  (frame instanceof ImageRegistrationFrame) &&
						  (frame.getDisplayer() != null) &&
						  frame.loadResultButton.isSelected();

		// check the images are OK
		HeaderRegisterWorker.checkImages(fixedImage, images, frame, this.loadResult);

		this.movingImages = images;
		this.fixedImage = fixedImage;
		this.interpolationType = interpolationType;
		this.frame = frame;
		this.verbose = verbose;
	}


	/**
	 * Checks that the given images are suitable for registration.
	 * <p>
	 * Can be used by other workers.
	 *
	 * @param fixedImage
	 *      the reference image. <b>Currently ignored.</b>
	 * @param images
	 *      the images to be registered to the reference.
	 * @param frame
	 *      the parent frame. May be null.
	 * @param loadResult
	 * 		if true, the results will be loaded rather than saved.
	 * @throws InvalidArgumentException
	 *     if there are no images, or a registered image would overwrite an existing one.
	 */
	public static void checkImages(final ReadableImage fixedImage,
								   final ReadableImage[] images,
								   final ImageOrganiserFrame frame,
								   final boolean loadResult)
			throws InvalidArgumentException
	{
		// An empty array is refused, and the reason is shown on the frame as well when there is
		// one.
		if (images.length < 1) {
			if (frame != null)
				frame.showStatus("no images to register");
			throw new InvalidArgumentException("no images to register");
		}

		// check none of the images will be overwritten.
		for (final ReadableImage image : images)
		{
			// Every image is checked before registration starts, so a clash on the last image
			// stops the batch before anything is written.
			HeaderRegisterWorker.checkOverwrite(image, loadResult);
		}
	}


	/**
	 * Checks if the registered image exists, and throws an InvalidArgumentException if it does.
	 *
	 * @param image
	 *      the original image from which to derive the target filename.
	 * @param loadResult
	 *      if true, then will be loaded, so don't bother checking.
	 *
	 * @throws InvalidArgumentException
	 *      if the image exists, and the user prefers not to overwrite existing images.
	 */
	static void checkOverwrite(final ReadableImage image,
							   final boolean loadResult)
		throws InvalidArgumentException
	{
		// Results that are loaded are never written to disk, so no name clash is possible.
		boolean ok = loadResult;
		if (!ok)
		{
			if (!(image instanceof UNCImage))
			{
				ok = true; // no chance of it existing if it isn't a UNCImage
			}
			else
			{
				final boolean overwrite = UNCImage.getPreferredOverwrite();
				if (overwrite)
				{
					ok = true; // user prefers to overwrite existing images
				}
				else
				{
					final String imageName = image.getSuggestedFileName();
					// The output name is the source name with the prefix "r". doInBackground uses
					// the same rule when writing, so the two must stay in step.
					final String newFileName = ImageName.addPrefix(imageName, "r"); // will have this name
					ok = !ImageUtils.imageExists(newFileName, UNCImage.class); // check if it exists
					if (!ok)
						throw new InvalidArgumentException("image " + newFileName + " already exists");
				}
			}
		}
	}


	public ExitStatus doInBackground()
	{
		// A low priority keeps the interface responsive while large volumes are resampled.
		Thread.currentThread().setPriority(Thread.MIN_PRIORITY + 3); // set a low priority for this thread

		try {
			final int nCols = this.fixedImage.getNCols();
			final int nRows = this.fixedImage.getNRows();
			final int nSlices = this.fixedImage.getNSlices();
			final int totalNSlices = this.fixedImage.getTotalNSlices();
			if (this.frame != null)
				this.monitor = new ProgressMonitor(this.frame,
												   "Registering ...",
												   "Registering",
												   1,
												   movingImages.length);
			// The fixed image may hold several volumes. For example, 40 slices in 10-slice volumes
			// gives 4 volumes. Only the first volume's geometry is sampled below.
			final int nVolumes = totalNSlices/nSlices;
			// This is the voxel count of one volume, not of the whole image.
			final int totalVoxels = nCols*nRows*nSlices;

			// determine the 3D voxel locations in mm of all voxel in the fixed image
			float[] fixedPointsMm = new float[nCols*nRows*3];
			// This buffer holds one slice of voxel centres in pixel units and is reused for every
			// slice.
			float[] fixedPoints = new float[nCols*nRows*3];
			// This array holds the mm position of every voxel of one fixed volume, slice by slice,
			// with three floats per voxel.
			float[] voxelLocations3D = new float[totalVoxels*3];
			int voxelIdx = 0;
			int sliceNo = 0;
			try
			{
				sliceNo = 0;
				for (int slice=0; slice < nSlices; slice++) {
					// Each slice's position comes from its own transform rather than from one
					// volume transform.
					AffineTransform3D iat = this.fixedImage.getAffineTransform(Integer.valueOf(sliceNo++)); // get position matrix
					// calculate the centre of the voxels in this slice

					int voxNo = 0;
					for (int j=0; j<nRows; j++) {
						for (int i=0; i<nCols; i++) {
							// Voxel centres sit half a pixel in. Column 0, row 0 becomes (0.5,
							// 0.5, 0.5) before transformation.
							fixedPoints[voxNo*3]   = i+0.5f;
							fixedPoints[voxNo*3+1] = j+0.5f;
							fixedPoints[voxNo*3+2] = 0.5f;
							voxNo++;
						}
					}
					iat.transform(fixedPoints, fixedPointsMm); // transform them to mm
					// and add to voxelLocations
					voxNo = 0;
					// The offset is in voxels. For example, 256x256 slices put slice 2 at voxel
					// 131072, which is array index 393216.
					int voxOffset = slice*nCols*nRows;
					for (int j=0; j<nRows; j++) {
						for (int i=0; i<nCols; i++) {
							voxelLocations3D[(voxOffset+voxNo)*3]   = fixedPointsMm[voxNo*3];
							voxelLocations3D[(voxOffset+voxNo)*3+1] = fixedPointsMm[voxNo*3+1];
							voxelLocations3D[(voxOffset+voxNo)*3+2] = fixedPointsMm[voxNo*3+2];
							voxNo++;
						}
					}
				} // all slices
			}
			catch (InvalidImageException e) {
				this.errorMessage = "could not determine position of fixed image: " + e.getMessage();
				return ExitStatus.INVALID_IMAGE_ERROR;
			}

			// now loop through movingImages
			PixelDataType type;
			float[] samplePoints;
			int imageNo = 0;
			for (final ReadableImage movingImage : this.movingImages)
			{
				// The presentation type is used both to build the interpolator and to convert the
				// resampled values back.
				type = movingImage.getPresentationPixelDataType();
				final String newName = ImageName.addPrefix(movingImage.getSuggestedFileName(), "r");
				// The output takes the fixed image's geometry and total slice count, but the
				// moving image's class and pixel type.
				final WritableImage registeredImage = ImageUtils.getWritableImage(this.fixedImage,
																			      ImageUtils.getWritableImageClass(movingImage.getClass()),
																			      this.fixedImage.getTotalNSlices(),
																			      movingImage.getPresentationPixelDataType());
				// Rescaling is copied only for integer storage. Floating-point output holds the
				// values directly.
				if (registeredImage.supportsIntensityRescaling() && !registeredImage.getStoredPixelDataType().isFloatingPointType())
				{
					// set the intensity rescaling to the same as the source image to match the intensities as best as possible.
					registeredImage.setIntensityRescale(movingImage.getIntensityRescale());
				}
				this.addAuditInfo(this.fixedImage,
								  movingImage,
								  registeredImage);
				try {
					final int nColsMoving = movingImage.getNCols();
					final int nRowsMoving = movingImage.getNRows();
					final int nSlicesMoving = movingImage.getNSlices();
					int movingDim = movingImage.getNDim();
					// Moving images above 3D end the whole run, and any remaining images are left
					// unprocessed.
					if (movingDim > 3) {
						this.errorMessage = "cannot register " + movingDim + "-dimensional images";
						return ExitStatus.INVALID_IMAGE_ERROR;
					}

					AffineTransform3D movingAffineTransform = null;
					try {
						movingAffineTransform = movingImage.getAffineTransform();
					}
					catch (InvalidImageException e)
					{
						this.errorMessage = "could not determine position of moving image: " + e.getMessage();
						return ExitStatus.INVALID_IMAGE_ERROR;
					}

					AffineTransform3D inverseMovingAffineTransform = new AffineTransform3D();
					// A singular moving transform throws here and is reported as a numerical error
					// below.
					inverseMovingAffineTransform.invert(movingAffineTransform);

					// transform back into CoM-centred co-ordinates in units of pixels
					samplePoints = new float[totalVoxels*3];
					// This maps the fixed image's mm positions into the moving image's
					// coordinates.
					inverseMovingAffineTransform.transform(voxelLocations3D, samplePoints);

					// Sample points are shifted by half the moving image's size, so they become
					// centred on that volume. For example, 256 columns subtract 128. The pixel
					// sizes of 1 given to the interpolator keep these positions in pixel units.
					float voxMovingTempX = nColsMoving/2.0F;
					float voxMovingTempY = nRowsMoving/2.0F;
					float voxMovingTempZ = nSlicesMoving/2.0F;

					voxelIdx = 0;

					// centre the sample points on the moving image
					for (int i = 0; i < nSlices; i++)
					{
						for (int j = 0; j < nRows; j++)
						{
							for (int k = 0; k < nCols; k++)
							{
								samplePoints[voxelIdx * 3] -= voxMovingTempX;
								samplePoints[voxelIdx * 3 + 1] -= voxMovingTempY;
								samplePoints[voxelIdx * 3 + 2] -= voxMovingTempZ;
								voxelIdx++;
							}
						}
					}

					Object pix = movingImage.getPix(false);

					if (this.verbose)
						System.out.print(this.getProgName() + ": interpolating with " + this.interpolationType +
								  " interpolation to final volume ... ");
					if (this.frame != null)
						this.frame.showStatus("interpolating final image ...");

					// A FIXED boundary with value 0 is used for sample points that fall outside
					// the moving image.
					float[] interpolatedVoxels = VolumeInterpolator.getInstance(pix,
																		   				type,
																		   				nColsMoving, nRowsMoving, nSlicesMoving,
																						1.0f, 1.0f, 1.0f,              // pixel size of 1 mm
																		   				BoundaryCondition.FIXED,
																		   				0.0f,
																						this.interpolationType).interpolate(samplePoints, (float [])null);

					if (this.verbose)
						System.out.println("done.");
					if (this.frame != null)
						this.frame.showStatus("creating pixel samples ...");

					// convert the interpolated values to the moving image's pixel type
					try {
						// An IllegalArgumentException from this conversion onward is reported as
						// an unsupported output type.
						Object coercedPix = PixelDataType.FLOAT.coerce(interpolatedVoxels, type, true);

						if (this.frame != null)
							this.frame.showStatus("writing image ...");

						// sort out any 4D dimensionality
						if (nVolumes > 1) {
							// The single resampled volume is copied into every output volume. For
							// example, 3 volumes of 1000 voxels are filled at offsets 0, 1000 and
							// 2000.
							Object newPix = type.getPixels(null, totalVoxels*nVolumes);
							for (int volume=0; volume<nVolumes; volume++)
								type.copyPixels(coercedPix, newPix, volume*totalVoxels);
							coercedPix = newPix;
						}

						registeredImage.putPix(coercedPix, false);
						// A monitor exists only when a frame was given, so cancellation is checked
						// only when run from the interface. imageNo is the progress value.
						if (this.monitor != null)
							this.checkCancelled(Integer.valueOf(imageNo)); // check for cancellation
					}
					catch (IllegalArgumentException e) {
						this.errorMessage = "writing registered image to " + type + " image is not implemented";
						return ExitStatus.INTERNAL_ERROR;
					}

					// The name must be set before the image is loaded or written.
					registeredImage.setSuggestedFileName(newName); // set filename of registeredImage

					// Loaded results stay open for display. Only written results are closed here.
					if (this.loadResult)
						frame.getDisplayer().loadImage(registeredImage, (ImageLoaderWorker)null);
					else {
						try
						{
							ImageWriter.write(registeredImage, newName, false, false);
							if (this.verbose)
								System.out.println("Register: registered image saved to " + newName);
							registeredImage.close();
						}
						catch (final InvalidImageException | IOException e)
						{
							this.errorMessage = "could not write registered image " + newName + ": " + e.getMessage();
							ImageUtils.closeImages(registeredImage, movingImage);
							return ExitStatus.IMAGE_WRITE_ERROR;
						}
					}
				}
				catch (InstantiationException e) {
					this.errorMessage = e.getMessage();
					return ExitStatus.INTERNAL_ERROR;
				}
				catch (SingularMatrixException e) {
					this.errorMessage = e.getMessage();
					return ExitStatus.NUMERICAL_ERROR;
				}
				try
				{
					// Each moving image is closed once processed, whether its result was loaded or
					// written.
					movingImage.close();
				}
				catch (final InvalidImageException | IOException e) {/* do nothing */}
				imageNo++;
			} // loop through all movingImages.
		} // try
		catch (CancelledException e)
		{
			// Marking the worker cancelled lets done() suppress the error message.
			this.cancel(false);
			return ExitStatus.CANCELLED_BY_USER;
		}
		catch (InvalidImageException e)
		{
			this.errorMessage = e.getMessage();
			return ExitStatus.INVALID_IMAGE_ERROR;
		}
		catch (OutOfMemoryError e)
		{
			this.errorMessage =
				"not enough memory - contact support for information about how to increase the amount of memory available to Jim";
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
			// The fixed image is closed on every exit path, including errors and cancellation.
			if (this.monitor != null)
				this.monitor.close();
			try
			{
				this.fixedImage.close();
			}
			catch (final InvalidImageException e) {/* do nothing */}
			catch (final IOException e) {/* do nothing */}
		}

		return ExitStatus.NORMAL;
	} // doInBackground()


	/**
	 * The worker removes itself from the frame's list before the status is updated. An error is
	 * shown only when the run was not cancelled.
	 */
	public void done()
	{
		if (this.frame != null)
		{
			this.frame.showStatus("registration done");
			this.frame.removeActionWorker(this);
		}
		super.done();
		// show status if required. Don't show error if the ExitStatus is CANCELLED_BY_USER.
		if (!this.isCancelled() && (this.errorMessage != null) && (this.frame != null))
		{
			this.frame.showStatus(this.errorMessage);
			this.frame.showError(this.errorMessage);
		}
	}


	/*
	 * Add audit information to the image.
	 */
	private void addAuditInfo(final ReadableImage fixedImage,
							  final ReadableImage movingImage,
							  final WritableImage resultImage)
		throws IOException
	{
		// Only InfoStorer results can take audit entries. Other image classes get none.
		if (resultImage instanceof InfoStorer)
		{
			resultImage.appendAuditInfo("Vendor",
										"Example_Vendor");
			resultImage.appendAuditInfo("Class that created this image",
										this.getClass().getName());
			resultImage.appendAuditInfo("Build version",
										Build.getVersion());
			resultImage.appendAuditInfo("Registered image",
				movingImage.getSuggestedFileName());
			resultImage.appendAuditInfo("Registered to",
				fixedImage.getSuggestedFileName());
		}
	}

} // HeaderRegisterWorker class
