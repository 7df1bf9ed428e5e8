package com.velsavia.apps.brainatrophy;

import com.velsavia.apps.brain.BrainFinder3;
import com.velsavia.apps.brainfu.RegistrationResult;
import com.velsavia.apps.mask.MaskBitSet;
import com.velsavia.apps.register.RegisterException;
import com.velsavia.image.ImageUtils;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.ReadableImage;
import com.velsavia.image.WritableImage;
import com.velsavia.image.template.WeightingType;
import com.velsavia.platform.ExitStatus;
import com.velsavia.util.AlreadyProcessedException;
import com.velsavia.util.CancelledException;
import com.velsavia.util.ImageOrganiserFrame;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.MonitorWorker;

import java.io.IOException;
import java.util.concurrent.ExecutionException;

/**
 * A class to do brain extraction.
 */
public class BrainExtractor
	{
	/**
	 * Do brain extraction for the supplied images, if the weighting is known.
	 *
	 * @param inputImages    the input images.
	 * @param progressWorker an optional progress monitor worker.
	 * @param showStatus     an optional frame to show status messages.
	 * @param shortName      a short name to prefix verbose messages.
	 * @param weighting      the weighting of the image, or null if the weighting cannot be determined (in which case no brain
	 *                       extraction is performed).
	 * @param verbose        true for verbose mode.
	 * @return The images and brain mask.
	 * @throws CancelledException    if the brain extraction was cancelled using the progressWorker.
	 * @throws InvalidArgumentException if there is not exactly one image per time point.
	 * @throws RegisterException if there was a problem deriving the brain mask
	 */
	public static RegistrationResult extractBrain(final ReadableImage[][] inputImages,
								  final MonitorWorker progressWorker,
								  final ImageOrganiserFrame showStatus,
								  final String shortName,
								  final WeightingType weighting,
								  final boolean verbose)
		throws RegisterException, CancelledException, InvalidArgumentException
		{
		// The array must be non-empty, since its first row sets the number of images per time
		// point.
		int nTimePoints = inputImages.length;
		int nImagesPerTimePoint = inputImages[0].length;
		// Each time point must hold exactly one image.
		if (nImagesPerTimePoint != 1)
			throw new InvalidArgumentException("one time point expected, got " + nImagesPerTimePoint);
		try
			{
			// no brain mask yet
			MaskBitSet brainMask = null;

			// See if we can clip out the brain if there is a weighting
			if (weighting != null)
				{
				if (progressWorker != null)
					progressWorker.checkCancelled("Extracting brain ...");
				if (showStatus != null)
					showStatus.showStatus("extracting brain from input image ...");
				if (verbose)
					System.out.print(shortName + ": extracting brain from input image ...");
				// The brain finder works on a writable copy of the first time point only.
				WritableImage image = ImageUtils.getWritableImage(inputImages[0][0]);
				BrainFinder3 brainFinder = new BrainFinder3(progressWorker, image, weighting);
				brainFinder.execute();
				ExitStatus exitStatus = brainFinder.get();
				// A user cancel becomes a CancelledException; any other abnormal end becomes a
				// RegisterException carrying the finder's message.
				if (exitStatus != ExitStatus.NORMAL)
					{
					if (exitStatus == ExitStatus.CANCELLED_BY_USER)
						throw new CancelledException("cancelled");
					else
						throw new RegisterException("when extracting brain: " + brainFinder.errorMessage);
					}
				// The mask is built from the same image object that was given to the finder.
				brainMask = new MaskBitSet(image);
				if (verbose)
					System.out.println(" done.");
				}

			// check to see if we have been cancelled
			if (progressWorker != null)
				progressWorker.checkCancelled();

			// copy the input images into the result
			WritableImage[][] results = new WritableImage[nTimePoints][1];
			// All time points are copied into the result whether or not a mask was made.
			for (int tTimePoint = 0; tTimePoint < nTimePoints; tTimePoint++)
				{
				results[tTimePoint][0] = ImageUtils.getWritableImage(inputImages[tTimePoint][0]);
				}
			return new RegistrationResult(results, brainMask);
			} // try
		catch (InvalidArgumentException e)
			{
			// Argument and image or I/O failures are all reported as a RegisterException.
			throw new RegisterException("could not extract brain: " + e.getMessage());
			}
		catch (InvalidImageException | IOException | ExecutionException | AlreadyProcessedException e)
			{
			throw new RegisterException("could not extract brain: " + e.getMessage());
			}
		catch (InterruptedException e)
			{
			// An interrupted wait on the finder is treated as a cancel.
			throw new CancelledException("interrupted");
			}
		} // extractBrain()


	} // class BrainExtractor
