package com.velsavia.geom3d.intersect;

/**
 * Matrix functions for use with Column-major 3x3 or 4x4 matrices.
 * <p/>
 * This class uses some convenient abbreviations in the following documentation:
 * m, m1, m2 are Column-major 4x4 matrices
 * v, a, n are length 3 column vectors
 */
public final class Matrices
{
    // Stops instantiation.
    private Matrices()
    {
    }

    public static float[] IDENTITY3 =
            {
                    1.0f, 0.0f, 0.0f,
                    0.0f, 1.0f, 0.0f,
                    0.0f, 0.0f, 1.0f
            };

    public static float[] IDENTITY4 =
            {
                    1.0f, 0.0f, 0.0f, 0.0f,
                    0.0f, 1.0f, 0.0f, 0.0f,
                    0.0f, 0.0f, 1.0f, 0.0f,
                    0.0f, 0.0f, 0.0f, 1.0f
            };

    /**
     * calculates the 3D inversion of the matrix A
     * inputs are in Column-major order
     *
     * @param A     a 3x3 float matrix
     * @param Ainvp a 3x3 float matrix receiving the inverse of A
     * @return true in case of success, false if A is singular
     */
    public static boolean invert3(final float[] A, final float[] Ainvp)
    {
        // some redundancies exist to keep the calculation steps/signs at the right place
        // detp is the determinant of A
        final float a5a7, a4a8, a3a7, a5a6, a3a8, a4a6;

        // These are products reused by both the determinant and the cofactors. Each holds exactly
        // the two entries on its line.
        a5a7 = A[0] * A[4];
        a4a8 = A[1] * A[5];
        a3a7 = A[2] * A[3];
        a5a6 = A[4] * A[6];
        a3a8 = A[3] * A[8];
        a4a6 = A[5] * A[7];

        // A[3*c + r] is row r, column c.
        final float detp = a5a7 * A[8] + a4a8 * A[6] + a3a7 * A[7] - A[2] * a5a6 - A[1] * a3a8 - A[0] * a4a6;

        // Only an exact zero is rejected. A nearly singular A yields very large entries. On
        // failure, Ainvp is untouched.
        if (detp == 0.0)
            return false; // matrix is singular!

        // calculate matrix inverse of A.

        Ainvp[0] = (A[4] * A[8] - a4a6) / detp;
        // A is still read after Ainvp entries are written, so Ainvp must be a different array from
        // A.
        Ainvp[1] = (A[2] * A[7] - A[1] * A[8]) / detp;
        Ainvp[2] = (a4a8 - A[2] * A[4]) / detp;

        Ainvp[3] = (A[5] * A[6] - a3a8) / detp;
        Ainvp[4] = (A[0] * A[8] - A[2] * A[6]) / detp;
        Ainvp[5] = (a3a7 - A[0] * A[5]) / detp;

        Ainvp[6] = (A[3] * A[7] - a5a6) / detp;
        Ainvp[7] = (A[1] * A[6] - A[0] * A[7]) / detp;
        Ainvp[8] = (a5a7 - A[1] * A[3]) / detp;

        return true;
    }

    /**
     * calculates the inversion of the affine 4x4 matrix A (linear part plus translation)
     * inputs are in Column-major order
     *
     * @param A    a 4x4 float matrix
     * @param inv  the float matrix of the inversion of A
     * @return true in case of success
     */
    public static boolean invertAffine(final float[] A, final float[] inv)
    {
        if (!invertLinear(A, inv))
            return false;

        // The inverse of [L | t] is [L⁻¹ | -L⁻¹ t]. transformVector reads only inv's upper block,
        // so this step must follow invertLinear. For example, identity L with t = (1, 2, 3) gives
        // the translation (-1, -2, -3).
        final float[] negTranslationVector = new float[]{-A[12], -A[13], -A[14]};
        final float[] invTranslationVector = Matrices.transformVector(negTranslationVector, inv).components;

        inv[12] = invTranslationVector[0];
        inv[13] = invTranslationVector[1];
        inv[14] = invTranslationVector[2];
        // inv[3], inv[7] and inv[11] are written neither here nor in invertLinear.
        inv[15] = 1.0f;

        return true;
    }

    /**
     * inverts the upper 3x3 part of the Column-major 4x4 matrix A and puts the result in inv as a column-major 3x3 matrix
     *
     * @param A
     * @param inv
     * @return true in case of success
     */
    public static boolean invertUpperBlock(final float[] A, final float[] inv)
    {
        // The fourth entry of each column is dropped. inv must hold at least 9 values.
        final float[] A3 = new float[]{A[0], A[1], A[2], A[4], A[5], A[6], A[8], A[9], A[10]}; // column-major
        return invert3(A3, inv);
    }

    /**
     * calculates the 3D inversion of the 4x4 matrix A's linear (upper left 3x3) block
     * inverted A.linear will be put in invLinear
     * expects Column-major order
     *
     * @param A         a 4x4 float matrix of form { a11, a12, a13, 0, a21, a22, a23, 0, a31, a32, a33, 0, 0, 0, 0, 0 }, rest is ignored
     * @param invLinear a 4x4 float matrix receiving the inversion of A's linear block
     * @return true in case of success
     */
    public static boolean invertLinear(final float[] A, final float[] invLinear)
    {
        // some redundancies exist to keep the calculation steps/signs at the right place
        final float a6a10, a5a8, a4a10, a6a8, a4a9, a5a9;
        // Column c of the linear block is A[4*c] to A[4*c + 2]. Entries 3, 7, 11 and 12 to 15 are
        // never read.
        a6a10 = A[0] * A[5];
        a5a8 = A[1] * A[6];
        a4a10 = A[2] * A[4];
        a6a8 = A[5] * A[8];
        a4a9 = A[4] * A[10];
        a5a9 = A[6] * A[9];

        // detA is the determinant of A.linear
        final float detA = a6a10 * A[10] + a5a8 * A[8] + a4a10 * A[9] - A[2] * a6a8 - A[1] * a4a9 - A[0] * a5a9;

        // This is an exact zero test. On failure, invLinear is untouched.
        if (detA == 0.0f)
            return false; // matrix is singular!

        // calculate linear part of matrix inverse of A.
        invLinear[0] = (A[5] * A[10] - a5a9) / detA;
        // Only indices 0-2, 4-6 and 8-10 are written. A is read afterwards, so invLinear must
        // differ from A.
        invLinear[1] = (A[2] * A[9] - A[1] * A[10]) / detA;
        invLinear[2] = (a5a8 - A[2] * A[5]) / detA;

        invLinear[4] = (A[6] * A[8] - a4a9) / detA;
        invLinear[5] = (A[0] * A[10] - A[2] * A[8]) / detA;
        invLinear[6] = (a4a10 - A[0] * A[6]) / detA;

        invLinear[8] = (A[4] * A[9] - a6a8) / detA;
        invLinear[9] = (A[1] * A[8] - A[0] * A[9]) / detA;
        invLinear[10] = (a6a10 - A[1] * A[4]) / detA;

        return true;
    }

    /**
     * transposes the 3x3 matrix m in place
     *
     * @param m
     */
    public static void transpose3(final float[] m)
    {
        float tmp;
        // The three off-diagonal pairs are swapped, and m[0], m[4], m[8] stay in place.
        tmp = m[1];
        m[1] = m[3];
        m[3] = tmp;
        tmp = m[2];
        m[2] = m[6];
        m[6] = tmp;
        tmp = m[5];
        m[5] = m[7];
        m[7] = tmp;
    }

    /**
     * transposes the upper left 3x3 block of the 4x4 matrix m in place
     *
     * @param m
     */
    public static void transpose4(final float[] m)
    {
        float tmp;
        // Row 3, column 3 and the translation are untouched. For a pure rotation block, the result
        // is its inverse.
        tmp = m[1];
        m[1] = m[4];
        m[4] = tmp;
        tmp = m[2];
        m[2] = m[8];
        m[8] = tmp;
        tmp = m[6];
        m[6] = m[9];
        m[9] = tmp;
    }

    /**
     * multiplies a length 3 vector v by the Column-major order 4x4 matrix m and returns the result as Vector3.
     * (m * |v 1|)
     *
     * @param v a length 3 vector
     * @param m a Column-major 4x4 matrix
     * @return a Vector3
     */
    public static Vector3 transformPoint(final float[] v, final float[] m)
    {
        // w is 1, so m[12..14] is added. m[3], m[7], m[11] and m[15] are ignored, and there is no
        // perspective divide.
        final float x = v[0], y = v[1], z = v[2];
        return new Vector3(
                x * m[0] + y * m[4] + z * m[8] + m[12],
                x * m[1] + y * m[5] + z * m[9] + m[13],
                x * m[2] + y * m[6] + z * m[10] + m[14]);
    }

    /**
     * multiplies a length 3 direction vector by the Column-major order 4x4 matrix m, ignoring translation,
     * and returns the result as Vector3.
     * (m * |a 0|)
     *
     * @param a a length 3 vector
     * @param m a Column-major 4x4 matrix
     * @return a Vector3
     */
    public static Vector3 transformVector(final float[] a, final float[] m)
    {
        // w is 0, so translation does not apply.
        final float x = a[0], y = a[1], z = a[2];
        return new Vector3(
                x * m[0] + y * m[4] + z * m[8],
                x * m[1] + y * m[5] + z * m[9],
                x * m[2] + y * m[6] + z * m[10]);
    }

    /**
     * multiplies a length 3 normal vector by the transpose of the upper 3x3 block of the
     * Column-major order 4x4 matrix m and returns the result as Vector3.
     * (transpose(mat3(m)) * n)
     *
     * @param n a normal length 3 vector
     * @param m a Column-major 4x4 matrix
     * @return a Vector3
     */
    public static Vector3 transformNormal(final float[] n, final float[] m)
    {
        // This multiplies by the transpose, so passing a transform's inverse gives normals for
        // that transform. The result is not normalised.
        final float x = n[0], y = n[1], z = n[2];
        return new Vector3(
                x * m[0] + y * m[1] + z * m[2],
                x * m[4] + y * m[5] + z * m[6],
                x * m[8] + y * m[9] + z * m[10]);
    }

    /**
     * multiplies two 4x4 affine matrices and returns the result as a new 4x4 matrix.
     *
     * @param m1 left 4x4 matrix
     * @param m2 right 4x4 matrix
     * @return the matrix multiplication m1*m2
     */
    public static float[] multiplyMatrices(final float[] m1, final float[] m2)
    {
        final float[] res = new float[16];

        // Read column-major, the result applies m1 first and then m2. The fourth rows of both
        // inputs are assumed to be (0, 0, 0, 1) and are never read.
        res[0] = m1[0] * m2[0] + m1[1] * m2[4] + m1[2] * m2[8];
        res[1] = m1[0] * m2[1] + m1[1] * m2[5] + m1[2] * m2[9];
        res[2] = m1[0] * m2[2] + m1[1] * m2[6] + m1[2] * m2[10];
        res[3] = 0;


        res[4] = m1[4] * m2[0] + m1[5] * m2[4] + m1[6] * m2[8];
        res[5] = m1[4] * m2[1] + m1[5] * m2[5] + m1[6] * m2[9];
        res[6] = m1[4] * m2[2] + m1[5] * m2[6] + m1[6] * m2[10];
        res[7] = 0;


        res[8] = m1[8] * m2[0] + m1[9] * m2[4] + m1[10] * m2[8];
        res[9] = m1[8] * m2[1] + m1[9] * m2[5] + m1[10] * m2[9];
        res[10] = m1[8] * m2[2] + m1[9] * m2[6] + m1[10] * m2[10];
        res[11] = 0.0f;

        // translation
        res[12] = m1[12] * m2[0] + m1[13] * m2[4] + m1[14] * m2[8] + m2[12];
        res[13] = m1[12] * m2[1] + m1[13] * m2[5] + m1[14] * m2[9] + m2[13];
        res[14] = m1[12] * m2[2] + m1[13] * m2[6] + m1[14] * m2[10] + m2[14];
        res[15] = 1.0f;

        return res;
    }

    /**
     * prints Column-major order 4x4 matrix m
     *
     * @param m a 4x4 matrix
     */
    public static void printMatrix4(float[] m)
    {
        // Each printed line is one column, since m is column-major.
        System.out.println("[" + m[0] + ", " + m[1] + ", " + m[2] + ", " + m[3] + "]");
        System.out.println("[" + m[4] + ", " + m[5] + ", " + m[6] + ", " + m[7] + "]");
        System.out.println("[" + m[8] + ", " + m[9] + ", " + m[10] + ", " + m[11] + "]");
        System.out.println("[" + m[12] + ", " + m[13] + ", " + m[14] + ", " + m[15] + "]");
    }

    /**
     * prints Column-major order 3x3 matrix m
     *
     * @param m a 3x3 matrix
     */
    public static void printMatrix3(float[] m)
    {
        // Each line is one column.
        System.out.println("[" + m[0] + "," + m[1] + "," + m[2] + "]");
        System.out.println("[" + m[3] + "," + m[4] + "," + m[5] + "]");
        System.out.println("[" + m[6] + "," + m[7] + "," + m[8] + "]");
    }

}
