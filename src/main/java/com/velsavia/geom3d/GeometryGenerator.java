package com.velsavia.geom3d;

import com.jogamp.opengl.GL2;
import com.velsavia.util.CancellableThread;
import com.velsavia.util.CancelledException;

import java.nio.FloatBuffer;

import org.jogamp.vecmath.Point3f;
import org.jogamp.vecmath.Point3i;

/**
 * An interface that represents the required methods for a class which is capable of internally rendering a 3D
 * geometry, for display in the 3D viewer.
 */
public interface GeometryGenerator extends AutoCloseable
{
   /**
    * Set a cutout value.
    *
    * <p>If the provided Flag has been cancelled, the method should return as quickly as possible,
    * throwing a CancelledException.</p>
    *
    * @param position   the coordinates of a plane through the geometry, defining the cutout.
    * @param cutOutType the type of cut-out.
    * @param flag       a Flag which, if it becomes cancelled, signals that the caller wants the method to stop as
    *                   soon as possible. If the flag becomes cancelled, the method should return as quickly as
    *                   possible.
    * @throws CancelledException if the given flag becomes cancelled.
    */
   public void setCutOut(final Point3f position,
                         final CutOutType cutOutType,
                         final CancellableThread.Flag flag)
      throws CancelledException;

   /**
    * Apply the given "flip", reflecting X, Y or Z object coordinates along one of the axes. Implementations may or may
    * not chose to honour this request, depending on whether it makes sense to do so.
    */
   public void setFlip(final Point3i flip);

   /**
    * Get an estimate of the total field of view in the X dimension. Implementations may chose to return NaN if that is
    * not applicable, or may not be able to estimate it.
    * @return the total field of view.
    */
   public float getFoVX();

   /**
    * Get an estimate of the total field of view in the Y dimension. Implementations may chose to return NaN if that is
    * not applicable, or may not be able to estimate it.
    * @return the total field of view.
    */
   public float getFoVY();

   /**
    * Get an estimate of the total field of view in the Z dimension. Implementations may chose to return NaN if that is
    * not applicable, or may not be able to estimate it.
    * @return the total field of view.
    */
   public float getFoVZ();

   /**
    * Get the coordinate handedness system to be used with this object.
    */
   public CoordinateHandedness getCoordinateHandedness();

   /**
    * Render the geometry using the given GL.
    *
    * @param gl                 the GL to use for rendering.
    * @param coordinateSystem   a buffer describing the coordinate system for rendering.
    */
   public void render(final GL2 gl, final FloatBuffer coordinateSystem);

   /**
    * Get the opacity of the geometry, between 0 (totally transparent) and 1 (totally opaque).
    * @return the opacity, between 0 and 1.
    */
   public float getGeometryOpacity();

   /**
    * Set the opacity of the geometry.
    * @param opacity the opacity, between 0 and 1.
    */
   public void setGeometryOpacity(final float opacity);
}
