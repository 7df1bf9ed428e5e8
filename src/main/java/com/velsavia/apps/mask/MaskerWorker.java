package com.velsavia.apps.mask;

import com.velsavia.dynamic.DynamicMaskSelectorWorker;
import com.velsavia.image.ComplexMode;
import com.velsavia.image.ImageFileChooser;
import com.velsavia.image.ImageUtils;
import com.velsavia.image.ImageWriter;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.ParameterNotSetException;
import com.velsavia.image.PixelDataType;
import com.velsavia.image.ReadableImage;
import com.velsavia.image.WritableImage;
import com.velsavia.imagedisplay.ImageViewer;
import com.velsavia.multisliceimage.roi.CombineMode;
import com.velsavia.multisliceimage.roi.Marker;
import com.velsavia.multisliceimage.roi.MaskAction;
import com.velsavia.multisliceimage.roi.MaskMode;
import com.velsavia.multisliceimage.roi.ROI;
import com.velsavia.platform.ErrorConsole;
import com.velsavia.platform.ExitStatus;
import com.velsavia.util.BitSet;
import com.velsavia.util.Build;
import com.velsavia.util.CancelledException;
import com.velsavia.util.ImageOrganiserFrame;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.MonitorWorker;

import java.io.File;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JFileChooser;
import javax.swing.ProgressMonitor;

/**
 * The Jim Masker background worker.
 * <p>
 * The supplied image (which can be binary, greyscale, RGB by plane, RGB packed) will be masked either by a mask image, or by ROIs.
 *
 */
public class MaskerWorker extends MonitorWorker
{
   /**
    * Our package path.
    */
   static final String packagePath = "com/velsavia/apps/mask";

   /**
    * The default background value.
    */
   final static double defaultBackground = 0.0D;

   /**
    * The default auto-combine setting.
    */
   final static boolean autoCombine = true;

   /**
    * The default auto-mask setting.
    */
   final static boolean autoMask = true;
   /**
    * The default value of {@link #combineMode}.
    */
   final static CombineMode defaultCombineMode = CombineMode.XOR;

   /**
    * The default value for whether ROIs are to be inverted.
    */
   final static boolean defaultInvert = false;
   /**
    * The mask, in the form of a {@link BitSet} image.
    */
   private final MaskBitSet maskBits;
   /**
    * The total number of slices in the mask image, or 0 if ROIs are used.
    */
   private final int nMaskSlices;
   /**
    * The list of ROIs to use when masking the image.
    */
   private final List<ROI> rois;
   /**
    * The masked image.
    */
   private final WritableImage outputImage;
   /**
    * The background intensity to use for the masked image.
    */
   private double backgroundValue;
   /**
    * How multiple ROIs are combined.
    */
   private final CombineMode combineMode;
   /**
    * Masking action.
    */
   private final MaskAction maskAction;
   /**
    * Type of masking action to apply.
    */
   private final MaskMode maskMode;
   /**
    * If true, the masked image will be a binary image, with the pixels value set to 1.0 everywhere inside the ROI.
    */
   private final boolean binaryOutput;
   /**
    * The window that displays messages.
    */
   private final ImageOrganiserFrame frame;
   /**
    * The viewer that receives the masked image when it is not written to a file.
    */
   private final ImageViewer imageStore;
   /**
    * If true, the output image is written to a file and closed when masking is finished.
    */
   private final boolean closeOutput;
   /**
    * Verbose flag.
    */
   private final boolean verbose;

   /**
    * Creates a new instance of a MaskerWorker.
    *
    * @param inputImage            the image to be masked.
    * @param mask                  a binary ("boolean") mask image to be used.
    * @param rois                  the regions of interest to be used for masking.
    * @param tempFile              the file recorded in the audit information as the mask source, or null.
    * @param background            the background intensity to use for the masked image.
    * @param combineMode           how multiple ROIs are combined.
    * @param maskAction            masking action.
    * @param maskMode              specifies the type of masking action to apply.
    * @param binaryOutput          if true, the masked image will be a binary image, with the pixels value set to 1.0 everywhere inside the ROI.
    * @param outputFileName        the name of the file in which to store the modified image. If null, an interactive dialog will be raised.
    * @param verbose               if true, progress will be reported.
    * @throws InvalidArgumentException if it appears that the mask image is unsuitable.
    * @throws InvalidImageException if the pixels of the mask image cannot be read.
    */
   public MaskerWorker(final ReadableImage inputImage,
                       final ReadableImage mask,
                       final List<ROI> rois,
                       final File tempFile,
                       final double background,
                       final CombineMode combineMode,
                       final MaskAction maskAction,
                       final MaskMode maskMode,
                       final boolean binaryOutput,
                       final String outputFileName,
                       final boolean verbose)
           throws InvalidArgumentException, InvalidImageException
   {
      // Command-line form: there is no frame or viewer and writeToFile is true, so the output is
      // always written to a file and closed at the end. A null outputFileName raises a save
      // dialog.
      this(inputImage, mask, rois, tempFile, background, combineMode, maskAction, maskMode, binaryOutput, (ImageOrganiserFrame) null, (ImageViewer) null, outputFileName, true, verbose);
   }

   /**
    * Creates a new instance of a MaskerWorker.
    *
    * @param inputImage            the image to be masked.
    * @param mask                  a binary ("boolean") mask image to be used.
    * @param rois                  the regions of interest to be used for masking.
    * @param tempFile              the file recorded in the audit information as the mask source, or null.
    * @param background            the background intensity to use for the masked image.
    * @param combineMode           how multiple ROIs are combined.
    * @param maskAction            masking action.
    * @param maskMode              specifies the type of masking action to apply.
    * @param binaryOutput          if true, the masked image will be a binary image, with the pixels value set to 1.0 everywhere inside the ROI.
    * @param frame                 window to use for messages.
    * @param imageStore            the image store to use for the masked image.
    * @param writeToFile           If true, the masked image will be written to a file.
    * @throws InvalidArgumentException if it appears that the mask image is unsuitable.
    * @throws InvalidImageException if the pixels of the mask image cannot be read.
    */
   public MaskerWorker(final ReadableImage inputImage,
                       final ReadableImage mask,
                       final List<ROI> rois,
                       final File tempFile,
                       final double background,
                       final CombineMode combineMode,
                       final MaskAction maskAction,
                       final MaskMode maskMode,
                       final boolean binaryOutput,
                       final ImageOrganiserFrame frame,
                       final ImageViewer imageStore,
                       final boolean writeToFile)
           throws InvalidArgumentException, InvalidImageException
   {
      // GUI form: verbose is off and no file name is given. When writeToFile is true, the user is
      // asked for the output file.
      this(inputImage, mask, rois, tempFile, background, combineMode, maskAction, maskMode, binaryOutput, frame, imageStore, (String) null, writeToFile, false);
   }

   /**
    * Creates a new instance of a MaskerWorker.
    *
    * @param inputImage            the image to be masked.
    * @param mask                  a binary ("boolean") mask image to be used.
    * @param rois                  the regions of interest to be used for masking.
    * @param tempFile              the file recorded in the audit information as the mask source, or null.
    * @param background            the background intensity to use for the masked image.
    * @param combineMode           how multiple ROIs are combined.
    * @param maskAction            masking action.
    * @param maskMode              specifies the type of masking action to apply.
    * @param binaryOutput          if true, the masked image will be a binary image, with the pixels value set to 1.0 everywhere inside the ROI.
    * @param frame                 window to use for messages.
    * @param imageStore            the image store to use for the masked image.
    * @param outputFileName        the name of the file in which to store the modified image.
    * @param writeToFile           If true, the masked image will be written to a file.
    * @param verbose               if true, progress will be reported.
    * @throws InvalidArgumentException if it appears that the mask image is unsuitable.
    * @throws InvalidImageException if the pixels of the mask image cannot be read.
    */
   MaskerWorker(final ReadableImage inputImage,
                final ReadableImage mask,
                final List<ROI> rois,
                final File tempFile,
                final double background,
                final CombineMode combineMode,
                final MaskAction maskAction,
                final MaskMode maskMode,
                final boolean binaryOutput,
                final ImageOrganiserFrame frame,
                final ImageViewer imageStore,
                final String outputFileName,
                final boolean writeToFile,
                final boolean verbose)
           throws InvalidArgumentException, InvalidImageException
   {
      super(frame, "Masker");
      this.frame = frame;
      this.imageStore = imageStore;
      this.combineMode = combineMode;
      this.maskAction = maskAction;
      this.maskMode = maskMode;
      this.binaryOutput = binaryOutput;
      // A binary output sets every pixel to 1 and then writes the background into masked pixels.
      // The background must therefore be 0, or the masked pixels could not be told apart.
      double bg = background;
      if (binaryOutput)
      {
         if (bg != 0.0D)
         {
            bg = 0.0D;
            if (verbose)
               System.err.println(this.getProgName() + ": WARNING: background pixel value set to 0 in binary output image.");
            if (frame != null)
               frame.showStatus("WARNING: background pixel value set to 0 in binary output image");
         }
      }
      this.backgroundValue = bg;
      this.verbose = verbose;
      // The output is closed at the end unless a viewer is given and writeToFile is false. So
      // whenever closeOutput is false, imageStore is non-null, and doInBackground relies on that.
      boolean closeOutp = true;
      if (imageStore != null)
         closeOutp &= writeToFile;
      this.closeOutput = closeOutp;
      // The output image is built, and possibly written to disk through a dialog, before the
      // mask/ROI check below. An invalid argument combination can therefore fail after that work
      // is done.
      this.outputImage = this.createOutputImage(inputImage, mask, tempFile, outputFileName, this.closeOutput);
      try
      {
         // The input is no longer needed once the output image exists. Close errors are ignored so
         // construction still succeeds.
         inputImage.close();
      }
      catch (InvalidImageException | IOException e)
      {
      }
      // A mask image takes precedence, and any supplied ROIs are then ignored. Exactly one of
      // maskBits and rois is non-null after construction.
      if (mask != null)
      {
         this.maskBits = new MaskBitSet(mask);
         this.nMaskSlices = mask.getTotalNSlices();
         this.rois = null;
      }
      else
      {
         if (rois == null)
            throw new InvalidArgumentException("invalid arguments: neither a mask image nor ROIs were supplied");
         this.rois = rois;
         this.maskBits = null;
         this.nMaskSlices = 0;
      }
   }

   /**
    * Create an output image for the masked image.
    *
    * @param inputImage            the image to be masked.
    * @param mask                  a binary ("boolean") mask image to be used.
    * @param tempFile              the file recorded in the audit information as the mask source, or null.
    * @param outputFileName        as read, the user defined output filename; if null, the user will be asked.
    * @param writeToFile           if true, the output will be written to a file and reopened from it.
    * @return the output image.
    * @throws InvalidArgumentException if the arguments are invalid.
    */
   WritableImage createOutputImage(final ReadableImage inputImage,
                                   final ReadableImage mask,
                                   final File tempFile,
                                   String outputFileName,
                                   final boolean writeToFile)
           throws InvalidArgumentException
   {
      try
      {
         if (mask != null)
         {
            final int nColsImage = inputImage.getNCols();
            final int nRowsImage = inputImage.getNRows();
            final int nSlicesImage = inputImage.getNSlices();
            final int nTotalSlicesImage = inputImage.getTotalNSlices();
            final int nDimImage = inputImage.getNDim();
            final int nDimMask = mask.getNDim();
            // The mask may have fewer dimensions than the image, such as a 3-D mask on a 4-D
            // image. It is then reused for every volume.
            if (nDimMask > nDimImage)
            {
               if (this.frame != null)
                  this.frame.showStatus("invalid mask image");
               throw new InvalidArgumentException("cannot mask a " + nDimImage + "-dimensional image with a " + nDimMask + "-dimensional mask image");
            }
            if (mask.getNCols() != nColsImage)
            {
               if (this.frame != null)
                  this.frame.showStatus("invalid mask image");
               throw new InvalidArgumentException("invalid mask image:  number of columns (" + mask.getNCols() + ") is different from image to be masked (" + nColsImage + ")");
            }
            if (mask.getNRows() != nRowsImage)
            {
               if (this.frame != null)
                  this.frame.showStatus("invalid mask image");
               throw new InvalidArgumentException("invalid mask image:  number of rows (" + mask.getNRows() + ") is different from image to be masked (" + nRowsImage + ")");
            }
            // Slice counts are compared only when the dimensionalities differ. When they match,
            // only the total-slice divisibility test below applies.
            if (nDimImage != nDimMask)
            {
               if (mask.getNSlices() != nSlicesImage)
               {
                  if (this.frame != null)
                     this.frame.showStatus("invalid mask image");
                  throw new InvalidArgumentException("invalid mask image:  number of slices (" + mask.getNSlices() + ") is different from image to be masked (" + nSlicesImage + ")");
               }
            }
            // The image's total slice count must be a whole multiple of the mask's. For example, a
            // 40-slice image passes with a 10-slice mask but is rejected with a 12-slice mask.
            if (nTotalSlicesImage % mask.getTotalNSlices() != 0)
            {
               if (this.frame != null)
                  this.frame.showStatus("invalid mask image");
               throw new InvalidArgumentException("invalid mask image:  cannot mask a " + nTotalSlicesImage + "-slice image with a " + mask.getTotalNSlices() + "-slice image");
            }
         }
         WritableImage outp = ImageUtils.getWritableImage(inputImage);

         outp.appendAuditInfo("Vendor", "Example_Imaging_Vendor");
         outp.appendAuditInfo("Class that created this image", this.getClass().getName());
         outp.appendAuditInfo("Build version", Build.getVersion());
         String inputName = "<unknown>";
         if (inputImage != null)
         {
            if (inputImage.getSuggestedFileName() != null)
               inputName = inputImage.getSuggestedFileName();
         }
         outp.appendAuditInfo("Input image", inputName);
         // The background recorded here has not yet been clamped to the pixel type. doInBackground
         // may still round or limit it.
         outp.appendAuditInfo("Background intensity", Double.toString(this.backgroundValue));
         outp.appendAuditInfo("Mask action", this.maskAction.toString());
         outp.appendAuditInfo("Mask mode", maskMode.toString());
         outp.appendAuditInfo("Binary masked image", Boolean.toString(this.binaryOutput));

         // this.maskBits is still null here, because the constructor assigns it only after this
         // method returns.
         DynamicMaskSelectorWorker.appendMaskAuditInfo(outp, null, this.maskBits, tempFile);

         // ROI combine and mode entries are recorded only when a tempFile is supplied.
         if (tempFile != null)
         {
            outp.appendAuditInfo("ROI combine mode", this.combineMode.toString());
            outp.appendAuditInfo("ROI mask mode", this.maskMode.toString());
         }
         if (writeToFile)
         {
            try
            {
               // The save dialog appears only when writing to a file with no name given.
               // Dismissing it, or approving with no file, aborts construction.
               if (outputFileName == null)
               {
                  final ImageFileChooser.SaveChooser chooser = new ImageFileChooser.SaveChooser(ImageUtils.getWritableImageClass(inputImage.getClass().getName()), inputImage.getSuggestedFileName());
                  if (chooser.showDialog(this.frame) == JFileChooser.APPROVE_OPTION)
                  {
                     final File outputFile = chooser.getSelectedFile();
                     if (outputFile == null)
                        throw new InvalidArgumentException("no output image specified");
                     else
                        outputFileName = outputFile.toString();
                  }
                  else
                     throw new InvalidArgumentException("cancelled");
               }
            }
            catch (final ClassNotFoundException e)
            {
            }
            // write the image, then reopen it from the written file
            final String writtenFileName = ImageWriter.write(outp, outputFileName, false, false, this.frame);
            // From here on the returned image is the one reopened from the written file. Masked
            // slices are put into it, and it is closed at the end of doInBackground.
            outp.close();
            outp = ImageUtils.getWritableImage(writtenFileName);
         }
         return outp;
      }
      catch (final InvalidImageException e)
      {
         if (this.frame != null)
            this.frame.showStatus(e.getMessage());
         throw new InvalidArgumentException(e.getMessage(), e);
      }
      catch (final IOException e)
      {
         if (this.frame != null)
            this.frame.showStatus(e.getMessage());
         throw new InvalidArgumentException(e.getMessage(), e);
      }
      catch (final CancelledException e)
      {
         if (this.frame != null)
            this.frame.showStatus("cancelled");
         throw new InvalidArgumentException("cancelled");
      }
      catch (final OutOfMemoryError e)
      {
         if (this.frame != null)
            this.frame.showStatus("out of memory");
         throw new InvalidArgumentException("not enough memory for result");
      }
   }

   /**
    * Create the masked image from the ROIs, and update a frame.
    *
    * @return the exit status of the process.
    */
   @Override
   public ExitStatus doInBackground()
   {
      // The worker runs just below normal priority, so the event dispatch thread takes precedence
      // while slices are masked.
      Thread.currentThread().setPriority(Thread.NORM_PRIORITY - 1);

      try
      {
         boolean wrapSlices = false;
         // Wrapping is considered only for images above 3-D masked by ROIs. In that case ROI slice
         // numbers are matched against a counter that can restart at each volume.
         if (this.outputImage.getNDim() > 3 && this.rois != null)
         {
            int maxROISlice = 0;
            // first work out the highest slice number in the ROIs
            for (final ROI roi : this.rois)
               if (!roi.isDeleted())
                  if (roi.getSlice() > maxROISlice)
                     maxROISlice = roi.getSlice();
            // If any ROI lies beyond the first volume, counter is never reset. ROI slice numbers
            // are then matched against the running slice index across all volumes.
            if (maxROISlice < this.outputImage.getNSlices())
               wrapSlices = true; // the ROIs lie within the first volume, so reuse them for every volume
         }

         if (this.frame != null)
            this.monitor = new ProgressMonitor(this.frame, "Masking slices ", "", 0, this.outputImage.getTotalNSlices());
         else if (this.verbose)
            System.out.print("Masking slices ");
         Object pixels = null;
         float pixelXSize = 1.0f; // default is 1.0 mm
         float pixelYSize = 1.0f; // default is 1.0 mm
         final PixelDataType pt = this.outputImage.getPresentationPixelDataType();
         final int nCols = this.outputImage.getNCols();
         final int nRows = this.outputImage.getNRows();
         final int nSlices = this.outputImage.getNSlices();
         final int totalrawSlices = this.outputImage.getTotalNSlices();
         final int pixelsPerSlice = nCols * nRows;
         // Pixel sizes matter only for ROI geometry. If a size is not set, 1.0 is kept and a
         // warning is printed when verbose.
         if (this.rois != null)
         {
            try
            {
               pixelXSize = this.outputImage.getPixelXSize();
            }
            catch (final ParameterNotSetException e1)
            {
               if (this.verbose)
                  System.err.println(this.getProgName() + ": WARNING: " + e1.getMessage() + ". Assuming 1.0 mm.");
            }
            try
            {
               pixelYSize = this.outputImage.getPixelYSize();
            }
            catch (final ParameterNotSetException e1)
            {
               if (this.verbose)
                  System.err.println(this.getProgName() + ": WARNING: " + e1.getMessage() + ". Assuming 1.0 mm.");
            }
         }

         // The background is clamped to the pixel type's range and rounded for integer types, so
         // the later narrowing casts cannot wrap. For UBYTE, -3.7 becomes 0, 300 becomes 255 and
         // 12.6 becomes 13. For BINARY, 0.4 becomes 0 and 0.6 becomes 1.
         switch (pt)
         {
            case BINARY:
               if (this.backgroundValue < 0)
                  this.backgroundValue = 0.0;
               if (this.backgroundValue > 1)
                  this.backgroundValue = 1.0;
               this.backgroundValue = (int) Math.round(this.backgroundValue);
               break;
            case BYTE:
               if (this.backgroundValue < (double) Byte.MIN_VALUE)
                  this.backgroundValue = (double) Byte.MIN_VALUE;
               if (this.backgroundValue > (double) Byte.MAX_VALUE)
                  this.backgroundValue = (double) Byte.MAX_VALUE;
               this.backgroundValue = (int) Math.round(this.backgroundValue);
               break;
            case UBYTE:
            case RGB_BY_PLANE:
            case RGB_INTERLACED:
            case COLOURPACKED:
               if (this.backgroundValue < 0)
                  this.backgroundValue = 0.0;
               if (this.backgroundValue > 255)
                  this.backgroundValue = 255.0;
               this.backgroundValue = (int) Math.round(this.backgroundValue);
               break;
            case SHORT:
               if (this.backgroundValue < (double) Short.MIN_VALUE)
                  this.backgroundValue = (double) Short.MIN_VALUE;
               if (this.backgroundValue > (double) Short.MAX_VALUE)
                  this.backgroundValue = (double) Short.MAX_VALUE;
               this.backgroundValue = (int) Math.round(this.backgroundValue);
               break;
            case USHORT:
               if (this.backgroundValue < 0)
                  this.backgroundValue = 0.0;
               if (this.backgroundValue > 65535.0)
                  this.backgroundValue = 65535.0;
               this.backgroundValue = (int) Math.round(this.backgroundValue);
               break;
            case INT:
               if (this.backgroundValue < (double) Integer.MIN_VALUE)
                  this.backgroundValue = (double) Integer.MIN_VALUE;
               if (this.backgroundValue > (double) Integer.MAX_VALUE)
                  this.backgroundValue = (double) Integer.MAX_VALUE;
               this.backgroundValue = (int) Math.round(this.backgroundValue);
               break;
            case UINT:
               if (this.backgroundValue < 0)
                  this.backgroundValue = 0.0;
               // The upper bound is 2^32 - 1. Math.round returns a long here, so the value is not
               // squeezed into an int.
               if (this.backgroundValue > 4.294967295E09)
                  this.backgroundValue = 4.294967295E09;
               this.backgroundValue = Math.round(this.backgroundValue);
               break;
            case LONG:
               if (this.backgroundValue < (double) Long.MIN_VALUE)
                  this.backgroundValue = (double) Long.MIN_VALUE;
               if (this.backgroundValue > (double) Long.MAX_VALUE)
                  this.backgroundValue = (double) Long.MAX_VALUE;
               this.backgroundValue = Math.round(this.backgroundValue);
               break;
            case FLOAT:
               break;
            case DOUBLE:
               break;
            // Unsupported pixel types are rejected before any slice is read or written.
            default:
               this.errorMessage = "cannot handle images of type " + pt.toString();
               return ExitStatus.INVALID_ARGUMENT;
         }

         // counter indexes the mask slice or ROI slice for the current output slice. frameCounter
         // indexes the output slice itself.
         int counter = 0;
         // These start at the opposite extremes. If no slice updates them, the test after the loop
         // skips setMinMax.
         int minimum = Integer.MAX_VALUE;
         int maximum = Integer.MIN_VALUE;

         for (int frameCounter = 0; frameCounter < totalrawSlices; frameCounter++)
         {
            try
            {
               this.checkCancelled("Masking slice " + Integer.toString(frameCounter), frameCounter);
            }
            catch (final CancelledException e1)
            {
               // don't report anything - already done elsewhere
               return ExitStatus.CANCELLED_BY_USER;
            }
            if (this.verbose)
               System.out.print(Integer.toString(frameCounter + 1) + " ");
            {
               // The array from the previous slice is passed back in for the next read.
               pixels = this.outputImage.getSlice(pixels, frameCounter);
            }

            // The fill must happen before the mask or ROIs are applied. Only pixels left unmasked
            // keep the value 1.
            if (this.binaryOutput)
            {
               // if we're only interested in producing a binary mask image, then set all values in the
               // slice to 1, before we apply the BitSet of regions to be set to background value.
               for (int i = 0; i < nCols * nRows; i++)
                  pt.setValue(pixels, i, 1.0D);
            }
            if (this.maskBits != null)
            {
               // apply the mask image to the slice
               final BitSet sliceBits = this.maskBits.get(counter * pixelsPerSlice, (counter + 1) * pixelsPerSlice);
               try
               {
                  final int[] range = applyMask(pixels, pt, sliceBits, pixelsPerSlice, this.maskAction, this.backgroundValue);
                  if (range[0] < minimum)
                     minimum = range[0];
                  if (range[1] > maximum)
                     maximum = range[1];
               }
               catch (final IllegalArgumentException e)
               {
                  this.errorMessage = e.getMessage();
                  return ExitStatus.INVALID_IMAGE_ERROR;
               }
            }
            else
            {
               // use the ROIs to mask
               final List<ROI> slice1ROIs = new LinkedList<ROI>();
               for (final ROI roi : this.rois)
                  if (!roi.isDeleted())
                     if (roi.getSlice() == counter)
                        slice1ROIs.add(roi);
               // Every slice is passed through getStats, even one without ROIs, so the mask action
               // and background are always applied to it.
               if (slice1ROIs.size() < 1)
                  slice1ROIs.add(new Marker(0.0D, 0.0D)); // dummy marker - will result in  (almost) an entire slice of masked pixels
               ROI.getStats(slice1ROIs,
                       pixels,
                       pt,
                       nCols,
                       nRows,
                       0,
                       pixelXSize,
                       pixelYSize,
                       this.combineMode,
                       this.maskAction,
                       this.maskMode,
                       this.backgroundValue,
                       (ComplexMode) null);
               // The extremes are tracked only for integer types. They are widened with floor and
               // ceil so the int range still covers the slice values.
               if (pt.isIntegerType())
               {
                  // updated the minimum and maximum values in the image
                  final double[] minMax = pt.getMinMax(pixels);
                  if (minMax[0] < minimum)
                     minimum = (int) Math.floor(minMax[0]);
                  if (minMax[1] > maximum)
                     maximum = (int) Math.ceil(minMax[1]);
               }
            }

            {
               this.outputImage.putSlice(pixels, frameCounter);
            }

            // Example: a 3-D mask of 10 slices on a 4-D image of 5 volumes (50 slices). counter
            // runs 0..9 five times, reusing the mask slices for each volume.
            counter++;
            if (this.maskBits != null)
            {
               if (counter >= this.nMaskSlices)
                  counter = 0;
            }
            else
            {
               if (wrapSlices)
                  if (counter >= nSlices)
                     counter = 0;
            }
         }
         if (minimum != Integer.MAX_VALUE && maximum != Integer.MIN_VALUE)
         {
            try
            {
               // A failure to store the new range is ignored. The masked pixels are already
               // written.
               this.outputImage.setMinMax(minimum, maximum);
            }
            catch (final InvalidImageException e)
            {
            }
         }
      }
      catch (final OutOfMemoryError e)
      {
         this.errorMessage = "not enough memory - contact support for information about how to increase the amount of memory available to Jim";
         return ExitStatus.OUT_OF_MEMORY;
      }
      catch (final Throwable e)
      {
         ErrorConsole.report(e);
         this.errorMessage = e.toString();
         return ExitStatus.INTERNAL_ERROR;
      }
      finally
      {
         if (this.verbose)
            System.out.println("");

         // After cancellation the output is not handed to the viewer; a file-backed output is closed.
         if (!this.isCancelled())
         {
            if (this.outputImage != null)
            {
               if (closeOutput)
                  try
                  {
                     this.outputImage.close();
                  }
                  catch (InvalidImageException | IOException e1)
                  {
                     this.errorMessage = e1.getMessage();
                     // A return in this finally block replaces any status returned from the try
                     // block, including NORMAL.
                     return ExitStatus.IMAGE_WRITE_ERROR;
                  }
               else
               {
                  this.outputImage.setSuggestedFileName("MaskedImage");
                  // The masked image is shown only if the viewer agrees to unload its current
                  // image.
                  if (this.imageStore.unloadImage())
                     this.imageStore.setImage(this.outputImage);
               }
            }
         }
         else if (closeOutput)
            ImageUtils.closeImages(this.outputImage);
      }

      return ExitStatus.NORMAL;
   }

   /**
    * To be run when the worker finishes.
    */
   @Override
   public void done()
   {
      if (this.frame != null)
      {
         // The status is set to "masking complete" first, so any error message below overwrites it
         // in the status line.
         this.frame.showStatus("masking complete");
         this.frame.removeActionWorker(this);
      }

      super.done();

      // Errors are shown only when not cancelled and a frame exists. Without a frame, the message
      // stays in errorMessage.
      if (!this.isCancelled())
      {
         if (this.errorMessage != null)
         {
            if (this.frame != null)
            {
               this.frame.showStatus(this.errorMessage);
               this.frame.showError(this.errorMessage);
            }
         }
      }
   }

   /**
    * Apply a mask to a slice in an image.
    *
    * @param pixels      slice to mask.
    * @param dt          pixel data type of the slice.
    * @param sliceBits   the bits that represent the slice.
    * @param pixelsInROI number of pixels in the ROI.
    * @param maskAction  the type of action to use for masking.
    * @param background  the background intensity where the image is masked out.
    * @return the minimum and maximum values of the masked slice.
    * @throws IllegalArgumentException if the pixel data type cannot be handled.
    */
   public static int[] applyMask(final Object pixels,
                                 final PixelDataType dt,
                                 final BitSet sliceBits,
                                 final int pixelsInROI,
                                 final MaskAction maskAction,
                                 final double background)
           throws IllegalArgumentException
   {
      int minimum = Integer.MAX_VALUE;
      int maximum = Integer.MIN_VALUE;
      // apply the mask to the slice - always do this
      int pixelNum = 0;

      for (int i = 0; i < pixelsInROI; i++)
      {
         boolean maskThisPixel = sliceBits.get(i);
         // A set bit means the pixel is in the mask. For MASK_INSIDE and MASK_INSIDE_SOFT the
         // sense is inverted. A pixel ends up set to the background when maskThisPixel is false.
         if (maskAction == MaskAction.MASK_INSIDE ||
                 maskAction == MaskAction.MASK_INSIDE_SOFT)
            maskThisPixel = !maskThisPixel;
         // The type is tested for every pixel. An unsupported type throws on the first pixel. If
         // pixelsInROI is 0, nothing throws and the sentinels are returned.
         if (dt.equals(PixelDataType.BINARY))
         {
            if (!maskThisPixel)
               ((BitSet) pixels).set(i, !(background < 0.5));
            minimum = 0;
            maximum = 1;
         }
         else if (dt.equals(PixelDataType.BYTE))
         {
            if (!maskThisPixel)
               ((byte[]) pixels)[i] = (byte) background;
            if (((byte[]) pixels)[i] < minimum)
               minimum = ((byte[]) pixels)[i];
            if (((byte[]) pixels)[i] > maximum)
               maximum = ((byte[]) pixels)[i];
         }
         else if (dt.equals(PixelDataType.UBYTE))
         {
            if (!maskThisPixel)
               ((byte[]) pixels)[pixelNum] = (byte) ((int) background & 0xff);
            final int currentByteValue = ((byte[]) pixels)[i] & 0xff;
            if (currentByteValue < minimum)
               minimum = currentByteValue;
            if (currentByteValue > maximum)
               maximum = currentByteValue;
         }
         else if (dt.equals(PixelDataType.SHORT))
         {
            if (!maskThisPixel)
               ((short[]) pixels)[pixelNum] = (short) background;
            if (((short[]) pixels)[pixelNum] < minimum)
               minimum = ((short[]) pixels)[pixelNum];
            if (((short[]) pixels)[pixelNum] > maximum)
               maximum = ((short[]) pixels)[pixelNum];
         }
         else if (dt.equals(PixelDataType.USHORT))
         {
            if (!maskThisPixel)
               ((short[]) pixels)[pixelNum] = (short) ((int) background & 0xffff);
            final int shortVal = ((short[]) pixels)[pixelNum] & 0xffff;
            if (shortVal < minimum)
               minimum = shortVal;
            if (shortVal > maximum)
               maximum = shortVal;
         }
         else if (dt.equals(PixelDataType.INT))
         {
            if (!maskThisPixel)
               ((int[]) pixels)[pixelNum] = (int) background;
            if (((int[]) pixels)[pixelNum] < minimum)
               minimum = ((int[]) pixels)[pixelNum];
            if (((int[]) pixels)[pixelNum] > maximum)
               maximum = ((int[]) pixels)[pixelNum];
         }
         else if (dt.equals(PixelDataType.UINT))
         {
            if (!maskThisPixel)
               ((int[]) pixels)[pixelNum] = (int) ((long) background & 0xffffffffL);
         }
         else if (dt.equals(PixelDataType.LONG))
         {
            if (!maskThisPixel)
               ((long[]) pixels)[pixelNum] = (long) background;
         }
         else if (dt.equals(PixelDataType.FLOAT))
         {
            if (!maskThisPixel)
               ((float[]) pixels)[pixelNum] = (float) background;
         }
         else if (dt.equals(PixelDataType.DOUBLE))
         {
            if (!maskThisPixel)
               ((double[]) pixels)[pixelNum] = background;
         }
         else
            throw new IllegalArgumentException("cannot handle images of type " + dt.toString());
         // pixelNum always equals i.
         pixelNum++;
      }

      return new int[]{minimum, maximum};
   }

}
