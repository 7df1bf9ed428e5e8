package com.velsavia.math;

import com.velsavia.image.DoubleComplex;
import com.velsavia.platform.ExitStatus;

import java.io.PrintStream;

/**
 * Various complex matrix manipulation utilities.
 */
public abstract class MatrixUtils2
{
    /**
     * Solves a set of simultaneous linear equations.
     *
     * @param a the matrix
     * @param b the right-hand side vector.  This should contain the solution, the vector x, on exit.
     * @throws NotFittedException if the matrix is singular
     */
    public static void solve(DoubleComplex[][] a, DoubleComplex b[])
            throws NotFittedException
    {
        // Wraps b as an n x 1 column so the general solver can be reused; on return a holds its
        // inverse as well.
        DoubleComplex b2D[][] = new DoubleComplex[b.length][1];

        for (int i = 0; i < b.length; i++)
        {
            b2D[i][0] = b[i];
        }

        MatrixUtils2.gaussJordanSolve(a, b2D);
        // solve a.x = b

        for (int i = 0; i < b.length; i++)
        {
            // The column now holds the solution x, copied back so the caller's b is overwritten.
            b[i] = b2D[i][0];
        }
    }

    /**
     * Solves a set of simultaneous linear equations using Gauss-Jordan elimination.
     * <h3><A NAME="gauss_jordan">Gauss-Jordan Elimination</A></h3>
     *
     * A set of N simultaneous linear equations can be written:
     * <pre>
     * a11x1 + a12x2 + a13x3 + ....  + a1nxn = b1
     * a21x1 + a22x2 + a23x3 + ....  + a2nxn = b2
     * a31x1 + a32x2 + a33x3 + ....  + a3nxn = b3
     * ....
     * an1x1 + an2x2 + an3x3 + ....  + annxn = bn
     * </pre>
     *
     * where the a matrix and b vector (b1, b2,..., bn) are known, and the x vector,
     * (x1, x2,..., xn) is to be found.  The method finds the full inverse matrix,
     * A<SUP>-1</SUP>.
     * <p/>
     * This method takes the NxN matrix a, and the NxM matrix b as inputs.  You can
     * pass a copy if you wish.  On exit, the solution will replace the NxM b matrix.
     * <p/>
     * The a and b matrices should be passed as 2-dimensional arrays of DoubleComplex as
     * a[row][col], b[row][col] where 0&le;row&le;N-1, 0&le;col&le;M-1.
     *
     * @param a the matrix of coefficients of the linear equations.
     * @param b the right-hand side vectors in each column
     * @throws NotFittedException if the matrix is singular
     */
    public static void gaussJordanSolve(DoubleComplex[][] a, DoubleComplex[][] b)
            throws NotFittedException
    {
        // Set to 0 only so they are defined before the search. A search over any unpivoted column
        // always assigns them, because maxabs starts at 0 and the test is >=.
        int icol = 0, irow = 0;
        double maxabs;
        DoubleComplex temp;
        int n = a.length;

        // Only the first row's length is compared, so every row is assumed to be as long as a[0].
        if (n != a[0].length)
            throw new NotFittedException("a matrix is non-square (" + n + " x " + a[0].length + ")");

        if (n != b.length)
            throw new NotFittedException("a and b matrices are of incompatible dimensions");

        int m = b[0].length;

        // indxr and indxc record the row and column of the i-th pivot so the column order can be
        // restored at the end. ipiv counts how often each column has been chosen as pivot.
        int[] indxr = new int[n];
        int[] indxc = new int[n];
        int[] ipiv = new int[n];

        // initialise ipiv
        for (int i = 0; i < n; i++)
            ipiv[i] = 0;

        for (int i = 0; i < n; i++)
        {
            // find the largest element not already pivoted
            maxabs = 0.0;
            for (int j = 0; j < n; j++)
            {
                // ipiv[j] == 1 means row j already holds a pivot, because each pivot is moved to
                // the diagonal row with the same index as its column.
                if (ipiv[j] != 1)
                {
                    for (int k = 0; k < n; k++)
                    {
                        if (ipiv[k] == 0)
                        {
                            // With >= and maxabs starting at 0, an all-zero candidate is still
                            // chosen. Singularity is then reported by the isZero test on the
                            // diagonal rather than here.
                            if (a[j][k].getMod() >= maxabs)
                            {
                                maxabs = a[j][k].getMod();
                                irow = j;
                                icol = k;
                            }
                        }
                        else if (ipiv[k] > 1)
                        {
                            // A column counted more than once means two pivots landed in it, which
                            // only happens for a singular matrix.
                            throw new NotFittedException("singular matrix in Gauss-Jordan");
                        }
                    }
                }
            }

            ++(ipiv[icol]);

            // swap rows irow and icol
            if (irow != icol)
            {
                for (int l = 0; l < n; l++)
                {
                    temp = a[irow][l];
                    a[irow][l] = a[icol][l];
                    a[icol][l] = temp;
                }

                for (int l = 0; l < m; l++)
                {
                    temp = b[irow][l];
                    b[irow][l] = b[icol][l];
                    b[icol][l] = temp;
                }

            }
            indxr[i] = irow;
            indxc[i] = icol;

            // Exact zero test only; a very small but non-zero pivot is accepted.
            if (a[icol][icol].isZero())
                throw new NotFittedException("singular matrix in Gauss-Jordan");

            DoubleComplex pivinv = new DoubleComplex(1.0, 0.0).divide(a[icol][icol]);
            // The diagonal is set to 1 before the row is scaled, so afterwards it holds pivinv.
            // This is how the inverse is built in place in a without a second matrix.
            a[icol][icol] = new DoubleComplex(1.0, 0.0);

            for (int l = 0; l < n; l++)
                a[icol][l] = a[icol][l].multiply(pivinv);

            for (int l = 0; l < m; l++)
                b[icol][l] = b[icol][l].multiply(pivinv);

            for (int ll = 0; ll < n; ll++)
            {
                if (ll != icol)
                {
                    temp = a[ll][icol];
                    // Zeroed before the subtraction for the same reason: this entry ends up as
                    // -temp*pivinv, which is its value in the inverse.
                    a[ll][icol] = new DoubleComplex(0.0, 0.0);

                    for (int l = 0; l < n; l++)
                    {
                        a[ll][l] = a[ll][l].subtract(a[icol][l].multiply(temp));
                    }

                    for (int l = 0; l < m; l++)
                    {
                        b[ll][l] = b[ll][l].subtract(b[icol][l].multiply(temp));
                    }

                }
            }
        }

        // unscramble
        for (int l = n - 1; l >= 0; l--)
        {
            if (indxr[l] != indxc[l])
                for (int k = 0; k < n; k++)
                {
                    temp = a[k][indxr[l]];
                    a[k][indxr[l]] = a[k][indxc[l]];
                    a[k][indxc[l]] = temp;
                }
        }
    }

    /**
     * Does a weighted least-squares fit of the beta matrix to a vector of input data.
     * The weight of each input is the reciprocal of its variance.
     *
     * @param beta The beta matrix for rhs=beta.Ampl
     * @param rhs  The measured amplitudes.
     * @param sd   The standard deviations of the measured amplitudes.
     * @return the output result, Ampl.
     * @throws NotFittedException if the dimensions are incompatible or the matrix is singular.
     */
    public static DoubleComplex[] weightedSolve(DoubleComplex[][] beta,
                                                final DoubleComplex[] rhs,
                                                double[] sd)
            throws NotFittedException
    {

        int noOfInputs = beta.length;
        int noOfParameters = beta[0].length;

        if (noOfInputs != sd.length)
            throw new NotFittedException("beta matrix (" + noOfInputs + "x" +
                    noOfParameters + ") and sd vector (" + sd.length +
                    ") are of incompatible dimensions");


        // calculate the weights to use
        double[] weight = new double[noOfInputs];
        // Weight is the reciprocal variance, e.g. sd = 0.5 gives 4. An sd of exactly 0 would give
        // an infinite weight, so 1.0e8 is used instead and that input is treated as almost exact.
        for (int i = 0; i < noOfInputs; i++)
        {
            if (sd[i] != 0.0)
                weight[i] = 1.0 / (sd[i] * sd[i]);
            else
                weight[i] = 1.0e8;
        }

        // calculate the inverse of beta
        DoubleComplex[][] invbeta = MatrixUtils2.weightedPseudoInverse(beta, weight);

        DoubleComplex[] result = new DoubleComplex[noOfParameters];


        // re-calculate the Amplitudes
        for (int i = 0; i < noOfParameters; i++)
        {
            result[i] = new DoubleComplex();

            for (int j = 0; j < noOfInputs; j++)
            {
                // Ampl = invbeta . rhs, so rhs needs at least noOfInputs entries.
                result[i] = result[i].add(invbeta[i][j].multiply(rhs[j]));
            }
        }

        return result;
    }

    /**
     * Calculates the unweighted pseudo-inverse of a matrix.
     *
     * @param beta the matrix.
     * @return the pseudo-inverse
     * @throws NotFittedException if the problem is under-determined or the matrix is singular.
     */
    public static DoubleComplex[][] pseudoInverse(DoubleComplex[][] beta) throws NotFittedException
    {
        // Null weights select the unweighted path in weightedPseudoInverse.
        return MatrixUtils2.weightedPseudoInverse(beta, (double[]) null);
    }

    /**
     * Calculates the Moore-Penrose pseudo-inverse of the beta matrix, using a weighted least squares method
     * if the weights vector is not null.
     *
     * @param beta    The beta matrix, for Ampl=inv(beta).rhs
     * @param weights the weights to use, if weighting is being used.  If this is null, then the calculation
     *                is not weighted.
     * @return the pseudo-inverse.
     * @throws NotFittedException if the problem is under-determined, the dimensions are incompatible
     *                            or the matrix is singular.
     */
    public static DoubleComplex[][] weightedPseudoInverse(DoubleComplex[][] beta, double[] weights)
            throws NotFittedException
    {
        int noOfInputs = beta.length;
        int noOfParameters = beta[0].length;

        // With fewer rows than columns, beta^H.beta has rank below noOfParameters and cannot be
        // inverted.
        if (noOfInputs < noOfParameters)
            throw new NotFittedException("under-determined problem");

        if (weights != null && noOfInputs != weights.length)
            throw new NotFittedException("beta matrix (" + noOfInputs + "x" +
                    noOfParameters + ") and weight vector (" + weights.length +
                    ") are of incompatible dimensions");


        // calculate the W.beta matrix
        DoubleComplex[][] wBeta = new DoubleComplex[noOfInputs][noOfParameters];

        for (int i = 0; i < noOfInputs; i++)
        {
            for (int j = 0; j < noOfParameters; j++)
            {
                // Scaling row i by weights[i] forms W.beta with W the diagonal weight matrix.
                if (weights != null)
                    wBeta[i][j] = beta[i][j].scale(weights[i]);
                else
                    wBeta[i][j] = beta[i][j];
            }
        }

        // calculate the C matrix = (conj(transpose(W.beta)).beta)^-1
        DoubleComplex[][] c = new DoubleComplex[noOfParameters][noOfParameters];

        for (int i = 0; i < noOfParameters; i++)
        {
            for (int j = 0; j < noOfParameters; j++)
                c[i][j] = new DoubleComplex();
        }

        // Builds C = beta^H.W.beta, a noOfParameters x noOfParameters matrix; e.g. 5 inputs and 2
        // parameters give a 2x2 C.
        for (int i = 0; i < noOfParameters; i++)
        {
            for (int j = 0; j < noOfParameters; j++)
            {
                for (int k = 0; k < noOfInputs; k++)
                {
                    // The weights are real, so conj(w*b) = w*conj(b). wBeta can therefore stand in
                    // for W.beta on the conjugated side.
                    c[i][j] = c[i][j].add(wBeta[k][i].conj().multiply(beta[k][j])); // conj(transpose(Wb)).beta
                }
            }
        }

        // C is replaced by its inverse. This throws NotFittedException when the columns of beta
        // are linearly dependent.
        MatrixUtils2.invert(c);

        // calculate the inverse matrix "invbeta"
        DoubleComplex[][] invbeta = new DoubleComplex[noOfParameters][noOfInputs];

        // initialise the result to zero
        for (int i = 0; i < noOfParameters; i++)
        {
            for (int j = 0; j < noOfInputs; j++)
                invbeta[i][j] = new DoubleComplex();
        }

        // invbeta = C.conj(transpose(Wb))

        for (int i = 0; i < noOfParameters; i++)
        {
            for (int j = 0; j < noOfInputs; j++)
            {
                for (int k = 0; k < noOfParameters; k++)
                {
                    // invbeta = C.(W.beta)^H, i.e. (beta^H.W.beta)^-1.beta^H.W, of size
                    // noOfParameters x noOfInputs.
                    invbeta[i][j] = invbeta[i][j].add(c[i][k].multiply(wBeta[j][k].conj()));
                }
            }
        }

        return invbeta;
    }


    /**
     * For diagnostic purposes, calculates the sum of squared residuals for a least-squares fit.
     *
     * @param a the matrix of coefficients.
     * @param b the measured values.
     * @param x the fitted solution.
     * @return the sum of squared residuals.
     */
    public static float sumSquaredResiduals(float[][] a, final float b[], final float x[])
    {
        // Computed in float throughout. Each row of a needs at least x.length entries, and b needs
        // a.length entries.
        int m = a.length;
        int n = x.length;
        float sum = 0.0f;

        for (int i = 0; i < m; i++)
        {
            float bi = 0.0f;
            for (int j = 0; j < n; j++)
            {
                bi += a[i][j] * x[j];
            }
            // Residual for row i is (a.x)_i - b_i, e.g. predicted 3.0 against measured 2.5 adds
            // 0.25 to the sum.
            bi -= b[i];
            sum += bi * bi;
        }

        return sum;
    }

    /**
     * Transposes an n*m matrix to an m*n matrix.
     *
     * @param a the n*m matrix
     * @return the transposed m*n matrix
     */
    public static DoubleComplex[][] transpose(DoubleComplex[][] a)
    {
        int nRows = a.length;
        int nCols = a[0].length;

        // The transpose shares the same DoubleComplex element objects as a; no elements are
        // created.
        DoubleComplex[][] t = new DoubleComplex[nCols][nRows];

        for (int i = 0; i < nRows; i++)
        {
            for (int j = 0; j < nCols; j++)
            {
                t[j][i] = a[i][j];
            }
        }

        return t;
    }

    /**
     * Returns the trace of a square matrix i.e. the sum of all the diagonal entries.
     *
     * @param matrix the square matrix.
     * @throws IllegalArgumentException if <code>matrix</code> is not square.
     */
    public static DoubleComplex trace(DoubleComplex[][] matrix)
    {
        int nRows = matrix.length;
        // Only the first row's length is compared with the row count.
        if (nRows != matrix[0].length)
            throw new IllegalArgumentException("cannot form the trace of a non-square " +
                    nRows + "x" + matrix[0].length + " matrix");
        DoubleComplex trace = new DoubleComplex();

        for (int i = 0; i < nRows; i++)
            trace = trace.add(matrix[i][i]);

        return trace;
    }

    /**
     * Prints out a vector.
     *
     * @param v           the vector.
     * @param name        the name to print.
     * @param printStream the print stream.
     */
    public static void printVector(DoubleComplex[] v, String name, PrintStream printStream)
    {
        printStream.println(name + "=");
        printStream.print("[");

        int noOfRows = v.length;

        for (int i = 0; i < noOfRows; i++)
        {
            printStream.print(" (" + v[i].getReal() + "," + v[i].getImag() + "i) ");
        }

        printStream.println("]");
    }

    /**
     * Prints out a matrix.
     *
     * @param a           the matrix a[row][col].
     * @param name        the name to print.
     * @param printStream the print stream.
     */
    public static void printMatrix(DoubleComplex[][] a, String name, PrintStream printStream)
    {
        printStream.println(name + "=");
        printStream.print("[");

        int noOfRows = a.length;
        int noOfCols = a[0].length;

        for (int i = 0; i < noOfRows; i++)
        {
            // Indents every row after the first so the columns line up under the opening bracket.
            if (i > 0)
                printStream.print(" ");
            printStream.print("[");
            for (int j = 0; j < noOfCols; j++)
            {
                printStream.print(" (" + a[i][j].getReal() + "," + a[i][j].getImag() + "i) ");
            }
            printStream.print("]");
            if (i != (noOfRows - 1))
                printStream.println();
        }
        printStream.println("]");
    }

    /**
     * Calculates the product of two matrices a*b[row][col].
     *
     * @throws IllegalArgumentException if the matrices have incompatible dimensions.
     */
    public static DoubleComplex[][] multiply(DoubleComplex[][] a, DoubleComplex[][] b)
    {
        int nRows = a.length;
        int nCols = a[0].length;
        int nRows2 = b.length;
        int nCols2 = b[0].length;

        // The inner dimensions must agree; the result is nRows x nCols2.
        if (nCols != nRows2)
            throw new IllegalArgumentException("cannot multiply a " + nRows + "x" + nCols + " matrix by a " +
                    nRows2 + "x" + nCols2 + " matrix");

        DoubleComplex[][] r = new DoubleComplex[nRows][nCols2];

        for (int i = 0; i < nRows; i++)
        {
            for (int j = 0; j < nCols2; j++)
            {
                r[i][j] = new DoubleComplex();

                for (int k = 0; k < nCols; k++)
                {
                    r[i][j] = r[i][j].add(a[i][k].multiply(b[k][j]));
                }
            }
        }

        return r;
    }


    /**
     * Inverts a matrix.  See <a href="MatrixUtils2.html#gauss_jordan">gaussJordanSolve</a>.
     *
     * @param a the matrix to invert.
     * @throws IllegalArgumentException if <code>a</code> is not square.
     * @throws NotFittedException       if <code>a</code> is singular.
     */
    public static void invert(DoubleComplex[][] a) throws NotFittedException
    {
        int nRows = a.length;
        int nCols = a[0].length;

        if (nRows != nCols)
            throw new IllegalArgumentException("matrix is not square (" + nRows + "X" + nCols + ")");

        // Sizes 1 to 3 use closed forms. Larger sizes fall through to Gauss-Jordan elimination. An
        // empty matrix fails at a[0] above.
        switch (nRows)
        {
            case 1:
                if (a[0][0].isZero())
                    throw new NotFittedException("singular 1x1 complex matrix");
                else
                    a[0][0] = new DoubleComplex(1.0, 0.0).divide(a[0][0]);
                break;
            case 2:
                invert2x2(a);
                break;
            case 3:
                invert3x3(a);
                break;
            default:
                // the right-hand side is a dummy zero vector; the inverse replaces a
                DoubleComplex[] zeros = new DoubleComplex[nRows];
                for (int i = 0; i < nRows; i++)
                    zeros[i] = new DoubleComplex();
                // Only the side effect is wanted: solve replaces a with its inverse, and the zero
                // right-hand side is discarded.
                solve(a, zeros);
                break;
        }
    }

    /**
     * Inverts a 2x2 matrix, using Cramer's rule, replacing its entries with the inverse values. This
     * method is fast for 2x2 matrices.
     *
     * @param m the matrix to be inverted
     * @return the determinant of the matrix, which can be useful to know if multiple solutions are
     * to be found.
     * @throws IllegalArgumentException if <code>m</code> is not a 2x2 matrix.
     * @throws NotFittedException       if <code>m</code> is singular.
     */
    public static DoubleComplex invert2x2(DoubleComplex[][] m) throws NotFittedException
    {
        if (m.length != 2)
            throw new IllegalArgumentException("matrix for inversion is not 2x2");

        if (m[0].length != 2)
            throw new IllegalArgumentException("matrix for inversion is not 2x2");

        // For [[a,b],[c,d]] the determinant is ad - bc.
        DoubleComplex det = (m[0][0].multiply(m[1][1])).subtract(m[0][1].multiply(m[1][0]));

        if (det.isZero())
            throw new NotFittedException("2x2 matrix [[" + m[0][0] + "," + m[0][1] + "][" +
                    m[1][0] + "," + m[1][1] + "]] is singular");

        DoubleComplex temp = m[0][0]; // need temp to store the original [0][0] value!
        DoubleComplex invDet = new DoubleComplex(1.0, 0.0).divide(det);
        m[0][0] = m[1][1].multiply(invDet);
        m[1][1] = temp.multiply(invDet);
        // The inverse is [[d,-b],[-c,a]]/det, so the off-diagonals are divided by -det. E.g.
        // [[1,2],[3,4]] has det -2 and inverse [[-2,1],[1.5,-0.5]].
        m[1][0] = m[1][0].divide(det.scale(-1.0));
        m[0][1] = m[0][1].divide(det.scale(-1.0));

        return det;
    }

    /**
     * Inverts a 3x3 matrix, using Cramer's rule to replace the original matrix with its
     * inverse. This method is fast for 3x3 matrices.
     *
     * @param m the 3x3 matrix
     * @return the determinant of the matrix.
     * @throws NotFittedException if <code>m</code> is singular.
     */
    public static DoubleComplex invert3x3(DoubleComplex[][] m) throws NotFittedException
    {
        // All nine entries are read into locals first because m is overwritten in place below and
        // every entry depends on several originals.
        final DoubleComplex a00 = m[0][0];
        final DoubleComplex a01 = m[0][1];
        final DoubleComplex a02 = m[0][2];
        final DoubleComplex a10 = m[1][0];
        final DoubleComplex a11 = m[1][1];
        final DoubleComplex a12 = m[1][2];
        final DoubleComplex a20 = m[2][0];
        final DoubleComplex a21 = m[2][1];
        final DoubleComplex a22 = m[2][2];

        // Determinant by cofactor expansion down the first column.
        DoubleComplex det = (a00.multiply(a11).multiply(a22)).subtract(a00.multiply(a21).multiply(a12));
        det = det.subtract(a10.multiply(a01).multiply(a22)).add(a10.multiply(a21).multiply(a02));
        det = det.add(a20.multiply(a01).multiply(a12)).subtract(a20.multiply(a11).multiply(a02));

        if (det.isZero())
            throw new NotFittedException("3x3 matrix [[" + m[0][0] + "," + m[0][1] + "," + m[0][2] +
                    "][" + m[1][0] + "," + m[1][1] + "," + m[1][2] + "][" +
                    m[2][0] + "," + m[2][1] + "," + m[2][2] + "]] is singular");

        // Each entry is the matching adjugate entry (the transposed cofactor) divided by the
        // determinant.
        m[0][0] = a11.multiply(a22).subtract(a21.multiply(a12)).divide(det);
        m[0][1] = (a01.scale(-1.0).multiply(a22).add(a21.multiply(a02))).divide(det);
        m[0][2] = a01.multiply(a12).subtract(a11.multiply(a02)).divide(det);

        m[1][0] = (a10.scale(-1.0).multiply(a22).add(a20.multiply(a12))).divide(det);
        m[1][1] = a00.multiply(a22).subtract(a20.multiply(a02)).divide(det);
        m[1][2] = (a00.scale(-1.0).multiply(a12).add(a10.multiply(a02))).divide(det);

        m[2][0] = a10.multiply(a21).subtract(a20.multiply(a11)).divide(det);
        m[2][1] = (a00.scale(-1.0).multiply(a21).add(a20.multiply(a01))).divide(det);
        m[2][2] = a00.multiply(a11).subtract(a10.multiply(a01)).divide(det);

        return det;
    }

    /**
     * Utility method to create a string representation of a float[] vector.
     *
     * @param v the vector to convert.
     * @return the string representation.
     */
    public static String formatFloatVector(float[] v)
    {
        StringBuilder result = new StringBuilder("[");
        for (int i = 0; i < v.length; i++)
        {
            result.append(Float.toString(v[i]));
            if (i != v.length - 1)
                result.append(",");
        }
        result.append("]");
        return result.toString();
    }

    /**
     * Utility method to create a string representation of a double[] vector.
     *
     * @param v the vector to convert.
     * @return the string representation.
     */
    public static String formatDoubleVector(double[] v)
    {
        StringBuilder result = new StringBuilder("[");
        for (int i = 0; i < v.length; i++)
        {
            result.append(Double.toString(v[i]));
            if (i != v.length - 1)
                result.append(",");
        }
        result.append("]");
        return result.toString();
    }

    /**
     * Utility method to create a string representation of a float[][] matrix.
     *
     * @param a the matrix to convert.
     * @return the string representation.
     */
    public static String formatFloatMatrix(float[][] a)
    {
        StringBuilder result = new StringBuilder("[");
        for (int i = 0; i < a.length; i++)
        {
            result.append("[");
            // Every row is printed with a[0].length entries, so the rows are assumed to be of
            // equal length.
            for (int j = 0; j < a[0].length; j++)
            {
                result.append(Float.toString(a[i][j]));
                if (j != a[0].length - 1)
                    result.append(",");
            }
            result.append("]");
        }
        result.append("]");
        return result.toString();
    }

    /**
     * Utility method to create a string representation of a double[][] matrix.
     *
     * @param a the matrix to convert.
     * @return the string representation.
     */
    public static String formatDoubleMatrix(double[][] a)
    {
        StringBuilder result = new StringBuilder("[");
        for (int i = 0; i < a.length; i++)
        {
            result.append("[");
            for (int j = 0; j < a[0].length; j++)
            {
                // note Double.toString uses scientific notation, if necessary
                result.append(Double.toString(a[i][j]));
                if (j != a[0].length - 1)
                    result.append(",");
            }
            result.append("]");
        }
        result.append("]");
        return result.toString();
    }


    /**
     * Main method - does some simple self-tests
     *
     * @param argv not used
     */
    public static void main(String argv[])
    {
        System.out.println("Testing MatrixUtils.invert2x2:");

        DoubleComplex[][] a = new DoubleComplex[2][2];
        a[0][0] = new DoubleComplex(Math.random(), Math.random());
        a[0][1] = new DoubleComplex(Math.random(), Math.random());
        a[1][0] = new DoubleComplex(Math.random(), Math.random());
        a[1][1] = new DoubleComplex(Math.random(), Math.random());
        // Keeps the original entries, because invert2x2 overwrites a with its inverse.
        DoubleComplex[][] m = new DoubleComplex[][]{{a[0][0], a[0][1]}, {a[1][0], a[1][1]}};
        DoubleComplex det = null;
        try
        {
            det = invert2x2(a);
        } catch (NotFittedException e)
        {
            System.err.println("FAILED: " + e.getMessage());
            System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
        }
        // The tolerance grows as |det| shrinks, since a nearly singular matrix gives a less
        // accurate inverse. Only real parts are checked against the identity.
        double tol = 1.0e-6 / det.getMod();
        // The original times its inverse should be close to the identity.
        DoubleComplex[][] i = multiply(m, a);
        if (Math.abs(i[0][0].getReal() - 1.0) > tol || Math.abs(i[1][1].getReal() - 1.0) > tol ||
                Math.abs(i[0][1].getReal()) > tol || Math.abs(i[1][0].getReal()) > tol)
        {
            System.err.println("FAILED: inversion failed: identity matrix = [[" +
                    i[0][0] + "," + i[0][1] + "][" + i[1][0] + "," + i[1][1] + "]]");
            System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
        }

        System.out.println("PASSED");
    }
}
