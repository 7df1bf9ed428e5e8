package com.velsavia.geom3d;

/**
 * Low level methods for affine transforms.
 *
 */
class OpenGLTransform
{
    /**
     * Sets a square transform matrix to the identity.
     *
     * @param transform the transform to set to the identity.
     */
    static void setToIdentity(final double[][] transform)
    {
        // The row count is also used as the column count, so every row needs at least
        // transform.length entries. Any extra columns are left untouched.
        for (int i = 0; i < transform.length; i++)
        {
            for (int j = 0; j < transform.length; j++)
            {
                if (i == j)
                    transform[i][j] = 1.0;
                else
                    transform[i][j] = 0.0;
            }
        }
    }

    /**
     * Test whether or not two matrices are the same.
     *
     * @param m1 matrix 1.
     * @param m2 matrix 2.
     *
     * @return true if the two matrices are the same.
     */
    static boolean equals(final java.nio.FloatBuffer m1,
                          final java.nio.FloatBuffer m2)
    {
        if (m2 == null)
            return false;

        // Both buffers are rewound and left moved, at the end or just past the first mismatch.
        // m1.capacity() elements are compared, so m2 needs at least that many or get() throws
        // BufferUnderflowException. m1 must not be null. With !=, NaN never matches and 0.0 equals
        // -0.0.
        m1.rewind();
        m2.rewind();

        for (int i = 0; i < m1.capacity(); i++) {
            if (m1.get() != m2.get())
                return false;
        }

        return true;
    }

}
