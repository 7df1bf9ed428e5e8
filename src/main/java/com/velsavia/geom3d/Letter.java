package com.velsavia.geom3d;

import java.awt.Color;

import org.jogamp.vecmath.Point2f;
import org.jogamp.vecmath.Point3f;
import org.jogamp.vecmath.Vector3f;

/**
 * An abstract letter that can be displayed in 3D.
 */
abstract class Letter extends IndexedQuadrilateralArray
{
    /**
     * Creates a letter.
     *
     * @param rawVerticesIn the unscaled vertices, in the plane of the letter.
     * @param indicesIn the indices for the vertices.
     * @param colourIn the colour of the vertices.
     * @param scaleIn the scaling factor, in mm, to convert the vertices to real coordinates.
     * @param originIn the position of the point about which the letter is positioned.
     * @param planeVectors the vectors in the plane of the letter, in real coordinates.
     */
    Letter(final Point2f[] rawVerticesIn,
                  final int[] indicesIn,
                  final Color colourIn,
                  final float scaleIn,
                  final Point3f originIn,
                  final Vector3f[] planeVectors)
    {
        // The superclass is given only the vertex count here; the coordinates are set below once
        // they have been scaled and placed.
        super(rawVerticesIn.length, indicesIn, false, false, 1.0f);

        final Point3f[] vertices = new Point3f[rawVerticesIn.length]; // to hold the scaled verteces
        for (int i = 0; i < rawVerticesIn.length; i++)
        {
            // Each raw 2D point (u, v) is scaled to mm, mapped onto the plane as u *
            // planeVectors[0] + v * planeVectors[1], then moved to originIn, so planeVectors needs
            // at least two entries. Example: raw (1, 2), scale 5, plane vectors (1, 0, 0) and (0,
            // 1, 0), origin (10, 0, 0) gives (15, 10, 0).
            final float u = rawVerticesIn[i].x * scaleIn;
            final float v = rawVerticesIn[i].y * scaleIn;
            final float x = planeVectors[0].x * u + planeVectors[1].x * v;
            final float y = planeVectors[0].y * u + planeVectors[1].y * v;
            final float z = planeVectors[0].z * u + planeVectors[1].z * v;
            vertices[i] = new Point3f(x, y, z);
            vertices[i].add(originIn); // translate the position
        }

        this.setCoordinates(vertices);
        this.setColor(colourIn);
    }

} // end of Letter class
