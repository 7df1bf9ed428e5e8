package com.velsavia.contour;

import com.velsavia.filter.GaussianBlurFilter;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.ParameterNotSetException;
import com.velsavia.image.ReadableImage;
import com.velsavia.image.template.IcbmLabel;
import com.velsavia.util.BitSet;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.MonitorWorker;

import org.jogamp.vecmath.Point3f;

/** EMMaskUtils - static methods for working with EM segmentation masks. */
public class EMMaskUtils {

   /**
    * Builds and blurs a mask for each of the given templates.
    *
    * @param templates the IcbmLabel templates to make masks for.
    * @param warpField the warp field to use.
    * @param mask the bitset specifying which voxels to consider.
    * @param worker a worker to report progress to, or null if no worker.
    *
    * @return an array of blurred float images.
    * @throws InvalidImageException if the pixels of the warp field cannot be read.
    */
   static public float[][] blurTemplateMasks(final IcbmLabel[] templates,
                                                   final ReadableImage warpField,
                                                   final BitSet mask,
                                                   final MonitorWorker worker) throws InvalidImageException {
      // The warp field holds three components stacked as blocks of nSlices slices: x first, then
      // y, then z. For example, with 100 slices, the z component of slice 5 is slice 205.
      final int nCols = warpField.getNCols(),
            nRows = warpField.getNRows(),
            nSlices = warpField.getNSlices();

      final int PLANE_SIZE = nCols * nRows;
      // Each voxel size falls back to 1.0 when the image does not record it. The blur widths are
      // then applied as if each voxel were one unit in that direction.
      float pixelXSize = 1.0f;
      try {
         pixelXSize = warpField.getPixelXSize();
      } catch (ParameterNotSetException e) {
         // oh well, leave at default
      }
      float pixelYSize = 1.0f;
      try {
         pixelYSize = warpField.getPixelYSize();
      } catch (ParameterNotSetException e) {
         // oh well, leave at default
      }
      float pixelZSize = 1.0f;
      try {
         pixelZSize = warpField.getPixelZSize();
      } catch (ParameterNotSetException e) {
         // oh well, leave at default
      }

      // One volume per template. Matched voxels are set to 1.0 and all others stay 0 until
      // blurred.
      final float[][] blurredMasks = new float[templates.length][nCols * nRows * nSlices];
      final int[] minCol = new int[templates.length];
      final int[] maxCol = new int[templates.length];
      final int[] minRow = new int[templates.length];
      final int[] maxRow = new int[templates.length];
      final int[] minSlice = new int[templates.length];
      final int[] maxSlice = new int[templates.length];
      for (int template = 0; template < templates.length; template++) {
         // The bounding box starts inverted (min at the dimension, max at 0), so the first
         // matching voxel sets both ends. A template with no matching voxels keeps min > max and
         // is skipped at the blur.
         minCol[template] = nCols;
         maxCol[template] = 0;
         minRow[template] = nRows;
         maxRow[template] = 0;
         minSlice[template] = nSlices;
         maxSlice[template] = 0;
      }

      for (int slice = 0; slice < nSlices; slice++) {
         if (worker != null)
            worker.checkCancelled();
         final int slicePos = slice * PLANE_SIZE;
         // The slices must hold float data, or the cast fails.
         final float[] xSlice = (float[])warpField.getSlice(0 * nSlices + slice);
         final float[] ySlice = (float[])warpField.getSlice(1 * nSlices + slice);
         final float[] zSlice = (float[])warpField.getSlice(2 * nSlices + slice);

         for (int row = 0; row < nRows; row++) {
            final int rowPos = slicePos + row * nCols;
            for (int col = 0; col < nCols; col++) {
               final int pos = rowPos + col;
               if (mask.get(pos)) { // within the segmented region
                  final float x = xSlice[row * nCols + col];
                  final float y = ySlice[row * nCols + col];
                  final float z = zSlice[row * nCols + col];
                  // Warp values are scaled by half the template's physical extent, so x = 1 lands
                  // half the template's width from the origin and x = -1 half the width on the
                  // other side.
                  final IcbmLabel template = IcbmLabel.labelAt(
                        new Point3f(x * IcbmLabel.nCols * IcbmLabel.pixelXSize / 2.0f,
                              y * IcbmLabel.nRows * IcbmLabel.pixelYSize / 2.0f,
                              z * IcbmLabel.nSlices * IcbmLabel.pixelZSize / 2.0f));
                  // A null label means no template at this point, and the voxel stays 0 in every
                  // mask.
                  if (template != null) {
                     // set the mask for all the templates that match
                     for (int labelIndex = 0; labelIndex < templates.length; labelIndex++) {
                        // Every entry is compared, so a template listed twice gets the voxel in
                        // both masks.
                        if (templates[labelIndex].equals(template)) {
                           blurredMasks[labelIndex][pos] = 1.0f;

                           // widen the region over which we will blur this template
                           if (col < minCol[labelIndex])
                              minCol[labelIndex] = col;
                           if (col > maxCol[labelIndex])
                              maxCol[labelIndex] = col;
                           if (row < minRow[labelIndex])
                              minRow[labelIndex] = row;
                           if (row > maxRow[labelIndex])
                              maxRow[labelIndex] = row;
                           if (slice < minSlice[labelIndex])
                              minSlice[labelIndex] = slice;
                           if (slice > maxSlice[labelIndex])
                              maxSlice[labelIndex] = slice;
                        } // match check
                     } // label size loop
                  } // null check
               }  // mask check
            } // col loop
         } // row loop
      } // slice loop

      // blur masks
      try {
         // A failure to build the filter is not reported to the caller as a checked exception. It
         // becomes an InternalError below.
         final GaussianBlurFilter filter = GaussianBlurFilter.newInstance(new float[]{
                                                                                        pixelXSize, pixelYSize, pixelZSize
                                                                                  },
                                                                                new float[]{
                                                                                      5.0f, 5.0f, 5.0f
                                                                                });
         for (int labelIndex = 0; labelIndex < templates.length; labelIndex++) {  // blur mask
            // Only templates with at least one voxel are blurred, and only within their bounding
            // box. The ends are passed as max + 1, so each range is half-open. Templates with no
            // voxels return all zeros.
            if ((maxCol[labelIndex] >= minCol[labelIndex]) &&
                      (maxRow[labelIndex] >= minRow[labelIndex]) &&
                      (maxSlice[labelIndex] >= minSlice[labelIndex])) {
               // we have some to do
               filter.filterInPlaceFloat(blurredMasks[labelIndex],
                                               minCol[labelIndex],
                                               maxCol[labelIndex] + 1,
                                               minRow[labelIndex],
                                               maxRow[labelIndex] + 1,
                                               minSlice[labelIndex],
                                               maxSlice[labelIndex] + 1,
                                               nCols,
                                               nRows,
                                               nSlices);
               if (worker != null)
                  worker.checkCancelled();
            }
         }
      } catch (InvalidArgumentException e) {
         throw new InternalError(e.getMessage(), e);
      }

      return blurredMasks;
   }

   /**
    * Builds and blurs a mask of the voxels for which IcbmLabel.isSeptum is true.
    *
    * @param warpField the warp field to use.
    * @param mask the bitset specifying which voxels to consider.
    * @param worker a worker to report progress to, or null if no worker.
    * @return an array of the result.
    * @throws InvalidImageException if the pixels of the warp field cannot be read.
    */
   static public float[] blurMask(final ReadableImage warpField,
                                        final BitSet mask,
                                        final MonitorWorker worker) throws InvalidImageException {
      // Same warp-field layout and voxel-size fallback as blurTemplateMasks: x, y and z in
      // consecutive blocks of nSlices slices.
      final int nCols = warpField.getNCols(),
            nRows = warpField.getNRows(),
            nSlices = warpField.getNSlices();
      final int PLANE_SIZE = nCols * nRows;
      float pixelXSize = 1.0f;
      try {
         pixelXSize = warpField.getPixelXSize();
      } catch (ParameterNotSetException e) {
         // oh well, leave at default
      }
      float pixelYSize = 1.0f;
      try {
         pixelYSize = warpField.getPixelYSize();
      } catch (ParameterNotSetException e) {
         // oh well, leave at default
      }
      float pixelZSize = 1.0f;
      try {
         pixelZSize = warpField.getPixelZSize();
      } catch (ParameterNotSetException e) {
         // oh well, leave at default
      }

      // Septum voxels inside the mask are set to 1.0 and everything else starts at 0.
      final float[] blurredMask = new float[nCols * nRows * nSlices];
      for (int slice = 0; slice < nSlices; slice++) {
         if (worker != null)
            worker.checkCancelled();
         final int slicePos = slice * PLANE_SIZE;
         final float xSlice[] = (float[])warpField.getSlice(0 * nSlices + slice);
         final float ySlice[] = (float[])warpField.getSlice(1 * nSlices + slice);
         final float zSlice[] = (float[])warpField.getSlice(2 * nSlices + slice);
         for (int row = 0; row < nRows; row++) {
            final int rowPos = slicePos + row * nCols;
            for (int col = 0; col < nCols; col++) {
               final int pos = rowPos + col;
               if (mask.get(pos)) { // within the segmented region
                  final float x = xSlice[row * nCols + col];
                  final float y = ySlice[row * nCols + col];
                  final float z = zSlice[row * nCols + col];
                  if (IcbmLabel.isSeptum(new Point3f(x * IcbmLabel.nCols * IcbmLabel.pixelXSize / 2.0f,
                                                           y * IcbmLabel.nRows * IcbmLabel.pixelYSize / 2.0f,
                                                           z * IcbmLabel.nSlices * IcbmLabel.pixelZSize / 2.0f)))
                     blurredMask[pos] = 1.0f;
               }
            }
         }
      }
      // blur mask
      try {
         // A narrower blur than the template masks. Unlike those, it runs over the whole volume
         // rather than a bounding box.
         final GaussianBlurFilter filter = GaussianBlurFilter.newInstance(new float[]{
                                                                                        pixelXSize, pixelYSize, pixelZSize
                                                                                  },
                                                                                new float[]{
                                                                                      2.0f, 2.0f, 2.0f
                                                                                });
         // No worker is passed to the filter, so the blur itself cannot be cancelled or report
         // progress.
         filter.filterInPlaceFloat(blurredMask, nCols, nRows, nSlices, (MonitorWorker) null, false);
         return blurredMask;
      } catch (InvalidArgumentException e) {
         throw new InternalError(e.getMessage(), e);
      }
   }

}
