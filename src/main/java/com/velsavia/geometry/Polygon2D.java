package com.velsavia.geometry;

import com.velsavia.math.MatrixUtils;
import com.velsavia.math.NotFittedException;
import com.velsavia.platform.ExitStatus;

import org.jogamp.vecmath.Point2d;
import org.jogamp.vecmath.Point2f;
import org.jogamp.vecmath.Vector2d;
import org.jogamp.vecmath.Vector2f;

/**
 * Class to represent a 2D polygon, defined by a series of vertices.
 *
 */
public class Polygon2D
{
   /**
    * The vertices, in order.
    */
   private final Point2f[] vertices;

   /**
    * Array to hold the radius of curvature at each vertex.
    */
   float[] curvatures = null;

   /**
    * Array to hold the normals to the curve at each node
    */
   Vector2f[] normals = null;

   /**
    * Constructs the polygon with the given number of vertices, placed on a circle of the given radius about the centre.
    */
   public Polygon2D(final float radius, final Point2f centre, final int nVertices)
   {
      this.vertices = new Point2f[nVertices];
      for (int i = 0; i < nVertices; i++)
      {
         // Vertex i is at angle 2*pi*i/nVertices from +x, counterclockwise; with nVertices = 4 the
         // vertices are at 0, 90, 180 and 270 degrees.
         this.vertices[i] = new Point2f(centre.x + radius * (float) StrictMath.cos(2d * Math.PI * (double)i / (double)nVertices),
                                        centre.y + radius * (float) StrictMath.sin(2d * Math.PI * (double)i / (double)nVertices));
      }
   } // Polygon2D() constructor

   /**
    * Gets the number of vertices.
    *
    * @return the number of vertices.
    */
   public int getNVertices()
   {
      return this.vertices.length;
   }

   /**
    * Gets a given vertex.
    *
    * @param i the vertex, between 0 and nVertices - 1 inclusive.
    * @return the vertex.
    */
   public Point2f getVertex(final int i)
   {
      return this.vertices[i];
   }

   /**
    * Sets the vertices to the given array. The length of the array <b>must</b> be the number of vertices originally set.
    *
    * @param newVertices the vertices to set.
    */
   public void setVertices(final Point2f[] newVertices)
   {
      // Each point is copied, so the caller may reuse its array. A longer array throws
      // ArrayIndexOutOfBoundsException, and a shorter one leaves the later vertices unchanged.
      for (int i = 0; i < newVertices.length; i++)
         this.vertices[i] = new Point2f(newVertices[i]);

      // invalidate the curvatures
      this.curvatures = null;

      // invalidate the normals
      this.normals = null;
   } // setVertices()

   /**
    * Gets the radius of curvature along the polygon, at each node.
    *
    * @return an array of radii of curvature. The value at vertex i is in array position i.
    */
   public float[] getCurvatures()
   {
      if (this.curvatures == null) // not computed
         this.computeCurvaturesAndNormals();
      // This returns the cached array itself, so changes made by the caller alter later results.
      return this.curvatures;

   } // getCurvatures()

   /**
    * Gets the normals to the polygon at each vertex.
    *
    * @return an array of normals. The normal at vertex i is in array position i.
    */
   public Vector2f[] getNormals()
   {
      if (this.normals == null) // not computed
         this.computeCurvaturesAndNormals();
      return this.normals;
   } // getNormals()

   /**
    * Computes the radius of curvature and the outward normal at each vertex of the polygon,
    * from the circle through the vertex and its two neighbours.
    */
   private void computeCurvaturesAndNormals()
   {
      final int n = this.vertices.length;
      this.curvatures = new float[n];
      this.normals = new Vector2f[n];

      // compute the centroid
      Point2f centroid = new Point2f();
      for (int i = 0; i < n; i++)
         centroid.add(this.vertices[i]);
      // The centroid is the mean of the vertices and is used only to orient the normals.
      centroid.scale(1f / n);

      Vector2f v = new Vector2f();

      for (int i = 0; i < n; i++)
      {
         Point2f t0, t1, t2;
         // Neighbours wrap around, so the polygon is treated as closed: vertex 0 uses vertices n-1
         // and 1.
         if (i == 0)
            t0 = this.vertices[n - 1];
         else
            t0 = this.vertices[i - 1];

         t1 = this.vertices[i];
         if (i == (n - 1))
            t2 = this.vertices[0];
         else
            t2 = this.vertices[i + 1];

         try
         {
            Circle circle = circumcircle(t0, t1, t2);
            // This stores the radius of curvature, not its reciprocal.
            this.curvatures[i] = circle.getRadius();
            Point2f centre = circle.getCentre();
            this.normals[i] = new Vector2f(t1);
            this.normals[i].sub(centre);
            this.normals[i].normalize();
            // ensure that normal is pointing OUTWARDS from the surface
            v.set(t1);
            v.sub(centroid);

            // A normal with a negative dot product points toward the centroid, so it is flipped.
            if (this.normals[i].dot(v) < 0f)
               this.normals[i].scale(-1f);

         }
         catch (NotFittedException e)
         {
            // must be infinite circle radius, i.e. straight line
            this.curvatures[i] = Float.MAX_VALUE;
            // For collinear neighbours the normal is made perpendicular to t0->t1: (1, -vx/vy)
            // dotted with (vx, vy) is 0. Example: v = (2, 1) gives (1, -2) before normalising.
            v.set(t1.x, t1.y);
            v.sub(t0);
            if (v.y != 0f)
            {
               this.normals[i] = new Vector2f(1f, -v.x / v.y);
            }
            else
            {
               // A horizontal segment gets a vertical normal, which also avoids dividing by vy =
               // 0.
               this.normals[i] = new Vector2f(0f, 1f);
            }
            normals[i].normalize();

         } // catch
      } // for
   } // computeCurvaturesAndNormals()

   /**
    * Computes the circle that circumscribes a given triangle.
    *
    * @param t0 the first point of the triangle.
    * @param t1 the second point of the triangle.
    * @param t2 the third point of the triangle.
    * @return a Circle object that circumscribes the given triangle.
    * @throws NotFittedException if the 3 points are in a straight line.
    */
   public static Circle circumcircle(final Point2f t0, final Point2f t1, final Point2f t2)
      throws NotFittedException
   {
      // first compute the perpendicular bisector of t0t1 that passes through the midpoint of t0t1
      Vector2d vector = new Vector2d();
      // The centre is where the perpendicular bisectors of t0t1 and t0t2 meet.
      Vector2d parallel = new Vector2d(t1.x, t1.y);
      parallel.sub(new Point2d(t0.x, t0.y));
      Point2d line = new Point2d(t0);
      vector.scale(0.5d, parallel);
      line.add(vector); // line now goes through midpoint of t0 and t1
      Vector2d normal; // normal to line
      // The normal is perpendicular to the edge; it is vertical when the edge is horizontal.
      if (parallel.y != 0d)
         normal = new Vector2d(1d, -parallel.x / parallel.y);
      else
         normal = new Vector2d(0d, 1d);
      normal.normalize();

      // now compute the perpendicular bisector of t0t2 that passes through the midpoint of t0t2
      Vector2d parallel2 = new Vector2d(t2.x, t2.y);
      parallel2.sub(new Point2d(t0.x, t0.y));
      Point2d line2 = new Point2d(t0);
      vector.scale(0.5d, parallel2);
      line2.add(vector); // line now goes through midpoint of t0 and t2
      Vector2d normal2; // normal to line
      if (parallel2.y != 0d)
         normal2 = new Vector2d(1d, -parallel2.x / parallel2.y);
      else
         normal2 = new Vector2d(0d, 1d);
      normal2.normalize();

      // ok now solve
      Vector2d lineVector = new Vector2d(line2);
      lineVector.sub(line);
      // Solve line + k*normal = line2 + m*normal2 for k and m; only k is needed.
      double[][] A = {{normal.x, -normal2.x}, {normal.y, -normal2.y}};
      try
      {
         // A is inverted in place. It is singular when the two bisectors are parallel, that is,
         // when the points are collinear.
         MatrixUtils.invert2x2(A);
         double k = A[0][0] * lineVector.x + A[0][1] * lineVector.y; // A^-1 . lineVector
         // centre of circle is given by point on line running through perpendicular bisector intersection
         // plus appropriate multiple of normal
         Point2d centre = new Point2d(line);
         normal.scale(k);
         centre.add(normal);
         // centre is now the centre of the circle
         // radius is given by distance between centre and t0
         lineVector.set(centre);
         lineVector.sub(new Point2d(t0.x, t0.y));
         // By construction the distance to t0 equals the distance to t1 and to t2.
         float radius = (float) lineVector.length();
         // ok, we're done
         return new Circle((float) centre.x, (float) centre.y, radius);
      }
      catch (NotFittedException e)
      {
         // must be singular matrix. This will happen iff t0,t1,t2 are in a straight line
         throw new NotFittedException("3 points are in a straight line");
      }

   } // circumcircle static method

   /**
    * Method to self-test the methods in the Polygon2D class.
    *
    * @param argv command-line arguments - not used
    */
   public static void runSelfTest(final String[] argv)
   {
      System.out.print("Testing Polygon2D: ");

      final Point2f c = new Point2f(0f, 0f);
      final float r = 1f;
      Point2f t0 = new Point2f(c);
      // Three random points on the unit circle, so the circumradius must come out as 1 within
      // 1e-5.
      double theta = Math.random() * Math.PI * 2d;
      t0.add(new Vector2f((float) Math.cos(theta) * r, (float) Math.sin(theta) * r));
      Point2f t1 = new Point2f(c);
      theta = Math.random() * Math.PI * 2d;
      t1.add(new Vector2f((float) Math.cos(theta) * r, (float) Math.sin(theta) * r));
      Point2f t2 = new Point2f(c);
      theta = Math.random() * Math.PI * 2d;
      t2.add(new Vector2f((float) Math.cos(theta) * r, (float) Math.sin(theta) * r));
      try
      {
         Circle circle = Polygon2D.circumcircle(t0, t1, t2);
         if (Math.abs((circle.getRadius() - r)) > 0.00001d)
         {
            System.err.println("FAILED: error in calculated radius of curvature.");
            // A failure ends the whole process with the unit-test failure status.
            System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
         }
      }
      catch (NotFittedException e)
      {
         System.err.println("FAILED: " + e.getMessage());
         System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
      }

      // if we get to here, we passed the test
      System.out.println("PASSED.");

   } // runSelfTest() method

} // Polygon2D class
