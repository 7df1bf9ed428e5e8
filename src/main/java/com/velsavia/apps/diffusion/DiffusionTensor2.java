package com.velsavia.apps.diffusion;

import com.velsavia.image.VolumeInterpolator;
import com.velsavia.math.MatrixUtils;
import com.velsavia.math.MatrixUtils2;
import com.velsavia.math.MultiVariateMarquardt;
import com.velsavia.math.NotConvergedException;
import com.velsavia.math.NotFittedException;
import com.velsavia.util.CancelledException;

import java.awt.Color;

/**
 * A diffusion tensor, with its eigenvalues and eigenvectors.
 */
class DiffusionTensor2
    extends DiffusionMetrics
{
    /**
     * The largest permitted amplitude, relative to the first measured value.
     */
    private static final float SCALE_LIMIT = 1000.0f;

    /**
     * The xx-diffusion coefficient.
     */
    private final float xx;

    /**
     * The yy-diffusion coefficient.
     */
    private final float yy;

    /**
     * The zz-diffusion coefficient.
     */
    private final float zz;

    /**
     * The xy-diffusion coefficient.
     */
    private final float xy;

    /**
     * The xz-diffusion coefficient.
     */
    private final float xz;

    /**
     * The yz-diffusion coefficient.
     */
    private final float yz;

    /**
     * The normalized eigenvector #1, ordered by decreasing eigenvalue.
     */
    private float[] eigenvector1;

    /**
     * The normalized eigenvector #2, ordered by decreasing eigenvalue.
     */
    private float[] eigenvector2;

    /**
     * The normalized eigenvector #3, ordered by decreasing eigenvalue.
     */
    private float[] eigenvector3;

    /**
     * Eigenvalue #1, greatest value.
     */
    private float eigenvalue1;

    /**
     * Eigenvalue #2.
     */
    private float eigenvalue2;

    /**
     * Eigenvalue #3, smallest value.
     */
    private float eigenvalue3;

    /**
     * Constructor for a new DiffusionTensor2 from a diffusion tensor.
     *
     * @param a the DiffusionTensor2 to copy.
     */
    DiffusionTensor2(final DiffusionTensor2 a)
    {
        // Only the six tensor elements are copied. The eigen fields start unset, so the copy
        // recomputes them on first use.
        this.xx = a.xx;
        this.xy = a.xy;
        this.xz = a.xz;
        this.yy = a.yy;
        this.yz = a.yz;
        this.zz = a.zz;
    }

    /**
     * Constructor for a new DiffusionTensor2 from specified values.
     *
     * @param xx the xx-element of the tensor.
     * @param xy the xy-element of the tensor.
     * @param xz the xz-element of the tensor.
     * @param yy the yy-element of the tensor.
     * @param yz the yz-element of the tensor.
     * @param zz the zz-element of the tensor.
     */
    DiffusionTensor2(final float xx,
                     final float xy,
                     final float xz,
                     final float yy,
                     final float yz,
                     final float zz)
    {
        this.xx = xx;
        this.xy = xy;
        this.xz = xz;
        this.yy = yy;
        this.yz = yz;
        this.zz = zz;
    }

    /**
     * Constructor for a new DiffusionTensor2 by interpolation of a set of volumes containing the diffusion
     * tensor terms.
     *
     * @param position      the position to interpolate.
     * @param interpolators the VolumeInterpolators for the volumes containing the 6 elements of the tensor.
     * @param flipX         true if the x-dimension should be flipped.
     * @param flipY         true if the y-dimension should be flipped.
     * @param flipZ         true if the z-dimension should be flipped.
     */
    DiffusionTensor2(final float[] position,
                     final VolumeInterpolator[] interpolators,
                     final boolean flipX,
                     final boolean flipY,
                     final boolean flipZ)
    {
        // This one buffer is reused. Each interpolate call overwrites out[0], so each element is
        // read into its field before the next call.
        final float[] out = new float[1]; // for interpolations

        // Reversing an axis negates every off-diagonal term that contains that axis. Two reversals
        // that meet in the same term cancel. With flipX and flipY, xy keeps its sign while xz and
        // yz are negated. Diagonal terms never change.
        int signXY = 1;
        int signXZ = 1;
        int signYZ = 1;

        if (flipX)
        {
            signXY *= -1;
            signXZ *= -1;
        }
        if (flipY)
        {
            signXY *= -1;
            signYZ *= -1;
        }
        if (flipZ)
        {
            signXZ *= -1;
            signYZ *= -1;
        }

        // 0 is the xx-volume, 1 is the xy-volume, 2 is the xz-volume, 3 is the yy-volume, 4 is the yz-volume,
        // 5 is the zz-volume

        interpolators[0].interpolate(position, out);
        this.xx = out[0];
        interpolators[1].interpolate(position, out);
        this.xy = out[0] * signXY;
        interpolators[2].interpolate(position, out);
        this.xz = out[0] * signXZ;
        interpolators[3].interpolate(position, out);
        this.yy = out[0];
        interpolators[4].interpolate(position, out);
        this.yz = out[0] * signYZ;
        interpolators[5].interpolate(position, out);
        this.zz = out[0];
    }


    /**
     * Constructor for a new DiffusionTensor2 by non-linear fitting of measured image data.
     *
     * @param design  the diffusion MR (b-matrix) matrix associated with each measured image.
     * @param measured the measured data.
     * @param model   the fitting model.
     * @throws CancelledException if the operations was cancelled.
     */
    DiffusionTensor2(final float[][] design,
                     final float[] measured,
                     final FittingModel model)
        throws CancelledException
    {
        // Indices 0 to 6 of variables are read below, so the model must report at least 8
        // variables.
        final int nFittedParams = model.getNVars() - 1;

        // check if all values are zero. If so, then we will set the fitted parameters to zero and the residual to zero
        boolean allZero = true;
        // An empty measured array also counts as all zero. It gives a zero tensor, amplitude and
        // residual, and no fit is attempted.
        for (int i = 0; i < measured.length; i++)
        {
            if (measured[i] != 0.0f)
            {
                allZero = false;
            }
        }

        // set up to do the fit
        final float[] variables = new float[nFittedParams];
        float rms = 0.0f;
        if (!allZero)
        { // if all values are zero, we'll set all fitted parameters to zero, and the residual to zero

            final float[] stepSizes = new float[variables.length];

            // we have to start at an arbitrary point
            variables[0] = measured[0];
            // The amplitude starts at the first measured value, with a step one millionth of it.
            // For example, 500 starts at 500 with a step of 0.0005.
            stepSizes[0] = measured[0] / 1000000.0f;
            // rest of vector can start at ~ 0.001
            for (int i = 1; i < variables.length; i++)
            {
                // Tensor elements start small and positive, each with a fixed step of 1e-6.
                variables[i] = 0.001f;
                stepSizes[i] = 0.000001f;
            }

            // create a MultiVariateMarquardt object to do the fit
            final MultiVariateMarquardt marquardt = new MultiVariateMarquardt(
                design,
                measured,
                (float[]) null,
                model,
                variables,
                stepSizes);

            // At most 1000 iterations are run. The result is then read from the same variables
            // array that was passed to the fitter.
            try
            {
                // do the fit
                marquardt.fit(1000);
                try
                {
                    rms = (float) Math.sqrt(marquardt.getRms());
                }
                catch (NotFittedException e1)
                {
                    // ignored: the residual stays zero
                }
            }
            catch (NotConvergedException e)
            {
                // we failed to converge: fill the fitted parameters with zeros
                for (int i = 0; i < variables.length; i++)
                {
                    variables[i] = 0.0f;
                }
                // try to get rms anyway
                try
                {
                    // The stored residual is the square root of the value getRms returns.
                    rms = (float) Math.sqrt(marquardt.getRms());
                }
                catch (NotFittedException e1)
                {
                    // ignored: the residual stays zero
                }
            }
        }

        // All parameters are zero here either when the data were all zero or when the fit did not
        // converge.
        this.amplitude = variables[0];
        this.xx = variables[1];
        this.xy = variables[2];
        this.xz = variables[3];
        this.yy = variables[4];
        this.yz = variables[5];
        this.zz = variables[6];
        this.residual = rms;
    }

    /**
     * Constructor for a new DiffusionTensor2 by fitting mono-exponential measured image data.
     *
     * @param design  the diffusion MR (b-matrix) matrix associated with each measured image.
     * @param measured the measured data.
     */
    DiffusionTensor2(final float[][] design,
                     final float[] measured)
    {
        // set up to do the fit
        final float[] logData = new float[design.length];
        // This fit works on the log of the signal. covarianceTimesVector takes each sample's
        // variance, and that of ln m is 1/m^2, so each positive sample is weighted by m^2. For
        // example, m = 100 gives a variance of 0.0001 and a weight of 10000.
        final float[] w = new float[design.length];

        for (int i = 0; i < design.length; i++)
        {
            if (measured[i] > 0.0f)
            {
                logData[i] = (float) Math.log(measured[i]);
                w[i] = 1.0f / measured[i];
                w[i] *= w[i];
            }
            else
            {
                // The log of zero or of a negative value is undefined. Such samples instead take a
                // value just below zero, with a weight of 1e10.
                logData[i] = -0.0000000001f;
                w[i] = 10000000000.0f;
            }
        }
        // If the solve fails, the fallback holds ln of the first sample as the amplitude term,
        // with a zero tensor. The amplitude then comes back as measured[0] when that was positive.
        float[] variables;
        try
        {
            variables = MatrixUtils.covarianceTimesVector(design, logData, w);
        }
        catch (NotFittedException e)
        {
            // create a zero solution
            variables = new float[]{
                logData[0],
                0.0f,
                0.0f,
                0.0f,
                0.0f,
                0.0f,
                0.0f};
        }
        // The residual is on the log scale and comes from whichever solution was used, including
        // the fallback. It is kept even when the tensor is zeroed below.
        this.residual = (float) Math.sqrt(MatrixUtils2.sumSquaredResiduals(design, logData, variables));

        // An amplitude above 1000 times the first sample is rejected. For example, measured[0] =
        // 200 allows up to 200000. If measured[0] is zero or negative, every positive amplitude
        // fails the test and the tensor is zeroed.
        this.amplitude = (float) Math.exp(variables[0]);
        // check for a reasonable amplitude
        if (this.amplitude < 0.0f
            || this.amplitude > SCALE_LIMIT * measured[0])
        {
            this.xx = 0.0f;
            this.xy = 0.0f;
            this.xz = 0.0f;
            this.yy = 0.0f;
            this.yz = 0.0f;
            this.zz = 0.0f;
            this.amplitude = 0.0f;
        }
        else
        {
            this.xx = variables[1];
            this.xy = variables[2];
            this.xz = variables[3];
            this.yy = variables[4];
            this.yz = variables[5];
            this.zz = variables[6];
        }
    }

    /**
     * Compute eigenvectors and eigenvalues.
     */
    private void computeEigen()
        throws NotFittedException
    {
        // Eigen results are computed once and cached, and a null eigenvector1 means they are not
        // yet computed. If the decomposition throws, it stays null and the next call tries again.
        if (this.eigenvector1 == null)
        {
            final double[] d = new double[]{
                0.0,
                0.0,
                0.0};
            final double[][] v = new double[][]{
                {0.0, 0.0, 0.0},
                {0.0, 0.0, 0.0},
                {0.0, 0.0, 0.0}};
            // An all-zero tensor skips the decomposition, leaving zero eigenvalues and zero
            // eigenvectors.
            if (this.xx != 0.0f
                || this.xy != 0.0f
                || this.xz != 0.0f
                || this.yy != 0.0f
                || this.yz != 0.0f
                || this.zz != 0.0f)
            {
                final double[][] a = new double[][]{
                    {this.xx, this.xy, this.xz},
                    {this.xy, this.yy, this.yz},
                    {this.xz, this.yz, this.zz}};
                // do the decomposition
                MatrixUtils.jacobiEigen(a, d, v);
            }

            this.eigenvalue1 = (float) d[0];
            this.eigenvalue2 = (float) d[1];
            this.eigenvalue3 = (float) d[2];
            this.eigenvector1 = new float[3];
            this.eigenvector2 = new float[3];
            this.eigenvector3 = new float[3];
            for (int i = 0; i < 3; i++)
            {
                // Column j of v is taken as the eigenvector for d[j].
                this.eigenvector1[i] = (float) v[i][0];
                this.eigenvector2[i] = (float) v[i][1];
                this.eigenvector3[i] = (float) v[i][2];
            }

            // sort from largest to smallest
            float tmp;
            float[] eigenvectorTmp;
            // These three compare-and-swap steps sort three values in descending order, and each
            // vector moves with its eigenvalue. For example, (1, 2, 3) becomes (2, 1, 3), then (2,
            // 3, 1), then (3, 2, 1).
            if (this.eigenvalue1 < this.eigenvalue2)
            {
                tmp = this.eigenvalue1;
                this.eigenvalue1 = this.eigenvalue2;
                this.eigenvalue2 = tmp;
                eigenvectorTmp = this.eigenvector1;
                this.eigenvector1 = this.eigenvector2;
                this.eigenvector2 = eigenvectorTmp;
            }
            if (this.eigenvalue2 < this.eigenvalue3)
            {
                tmp = this.eigenvalue2;
                this.eigenvalue2 = this.eigenvalue3;
                this.eigenvalue3 = tmp;
                eigenvectorTmp = this.eigenvector2;
                this.eigenvector2 = this.eigenvector3;
                this.eigenvector3 = eigenvectorTmp;
            }
            if (this.eigenvalue1 < this.eigenvalue2)
            {
                tmp = this.eigenvalue1;
                this.eigenvalue1 = this.eigenvalue2;
                this.eigenvalue2 = tmp;
                eigenvectorTmp = this.eigenvector1;
                this.eigenvector1 = this.eigenvector2;
                this.eigenvector2 = eigenvectorTmp;
            }
        }
    }

    /**
     * Get the (Basser) fractional anisotropy (FA) metric.
     *
     * @return the (Basser) fractional anisotropy (FA) metric.
     */
    @Override
    float getFractionalAnisotropy()
    {
        try
        {
            this.computeEigen();
            // FA = sqrt(sum of squared pairwise differences / (2 × sum of squares)). Eigenvalues
            // (1, 0, 0) give 2 / 2 = 1, and equal eigenvalues give 0.
            final double sumMean = ((double) this.eigenvalue1 - (double) this.eigenvalue2)
                * ((double) this.eigenvalue1 - (double) this.eigenvalue2)
                + ((double) this.eigenvalue1 - (double) this.eigenvalue3)
                * ((double) this.eigenvalue1 - (double) this.eigenvalue3)
                + ((double) this.eigenvalue2 - (double) this.eigenvalue3)
                * ((double) this.eigenvalue2 - (double) this.eigenvalue3);
            final double sumSquares = 2.0 * (this.eigenvalue1 * this.eigenvalue1
                + this.eigenvalue2 * this.eigenvalue2
                + this.eigenvalue3 * this.eigenvalue3);
            // For a zero tensor this would be zero over zero, so 0 is returned instead.
            if (sumSquares == 0.0)
            {
                return 0.0f;
            }
            return (float) Math.sqrt(sumMean / sumSquares);
        }
        catch (NotConvergedException e)
        {
            return 0.0f;
        }
        catch (NotFittedException e)
        {
            return 0.0f;
        }
    }

    /**
     * Get the relative deviation metric.
     *
     * @return the relative deviation metric.
     */
    @Override
    float getRelativeDeviation()
    {
        try
        {
            this.computeEigen();
            // Relative deviation is the root of the summed squared deviations from the mean,
            // divided by the mean. (3, 0, 0) gives a mean of 1 and sqrt(6) ≈ 2.449. A negative
            // mean gives a negative result.
            final double mean = (this.eigenvalue1 + this.eigenvalue2 + this.eigenvalue3) / 3.0f;
            // A zero mean, which includes the zero tensor, returns 0 rather than dividing by zero.
            if (mean == 0.0)
            {
                return 0.0f;
            }
            final double sumSquares = (this.eigenvalue1 - mean) * (this.eigenvalue1 - mean)
                + (this.eigenvalue2 - mean) * (this.eigenvalue2 - mean)
                + (this.eigenvalue3 - mean) * (this.eigenvalue3 - mean);
            return (float) (Math.sqrt(sumSquares) / mean);
        }
        catch (NotConvergedException e)
        {
            return 0.0f;
        }
        catch (NotFittedException e)
        {
            return 0.0f;
        }
    }

    @Override
    float getTrace()
    {
        // The trace needs no eigen decomposition.
        return this.xx + this.yy + this.zz;
    }

    @Override
    float getLargestEigenvalue()
    {
        try
        {
            this.computeEigen();
            return this.eigenvalue1;
        }
        catch (NotConvergedException e)
        {
            return 0.0f;
        }
        catch (NotFittedException e)
        {
            return 0.0f;
        }
    }

    @Override
    float getMeanMinorEigenvalue()
    {
        try
        {
            this.computeEigen();
            return (this.eigenvalue2 + this.eigenvalue3) / 2.0f;
        }
        catch (NotConvergedException e)
        {
            return 0.0f;
        }
        catch (NotFittedException e)
        {
            return 0.0f;
        }
    }

    @Override
    Color getEigenvectorColor(final float fractionalAnisotropy)
    {
        try
        {
            this.computeEigen();
            // The negated test also sends NaN to black. In range, each channel is the absolute
            // component of the principal eigenvector scaled by FA. Each channel stays within 0 to
            // 1, and opposite directions share a colour.
            if (!(fractionalAnisotropy >= 0.0f
                && fractionalAnisotropy <= 1.0f))
            {
                return Color.black;
            }
            final float r = Math.abs(this.eigenvector1[0] * fractionalAnisotropy);
            final float g = Math.abs(this.eigenvector1[1] * fractionalAnisotropy);
            final float b = Math.abs(this.eigenvector1[2] * fractionalAnisotropy);
            return new Color(r, g, b);
        }
        catch (NotConvergedException e)
        {
            return Color.black;
        }
        catch (NotFittedException e)
        {
            return Color.black;
        }
    }

    @Override
    float getXX()
    {
        return this.xx;
    }

    @Override
    float getXY()
    {
        return this.xy;
    }

    @Override
    float getXZ()
    {
        return this.xz;
    }

    @Override
    float getYY()
    {
        return this.yy;
    }

    @Override
    float getYZ()
    {
        return this.yz;
    }

    @Override
    float getZZ()
    {
        return this.zz;
    }

    /**
     * Get the eigenvector, ordered by the decreasing value of their corresponding eigenvalue.
     *
     * @param index the eigenvector number.
     * @return a 3-element array containing the eigenvector.
     */
    float[] getEigenvector(final int index)
    {
        try
        {
            this.computeEigen();
            final float[] v;
            if (index == 0)
            {
                v = this.eigenvector1;
            }
            else if (index == 1)
            {
                v = this.eigenvector2;
            }
            else if (index == 2)
            {
                v = this.eigenvector3;
            }
            else
            {
                // An out-of-range index throws, and the handlers below do not catch it.
                throw new IndexOutOfBoundsException("index " + index + " is out of bounds");
            }

            // A copy is returned, so callers cannot change the cached eigenvector.
            return new float[]{v[0], v[1], v[2]};
        }
        catch (NotConvergedException e)
        {
            return new float[]{0.0f, 0.0f, 0.0f};
        }
        catch (NotFittedException e)
        {
            return new float[]{0.0f, 0.0f, 0.0f};
        }
    }

    /**
     * Get the eigenvalue, ordered by decreasing value.
     *
     * @param index the eigenvalue number.
     * @return the eigenvalue.
     */
    float getEigenvalue(final int index)
    {
        try
        {
            this.computeEigen();
            if (index == 0)
            {
                return this.eigenvalue1;
            }
            else if (index == 1)
            {
                return this.eigenvalue2;
            }
            else if (index == 2)
            {
                return this.eigenvalue3;
            }
            else
            {
                throw new IndexOutOfBoundsException("index " + index + " is out of bounds");
            }
        }
        catch (NotConvergedException e)
        {
            return 0.0f;
        }
        catch (NotFittedException e)
        {
            return 0.0f;
        }
    }

    /**
     * Determine if this DiffusionMetrics object is zero.
     *
     * @return true if all elements of this object are zero.
     */
    @Override
    boolean isZero()
    {
        // The comparison is exact, and -0.0f also counts as zero.
        return (this.xx == 0.0f
            && this.xy == 0.0f
            && this.xz == 0.0f
            && this.yy == 0.0f
            && this.yz == 0.0f
            && this.zz == 0.0f);
    }
}
