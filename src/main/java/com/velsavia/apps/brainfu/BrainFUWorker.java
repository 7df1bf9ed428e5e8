package com.velsavia.apps.brainfu;

import com.velsavia.apps.algebra.AlgebraWorker;
import com.velsavia.image.ImageUtils;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.ReadableImage;
import com.velsavia.image.WritableImage;
import com.velsavia.image.template.TemplateImages;
import com.velsavia.image.template.WeightingType;
import com.velsavia.io.UnsetImageException;
import com.velsavia.multisliceimage.ImageName;
import com.velsavia.platform.ErrorConsole;
import com.velsavia.platform.ExitStatus;
import com.velsavia.util.Build;
import com.velsavia.util.CancelledException;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.MonitorWorker;

import java.io.File;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CancellationException;

/**
 * Runs the follow-up analysis: registration, then difference images between every pair of time
 * points for each contrast, then the optional template output.
 */
public class BrainFUWorker extends MonitorWorker
{
	/** path to resources used by this class and others in the package. */
	static final String PACKAGE_PATH = "com/velsavia/apps/brainfu";

	/** the input images. */
	private ReadableImage[][] inputImages;

	/** the output registered image names. */
	private final String[][] outputNames;

	/** the (optional) target template image. */
	private WritableImage templateImage;

	/** the number of iterations to make the generative model. */
	private final int iterations;

	/** the image weighting. */
	private final WeightingType weighting;

	/** the basename for all output images. */
	private final String outputBasename;

	/** the input frame. */
	private final BrainFollowUpFrame frame;

	/** the number of rows (contrasts) in the data. */
	private final int rows;

	/** the number of columns (time points) in the data. */
	private final int columns;

	/** the output registered images. */
	private WritableImage[][] registeredImages;

	/** true if we are to reverse the slices in the input volume(s). */
	private final boolean reverseSlices;

	/** true if we are to mask output difference images using the brain mask. */
	private final boolean maskDifference;

	/** true if we are to output magnitude difference images. */
	private final boolean magnitudeDifference;

	/** true if we are to output the final template image. */
	private final boolean writeTemplate;

	/** true if we are to refine the registrations. */
	private final boolean refinedRegistration;

	/** true if we are to print verbose output. */
	private final boolean verbose;

	/**
	 * Constructor for BrainFU
	 * called when invoked from the command line.
	 *
	 * @param inputImages         the input images.
	 * @param iterations          the number of iterations to build the generative model.
	 * @param templateImage       the (optional) target template to use (may be null).
	 * @param weighting           the weighting type to be used for Brain Finder.
	 * @param reverseSlices       true if we are to reverse the slices in the input volume(s).
	 * @param outputBasename      the basename for the output files.
	 * @param maskDifference      true if we are to mask output difference images using the brain mask.
	 * @param magnitudeDifference true if we are to calculate magnitude difference images.
	 * @param writeTemplate       true if we are to write the optimal template image.
	 * @param verbose             true if we are to print messages as the algorithm progresses.
	 */
	public BrainFUWorker(ReadableImage[][] inputImages,
						 ReadableImage templateImage,
						 WeightingType weighting,
						 int iterations,
						 boolean reverseSlices,
						 String outputBasename,
						 boolean maskDifference,
						 boolean magnitudeDifference,
						 boolean writeTemplate,
						 boolean refinedRegistration,
						 boolean verbose)
		throws InvalidImageException, InvalidArgumentException, IOException
	{
		// Command-line use: no frame.
		this(null,
			 inputImages,
			 templateImage,
			 weighting,
			 iterations,
			 reverseSlices,
			 outputBasename,
			 maskDifference,
			 magnitudeDifference,
			 writeTemplate,
			 refinedRegistration,
			 verbose);
	}

	/**
	 * Constructor for BrainFUWorker - called from the GUI.
	 *
	 * @param frame               the bits of the GUI.
	 * @param inputImages         the input images.
	 * @param iterations          the number of iterations to build the generative model.
	 * @param templateImage       the target template to use (may be null).
	 * @param weighting           the weighting type to be used for Brain Finder.
	 * @param reverseSlices       true if we are to reverse the slices in the input volume(s).
	 * @param outputBasename      the basename for the output files.
	 * @param maskDifference      true if we are to mask output difference images using the brain mask.
	 * @param magnitudeDifference true if we are to calculate magnitude difference images.
	 * @param writeTemplate       true if we are to write the optimal template image.
	 *
	 * @throws InvalidImageException   if the input or template images are invalid.
	 * @throws InvalidArgumentException if the output file name is invalid.
	 * @throws IOException              if an I/O error occurs.
	 */
	public BrainFUWorker(BrainFollowUpFrame frame,
						 ReadableImage[][] inputImages,
						 ReadableImage templateImage,
						 WeightingType weighting,
						 int iterations,
						 boolean reverseSlices,
						 String outputBasename,
						 boolean maskDifference,
						 boolean magnitudeDifference,
						 boolean writeTemplate,
						 boolean refinedRegistration)
		throws InvalidImageException, InvalidArgumentException, IOException
	{
		// GUI use: verbose output is always off.
		this(frame,
			 inputImages,
			 templateImage,
			 weighting,
			 iterations,
			 reverseSlices,
			 outputBasename,
			 maskDifference,
			 magnitudeDifference,
			 writeTemplate,
			 refinedRegistration,
			 false);
	}

	/**
	 * Private constructor for BrainFU
	 * called from the other constructors.
	 *
	 * @param frame        the bits of the GUI.
	 * @param inputImages  the input images.
	 * @param iterations   the number of iterations to build the generative model.
	 * @param templateImage the (optional) target template to use (may be null).
	 * @param weighting    the weighting type to be used for Brain Finder.
	 * @param reverseSlices true if we are to reverse the slices in the input volume(s).
	 * @param outputBasename the basename for the output files.
	 * @param verbose      true if we are to print messages as the algorithm progresses.
	 *
	 * @throws InvalidImageException    if the input or target images are invalid.
	 * @throws InvalidArgumentException if the output name is invalid.
	 * @throws IOException              if an I/O error occurs.
	 */
	private BrainFUWorker(BrainFollowUpFrame frame,
						  ReadableImage[][] inputImages,
						  ReadableImage templateImage,
						  WeightingType weighting,
						  int iterations,
						  boolean reverseSlices,
						  String outputBasename,
						  boolean maskDifference,
						  boolean magnitudeDifference,
						  boolean writeTemplate,
						  boolean refinedRegistration,
						  boolean verbose)
		throws InvalidImageException, InvalidArgumentException, IOException
	{
		super(frame, BrainFU.APP_NAME);
		// The mask comes from brain finding, which needs a weighting, so a null weighting turns
		// masking off silently, even if it was requested.
		if (weighting == null)
			// can't mask the difference images if we haven't done BrainFinder masking of the images
			maskDifference = false;
		this.frame = frame;
		this.inputImages = inputImages;
		// work out the output file names
		this.outputNames = new String[inputImages.length][inputImages[0].length];
		for (int iRow = 0; iRow < inputImages.length; iRow++)
		{
			for (int iCol = 0; iCol < inputImages[0].length; iCol++)
			{
				this.outputNames[iRow][iCol] = ImageName.addPrefix(this.inputImages[iRow][iCol].getSuggestedFileName(),
																   "r");
			}
		}
		this.iterations = iterations;
		this.weighting = weighting;
		this.reverseSlices = reverseSlices;
		// The base name is required, and any folder part of it must already exist. A name with no
		// folder part has no parent and passes.
		if (outputBasename == null || outputBasename.length() == 0)
			throw new InvalidArgumentException("output image base name not supplied");
		File outputFolder = new File(outputBasename).getParentFile();
		if (outputFolder != null && !outputFolder.exists())
			throw new InvalidArgumentException("folder for output image does not exist");
		this.outputBasename = outputBasename;
		this.maskDifference = maskDifference;
		this.magnitudeDifference = magnitudeDifference;
		this.writeTemplate = writeTemplate;
		this.refinedRegistration = refinedRegistration;
		this.verbose = verbose;
		this.rows = inputImages.length;
		this.columns = inputImages[0].length;

		// A template is only used when there are more than two time points.
		if (this.columns > 2)
		{
			// initially read in the template image if needed
			if (templateImage != null)
			{
				// The template is copied into a writable image, and then the caller's readable
				// template is closed by this constructor.
				this.templateImage = ImageUtils.getWritableImage(templateImage);
				templateImage.close();
				if (reverseSlices)
				{
					// reverse the slices if required
					try
					{
						ImageUtils.reverseSlices(this.templateImage,
												 null,
												 false);
					}
					catch (CancelledException e)
					{
						// A cancellation is not expected here. It becomes an InternalError so that
						// the constructor's declared exceptions stay the same.
						throw new InternalError("unexpected cancellation");
					}
				}
			}
			else
			{
				// otherwise load the default template, reversing the slices if required
				this.templateImage = TemplateImages.loadMspd(reverseSlices);
			}
		}
		else
		{
			// With two time points a supplied template is dropped. The warning is printed only in
			// verbose mode.
			if (templateImage != null)
			{
				if (verbose)
					System.err.println(BrainFU.APP_NAME + ": WARNING: user-supplied target template image not used for 2 time-points.");
			}
			this.templateImage = null;
		}
	}

	/**
	 * Closes the template image, if there is one, and the registered images.
	 *
	 * @throws InvalidImageException if an image could not be finished off.
	 * @throws IOException           if an image's files could not be closed.
	 */
	private void closeImages()
		throws InvalidImageException, IOException
	{
		if (this.templateImage != null)
		{
			this.templateImage.close();
			this.templateImage = null;
		}
		for (int c = 0; c < this.columns; c++)
		{
			for (int r = 0; r < this.rows; r++)
			{
				this.registeredImages[r][c].close();
				this.registeredImages[r][c] = null;
			}
		}
	}

	/**
	 * The execution code for this Worker.
	 *
	 * @return the exit status.
	 */
	public ExitStatus doInBackground()
	{
		// Runs below normal priority.
		Thread.currentThread().setPriority(Thread.NORM_PRIORITY - 1); // lower than normal priority thread
		try
		{
			//////// check that we have read the input images - if we haven't, we do it now //////////

			if (this.inputImages == null && this.frame != null)
			{
				this.frame.showStatus("reading input images ...");
				try
				{
					this.inputImages = this.frame.getInputImages();
				}
				catch (UnsetImageException e)
				{
					this.errorMessage = e.getMessage();
					return ExitStatus.IMAGE_OPEN_ERROR;
				}
			}
			//////// check that we have images to register ////////////
			if (this.inputImages == null || this.inputImages.length < 1)
			{
				this.errorMessage = "no images to register";
				return ExitStatus.INVALID_ARGUMENT;
			}

			//////// register the images //////////

			RegistrationResult registrationResult;
			// Exactly two time points use pairwise registration. More than two build a template,
			// and that result's diffeoImage replaces the template image.
			if (this.columns == 2)
			{
				// we do either pairwise registration (if we have two time points)
				registrationResult = TimePointRegistration.registerTimePoints(this.inputImages,
																			  false,
																			  this,
																			  this.frame,
																			  BrainFU.APP_NAME,
																			  this.weighting,
																			  this.refinedRegistration,
																			  this.verbose);
			}
			else
			{
				// or we build a generative model (if we have more than two time points)
				registrationResult = TemplateBuilder.buildTemplate(this.inputImages,
																   false,
																   this.templateImage,
																   this,
																   this.frame,
																   BrainFU.APP_NAME,
																   this.iterations,
																   this.weighting,
																   this.refinedRegistration,
																   this.verbose);
				this.templateImage = registrationResult.diffeoImage;
			}

			this.registeredImages = registrationResult.images;
			// Number of unordered time-point pairs. For example, 4 time points give 6 difference
			// images per contrast.
			int nPairs = countPairs(this.columns);
			String[][] differenceNames = new String[this.rows][nPairs];
			// Each registered image is written once, then compared with every earlier time point
			// c1 < c2. write() returns the name actually used, which replaces the planned name.
			for (int c2 = 0; c2 < this.columns; c2++)
			{
				for (int r = 0; r < this.rows; r++)
				{
					this.addAuditInfo(this.registeredImages[r][c2]);
					this.outputNames[r][c2] = this.registeredImages[r][c2].write(this.outputNames[r][c2]);
					for (int c1 = 0; c1 < c2; c1++)
					{
						// work out the difference image between the registered time point images
						WritableImage image1 = this.registeredImages[r][c1].getCopy();
						WritableImage image2 = this.registeredImages[r][c2].getCopy();
						int iPair = pairIndex(c1, c2, this.columns);
						// For example, c1 = 0, c2 = 2 gives suffix D1_3, and with several
						// contrasts r = 1 then adds C2.
						differenceNames[r][iPair] = ImageName.addSuffix(this.outputBasename,
																		"D" + Integer.toString(c1 + 1) +
																			"_" + Integer.toString(c2 + 1));
						if (this.rows > 1)
								differenceNames[r][iPair] = ImageName.addSuffix(differenceNames[r][iPair],
																	"C" + Integer.toString(r + 1));
						// Later time point minus earlier time point, or its absolute value when
						// magnitude is requested.
						String algebraExpression = "I2-I1";
						if (this.magnitudeDifference)
								algebraExpression = "abs(I2-I1)";
						AlgebraWorker algebraWorker =
							new AlgebraWorker(algebraExpression,
											  null,
											  null,
											  null,
											  new ReadableImage[]{image1, image2},
											  new String[]{"I1", "I2"},
											  false,
											  null,
											  this.maskDifference ? registrationResult.mask : null,
											  null,
											  differenceNames[r][iPair],
											  false,
											  false);
						if (this.frame != null)
							this.frame.showStatus("creating difference image ...");
						if (this.verbose)
								System.out.print(BrainFU.APP_NAME + ": creating difference image between time-points " + (c2 + 1) + " and " + (c1 + 1) + ", contrast " + (r + 1) + " ...");
						algebraWorker.execute();
						// Waits for the algebra worker to finish, so difference images are made
						// one at a time inside this worker.
						ExitStatus algebraWorkerStatus = algebraWorker.get();
						if (algebraWorkerStatus != ExitStatus.NORMAL)
						{
							// close the template and registered images before returning
							this.closeImages();
							if (algebraWorkerStatus == ExitStatus.CANCELLED_BY_USER)
							{
								this.errorMessage = "cancelled";
								return algebraWorkerStatus;
							}
							this.errorMessage = "when calculating difference image: " + algebraWorker.errorMessage;
							return algebraWorkerStatus;
						}
						// Keeps the file name the algebra worker actually wrote.
						differenceNames[r][iPair] = algebraWorker.getOutputFileName();
						if (this.verbose)
								System.out.println(" done.");
					}
				}
			}

			// write the template image if required, then close it
			// The template is written only on request, but it is always closed.
			if (this.templateImage != null && this.writeTemplate)
			{
				this.addAuditInfo(this.templateImage);
				this.templateImage.write(ImageName.addSuffix(this.outputBasename, "Template"));
			}
			// close the template and the registered images
			this.closeImages();

			// The GUI receives the final registered and difference image names.
			if (this.frame != null)
					this.frame.setLastResults(this.outputNames, differenceNames);
			return ExitStatus.NORMAL;
		}
		catch (CancellationException e)
		{
			// Both kinds of cancellation give the same status and message.
			this.errorMessage = "cancelled";
			return ExitStatus.CANCELLED_BY_USER;
		}
		catch (CancelledException e)
		{
			this.errorMessage = "cancelled";
			return ExitStatus.CANCELLED_BY_USER;
		}
		catch (Throwable t) // catch anything
		{
			// Every other failure is reported and turned into INTERNAL_ERROR, so this method
			// returns a status instead of throwing.
			ErrorConsole.report(t);
			this.errorMessage = t.toString();
			return ExitStatus.INTERNAL_ERROR;
		}
	}

	/**
	 * Post-execution code for this Worker.
     * May set the status bar to an error value, if an error occurred.
	 */
	public void done()
	{
		// The worker is removed from the frame before super.done().
		if (this.frame != null)
		{
			this.frame.removeActionWorker(this);
			frame.showStatus("brain follow-up analysis done");
		}
		super.done();

		// Errors are shown in the GUI only when the run was not cancelled and a frame exists.
		if (!this.isCancelled())
		{
			if (this.errorMessage != null && this.frame != null)
			{
				frame.showStatus(this.errorMessage);
				this.frame.showError(this.errorMessage);
			}
		}
	}

	/**
	 * Count the number of combinations of c2 choose 2, where the combination order is unimportant.
	 *
	 * @param c2 the number in the total set.
	 * @return the number of combinations of size 2.
	 */
	static int countPairs(int c2)
	{
		// The sum (n-1) + (n-2) + ... + 1 = n(n-1)/2. For example, 5 gives 10. Fewer than 2 time
		// points is rejected.
		if (c2 < 2)
				throw new IllegalArgumentException("must have at least 2 time points");
		int count = 0;
		for (int c1 = c2; c1 > 1; c1--)
			count += (c1 - 1);
		return count;
	}

	/**
	 * Get the index of a time point pair from first principles.
	 *
	 * @param iC1  the index into the first time point.
	 * @param iC2  the index into the second time point.
	 * @param nCon the total number of time-points.
	 * @return the index.
	 */
	static int pairIndex(int iC1, int iC2, int nCon)
	{
		// Pairs are grouped by the gap iC2 - iC1, and ordered by iC1 within a group. Needs iC1 <
		// iC2 < nCon. For nCon = 4: (0,1)=0, (1,2)=1, (2,3)=2, (0,2)=3, (1,3)=4, (0,3)=5, so
		// indices run from 0 to countPairs(nCon)-1.
		int nComparisons = iC2 - iC1;
		int index = 0;
		int nInterval = nCon - 1;
		while (nComparisons > 1)
		{
			// Skips every pair with a smaller gap. A group with gap g holds nCon - g pairs.
			index += nInterval;
			nComparisons--;
			nInterval--;
		}
		return index + iC1;
	}

	/**
	 * Appends audit information to an image.
	 *
	 * @param image the image to which the information is to be appended.
	 */
	private void addAuditInfo(WritableImage image)
	{
		// An IOException ends the audit for this image but never stops the analysis. Entries after
		// the failing one are not added.
		try
		{
			image.appendAuditInfo("Vendor",
								  "Example_Imaging_Vendor");
			image.appendAuditInfo("Class that created this image",
								  this.getClass().getName());
			image.appendAuditInfo("Build version", Build.getVersion());
			List<String> names = new LinkedList<>();
			for (int iRow = 0; iRow < this.inputImages.length; iRow++)
			{
				for (int iCol = 0; iCol < this.inputImages[iRow].length; iCol++)
				{
					names.add(this.inputImages[iRow][iCol].getSuggestedFileName());
				}
			}
			image.appendAuditInfo("InputImages",
								  String.join(";", names));
			// During the difference loop this is the template built for more than two time points.
			// With two time points it is null and the entry is left out.
			if (this.templateImage != null)
					image.appendAuditInfo("Template image", this.templateImage.getSuggestedFileName());
			image.appendAuditInfo("Reverse slices",
								  Boolean.toString(this.reverseSlices));
			image.appendAuditInfo("Mask difference images",
								  Boolean.toString(this.maskDifference));
			image.appendAuditInfo("Magnitude difference images",
								  Boolean.toString(this.magnitudeDifference));
		}
		catch (IOException e)
		{
			; // not serious enough for bells and whistles
		}
	}
}
