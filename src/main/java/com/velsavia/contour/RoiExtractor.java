package com.velsavia.contour;

import com.velsavia.apps.particle.Connectivity;
import com.velsavia.apps.particle.IntensityExpression;
import com.velsavia.apps.particle.VolumeMask;
import com.velsavia.dicom.Uid;
import com.velsavia.image.ComplexMode;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.ParameterNotSetException;
import com.velsavia.image.PixelDataType;
import com.velsavia.image.ReadableImage;
import com.velsavia.multisliceimage.Analyze.ANZPixFormat;
import com.velsavia.multisliceimage.Analyze.NIFTIImage;
import com.velsavia.multisliceimage.roi.CombineMode;
import com.velsavia.multisliceimage.roi.ContourROI;
import com.velsavia.multisliceimage.roi.MaskAction;
import com.velsavia.multisliceimage.roi.MaskMode;
import com.velsavia.multisliceimage.roi.ROI;
import com.velsavia.multisliceimage.roi.ROIException;
import com.velsavia.multisliceimage.roi.VOI;
import com.velsavia.util.BitSet;
import com.velsavia.util.IntensityRelation;
import com.velsavia.util.MonitorWorker;

import java.io.IOException;
import java.io.PrintStream;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.jogamp.vecmath.Point3i;

/**
 * Utility to extract ROIs from image data.
 */
public class RoiExtractor
{
   /**
    * VOIs whose getVolume(pixelZSize) result is below this value are dropped before their ROIs are
    * returned.
    */
   private static final float MIN_VOLUME = 2f;

   /**
    * Extracts ROIs from slices in a 3D single-band image.
    * @param image The image to extract ROIs from.
    * @param threshold The threshold intensity for the ROIs.
    * @param nTimePoints The number of time points in the image.
    * @param currentTimePoint The current time point.
    * @param fileName The filename of the image - this is included in progress messages.
    * @param verbose true to print the number of ROIs found.
    * @return a list of the ROIs that belong to VOIs of at least the minimum volume.
    * @throws InvalidImageException if the pixels of the image cannot be read.
    */
   public static List<ROI> extractRois(final ReadableImage image,
                                       final float threshold,
                                       final int nTimePoints,
                                       final int currentTimePoint,
                                       final String fileName,
                                       final boolean verbose)
           throws InvalidImageException
   {
      final int nCols =  image.getNCols();
      final int nRows =  image.getNRows();
      final int nSlices = image.getNSlices();

      // A pixel size that is not set in the image stays at 1, so sizes are never left undefined.
      float pixelXSize = 1f;
      float pixelYSize = 1f;
      float pixelZSize = 1f;
      try
      {
         pixelXSize =  image.getPixelXSize();
      }
      catch (ParameterNotSetException e)
      {
         // keep the default
      }
      try
      {
         pixelYSize =  image.getPixelYSize();
      }
      catch (ParameterNotSetException e)
      {
         // keep the default
      }
      try
      {
         pixelZSize =  image.getPixelZSize();
      }
      catch (ParameterNotSetException e)
      {
         // keep the default
      }

      return extractRoisFromFloats(image.getPresentationPixelDataType().getPixelsAsFloat(image.getPix(true)),
         threshold,
         nCols,
         nRows,
         nSlices,
         pixelXSize,
         pixelYSize,
         pixelZSize,
         nTimePoints,
         currentTimePoint,
         fileName,
         verbose);
   } // extractRois()

   /**
    *  Extracts ROIs from slices in a 3D single-band image.
    * @param pixels A float image.
    * @param threshold The threshold intensity for the ROIs.
    * @param nCols
    * @param nRows
    * @param nSlices
    * @param pixelXSize The pixel size in mm in the X dimension.
    * @param pixelYSize The pixel size in mm in the Y dimension.
    * @param pixelZSize The pixel size in mm in the Z dimension.
    * @param nTimePoints The number of time points.
    * @param currentTimePoint The current time point.
    * @param fileName The filename of the image - this is included in progress messages.
    * @param verbose true to print the number of ROIs found.
    * @return a list of ROIs - one for each 2D ROI.
    */
   public static List<ROI> extractRoisFromFloats(final float[] pixels,
                                                 final float threshold,
                                                 final int nCols,
                                                 final int nRows,
                                                 final int nSlices,
                                                 final float pixelXSize,
                                                 final float pixelYSize,
                                                 final float pixelZSize,
                                                 final int nTimePoints,
                                                 final int currentTimePoint,
                                                 final String fileName,
                                                 final boolean verbose)
   {
      // extract ROIs
      List<ROI> roiList = new LinkedList<ROI>();
      for (int slice = 0; slice < nSlices; slice++)
      {
         // Contours are traced on this slice where the float pixels are hyperintense relative to
         // the threshold.
         List<ContourROI> contourROIs = ContourROI.getInstances(pixels,
            PixelDataType.FLOAT,
            null,
            (BitSet)null,
            slice,
            nCols,
            nRows,
            pixelXSize,
            pixelYSize,
            (byte)0,
            threshold,
            IntensityRelation.HYPERINTENSE, false, false);
         // buildVois matches ROIs to mask slices by getSlice(), so every contour must carry the
         // slice it was traced on.
         for (ContourROI roi : contourROIs)
            roi.setSlice(slice);
         roiList.addAll(contourROIs);
      }

      // group ROIs into VOIs
      List<VOI> vois = buildVois(roiList, nCols, nRows, nSlices, pixelXSize, pixelYSize);

      // remove any VOI that is less than the minimum volume
      for (Iterator<VOI> it = vois.iterator(); it.hasNext(); )
      {
         VOI voi = it.next();
         // VOIs are filtered before their ROIs are collected, so a dropped VOI contributes no ROIs
         // to the result.
         if (voi.getVolume(pixelZSize) < MIN_VOLUME)
            it.remove();
      }

      // collect the ROIs of the remaining VOIs and ungroup them
      List<ROI> finalRoiList = new ArrayList<ROI>();
      for (VOI voi : vois)
      {
         for (ROI roi: voi)
         {
            finalRoiList.add(roi);
         }
         // The ROIs are copied out before the VOI is ungrouped.
         ROI.ungroup(voi);
      } // for

      String tpString = "";
      if (nTimePoints > 1)
      {
         // Time points are zero-based here but shown one-based, so index 0 prints as "at
         // time-point 1".
         tpString = "at time-point " + Integer.toString(currentTimePoint + 1) + ", ";
      }
      if (verbose)
         System.out.println(fileName + ": " + tpString + "number of ROIs=" + roiList.size());
      return finalRoiList;
   } // extractRoisFromFloats

   private static List<VOI> groupIntoVois(final ReadableImage image,
                                       final List<? extends ROI> rois,
                                       final float pixelXSize,
                                       final float pixelYSize)
   {
      return buildVois(rois, image.getNCols(), image.getNRows(), image.getNSlices(), pixelXSize, pixelYSize);
   }

   private static List<VOI> buildVois(final List<? extends ROI> rois,
                               final int nCols,
                               final int nRows,
                               final int nSlices,
                               final float pixelXSize,
                               final float pixelYSize)
   {
      // Working list: ROIs are removed as they are assigned, so each ROI joins at most one VOI and
      // the caller's list is left untouched.
      List<ROI> roiCopy = new ArrayList<ROI>();
      roiCopy.addAll(rois);

      List<VOI> vois = new LinkedList<VOI>();

      try
      {
         // binary image holding the ROI masks, slice by slice
         try (NIFTIImage image = new NIFTIImage((short) nCols, (short) nRows, (short) nSlices, (short) 1, ANZPixFormat.BINARY))
         {
            // put X&Y pixel sizes in the image
            image.setPixelXSize(pixelXSize);
            image.setPixelYSize(pixelYSize);

            // One slice buffer is reused for every slice; allPixels and noPixels are the two fill
            // patterns it is reset from.
            Object pixels = PixelDataType.BINARY.getPixels(null, nCols * nRows);
            BitSet allPixels = new BitSet(nCols * nRows);
            allPixels.set();
            BitSet noPixels = new BitSet(nCols * nRows);
            noPixels.clear();
            for (int slice = 0; slice < nSlices; slice++)
            {
               // Reset the buffer to all-set each slice; getStats with MASK_OUTSIDE then leaves
               // set only the pixels inside the union of this slice's ROIs.
               PixelDataType.BINARY.setPixels(allPixels, pixels);
               List<ROI> sliceROIs = new LinkedList<ROI>();
               for (ROI roi : rois)
               {
                  if (roi.getSlice() == slice)
                  {
                     sliceROIs.add(roi);
                  }
               }
               // A slice with no ROIs is written as all-clear, so it adds no pixels to any VOI.
               if (sliceROIs.size() > 0)
               {
                  ROI.getStats(sliceROIs,
                               pixels,
                               PixelDataType.BINARY,
                               nCols,
                               nRows,
                               0,
                               pixelXSize,
                               pixelYSize,
                               CombineMode.UNION,
                               MaskAction.MASK_OUTSIDE,
                               MaskMode.HALF,
                               0d,
                               ComplexMode.MAGNITUDE);
               }
               else
               {
                  // no ROIs
                  PixelDataType.BINARY.setPixels(noPixels, pixels);
               }
               image.putSlice(pixels, slice);
            } // for each slice
            // now create VOI mask from pixels set


            IntensityExpression expression = IntensityExpression.parse("GT 0");
            // Whole-volume mask: a pixel is set where any ROI on its slice covers it.
            VolumeMask mask = new VolumeMask(expression,
               null,
               false,
               image.getPix(true),
               PixelDataType.BINARY,
               ComplexMode.MAGNITUDE,
               nCols,
               nRows,
               nSlices, 0);

            int voiN = 0;
            // Each pixel still set here seeds a new connected component; andNot below clears the
            // component, so each one is found exactly once.
            for (int pix = 0; pix < mask.size(); pix++)
            {
               if (mask.get(pix))
               {
                  voiN++;
                  // Decode the flat index into (col, row, slice). Example with nCols = nRows =
                  // 256: pix = 70000 gives slice 1 (65536), remainder 4464, row 17, col 112.
                  int seedSlice = pix / (nCols * nRows);
                  int row = (pix - (seedSlice * nCols * nRows)) / nCols;
                  int col = pix - (seedSlice * nCols * nRows) - (row * nCols);
                  Point3i seedPoint = new Point3i(col, row, seedSlice);
                  // Grow from the seed through set pixels with EDGE connectivity, across up to
                  // nSlices slices, giving one connected component.
                  VolumeMask voiMask = new VolumeMask(seedPoint,
                     expression,
                     (short) nSlices,
                     mask,
                     PixelDataType.BINARY,
                     null,
                     Connectivity.EDGE,
                     nCols,
                     nRows,
                     nSlices,
                     0,
                     (MonitorWorker)null);

                  // now populate the VOI with the ROIs associated with that voi
                  Uid roiGroupUID = new Uid("ROI Group UID");
                  // All ROIs in this VOI share the one group UID created just above.
                  VOI currentVOI = new VOI();
                  int firstSlice = voiMask.getFirstSetSlice();
                  int lastSlice = voiMask.getLastSetSlice();
                  // An empty component has no set slices, and then no ROIs are assigned to it.
                  if (firstSlice >= 0 && lastSlice >= 0)
                  {
                     for (int slice = firstSlice; slice <= lastSlice; slice++)
                     {
                        for (Iterator<ROI> it = roiCopy.iterator(); it.hasNext(); )
                        {
                           ROI roi = it.next();
                           if (slice == roi.getSlice())
                           {
                              // After masking outside the ROI, any pixel left set means the ROI
                              // overlaps this component.
                              BitSet voiMaskSlice = voiMask.getSlice(slice);
                              roi.getStats(voiMaskSlice,
                                           PixelDataType.BINARY,
                                           nCols,
                                           nRows,
                                           0,
                                           pixelXSize,
                                           pixelYSize,
                                           MaskAction.MASK_OUTSIDE,
                                           MaskMode.ANY,
                                           0d,
                                           (PrintStream) null,
                                           false,
                                           ComplexMode.MAGNITUDE);
                              if (voiMaskSlice.cardinality() > 0)
                              {
                                 roi.setGroupUid(roiGroupUID);
                                 currentVOI.add(roi);
                                 // Removing the ROI stops a later component from claiming it as
                                 // well.
                                 it.remove();
                              }
                           }
                        } // for rois
                     } // for slices
                  } // if slices contain voi pixels
                  // The component is cleared even when no ROI matched it, so the scan never seeds
                  // inside it again.
                  mask.andNot(voiMask);
                  // Components that matched no ROI produce no VOI.
                  if (currentVOI.size() > 0)
                     vois.add(currentVOI);
               } // if mask is true for this point
            } // for every pixel
         }
      }
      catch (IOException e)
      {
         throw new ROIException(e.getMessage(), e);
      }
      catch (ParseException e)
      {
         throw new ROIException(e.getMessage(), e);
      } // catch

      return vois;
   } // buildVois()

}
