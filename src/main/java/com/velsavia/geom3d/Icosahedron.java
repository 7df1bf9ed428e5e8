package com.velsavia.geom3d;

import com.velsavia.platform.ExitStatus;

import org.jogamp.vecmath.Point3f;

/**
 * Surface mesh geometry for an Icosahedron itself, as well
 * as tessellated icosahedron spheres.
 *
 * The icosahedron has 12 vertices.
 *
 * The icosahedral integer array indexes the vertices in the Point3f[] vertices array,
 * which are located at (before the offset is added):
 *
 * 0: ( r, 0, 0)
 * 1: (r/sqrt(5), 2r/sqrt5, 0)
 * 2: (r/sqrt(5), 2r/sqrt5*cos(72), 2r/sqrt5*sin(72))
 * 3: (r/sqrt(5), 2r/sqrt5*cos(144), 2r/sqrt5*sin(144))
 * 4: (r/sqrt(5), 2r/sqrt5*cos(144), -2r/sqrt5*sin(144))
 * 5: (r/sqrt(5), 2r/sqrt5*cos(72), -2r/sqrt5*sin(72))
 * 6: (-r/sqrt(5), -2r/sqrt5*cos(144), -2r/sqrt5*sin(144))
 * 7: (-r/sqrt(5), -2r/sqrt5*cos(144), 2r/sqrt5*sin(144))
 * 8: (-r/sqrt(5), -2r/sqrt5*cos(72), 2r/sqrt5*sin(72))
 * 9: (-r/sqrt(5), -2r/sqrt5, 0)
 * 10: (-r/sqrt(5), -2r/sqrt5*cos(72), -2r/sqrt5*sin(72))
 * 11: ( -r, 0, 0)
 */
public class Icosahedron extends TessellatedSphere
{
   /**
    * For generating coordinates.
    */
   private static final double ROOT5 = StrictMath.sqrt(5.0D);

   /**
    * For generating coordinates.
    */
   private static final double COS72 = StrictMath.cos(2.0D*Math.PI/5.0D);

   /**
    * For generating coordinates.
    */
   private static final double SIN72 = StrictMath.sin(2.0D*Math.PI/5.0D);

   /**
    * For generating coordinates.
    */
   private static final double COS144 = StrictMath.cos(4.0D*Math.PI/5.0D);

   /**
    * For generating coordinates.
    */
   private static final double SIN144 = StrictMath.sin(4.0D*Math.PI/5.0D);

   private Icosahedron(final Point3f[] points, final int[] indices)
   {
      // The constructor is private, so callers build instances through newInstance.
      super(points, indices);
   }

   /**
    * Get a unit icosahedron, i.e. one that just fits within a unit sphere.
    */
   public static Icosahedron newInstance()
   {
      // Radius 1, centred at the origin.
      return newInstance(1.0f, new Point3f(0f, 0f, 0f));
   }

   /**
    * Get an icosahedron that just fits within a sphere of the given radius, centred at the given offset.
    */
   public static Icosahedron newInstance(float r, Point3f offset)
   {
      // The vertices of the unit icosahedron.
      Point3f[] vertices = new Point3f[12];

      // Vertex 0 and vertex 11 are the poles on +X and -X. Vertices 1 to 5 form a ring at x =
      // 1/sqrt5 = 0.447 with radius 2/sqrt5 = 0.894, 72 degrees apart. Every vertex lies on the
      // unit sphere, since 1/5 + 4/5 = 1.
      vertices[0] = new Point3f(1.0f, 0.0f, 0.0f);
      vertices[1] = new Point3f((float)(1.0D/ROOT5), (float)(2.0D/ROOT5), 0.0f);
      vertices[2] = new Point3f((float)(1.0D/ROOT5), (float)(1.0D*COS72*2.0D/ROOT5), (float)(1.0D*SIN72*2.0D/ROOT5));
      vertices[3] = new Point3f((float)(1.0D/ROOT5), (float)(1.0D*COS144*2.0D/ROOT5), (float)(1.0D*SIN144*2.0D/ROOT5));
      vertices[4] = new Point3f((float)(1.0D/ROOT5), (float)(1.0D*COS144*2.0D/ROOT5), (float)(-1.0D*SIN144*2.0D/ROOT5));
      vertices[5] = new Point3f((float)(1.0D/ROOT5), (float)(1.0D*COS72*2.0D/ROOT5), (float)(-1.0D*SIN72*2.0D/ROOT5));

      // The lower ring sits at x = -1/sqrt5. Negating cos144 gives cos36, so this ring is turned
      // 36 degrees against the upper ring, which makes each middle-band triangle join one vertex
      // of one ring to two of the other.
      vertices[6] = new Point3f((float)(-1.0D/ROOT5), (float)(-1.0D*COS144*2.0D/ROOT5), (float)(-1.0D*SIN144*2.0D/ROOT5));
      vertices[7] = new Point3f((float)(-1.0D/ROOT5), (float)(-1.0D*COS144*2.0D/ROOT5), (float)(1.0D*SIN144*2.0D/ROOT5));
      vertices[8] = new Point3f((float)(-1.0D/ROOT5), (float)(-1.0D*COS72*2.0D/ROOT5), (float)(1.0D*SIN72*2.0D/ROOT5));
      vertices[9] = new Point3f((float)(-1.0D/ROOT5), (float)(-2.0D/ROOT5), 0.0f);
      vertices[10] = new Point3f((float)(-1.0D/ROOT5), (float)(-1.0D*COS72*2.0D/ROOT5), (float)(-1.0D*SIN72*2.0D/ROOT5));
      vertices[11] = new Point3f(-1.0f, 0.0f, 0.0f);

      // now scale and add the offset
      for (Point3f point3f : vertices)
      {
         // Scaling comes before adding the offset, so the offset itself is not scaled. For
         // example, with r = 100 and offset (10,0,0), vertex 0 becomes (110,0,0).
         point3f.scale(r);
         point3f.add(offset);
      }

      // now set up the indices
      int[] indices =
         {
            0, 1, 2,
            0, 2, 3,
            0, 3, 4,
            0, 4, 5,
            0, 5, 1,

            1, 7, 2,
            2, 8, 3,
            3, 9, 4,
            4, 10, 5,
            5, 6, 1,

            1, 6, 7,
            2, 7, 8,
            3, 8, 9,
            4, 9, 10,
            5, 10, 6,

            11, 10, 9,
            11, 9, 8,
            11, 8, 7,
            11, 7, 6,
            11, 6, 10
         };

      // The index list holds 20 triangles: 5 round vertex 0, 10 in the middle band and 5 round
      // vertex 11.
      return new Icosahedron(vertices, indices);

   } // Icosahedron.newInstance()

   /**
    * Get the already calculated (if available) array of indexes for the adjacent vertices of every vertex in an icosahedron.
    * @return an array indexed, for every vertex, by the indices into the vertices of the adjacent vertices.
    */
   @Override
   public int[][] getAdjacentVerticesIndexedArray()
   {
      // The fixed table below describes only the plain 12-vertex mesh. A tessellated sphere has
      // more vertices and uses the general computation.
      if (this.getVertexCount() != 12) // do the default
      {
         return super.getAdjacentVerticesIndexedArray();
      }

      // Built once and cached in the inherited field. Later calls return the same array.
      if (adjacentVerticesIndexedArray == null)  // need to calculate it
      {
         // Every icosahedron vertex has exactly 5 neighbours, giving 12*5/2 = 30 edges.
         adjacentVerticesIndexedArray = new int[12][5]; // 5 connecting points for each vertices

         // Each row follows the ring of neighbours round its vertex. Consecutive entries,
         // including last to first, form a triangle with that vertex in the index list. For
         // example, vertex 0 with 1,2 and with 5,1.
         adjacentVerticesIndexedArray[0][0] = 1;
         adjacentVerticesIndexedArray[0][1] = 2;
         adjacentVerticesIndexedArray[0][2] = 3;
         adjacentVerticesIndexedArray[0][3] = 4;
         adjacentVerticesIndexedArray[0][4] = 5;

         adjacentVerticesIndexedArray[1][0] = 0;
         adjacentVerticesIndexedArray[1][1] = 5;
         adjacentVerticesIndexedArray[1][2] = 6;
         adjacentVerticesIndexedArray[1][3] = 7;
         adjacentVerticesIndexedArray[1][4] = 2;

         adjacentVerticesIndexedArray[2][0] = 0;
         adjacentVerticesIndexedArray[2][1] = 1;
         adjacentVerticesIndexedArray[2][2] = 7;
         adjacentVerticesIndexedArray[2][3] = 8;
         adjacentVerticesIndexedArray[2][4] = 3;

         adjacentVerticesIndexedArray[3][0] = 0;
         adjacentVerticesIndexedArray[3][1] = 2;
         adjacentVerticesIndexedArray[3][2] = 8;
         adjacentVerticesIndexedArray[3][3] = 9;
         adjacentVerticesIndexedArray[3][4] = 4;

         adjacentVerticesIndexedArray[4][0] = 0;
         adjacentVerticesIndexedArray[4][1] = 3;
         adjacentVerticesIndexedArray[4][2] = 9;
         adjacentVerticesIndexedArray[4][3] = 10;
         adjacentVerticesIndexedArray[4][4] = 5;

         adjacentVerticesIndexedArray[5][0] = 0;
         adjacentVerticesIndexedArray[5][1] = 4;
         adjacentVerticesIndexedArray[5][2] = 10;
         adjacentVerticesIndexedArray[5][3] = 6;
         adjacentVerticesIndexedArray[5][4] = 1;

         adjacentVerticesIndexedArray[6][0] = 1;
         adjacentVerticesIndexedArray[6][1] = 5;
         adjacentVerticesIndexedArray[6][2] = 10;
         adjacentVerticesIndexedArray[6][3] = 11;
         adjacentVerticesIndexedArray[6][4] = 7;

         adjacentVerticesIndexedArray[7][0] = 1;
         adjacentVerticesIndexedArray[7][1] = 6;
         adjacentVerticesIndexedArray[7][2] = 11;
         adjacentVerticesIndexedArray[7][3] = 8;
         adjacentVerticesIndexedArray[7][4] = 2;

         adjacentVerticesIndexedArray[8][0] = 7;
         adjacentVerticesIndexedArray[8][1] = 11;
         adjacentVerticesIndexedArray[8][2] = 9;
         adjacentVerticesIndexedArray[8][3] = 3;
         adjacentVerticesIndexedArray[8][4] = 2;

         adjacentVerticesIndexedArray[9][0] = 3;
         adjacentVerticesIndexedArray[9][1] = 4;
         adjacentVerticesIndexedArray[9][2] = 10;
         adjacentVerticesIndexedArray[9][3] = 11;
         adjacentVerticesIndexedArray[9][4] = 8;

         adjacentVerticesIndexedArray[10][0] = 9;
         adjacentVerticesIndexedArray[10][1] = 11;
         adjacentVerticesIndexedArray[10][2] = 6;
         adjacentVerticesIndexedArray[10][3] = 5;
         adjacentVerticesIndexedArray[10][4] = 4;

         adjacentVerticesIndexedArray[11][0] = 10;
         adjacentVerticesIndexedArray[11][1] = 9;
         adjacentVerticesIndexedArray[11][2] = 8;
         adjacentVerticesIndexedArray[11][3] = 7;
         adjacentVerticesIndexedArray[11][4] = 6;
      }

      // The cached array itself is returned, so changes a caller makes to it affect later calls.
      return adjacentVerticesIndexedArray;

   } // Icosahedron.getAdjacentVerticesIndexedArray()

   /**
    * Test the Icosahedron class: write various test model files.
    */
   public static void main(String[] args)
   {
      System.out.print("Testing Icosahedron: ");

      // test the Icosahedron
      float testRadius = 100.0f;
      Point3f testCentre = new Point3f(0f, 0f, 0f);
      TessellatedSphere testShape = Icosahedron.newInstance(testRadius, testCentre);
      // Model files are written for tessellation levels 0 to 5, named ico0 to ico5 with each
      // format's extension.
      int nTessellations = 6;

      try
      {
         for (int i = 0; i < nTessellations; i++)
         {
            String vrmlModelName = "ico" + Integer.toString(i) + "." + ThreeDModelType.VRML.fileExtension;
            String objModelName = "ico" + Integer.toString(i) + "." + ThreeDModelType.OBJ.fileExtension;
            String stlModelName = "ico" + Integer.toString(i) + "." + ThreeDModelType.STL.fileExtension;

            try (ThreeDModelWriter writer = new ThreeDModelWriter(ThreeDModelType.VRML, vrmlModelName))
            {
               writer.writeModel(testShape);
               System.out.println("Tessellated to " +
                                  testShape.getNTriangles() +
                                  " triangles -> " +
                                  vrmlModelName);
            }

            try (ThreeDModelWriter objWriter = new ThreeDModelWriter(ThreeDModelType.OBJ, objModelName))
            {
               objWriter.writeModel(testShape);
               System.out.println("Tessellated to " +
                                  testShape.getNTriangles() +
                                  " triangles -> " +
                                  objModelName);
            }

            try (ThreeDModelWriter stlWriter = new ThreeDModelWriter(ThreeDModelType.STL, stlModelName))
            {
               stlWriter.writeModel(testShape);
               System.out.println("Tessellated to " +
                                  testShape.getNTriangles() +
                                  " triangles -> " +
                                  stlModelName);
            }

            // The tessellated result replaces testShape, so the next pass writes the next level.
            testShape = testShape.tessellate(Float.valueOf(testRadius), testCentre);
         }

         System.out.println("***PASSED***");
      }
      catch (Exception e)
      {
         e.printStackTrace();
         // Any exception from writing or tessellating ends the test with the unit-test failure
         // status.
         System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
      }

   } // main()
}
