package com.velsavia.apps.diffeoregister;

import com.velsavia.platform.ErrorConsole;
import com.velsavia.util.CancelledException;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Normalised Correlation local cost function.
 */
class CorrelationCost extends RegistrationCost
{
   /**
    * Local statistics use a window of WINDOW_SIZE voxels per side centred on each voxel: 5x5x5 in
    * 3D, or 5x5 when depth is 1.
    */
   private static final int WINDOW_SIZE = 5;
   private static final int WINDOW_RADIUS = (WINDOW_SIZE - 1) / 2; // 2 for WINDOW_SIZE=5

   /**
    * All five arrays are filled by setResiduals and read by cost and by CorrelationForceThread, so
    * setResiduals must run first.
    */
   final float[] fixedResidual, movingResidual, crossTerm, fixedVariance, movingVariance;

   CorrelationCost(final int w, final int h, final int d, final float weight)
   {
      super(w, h, d, weight);
      this.fixedResidual = new float[this.size];
      this.movingResidual = new float[this.size];
      this.crossTerm = new float[this.size];
      this.fixedVariance = new float[this.size];
      this.movingVariance = new float[this.size];
   } // constructor

   /**
    * Two passes. The first subtracts the local window mean from each voxel. The second averages
    * products of those residuals over the same window. The second pass reads neighbouring
    * residuals, so it needs the whole first pass finished.
    */
   @Override
   void setResiduals(final float[] fixed, final float[] moving)
   {
      // Both inputs must hold at least size values, laid out x fastest, then y, then z.
      int sliceSize = this.width * this.height;
      // fixed and moving residuals
      for (int z = 0; z < this.depth; z++)
      {
         int sliceStart = z * sliceSize;
         for (int y = 0; y < this.height; y++)
         {
            int rowStart = sliceStart + y * this.width;
            for (int x = 0; x < this.width; x++)
            {
               // Only voxels inside the image are counted, so border windows average over fewer
               // voxels. For example, a corner of a 2D image uses 3x3 = 9 voxels instead of 25.
               int boxSize = 0;
               float fixedMean = 0;
               float movingMean = 0.0f;
               for (int boxZ = z - WINDOW_RADIUS; boxZ <= z + WINDOW_RADIUS; boxZ++)
               {
                  // Computed before the range check, but used only when boxZ lies inside the
                  // image.
                  int zOffset = boxZ * sliceSize;
                  if (boxZ >= 0 && boxZ < depth)
                  {
                     for (int boxY = y - WINDOW_RADIUS; boxY <= y + WINDOW_RADIUS; boxY++)
                     {
                        int yOffset = zOffset + boxY * this.width;
                        if (boxY >= 0 && boxY < this.height)
                        {
                           for (int boxX = x - WINDOW_RADIUS; boxX <= x + WINDOW_RADIUS; boxX++)
                           {
                              if (boxX >= 0 && boxX < this.width)
                              {
                                 fixedMean += fixed[yOffset + boxX];
                                 movingMean += moving[yOffset + boxX];
                                 boxSize++;
                              }
                           } // for boxX
                        }
                     } // for boxY
                  }
               } // for boxZ
               // boxSize is never zero because the centre voxel is always counted.
               fixedMean /= (float) boxSize;
               movingMean /= (float) boxSize;
               this.fixedResidual[rowStart + x] = fixed[rowStart + x] - fixedMean;
               this.movingResidual[rowStart + x] = moving[rowStart + x] - movingMean;
            } // for x
         } // for y
      } // for z
      // do corr, fixed & moving variance terms
      for (int z = 0; z < this.depth; z++)
      {
         int sliceStart = z * sliceSize;
         for (int y = 0; y < this.height; y++)
         {
            int rowStart = sliceStart + y * this.width;
            for (int x = 0; x < this.width; x++)
            {
               // Sums are kept in double over up to 125 terms.
               double corrSum = 0.0d;
               double fixedSum = 0.0d;
               double movingSum = 0.0d;
               int boxSize = 0;
               for (int boxZ = z - WINDOW_RADIUS; boxZ <= z + WINDOW_RADIUS; boxZ++)
               {
                  int zOffset = boxZ * sliceSize;
                  if (boxZ >= 0 && boxZ < depth)
                  {
                     for (int boxY = y - WINDOW_RADIUS; boxY <= y + WINDOW_RADIUS; boxY++)
                     {
                        int yOffset = zOffset + boxY * this.width;
                        if (boxY >= 0 && boxY < this.height)
                        {
                           for (int boxX = x - WINDOW_RADIUS; boxX <= x + WINDOW_RADIUS; boxX++)
                           {
                              if (boxX >= 0 && boxX < this.width)
                              {
                                 corrSum += (double) (this.fixedResidual[yOffset + boxX] *
                                                      this.movingResidual[yOffset + boxX]);
                                 fixedSum += (double) (this.fixedResidual[yOffset + boxX] *
                                                       this.fixedResidual[yOffset + boxX]);
                                 movingSum += (double) (this.movingResidual[yOffset + boxX] *
                                                        this.movingResidual[yOffset + boxX]);
                                 boxSize++;
                              }
                           } // for boxX
                        }
                     } // for boxY
                  }
               } // for boxZ
               // crossTerm is the local covariance of the residuals, and fixedVariance and
               // movingVariance are their local variances.
               this.crossTerm[rowStart + x] = (float) (corrSum / (double) boxSize);
               this.fixedVariance[rowStart + x] = (float) (fixedSum / (double) boxSize);
               this.movingVariance[rowStart + x] = (float) (movingSum / (double) boxSize);
            } // for x
         } // for y
      } // for z
   } // setResiduals()

   /**
    * Calculates the local cost function.
    *
    * @param image the fixed or moving image (as appopriate).
    * @param jacobianMatrices an array of Jacobian matricies for the image.
    * @param mask the optional mask.
    * @param direction whether the deformation is to be relative to the fixed (0) or moving (1) image.
    * @return the deformation forces as a 3D vector field for the fixed or moving images (as appropriate).
    * @throws CancelledException if cancelled.
    */
   @Override
   public float[][] computeForces(final float[] image,
                                  final float[][][] jacobianMatrices,
                                  final float[] mask,
                                  final int direction) throws CancelledException
   {
      // compute the deformation forces
      org.jogamp.vecmath.Vector3f[] gradientField;
      // Direction 0 differentiates the fixed residuals, and any other value the moving residuals.
      if (direction == 0)
         gradientField = GradientVectors.gradientField(this.fixedResidual, this.width, this.height, this.depth, null);
      else
         gradientField = GradientVectors.gradientField(this.movingResidual, this.width, this.height, this.depth, null);

      float[] outputX = new float[this.size];
      float[] outputY = new float[this.size];
      float[] outputZ = null;
      if (this.dimensions == 3)
         outputZ = new float[this.size];

      // distribute the work between the available processors
      int nProcessors = Runtime.getRuntime().availableProcessors();
      // For example, size 65536 on 8 processors gives chunks of 8192, while size 300 on 8 gives
      // 37, raised to 100.
      int chunksize = this.size / nProcessors;

      // if the chunk is too small we might end up with most of the processors doing nothing
      if (chunksize < 100)
         chunksize = 100;

      ExecutorService execService = Executors.newFixedThreadPool(nProcessors);
      final float[] finalMask = mask;
      final float[][][] finalJacobians = jacobianMatrices;
      final int finalDirection = direction;
      final float[] finalOutputX = outputX;
      final float[] finalOutputY = outputY;
      final float[] finalOutputZ = outputZ;
      final org.jogamp.vecmath.Vector3f[] finalGradientField = gradientField;
      for (int t = 0; t < nProcessors; t++)
      {
         int startIndex = t * chunksize;
         // the last thread also takes the remainder of the pixels
         int endIndex = (t == nProcessors - 1 || startIndex + chunksize > this.size) ? this.size : startIndex + chunksize;
         Thread workerThread;
         workerThread = new CorrelationForceThread(this,
                                            startIndex, endIndex,
                                            finalMask, finalJacobians,
                                            finalDirection,
                                            finalOutputX, finalGradientField, finalOutputY, finalOutputZ);
         workerThread.setUncaughtExceptionHandler(ErrorConsole.INSTANCE);
         // The pool calls run on its own threads, and this Thread object is never started.
         execService.submit(workerThread);
      } // for t (threads)

      execService.shutdown();

      try
      {
         // Interruption while waiting is reported as CancelledException.
         while (!execService.awaitTermination(60, TimeUnit.SECONDS))
         {
            // keep waiting until every chunk has been computed
         }
      }
      catch (InterruptedException e)
      {
         throw new CancelledException("interrupted");
      }

      // The z array is null for 2D images.
      float[][] outputVectors = new float[3][];
      outputVectors[0] = outputX;
      outputVectors[1] = outputY;
      outputVectors[2] = outputZ; // may be null

      return outputVectors;
   } // computeForces()

   /**
    * Returns the calculated full cost function.
    * @param mask the optional mask.
    * @return the cost function.
    */
   @Override
   public float cost(final float[] mask)
   {
      // Averages the squared local correlation cov^2 / (varF * varM) over counted voxels. For
      // example, cov 2 with variances 4 and 1 gives 1. As all three come from the same window,
      // each term lies in 0..1 up to rounding.
      double totalCost = 0.0d;
      int count = 0;
      for (int pixelNo = 0; pixelNo < this.size; pixelNo++)
      {
         // A mask value above 0.5 counts as inside. Voxels with zero local variance are skipped to
         // avoid dividing by zero.
         if ((mask == null || mask[pixelNo] > 0.5f) &&
             this.fixedVariance[pixelNo] != 0.0f &&
             this.movingVariance[pixelNo] != 0.0f)
         {
            totalCost += (double) ((this.crossTerm[pixelNo] * this.crossTerm[pixelNo]) /
                                   this.fixedVariance[pixelNo] / this.movingVariance[pixelNo]);
            count++;
         }
      } // for each pixel

      // Float.MAX_VALUE when no voxel qualifies, for example with an all-zero mask or flat images.
      if (count > 0)
         return (float) (totalCost / (double)count);
      else
         return Float.MAX_VALUE;
   } // cost()


   @Override
   boolean isCorrelation()
   {
      return true;
   }
} // class CorrelationCost
