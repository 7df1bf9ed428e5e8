package com.velsavia.spline;

import com.velsavia.image.ImageUtils;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.PixelDataType;
import com.velsavia.image.ReadableImage;
import com.velsavia.image.WritableImage;
import com.velsavia.spline.matrix.Matrix;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.MonitorWorker;

import java.io.IOException;

import lombok.SneakyThrows;

/**
 * Resamples an image using B-splines.
 */
public class SplineResampler {
    /**
     * Per-dimension arrays here (sizes, levels, basis, coefficients) run x first, while dims and
     * getDims() list the slowest dimension first.
     */
    private final ReadableImage inputImage, dataImage;
    private final int ndim;
    private final int[] dims;
    private final int totalSize;
    private final int planeSize;
    private final int volumeSize;
    private final int order;     // e.g. 3 -> cubic
    private       int[] levels;
    private       int   maxLevel;
    private       int[] sizes;      // sizes[0] is the x size of the grid, sizes[1] is the y size, etc.
    private final int   periodic;   // set this 1 to use PERIODIC boundary conditions
    private final double epsilon; // used to shift control point outside the control grid
    private final double[]           result;        // resampled data values
    private final BSplineBasis[] basis;         // basis functions in each dimension
    private       Matrix[] coefficients = null; // 2D interpolation coefficients


    /**
     * Constructor.
     *
     * @param image   the image to sample.
     * @param data    the control grid (actually, a data set defined on a regular grid).
     * @param order   the basis function order (e.g. 3 -> cubic).
     * @param monitor a thread to monitor for cancellation, or null if not required.
     * @throws InvalidImageException if the pixels of the data image cannot be read.
     */
    @SneakyThrows
    public SplineResampler(final ReadableImage image,
                           final ReadableImage data,
                           final int order,
                           final MonitorWorker monitor)
            throws InvalidImageException
    {
        this.inputImage = image;
        this.dataImage = data;
        this.ndim = image.getNDim();
        this.dims = image.getDims();
        // dims[ndim-1] is the fastest-varying dimension. Needs ndim of at least 2; at most four
        // dimensions are indexed below.
        this.planeSize = this.dims[ndim-1] * this.dims[ndim-2];
        if (this.ndim > 2)
            this.volumeSize = this.planeSize * this.dims[this.ndim-3];
        else
            this.volumeSize = this.planeSize;
        if (this.ndim > 3)
            this.totalSize = this.volumeSize * this.dims[this.ndim-4];
        else
            this.totalSize = this.volumeSize;

        if (order > 0)
            this.order = order;
        else
            throw new InvalidArgumentException("the spline order in must be greater than 0");
        this.sizes = new int[ndim];
        this.levels = new int[ndim];
        this.basis = new BSplineBasis[this.ndim];
        for (int i = 0; i < ndim; i++) {
            this.sizes[i] = this.order + 1; // number of 1D basis functions
            this.basis[i] = BSplineBasis.create(this.order);
            this.levels[i] = 1;
        }

        this.periodic = 0;      // flag for PERIODIC boundary conditions.

        int rangeX = 0;             // usable range of x
        for (int i = 0, range = 0; i < ndim; i++) {
            // Shift binds looser than subtraction, so this is (sizes[i] - order) << (levels[i] -
            // 1). With sizes = order + 1 and levels = 1, each range is 1 << 0 = 1.
            range = (this.sizes[i] - this.order) << this.levels[i] - 1;
            if (range > rangeX) rangeX = range;
        }

        // Grow the shift by powers of ten until subtracting it changes rangeX as a double. For
        // rangeX = 1 the starting 2.220446E-14 already does, so the loop does not run.
        double epsilon = 2.220446E-14;  // starting shift; small enough not to disturb the range
        while (rangeX == rangeX - epsilon) {
            epsilon *= 10;                 // increase, if necessary
        }
        this.epsilon = epsilon;

        this.coefficients = new Matrix[ndim]; // 2D interpolation coefficients

        this.result = new double[totalSize]; // resulting image is always the same size as input image
        // compute each dimension one at a time
        // the indexing order of result is result[0][0][0], [1][0][0]... [dim1-1][0][0]
        // then it continues [0][1][0]..[1][1][0].. [dim1-1][1][0] ... [dim1-1][dim2-1][0] then [0][0][1] ...
        for (int i = 0; i < ndim; i++)  // sizes is array of dimensions written in reverse
            // order i.e. sizes[0] is the size in z for a 3D image
            this.sizes[i] = data.getDims()[this.ndim - 1 - i]; // sizes has control grid dims, data has control points
        // sizes now holds the data grid extents with x first. The whole result array is filled
        // before the constructor returns.
        computeValues(monitor);

    } // constructor


    /**
     * Compute the values at each voxel in the image.
     *
     * @param monitor a thread to monitor for cancellation, or null if not required.
     * @throws InvalidImageException if the pixels of the data image cannot be read.
     */
    private void computeValues(final MonitorWorker monitor)
            throws InvalidImageException
    {
        // v[k] is the data reduced over its slowest ndim - k dimensions, keeping only the first k
        // (x first). v[ndim] is the whole data set and v[0] a single value. n[k] lists the
        // matching extents, with n[0] = {1}.
        double[][] v;        // 1 level deeper than areas -> v[level]
        int[][] n;        // dimensions at that level
        v = new double[ndim + 1][];
        n = new int[ndim + 1][];
        int size = 1;
        final int[] inputDims = this.dataImage.getDims(); // dims of image that control grid represents
        for (int i = 0; i <= ndim; i++) {
            // compute size
            size = 1;
            if (i == 0) {
                n[i] = new int[1];
                n[i][0] = 1; // dimension
            }
            else
                n[i] = new int[i];
            for (int j = 0; j < i; j++) {
                size *= inputDims[this.ndim-1 - j];
                n[i][j] = inputDims[this.ndim-1 - j];
            }
            v[i] = new double[size];
        } // initialize

        if (monitor != null) monitor.checkCancelled();
        // initialize the top level with data values
        Object inputPix = this.dataImage.getPix(true);
        final PixelDataType inputDataType = this.dataImage.getPresentationPixelDataType();
        // size still holds the value from the last pass (i == ndim), which is the full data point
        // count.
        for (int p = 0; p < size; p++) {
            v[ndim][p] = inputDataType.getDoubleValue(inputPix, p);

        }

        // Computation done dimension by dimension, not simultaneously
        final int[] nf = new int[ndim]; // max position at end
        // Without wrapping, grid coordinates run 0..nf so that floor(x) + order stays inside the
        // data. For example, 8 data points at cubic order give nf = 5.
        for (int i = 0; i < ndim; i++) { // check each dimension
            if (this.periodic != 0)
                nf[i] = inputDims[this.ndim-1 - i]; // periodic, can go all the way across
            else
                nf[i] = inputDims[this.ndim-1 - i] - this.order; // can't blow edge off
        }
        final double[] xp = new double[ndim]; // final position
        final double[] xpPrevious = new double[ndim]; // final position at last step
        for (int j = 0; j < ndim; j++) {
            xpPrevious[j] = -1.0; // not yet set
        }
        final int[] xi = new int[ndim];
        for (int i = 0; i < totalSize; i++) {
            // Split the flat index into coordinates with xi[0] the fastest (x). xi[1] is set
            // unconditionally, so ndim must be at least 2.
            xi[0] = i % this.dims[ndim - 1];
            xi[1] = (i % this.planeSize / this.dims[ndim - 1]);
            if (this.ndim > 2) {
                xi[2] = (i % this.volumeSize / this.planeSize);
                if (this.ndim > 3) {
                    xi[3] = i / this.volumeSize;
                }
            }
            for (int j = 0; j < ndim; j++) { // this is for dimension j
                // Map voxels 0..dim-1 linearly onto 0..nf. For example, 101 voxels with nf = 5 put
                // voxel 50 at 2.5.
                xp[j] = (nf[j] * xi[j]) / (double) (dims[ndim-1 - j] - 1);
                // At the far edge, (int) nf would start the window at nf and read index nf +
                // order, one past the data. Nudging just below keeps the last window at nf - 1.
                if (Math.abs(xp[j] - nf[j]) / nf[j] < 1.E-6) {
                    xp[j] = nf[j] - this.epsilon;   // beyond the border
                }

            } // ndim loop

            // start with current array, do interpolation, then increment to previous
            for (int j = ndim - 1; j >= 0; j--) {
                // Find the slowest dimension whose position changed since the last voxel and
                // rebuild only from that level down. x changes almost every voxel, so usually only
                // v[0] is rebuilt from the cached v[1]. If nothing changed, the previous v[0][0]
                // is reused. The -1 start forces a full pass on the first voxel.
                if (xp[j] != xpPrevious[j]) {
                    // increment to previous level
                    for (int k = j; k >= 0; k--) {
                        interpolate(v[k + 1], n[k + 1], v[k], n[k], xp[k], k);
                        xpPrevious[k] = xp[k]; // increment history to avoid redundancy
                    }
                    break;
                }
            }
            // v[0] holds the single entry left after every dimension is reduced.
            this.result[i] = v[0][0];
        } // i index through totalSize image
    }


    /**
     * Interpolation on a dimension.
     *
     * @param bigVector   input.
     * @param dimBigManyD dimensions at the input.
     * @param littleVector output.
     * @param dimLittleManyD  dimensions at the output.
     * @param x     fraction from nearest grid below input.
     * @param whichD  dimension of interpolation.
     */
    private void interpolate(final double[] bigVector,
                             final int[] dimBigManyD,
                             final double[] littleVector,
                             final int[] dimLittleManyD,
                             final double x,
                             final int whichD)
    {
        // Reduces bigVector along whichD, its slowest dimension, into littleVector. At most four
        // dimensions are indexed.
        final int[] i = new int[4];      // position indices in each dim (max of 4 supported)
        int dimBigOneD = 0, dimBigTwoD = 0;
        final double t = x;
        // now multidimensional positions
        if (dimBigManyD.length >= 2) {
            // These are the strides of dimensions 2 and 3 in bigVector. Its leading extents equal
            // littleVector's, so the same strides also decode p.
            dimBigOneD = dimBigManyD[0] * dimBigManyD[1];
            if (dimBigManyD.length >= 3) dimBigTwoD = dimBigOneD * dimBigManyD[2];
        }

        for (int p = 0; p < littleVector.length; p++) { // loop through output big time
            // First indices
            if (dimLittleManyD.length == 1) {
                i[0] = p;
                i[1] = 0;
                i[2] = 0;
                i[3] = 0;
            }
            else if (dimLittleManyD.length == 2) {
                i[0] = p % dimLittleManyD[0];
                i[1] = p / dimLittleManyD[0];
                i[2] = 0;
                i[3] = 0;
            }
            else if (dimLittleManyD.length == 3) {
                i[0] = p % dimLittleManyD[0];
                i[1] = (p % dimBigOneD) / dimLittleManyD[0];
                i[2] = (p % dimBigTwoD) / dimBigOneD;
                i[3] = 0;
            }
            else {
                i[0] = p % dimLittleManyD[0];
                i[1] = (p % dimBigOneD) / dimLittleManyD[0];
                i[2] = (p % dimBigTwoD) / dimBigOneD;
                i[3] = p / dimBigTwoD;
            }
            double sum = 0.0;

            for (int k = 0; k < this.order + 1; k++) {
                // (int) truncates, which equals floor only for t >= 0. The window covers order + 1
                // points starting at floor(t).
                i[whichD] = (int) t + k; // sum over the available neighbouring indices
                // i[] is the place in .area[] that we read from
                final double w = t - i[whichD] + 0.5 * (this.order - 1);
                double fDatum = 0.0;
                // Orders up to 3 read the shared BSplineTable; higher orders use the per-dimension
                // basis created in the constructor.
                if (this.order <= 3) {
                    fDatum = BSplineTable.bases[this.order].evaluate(w);
                }
                else { // not cubic spline
                    fDatum = basis[whichD].evaluate(w);
                }
                if (this.periodic != 0) {
                    i[whichD] %= dimBigManyD[whichD]; // not enough for high order splines
                }
                // i[whichD] now holds the neighbour index and the other coordinates come from p,
                // so this addresses bigVector.
                sum += bigVector[i[0] + i[1] * dimBigManyD[0] + (i[2] * dimBigOneD + i[3] * dimBigTwoD)] * fDatum;
            }
            littleVector[p] = sum;
        }
    } // interpolate()

    /**
     * Resample the image.
     *
     * @param level         the resample levels in each dimension.
     * @param monitorWorker a thread to monitor for cancellation, or null if not required.
     *
     * @return the resampled image.
     *
     * @throws InvalidArgumentException if level is invalid.
     * @throws InvalidImageException if the resampled image cannot be created.
     */
    public WritableImage resample(final int[] level, final MonitorWorker monitorWorker)
            throws InvalidArgumentException, InvalidImageException, IOException
    {
        // Must run first: it sets maxLevel and builds the coefficient matrices read below.
        this.setLevels(level);

        // Start from the data grid as doubles. With every level at 1 the loop below does not run,
        // and this copy is returned.
        WritableImage result = ImageUtils.getWritableImage(this.dataImage, PixelDataType.DOUBLE);

        int[] resampledImageSizes;
        int[] imageDims, coefficientDims;
        double[] values;
        PixelDataType pixelDataType = PixelDataType.DOUBLE;
        // Each pass refines every dimension whose level exceeds l, from n to 2n - order points.
        // For example, 8 points at cubic order with level 3 give 8 -> 13 -> 23.
        for (int l = 1; l < this.maxLevel; l++) {
            // compute coefficient sizes
            resampledImageSizes = new int[ndim];
            imageDims = result.getDims();
            for (int i = 0; i < ndim;
                 i++)  // coefficients size array has control grid dims, input data has control points
                resampledImageSizes[i] = imageDims[this.ndim-1 - i];
            for (int i = 0; i < ndim; i++) {
                // level[i] is matched with imageDims[ndim-1-i], so index 0 is the fastest
                // dimension.
                if (l < level[i]) resampledImageSizes[i] = 2 * resampledImageSizes[i] - this.order;
            }
            // compute dimensions and size
            coefficientDims = new int[ndim];
            int size = 1;
            for (int i = 0; i < ndim; i++) {
                if (this.periodic != 0) coefficientDims[i] = resampledImageSizes[i] - this.order;
                else coefficientDims[i] = resampledImageSizes[i];
                size *= coefficientDims[i];
            }
            final int dimBigOneD = coefficientDims[0] * coefficientDims[1];
            int dimLittleOneD = dimBigOneD;
            if (this.ndim > 2) dimLittleOneD *= coefficientDims[2];

            values = new double[size];  // new result Image Data, indexes etc.
            int[] p = new int[this.ndim], pCoarse = new int[this.ndim], pint = new int[this.ndim],
                    kij = new int[this.ndim], xi = new int[this.ndim], xij = new int[this.ndim];
            final int[] ki = new int[this.ndim];
            final int[] ciz = new int[this.ndim];
            for (int i = 0; i < this.ndim; i++) ciz[i] = 2;
            final int cidimBigOneD = ciz[0] * ciz[1];
            int cidimLittleOneD = cidimBigOneD;
            if (this.ndim > 2) cidimLittleOneD *= ciz[2];
            // (order + 1)^ndim coarse neighbours feed each fine point, for example 64 for cubic
            // order in 3D.
            int ksize = 1;
            for (int i = 0; i < this.ndim; i++) {
                ksize *= this.order + 1;
                ki[i] = this.order + 1;
            }
            final int kidimBigOneD = ki[0] * ki[1];
            int kidimLittleOneD = kidimBigOneD;
            if (this.ndim > 2) {
                kidimLittleOneD *= ki[2];
            }

            // loop over all coefficients except for every other one
            int i = 0;
            while (i < size) {
                if (monitorWorker != null) monitorWorker.checkCancelled();
                p[0] = i % coefficientDims[0];
                p[1] = (i % dimBigOneD) / coefficientDims[0];
                if (this.ndim > 2) {
                    p[2] = (i % dimLittleOneD) / dimBigOneD;
                    if (this.ndim > 3) {
                        p[3] = i / dimLittleOneD;
                    }
                }

                // position on the coarser grid
                for (int k = 0; k < this.ndim; k++) {
                    // Only all-even p are visited, so halving is exact: p = 6 reads coarse
                    // neighbours starting at 3.
                    if (l < level[k])
                        pCoarse[k] = (int) (0.5 * p[k]);
                    else
                        pCoarse[k] = p[k];
                }
                // loop through the 2^N neighbours
                for (int in = 0; in < (2 << this.ndim - 1); in++) {
                    // in runs over 2 << (ndim - 1) = 2^ndim offsets of 0 or 1 per dimension (8 in
                    // 3D). Each fine point p + xi gets its own sum.
                    double data = 0.0;
                    xi[0] = in % ciz[0];
                    final int temp = (in % cidimBigOneD);
                    xi[1] = (temp / ciz[0]);
                    if (this.ndim > 2) {
                        xi[2] = (in % cidimLittleOneD) / cidimBigOneD;
                        if (this.ndim > 3) {
                            xi[3] = in / cidimLittleOneD;
                        }
                    }
                    boolean inCoefIsOutOfRange = false;
                    for (int bimdim = 0; bimdim < this.ndim; bimdim++) {
                        pint[bimdim] = p[bimdim] + xi[bimdim];
                        // Fine points past the refined extent are skipped; this happens at the top
                        // edge when p + 1 falls outside.
                        if (pint[bimdim] >= resampledImageSizes[bimdim] && this.periodic == 0) {
                            inCoefIsOutOfRange = true;
                            break;
                        }
                        if (this.periodic != 0) pint[bimdim] %= coefficientDims[bimdim];
                    }
                    if (!inCoefIsOutOfRange) { // not out of range
                        // this is where the inner sum over the order happens
                        for (int j = 0; j < ksize; j++) { // extra indices
                            xij[0] = j % ki[0];
                            final int j2 = (j % kidimBigOneD);
                            xij[1] = (j2 / ki[0]);
                            if (this.ndim > 2) {
                                xij[2] = (j % kidimLittleOneD) / kidimBigOneD;
                                if (this.ndim > 3) {
                                    xij[3] = j / kidimLittleOneD;
                                }
                            }
                            boolean kijIsOutOfRange = false;
                            for (int bimdim = 0; bimdim < this.ndim; bimdim++) {
                                kij[bimdim] = pCoarse[bimdim] + xij[bimdim];
                                // Coarse neighbours beyond the current grid contribute nothing to
                                // the sum.
                                if (kij[bimdim] >= imageDims[this.ndim - 1 - bimdim] && this.periodic == 0) {
                                    kijIsOutOfRange = true;
                                    break;
                                }
                                if (this.periodic != 0)
                                    kij[bimdim] %= imageDims[this.ndim-1 - bimdim];
                            }
                            if (!kijIsOutOfRange) {
                                // Cias from each direction and multiply them together
                                double cia = 1.0;
                                for (int bimdim = 0; bimdim < this.ndim; bimdim++) {
                                    // Row xi (which of the two fine neighbours) and column xij
                                    // (coarse offset 0..order) of each dimension's matrix; their
                                    // product is the tensor weight.
                                    cia *= this.coefficients[bimdim].get(xi[bimdim], xij[bimdim]);
                                }
                                // contribute to the current data point at position r
                                // tensor index needed
                                final Object inputPix = result.getPix(true);
                                if (this.ndim == 2) {
                                    data += pixelDataType.getDoubleValue(inputPix,kij[0] + kij[1] * imageDims[this.ndim-1]) * cia;
                                }
                                else if (this.ndim == 3) {
                                    data += pixelDataType.getDoubleValue(inputPix,kij[0] + kij[1] * imageDims[this.ndim-1] + kij[2] * imageDims[this.ndim-1] * imageDims[this.ndim-2]) * cia;
                                }
                                else {
                                    data += pixelDataType.getDoubleValue(inputPix,kij[0] + kij[1] * imageDims[this.ndim-1] + kij[2] * imageDims[this.ndim-1] * imageDims[this.ndim-2] + kij[3] * imageDims[this.ndim-1]
                                            * imageDims[this.ndim-2] * imageDims[this.ndim-3]) * cia;
                                }
                            }
                        } // j loop

                        // values uses x-first strides taken from coefficientDims.
                        if (this.ndim == 2) {
                            values[pint[0] + pint[1] * coefficientDims[0]] = data;
                        }
                        else if (this.ndim == 3) {
                            values[pint[0] + pint[1] * coefficientDims[0] + pint[2] * dimBigOneD] = data;
                        }
                        else {
                            values[pint[0] + pint[1] * coefficientDims[0] + pint[2] * dimBigOneD + pint[3] * dimLittleOneD] = data;
                        }

                    } // coef is in range
                } //in loop

                // Find next coefficient index that is even in every direction
                boolean allEven = false;
                // Advance to the next index whose coordinates are all even; the 2^ndim children of
                // those indices cover the fine grid. The loop also stops once i reaches size.
                while (!allEven && i < size) {
                    i++; // increment the loop
                    p[0] = i % coefficientDims[0];
                    p[1] = (i % dimBigOneD) / coefficientDims[0];
                    if (this.ndim > 2) {
                        p[2] = (i % dimLittleOneD) / dimBigOneD;
                        if (this.ndim > 3) {
                            p[3] = i / dimLittleOneD;
                        }
                    }
                    allEven = true;
                    for (int bimdim = 0; bimdim < this.ndim; bimdim++) if (p[bimdim] % 2 != 0) allEven = false;
                }

            } // i loop

            // get the image
            final int[] newDims = new int[ndim];
            for (int k = 0; k < ndim; k++) newDims[k] = coefficientDims[ndim - 1 - k];
            result = ImageUtils.getWritableImage(this.dataImage, ImageUtils.getWritableImageClass(this.dataImage.getClass()), ndim, newDims, pixelDataType);
            // The refined grid becomes the input of the next pass.
            result.putPix(values, true);

        }  // level loop

        return result;

    } // resample()


    /**
     * Specify the resampling level.
     *
     * @param level resample levels, in reverse order (for a 3D image, this would be level[0] = the Z level, level[1]
     *              = the Y level and level[2] = the X level).
     * @throws InvalidArgumentException if any level is not greater than 0.
     */
    private void setLevels(final int[] level)
            throws InvalidArgumentException
    {
        // The caller's array is kept, not copied. maxLevel is the largest level and never below 1.
        this.levels = level;
        this.maxLevel = 1;
        for (int i = 0; i < this.ndim; i++) {
            if (this.levels[i] <= 0)
                throw new InvalidArgumentException("the number of levels in each dimension must be greater than 0");
            if (this.levels[i] > this.maxLevel) this.maxLevel = this.levels[i];
        }
        // Coefficients depend only on maxLevel and the bases, so they are rebuilt on every call.
        this.buildCoefficients();
    } // setLevels


    /**
     * Create 2D interpolation coefficients.
     */
    private void buildCoefficients()
    {
        for (int i = 0; i < this.ndim; i++) {
            // Matrices are built only when some level exceeds 1. resample reads them only in that
            // case, so with maxLevel 1 the entries stay null.
            if (this.maxLevel > 1) {
                final double[][] b = this.basis[i].getCoefficients(); // get the basis constants matrix
                // Copying means the scaling below never writes into the array returned by
                // getCoefficients. b1 is scaled; b2 is not.
                final double[][] b1 = new double[b.length][b[0].length]; // will get an interpolation matrix
                final double[][] b2 = new double[b.length][b[0].length]; // another interpolation matrix
                for (int col = 0; col < b.length; col++) {
                    for (int j = 0; j < b[0].length; j++) {
                        b1[col][j] = b[col][j];
                        b2[col][j] = b[col][j];
                    }
                }
                for (int j = 0; j < b[0].length; j++) { // columns
                    // Column j is multiplied by 2^(columns - 1 - j). With four columns the factors
                    // are 8, 4, 2 and 1.
                    double power = b[0].length - j - 1.0; // Modulation by a binary power
                    power = Math.pow(2.0, power);
                    for (int k = 0; k < b.length; k++) { // rows
                        b1[k][j] *= power;
                    }
                }
                final Matrix m2 = new Matrix(b1);
                final Matrix m1 = new Matrix(b2);
                final Matrix mb = m2.transpose().reverse();
                final Matrix mc = m1.transpose().reverse();
                final Matrix ab = mb.inverse();
                final Matrix axi = ab.times(mc);
                // resample reads rows 0 and 1 and columns 0..order of this matrix.
                this.coefficients[i] = axi.subMatrix(2, mc.getColumnCount());
            }
        }
    } // build coefficients


    /**
     * Get the resampled data.
     *
     * @return the resampled data.
     */
    public double[] getResult()
    {
        // Returns the internal array itself, so changes made by the caller show up in later calls.
        return this.result;

    } // getResult

} // class SplineResampler
