package com.velsavia.dynamic;

import com.velsavia.apps.brain.BrainFinder;
import com.velsavia.apps.brain.BrainFinder4;
import com.velsavia.apps.brain.ClassicOptionsPanel;
import com.velsavia.apps.mask.MaskBitSet;
import com.velsavia.image.ComplexMode;
import com.velsavia.image.InputImageSelectionPanel;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.ParameterNotSetException;
import com.velsavia.image.PixelDataType;
import com.velsavia.image.ReadableImage;
import com.velsavia.image.WritableImage;
import com.velsavia.io.UnsetFileException;
import com.velsavia.io.UnsetImageException;
import com.velsavia.multisliceimage.Analyze.ANZPixFormat;
import com.velsavia.multisliceimage.Analyze.NIFTIImage;
import com.velsavia.multisliceimage.roi.CombineMode;
import com.velsavia.multisliceimage.roi.LinearROI;
import com.velsavia.multisliceimage.roi.Marker;
import com.velsavia.multisliceimage.roi.MaskAction;
import com.velsavia.multisliceimage.roi.MaskMode;
import com.velsavia.multisliceimage.roi.ROI;
import com.velsavia.multisliceimage.roi.ROIFileSelectionPanel;
import com.velsavia.platform.ExitStatus;
import com.velsavia.util.AlreadyProcessedException;
import com.velsavia.util.BitSet;
import com.velsavia.util.CancelledException;
import com.velsavia.util.GridBagConstrainer;
import com.velsavia.util.IndeterminateProgressMonitor;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.MessageShower;
import com.velsavia.util.MonitorWorker;
import com.velsavia.util.MultiContrastAnalysisFrame;
import com.velsavia.util.PreferencesSettable;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.prefs.Preferences;

import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import org.apache.commons.cli.Option;

/**
 * A MonitorWorker class to create masks for dynamic images.
 * The mask can be created by:
 * <ol>
 *     <li>max-thresholding</li>
 *     <li>contouring using an ROI file</li>
 *     <li>isolating the brain via the BrainFinder algorithm</li>
 * </ol>
 * If using max-thresholding, then all of the signal points in a given slice
 * location must be below the threshold for the pixel to be masked out.
 * If no mask is desired, then null will be returned from the getBinaryMask() method.
 */
public class DynamicMaskSelectorWorker extends MonitorWorker
{
   /** default brain threshold. */
   public static final float DEFAULT_BT = 0.35f;
   /** command-line option for the brain-threshold option. */
   public static final Option BT_OPTION = (Option)BrainFinder.brainThresholdOption.clone();
   /**
    * The option is a clone, so the description set here is on this copy, not on
    * BrainFinder.brainThresholdOption.
    */
   static
   {
      BT_OPTION.setDescription("Sets the threshold fraction to <frac> (default: " + DEFAULT_BT + ").");
   }

   /** the pixel data type for mask images. */
   private static final PixelDataType MASK_DATA_TYPE = PixelDataType.BINARY;

   private final JFrame parentFrame;
   private final ReadableImage[] inputImages;
   private final boolean useBrainFinder;
   private final Float bT;
   private final List<ROI> maskROIs;
   private final Double threshold;
   private final int nTimes;
   private final int nSliceLocations;
   private final boolean contiguousTimes;
   private final int nSteadyStates;
   private final int nTruncated;
   private final MonitorWorker worker;
   private final boolean verbose;

   /** The created mask, or null if no mask has been created, or an error occurred. */
   private MaskBitSet binaryMask;

   /**
    * Constructor.
    *
    * @param parentFrame      the parent frame, or null if not used interactively.
    * @param name             the name of the worker.
    * @param images           the source dynamic images.
    * @param useBrainFinder   if true, then mask with the Brain Finder algorithm.
    * @param bT               the brain threshold for brain finding (if <code>useBrainFinder</code> is true).
    * @param maskFile         the File of ROIs to use for the mask, or null if no ROIs are used for the mask.
    * @param threshold        the threshold to use to mask out points, or null for no thresholding.
    * @param nTimes           the number of time points.
    * @param nSliceLocations  the number of slice locations.
    * @param contiguousTimes  true if the data is ordered by contiguous time points, otherwise it's sequential by slice location.
    * @param nSteadyStates    the number of initial steady states to ignore.
    * @param nTruncated       the number of points by which to truncate the data.
    * @param worker           if not null, then this is this class's worker.
    * @param verbose          if true, use verbose mode, logging to the standard output.
    *
    * @throws InvalidArgumentException if some required parameters are not set, or brain finding and ROI masking
    *                                  are both set, or brain finding and thresholding are both set.
    */
   public DynamicMaskSelectorWorker(JFrame parentFrame,
                                    String name,
                                    ReadableImage[] images,
                                    boolean useBrainFinder,
                                    Float bT,
                                    File maskFile,
                                    Double threshold,
                                    int nTimes,
                                    int nSliceLocations,
                                    boolean contiguousTimes,
                                    int nSteadyStates,
                                    int nTruncated,
                                    MonitorWorker worker,
                                    boolean verbose) throws InvalidArgumentException
   {
      // The ROI file is read before construction, so a missing, unreadable or ROI-free file fails
      // here with InvalidArgumentException.
      this(parentFrame, name, images, useBrainFinder, bT, getMaskROIs(maskFile), threshold, nTimes, nSliceLocations,
           contiguousTimes, nSteadyStates, nTruncated, worker, verbose);
   } // constructor

   /**
    * Constructor.
    *
    * @param parentFrame      the parent frame, or null if not used interactively.
    * @param name             the name of the worker.
    * @param images           the source dynamic images.
    * @param useBrainFinder   if true, then mask with the BrainFinder algorithm.
    * @param bT               the brain threshold for brain finding (if <code>useBrainFinder</code> is true).
    * @param maskROIs         the list ROIs to use for the mask, or null if no ROIs are used for the mask.
    * @param threshold        the threshold to use to mask out points, or null for no thresholding.
    * @param nTimes           the number of time points.
    * @param nSliceLocations  the number of slice locations.
    * @param contiguousTimes  true if the data is ordered by contiguous time points, otherwise it's sequential by slice location.
    * @param nSteadyStates    the number of initial steady states to ignore.
    * @param nTruncated       the number of points by which to truncate the data.
    * @param worker           if not null, then this is this class's worker.
    * @param verbose          if true, use verbose mode, logging to the standard output.
    *
    * @throws InvalidArgumentException if some required parameters are not set, or brain finding and ROI masking
    *                                  are both set, or brain finding and thresholding are both set.
    */
   public DynamicMaskSelectorWorker(JFrame parentFrame,
                                    String name,
                                    ReadableImage[] images,
                                    boolean useBrainFinder,
                                    Float bT,
                                    List<ROI> maskROIs,
                                    Double threshold,
                                    int nTimes,
                                    int nSliceLocations,
                                    boolean contiguousTimes,
                                    int nSteadyStates,
                                    int nTruncated,
                                    MonitorWorker worker,
                                    boolean verbose) throws InvalidArgumentException

   {
      super(parentFrame, name);
      this.parentFrame = parentFrame;
      // With no worker supplied, this object is its own worker. Cancellation checks and the
      // progress monitor always go through this.worker.
      this.worker = worker == null ? this : worker;

      // At most one of brain finding, ROI masking and thresholding may be requested. A mask image
      // is not a choice here.
      if (useBrainFinder)
      {
         if (maskROIs != null)
            throw new InvalidArgumentException("BrainFinder and ROI masking may not be used together");
         if (threshold != null)
            throw new InvalidArgumentException("BrainFinder and thresholding may not be used together");
      }
      else
      {
         if (maskROIs != null && threshold != null)
            throw new InvalidArgumentException("ROI masking and thresholding may not be used together");
      }

      this.inputImages = images;
      this.useBrainFinder = useBrainFinder;
      this.bT = bT;
      // Brain finding needs a threshold fraction. For the other methods, bT may be null.
      if (this.useBrainFinder && this.bT == null)
         throw new InvalidArgumentException("threshold fraction must be supplied when isolating the brain");
      this.maskROIs = maskROIs;
      this.threshold = threshold;
      this.nTimes = nTimes;
      this.nSliceLocations = nSliceLocations;
      this.contiguousTimes = contiguousTimes;
      this.nSteadyStates = nSteadyStates;
      this.nTruncated = nTruncated;
      this.verbose = verbose;
   } // constructor

   @Override
   public ExitStatus doInBackground()
   {
      MessageShower messageShower = null;
      if (this.getComponent() != null && this.getComponent() instanceof MessageShower)
      {
         messageShower = (MessageShower)this.getComponent();
      }

      // With no masking method chosen, the result is a null mask and a normal exit, not an empty
      // mask.
      if (!this.useBrainFinder && this.maskROIs == null && this.threshold == null)
      {
         this.binaryMask = null; // nothing to do
         return ExitStatus.NORMAL;
      }
      try
      {
         // Image size and pixel spacing come from the first input image only. A spacing that is
         // not set stays at 1.0.
         final int nCols = this.inputImages[0].getNCols(); // width of image
         final int nRows = this.inputImages[0].getNRows(); // height of image
         final int sliceSize = nRows * nCols;
         float pixelXSize = 1.0f;
         float pixelYSize = 1.0f;
         float pixelZSize = 1.0f;
         try
         {
            pixelXSize = this.inputImages[0].getPixelXSize();
         }
         catch (ParameterNotSetException pnse)
         {
            // ignore, and use the default
         }
         try
         {
            pixelYSize = this.inputImages[0].getPixelYSize();
         }
         catch (ParameterNotSetException pnse)
         {
            // ignore, and use the default
         }
         try
         {
            pixelZSize = this.inputImages[0].getPixelZSize();
         }
         catch (ParameterNotSetException pnse)
         {
            // ignore, and use the default
         }
         // One bit per pixel per slice location, indexed as slice * sliceSize + row * nCols + col.
         // Every bit starts clear, so pixels are excluded unless a method sets them.
         BitSet bits = new BitSet(nCols * nRows * this.nSliceLocations);
         this.binaryMask = new MaskBitSet(bits, nCols, nRows, this.nSliceLocations);

         // bring up the progress monitor (but not if this is called from command-line)
         if (this.parentFrame != null && this.worker == this)
            this.worker.indeterminateMonitor = new IndeterminateProgressMonitor(this.getComponent(),
                                                                                "Mask creation in progress ...",
                                                                                "Mask Generator");
         else
            this.worker.checkCancelled("Mask creation in progress ...");

         if (this.maskROIs != null)
         {
            if (this.verbose)
               System.out.print(this.getProgName() + ": masking with ROIs ");
            InputStream is = null;
            try
            {

               // An empty list is reported as an ROI error, not treated as no mask.
               if (this.maskROIs.size() == 0)
               {
                  this.errorMessage = "mask ROIs list contains no ROIs";
                  return ExitStatus.ROI_ERROR;
               }

               // check if there are any ROIs that can be used for masking
               int nUseful = 0;
               Iterator<ROI> iter = this.maskROIs.iterator();
               while (iter.hasNext())
               {
                  ROI r = iter.next();
                  // Only ROIs that are not deleted, not Markers and not LinearROIs count here. If
                  // none are left, this is an ROI error.
                  if (!r.isDeleted() && !(r instanceof Marker) && !(r instanceof LinearROI))
                     nUseful++;
               }
               if (nUseful == 0)
               {
                  this.errorMessage = "mask ROIs list contains no ROIs that can be used for masking";
                  return ExitStatus.ROI_ERROR;
               }

               // we apply the mask slice location by slice location.
               // Create a bitset to store the mask for this location.
               final BitSet mask = new BitSet(sliceSize);
               for (int slice = 0; slice < this.inputImages[0].getTotalNSlices(); slice++)
               {
                  if (this.verbose)
                  {
                     if ((slice % 4) == 0)
                        System.out.print(".");
                  }

                  // find the ROIs relevant to this slice
                  List<ROI> sliceROIs = new LinkedList<ROI>();
                  Iterator<ROI> roiIter = this.maskROIs.iterator();
                  while (roiIter.hasNext())
                  {
                     // Checking for cancellation once per ROI, per slice, lets a long ROI list be
                     // stopped part way.
                     this.worker.checkCancelled();
                     ROI r = roiIter.next();
                     if (!r.isDeleted())
                     {
                        // Maps an ROI's slice index to a slice location, which depends on how the
                        // time series is laid out. With contiguous times in one file, each
                        // location spans nTimes slices, so with nTimes 20 an ROI on slice 45
                        // belongs to location 2. With contiguous times over several files, the ROI
                        // slice is the location itself. With non-contiguous data the locations
                        // repeat, so with 12 locations an ROI on slice 29 belongs to location 5.
                        if (this.contiguousTimes)
                        {
                           if (this.inputImages.length == 1) // contiguous time images in one-file
                           {
                              if ((r.getSlice() / this.nTimes) == slice)
                              {
                                 sliceROIs.add(r);
                              }
                           }
                           else // contiguous time points to location
                           {
                              if (r.getSlice() == slice)
                                 sliceROIs.add(r);
                           }
                        }
                        else // non-contiguous images
                        {
                           // Any ROI whose slice maps to this location is used, whatever its time
                           // point.
                           if ((r.getSlice() % nSliceLocations) == slice)
                           {
                              sliceROIs.add(r);
                           }
                        }
                     }
                  }

                  // make BitSet showing ROIs that will be masked.  We do this by getting the stats from
                  // the ROIs ...
                  BitSet maskBits = null;
                  if (sliceROIs.size() > 0)
                  {
                     // maskBits is the same object as mask, so what getStats writes here is what
                     // the copy loop below reads through mask.
                     maskBits = mask;
                     // All bits are set before the call. getStats then works on this mask, with
                     // ROIs combined by XOR and MASK_OUTSIDE as the action.
                     maskBits.set();
                     ROI.getStats(sliceROIs,
                                  maskBits,
                                  MASK_DATA_TYPE,
                                  nCols,
                                  nRows,
                                  0,
                                  pixelXSize,
                                  pixelYSize,
                                  CombineMode.XOR,
                                  MaskAction.MASK_OUTSIDE,
                                  MaskMode.HALF,
                                  0.0,
                                  (ComplexMode)null);
                  }
                  else // no ROIs that will be masked from this slice
                  {
                     // With no ROIs on this location, every bit is clear, so this whole location
                     // stays out of the mask.
                     mask.clear();
                  }

                  // OK, we've got the mask bits, write them to the mask image
                  int location = slice * sliceSize;
                  for (int pixNo = 0; pixNo < sliceSize; pixNo++)
                  {
                     if (mask.get(pixNo))
                     {
                        this.binaryMask.set(location + pixNo);
                     }
                  }
               }
            }
            finally
            {
               if (is != null)
                  is.close();
               if (this.verbose) System.out.println(" done.");
            }
         }
         else if (this.useBrainFinder)
         {
            if (messageShower != null)
               messageShower.showStatus("isolating brain ...");
            if (this.verbose) System.out.print(this.getProgName() + ": isolating brain ...");
            // Four slice locations or fewer only gives a warning, and brain finding goes ahead.
            if (this.nSliceLocations <= 4)
            {
               if (this.getComponent() != null)
               {
                  JOptionPane.showMessageDialog(this.getComponent(),
                                                "image may not have enough slices for successful Brain Finding",
                                                "Not Enough Slices",
                                                JOptionPane.WARNING_MESSAGE);
               }
               else
               {
                  System.err.println(this.getProgName()
                                        + ": WARNING: image may not have enough slices for successful Brain Finding.");
               }
            }
            try
            {
               // create a mean image from the input images for the BrainFinder
               WritableImage snrImage;
               try
               {
                  // A single-frame float image at the input's size holds the per-location mean
                  // over time, and that is what brain finding works on.
                  snrImage = new NIFTIImage((short)nCols,
                                            (short)nRows,
                                            (short)this.nSliceLocations,
                                            (short)1,
                                            ANZPixFormat.getInstance(PixelDataType.FLOAT));
                  snrImage.setPixelSpacing(new Float[]{
                     pixelXSize, pixelYSize, pixelZSize
                  });
               }
               catch (IOException e)
               {
                  // An IOException while creating the in-memory image is rethrown as
                  // InternalError, not returned as an exit status.
                  throw new InternalError(e.getMessage());
               }

               /* We create the mean images slice by slice, to keep memory usage down.
                */
               for (int slice = 0; slice < this.nSliceLocations; slice++)
               {
                  float[] meanPix = null;
                  // Averages only time points from nSteadyStates up to, but not including, nTimes
                  // - nTruncated. With nTimes 40, 3 steady states and 2 truncated, times 3 to 37
                  // are used, 35 points. At least one point must remain, or meanPix stays null.
                  for (int time = this.nSteadyStates;
                       time < nTimes - this.nTruncated; time++)
                  {
                     this.worker.checkCancelled();
                     Object pix = MultiContrastAnalysisFrame.getSlicePix(slice,
                                                                         time,
                                                                         this.inputImages,
                                                                         this.contiguousTimes,
                                                                         this.nSliceLocations,
                                                                         (MaskBitSet)null,
                                                                         "time point",
                                                                         false);
                     PixelDataType dt = MultiContrastAnalysisFrame.getSliceDataType(slice,
                                                                                    time,
                                                                                    this.inputImages,
                                                                                    this.contiguousTimes,
                                                                                    this.nSliceLocations,
                                                                                    false);
                     if (meanPix == null) // first image
                     {
                        // The first slice's float pixels become the running sum, and later time
                        // points are added into this array.
                        meanPix = dt.getPixelsAsFloat(pix);
                     }
                     else
                     {
                        float[] src = dt.getPixelsAsFloat(pix);
                        for (int i = 0; i < src.length; i++)
                           meanPix[i] += src[i];
                     }
                  }

                  // calculate the means
                  for (int i = 0; i < meanPix.length; i++)
                  {
                     // Divides by the same count of time points used in the sum above, 35 in the
                     // example.
                     meanPix[i] /= (float)(nTimes - this.nSteadyStates - this.nTruncated);
                  }

                  // write this mean to the image as a slice
                  snrImage.putSlice(meanPix, slice);
               }

               if (this.verbose) System.out.print(".");

               double borderThresh;
               double sum = 0.0;
               int count = 0;
               for (int slice = 0; slice < this.nSliceLocations; slice++)
               {
                  float[] location = (float[])snrImage.getSlice(slice);
                  // sample the corners of the slice
                  for (int row = 0; row < nRows; row++)
                  {
                     for (int col = 0; col < nCols; col++)
                     {
                        if ((row < nRows / 8 || row >= nRows * 7 / 8) && (col < nCols / 8 || col >= nCols * 7 / 8))
                        {
                           sum += location[row * nCols + col];
                           count++;
                        }
                     }
                  }
               }
               // Mean of the corner samples, divided by 3. The corners are the pixels in the outer
               // eighth of both rows and columns, found with integer division. For a 256 x 256
               // slice these are rows 0-31 and 224-255 crossed with the same columns, so four 32 x
               // 32 blocks and 4096 pixels per slice. If the corner mean is 30, borderThresh is
               // 10. An image under 8 pixels in either direction has no corner pixels, so count is
               // 0 and the result is NaN.
               borderThresh = sum / (double)count / 3.0;

               double centreThresh;
               sum = 0.0;
               count = 0;
               for (int slice = 0; slice < this.nSliceLocations; slice++)
               {
                  float[] location = (float[])snrImage.getSlice(slice);
                  // sample the centre of the slice
                  for (int row = 0; row < nRows; row++)
                  {
                     for (int col = 0; col < nCols; col++)
                     {
                        if ((row > nRows / 4 && row < nRows * 3 / 4) && (col > nCols / 4 && col < nCols * 3 / 4))
                        {
                           sum += location[row * nCols + col];
                           count++;
                        }
                     }
                  }
               }
               // Mean of the centre samples times 2/3. The bounds are strict, so for 256 x 256
               // this is rows 65-191 by columns 65-191, 127 x 127 = 16129 pixels per slice. If the
               // centre mean is 300, centreThresh is 200.
               centreThresh = sum / (double)count * 2.0 / 3.0;

               // The two parts are added, so with the figures above the threshold is 10 + 200 =
               // 210. If either part is NaN, the threshold is NaN, every comparison below is
               // false, and nothing is zeroed.
               double snrThreshold = borderThresh + centreThresh;
               for (int slice = 0; slice < this.nSliceLocations; slice++)
               {
                  this.worker.checkCancelled();
                  float[] location = (float[])snrImage.getSlice(slice);
                  for (int i = 0; i < location.length; i++)
                  {
                     // Mean pixels below the threshold are zeroed before brain finding, so
                     // BrainFinder4 only sees pixels at or above the combined threshold.
                     if (location[i] < snrThreshold)
                        location[i] = 0.0f; // not in brain
                  }
                  snrImage.putSlice(location, slice);
               }

               if (this.verbose) System.out.print(".");

               // Brain finding shares this.worker, so cancelling this worker also reaches it.
               BrainFinder4 brainFinder = new BrainFinder4(this.worker, snrImage, 1280, this.bT);
               brainFinder.execute();
               ExitStatus brainFinderExitStatus;

               try
               {
                  // get() blocks until brain finding ends.
                  brainFinderExitStatus = brainFinder.get();
                  switch (brainFinderExitStatus)
                  {
                     case NORMAL:
                        break;
                     case CANCELLED_BY_USER:
                        throw new CancelledException("brain finding cancelled");
                     // Any other brain-finder status gives a warning, a null mask and
                     // INTERNAL_ERROR, so callers see the same result as having no mask.
                     default:
                        if (this.getComponent() != null)
                        {
                           JOptionPane.showMessageDialog(this.getComponent(),
                                                         "brain finder failed (cause=" + brainFinderExitStatus + "), continuing without finding brain.",
                                                         "Brain Finder Failed",
                                                         JOptionPane.WARNING_MESSAGE);
                        }
                        else
                        {
                           System.out.println();
                           System.err.println(this.getProgName()
                                                 + ": WARNING: brain finder failed (cause=" + brainFinderExitStatus + "), continuing without finding brain.");
                        }
                        this.binaryMask = null;
                        return ExitStatus.INTERNAL_ERROR;
                  }
               }
               catch (InterruptedException ie)
               {
                  throw new CancelledException();
               }
               catch (CancellationException ce)
               {
                  throw new CancelledException();
               }
               catch (ExecutionException ee)
               {
                  // errorMessage is set here, but no dialog or console warning is shown.
                  this.errorMessage = "brain finding failed: " + ee.getMessage();
                  return ExitStatus.INTERNAL_ERROR;
               }

               // get the mask
               for (int slice = 0; slice < this.nSliceLocations; slice++)
               {
                  this.worker.checkCancelled();
                  float[] pix = (float[])snrImage.getSlice(slice);
                  // OK, we've got the pixels, write them to the mask image
                  int location = slice * sliceSize;
                  for (int pixNo = 0; pixNo < sliceSize; pixNo++)
                  {
                     // Every pixel of snrImage that is non-zero after brain finding becomes a mask
                     // bit. The bit index is slice * sliceSize + pixel, the same layout used by
                     // the other two methods.
                     if (pix[pixNo] != 0.0f)
                     {
                        this.binaryMask.set(location + pixNo);
                     }
                  }
               }
            }
            catch (AlreadyProcessedException ape)
            {
               ape.printStackTrace();
               this.errorMessage = this.getProgName() + ": ERROR: " + ape.getMessage();
               return ExitStatus.INTERNAL_ERROR;
            }
            if (this.verbose) System.out.println(" done.");
         }
         else if (this.threshold != null)
         {
            if (this.verbose) System.out.print(this.getProgName() + ": thresholding ");
            for (int slice = 0; slice < this.nSliceLocations; slice++)
            {
               int location = slice * sliceSize;
               if (this.verbose) System.out.print(".");
               // get data for this slice location for all time points
               float[][] sliceData = new float[this.nTimes - this.nSteadyStates - this.nTruncated][];
               for (int time = this.nSteadyStates, point = 0;
                    time < nTimes - this.nTruncated; time++, point++)
               {
                  this.worker.checkCancelled();
                  PixelDataType dt = MultiContrastAnalysisFrame.getSliceDataType(slice,
                                                                                 time,
                                                                                 this.inputImages,
                                                                                 this.contiguousTimes,
                                                                                 this.nSliceLocations,
                                                                                 false);
                  Object pix = MultiContrastAnalysisFrame.getSlicePix(slice,
                                                                      time,
                                                                      this.inputImages,
                                                                      this.contiguousTimes,
                                                                      this.nSliceLocations,
                                                                      (MaskBitSet)null,
                                                                      "time point",
                                                                      false);
                  sliceData[point] = dt.getPixelsAsFloat(pix);
               }
               // get the mask
               for (int i = 0; i < sliceSize; i++)
               {
                  boolean allBelow = true;
                  // A pixel goes into the mask as soon as any used time point reaches the
                  // threshold. It is left out only when every point is below it. With threshold
                  // 100, the series 20, 80, 120 is kept and 20, 80, 99 is left out.
                  for (int time = 0; time < nTimes - this.nSteadyStates - this.nTruncated; time++)
                  {
                     if (sliceData[time][i] >= this.threshold)
                     {
                        allBelow = false;
                        break;
                     }
                  }
                  if (!allBelow)
                     this.binaryMask.set(location + i);
               }
            }
            if (this.verbose) System.out.println(" done.");
         }
      }
      catch (InvalidArgumentException iae)
      {
         this.errorMessage = "mask selection failed: " + iae.getMessage();
         return ExitStatus.INVALID_IMAGE_ERROR;
      }
      catch (IOException ioe)
      {
         this.errorMessage = "mask selection failed: " + ioe.getMessage();
         return ExitStatus.IO_ERROR;
      }
      catch (InvalidImageException iie)
      {
         this.errorMessage = "mask selection failed: " + iie.getMessage();
         return ExitStatus.INVALID_IMAGE_ERROR;
      }
      catch (CancelledException ce)
      {
         // Cancellation from any method ends up here.
         this.errorMessage = "cancelled";
         return ExitStatus.CANCELLED_BY_USER;
      }
      finally
      {
         // The monitor is closed unless the user already cancelled it, and this also runs on early
         // returns.
         if (this.indeterminateMonitor != null)
            if (!this.indeterminateMonitor.isCanceled())
               this.indeterminateMonitor.close();
      }

      return ExitStatus.NORMAL;

   } // doInBackground() method


   /**
    * Gets the calculated binary mask.
    *
    * @return The mask, or null if no mask has been created, or an error occurred.
    */
   public MaskBitSet getBinaryMask()
   {
      return this.binaryMask;
   } // getBinaryMask() method

   /**
    * Gets the mask ROIs from a file.
    *
    * @param fileName the name of the ROI file, or null for no ROI masking.
    *
    * @return the list of ROIs.
    *
    * @throws InvalidArgumentException if the ROI file is not valid.
    */
   public static List<ROI> getMaskROIs(String fileName) throws InvalidArgumentException
   {
      // A null name means no ROI masking and gives a null list, not an exception.
      if (fileName == null)
         return (List<ROI>)null;

      return getMaskROIs(new File(fileName));

   }

   /**
    * Gets the mask ROIs from a file.
    *
    * @param file the File containing the ROIs, or null for no ROI masking
    *
    * @return the list of ROIs.
    *
    * @throws InvalidArgumentException if the ROI file is not valid.
    */
   public static List<ROI> getMaskROIs(File file) throws InvalidArgumentException
   {
      if (file == null)
         return (List<ROI>)null;

      // A missing file is rejected before any attempt to open it.
      if (!file.exists())
         throw new InvalidArgumentException("the mask ROI file does not exist");

      // get the ROIs
      try (InputStream is = new FileInputStream(file))
      {
         List<ROI> rois = ROI.getROIs(is);
         // Remove any deleted ROIs.
         Iterator<ROI> iterator = rois.iterator();
         while (iterator.hasNext())
         {
            ROI r = iterator.next();
            // Deleted ROIs are dropped. A file holding only deleted ROIs is treated the same as an
            // empty one.
            if (r.isDeleted())
            {
               iterator.remove();
            }
         }
         if (rois.size() == 0)
         {
            throw new InvalidArgumentException("the mask ROI file contains no ROIs");
         }

         return rois;
      }
      catch (FileNotFoundException fnfe)
      {
         throw new InvalidArgumentException("the mask ROI file does not exist");
      }
      catch (IOException ioe)
      {
         // Read errors keep their cause.
         throw new InvalidArgumentException("could not read the mask ROIs: " + ioe.getMessage(), ioe);
      }
   } // getMaskROIs() method

   /**
    * Add audit info to an image for mask parameters.
    *
    * @param image     the output image.
    * @param threshold a threshold that was applied to select the mask, or null.
    * @param mask      the mask image.
    * @param roiFile   a File of ROIs used for the mask, or null if no ROI file was used.
    */
   public static void appendMaskAuditInfo(WritableImage image,
                                          Double threshold,
                                          MaskBitSet mask,
                                          File roiFile)
   {
      // This overload never records a brain threshold.
      appendMaskAuditInfo(image, false, (Float)null, threshold, mask, roiFile);
   }

   /**
    * Add audit info to an image for mask parameters.
    *
    * @param image      The <code>WritableImage</code> to add the audit info to.
    * @param brainFinder if true, use the Brain Finder algorithm to isolate the brain.
    * @param bT         the brain threshold for brain finding (only applicable if <code>brainFinder</code> is true).
    * @param threshold  a threshold that was applied to select the mask, or null for no thresholding.
    * @param mask       the binary mask image.
    * @param roiFile    a File of ROIs to use for the mask, or null if no ROI file was used.
    */
   public static void appendMaskAuditInfo(WritableImage image,
                                          boolean brainFinder,
                                          Float bT,
                                          Double threshold,
                                          MaskBitSet mask,
                                          File roiFile)
   {
      try
      {
         // bT is recorded only when brain finding was used and a value was given.
         if (brainFinder && bT != null)
         {
            image.appendAuditInfo("BrainFinder bT", Float.toString(bT));
         }

         if (threshold != null)
         {
            image.appendAuditInfo("Threshold", Double.toString(threshold));
         }

         if (mask != null)
         {
            // Records the mask's suggested file name, not the mask contents.
            image.appendAuditInfo("Mask image", mask.getSuggestedFileName());
         }

         if (roiFile != null)
         {
            image.appendAuditInfo("Mask ROI file", roiFile.getAbsolutePath());
         }
      }
      catch (IOException ex)
      {
      }
   } // appendMaskAuditInfo() method

   /**
    * A panel that allows selection of a mask type for dynamic images.
    */
   public static class Panel extends JPanel implements PreferencesSettable
   {
      private static final String BRAIN_FINDER_PREFERENCE_NAME = "applyBrainFinder";
      private static final String MASK_IMAGE_PREFERENCE_NAME = "maskImage";
      private static final String MASK_ROIS_PREFERENCE_NAME = "maskROIs";

      static final boolean DEFAULT_BRAIN_FINDER = false;
      static final boolean DEFAULT_MASK_IMAGE = false;
      static final boolean DEFAULT_MASK_ROIS = false;

      // instance variables
      protected final JCheckBox useBrainFinderCheckBox = new JCheckBox("Isolate brain");
      protected final ClassicOptionsPanel bTPanel;
      final JCheckBox maskImageCheckBox = new JCheckBox("Apply an image mask");
      final JCheckBox maskROIsCheckBox = new JCheckBox("Apply an ROI mask");
      final JLabel maskLabel = new JLabel("");
      final InputImageSelectionPanel maskImageSelectionPanel;
      final ROIFileSelectionPanel roiMaskSelectionPanel;

      final boolean allowBrainFinder;
      final MessageShower messageShower;

      /**
       * Creates a mask selction panel.
       *
       * @param messageShower for reporting errors in dialog boxes.
       * @param preferences   the Preferences settings to use.
       */
      public Panel(MessageShower messageShower, Preferences preferences)
      {
         this(messageShower, preferences, true);
      }

      /**
       * Creates a mask selction panel.
       *
       * @param messageShower  for reporting errors in dialog boxes.
       * @param preferences    the Preferences settings to use.
       * @param allowBrainFinder true if we allow the use of BrainFinder.
       */
      public Panel(MessageShower messageShower, Preferences preferences, boolean allowBrainFinder)
      {
         super();
         this.messageShower = messageShower;
         this.allowBrainFinder = allowBrainFinder;

         this.roiMaskSelectionPanel = new ROIFileSelectionPanel(messageShower, "will mask the output image(s)");
         this.maskImageSelectionPanel = new InputImageSelectionPanel(messageShower, true);

         // add action listeners to set the state of the components
         MaskActionListener listener = new MaskActionListener(this);
         this.maskImageCheckBox.addActionListener(listener);
         this.maskROIsCheckBox.addActionListener(listener);

         // add the threshold panel and listener
         this.bTPanel = new ClassicOptionsPanel(messageShower, preferences, DynamicMaskSelectorWorker.DEFAULT_BT);
         this.useBrainFinderCheckBox.addActionListener(listener);

         // The brain finder box, its tooltip and its threshold panel are only set up when brain
         // finding is allowed. The box is created either way.
         if (allowBrainFinder)
         {
            // set preferences
            if (preferences.getBoolean(BRAIN_FINDER_PREFERENCE_NAME, DEFAULT_BRAIN_FINDER))
               this.useBrainFinderCheckBox.doClick();
            this.bTPanel.setVisible(this.useBrainFinderCheckBox.isSelected());
            this.useBrainFinderCheckBox.setToolTipText("<html>Select to apply <b>Brain Finder</b> to isolate the brain<br>in the output image(s) (applicable to axial brain images only).<br>(Cannot be used in conjunction with other masking options)");
         }

         // setSelected fires no listener here, so the label and panel visibility are set directly
         // just below. Both boxes can end up selected if both preferences are true.
         if (preferences.getBoolean(MASK_IMAGE_PREFERENCE_NAME, DEFAULT_MASK_IMAGE))
            this.maskImageCheckBox.setSelected(true);
         if (preferences.getBoolean(MASK_ROIS_PREFERENCE_NAME, DEFAULT_MASK_ROIS))
            this.maskROIsCheckBox.setSelected(true);
         this.maskLabel.setVisible(this.maskImageCheckBox.isSelected() || this.maskROIsCheckBox.isSelected());
         this.maskImageSelectionPanel.setVisible(this.maskImageCheckBox.isSelected());
         this.roiMaskSelectionPanel.setVisible(this.maskROIsCheckBox.isSelected());

         this.maskImageCheckBox.setToolTipText("<html>Select to apply an image mask to the image(s).<br>(Cannot be used in conjunction with other masking options)");
         this.maskROIsCheckBox.setToolTipText("<html>Select to apply a region-of-interest mask to the image(s).<br>(Cannot be used in conjunction with other masking options)");

         JPanel maskSelectionPanel = new JPanel();
         maskSelectionPanel.setLayout(new GridBagLayout());
         GridBagConstrainer.constrain(maskSelectionPanel,
                                      this.maskLabel,
                                      0,
                                      0,
                                      1,
                                      1,
                                      GridBagConstraints.NONE,
                                      GridBagConstraints.WEST,
                                      0.0,
                                      0.0,
                                      0, 0, 0, 2);
         GridBagConstrainer.constrain(maskSelectionPanel,
                                      this.maskImageSelectionPanel,
                                      1,
                                      0,
                                      1,
                                      1,
                                      GridBagConstraints.HORIZONTAL,
                                      GridBagConstraints.WEST,
                                      1.0,
                                      0.0,
                                      0, 0, 0, 0);
         GridBagConstrainer.constrain(maskSelectionPanel,
                                      this.roiMaskSelectionPanel,
                                      2,
                                      0,
                                      1,
                                      1,
                                      GridBagConstraints.HORIZONTAL,
                                      GridBagConstraints.WEST,
                                      1.0,
                                      0.0,
                                      0, 0, 0, 0);
         if (allowBrainFinder)
         {
            GridBagConstrainer.constrain(maskSelectionPanel,
                                         this.bTPanel,
                                         3,
                                         0,
                                         1,
                                         1,
                                         GridBagConstraints.HORIZONTAL,
                                         GridBagConstraints.WEST,
                                         1.0,
                                         0.0,
                                         0, 0, 0, 0);
         }

         // layout this mask panel
         this.setLayout(new GridBagLayout());
         // count gives each check box the next column, and the filler panel after them takes the
         // extra width.
         int count = 0;
         if (allowBrainFinder)
         {
            GridBagConstrainer.constrain(this,
                                         this.useBrainFinderCheckBox,
                                         count++,
                                         0,
                                         1,
                                         1,
                                         GridBagConstraints.NONE,
                                         GridBagConstraints.WEST,
                                         0.0,
                                         0.0,
                                         0, 0, 0, 5);
         }
         GridBagConstrainer.constrain(this,
                                      this.maskImageCheckBox,
                                      count++,
                                      0,
                                      1,
                                      1,
                                      GridBagConstraints.NONE,
                                      GridBagConstraints.WEST,
                                      0.0,
                                      0.0,
                                      0, 0, 0, 5);
         GridBagConstrainer.constrain(this,
                                      this.maskROIsCheckBox,
                                      count++,
                                      0,
                                      1,
                                      1,
                                      GridBagConstraints.NONE,
                                      GridBagConstraints.WEST,
                                      0.0,
                                      0.0,
                                      0, 0, 0, 5);
         GridBagConstrainer.constrain(this,
                                      new JPanel(),
                                      count++,
                                      0,
                                      1,
                                      1,
                                      GridBagConstraints.HORIZONTAL,
                                      GridBagConstraints.WEST,
                                      1.0,
                                      0.0,
                                      0, 0, 0, 0);
         GridBagConstrainer.constrain(this,
                                      maskSelectionPanel,
                                      0,
                                      1,
                                      0,
                                      1,
                                      GridBagConstraints.HORIZONTAL,
                                      GridBagConstraints.WEST,
                                      1.0,
                                      0.0,
                                      0, 0, 0, 0);
      } // constructor

      /**
       * Sets whether the Brain Finder option is enabled.
       *
       * @param enabled if true, sets the Brain Finder option to be enabled.
       */
      public void setEnableBrainFinder(boolean enabled)
      {
         if (this.allowBrainFinder)
         {
            this.useBrainFinderCheckBox.setEnabled(enabled);
            // The threshold panel follows the check box's enabled state.
            this.bTPanel.setEnabled(enabled);
            // Deselects through doClick so the listener hides the threshold panel and notifies
            // external listeners.
            if (!enabled)
               if (this.useBrainFinderCheckBox.isSelected())
                  this.useBrainFinderCheckBox.doClick();
         }
      } // setEnableBrainFinder() method

      /**
       * Enables or disables this panel.
       *
       * @param enabled if true, enables the panel, else disables the panel.
       */
      @Override
      public void setEnabled(boolean enabled)
      {
         super.setEnabled(enabled);
         if (this.allowBrainFinder)
         {
            this.useBrainFinderCheckBox.setEnabled(enabled);
            this.bTPanel.setEnabled(enabled);
         }
         this.maskImageCheckBox.setEnabled(enabled);
         this.maskROIsCheckBox.setEnabled(enabled);
         this.maskLabel.setEnabled(enabled);
         this.maskImageSelectionPanel.setEnabled(enabled);
         this.roiMaskSelectionPanel.setEnabled(enabled);

      } // setEnabled() method

      /**
       * Returns whether the brain finder option is in use.
       *
       * @return true if the brain finder option has been selected.
       */
      public boolean getUseBrainFinder()
      {
         // True only when the panel is enabled, brain finding is allowed and the box is selected.
         return this.isEnabled() && this.allowBrainFinder && this.useBrainFinderCheckBox.isSelected();
      }

      /**
       * Gets the brain-threshold parameter.
       *
       * @return the brain threshold, or null if it was not set.
       *
       * @throws InvalidArgumentException  if the argument value is invalid.
       */
      public Float getBT() throws InvalidArgumentException
      {
         // Unlike getUseBrainFinder, this does not check whether the panel is enabled.
         if (this.allowBrainFinder && this.useBrainFinderCheckBox.isSelected())
         {
            return this.bTPanel.getThresholdFraction();
         }
         else
         {
            return null;
         }
      }

      /**
       * Sets the tool tip text for the Brain Finder option.
       *
       * @param text the tool tip text.
       */
      public void setBrainFinderToolTipText(String text)
      {
         this.useBrainFinderCheckBox.setToolTipText(text);
      }

      /**
       * Sets the tool tip text for the Mask Image option.
       *
       * @param text the tool tip text.
       */
      public void setMaskImageToolTipText(String text)
      {
         this.maskImageCheckBox.setToolTipText(text);
      }

      /**
       * Sets the tool tip text for the Mask ROIs option.
       *
       * @param text the tool tip text.
       */
      public void setMaskROIsToolTipText(String text)
      {
         this.maskROIsCheckBox.setToolTipText(text);
      }

      /**
       * Gets a binary mask image to apply to the dynamic images.
       *
       * @return the mask image, or null if no mask image has been set.
       *
       * @throws InvalidArgumentException if the mask image file is not valid.
       */
      public MaskBitSet getBinaryMask() throws InvalidArgumentException
      {
         // No mask image is returned while the panel is disabled, even if the box is selected.
         if (this.isEnabled() && this.maskImageCheckBox.isSelected())
         {
            try
            {
               return new MaskBitSet(this.maskImageSelectionPanel.getReadableImage());
            }
            catch (InvalidImageException e)
            {
               throw new InvalidArgumentException("invalid mask image: " + e.getMessage());
            }
            catch (UnsetImageException uie)
            {
               throw new InvalidArgumentException("the mask image is not set");
            }
         }
         else
         {
            return null;
         }
      } // getBinaryMask() method

      /**
       * Gets any mask ROIs to apply to the dynamic images.
       *
       * @return the list of mask ROIs, or null if no mask ROI file has been set.
       *
       * @throws InvalidArgumentException if the ROI file is not valid.
       */
      public List<ROI> getMaskROIs() throws InvalidArgumentException
      {
         // Returns null when disabled or unselected. Otherwise the list comes from the static
         // getMaskROIs, so it is never empty.
         if (this.isEnabled() && this.maskROIsCheckBox.isSelected())
         {
            try
            {
               return DynamicMaskSelectorWorker.getMaskROIs(this.roiMaskSelectionPanel.getFile());
            }
            catch (UnsetFileException e)
            {
               throw new InvalidArgumentException("the mask ROI file is not set");
            }
            catch (IOException e)
            {
               throw new InvalidArgumentException("could not read mask ROI file: " + e.getMessage(), e);
            }
         }
         else
         {
            return null;
         }
      } // getMaskROIs() method

      /**
       * Gets the file of mask ROIs to apply to the dynamic images.
       *
       * @return the mask ROI file, or null if no mask ROI file has been set.
       *
       * @throws InvalidArgumentException if the ROI file is not valid.
       */
      public File getMaskROIFile() throws InvalidArgumentException
      {
         if (this.isEnabled() && this.maskROIsCheckBox.isSelected())
         {
            try
            {
               return this.roiMaskSelectionPanel.getFile();
            }
            catch (UnsetFileException e)
            {
               throw new InvalidArgumentException("the mask ROI file is not set");
            }
            catch (IOException e)
            {
               throw new InvalidArgumentException("could not read mask ROI file: " + e.getMessage(), e);
            }
         }
         else
         {
            return null;
         }
      } // getMaskROIFile() method

      /**
       * A list of ActionListeners that are activated when a mask type check box is clicked.
       */
      List<ActionListener> maskTypeSelectionActionListeners = new LinkedList<ActionListener>();

      /**
       * Adds an ActionListener which is activated when a mask type check box is clicked.
       * It can be used to act on the state of the associated check boxes.
       *
       * @param actionListener the action listener to add.
       */
      public void addMaskTypeSelectionActionListener(ActionListener actionListener)
      {
         this.maskTypeSelectionActionListeners.add(actionListener);
      }

      /**
       * Returns true if any of the mask type check boxes have been checked.
       *
       * @return true if any of the mask type check boxes have been checked.
       */
      public boolean isMaskCheckBoxSelected()
      {
         return this.useBrainFinderCheckBox.isSelected() ||
                this.maskImageCheckBox.isSelected() ||
                this.maskROIsCheckBox.isSelected();
      }

      /**
       * Deselects all the mask check boxes.
       */
      public void deselectAll()
      {
         // Each box is deselected with doClick so the listeners see each change.
         if (this.useBrainFinderCheckBox.isSelected())
            this.useBrainFinderCheckBox.doClick();
         if (this.maskImageCheckBox.isSelected())
            this.maskImageCheckBox.doClick();
         if (this.maskROIsCheckBox.isSelected())
            this.maskROIsCheckBox.doClick();
      } // deselectAll() method

      /**
       * Sets the defaults for this panel.
       */
      @Override
      public void setDefaults()
      {
         // setSelected(true) followed by doClick leaves each box deselected. Unlike setSelected,
         // doClick fires the action listeners, so the dependent panels are hidden and external
         // listeners are told.
         if (this.allowBrainFinder)
         {
            this.useBrainFinderCheckBox.setSelected(true);
            this.useBrainFinderCheckBox.doClick();
            this.bTPanel.setDefaults();
         }
         this.maskImageCheckBox.setSelected(true);
         this.maskImageCheckBox.doClick();
         this.maskROIsCheckBox.setSelected(true);
         this.maskROIsCheckBox.doClick();
      }

      /**
       * Saves preferences for the Mask selection panel.
       *
       * @param preferences the Preferences object.
       * @throws InvalidArgumentException if the argument value is invalid.
       */
      @Override
      public void savePreferences(Preferences preferences) throws InvalidArgumentException
      {
         // The threshold is saved only while brain finding is selected, so an unselected state
         // leaves the stored threshold as it was.
         if (this.allowBrainFinder)
         {
            preferences.putBoolean(BRAIN_FINDER_PREFERENCE_NAME, this.useBrainFinderCheckBox.isSelected());
            if (this.useBrainFinderCheckBox.isSelected())
            {
               this.bTPanel.savePreferences(preferences);
            }
         }
         preferences.putBoolean(MASK_IMAGE_PREFERENCE_NAME, this.maskImageCheckBox.isSelected());
         preferences.putBoolean(MASK_ROIS_PREFERENCE_NAME, this.maskROIsCheckBox.isSelected());
      }

      /**
       * Report an error message.
       */
      @Override
      public void showError(String errorMessage)
      {
         this.messageShower.showError(errorMessage);
      }

      /**
       * Provides an action listener for the mask selection check boxes in a Panel.
       */
      static class MaskActionListener implements ActionListener
      {
         final Panel panel;

         /**
          * Constructor.
          *
          * @param maskSelectorWorkerPanel the Panel that contains the check boxes.
          */
         MaskActionListener(Panel maskSelectorWorkerPanel)
         {
            this.panel = maskSelectorWorkerPanel;
         }

         @Override
         public void actionPerformed(ActionEvent event)
         {
            // set enabled state of checkBoxes and labels
            if (event.getSource().equals(this.panel.useBrainFinderCheckBox))
            {
               if (this.panel.useBrainFinderCheckBox.isSelected())
               {
                  this.panel.maskImageCheckBox.setSelected(false);
                  this.panel.maskROIsCheckBox.setSelected(false);
               }
            }
            if (event.getSource().equals(this.panel.maskImageCheckBox))
            {
               if (this.panel.maskImageCheckBox.isSelected())
               {
                  this.panel.useBrainFinderCheckBox.setSelected(false);
                  this.panel.maskROIsCheckBox.setSelected(false);
               }
            }
            if (event.getSource().equals(this.panel.maskROIsCheckBox))
            {
               if (this.panel.maskROIsCheckBox.isSelected())
               {
                  this.panel.useBrainFinderCheckBox.setSelected(false);
                  this.panel.maskImageCheckBox.setSelected(false);
               }
            }


            // A single label serves both selection panels, so its text follows whichever box is
            // selected. When neither is, the label is hidden below.
            if (this.panel.maskImageCheckBox.isSelected())
               this.panel.maskLabel.setText("Mask image:");
            else
               this.panel.maskLabel.setText("Mask ROIs:");
            if (this.panel.allowBrainFinder)
               this.panel.bTPanel.setVisible(this.panel.useBrainFinderCheckBox.isSelected());
            this.panel.maskLabel.setVisible(this.panel.maskImageCheckBox.isSelected() || this.panel.maskROIsCheckBox.isSelected());
            this.panel.maskImageSelectionPanel.setVisible(this.panel.maskImageCheckBox.isSelected());
            this.panel.roiMaskSelectionPanel.setVisible(this.panel.maskROIsCheckBox.isSelected());
            // Repacks the owning window, if it is one, so it resizes when selection panels are
            // shown or hidden.
            if (this.panel.messageShower instanceof Window)
               ((Window)this.panel.messageShower).pack();

            // External listeners run last, after the panel's own boxes and visibility have been
            // updated for this click.
            for (ActionListener actionListener : this.panel.maskTypeSelectionActionListeners)
               actionListener.actionPerformed(event);
         } // actionPerformed() method

      } // MaskActionListener class

   } // Panel class

} // DynamicMaskSelectorWorker class
