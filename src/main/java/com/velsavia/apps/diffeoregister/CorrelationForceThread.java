/*
 * Computes the normalised-correlation deformation force for each voxel in a half-open index range,
 * reading the residual, cross-term and variance arrays that the owning CorrelationCost filled in
 * setResiduals, and writing a gradient-weighted vector into shared output arrays. Several
 * instances run at once over disjoint ranges of the same output arrays, so no locking is needed.
 * The owner's arrays must already be filled before run, and they are only read here.
 */
package com.velsavia.apps.diffeoregister;

import com.velsavia.math.MatrixUtils;
import com.velsavia.math.NotFittedException;

/**
 * Thread class for multithreaded calculations of the correlation cost function forces.
 */
class CorrelationForceThread extends Thread
{
   /**
    * Half-open index range: start is included and end is not.
    */
   final int start, end;
   final float[] mask;
   final float[][][] jacobianMatrices;
   final int direction;
   final float[] outX;
   final org.jogamp.vecmath.Vector3f[] gradients;
   final float[] outY;
   final float[] outZ;
   final CorrelationCost owner;

   CorrelationForceThread(final CorrelationCost owner,
                   final int s, final int e,
                   final float[] mask,
                   final float[][][] jacobianMatrices,
                   final int dir,
                   final float[] outx,
                   final org.jogamp.vecmath.Vector3f[] grads,
                   final float[] outy,
                   final float[] outz)
   {
      super();
      this.owner = owner;
      this.start = s;
      this.end = e;
      this.mask = mask;
      this.jacobianMatrices = jacobianMatrices;
      this.direction = dir;
      this.outX = outx;
      this.gradients = grads;
      this.outY = outy;
      this.outZ = outz;
   } // constructor

   @Override
   public void run()
   {
      try
      {
         for (int index = this.start; index < this.end; index++)
         {
            // Masked-out indices are not written, so they keep the zero the caller's freshly
            // allocated arrays start with.
            if (this.mask == null || this.mask[index] > 0.5f)
            {
               {
                  float detJ = MatrixUtils.determinant(this.jacobianMatrices[index]);
                  float gradWeight;
                  // Voxels where either local variance is zero get a zero weight, so the divisions
                  // below never divide by zero.
                  if (this.owner.fixedVariance[index] != 0.0f && this.owner.movingVariance[index] != 0.0f)
                  {
                     float corr = (2.0f * this.owner.crossTerm[index]) / this.owner.fixedVariance[index]
                                  / this.owner.movingVariance[index];
                     if (this.direction == 0)
                     {
                        // Example for direction 0: crossTerm 2, fixedVariance 4 and movingVariance
                        // 1 give corr 2 * 2 / 4 / 1 = 1; with fixedResidual 1, movingResidual 3
                        // and detJ 2 the weight is 1 * (3 - 1 * 2 / 4) * 2 = 5, so the gradient
                        // vector is scaled by 5.
                        gradWeight = corr * ((this.owner.movingResidual[index] -
                                              this.owner.fixedResidual[index] * this.owner.crossTerm[index] /
                                              this.owner.fixedVariance[index]) * detJ);
                     }
                     else
                     {
                        gradWeight = corr * ((this.owner.fixedResidual[index] -
                                              this.owner.movingResidual[index] * this.owner.crossTerm[index] /
                                              this.owner.movingVariance[index]) * detJ);
                     }
                  }
                  else
                  {
                     gradWeight = 0.0f;
                  }
                  this.outX[index] = gradWeight * this.gradients[index].x;
                  this.outY[index] = gradWeight * this.gradients[index].y;
                  // The caller allocates outZ only for 3D volumes, so it is only written then.
                  if (this.owner.dimensions == 3)
                     this.outZ[index] = gradWeight * this.gradients[index].z;
               }
            } // mask says OK to calculate
         } // for each pixel/voxel index
      } catch (Throwable e)
      {
         e.printStackTrace();
      }
   } // run()

} // class CorrelationForceThread
