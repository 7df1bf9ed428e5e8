package com.velsavia.apps.brainatrophy;

import com.velsavia.apps.algebra.AlgebraWorker;
import com.velsavia.apps.mask.MaskBitSet;
import com.velsavia.apps.register.CostFunction;
import com.velsavia.apps.register.RegisterException;
import com.velsavia.apps.register.RegisterWorker;
import com.velsavia.apps.register.TransformParams;
import com.velsavia.apps.uniformity.BiasFieldUtils;
import com.velsavia.geom3d.AffineTransform3D;
import com.velsavia.image.ImageUtils;
import com.velsavia.image.InterpolationType;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.PixelDataType;
import com.velsavia.image.ReadableImage;
import com.velsavia.image.WritableImage;
import com.velsavia.multisliceimage.ImageName;
import com.velsavia.platform.ExitStatus;
import com.velsavia.util.CancelledException;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.MonitorWorker;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.ExecutionException;

/**
 * A class which registers the FLAIR images to the T<sub><span style="font-size: smaller">1</span></sub>-weighted image.
 * <p>
 */
class FlairRegistration
{
	/** The FLAIR image array. */
	private final ReadableImage[] inputImages;

	/** The target images for each time point. */
	private final ReadableImage[] targetImages;

	/** The output file names. */
	private final String[] outputNames;

	/** The brain priors. */
	private final MaskBitSet priorMask;

	/** The MonitorWorker that the RegisterWorkers can use to show progress to the user. */
	private final MonitorWorker monitorWorker;

	/** The calling Frame, if this method is being called interactively. */
	private final BrainAtrophyFrame frame;

	/** Whether to be verbose. */
	private final boolean verbose;


	/** The output transformations. */
	private final AffineTransform3D[] transforms;

	/** The coarse tolerance for input FLAIR registration. */
	private static final float COARSE_TOLERANCE = 0.005f;

	/** The fine tolerance for subtraction registration. */
	private static final float FINE_TOLERANCE = 0.001f;

	/**
	 * Constructor.
	 *
	 * @param inputImages         the set of input images.
	 * @param targetImages        the set of target images (i.e. the T1-images).
	 * @param outputNames         the set of output file names
	 * @param priorMask           the prior mask for registration masking.
	 * @param monitorWorker       the MonitorWorker that the RegisterWorkers can use to show progress to the user.
	 * @param frame               the parent Frame (or null if this method is not being called from a Frame).
	 * @param verbose             Report processing details.
	 */
	FlairRegistration(final ReadableImage[] inputImages,
									final ReadableImage[] targetImages,
									final String[] outputNames,
									final MaskBitSet priorMask,
									final MonitorWorker monitorWorker,
									final BrainAtrophyFrame frame,
									final boolean verbose)
	{
		this.inputImages = inputImages;
		this.targetImages = targetImages;
		this.outputNames = outputNames;
		this.priorMask = priorMask;
		this.monitorWorker = monitorWorker;
		this.frame = frame;
		this.verbose = verbose;

		// transforms is sized from targetImages, but registerImages indexes by inputImages. Since
		// inputImages, targetImages and outputNames are used in parallel, each needs at least as
		// many entries as inputImages. Entries stay null until registerImages completes.
		this.transforms = new AffineTransform3D[targetImages.length];
	}

	/**
	 * Registers the FLAIR images to the T<sub><span style="font-size: smaller">1</span></sub>-weighted image.
	 * <p>
	 *
	 * @return the registered images.
	 * @throws RegisterException if the registration fails.
	 * @throws CancelledException if the registration is cancelled.
	 */
	WritableImage[] registerImages()
		throws RegisterException, CancelledException
	{
		final int nInputImages = this.inputImages.length;
		// Registration runs in two passes. The coarse pass uses no mask and nearest-neighbour
		// interpolation. The fine pass starts from the coarse transform and uses the prior mask,
		// linear interpolation and a tighter tolerance (0.001 vs 0.005).
		RegisterWorker[] workers = new RegisterWorker[nInputImages];
		WritableImage[] registeredImages = new WritableImage[nInputImages];
		AffineTransform3D[] coarseTransforms = new AffineTransform3D[nInputImages];

		// run the worker threads to register each source image to its target
		for (int i = 0; i < nInputImages; i++)
		{
			try
			{
				workers[i] = new RegisterWorker(this.inputImages[i],
					this.targetImages[i],
					new TransformParams("TR"),
					false, true, null, // only needed for fine-registration
					CostFunction.CORRELATION_RATIO,
					Float.valueOf(COARSE_TOLERANCE), InterpolationType.NEAREST_NEIGHBOUR,
					false, false, false,
					null, 1.0f, false, null, this.monitorWorker, false);
				// All workers are started before any is waited on, so the images register
				// concurrently.
				workers[i].execute();
			}
			catch (InvalidArgumentException e)
			{
				// The arguments here are fixed by this class, so a rejection is treated as an
				// internal error rather than a user error.
				throw new InternalError(e.getMessage(), e);
			}
		}

		// now wait for the workers to finish
		for (int i = 0; i < nInputImages; i++)
		{
			// Cancellation is polled and status shown only when running from a frame; otherwise
			// the loop just blocks on get.
			if (this.frame != null)
			{
				this.monitorWorker.checkCancelled("Waiting for FLAIR image " + (i + 1) + " coarse registration");
				this.frame.showStatus("coarse registering FLAIR image" + (nInputImages > 1 ? " at time point " + (i + 1) : ""));
			}
			if (this.verbose)
				System.out.print("BrainAtrophy: waiting for FLAIR image" +
					(nInputImages > 1 ? " at time point " + (i + 1) : "") + " coarse registeration to T1 ...");

			try
			{
				// Workers are awaited in index order, and the first non-normal exit ends the loop.
				// A user cancel becomes CancelledException; any other failure becomes a
				// RegisterException naming the 1-based image.
				ExitStatus exitStatus = workers[i].get(); // block
				if (exitStatus != ExitStatus.NORMAL)
					if (exitStatus == ExitStatus.CANCELLED_BY_USER)
						throw new CancelledException();
					else
						throw new RegisterException("for input image " + (i + 1) + ": " + workers[i].errorMessage);
			}
			catch (InterruptedException e)
			{
				// An interrupted wait is reported as cancellation.
				throw new CancelledException();
			}
			catch (ExecutionException e)
			{
				throw new InternalError(e.getMessage(), e);
			}

			if (this.verbose)
				System.out.println(" done.");

			// The coarse transform is kept only to seed the fine registration of the same image.
			coarseTransforms[i] = workers[i].getTransform();
		}

		// now the fine registrations
		for (int i = 0; i < nInputImages; i++)
		{
			try
			{
				// The fine pass starts from the coarse result, with the same TR transform type.
				TransformParams initialTransformParams = new TransformParams("TR",
					coarseTransforms[i]);
				workers[i] = new RegisterWorker(this.inputImages[i],
					this.targetImages[i],
					initialTransformParams,
					false, false, this.priorMask,
					CostFunction.CORRELATION_RATIO, Float.valueOf(FINE_TOLERANCE),
					InterpolationType.LINEAR,
					true, false, false,
					null, 1.0f, false, null, this.monitorWorker, false);
				workers[i].execute();
			}
			catch (InvalidArgumentException e)
			{
				throw new InternalError(e.getMessage(), e);
			}
		}

		// now wait for the workers to finish
		for (int i = 0; i < nInputImages; i++)
		{
			if (this.frame != null)
			{
				this.monitorWorker.checkCancelled("Waiting for FLAIR image " + (i + 1) + " fine registration");
				this.frame.showStatus("registering FLAIR image" + (nInputImages > 1 ? " at time point " + (i + 1) : ""));
			}
			if (this.verbose)
				System.out.print("BrainAtrophy: waiting for FLAIR image" +
					(nInputImages > 1 ? " at time point " + (i + 1) : "") + " fine registeration to T1 ...");

			try
			{
				ExitStatus exitStatus = workers[i].get(); // block
				if (exitStatus != ExitStatus.NORMAL)
					if (exitStatus == ExitStatus.CANCELLED_BY_USER)
						throw new CancelledException();
					else
						throw new RegisterException("for input image " + (i + 1) + ": " + workers[i].errorMessage);
			}
			catch (InterruptedException e)
			{
				throw new CancelledException();
			}
			catch (ExecutionException e)
			{
				throw new InternalError(e.getMessage(), e);
			}

			if (this.verbose)
				System.out.println(" done.");

			// Each registered image carries its output name as the suggested file name, and the
			// fine transform becomes the reported transform for that index.
			registeredImages[i] = workers[i].getRegisteredImage();
			registeredImages[i].setSuggestedFileName(this.outputNames[i]);
			this.transforms[i] = workers[i].getTransform();
		}

		return registeredImages;
	}

	/**
	 * Gets the transformations to realign the input images to the target.
	 *
	 * @return the transformations.
	 */
	AffineTransform3D[] getTransforms()
	{
		// Returns the internal array itself; its entries are null until registerImages has
		// finished.
		return this.transforms;
	}

	/**
	 * If there is more than one time point, masks and bias corrects all the
	 * FLAIR images, then computes the difference of each T<sup>n+1</sup> image from the T<sup>n</sup> image for $n=&lt;1,2,...&gt;$
	 * <p>
	 *
	 * @param correctedFlair     the registered FLAIR images.
	 * @param tissueClassMap     the CSF probability image used in the difference formula.
	 * @param priorMask          a mask of where brain priors are defined, or null for no masking.
	 * @param outputName         the base name for output images.
	 * @param monitorWorker      the MonitorWorker used to check for cancellation.
	 * @param calledByFrame      the parent Frame (or null if this method is not being called from a Frame).
	 * @param verbose            whether to be verbose.
	 * @throws RegisterException if calculating a difference image fails.
	 * @throws InvalidImageException  if the number of pixels in a FLAIR image does not match the priors.
	 * @throws CancelledException     if the user cancels.
	 * @throws IOException            if there is an error writing the difference images.
	 */
	static
		void computeDifferenceImages(final ReadableImage[] correctedFlair,
																 final ReadableImage tissueClassMap,
																 final MaskBitSet priorMask,
																 final String outputName,
																 final MonitorWorker monitorWorker,
																 final BrainAtrophyFrame calledByFrame,
																 final boolean verbose)
		throws RegisterException, InvalidImageException, CancelledException, IOException
	{
		// With fewer than two time points nothing is computed or written.
		final int nTimePoints = correctedFlair.length;
		final WritableImage[] flairInputImage = new WritableImage[nTimePoints];

		if (nTimePoints > 1)
		{
			// if more than one time point, calculate difference images

			for (int t = 0; t < nTimePoints; t++)
				flairInputImage[t] = ImageUtils.getWritableImage(correctedFlair[t]);

			// Pixels outside the prior mask are zeroed before bias correction, so they feed into
			// neither the correction nor the differences. The pixel count must equal the mask size
			// exactly, so priors of a different size are rejected.
			if (priorMask != null)
				for (WritableImage flairImage : flairInputImage)
				{
					PixelDataType pdt = flairImage.getPresentationPixelDataType();
					// Pixels are handled as floats and coerced back to the image's presentation
					// type when stored.
					float[] pixels = pdt.getPixelsAsFloat(flairImage.getPix(true));
					if (pixels.length != priorMask.size())
						throw new InvalidImageException("mismatched number of pixels in registered FLAIR image " +
							"and priors; delete priors and re-run");
					for (int i = 0; i < pixels.length; i++)
						if (!priorMask.get(i))
							pixels[i] = 0.0f;
					flairImage.putPix(PixelDataType.FLOAT.coerce(pixels, pdt, true), true);
				}

			if (calledByFrame != null)
			{
				monitorWorker.checkCancelled("Bias correcting FLAIR images");
				calledByFrame.showStatus("bias-correcting FLAIR images");
			}
			// All time points are corrected in one call, and then consecutive pairs are
			// differenced.
			WritableImage[] biasCorrectedImage = BiasFieldUtils.correctAll(flairInputImage,
				false, monitorWorker);

			for (int i = 0; i < nTimePoints - 1; i++)
			{
				// Names pair consecutive time points: with 3 time points the suffixes are "D1_2"
				// and "D2_3", so n time points give n - 1 images.
				String differenceName =
					ImageName.addSuffix(outputName, "D" + Integer.toString(i + 1) + "_" + Integer.toString(i + 2));
				try
				{
					// This is the absolute change down-weighted by CSF probability; e.g. I1 = 100,
					// I2 = 130 and pCSF = 0.8 give 30 * 0.2 = 6.
					AlgebraWorker flairDiffWorker = new AlgebraWorker("abs(I2-I1)*(1.0-pCSF)", // the algebraic formula
						null, null, null,
						new ReadableImage[] // the input images
							{
								ImageUtils.getWritableImage(biasCorrectedImage[i]),    // I1
								ImageUtils.getWritableImage(biasCorrectedImage[i + 1]),  // I2
								ImageUtils.getWritableImage(tissueClassMap) // pCSF
							},
						new String[] // mapping from input images to their names in the formula
							{"I1", "I2", "pCSF"},
						false,
						null, null,
						(File) null,
						(String) null,
						false,
						false
					);
					if (calledByFrame != null)
					{
						monitorWorker.checkCancelled("Creating difference image");
						calledByFrame.showStatus("creating difference image ...");
					}
					if (verbose)
						System.out.print("BrainAtrophy: creating difference image ...");
					flairDiffWorker.execute();
					try
					{
						ExitStatus exitStatus = flairDiffWorker.get(); // block
						if (exitStatus != ExitStatus.NORMAL)
							if (exitStatus == ExitStatus.CANCELLED_BY_USER)
								throw new CancelledException();
							else
								throw new RegisterException("when calculating difference image: " +
									flairDiffWorker.errorMessage);
						else
						{
							WritableImage diffImage = flairDiffWorker.getOutputImage();
							// Each difference image is written and closed inside the loop rather
							// than returned.
							String writtenName;
							try
							{
								diffImage.write(differenceName);
								writtenName = diffImage.getSuggestedFileName(); // remember since diffImage will be closed
							}
							finally
							{
								diffImage.close();
							}
							if (verbose)
							{
								System.out.println(" done.");
								System.out.println("BrainAtrophy: difference image written to " + writtenName);
							}
						}
					}
					catch (InterruptedException e)
					{
						throw new CancelledException();
					}
					catch (ExecutionException e)
					{
						throw new InternalError(e.getMessage(), e);
					}
				}
				catch (InvalidArgumentException e)
				{
					// Worker construction failures are reported as a RegisterException, with the
					// original exception as cause.
					throw new RegisterException(e.getMessage(), e);
				}
			}
		}
	}

}
