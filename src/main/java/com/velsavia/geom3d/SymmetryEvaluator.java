package com.velsavia.geom3d;

import com.velsavia.image.InvalidImageException;
import com.velsavia.image.ReadableImage;
import com.velsavia.image.VolumeInterpolator;
import com.velsavia.math.ObjectiveFunction;

import org.jogamp.java3d.Transform3D;
import org.jogamp.vecmath.Point3f;
import org.jogamp.vecmath.Vector3f;

/**
 * Calculates the degree of side-to-side symmetry for an image with respect to a particular plane.
 */
class SymmetryEvaluator implements ObjectiveFunction
{
  /**
   * All offsets are applied to the fixed start plane, never to the previously evaluated plane.
   */
  private final ReadableImage image;
  private final VolumeInterpolator interpolator;
  private final Plane3D startPlane;

  SymmetryEvaluator(final ReadableImage referenceImage,
                    final VolumeInterpolator interpolator,
                    final Plane3D startPlane)
  {
    this.image = referenceImage;
    this.interpolator = interpolator;
    this.startPlane = startPlane;
  } // constructor

  @Override
  public int getNVars()
  {
    // The three degrees of freedom are dN (mm), rX and rY (radians).
    return 3;
  }

  /**
   * Evaluates the symmetry function for an image at a set of offsets from the original plane.
   *
   * @param dof     the offsets from the original plane. Order: dN, rX, rY.
   * @param verbose if true, print the offsets and the symmetry.
   *
   * @return the negated symmetry index, so that minimising it maximises the symmetry.
   */
  @Override
  public float eval(final float[] dof,
                    final boolean verbose)
  {
    try
    {
      // get the plane to consider:
      Plane3D plane = this.getPlane(dof);
      float symmetry = plane.getSymmetry(this.image, this.interpolator);

      if (verbose)
      {
        new Exception().printStackTrace();
        System.out.println("dN=" + dof[0] +
                             " rX=" + (dof[1] * 180.0f / Math.PI) +
                             " rY=" + (dof[2] * 180.0f / Math.PI) +
                             " symmetry=" + symmetry);
      }

      // Negated because the minimiser minimises.
      return -symmetry;

    }
    catch (InvalidImageException e)
    {
      throw new IllegalArgumentException(e.getMessage(), e);
    }
  } // eval()

  /**
   * Get the plane to consider.
   *
   * @param offsets Offsets from the original plane.
   *                Order: dN, rX, rY.
   *
   * @return the plane.
   */
  Plane3D getPlane(final float[] offsets)
  {
    // offsets[0] is offset from the plane along its normal
    float dN = offsets[0];

    // offsets[1] is rotation angle around the x axis:
    float rX = offsets[1];

    // offsets[2] is rotation angle around the y axis:
    float rY = offsets[2];

    // now transform the reference point and vectors:
    final Point3f p0 = new Point3f(this.startPlane.p);
    // dN moves the plane's point along the start plane's normal, in mm.
    final Vector3f offsetToP0 = new Vector3f(this.startPlane.normal);
    offsetToP0.scale(dN);
    p0.add(offsetToP0);

    // Rotations are about the fixed x and y axes, not the plane's own axes, and there is no
    // rotation about z. rotX is applied before rotY; the order matters once both angles are
    // non-zero.
    final Transform3D transformForX = new Transform3D();
    transformForX.rotX(rX);
    final Transform3D transformForY = new Transform3D();
    transformForY.rotY(rY);

    // Only the in-plane vectors are rotated. The point is not, so the new plane still passes
    // through the shifted point.
    final Vector3f v0 = new Vector3f(this.startPlane.v0);
    transformForX.transform(v0);
    transformForY.transform(v0);
    final Vector3f v1 = new Vector3f(this.startPlane.v1);
    transformForX.transform(v1);
    transformForY.transform(v1);
    return new Plane3D(p0, v0, v1);
  } // getPlane()

} // class SymmetryEvaluator
