package com.velsavia.spline;

import com.velsavia.image.ImageUtils;
import com.velsavia.image.PixelDataType;
import com.velsavia.image.ReadableImage;
import com.velsavia.image.WritableImage;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.MonitorWorker;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import lombok.SneakyThrows;

import org.jogamp.vecmath.Vector4d;

/**
 * Class to fit B-splines to input data.
 */
public class SplineFitter extends PointSet
{
    /**
     * The spline order.
     */
    private final int order;

    /**
     * The weights for each input point, or null.
     */
    private final List<Double> intensities;
    /**
     * controlPoints[i] is paired with pixelSizes[i] and dims[ndim - 1 - i], so index 0 is the
     * fastest dimension of the grid.
     */
    private final int[] controlPoints;

    /**
     * Per control point, weightSums accumulates w*c^2 and weightedSums accumulates
     * value*w*c^3/rTot. fit() divides the second by the first.
     */
    private final double[] weightSums, weightedSums;
    private final double epsilon;
    private final WritableImage fitImage;
    private final MonitorWorker worker;

    /**
     * Constructor.
     *
     * @param image            the input image defining the grid for the input data (e.g. voxel sizes).
     * @param order             the spline order.
     * @param values            the point data.
     * @param locations         the point locations.
     * @param intensities       the weights for each input point (can be null).
     * @param controlPoints     the number of control points, in each dimension (in reverse order
     *                          (i.e. z, y, x for 3D)).
     * @param monitorWorker a thread to monitor for cancellation, or null if not required.
     *
     * @throws InvalidArgumentException if data and location lists do not have the same length;
     *                                  if the number of control points is not greater than the spline order;
     *                                  if the spline order is not &gt; 0.
     */
    @SneakyThrows
    public SplineFitter(final ReadableImage image,
                        final int order,
                        final List<Double> values,
                        final List<Vector4d> locations,
                        final List<Double> intensities,
                        final int[] controlPoints,
                        final MonitorWorker monitorWorker) throws InvalidArgumentException
    {
        super(image, values, locations);

        if (order > 0)
            this.order = order;
        else
            throw new InvalidArgumentException("the spline order must be greater than 0");

        // deal with point weights
        if (intensities != null) {
            // Weights are paired with values by index.
            if (intensities.size() != values.size())
                throw new InvalidArgumentException("weights and intensity data must have the same length");
            this.intensities = new ArrayList<Double>(intensities.size());
            for (final Double wt : intensities)
                this.intensities.add(wt);
        }
        else
            this.intensities = null;

        this.worker = monitorWorker;

        this.controlPoints = new int[this.ndim];
        int totalNumControlPoints = 1;
        for (int i = 0; i < ndim; i++) {
            // Requiring at least order + 1 control points keeps every usable range at 1 or more,
            // so the division by rangeZ in fit() is never by zero.
            if (controlPoints[i] <= order)
                throw new InvalidArgumentException("the number of control points must be greater than the spline order");
            this.controlPoints[i] = controlPoints[i];
            totalNumControlPoints *= controlPoints[i];
        }

        this.weightSums = new double[totalNumControlPoints];
        this.weightedSums = new double[totalNumControlPoints];

        int rangeX = 0;             // usable range of x
        for (int i = 0, range = 0; i < ndim; i++) {
            range = (controlPoints[i] - order);
            if (range > rangeX) rangeX = range;
        }

        // For example, 10 control points at cubic order give rangeX = 7, and 7 - 2.220446E-14
        // already differs, so no growth is needed.
        double epsilon = 2.220446E-14;  // starting shift; small enough not to disturb the range
        while (rangeX == rangeX - epsilon) {
            epsilon *= 10;                 // increase, if necessary
        }
        this.epsilon = epsilon;

        // The image is built slowest dimension first, so the grid extents are reversed.
        final int[] controlPointsRevOrder = new int[controlPoints.length];
        for (int i = 0; i < ndim; i++)  // fitImage size array has control point dims reversed
            controlPointsRevOrder[ndim - 1 - i] = controlPoints[i];
        this.fitImage = ImageUtils.getWritableImage(image, ImageUtils.getWritableImageClass(image.getClass()), ndim, controlPointsRevOrder, PixelDataType.DOUBLE);
        fit();

    } // constructor

    /**
     * Compute control grid values from input data points.
     */
    @SneakyThrows
    private void fit()
    {
        final int splineDim = (this.order + 1);      // size of basis functions in each dimension

        int splineDimProduct = 1;
        for (int i = 0; i < this.ndim; i++)
            splineDimProduct *= splineDim;

        final int dimBigOneD = splineDim * splineDim;
        final int dimLittleOneD;
        if (this.ndim < 3)
            dimLittleOneD = dimBigOneD;
        else
            dimLittleOneD = dimBigOneD * splineDim;

        // compute grid positions
        double[] constXi = new double[this.ndim];
        for (int i = 0; i < this.ndim; i++) {
            // Scale a location, in pixel-size units from the first pixel, to grid coordinates
            // 0..controlPoints - order. For example, 101 pixels of size 2.0 with 10 cubic control
            // points give 7 / 200 = 0.035, putting location 100 at 3.5.
            constXi[i] = (controlPoints[i] - order) / ((dims[ndim - 1 - i] - 1.0) * pixelSizes[i]);
        }

        final int numDataPoints = locations.size();

        int[] i = new int[this.ndim];

        double[] x = new double[this.ndim];
        double[] xi = new double[this.ndim];
        double[] cia = new double[splineDimProduct];

        for (int bigIz = 0; bigIz < numDataPoints; bigIz++) { // find all points
            if (worker != null) worker.checkCancelled();
            final Vector4d vector4d = locations.get(bigIz);
            x[0] = vector4d.x;
            x[1] = vector4d.y;
            if (this.ndim > 2) {
                x[2] = vector4d.z;
                if (this.ndim > 3) {
                    x[3] = vector4d.w;
                }
            }

            // do constXi as vector
            for (int k = 0; k < this.ndim; k++) {
                final int rangeZ = controlPoints[k] - this.order;
                xi[k] = x[k] * constXi[k];
                // At the far edge, floor(xi) + order would equal controlPoints. Nudging just below
                // keeps the top index at controlPoints - 1.
                if (Math.abs(xi[k] - rangeZ) / rangeZ < 1.E-6) xi[k] = rangeZ - this.epsilon;
            }

            double rTot = 0.0;
            // coefficients on the current data point at position r
            for (int z = 0; z < splineDimProduct; z++) { // sum over the support of the basis functions
                i[0] = z % splineDim;
                i[1] = (z % dimBigOneD / splineDim);
                if (this.ndim > 2) {
                    i[2] = (z % dimLittleOneD / dimBigOneD);
                    if (this.ndim > 3) {
                        i[3] = z / dimLittleOneD;
                    }
                }

                // calculate value at each position corresponding to i[]
                double cias = 1.0;
                for (int d = 0; d < this.ndim; d++) {
                    // Fractional offset of the point from each of the order + 1 nodes, centred by
                    // (order - 1) / 2. Every order reads BSplineTable here.
                    final double w = xi[d] - (int) xi[d] - i[d] + 0.5 * (order - 1); // Component of x-i
                    double valX = BSplineTable.bases[this.order].evaluate(w);
                    cias *= valX;
                }
                cia[z] = cias;
                // rTot is the sum of squared tensor weights over the whole support.
                rTot += cias * cias;
            }

            // contribute current data point at position r
            for (int z = 0; z < splineDimProduct; z++) { // sum over the support of the basis functions

                i[0] = z % splineDim;
                i[1] = (z % dimBigOneD / splineDim);
                if (this.ndim > 2) {
                    i[2] = (z % dimLittleOneD / dimBigOneD);
                    if (this.ndim > 3) {
                        i[3] = z / dimLittleOneD;
                    }
                }
                for (int axisIndex = 0; axisIndex < this.ndim; axisIndex++) {
                    // The support starts at the truncated grid coordinate.
                    i[axisIndex] = (int) xi[axisIndex] + i[axisIndex];
                }

                double w;
                if (this.intensities != null)
                    w = this.intensities.get(bigIz);
                else
                    w = 1;
                final double ciaz = cia[z];
                // tensor index needed
                boolean outOfRange = false;
                for (int xyz = 0; xyz < this.ndim; xyz++) {
                    // Contributions outside the grid are dropped, so points near an edge feed
                    // fewer control points.
                    if (i[xyz] < 0 || i[xyz] >= controlPoints[xyz])
                        outOfRange = true;
                }
                if (!outOfRange) {
                    int pint = 0;
                    if (this.ndim == 2) {
                        pint = i[0] + i[1] * controlPoints[0];
                    }
                    else if (this.ndim == 3) {
                        pint = i[0] + i[1] * controlPoints[0] + i[2] * controlPoints[0] * controlPoints[1];
                    }
                    else {	// 4D
                        pint = i[0] + i[1] * controlPoints[0] + i[2] * controlPoints[0] * controlPoints[1] + i[3] * controlPoints[0] * controlPoints[1] * controlPoints[2];
                    }
                    this.weightSums[pint] += w * ciaz * ciaz;
                    final double tempData = this.values.get(bigIz);
                    // Each point proposes value*c/rTot for this control point, averaged with
                    // weight w*c^2.
                    this.weightedSums[pint] += tempData * (ciaz * ciaz * ciaz * w / rTot);
                }
            }
        } // all data points (bigIz index) are loaded

        // Now loop through all the control points
        final int[] controlGridSize = new int[this.ndim];
        int totalSize = 1;
        for (int axis = 0; axis < ndim; axis++) {
            totalSize *= this.controlPoints[axis];
        }
        final Float[] controlPointSpacing = new Float[this.ndim];
        for (int axis = 0; axis < ndim; axis++) {
            // Physical extent divided by the usable range. In the example above this is 2.0 * 100
            // / 7 ≈ 28.57.
            controlPointSpacing[axis] = (float) ((pixelSizes[axis] * (dims[ndim - 1 - axis] - 1)) /
                    (double) (this.controlPoints[axis] - this.order));
        }
        this.fitImage.setPixelSpacing(controlPointSpacing);

        double[] resultPixData = new double[totalSize];
        for (int index = 0; index < totalSize; index++) {
            // Cancellation is polled once every 1000 control points.
            if (worker != null && index % 1000 == 0) worker.checkCancelled();
            // return 0 if error in calculation
            if (this.weightSums[index] != 0) {
                double tempData = this.weightedSums[index] / this.weightSums[index];
                if (Double.isNaN(tempData) || Double.isInfinite(tempData))
                    tempData = 0.0;
                resultPixData[index] = tempData;
            }
        } // loop through each parameter
        {
            this.fitImage.putPix(resultPixData, true);
        }
    }  // fit()


    /**
     * Get the image fitted to the data.
     *
     * @return the fitted image.
     */
    public WritableImage getFitImage()
    {
        return this.fitImage;
    }

} // class SplineFitter
