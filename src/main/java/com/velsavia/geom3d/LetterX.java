package com.velsavia.geom3d;

/**
 * LetterX: class for rendering a custom 3D X letter in OpenGL.
 * <p>
 * Defines the 2D vertex coordinates for the letter "X" and extends
 * {@link Letter} to provide the OpenGL rendering behaviour.
 */
class LetterX extends Letter {

    /** The 2D coordinates of the vertices of the 3D letter X. */
    private static final org.jogamp.vecmath.Point2f[] COORDS_2D = {
            new org.jogamp.vecmath.Point2f(0f, 0f),
            new org.jogamp.vecmath.Point2f(.283f, 0f),
            new org.jogamp.vecmath.Point2f(.911f, 1f),
            new org.jogamp.vecmath.Point2f(.628f, 1f),
            new org.jogamp.vecmath.Point2f(.02f, 1f),
            new org.jogamp.vecmath.Point2f(.303f, 1f),
            new org.jogamp.vecmath.Point2f(.931f, 0f),
            new org.jogamp.vecmath.Point2f(.648f, 0f)
    };

    /** The indices into COORDS_2D of the vertices of the 3D letter. */
    private static final int[] VERTEX_INDICES = {
            0, 1, 2, 3, 4, 5, 6, 7
    };

    /**
     * Creates a 3D letter (or other 2D character) that can be rendered in OpenGL.
     *
     * @param color   the colour the letter should be.
     * @param size    the size of the letter.
     * @param origin  the location of the bottom left corner of the letter
     *                in world coordinates.
     * @param vectors the basis axis vectors of the world coordinate system
     *                that, when transformed, align with the x, y and z screen
     *                coordinate directions respectively. So the letter should
     *                lie in the plane defined by the first two axis vectors.
     *                The third axis vector defines the direction the letter
     *                will face.
     */
    LetterX(final java.awt.Color color,
            final float size,
            final org.jogamp.vecmath.Point3f origin,
            final org.jogamp.vecmath.Vector3f[] vectors) {
        // All eight points are listed once in VERTEX_INDICES, in the same order, so the order of
        // COORDS_2D is the vertex order. Adding or moving a point means changing both arrays. x
        // spans 0 to .931 and y spans 0 to 1.
        super(LetterX.COORDS_2D, LetterX.VERTEX_INDICES, color, size, origin, vectors);
    }
}
