package com.velsavia.apps.diffeoregister;

import com.velsavia.platform.ErrorConsole;
import com.velsavia.util.CancelledException;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * RMS Difference local cost function.
 */
class RmsCost extends RegistrationCost
{
   /**
    * Fixed minus moving for each voxel, written by setResiduals and read by cost.
    */
   final float[] residual;

   RmsCost(final int w, final int h, final int d, final float weight)
   {
      super(w, h, d, weight);
      this.residual = new float[this.size];
   } // constructor

   @Override
   public void setResiduals(final float[] fixedChannels, final float[] movingChannels)
   {
      for (int index = 0; index < this.size; index++)
      {
         // A NaN in either image gives a zero residual. The voxel still counts in the cost
         // average.
         if (!Float.isNaN(fixedChannels[index]) && !Float.isNaN(movingChannels[index]))
            this.residual[index] = fixedChannels[index] - movingChannels[index];
         else
            this.residual[index] = 0.0f;
      }
   } // setResiduals()

   /**
    * Calculates the local cost function gradient vectors.
    *
    * @param image the fixed or moving image (as appropriate).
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
      // Unlike CorrelationCost, this differentiates the image passed in, not a residual.
      org.jogamp.vecmath.Vector3f[] gradientField = GradientVectors.gradientField(image, this.width, this.height, this.depth, null);
      float[] outputX = new float[this.size];
      float[] outputY = new float[this.size];
      float[] outputZ = null;
      if (this.dimensions == 3)
         outputZ = new float[this.size];

      // distribute the work between the available processors
      int nProcessors = Runtime.getRuntime().availableProcessors();
      // For example, size 300 on 8 processors gives 37, raised to 100, so threads 3 to 7 get empty
      // ranges.
      int chunksize = this.size / nProcessors;

      // if the chunk is too small we might end up with most of the processors doing nothing
      if (chunksize < 100)
         chunksize = 100;

      // Direction 0 maps to -1, and any other value to +1.
      int differenceDirection = -1;
      if (direction != 0)
         differenceDirection = 1;

      ExecutorService execService = Executors.newFixedThreadPool(nProcessors);
      final float[] finalMask = mask;
      final float[][][] finalJacobians = jacobianMatrices;
      final int finalDifferenceDirection = differenceDirection;
      final float[] finalOutputX = outputX;
      final float[] finalOutputY = outputY;
      final float[] finalOutputZ = outputZ;
      final org.jogamp.vecmath.Vector3f[] finalGradientField = gradientField;
      for (int t = 0; t < nProcessors; t++)
      {
         int startIndex = t * chunksize;
         // the last thread also takes the remainder of the pixels
         int endIndex = (t == nProcessors - 1 || startIndex + chunksize > this.size) ? this.size : startIndex + chunksize;
         Thread workerThread = null;
         workerThread = new DeformationWorker(this,
                                              startIndex, endIndex,
                                              finalMask, finalJacobians, finalDifferenceDirection,
                                              finalOutputX, finalGradientField, finalOutputY, finalOutputZ);
         workerThread.setUncaughtExceptionHandler(ErrorConsole.INSTANCE);
         execService.submit(workerThread);
      } // for t (threads)

      execService.shutdown();

      try
      {
         // Interruption while waiting is reported as CancelledException.
         // Keep waiting until every worker has finished writing its range.
         while (!execService.awaitTermination(60, TimeUnit.SECONDS))
         {
            // still running
         }
      }
      catch (InterruptedException e)
      {
         throw new CancelledException("interrupted");
      }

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
   float cost(final float[] mask)
   {
      // The RMS of residuals over unmasked voxels, sqrt(sum r^2 / count). For example, residuals 3
      // and 4 give sqrt(25 / 2), about 3.54.
      double totalCost = 0.0d;
      int count = 0;
      for (int pixelNo = 0; pixelNo < this.size; pixelNo++)
         if (mask == null || mask[pixelNo] > 0.5f)
         {
            totalCost += (double) (this.residual[pixelNo] * this.residual[pixelNo]);
            count++;
         }
      // Float.MAX_VALUE when the mask excludes every voxel or the image is empty.
      if (count > 0)
         return (float) Math.sqrt(totalCost / (double)count);
      else
         return Float.MAX_VALUE;
   } // cost()


   @Override
   boolean isCorrelation()
   {
      return false;
   }
} // class RmsCost
