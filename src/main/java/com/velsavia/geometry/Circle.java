package com.velsavia.geometry;

import org.jogamp.vecmath.Point2f;

/**
 * Class to hold a circle described by a centre and radius.
 *
 */
public class Circle
{
   private final Point2f centre;
   private final float radius;

   /**
    * Constructs a circle with the given centre and radius.
    */
   public Circle(final float x,
                 final float y,
                 final float radius)
   {
      this.centre = new Point2f(x, y);
      this.radius = radius;
   } // Circle() constructor

   /**
    * Gets the centre of the circle.
    */
   public Point2f getCentre()
   {
      // This returns the stored point itself, so changing it moves this circle's centre.
      return this.centre;
   } // getCentre()

   /**
    * Gets the radius of the circle.
    */
   public float getRadius()
   {
      // The radius is not checked, so it may be zero, negative or Float.MAX_VALUE.
      return this.radius;
   } // getRadius()

   /**
    * Returns the circle as a String.
    */
   @Override
   public String toString()
   {
      return "Circle with centre at " + this.centre.x + "," + this.centre.y + "; radius=" + this.getRadius();
   } // toString()

} // Circle class
