package com.velsavia.geom3d;

/**
 * LetterY: class for rendering a custom 3D Y letter in OpenGL.
 * <p>
 * Defines the 2D vertex coordinates for the letter "Y" and extends
 * {@link Letter} to provide the OpenGL rendering behaviour.
 */
class LetterY extends Letter {

    /** The 2D coordinates of the vertices of the 3D letter Y. */
    private static final org.jogamp.vecmath.Point2f[] COORDS_2D = {
            new org.jogamp.vecmath.Point2f(0f, 1f),
            new org.jogamp.vecmath.Point2f(.344f, 0f),
            new org.jogamp.vecmath.Point2f(.625f, 0f),
            new org.jogamp.vecmath.Point2f(.281f, 1f),
            new org.jogamp.vecmath.Point2f(.938f, 1f),
            new org.jogamp.vecmath.Point2f(.657f, 1f),
            new org.jogamp.vecmath.Point2f(.213f, -0.4f),
            new org.jogamp.vecmath.Point2f(.494f, -0.4f)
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
    LetterY(final java.awt.Color color,
            final float size,
            final org.jogamp.vecmath.Point3f origin,
            final org.jogamp.vecmath.Vector3f[] vectors) {
        // Unlike X and Z, two points sit at y = -0.4, so this letter reaches below the origin
        // corner. x spans 0 to .938. VERTEX_INDICES lists each of the eight points once, in
        // COORDS_2D order.
        super(LetterY.COORDS_2D, LetterY.VERTEX_INDICES, color, size, origin, vectors);
    }
}
