package com.velsavia.apps.diffeoregister;

import com.velsavia.util.CancelledException;

/**
 * Abstract class representing registration local cost functions.
 */
public abstract class RegistrationCost
{
   /**
    * size is the voxel count width * height * depth, and subclasses size their per-voxel arrays
    * from it.
    */
   final int width, height, depth, size, dimensions;
   final float weight;

   protected RegistrationCost(final int w, final int h, final int d, final float weight)
   {
      this.width = w;
      this.height = h;
      this.depth = d;
      this.size = width * height * depth;
      // A depth of 1 is treated as 2D, so forces then have no z component.
      if (depth == 1)
         this.dimensions = 2;
      else
         this.dimensions = 3;
      this.weight = weight;
   } // protected constructor

   /**
    * Creates an instance of a RegistrationCost.
    */
   static RegistrationCost create(final CostFunction function,
                                  final int w, final int h, final int d,
                                  final float weight)
   {
      // Maps each CostFunction to its implementation. A constant with no case here reaches the
      // default and throws InternalError.
      switch (function)
      {
         case NORMALISED_CORRELATION:
            return new CorrelationCost(w, h, d, weight);
         case RMS_DIFF:
            return new RmsCost(w, h, d, weight);
         default:
            throw new InternalError("cost function " + function.toString() + " is not implemented");
      }
   } // create()

   /**
    * Sets the fixed and moving image data.
    * @param fixed single channel float pixel data array of the fixed image.
    * @param moving single channel float pixel data array of the moving image.
    */
   abstract void setResiduals(final float[] fixed, final float[] moving);

   /**
    * Calculates the local cost function.
    *
    * @param image the fixed or moving image (as appropriate).
    * @param jacobians an array of Jacobian matrices for the image.
    * @param mask the optional mask.
    * @param direction whether the deformation is to be relative to the fixed (0) or moving (1) image.
    * @return the deformation forces as a 3D vector field for the fixed or moving images (as appropriate).
    * @throws CancelledException if cancelled.
    */
   abstract float[][] computeForces(final float[] image,
                                    float[][][] jacobians,
                                    final float[] mask,
                                    final int direction) throws CancelledException;

   /**
    * Returns the calculated full cost function.
    * @param mask the optional mask.
    * @return the cost function.
    */
   abstract float cost(final float[] mask);

   /**
    * Returns true if the cost function is a correlation function.
    *
    * @return true if the cost function is a correlation function.
    */
   abstract boolean isCorrelation();
} // class RegistrationCost
