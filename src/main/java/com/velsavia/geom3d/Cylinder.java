package com.velsavia.geom3d;

import java.awt.Color;

import org.jogamp.java3d.Transform3D;
import org.jogamp.vecmath.Point3f;
import org.jogamp.vecmath.Vector3f;

/**
 * An IndexedTriangleArray that represents a simple cylinder.
 */
public class Cylinder extends IndexedTriangleArray
{
   /**
    * The number of angles into which the circle defined by the cylinder will be divided.
    */
   private static final int N_ANGLES = 36;

   /**
    * Create a simple cylinder parallel to the Y direction centred at the origin of length height along the Y axis and of
    * given radius and the given color.
    * @param radius the cylinder radius (in chosen scaling units).
    * @param height the cylinder height (in chosen scaling units).
    * @param color the color of the cylinder.
    * @return a new Cylinder object.
    */
   public static Cylinder newInstance(final float radius,
                                      final float height,
                                      final Color color)
   {
      // An identity Transform3D leaves the points and normals exactly as generated.
      return newInstance(radius, height, color, new Transform3D());
   }

   /**
    * Create a simple cylinder parallel to the Y direction centred at the origin of length height along the Y axis and of
    * given radius and the given color, with the given transform.
    * @param radius the cylinder radius (in unspecified scaling units).
    * @param height the cylinder height (in unspecified scaling units).
    * @param color the color of the cylinder.
    * @param transform the Transform3D applied to the points and normals.
    * @return a new Cylinder object.
    */
   public static Cylinder newInstance(final float radius,
                                      final float height,
                                      final Color color,
                                      final Transform3D transform)
   {
      // define all the triangular components
      Point3f[] data = new Point3f[N_ANGLES*12];
      // Each of the N_ANGLES segments owns 12 vertices: two cap triangles and two wall triangles.
      // That gives 36*12 = 432 vertices and normals, and 144 triangles.
      Vector3f[] normal = new Vector3f[N_ANGLES*12];
      // Indices are the identity mapping, so no vertex is shared. This lets a cap vertex and a
      // wall vertex at the same position keep different normals.
      int[] indices = new int[N_ANGLES*12];
      for (int i = 0; i < indices.length; i++)
         indices[i] = i;

      double angle = 0.0D;
      // 2*pi/36 radians, i.e. 10 degrees per segment.
      double deltaAngle = 2.0D*Math.PI/N_ANGLES;
      for (int i = 0; i < N_ANGLES; i++)
      {
         // first do the end-cap triangles
         data[i*12+0] = new Point3f((float)(radius*Math.cos(angle)), -0.5f*height, (float)(radius*Math.sin(angle)));
         // Bottom cap at y = -height/2: two rim points at the segment's start and end angles, plus
         // the cap centre.
         data[i*12+1] = new Point3f((float)(radius*Math.cos(angle+deltaAngle)), -0.5f*height, (float)(radius*Math.sin(angle+deltaAngle)));
         data[i*12+2] = new Point3f(0.0f, -0.5f*height, 0.0f);
         // Top cap at y = +height/2, laid out the same as the bottom cap.
         data[i*12+3] = new Point3f((float)(radius*Math.cos(angle)), 0.5f*height, (float)(radius*Math.sin(angle)));
         data[i*12+4] = new Point3f((float)(radius*Math.cos(angle+deltaAngle)), 0.5f*height, (float)(radius*Math.sin(angle+deltaAngle)));
         data[i*12+5] = new Point3f(0.0f, 0.5f*height, 0.0f);

         // now for the wall triangles
         data[i*12+6] = new Point3f((float)(radius*Math.cos(angle)), -0.5f*height, (float)(radius*Math.sin(angle)));
         // The wall quad between the two angles is split into two triangles: (bottom start, bottom
         // end, top start) and (top start, top end, bottom end).
         data[i*12+7] = new Point3f((float)(radius*Math.cos(angle+deltaAngle)), -0.5f*height, (float)(radius*Math.sin(angle+deltaAngle)));
         data[i*12+8] = new Point3f((float)(radius*Math.cos(angle)), 0.5f*height, (float)(radius*Math.sin(angle)));
         data[i*12+9] = new Point3f((float)(radius*Math.cos(angle)), 0.5f*height, (float)(radius*Math.sin(angle)));
         data[i*12+10] = new Point3f((float)(radius*Math.cos(angle+deltaAngle)), 0.5f*height, (float)(radius*Math.sin(angle+deltaAngle)));
         data[i*12+11] = new Point3f((float)(radius*Math.cos(angle+deltaAngle)), -0.5f*height, (float)(radius*Math.sin(angle+deltaAngle)));

         // set up the surface normal vectors for the end-cap triangles
         normal[i*12+0] = new Vector3f(0.0f, -1.0f, 0.0f);
         normal[i*12+1] = new Vector3f(0.0f, -1.0f, 0.0f);
         normal[i*12+2] = new Vector3f(0.0f, -1.0f, 0.0f);
         normal[i*12+3] = new Vector3f(0.0f, 1.0f, 0.0f);
         normal[i*12+4] = new Vector3f(0.0f, 1.0f, 0.0f);
         normal[i*12+5] = new Vector3f(0.0f, 1.0f, 0.0f);

         // and the same for the wall surface normal vectors
         normal[i*12+6] = new Vector3f((float)Math.cos(angle), 0.0f, (float)Math.sin(angle));
         normal[i*12+7] = new Vector3f((float)Math.cos(angle+deltaAngle), 0.0f, (float)Math.sin(angle+deltaAngle));
         normal[i*12+8] = new Vector3f((float)Math.cos(angle), 0.0f, (float)Math.sin(angle));
         normal[i*12+9] = new Vector3f((float)Math.cos(angle), 0.0f, (float)Math.sin(angle));
         normal[i*12+10] = new Vector3f((float)Math.cos(angle+deltaAngle), 0.0f, (float)Math.sin(angle+deltaAngle));
         normal[i*12+11] = new Vector3f((float)Math.cos(angle+deltaAngle), 0.0f, (float)Math.sin(angle+deltaAngle));

         // Advances to the start of the next segment. The last segment ends at 2*pi, which closes
         // the circle.
         angle += deltaAngle;
      }

      // apply the transform to all the points and normals
      for (int i = 0; i < data.length; i++)
      {
         // Transforms in place. A Point3f picks up the translation part of the transform, while a
         // Vector3f normal gets only the rotation and scale part.
         transform.transform(data[i]);
         transform.transform(normal[i]);
      }

      return new Cylinder(data, normal, indices, color);
   }

   /**
    * Create an indexed triangle array geometry for the surface of a cylinder.
    * @param points the points.
    * @param normals the surface normals at the points.
    * @param indices the indices into the array of points.
    * @param color the color of the cylinder.
    */
   private Cylinder(Point3f[] points,
                    Vector3f[] normals,
                    int[] indices,
                    Color color)
   {
      // Only points and indices go to the superclass, so the per-vertex normals must be set
      // afterwards.
      super(points, indices, (Point3f) null, (CutOutType) null, color, 1.0f, 0.5f, RenderMode.FILLED);
      this.setNormals(normals);
   }


}
