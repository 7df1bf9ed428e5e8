package com.velsavia.apps.picture;

import com.velsavia.dicom.BodyPart;
import com.velsavia.dicom.Laterality;
import com.velsavia.dicom.Modality;
import com.velsavia.dicom.PatientPosition;
import com.velsavia.imagedisplay.ImageViewer;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.MostLikePlane;
import com.velsavia.image.WritableImage;
import com.velsavia.platform.ErrorConsole;
import com.velsavia.platform.ExitStatus;
import com.velsavia.util.CancelledException;
import com.velsavia.util.IndeterminateProgressMonitor;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.MonitorWorker;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Date;

/**
 * Background worker that converts picture files into WritableImage objects, either one image per
 * file or one stacked image from all files. It then either writes the results to disk or hands the
 * first result to an ImageViewer. Slice thickness is checked in the constructor, so bad arguments
 * fail before the worker runs.
 */
public class PictureConverter2 extends MonitorWorker
{
	/** The package path for referencing resources. */
	static final String packagePath = "/com/velsavia/apps/picture";
	
	/** the input picture files to be converted. */
	final File[] files;
	
	/** whether to reconstruct the picture files into a stack. */
	private final boolean stack;

	/** the image pixel sizes, or null. */
	private final float[] pixelSizes;

	/** the field-of-view size, or null if unknown. */
	private final float[] fieldOfViewSize;

	/** the image slice thickness (in the case where it is known). */
	private final float sliceThickness;

	/** the output image class. */
	private final Class<? extends WritableImage> imageClass;

    /** the image modality. */
    private final Modality modality;

    /** the image body part. */
    private final BodyPart bodyPart;

    /** the image laterality. */
    private final Laterality laterality;

    /** the patient name, or null. */
    private final String patientName;

    /** the patient ID, or null. */
    private final String patientId;

    /** the patient position, or null. */
    private final PatientPosition patientPosition;

    /** the patient date of birth. */
    private final Date patientDoB;

    /** the study ID, or null. */
    private final String studyId;

    /** the scanner series number, or null. */
    private final Integer seriesNumber;

    /** the plane orientation. */
	private final MostLikePlane planeOrientation;
	
	/** the image title. */
	private final String imageTitle;
	
	/** Whether verbose output is required. */
	private final boolean verbose;

	/** the converted image. */
	WritableImage convertedImage = null;
	
	/** frame to own the conversion progress monitor. */
	PictureConverterFrame owner;

	/** the ImageViewer in which to display the converted pictures on conversion. */
	ImageViewer imageCache = null;

    /**
     * When false, only the first converted image is kept for display and nothing is written; the
     * finally block in doInBackground depends on this flag.
     */
    boolean writeFiles = false;

	/**
	 * The main constructor, which converts the pictures and writes them to file(s).
	 *
	 * @param files the picture files to be converted.
	 * @param stack whether to reconstruct the images into a stack.
	 * @param pixelSizes the image voxel sizes.
	 * @param fieldOfViewSize the field-of-view size, or null if unknown.
	 * @param sliceThickness the slice thickness, or 0.0f if slice thickness is not known.
	 * @param imageClass the output image class.
	 * @param imageTitle the image title.
     * @param modality the image modality.
     * @param bodyPart the image body part.
     * @param laterality the image laterality.
     * @param patientName the patient name, or null if not set.
     * @param patientId the patient ID, or null if not set.
     * @param patientPosition the patient position.
     * @param patientDoB the patient date of birth.
     * @param studyId the study ID, or null if not known.
     * @param seriesNumber the series number, or null if not set.
	 * @param planeOrientation the orientation of the reconstructed image.
	 * @param verbose <code>true</code> if verbose output is requested.
	 * @throws InvalidArgumentException if <i>sliceThickness &lt; 0</i> <i>OR</i>
	 *                                   <i>stack</i> is true &amp;&amp; <i>sliceThickness == 0.0f</i>.
	 */
	public PictureConverter2(final File[] files,
						  final boolean stack,
						  final float[] pixelSizes,
						  final float[] fieldOfViewSize,
						  final float sliceThickness,
						  final Class<? extends WritableImage> imageClass,
						  final String imageTitle,
                          final Modality modality,
                          final BodyPart bodyPart,
                          final Laterality laterality,
                          final String patientName,
                          final String patientId,
                          final PatientPosition patientPosition,
                          final Date patientDoB,
                          final String studyId,
                          final Integer seriesNumber,
						  final MostLikePlane planeOrientation,
						  final boolean verbose)
		throws InvalidArgumentException
	{
		// This path always writes files and has no owner frame, so no progress monitor is shown
		// and errors are left in errorMessage only.
		this(files,
			 stack,
			 pixelSizes,
			 fieldOfViewSize,
			 sliceThickness,
			 imageClass,
             modality,
             bodyPart,
             laterality,
             patientName,
             patientId,
             patientPosition,
             patientDoB,
             studyId,
             seriesNumber,
			 planeOrientation,
			 imageTitle,
			 null,       // owner
			 null,       // ImageViewer cache
			 true,       // write to file(s)
             verbose);
	} // constructor

	/**
	 * The constructor for caching picture stacks.
	 *
	 * @param files the picture files to be converted.
	 * @param stack whether to reconstruct the images into a stack.
	 * @param pixelSizes the image voxel sizes.
	 * @param fieldOfViewSize the field-of-view size, or null if unknown.
	 * @param sliceThickness the slice thickness, or 0.0f if slice thickness is not known.
	 * @param imageClass the output image class.
	 * @param planeOrientation the orientation of the reconstructed image.
	 * @param imageTitle the image title.
	 * @param owner frame to own the conversion progress monitor.
	 * @param imageCache the ImageViewer in which to display the converted picture stack on conversion.
	 * @param writeFiles <code>true</code> if the converted images are to be written to file(s).
	 * @throws InvalidArgumentException if <i>sliceThickness &lt; 0</i> <i>OR</i>
	 *                                   <i>stack</i> is true &amp;&amp; <i>sliceThickness == 0.0f</i>.
	 */
	public PictureConverter2(final File[] files,
						  final boolean stack,
						  final float[] pixelSizes,
						  final float[] fieldOfViewSize,
						  final float sliceThickness,
						  final Class<? extends WritableImage> imageClass,
						  final MostLikePlane planeOrientation,
						  final String imageTitle,
						  final PictureConverterFrame owner,
						  final ImageViewer imageCache,
                          final boolean writeFiles)
		throws InvalidArgumentException
	{
		// Caching path: no DICOM header values are supplied and verbose output is always off.
		this(files,
			 stack,
			 pixelSizes,
			 fieldOfViewSize,
			 sliceThickness,
			 imageClass,
             null,    // modality
             null,    // body part
             null,    // laterality
             null,    // patient name
             null,    // patient ID
             null,    // patient position
             null,    // patient date of birth
             null,    // study ID
             null,    // series number
			 planeOrientation,
			 imageTitle,
			 owner,
			 imageCache,   // cache image
			 writeFiles,
             false);
	} // constructor

	/**
	 * Constructor used by the main and caching constructors.
	 * @param files the picture files to be converted.
	 * @param stack whether to reconstruct the images into a stack.
	 * @param pixelSizes the image pixel sizes.
	 * @param fieldOfViewSize the field-of-view size, or null if unknown.
	 * @param sliceThickness the slice thickness, or 0.0f if slice thickness is not known.
	 * @param imageClass the output image class.
	 * @param planeOrientation the orientation of the reconstructed image.
	 * @param imageTitle the image title.
	 * @param owner frame to own the conversion progress monitor.
	 * @param imageCache the ImageViewer in which to display the converted images on conversion.
	 * @param writeFiles <code>true</code> if the converted images are to be written to file(s).
     * @param verbose <code>true</code> if verbose output is requested.
     *
	 * @throws InvalidArgumentException if <i>sliceThickness &lt; 0</i> <i>OR</i>
	 *                                   <i>stack</i> is true &amp;&amp; <i>sliceThickness == 0.0f</i>.
	 */
	private PictureConverter2(final File[] files,
						  final boolean stack,
						  final float[] pixelSizes,
						  final float[] fieldOfViewSize,
						  final Float sliceThickness,
						  final Class<? extends WritableImage> imageClass,
						  final Modality modality,
                          final BodyPart bodyPart,
                          final Laterality laterality,
	                      final String patientName,
                          final String patientId,
                          final PatientPosition patientPosition,
                          final Date patientDoB,
                          final String studyId,
                          final Integer seriesNumber,
						  final MostLikePlane planeOrientation,
						  final String imageTitle,
						  final PictureConverterFrame owner,
						  final ImageViewer imageCache,
						  final boolean writeFiles,
                          final boolean verbose)
		throws InvalidArgumentException
	{
		super(owner, "PictureConverter");
		this.files = files;
		this.stack = stack;
		this.owner = owner;
		this.pixelSizes = pixelSizes;
		this.fieldOfViewSize = fieldOfViewSize;
		// sliceThickness arrives boxed here; the public constructors pass a primitive float that
		// is autoboxed, then unboxed for the checks and the field.
		this.sliceThickness = sliceThickness;
		// Zero means unknown and is accepted for single images, but a stack requires a positive
		// thickness.
		if (sliceThickness < 0.0f)
			throw new InvalidArgumentException("invalid negative slice thickness: " +
											   sliceThickness);
		if (stack && sliceThickness == 0.0f)
			throw new InvalidArgumentException("invalid slice thickness for stack: " +
											   sliceThickness);
		this.imageClass = imageClass;
		this.imageTitle = imageTitle;
		this.modality = modality;
        this.bodyPart = bodyPart;
        this.laterality = laterality;
        this.patientName = patientName;
        this.patientId = patientId;
        this.patientPosition = patientPosition;
        this.patientDoB = patientDoB;
        this.studyId = studyId;
        this.seriesNumber = seriesNumber;
        this.planeOrientation = planeOrientation;
		this.imageCache = imageCache;
		this.verbose = verbose;
		this.writeFiles = writeFiles;
	} // private constructor

	@Override
	public ExitStatus doInBackground() {
		// Runs below normal priority so interactive threads keep precedence during long
		// conversions.
		Thread.currentThread().setPriority(Thread.NORM_PRIORITY - 1);
		// A progress monitor is created only when there is an owner frame; the main constructor
		// passes none.
		if (owner != null)
			indeterminateMonitor = new IndeterminateProgressMonitor(owner,
							"Conversion in progress ", "Picture Conversion");

		try
		{
			// Stack mode: all files become one image, named after the first file, so at least one
			// file is required.
			if (stack)
			{
				WritableImage image = PictureReader.createImage(this.files,
						                                        this.imageClass,
						                                        this.pixelSizes,
						                                        this.fieldOfViewSize,
						                                        this.sliceThickness,
                                                                this.modality,
                                                                this.bodyPart,
                                                                this.laterality,
                                                                this.patientName,
                                                                this.patientId,
                                                                this.patientPosition,
                                                                this.patientDoB,
                                                                this.studyId,
                                                                this.seriesNumber,
						                                        this.planeOrientation,
						                                        this.imageTitle,
						                                        this.owner,
						                                        this);
				// The suggested name keeps the directory and drops the extension, e.g.
				// "/data/scan.jpg" becomes "/data/scan".
				final String name = PictureFileFilter.baseName(this.files[0].toString());
				image.setSuggestedFileName(name);
				if (this.writeFiles)
				{
					final String filename = image.write(name);
					if (this.verbose)
						System.out.println("PictureConverter: wrote to " + filename);
					image.close();
				}
				else
				{
					if (this.convertedImage == null) // only keep the first image
					{
						this.convertedImage = image;
					}
				}
			}
			else
			{
				// Non-stack mode: each file is converted on its own as a one-element array, and
				// each gets its own base name.
				for (File file : this.files) // for all the files
				{
					final WritableImage image =
							PictureReader.createImage(new File[]{file},
									               this.imageClass,
									               this.pixelSizes,
									               this.fieldOfViewSize,
									               this.sliceThickness,
                                                   this.modality,
                                                   this.bodyPart,
                                                   this.laterality,
                                                   this.patientName,
                                                   this.patientId,
                                                   this.patientPosition,
                                                   this.patientDoB,
                                                   this.studyId,
                                                   this.seriesNumber,
						                           this.planeOrientation,
                                               this.imageTitle,
                                               this.owner,
                                               this);
					final String name = PictureFileFilter.baseName(file.toString());
					image.setSuggestedFileName(name);
					if (this.writeFiles)
					{
						final String filename = image.write(name);
						if (this.verbose)
							System.out.println("PictureConverter: wrote to " + filename);
						image.close();
					}
					else
					{
						if (this.convertedImage == null) // only keep the first image
						{
							this.convertedImage = image;
							// When not writing files, decoding stops after the first image, so
							// later files are never read.
							break;
						}
					}
				}
			}
		}
		catch (IllegalArgumentException ex)
		{
            this.errorMessage = "picture conversion failed: " + ex.getMessage();
			return ExitStatus.INVALID_ARGUMENT;
		}
		catch (FileNotFoundException ex)
		{
			// FileNotFoundException is a subclass of IOException, so its handler must come first;
			// both map to IO_ERROR.
			this.errorMessage = ex.getMessage();
			return ExitStatus.IO_ERROR;
		}
		catch (IOException ex)
		{
            this.errorMessage = ex.getMessage();
			return ExitStatus.IO_ERROR;
		}
		catch (InvalidImageException ex)
		{
            this.errorMessage = "picture conversion failed: " + ex.getMessage();
			return ExitStatus.INVALID_IMAGE_ERROR;
		}
		catch (CancelledException ex)
		{
			this.errorMessage = "cancelled";
			return ExitStatus.CANCELLED_BY_USER;
		}
		catch (OutOfMemoryError ex)
		{
            // OutOfMemoryError is caught before Throwable so it gets its own status rather than
            // INTERNAL_ERROR.
            this.errorMessage = "not enough memory - contact support for information about how to increase the amount of memory available to Jim";
            return ExitStatus.OUT_OF_MEMORY;
		}
        catch (Throwable t)
        {
            // Anything else is reported to the error console and turned into INTERNAL_ERROR
            // instead of propagating out of the worker.
            ErrorConsole.report(t);
            this.errorMessage = t.toString();
            return ExitStatus.INTERNAL_ERROR;
        }
		finally
		{
			// The finally block runs on every exit path, including the error returns above, so a
			// kept image is either closed or offered to the viewer.
			try
			{
				if (this.convertedImage != null)
				{
					// Images from a file-writing run or a cancelled run are closed; only a display
					// conversion that was not cancelled reaches the viewer.
					if (this.writeFiles || this.isCancelled()) // always free the image if only file conversion
						this.convertedImage.close();
					else
					{
						// The new image is set only if the viewer reports that its current image
						// was unloaded.
						if (this.imageCache.unloadImage()) // unload the existing image
						{
							this.imageCache.setImage(this.convertedImage);
						}
						else
							this.convertedImage.close();
					}
				}
			}
			catch (InvalidImageException | IOException ex)
			{
                this.errorMessage = ex.getMessage();
				// A return inside finally replaces whatever status the try or catch blocks
				// returned.
				return ExitStatus.IMAGE_WRITE_ERROR;
			}
			// The worker deregisters from the owner here and again in done().
			if (this.owner != null)
				this.owner.removeActionWorker(this);
		}

		// Dropping references after a normal run lets the image and viewer be collected while the
		// worker object lives on.
		this.convertedImage = null;
		this.imageCache = null;

		return ExitStatus.NORMAL;

	} // doInBackground() method

	// All GUI interaction should occur here in the Swing EDT.
	@Override
	public void done()
	{
		if (this.owner != null)
		{
			this.owner.removeActionWorker(this);
			// The completion status is shown even after a failure; it is replaced by the error
			// message below when there is one.
			this.owner.showStatus("picture conversion complete");
		}

		super.done();

		// display any error
		if (!this.isCancelled() && this.errorMessage != null && this.owner != null)
		{
			// Errors are displayed only when there is an owner frame and the worker was not
			// cancelled.
			this.owner.showStatus(this.errorMessage);
			this.owner.showError(this.errorMessage);
		}

	} // done() method

} // PictureConverter2 class
