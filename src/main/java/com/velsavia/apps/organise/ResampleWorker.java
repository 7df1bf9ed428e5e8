package com.velsavia.apps.organise;

import com.velsavia.filter.SpatialFilter;
import com.velsavia.image.ImageFileChooser;
import com.velsavia.image.ImageUtils;
import com.velsavia.image.InterpolationType;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.MostLikePlane;
import com.velsavia.image.ReadableImage;
import com.velsavia.image.RotationAngle;
import com.velsavia.image.SubSampleType;
import com.velsavia.image.WritableImage;
import com.velsavia.imagedisplay.ImageViewer;
import com.velsavia.multisliceimage.UNC.UNCImage;
import com.velsavia.platform.ErrorConsole;
import com.velsavia.platform.ExitStatus;
import com.velsavia.util.Build;
import com.velsavia.util.CancelledException;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.MonitorWorker;

import java.io.File;
import java.io.IOException;

import javax.swing.JFileChooser;
import javax.swing.ProgressMonitor;

import org.jogamp.vecmath.Vector3f;

/**
 * Resamples an image in the background.
 */
class ResampleWorker extends MonitorWorker
{
  static final String resamplePreferencesPath = "/com/velsavia/apps/organise/Resample";
  static final InterpolationType defaultInterpolationType = InterpolationType.LINEAR;

  /**
   * Constructor for the non-GUI operation.
   *
   * @param image                     the image to resample.
   * @param outputFileName            the name of the output resampled image.
   * @param cropDimensions            the crop dimensions, one 2-element int array (low, high) per image dimension. Set null if not applicable.
   * @param filter                    the SpatialFilter to apply to the image. Set null if not applicable.
   * @param resampleDimensions        the required dimensions of the output image. Set null if not applicable.
   * @param pixelSizes                the required pixel sizes of the output image. Set null if not applicable.
   * @param padDimensions             the required dimensions of the padded output image. Set null if not applicable.
   * @param rotation                  if non-null, rotate by the given angle.
   * @param flipX                     if true, flip the image along the x axis (left <-> right).
   * @param flipY                     if true, flip the image along the y axis (anterior <-> posterior).
   * @param flipZ                     if true, flip the image along the z axis (inferior <-> superior).
   * @param targetPlane               if non-null, reorient the image to this orientation.
   * @param originalPlane             if required, the orientation of the original image, but as thick slice planes. Set null if not applicable.
   * @param slicesReversed            the default slice ordering after reorientation. Can be null.
   * @param interpolationType         the Interpolation Type to apply if resampling the image.
   * @param subSampleType             the type of sub-sampling to use if resampling the image.
   * @param monitorProgress           true, if progress should be monitored with a ProgressMonitor dialog.
   *
   * @throws InvalidArgumentException if there is a problem with the supplied arguments.
   */
  ResampleWorker(ReadableImage image,
                 String outputFileName,
                 int[][] cropDimensions,
                 SpatialFilter filter,
                 int[] resampleDimensions,
                 float[] pixelSizes,
                 int[] padDimensions,
                 RotationAngle rotation,
                 boolean flipX,
                 boolean flipY,
                 boolean flipZ,
                 MostLikePlane targetPlane,
                 MostLikePlane originalPlane,
                 Boolean slicesReversed,
                 InterpolationType interpolationType,
                 SubSampleType subSampleType,
                 boolean monitorProgress // true, if progress should be monitored with a ProgressMonitor
  )
    throws InvalidArgumentException
  {
    this(image, outputFileName, cropDimensions, filter, resampleDimensions, pixelSizes, padDimensions, rotation, flipX, flipY, flipZ, targetPlane, originalPlane, slicesReversed, interpolationType, subSampleType, monitorProgress, null, null, true);
  } // constructor for non-GUI operation

  /**
   * Constructor for GUI operation without a specified output image file name.
   *
   * @param image                     the image to resample.
   * @param cropDimensions            the crop dimensions, one 2-element int array (low, high) per image dimension. Set null if not applicable.
   * @param filter                    the SpatialFilter to apply to the image. Set null if not applicable.
   * @param resampleDimensions        the required dimensions of the output image. Set null if not applicable.
   * @param pixelSizes                the required pixel sizes of the output image. Set null if not applicable.
   * @param padDimensions             the required dimensions of the padded output image. Set null if not applicable.
   * @param rotation                  if non-null, rotate by the given angle.
   * @param flipX                     if true, flip the image along the x axis (left <-> right).
   * @param flipY                     if true, flip the image along the y axis (anterior <-> posterior).
   * @param flipZ                     if true, flip the image along the z axis (inferior <-> superior).
   * @param targetPlane               if non-null, reorient the image to this orientation.
   * @param originalPlane             if required, the orientation of the original image, but as thick slice planes. Set null if not applicable.
   * @param slicesReversed            the default slice ordering after reorientation. Can be null.
   * @param interpolationType         the Interpolation Type to apply if resampling the image.
   * @param subSampleType             the type of sub-sampling to use if resampling the image.
   * @param frame                     the ImageResamplerFrame to associate this worker with.
   * @param outputHolder              the holder for the output image.
   * @param writeToDisk               true if the output image is to be written to disk.
   *
   * @throws InvalidArgumentException if there is a problem with the supplied arguments.
   */
  ResampleWorker(ReadableImage image,
                 int[][] cropDimensions,
                 SpatialFilter filter,
                 int[] resampleDimensions,
                 float[] pixelSizes,
                 int[] padDimensions,
                 RotationAngle rotation,
                 boolean flipX,
                 boolean flipY,
                 boolean flipZ,
                 MostLikePlane targetPlane,
                 MostLikePlane originalPlane,
                 Boolean slicesReversed,
                 InterpolationType interpolationType,
                 SubSampleType subSampleType,
                 ImageResamplerFrame frame,
                 ImageViewer outputHolder,
                 boolean writeToDisk // true if the output image is to be written to disk
  )
    throws InvalidArgumentException
  {
    this(image, null, cropDimensions, filter, resampleDimensions, pixelSizes, padDimensions, rotation, flipX, flipY, flipZ, targetPlane, originalPlane, slicesReversed, interpolationType, subSampleType, false, frame, outputHolder, writeToDisk);
  } // constructor for GUI operation without a specified output image file

  /**
   * Constructor for GUI operation with an user-specified output image file.
   *
   * @param image                     the image to resample.
   * @param outputFileName            the name of the output resampled image; set to null to choose one with a file chooser when writing to disk.
   * @param cropDimensions            the crop dimensions, one 2-element int array (low, high) per image dimension. Set null if not applicable.
   * @param filter                    the SpatialFilter to apply to the image. Set null if not applicable.
   * @param resampleDimensions        the required dimensions of the output image. Set null if not applicable.
   * @param pixelSizes                the required pixel sizes of the output image. Set null if not applicable.
   * @param padDimensions             the required dimensions of the padded output image. Set null if not applicable.
   * @param rotation                  if non-null, rotate by the given angle.
   * @param flipX                     if true, flip the image along the x axis (left <-> right).
   * @param flipY                     if true, flip the image along the y axis (anterior <-> posterior).
   * @param flipZ                     if true, flip the image along the z axis (inferior <-> superior).
   * @param targetPlane               if non-null, reorient the image to this orientation.
   * @param originalPlane             if required, the orientation of the original image, but as thick slice planes. Set null if not applicable.
   * @param slicesReversed            the default slice ordering after reorientation. Can be null.
   * @param interpolationType         the Interpolation Type to apply if resampling the image.
   * @param subSampleType             the type of sub-sampling to use if resampling the image.
   * @param monitorProgress           true, if progress should be monitored with a ProgressMonitor dialog.
   * @param frame                     the ImageResamplerFrame to associate this worker with.
   * @param outputHolder              the holder for the output image.
   * @param writeToDisk               true if the output image is to be written to disk.
   *
   * @throws InvalidArgumentException if there is a problem with the supplied arguments.
   */
  ResampleWorker(ReadableImage image,
                 String outputFileName,
                 int[][] cropDimensions,
                 SpatialFilter filter,
                 int[] resampleDimensions,
                 float[] pixelSizes,
                 int[] padDimensions,
                 RotationAngle rotation,
                 boolean flipX,
                 boolean flipY,
                 boolean flipZ,
                 MostLikePlane targetPlane,
                 MostLikePlane originalPlane,
                 Boolean slicesReversed,
                 InterpolationType interpolationType,
                 SubSampleType subSampleType,
                 boolean monitorProgress, // true, if progress should be monitored with a ProgressMonitor
                 ImageResamplerFrame frame,
                 ImageViewer outputHolder,
                 boolean writeToDisk)
    throws InvalidArgumentException
  {
    // Every operation is optional, but at least one must be requested. Interpolation type,
    // sub-sample type, original plane and slice ordering only qualify an operation, so they do not
    // count as one.
    super(frame, "Resample");

    if (cropDimensions == null &&
            filter == null &&
            resampleDimensions == null &&
            pixelSizes == null &&
            padDimensions == null &&
            rotation == null &&
            !flipX && !flipY && !flipZ &&
            targetPlane == null)
      throw new InvalidArgumentException("no resampling operations have been specified");

    if (cropDimensions != null)
    {
      // Crop dimensions are checked per dimension. Each low value must be at least 0, each high
      // value less than the image size in that dimension, and low must not exceed high. Error
      // messages add 1 so that positions are reported counting from 1.
      if (image.getNDim() != cropDimensions.length)
        throw new InvalidArgumentException("invalid number of crop dimensions for this " +
                                                         image.getNDim() + "-dimensional input image");
      // check crop dimensions for sanity
      int[] imageDims = image.getDims();
      for (int i = 0; i < cropDimensions.length; i++)
        if (cropDimensions[i][0] < 0)
          throw new InvalidArgumentException("invalid low crop dimension " + i + " (" + (cropDimensions[i][0] + 1) + ")");
        else if (cropDimensions[i][1] >= imageDims[i])
          throw new InvalidArgumentException("invalid high crop dimension " + i + " (" + (cropDimensions[i][1] + 1) + ")");
        else if (cropDimensions[i][0] > cropDimensions[i][1])
          throw new InvalidArgumentException("invalid crop dimensions for dimension " + i + " (" + (cropDimensions[i][0] + 1) + ":" + (cropDimensions[i][1] + 1) + ")");
    } // crop dimension checks

    if (resampleDimensions != null)
    {
      // Every requested output dimension must be at least 1. A zero or negative size is rejected
      // here so that it never reaches the resampler.
      if (image.getNDim() != resampleDimensions.length)
        throw new InvalidArgumentException("invalid number of dimensions (" + resampleDimensions.length + ") for this " +
                                                         image.getNDim() + "-dimensional input image");
      // check dimensions for sanity
      for (int i = 0; i < resampleDimensions.length; i++)
        if (resampleDimensions[i] <= 0)
          throw new InvalidArgumentException("invalid dimension " + i + " (" + resampleDimensions[i] + ")");
    } // dimension checks

    if (pixelSizes != null)
    {
      // Every pixel size must be strictly positive.
      if (image.getNDim() != pixelSizes.length)
        throw new InvalidArgumentException("invalid number of pixel sizes for this " +
                                                         image.getNDim() + "-dimensional input image");
      // check pixel sizes for sanity
      for (int i = 0; i < pixelSizes.length; i++)
        if (pixelSizes[i] <= 0.0f)
          throw new InvalidArgumentException("invalid pixel size " + i + " (" + pixelSizes[i] + ")");
    } // pixel size checks

    if (padDimensions != null)
    {
      // Every padded dimension must be at least 1.
      if (image.getNDim() != padDimensions.length)
        throw new InvalidArgumentException("invalid number of pad dimensions for this " +
                                                         image.getNDim() + "-dimensional input image");
      // check pad dimensions for sanity
      for (int i = 0; i < padDimensions.length; i++)
        if (padDimensions[i] < 1)
          throw new InvalidArgumentException("invalid pad dimension " + i + " (" + padDimensions[i] + ")");
    } // dimension checks

    // Reorientation needs the source orientation. If the caller did not give one, it is taken from
    // the image's patient orientation vectors. An image without them must have the original plane
    // set explicitly.
    if (targetPlane != null && originalPlane == null)
    {
      // find out the orientation of the input image
      Vector3f[] imageOrientationPatient = image.getImageOrientationPatient();
      if (imageOrientationPatient == null)
        throw new InvalidArgumentException("cannot determine orientation of image - set manually");
      originalPlane = MostLikePlane.getInstance(imageOrientationPatient);
    }

    this.image = image;
    this.cropDimensions = cropDimensions;
    this.filter = filter;
    this.resampleDimensions = resampleDimensions;
    this.pixelSizes = pixelSizes;
    this.padDimensions = padDimensions;
    this.rotation = rotation;
    this.flipX = flipX;
    this.flipY = flipY;
    this.flipZ = flipZ;
    this.targetPlane = targetPlane;
    this.originalPlane = originalPlane;
    this.slicesReversed = slicesReversed;
    this.interpolationType = interpolationType;
    this.subSampleType = subSampleType;
    this.monitorProgress = monitorProgress;
    this.frame = frame;
    this.outputHolder = outputHolder;
    // With no holder to receive the result, the output always goes to disk, whatever the caller
    // asked for.
    this.writeToDisk = writeToDisk || outputHolder == null;

    // When writing to disk without a name, the user picks the file here, during construction and
    // on the caller's thread. The chooser opens in the input image's directory, or in the default
    // directory if the image has no suggested name or that name has no parent. Dismissing the
    // chooser aborts construction with an InvalidArgumentException.
    if (this.writeToDisk && outputFileName == null)
    {
      // get the directory from the input image
      String inputImageName = image.getSuggestedFileName();
      File inputImageParentDir = null;
      if (inputImageName != null)
        inputImageParentDir = (new File(inputImageName)).getParentFile();

      // create a file chooser, based on the input image directory
      ImageFileChooser.SaveChooser chooser =
              new ImageFileChooser.SaveChooser(image.getClass(),
                                               /* use the input image parent directory, else the default directory: */
                                               inputImageParentDir == null ? null : inputImageParentDir.getAbsolutePath());
      /* if the Select button was pressed, use the selected file as the output: */
      int fileChooserResult = chooser.showDialog(frame);
      if (fileChooserResult == JFileChooser.APPROVE_OPTION)
      {
        File chosenFile = chooser.getSelectedFile();  // get the file to write to
        if (chosenFile == null)
          throw new InvalidArgumentException("no output image specified");
        this.outputFileName = chosenFile.toString();
      }
      else
        throw new InvalidArgumentException("resampling cancelled");
    }
    else
      this.outputFileName = outputFileName;

    // For UNC input images, an existing output file is refused unless the overwrite preference
    // allows it. The check uses the final name, so a file picked in the chooser is covered too.
    if (image instanceof UNCImage && !UNCImage.getPreferredOverwrite())
    { // don't permit overwrite of existing UNCImage unless the preferences state it
      if (this.outputFileName != null)
        if ((new File(this.outputFileName)).exists())
          throw new InvalidArgumentException("output image " + this.outputFileName +
                  " already exists and cannot be overwritten");
    }
  } // constructor for GUI operation


  // instance variables

  /**
   * The image currently being processed.
   */
  private ReadableImage image = null;

  /**
   * The full-path name of the output image file, if output is to be written to disk.
   */
  private final String outputFileName;

  /**
   * The associated ImageResamplerFrame.
   */
  private final ImageResamplerFrame frame;

  /**
   * The holder for the output image (if not written to disk).
   */
  private final ImageViewer outputHolder;

  /**
   * True if the output image is to be written to disk, else the image is owned by the outputHolder.
   */
  private final boolean writeToDisk;

  /**
   * True to display a progress monitor.
   */
  private final boolean monitorProgress;

  /**
   * Crop dimensions to apply to the image before processing, one 2-element int array (low, high) per dimension.
   * Set null if not applicable.
   */
  private final int[][] cropDimensions;

  /**
   * SpatialFilter to apply to the image before processing.
   * Set null if not applicable.
   */
  private final SpatialFilter filter;

  /**
   * Resample dimensions, one per image dimension.
   * Set null if not applicable.
   */
  private final int[] resampleDimensions;

  /**
   * Resample pixel sizes, one per image dimension.
   * Set null if not applicable.
   */
  private final float[] pixelSizes;

  /**
   * Pad dimensions, one per image dimension.
   * Set null if not applicable.
   */
  private final int[] padDimensions;

  /**
   * if non-null, rotate by this angle.
   */
  private final RotationAngle rotation;

  /**
   * If true, flip the image along the x axis (left <-> right).
   */
  private final boolean flipX;

  /**
   * If true, flip the image along the y axis (anterior <-> posterior).
   */
  private final boolean flipY;

  /**
   * If true, flip the image along the z axis (inferior <-> superior).
   */
  private final boolean flipZ;

  /**
   * If non-null, reorient the image to this orientation.
   */
  private final MostLikePlane targetPlane;

  /**
   * If required, the orientation of the original image. Set to null if not applicable.
   */
  private final MostLikePlane originalPlane;

  /**
   * If required, the default slice ordering after reorientation. Set to null if not applicable.
   */
  private final Boolean slicesReversed;

  /**
   * Set the Interpolation Type to apply if resampling the image.
   */
  private final InterpolationType interpolationType;

  /**
   * Set the type of sub-sampling to use if resampling the image.
   */
  private final SubSampleType subSampleType;

  /**
   * Result of the resample operation.
   */
  private WritableImage resultImage = null;

  /**
   * Start the worker thread's execution.
   * <p>
   * This is the method the SwingWorker calls in its separate thread.
   */
  @Override
  public ExitStatus doInBackground()
  {
    //set the scaling thread to a lower priority
    Thread.currentThread().setPriority(Thread.NORM_PRIORITY - 1);

    //perform the resampling:
    try
    {
      // Crop image if required
      if (this.cropDimensions != null)
      {
        // A progress monitor is created only when there is a frame to own it. Each finally block
        // closes it under the same condition, so a monitor is never closed without having been
        // made.
        if (this.frame != null)
          this.monitor = new ProgressMonitor(frame,
                  "Cropping image",
                  "Cropping ...",
                  0, 1);
        try
        {
          // The steps run in a fixed order: crop, filter, resample, pad, flip, rotate, reorient.
          // Each step reads the previous step's output. Reordering them changes which voxels later
          // steps see, for example filtering before cropping would smooth across the crop edge.
          this.resultImage = ImageUtils.crop(this.image, this.cropDimensions, this, this.monitorProgress);

          // garbage collect
          try
          {
            // The worker owns the image it was given. Each step closes its input once the output
            // exists, including the caller's original image on the first step. This frees memory
            // between steps.
            this.image.close();
          }
          catch (IOException e)
          {
            ; // ignore close problems
          }
          // Later steps read this.image, so the new output becomes the next step's input.
          this.image = this.resultImage;
        }
        finally
        {
          if (this.frame != null)
            this.monitor.close();
        }
      } // crop the image

      // Smooth image if required
      if (this.filter != null)
      {
        if (this.frame != null)
          this.monitor = new ProgressMonitor(frame,
                  "Filtering image",
                  "Filtering ...",
                  0, 1);
        try
        {
          this.resultImage = this.filter.filter(this.image, this, this.monitorProgress);

          // garbage collect
          try
          {
            this.image.close();
          }
          catch (IOException e)
          {
            ; // ignore close problems
          }
          this.image = this.resultImage;
        }
        finally
        {
          if (this.frame != null)
            this.monitor.close();
        }
      } // smooth the image

      // Re-sample image if required
      if (this.resampleDimensions != null ||
              this.pixelSizes != null)
      {
        if (this.frame != null)
          this.monitor = new ProgressMonitor(frame,
                  "Resampling image",
                  "Resampling ...",
                  0, 1);
        try
        {
          // If both dimensions and pixel sizes are given, the dimensions win and the pixel sizes
          // are not used for resampling.
          if (this.resampleDimensions != null)
            this.resultImage = ImageUtils.reSample(this.image,
                                                   resampleDimensions,
                                                   this.interpolationType,
                                                   this.subSampleType,
                                                   this,
                                                   this.monitorProgress);
          else if (this.pixelSizes != null)
            this.resultImage = ImageUtils.reSample(this.image,
                                                   this.pixelSizes,
                                                   this.interpolationType,
                                                   this.subSampleType,
                                                   this,
                                                   this.monitorProgress);

          // garbage collect
          try
          {
            this.image.close();
          }
          catch (IOException e)
          {
            ; // ignore close problems
          }
          this.image = this.resultImage;
        }
        catch (InvalidImageException e)
        {
          e.printStackTrace();
          this.errorMessage = e.getMessage();
          return ExitStatus.INVALID_IMAGE_ERROR;
        }
        finally
        {
          if (this.frame != null)
            this.monitor.close();
        }
      } // re-sample the image

      // Pad image if required
      if (this.padDimensions != null)
      {
        if (this.frame != null)
          this.monitor = new ProgressMonitor(this.frame,
                  "Padding image",
                  "Padding ...",
                  0, 1);
        try
        {
          this.resultImage = ImageUtils.pad(this.image, this.padDimensions, this, this.monitorProgress);

          // garbage collect
          try
          {
            this.image.close();
          }
          catch (IOException e)
          {
            ; // ignore close problems
          }
          this.image = this.resultImage;
        }
        catch (InvalidImageException e)
        {
          this.errorMessage = e.getMessage();
          return ExitStatus.INVALID_IMAGE_ERROR;
        }
        finally
        {
          if (this.frame != null)
            this.monitor.close();
        }
      } // pad the image

      // Flip image if required
      if (this.flipX || this.flipY || this.flipZ)
      {
        if (this.frame != null)
          this.monitor = new ProgressMonitor(this.frame,
                  "Flipping",
                  "Flipping ...",
                  0, 1);
        try
        {
          this.resultImage = ImageUtils.flip(this.image, this.flipX, this.flipY, this.flipZ, this, this.monitorProgress);

          // garbage collect
          try
          {
            this.image.close();
          }
          catch (IOException e)
          {
            ; // ignore close problems
          }
          this.image = this.resultImage;
        }
        catch (InvalidImageException e)
        {
          this.errorMessage = e.getMessage();
          return ExitStatus.INVALID_IMAGE_ERROR;
        }
        finally
        {
          if (this.frame != null)
            this.monitor.close();
        }
      } // flip the image

      // Rotate image if required
      if (this.rotation != null)
      {
        if (this.frame != null)
          this.monitor = new ProgressMonitor(this.frame,
                  "Rotating image",
                  "Rotating ...",
                  0, 1);
        try
        {
          this.resultImage = ImageUtils.rotate(this.image, this.rotation, this, this.monitorProgress);

          // garbage collect
          try
          {
            this.image.close();
          }
          catch (IOException e)
          {
            ; // ignore close problems
          }
          this.image = this.resultImage;
        }
        catch (InvalidImageException e)
        {
          this.errorMessage = e.getMessage();
          return ExitStatus.INVALID_IMAGE_ERROR;
        }
        finally
        {
          if (this.frame != null)
            this.monitor.close();
        }
      } // rotate the image

      // Reorient image if required
      if (this.targetPlane != null)
      {
        if (this.frame != null)
          this.monitor = new ProgressMonitor(this.frame,
                  "Reorienting image",
                  "Reorienting ...",
                  0, 1);
        try
        {
          this.resultImage = ImageUtils.reorient(this.image,
                  this.targetPlane,
                  this.originalPlane,
                  this.slicesReversed,
                  this,
                  this.monitorProgress);

          // garbage collect
          try
          {
            this.image.close();
          }
          catch (IOException e)
          {
            ; // ignore close problems
          }
          this.image = this.resultImage;
        }
        catch (InvalidImageException e)
        {
          this.errorMessage = e.getMessage();
          return ExitStatus.INVALID_IMAGE_ERROR;
        }
        finally
        {
          if (this.frame != null)
            this.monitor.close();
        }
      } // reorient the image

      // Reached only when no step has produced an output. The input is converted to a writable
      // image and then closed, so resultImage is non-null for everything below.
      if (this.resultImage == null) // no resampling was previously done (i.e. nothing has yet set resultImage)
      {
        try
        {
          this.resultImage = ImageUtils.getWritableImage(this.image);
        }
        finally
        {
          // garbage collect
          try
          {
            this.image.close();
          }
          catch (IOException e)
          {
            ; // ignore close problems
          }
        }
      }

      // just add some audit information
      this.resultImage.appendAuditInfo("Vendor", "Example_Imaging_Co");
      this.resultImage.appendAuditInfo("Class that created this image", this.getClass().getName());
      this.resultImage.appendAuditInfo("Build version", Build.getVersion());
      // Crop bounds are recorded counting from 1. For example, a low of 0 and a high of 127 are
      // written as "1:128".
      if (this.cropDimensions != null)
      {
        StringBuilder buf = new StringBuilder();
        for (int i = 0; i < cropDimensions.length; i++)
        {
          buf.append(Integer.toString(cropDimensions[i][0] + 1) + ":" +
                     Integer.toString(cropDimensions[i][1] + 1));
          if (i < cropDimensions.length - 1)
            buf.append(",");
        }
        this.resultImage.appendAuditInfo("Crop dimensions", buf.toString());
      }
      if (this.filter != null)
        this.resultImage.appendAuditInfo("Filter", this.filter.toString());
      if (this.resampleDimensions != null || this.pixelSizes != null)
      {
        StringBuilder buf = new StringBuilder();
        if (this.resampleDimensions != null)
        {
          for (int i = 0; i < resampleDimensions.length; i++)
          {
            buf.append(resampleDimensions[i]);
            if (i < resampleDimensions.length - 1)
              buf.append(",");
          }
          this.resultImage.appendAuditInfo("Resampled image dimensions", buf.toString());

        }
        else if (this.pixelSizes != null)
        {
          for (int i = 0; i < pixelSizes.length; i++)
          {
            buf.append(pixelSizes[i]);
            if (i < pixelSizes.length - 1)
              buf.append(",");
          }
          this.resultImage.appendAuditInfo("Resampled pixel sizes", buf.toString());

        }
        // Interpolation and sub-sample types are recorded only when a resample step was requested.
        // These two fields must be non-null in that case.
        this.resultImage.appendAuditInfo("Interpolation type", this.interpolationType.toString());
        this.resultImage.appendAuditInfo("Sub-sample type", this.subSampleType.toString());

      } // resample operation was applied

      if (this.padDimensions != null)
      {
        StringBuilder buf = new StringBuilder();
        for (int i = 0; i < padDimensions.length; i++)
        {
          buf.append(Integer.toString(padDimensions[i]));
          if (i < padDimensions.length - 1)
            buf.append(",");
        }
        this.resultImage.appendAuditInfo("Pad dimensions", buf.toString());
      }

      // For reorientation the original plane is always known here, because the constructor fills
      // it in from the image when the caller did not.
      if (this.originalPlane != null)
        this.resultImage.appendAuditInfo("Original orientation", this.originalPlane.toString());

      if (this.targetPlane != null)
      {
        this.resultImage.appendAuditInfo("New orientation", this.targetPlane.toString());
        // A null slice ordering is recorded as "<unknown>" rather than left out.
        this.resultImage.appendAuditInfo("Slices are reversed",
                (this.slicesReversed == null) ? "<unknown>" :
                        this.slicesReversed.toString());
      }

      // audit data about the input image
      String inputName = "<unknown>";
      if (this.resultImage.getSuggestedFileName() != null)
        inputName = this.resultImage.getSuggestedFileName();
      this.resultImage.appendAuditInfo("Input image", inputName);

      // set min and max values for the output image
      try
      {
        double[] mmDouble = this.resultImage.getPresentationPixelDataType().getMinMax(this.resultImage.getPix());
        // The integer cast below is valid only when both extremes fit in an int. Otherwise the
        // image's existing min and max are left unchanged.
        if (!(mmDouble[0] >= (double) Integer.MIN_VALUE && mmDouble[1] <= (double) Integer.MAX_VALUE))
        {
          // unlikely to get here (but just in case) leave the default values
          ;
        }
        else // set the image min and max to the values
        {
          // Flooring the minimum and ceiling the maximum widens the range, so no pixel falls
          // outside it. For example, data spanning -0.4 to 254.2 gets a min of -1 and a max of
          // 255.
          int minInt = (int) Math.floor(mmDouble[0]); // ensure we always have extra headroom rather than cutting off
          int maxInt = (int) Math.ceil(mmDouble[1]);  // a little bit by truncating to an integer
          this.resultImage.setMinMax(minInt, maxInt);
        }
      }
      catch (Exception e)
      { // something went wrong; reset the min and max
        // Any failure while scanning the pixels leaves the min and max set to 0,0.
        this.resultImage.setMinMax(0, 0);
      }

      // Write out the image, or display it
      if (!this.isCancelled() && this.resultImage != null)
      {
        if (this.writeToDisk)
        {
          try
          {
            this.resultImage.write(this.outputFileName);
          }
          catch (InvalidImageException e)
          {
            this.errorMessage = e.getMessage();
            ImageUtils.closeImages(this.resultImage);
            return ExitStatus.IMAGE_CREATE_ERROR;
          }
          catch (IOException e)
          {
            this.errorMessage = e.getMessage();
            ImageUtils.closeImages(this.resultImage);
            return ExitStatus.IO_ERROR;
          }
          // close the image
          try
          {
            // A close failure after a successful write is reported as a write error, because
            // closing may still be flushing data.
            this.resultImage.close();
          }
          catch (IOException | InvalidImageException e)
          {
            this.errorMessage = "problem closing output image: " + e.getMessage();
            return ExitStatus.IMAGE_WRITE_ERROR;
          }
        }
        else
        {
          this.resultImage.setSuggestedFileName("ResampledImage");
          // The result is shown only if the viewer agrees to unload its current image. If it
          // refuses, the result is not displayed.
          if (this.outputHolder.unloadImage())
            this.outputHolder.setImage(this.resultImage);
          else
            ImageUtils.closeImages(this.resultImage);
        }
      }
    }
    catch (IllegalArgumentException | InvalidArgumentException e)
    {
      this.errorMessage = e.getMessage();
      return ExitStatus.INVALID_ARGUMENT;
    }
    catch (InvalidImageException e)
    {
      this.errorMessage = e.getMessage();
      return ExitStatus.INVALID_IMAGE_ERROR;
    }
    catch (CancelledException e)
    {
      // Marks the task cancelled without interrupting this thread, which is already returning.
      this.cancel(false);
      return ExitStatus.CANCELLED_BY_USER;
    }
    catch (OutOfMemoryError e)
    {
      this.errorMessage = "not enough memory - contact support for information about how to increase the amount of memory available to Jim";
      return ExitStatus.OUT_OF_MEMORY;
    }
    catch (Throwable e)
    { // catch any runtime exceptions
      ErrorConsole.report(e);
      this.errorMessage = e.toString();
      return ExitStatus.INTERNAL_ERROR;
    }

    return ExitStatus.NORMAL;

  } // doInBackground()

  /**
   * Called by the AWT event dispatch thread when the background task is complete or cancelled.
   */
  @Override
  public void done()
  {
    // clean up resources
    if (this.frame != null)
    {
      // The frame forgets this worker before super.done() runs, so it is no longer listed as
      // running when completion is handled.
      this.frame.removeActionWorker(this);
      this.frame.showStatus("resampling done");
    }

    super.done();

    // Errors are shown only when there is a frame. A non-GUI caller must read the error message
    // itself.
    if (this.errorMessage != null)
      if (this.frame != null)
      {
        this.frame.showStatus(this.errorMessage);
        this.frame.showError(this.errorMessage);
      }
  } // done()


} // ResampleWorker class
