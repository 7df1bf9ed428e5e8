package com.velsavia.geom3d;

/**
 * LetterZ: class for rendering a custom 3D Z letter in OpenGL.
 * <p>
 * Defines the 2D vertex coordinates for the letter "Z" and extends
 * {@link Letter} to provide the OpenGL rendering behaviour.
 */
class LetterZ extends Letter {

    /** The 2D coordinates of the vertices of the 3D letter Z. */
    private static final org.jogamp.vecmath.Point2f[] COORDS_2D = {
            new org.jogamp.vecmath.Point2f(0f, 0f),
            new org.jogamp.vecmath.Point2f(.83f, 0f),
            new org.jogamp.vecmath.Point2f(.83f, .208f),
            new org.jogamp.vecmath.Point2f(0f, .208f),
            new org.jogamp.vecmath.Point2f(0f, 1f),
            new org.jogamp.vecmath.Point2f(.83f, 1f),
            new org.jogamp.vecmath.Point2f(.83f, .792f),
            new org.jogamp.vecmath.Point2f(0f, .792f),
            new org.jogamp.vecmath.Point2f(0f, .208f),
            new org.jogamp.vecmath.Point2f(.308f, .208f),
            new org.jogamp.vecmath.Point2f(.83f, .792f),
            new org.jogamp.vecmath.Point2f(.522f, .792f)
    };

    /** The indices into COORDS_2D of the vertices of the 3D letter. */
    private static final int[] VERTEX_INDICES = {
            0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11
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
    LetterZ(final java.awt.Color color,
            final float size,
            final org.jogamp.vecmath.Point3f origin,
            final org.jogamp.vecmath.Vector3f[] vectors) {
        // The twelve points form three groups of four: the bottom bar (0-3, y 0 to .208), the top
        // bar (4-7, y .792 to 1) and the diagonal (8-11). Every point appears once in
        // VERTEX_INDICES, in order, so both arrays must change together.
        super(LetterZ.COORDS_2D, LetterZ.VERTEX_INDICES, color, size, origin, vectors);
    }
}
