/*
 * Reads every analysis setting from the frame's panels once, at construction. When warp correction
 * is requested and a "wc"-prefixed output already exists for each input image, it asks the user
 * whether to redo it, reuse the outputs or cancel; choosing reuse switches the images, and
 * optionally the gradient file, to the "wc" versions. run() then optionally runs warp correction
 * and waits for it to finish, loads the corrected images and, with motion correction, the
 * corrected b-matrices. It then starts the fitting worker without waiting for it. On each failure
 * path the calculate button is re-enabled, and frame.analysisThread is cleared however run()
 * exits.
 */
package com.velsavia.apps.diffusion;

import com.velsavia.apps.mask.MaskBitSet;
import com.velsavia.image.ImageUtils;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.MostLikePlane;
import com.velsavia.image.ReadableImage;
import com.velsavia.multisliceimage.ImageName;
import com.velsavia.platform.ExitStatus;
import com.velsavia.util.InvalidArgumentException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.JOptionPane;

/**
 * The diffusion analysis thread.
 */
class FittingThread extends Thread
{   
	/**
	 * Constructor.
	 *
	 * @param frame the main diffusion analysis frame.
	 */
	FittingThread(final DiffusionAnalysisFrame frame)
		throws InvalidArgumentException
	{
		// Primitive settings are copied into fields here, so later changes in the panels do not
		// affect this run.
		this.frame = frame;
		this.warpCorrect = frame.dtiPanel.warpCorrectBox.isSelected();
		this.phaseEncodeDirection = frame.dtiPanel.phaseDirectionPanel.getPhaseDirection();
		this.sliceCorrectionOrder = frame.dtiPanel.sliceCorrectionOrderPanel.getSliceCorrectionOrder();
		this.motionCorrection = frame.dtiPanel.isMotionCorrectionSelected();
		this.threshold = frame.dtiPanel.getWarpThreshold();
		this.maxIterations = frame.dtiPanel.getMaxIter();
		this.subSamplingFactor = frame.dtiPanel.getSubSamplingFactor();
		this.fitOptions = frame.dtiPanel.fitOptionsPanel.getFitType();
		this.useBrainFinder = frame.dtiPanel.maskSelector.getUseBrainFinder();
		this.btValue = frame.dtiPanel.maskSelector.getBT();
		this.binaryMask = frame.dtiPanel.maskSelector.getBinaryMask();
		this.maskRoiFile = frame.dtiPanel.maskSelector.getMaskROIFile();
		this.oldOrientation = frame.dtiPanel.organiseOptionsPanel.getManualOrientation();
		this.newOrientation = frame.dtiPanel.organiseOptionsPanel.getInputOrientation();
		this.slicesReversed = frame.dtiPanel.organiseOptionsPanel.getSlicesReversed();
		this.outputBaseName = frame.dtiPanel.getOutputBaseName();
		this.bMatrices = frame.dtiPanel.getFitInputs();
		this.rotateFromSubject = frame.dtiPanel.isPatCoords();
		this.bVecFlipX = frame.dtiPanel.outputOptionsPanel.isMinusXSelected();
		this.bVecFlipY = frame.dtiPanel.outputOptionsPanel.isMinusYSelected();
		this.bVecFlipZ = frame.dtiPanel.outputOptionsPanel.isMinusZSelected();
		this.diffusionThreshold = frame.dtiPanel.getDiffusionThreshold();
		this.contrasts = frame.dtiPanel.selectionPanel.getNContrasts();
		this.setName(this.getClass().getSimpleName());

		// These images are held by this thread; the warp-correction paths close them and replace
		// each array slot with its "wc" counterpart.
		this.images = frame.dtiPanel.selectionPanel.getInputImages(true); // grab all the images
		this.contiguousContrasts = frame.dtiPanel.selectionPanel.getContiguousContrasts();


		// check the number of b-matrices matches the number of contrasts
		if (this.bMatrices != null && this.contrasts.intValue() != this.bMatrices.getNumMeasurements())
			throw new InvalidArgumentException("number of diffusion-weightings (" +
				this.contrasts + ") does not match match the number " +
				"of b-matrices in the grad defs. file (" +
				this.bMatrices.getNumMeasurements() + ")");

		// gradFileName is looked up only for warp correction; otherwise it stays null, which also
		// disables the later motion-corrected b-matrix reload in run().
		if (this.warpCorrect)
		{
			try
			{
				this.gradFileName = frame.dtiPanel.getInputName();
			}
			catch (IOException e)
			{
				// The IOException is rewrapped so the constructor only throws
				// InvalidArgumentException.
				throw new InvalidArgumentException(e.getMessage());
			}

			// see if the warp-corrected images have been done already
			boolean allExist = true;
			// allExist stays true only if every image has an existing "wc" output; with an empty
			// image array it also stays true, so the dialog is still shown.
			for (ReadableImage image : this.images)
			{
				String outputName = ImageName.addPrefix(image.getSuggestedFileName(), "wc");
				if (!ImageUtils.imageExists(outputName, ImageUtils.getWritableImageClass(image.getClass())))
					allExist = false;
			}
			if (allExist)
			{
				// they have been done already. Warn user and ask what he wants to do.
				final String[] yesNoCancelOptions = {"Do it again",
													 "Use the existing warp-corrected images",
													 "Cancel"};
				// showOptionDialog returns the chosen option's index: 0 matches YES_OPTION, 1
				// NO_OPTION and 2 CANCEL_OPTION. Closing the dialog returns CLOSED_OPTION, which
				// falls to the default branch and cancels.
				switch (JOptionPane.showOptionDialog(frame,
													 "<html>Warp-correction seems to have been<br>done already. What do you want to do?",
													 "Warp-correction already done",
													 JOptionPane.YES_NO_CANCEL_OPTION,
													 JOptionPane.QUESTION_MESSAGE,
													 null,
													 yesNoCancelOptions,
													 yesNoCancelOptions[0]))
				{
					// Existing outputs are deleted so that warp correction, still enabled, writes
					// fresh ones in run().
					case JOptionPane.YES_OPTION: // delete them all for reprocessing
						for (ReadableImage image : this.images)
						{
							String outputName = ImageName.addPrefix(image.getSuggestedFileName(), "wc");
							Class imageClass = ImageUtils.getWritableImageClass(image.getClass());
							if (ImageUtils.imageExists(outputName, imageClass))
								ImageUtils.deleteImage(outputName, imageClass);
						}
						break;

					// Clearing warpCorrect makes run() skip straight to fitting with the reloaded
					// "wc" images.
					case JOptionPane.NO_OPTION: // just use the existing warp-corrected images
						// no warp correction to perform
						this.warpCorrect = false;

						// load the warp-corrected images
						for (int i = 0; i < this.images.length; i++)
						{
							String wcName = ImageName.addPrefix(this.images[i].getSuggestedFileName(), "wc");
							try
							{
								// A failure to close the original image is ignored; only a failure
								// to open the "wc" image aborts.
								this.images[i].close();
							}
							catch (InvalidImageException | IOException e)
							{
							}
							try
							{
								this.images[i] = ImageUtils.getReadableImage(wcName);
							}
							catch (InvalidImageException e)
							{
								throw new InvalidArgumentException(e.getMessage(), e);
							}
						}

						if (this.gradFileName != null)
						{
							// see if we want to use the motion-corrected bMatrix version
							String wcName = ImageName.addPrefix(this.gradFileName, "wc");
							// The gradient question is only asked when a "wc" gradient file exists
							// next to the original name.
							if ((new File(wcName)).exists())
							{
								final String[] yesNoCancelOptions2 = {"Yes",
																	  "No",
																	  "Cancel"};
								// Here Cancel or closing the dialog also closes the images, which
								// are now the "wc" versions, before aborting.
								switch (JOptionPane.showOptionDialog(frame,
																	 "<html>Do you want to use the motion-corrected<br>" +
																		 "gradient specification file?",
																	 "Warp-correction already done",
																	 JOptionPane.YES_NO_CANCEL_OPTION,
																	 JOptionPane.QUESTION_MESSAGE,
																	 null,
																	 yesNoCancelOptions2,
																	 yesNoCancelOptions2[0]))
								{
									case JOptionPane.NO_OPTION:
										break; // just continue with what we know

									case JOptionPane.YES_OPTION:
										// The fit takes the b-matrices of the motion-corrected file.
										this.gradFileName = wcName;
										// The contrast-count check near the top of the constructor
										// ran against the original b-matrices and is not repeated
										// for this file.
										this.bMatrices = readBMatrices(wcName);
										break;

									case JOptionPane.CANCEL_OPTION:
									default:
										ImageUtils.closeImages(this.images);
										throw new InvalidArgumentException("analysis cancelled");
								}
							}
						}
						break;

					case JOptionPane.CANCEL_OPTION:
					default:
						throw new InvalidArgumentException("analysis cancelled");
				}
			}
		}
		else
			this.gradFileName = null;
	} // constructor


	/**
	 * Reads the b-matrices from a motion-corrected gradient specification file.
	 *
	 * @param fileName the name of the file.
	 * @return the gradient specification read.
	 * @throws InvalidArgumentException if the file cannot be read.
	 */
	private static GradientSpec readBMatrices(final String fileName) throws InvalidArgumentException
	{
		// try-with-resources closes the stream even if the GradientSpec constructor throws; the
		// IOException is rewrapped with its cause kept.
		try (FileInputStream strm = new FileInputStream(fileName))
		{
			return new GradientSpec(strm);
		}
		catch (IOException e)
		{
			throw new InvalidArgumentException("couldn't read motion-corrected gradient file: " + e.getMessage(), e);
		}
	}


	/**
	 * Run the diffusion analysis.
	 */
	@Override
	public void run()
	{
		try
		{
			// warpCorrect may already be false here if the user chose to reuse existing "wc"
			// images in the constructor.
			if (this.warpCorrect)
			{
				try
				{
					final WarpCorrectionWorker worker = new WarpCorrectionWorker(this.images,
																				 this.contrasts,
																				 this.contiguousContrasts,
																				 this.gradFileName,
																				 this.phaseEncodeDirection,
																				 this.sliceCorrectionOrder,
																				 this.motionCorrection,
																				 this.threshold,
																				 this.maxIterations,
																				 this.subSamplingFactor,
																				 this.frame,
																				 false);
					// The worker runs in the background, and get() below waits on this thread for
					// its ExitStatus. Any status other than NORMAL ends the run without fitting.
					worker.execute();
					frame.busyCursors();
					frame.showStatus("warp correction in progress ...");
					try
					{
						if (worker.get() != ExitStatus.NORMAL)
						{
							this.frame.dtiPanel.calculateButton.setEnabled(true);
							return;
						}
					}
					catch (InterruptedException e)
					{
						// Each exception from get() is reported, the calculate button is
						// re-enabled and no fitting is started.
						frame.showError("interrupted!");
						this.frame.dtiPanel.calculateButton.setEnabled(true);
						return;
					}
					catch (CancellationException e)
					{
						frame.showStatus("cancelled");
						this.frame.dtiPanel.calculateButton.setEnabled(true);
						return;
					}
					catch (ExecutionException e)
					{
						frame.showError(e.getMessage());
						this.frame.dtiPanel.calculateButton.setEnabled(true);
						return;
					}

					// reload warp-corrected images
					for (int i = 0; i < this.images.length; i++)
					{
						// The finished worker has written "wc"-prefixed copies. Each original is
						// closed and its slot replaced, so the fitter reads the corrected data.
						ReadableImage image = this.images[i];
						String wcName = ImageName.addPrefix(image.getSuggestedFileName(), "wc");
						try
						{
							image.close();
						}
						catch (InvalidImageException | IOException e)
						{
						}
						try
						{
							this.images[i] = ImageUtils.getReadableImage(wcName);
						}
						catch (InvalidImageException e)
						{
							// A missing corrected image stops the run; slots already replaced keep
							// their "wc" images.
							frame.showError("couldn't open warp-corrected image: " + e.getMessage());
							frame.showStatus("warp correction failed");
							this.frame.dtiPanel.calculateButton.setEnabled(true);
							return;
						}
					}

					// With motion correction, the worker wrote the motion-corrected gradient file,
					// and the fit takes its b-matrices.
					if (this.motionCorrection && this.gradFileName != null)
					{
						this.bMatrices = readBMatrices(ImageName.addPrefix(this.gradFileName, "wc"));
					}
				}
				catch (InvalidArgumentException e)
				{
					frame.showError(e.getMessage());
					this.frame.dtiPanel.calculateButton.setEnabled(true);
					return;
				}
			}

			try
			{
				// The fitter receives bMatrices, which may by now be the motion-corrected set from
				// the constructor or from the reload above.
				final DiffusionFitterWorker worker = new DiffusionFitterWorker(this.images,
																			   this.outputBaseName,
																			   this.contrasts,
																			   this.contiguousContrasts,
																			   this.bMatrices,
																			   this.rotateFromSubject,
																			   this.bVecFlipX,
																			   this.bVecFlipY,
																			   this.bVecFlipZ,
																			   this.fitOptions,
																			   this.diffusionThreshold,
																			   this.useBrainFinder,
																			   this.btValue,
																			   this.binaryMask,
																			   this.maskRoiFile,
																			   this.newOrientation,
																			   this.oldOrientation,
																			   this.slicesReversed,
																			   this.frame,
																			   false);
				frame.showStatus("diffusion fitting in progress ...");
				// The fitter is started but not waited on, so run() returns and analysisThread is
				// cleared while fitting may still be in progress.
				worker.execute();
				frame.busyCursors();
			}
			catch (InvalidArgumentException e)
			{
				frame.showError(e.getMessage());
				this.frame.dtiPanel.calculateButton.setEnabled(true);
				return;
			}
		}
		finally
		{
			// Runs on every return path, including the early returns after errors.
			frame.analysisThread = null;
		}
	} // run()


	/**
	 * Slots are replaced in place by "wc" images after warp correction.
	 */
	private ReadableImage[] images;
	/**
	 * Null unless warp correction was requested; it can be switched to the "wc" gradient file name
	 * in the constructor.
	 */
	private String gradFileName;
	/**
	 * Cleared when the user chooses to reuse existing warp-corrected images.
	 */
	private boolean warpCorrect;
	private final boolean contiguousContrasts; // are the contrasts contiguous in the input files
	private final PhaseDirection phaseEncodeDirection;
	private final SliceCorrectionOrder sliceCorrectionOrder;
	private final boolean motionCorrection;
	private final float threshold;
	private final int maxIterations;
	private final int subSamplingFactor;
	private final DiffusionFitType fitOptions;
	private final boolean useBrainFinder;
	private final Float btValue;
	private final MaskBitSet binaryMask;
	private final File maskRoiFile;
	private final MostLikePlane oldOrientation;
	private final MostLikePlane newOrientation;
	private final Boolean slicesReversed;
	private final String outputBaseName;
	/**
	 * Not final, because it is replaced by the motion-corrected gradient file when that is used.
	 */
	private GradientSpec bMatrices;
	private final boolean rotateFromSubject;
	private final boolean bVecFlipX;
	private final boolean bVecFlipY;
	private final boolean bVecFlipZ;
	private final Double diffusionThreshold;
	private final Integer contrasts;
	/**
	 * run() uses it for status messages, busy cursors, the calculate button and clearing
	 * analysisThread.
	 */
	final DiffusionAnalysisFrame frame;

} // class FittingThread
