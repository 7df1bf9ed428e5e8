package com.velsavia.apps.diffeoregister;

import com.velsavia.filter.SobelFilter;
import com.velsavia.util.MonitorWorker;

import java.util.Arrays;

/**
 * Class to calculate 2D or 3D gradient vector fields suitable for use by diffeo local cost functions.
 */
class GradientVectors
{
   /**
    * Calculates the gradients of a single (float data) image
    * using Sobel kernels in 2D or 3D.
    *
    * @param src the source image data.
    * @return the gradient vector field of the source image.
    */
   static org.jogamp.vecmath.Vector3f[] gradientField(final float[] src,
                                                final int width, final int height, final int depth,
                                                final MonitorWorker worker)
   {
      // make Sobel filters for the gradient in each direction
      final SobelFilter xFilter;
      final SobelFilter yFilter;
      final SobelFilter zFilter;
      // Normalises the Sobel sums, with 1/8 in 2D and 1/32 in 3D.
      final float SCALING;
      // Each filter works in place, so each direction gets its own copy and src is left untouched.
      float[] xData = Arrays.copyOf(src, src.length); // clone the input image
      float[] yData = Arrays.copyOf(src, src.length); // clone the input image
      // Stays null for a single slice, and every vector then gets a z component of 0.
      float[] zData = null; // only used for 3D
      // A depth of 1 selects 2D kernels. Any other depth uses 3D kernels and a z filter.
      if (depth == 1)
      {
         xFilter = SobelFilter.new2DXInstance(1.0f);
         yFilter = SobelFilter.new2DYInstance(1.0f);
         zFilter = null;
         SCALING = 0.125f;
         xFilter.scale(SCALING);
         yFilter.scale(SCALING);
      }
      else
      {
         xFilter = SobelFilter.new3DXInstance(1.0f);
         yFilter = SobelFilter.new3DYInstance(1.0f);
         zFilter = SobelFilter.new3DZInstance(1.0f);
         SCALING = 0.03125f;
         xFilter.scale(SCALING);
         yFilter.scale(SCALING);
         zFilter.scale(SCALING);
         zData = Arrays.copyOf(src, src.length); // clone the input image
      }

      // filter in-place
      xFilter.filterInPlaceFloat(xData, width, height, depth, worker, false);
      yFilter.filterInPlaceFloat(yData, width, height, depth, worker, false);
      if (depth > 1)
         zFilter.filterInPlaceFloat(zData, width, height, depth, worker, false);

      // run through data, converting to vectors
      org.jogamp.vecmath.Vector3f[] gradientVectors = new org.jogamp.vecmath.Vector3f[width * height * depth];
      for (int frame = 0; frame < 3; frame++)
      {
         for (int slice = 0; slice < depth; slice++)
         {
            // Index = (slice * height + row) * width + col. For example, width 4, height 3, slice
            // 1, row 2, col 1 gives 12 + 8 + 1 = 21.
            int sliceOffset = slice * height * width;
            for (int row = 0; row < height; row++)
            {
               int imageOffset = sliceOffset + row * width;
               for (int col = 0; col < width; col++)
               {
                  // One new vector per voxel, at the same index as the source image.
                  gradientVectors[imageOffset + col] =
                          new org.jogamp.vecmath.Vector3f(xData[imageOffset + col],
                                                yData[imageOffset + col],
                                                zData == null ? 0.0f : zData[imageOffset + col]);
               }
            }
         }
      }

      return gradientVectors;
   } // gradientField()

} // class GradientVectors
