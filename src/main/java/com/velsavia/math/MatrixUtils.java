package com.velsavia.math;

/**
 * Various real matrix manipulation utilities. Matrices are passed as 2-dimensional arrays
 * a[row][col]; vectors as 1-dimensional arrays. See {@link MatrixUtils2} for the complex versions.
 */
public abstract class MatrixUtils
{
    /**
     * The maximum number of sweeps for the iterative (Jacobi) methods.
     */
    private static final int MAX_SWEEPS = 100;

    /**
     * Solves a set of simultaneous linear equations a.x = b by Gauss-Jordan elimination with full
     * pivoting. On exit, a holds its inverse and b holds the solution x.
     *
     * @param a the square matrix of coefficients; replaced by its inverse.
     * @param b the right-hand side vector; replaced by the solution.
     * @throws NotFittedException if the matrix is singular or the dimensions are incompatible.
     */
    public static void solve(double[][] a, double[] b)
            throws NotFittedException
    {
        double[][] b2D = new double[b.length][1];
        for (int i = 0; i < b.length; i++)
            b2D[i][0] = b[i];
        gaussJordanSolve(a, b2D);
        for (int i = 0; i < b.length; i++)
            b[i] = b2D[i][0];
    }

    /**
     * Solves a set of simultaneous linear equations a.x = b by Gauss-Jordan elimination with full
     * pivoting, in double precision. On exit, a holds its inverse and b holds the solution x.
     *
     * @param a the square matrix of coefficients; replaced by its inverse.
     * @param b the right-hand side vector; replaced by the solution.
     * @throws NotFittedException if the matrix is singular or the dimensions are incompatible.
     */
    public static void solve(float[][] a, float[] b)
            throws NotFittedException
    {
        double[][] a2 = toDouble(a);
        double[][] b2D = new double[b.length][1];
        for (int i = 0; i < b.length; i++)
            b2D[i][0] = b[i];
        gaussJordanSolve(a2, b2D);
        copyInto(a2, a);
        for (int i = 0; i < b.length; i++)
            b[i] = (float) b2D[i][0];
    }

    /**
     * Solves the linear equations a.X = b for several right-hand sides (the columns of b) by
     * Gauss-Jordan elimination with full pivoting. On exit, a holds its inverse and b the solution.
     *
     * @param a the NxN matrix of coefficients; replaced by its inverse.
     * @param b the NxM right-hand sides; replaced by the solutions.
     * @throws NotFittedException if the matrix is singular or the dimensions are incompatible.
     */
    private static void gaussJordanSolve(double[][] a, double[][] b)
            throws NotFittedException
    {
        int icol = 0, irow = 0;
        double maxabs;
        double temp;
        final int n = a.length;

        if (n == 0 || n != a[0].length)
            throw new NotFittedException("a matrix is non-square (" + n + " x " + (n == 0 ? 0 : a[0].length) + ")");
        if (n != b.length)
            throw new NotFittedException("a and b matrices are of incompatible dimensions");

        final int m = (b.length == 0) ? 0 : b[0].length;
        final int[] indxr = new int[n];
        final int[] indxc = new int[n];
        final int[] ipiv = new int[n];

        for (int i = 0; i < n; i++)
        {
            // find the largest element not already pivoted
            maxabs = 0.0;
            for (int j = 0; j < n; j++)
            {
                if (ipiv[j] != 1)
                {
                    for (int k = 0; k < n; k++)
                    {
                        if (ipiv[k] == 0)
                        {
                            if (Math.abs(a[j][k]) >= maxabs)
                            {
                                maxabs = Math.abs(a[j][k]);
                                irow = j;
                                icol = k;
                            }
                        }
                        else if (ipiv[k] > 1)
                        {
                            throw new NotFittedException("singular matrix in Gauss-Jordan");
                        }
                    }
                }
            }
            ++(ipiv[icol]);

            // swap rows irow and icol
            if (irow != icol)
            {
                double[] tempRow = a[irow];
                a[irow] = a[icol];
                a[icol] = tempRow;
                tempRow = b[irow];
                b[irow] = b[icol];
                b[icol] = tempRow;
            }
            indxr[i] = irow;
            indxc[i] = icol;

            if (a[icol][icol] == 0.0 || Double.isNaN(a[icol][icol]))
                throw new NotFittedException("singular matrix in Gauss-Jordan");

            final double pivinv = 1.0 / a[icol][icol];
            a[icol][icol] = 1.0;
            for (int l = 0; l < n; l++)
                a[icol][l] *= pivinv;
            for (int l = 0; l < m; l++)
                b[icol][l] *= pivinv;

            for (int ll = 0; ll < n; ll++)
            {
                if (ll != icol)
                {
                    temp = a[ll][icol];
                    a[ll][icol] = 0.0;
                    for (int l = 0; l < n; l++)
                        a[ll][l] -= a[icol][l] * temp;
                    for (int l = 0; l < m; l++)
                        b[ll][l] -= b[icol][l] * temp;
                }
            }
        }

        // unscramble the columns
        for (int l = n - 1; l >= 0; l--)
        {
            if (indxr[l] != indxc[l])
            {
                for (int k = 0; k < n; k++)
                {
                    temp = a[k][indxr[l]];
                    a[k][indxr[l]] = a[k][indxc[l]];
                    a[k][indxc[l]] = temp;
                }
            }
        }
    }

    /**
     * Inverts a square matrix in place.
     *
     * @param a the matrix; replaced by its inverse.
     * @throws NotFittedException if the matrix is singular or not square.
     */
    public static void invert(double[][] a)
            throws NotFittedException
    {
        gaussJordanSolve(a, new double[a.length][0]);
    }

    /**
     * Inverts a square matrix in place, working in double precision.
     *
     * @param a the matrix; replaced by its inverse.
     * @throws NotFittedException if the matrix is singular or not square.
     */
    public static void invert(float[][] a)
            throws NotFittedException
    {
        double[][] a2 = toDouble(a);
        gaussJordanSolve(a2, new double[a.length][0]);
        copyInto(a2, a);
    }

    /**
     * Inverts a 2x2 matrix in place, by its determinant.
     *
     * @param m the 2x2 matrix; replaced by its inverse.
     * @throws NotFittedException if the matrix is singular.
     */
    public static void invert2x2(double[][] m)
            throws NotFittedException
    {
        final double det = m[0][0] * m[1][1] - m[0][1] * m[1][0];
        if (det == 0.0 || Double.isNaN(det))
            throw new NotFittedException("singular 2x2 matrix");
        final double m00 = m[0][0];
        m[0][0] = m[1][1] / det;
        m[1][1] = m00 / det;
        m[0][1] = -m[0][1] / det;
        m[1][0] = -m[1][0] / det;
    }

    /**
     * Inverts a 3x3 matrix in place, by its cofactors and determinant.
     *
     * @param m the 3x3 matrix; replaced by its inverse.
     * @throws NotFittedException if the matrix is singular.
     */
    public static void invert3x3(double[][] m)
            throws NotFittedException
    {
        final double c00 = m[1][1] * m[2][2] - m[1][2] * m[2][1];
        final double c01 = m[1][2] * m[2][0] - m[1][0] * m[2][2];
        final double c02 = m[1][0] * m[2][1] - m[1][1] * m[2][0];
        final double det = m[0][0] * c00 + m[0][1] * c01 + m[0][2] * c02;
        if (det == 0.0 || Double.isNaN(det))
            throw new NotFittedException("singular 3x3 matrix");
        final double i01 = (m[0][2] * m[2][1] - m[0][1] * m[2][2]) / det;
        final double i02 = (m[0][1] * m[1][2] - m[0][2] * m[1][1]) / det;
        final double i11 = (m[0][0] * m[2][2] - m[0][2] * m[2][0]) / det;
        final double i12 = (m[0][2] * m[1][0] - m[0][0] * m[1][2]) / det;
        final double i21 = (m[0][1] * m[2][0] - m[0][0] * m[2][1]) / det;
        final double i22 = (m[0][0] * m[1][1] - m[0][1] * m[1][0]) / det;
        m[0][0] = c00 / det;
        m[0][1] = i01;
        m[0][2] = i02;
        m[1][0] = c01 / det;
        m[1][1] = i11;
        m[1][2] = i12;
        m[2][0] = c02 / det;
        m[2][1] = i21;
        m[2][2] = i22;
    }

    /**
     * Calculates the determinant of a square matrix, by LU decomposition with partial pivoting.
     *
     * @param a the matrix, which is left unchanged.
     * @return the determinant.
     */
    public static double determinant(double[][] a)
    {
        final int n = a.length;
        final double[][] lu = new double[n][];
        for (int i = 0; i < n; i++)
            lu[i] = a[i].clone();
        double det = 1.0;
        for (int k = 0; k < n; k++)
        {
            int pivot = k;
            for (int i = k + 1; i < n; i++)
            {
                if (Math.abs(lu[i][k]) > Math.abs(lu[pivot][k]))
                    pivot = i;
            }
            if (lu[pivot][k] == 0.0)
                return 0.0;
            if (pivot != k)
            {
                final double[] tempRow = lu[pivot];
                lu[pivot] = lu[k];
                lu[k] = tempRow;
                det = -det;
            }
            det *= lu[k][k];
            for (int i = k + 1; i < n; i++)
            {
                final double factor = lu[i][k] / lu[k][k];
                for (int j = k + 1; j < n; j++)
                    lu[i][j] -= factor * lu[k][j];
            }
        }
        return det;
    }

    /**
     * Calculates the determinant of a square matrix.
     *
     * @param a the matrix, which is left unchanged.
     * @return the determinant.
     */
    public static float determinant(float[][] a)
    {
        final int n = a.length;
        if (n == 2)
            return a[0][0] * a[1][1] - a[0][1] * a[1][0];
        if (n == 3)
            return a[0][0] * (a[1][1] * a[2][2] - a[1][2] * a[2][1])
                 - a[0][1] * (a[1][0] * a[2][2] - a[1][2] * a[2][0])
                 + a[0][2] * (a[1][0] * a[2][1] - a[1][1] * a[2][0]);
        return (float) determinant(toDouble(a));
    }

    /**
     * Multiplies two matrices.
     *
     * @param a the n*m matrix.
     * @param b the m*p matrix.
     * @return the n*p product a.b.
     */
    public static double[][] multiply(double[][] a, double[][] b)
    {
        final int n = a.length;
        final int m = b.length;
        final int p = (m == 0) ? 0 : b[0].length;
        if (n > 0 && a[0].length != m)
            throw new IllegalArgumentException("matrices of incompatible dimensions for multiplication");
        final double[][] c = new double[n][p];
        for (int i = 0; i < n; i++)
            for (int k = 0; k < m; k++)
            {
                final double aik = a[i][k];
                for (int j = 0; j < p; j++)
                    c[i][j] += aik * b[k][j];
            }
        return c;
    }

    /**
     * Multiplies two matrices.
     *
     * @param a the n*m matrix.
     * @param b the m*p matrix.
     * @return the n*p product a.b.
     */
    public static float[][] multiply(float[][] a, float[][] b)
    {
        final int n = a.length;
        final int m = b.length;
        final int p = (m == 0) ? 0 : b[0].length;
        if (n > 0 && a[0].length != m)
            throw new IllegalArgumentException("matrices of incompatible dimensions for multiplication");
        final float[][] c = new float[n][p];
        for (int i = 0; i < n; i++)
            for (int j = 0; j < p; j++)
            {
                double sum = 0.0;
                for (int k = 0; k < m; k++)
                    sum += a[i][k] * b[k][j];
                c[i][j] = (float) sum;
            }
        return c;
    }

    /**
     * Multiplies a vector by a matrix.
     *
     * @param a the n*m matrix.
     * @param x the vector of length m.
     * @return the vector a.x of length n.
     */
    public static double[] multiply(double[][] a, double[] x)
    {
        final int n = a.length;
        if (n > 0 && a[0].length != x.length)
            throw new IllegalArgumentException("matrix and vector of incompatible dimensions for multiplication");
        final double[] y = new double[n];
        for (int i = 0; i < n; i++)
        {
            double sum = 0.0;
            for (int j = 0; j < x.length; j++)
                sum += a[i][j] * x[j];
            y[i] = sum;
        }
        return y;
    }

    /**
     * Multiplies a vector by a matrix.
     *
     * @param a the n*m matrix.
     * @param x the vector of length m.
     * @return the vector a.x of length n.
     */
    public static float[] multiply(float[][] a, float[] x)
    {
        final int n = a.length;
        if (n > 0 && a[0].length != x.length)
            throw new IllegalArgumentException("matrix and vector of incompatible dimensions for multiplication");
        final float[] y = new float[n];
        for (int i = 0; i < n; i++)
        {
            double sum = 0.0;
            for (int j = 0; j < x.length; j++)
                sum += a[i][j] * x[j];
            y[i] = (float) sum;
        }
        return y;
    }

    /**
     * Calculates the dot (scalar) product of two vectors of the same length.
     *
     * @param a the first vector.
     * @param b the second vector.
     * @return the dot product.
     */
    public static double dotProduct(double[] a, double[] b)
    {
        if (a.length != b.length)
            throw new IllegalArgumentException("vectors of different lengths");
        double sum = 0.0;
        for (int i = 0; i < a.length; i++)
            sum += a[i] * b[i];
        return sum;
    }

    /**
     * Calculates the dot (scalar) product of two vectors of the same length.
     *
     * @param a the first vector.
     * @param b the second vector.
     * @return the dot product.
     */
    public static float dotProduct(float[] a, float[] b)
    {
        if (a.length != b.length)
            throw new IllegalArgumentException("vectors of different lengths");
        double sum = 0.0;
        for (int i = 0; i < a.length; i++)
            sum += a[i] * b[i];
        return (float) sum;
    }

    /**
     * Transposes an n*m matrix to an m*n matrix.
     *
     * @param a the n*m matrix.
     * @return the transposed m*n matrix.
     */
    public static float[][] transpose(float[][] a)
    {
        final int n = a.length;
        final int m = (n == 0) ? 0 : a[0].length;
        final float[][] t = new float[m][n];
        for (int i = 0; i < n; i++)
            for (int j = 0; j < m; j++)
                t[j][i] = a[i][j];
        return t;
    }

    /**
     * Calculates the trace (sum of the diagonal elements) of a square matrix.
     *
     * @param a the matrix.
     * @return the trace.
     */
    public static float trace(float[][] a)
    {
        double sum = 0.0;
        for (int i = 0; i < a.length; i++)
            sum += a[i][i];
        return (float) sum;
    }

    /**
     * Whether every element of a matrix is zero.
     *
     * @param a the matrix.
     * @return true if all elements are zero.
     */
    public static boolean isZero(float[][] a)
    {
        for (float[] row : a)
            for (float v : row)
                if (v != 0.0f)
                    return false;
        return true;
    }

    /**
     * Appends the columns of one matrix to those of another with the same number of rows.
     *
     * @param a the n*p matrix.
     * @param b the n*q matrix.
     * @return the n*(p+q) matrix [a b].
     */
    public static float[][] append(float[][] a, float[][] b)
    {
        if (a.length != b.length)
            throw new IllegalArgumentException("matrices with different numbers of rows (" + a.length + ", " + b.length + ")");
        final float[][] c = new float[a.length][];
        for (int i = 0; i < a.length; i++)
        {
            c[i] = new float[a[i].length + b[i].length];
            System.arraycopy(a[i], 0, c[i], 0, a[i].length);
            System.arraycopy(b[i], 0, c[i], a[i].length, b[i].length);
        }
        return c;
    }

    /**
     * Does a weighted linear least-squares fit: returns the covariance matrix (X<sup>T</sup>WX)
     * <sup>-1</sup> times the vector X<sup>T</sup>Wy, where W holds the inverse variances, i.e. the
     * parameters p that minimise &Sigma; (y<sub>i</sub> - (X.p)<sub>i</sub>)<sup>2</sup> /
     * w<sub>i</sub>.
     *
     * @param x the n*m design matrix.
     * @param y the n measured values.
     * @param w the variances of the n measured values, or null for equal variances.
     * @return the m fitted parameters.
     * @throws NotFittedException if the problem is under-determined or the covariance singular.
     */
    public static float[] covarianceTimesVector(float[][] x, float[] y, float[] w)
            throws NotFittedException
    {
        final int n = x.length;
        final int m = (n == 0) ? 0 : x[0].length;
        if (n < m)
            throw new NotFittedException("under-determined problem");
        if (y.length != n || (w != null && w.length != n))
            throw new NotFittedException("design matrix, data and weights of incompatible dimensions");
        final double[][] alpha = new double[m][m];
        final double[] beta = new double[m];
        for (int i = 0; i < n; i++)
        {
            final double wi = (w == null) ? 1.0 : 1.0 / w[i];
            for (int j = 0; j < m; j++)
            {
                final double wxij = wi * x[i][j];
                beta[j] += wxij * y[i];
                for (int k = 0; k <= j; k++)
                    alpha[j][k] += wxij * x[i][k];
            }
        }
        for (int j = 0; j < m; j++)
            for (int k = j + 1; k < m; k++)
                alpha[j][k] = alpha[k][j];
        solve(alpha, beta);
        final float[] p = new float[m];
        for (int j = 0; j < m; j++)
            p[j] = (float) beta[j];
        return p;
    }

    /**
     * Calculates the Moore-Penrose pseudo-inverse (X<sup>T</sup>X)<sup>-1</sup>X<sup>T</sup> of an
     * n*m matrix X of full column rank.
     *
     * @param x the n*m matrix, n &ge; m.
     * @return the m*n pseudo-inverse.
     * @throws NotFittedException if the problem is under-determined or X<sup>T</sup>X is singular.
     */
    public static float[][] pseudoInverse(float[][] x)
            throws NotFittedException
    {
        final int n = x.length;
        final int m = (n == 0) ? 0 : x[0].length;
        if (n < m)
            throw new NotFittedException("under-determined problem");
        final double[][] xtx = new double[m][m];
        for (int j = 0; j < m; j++)
            for (int k = 0; k <= j; k++)
            {
                double sum = 0.0;
                for (int i = 0; i < n; i++)
                    sum += (double) x[i][j] * x[i][k];
                xtx[j][k] = sum;
                xtx[k][j] = sum;
            }
        invert(xtx);
        final float[][] pinv = new float[m][n];
        for (int j = 0; j < m; j++)
            for (int i = 0; i < n; i++)
            {
                double sum = 0.0;
                for (int k = 0; k < m; k++)
                    sum += xtx[j][k] * x[i][k];
                pinv[j][i] = (float) sum;
            }
        return pinv;
    }

    /**
     * Finds the eigenvalues and eigenvectors of a real symmetric matrix by the cyclic Jacobi
     * method.
     *
     * @param a the symmetric n*n matrix, which is left unchanged.
     * @param d on exit, the n eigenvalues (in no particular order).
     * @param v on exit, the n*n matrix whose columns are the normalised eigenvectors; column j
     *          belongs to eigenvalue d[j].
     * @throws NotConvergedException if the method does not converge.
     */
    public static void jacobiEigen(double[][] a, double[] d, double[][] v)
            throws NotConvergedException
    {
        final int n = a.length;
        final double[][] m = new double[n][];
        for (int i = 0; i < n; i++)
        {
            m[i] = a[i].clone();
            for (int j = 0; j < n; j++)
                v[i][j] = (i == j) ? 1.0 : 0.0;
        }
        for (int sweep = 0; sweep < MAX_SWEEPS; sweep++)
        {
            double offDiagonal = 0.0;
            for (int p = 0; p < n - 1; p++)
                for (int q = p + 1; q < n; q++)
                    offDiagonal += Math.abs(m[p][q]);
            if (offDiagonal == 0.0)
            {
                for (int i = 0; i < n; i++)
                    d[i] = m[i][i];
                return;
            }
            for (int p = 0; p < n - 1; p++)
            {
                for (int q = p + 1; q < n; q++)
                {
                    if (m[p][q] == 0.0)
                        continue;
                    // the rotation that zeroes m[p][q]
                    final double theta = (m[q][q] - m[p][p]) / (2.0 * m[p][q]);
                    double t = 1.0 / (Math.abs(theta) + Math.sqrt(theta * theta + 1.0));
                    if (theta < 0.0)
                        t = -t;
                    if (Double.isInfinite(theta))
                        t = 0.0;
                    final double c = 1.0 / Math.sqrt(t * t + 1.0);
                    final double s = t * c;
                    for (int k = 0; k < n; k++)
                    {
                        final double mkp = m[k][p];
                        final double mkq = m[k][q];
                        m[k][p] = c * mkp - s * mkq;
                        m[k][q] = s * mkp + c * mkq;
                    }
                    for (int k = 0; k < n; k++)
                    {
                        final double mpk = m[p][k];
                        final double mqk = m[q][k];
                        m[p][k] = c * mpk - s * mqk;
                        m[q][k] = s * mpk + c * mqk;
                    }
                    for (int k = 0; k < n; k++)
                    {
                        final double vkp = v[k][p];
                        final double vkq = v[k][q];
                        v[k][p] = c * vkp - s * vkq;
                        v[k][q] = s * vkp + c * vkq;
                    }
                }
            }
            // stop once the off-diagonal part is negligible next to the diagonal
            double diagonal = 0.0;
            offDiagonal = 0.0;
            for (int p = 0; p < n; p++)
            {
                diagonal += Math.abs(m[p][p]);
                for (int q = p + 1; q < n; q++)
                    offDiagonal += Math.abs(m[p][q]);
            }
            if (offDiagonal <= 1.0e-15 * diagonal)
            {
                for (int i = 0; i < n; i++)
                    d[i] = m[i][i];
                return;
            }
        }
        throw new NotConvergedException("Jacobi eigen-decomposition did not converge in " + MAX_SWEEPS + " sweeps");
    }

    /**
     * Does the singular value decomposition a = U.diag(w).V<sup>T</sup> of an m*n matrix
     * (m &ge; n), by one-sided Jacobi rotations.
     *
     * @param u on entry, the m*n matrix a; on exit, the m*n matrix U with orthonormal columns
     *          (a column is zero where its singular value is zero).
     * @param w on exit, the n singular values.
     * @param v on exit, the n*n orthogonal matrix V (not its transpose).
     * @throws NotConvergedException if the decomposition does not converge.
     */
    public static void svdDecompose(float[][] u, float[] w, float[][] v)
            throws NotConvergedException
    {
        final int m = u.length;
        final int n = (m == 0) ? 0 : u[0].length;
        if (m < n)
            throw new NotConvergedException("singular value decomposition needs at least as many rows as columns");
        final double[][] a = toDouble(u);
        final double[][] vd = new double[n][n];
        for (int i = 0; i < n; i++)
            vd[i][i] = 1.0;

        boolean converged = false;
        for (int sweep = 0; sweep < MAX_SWEEPS && !converged; sweep++)
        {
            converged = true;
            for (int p = 0; p < n - 1; p++)
            {
                for (int q = p + 1; q < n; q++)
                {
                    double alpha = 0.0, beta = 0.0, gamma = 0.0;
                    for (int i = 0; i < m; i++)
                    {
                        alpha += a[i][p] * a[i][p];
                        beta += a[i][q] * a[i][q];
                        gamma += a[i][p] * a[i][q];
                    }
                    if (gamma == 0.0 || Math.abs(gamma) <= 1.0e-15 * Math.sqrt(alpha * beta))
                        continue;
                    converged = false;
                    final double zeta = (beta - alpha) / (2.0 * gamma);
                    double t = Math.signum(zeta) / (Math.abs(zeta) + Math.sqrt(1.0 + zeta * zeta));
                    if (zeta == 0.0)
                        t = 1.0;
                    final double c = 1.0 / Math.sqrt(1.0 + t * t);
                    final double s = c * t;
                    for (int i = 0; i < m; i++)
                    {
                        final double aip = a[i][p];
                        final double aiq = a[i][q];
                        a[i][p] = c * aip - s * aiq;
                        a[i][q] = s * aip + c * aiq;
                    }
                    for (int i = 0; i < n; i++)
                    {
                        final double vip = vd[i][p];
                        final double viq = vd[i][q];
                        vd[i][p] = c * vip - s * viq;
                        vd[i][q] = s * vip + c * viq;
                    }
                }
            }
        }
        if (!converged)
            throw new NotConvergedException("singular value decomposition did not converge in " + MAX_SWEEPS + " sweeps");

        // the singular values are the column norms; U's columns are the normalised columns
        for (int j = 0; j < n; j++)
        {
            double norm = 0.0;
            for (int i = 0; i < m; i++)
                norm += a[i][j] * a[i][j];
            norm = Math.sqrt(norm);
            w[j] = (float) norm;
            for (int i = 0; i < m; i++)
                u[i][j] = (norm == 0.0) ? 0.0f : (float) (a[i][j] / norm);
            for (int i = 0; i < n; i++)
                v[i][j] = (float) vd[i][j];
        }
    }

    /**
     * Copies a float matrix into a new double matrix.
     *
     * @param a the float matrix.
     * @return the double matrix.
     */
    private static double[][] toDouble(float[][] a)
    {
        final double[][] d = new double[a.length][];
        for (int i = 0; i < a.length; i++)
        {
            d[i] = new double[a[i].length];
            for (int j = 0; j < a[i].length; j++)
                d[i][j] = a[i][j];
        }
        return d;
    }

    /**
     * Copies a double matrix into a float matrix of the same dimensions.
     *
     * @param from the double matrix.
     * @param to   the float matrix.
     */
    private static void copyInto(double[][] from, float[][] to)
    {
        for (int i = 0; i < from.length; i++)
            for (int j = 0; j < from[i].length; j++)
                to[i][j] = (float) from[i][j];
    }
}
