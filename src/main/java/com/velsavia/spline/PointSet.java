package com.velsavia.spline;

import com.velsavia.image.ParameterNotSetException;
import com.velsavia.image.ReadableImage;
import com.velsavia.util.InvalidArgumentException;

import java.util.ArrayList;
import java.util.List;

import lombok.SneakyThrows;

import org.jogamp.vecmath.Vector4d;

/**
 * Abstract class for a set of points located at arbitrary points on the image.
 */
public abstract class PointSet
{
    /**
     * The number of image dimensions.
     */
    protected final int ndim;

    /**
     * The image dimensions.
     */
    protected final int[] dims;

    /**
     * The number of pixels in a plane.
     *
     * <p>This is equal to dims[ndim - 1] * dims[ndim - 2].
     */
    protected final int planeSize;

    /**
     * The number of pixels in a volume.
     *
     * <p>This is equal to dims[ndim - 1] * dims[ndim - 2] * dims[ndim - 3].
     */
    protected final int volumeSize;

    /**
     * The total number of pixels in the image.
     */
    protected final int totalSize;

    /**
     * Distance between voxel centres in each dimension.
     */
    protected final float[] pixelSizes;

    /**
     * The point data.
     */
    protected final List<Double> values;

    /**
     * The locations of each point.
     */
    protected final List<Vector4d> locations;

    /**
     * Constructor.
     *
     * @param image    a ReadableImage which the point set describes data points for.
     *
     * @param values    the point data.
     *
     * @param locations the point locations.
     *
     * @throws InvalidArgumentException  if data and location lists do not have the same length;
     *                                   if we can't deal with the number of dimensions.
     */
    @SneakyThrows
    public PointSet(final ReadableImage image,
                    final List<Double> values,
                    final List<Vector4d> locations)
    {
        // Values and locations are paired by index, so their lengths must match. @SneakyThrows
        // lets this checked exception escape without a throws clause.
        if (values.size() != locations.size())
            throw new InvalidArgumentException("point data and point locations must be the same length");

        // The lists are copied, so later changes to the caller's lists do not show here. The
        // Vector4d objects themselves are shared.
        this.values = new ArrayList<>(values.size());
        this.locations = new ArrayList<>(locations.size());
        for (int i = 0; i < values.size(); i++) {
            this.values.add(values.get(i));
            this.locations.add(locations.get(i));
        }

        this.ndim = image.getNDim();
        // Only 2, 3 and 4 dimensions are handled; any other count throws.
        switch (this.ndim) {

            case 2:
            case 3:
            case 4:
                this.dims = image.getDims();
                this.planeSize = this.dims[ndim - 1] * this.dims[ndim - 2];
                int volumeSize = this.planeSize;
                int totalSize = this.planeSize;
                if (this.ndim > 2) {
                    volumeSize *= this.dims[ndim - 3];
                    totalSize = volumeSize;
                    if (this.ndim > 3)
                        totalSize *= this.dims[ndim - 4];
                }
                this.volumeSize = volumeSize;
                this.totalSize = totalSize;
                // pixelSizes runs x first (x, y, z, then time between frames), the reverse of
                // dims.
                this.pixelSizes = new float[this.ndim];
                this.pixelSizes[0] = 1.0f;
                // A size the image does not set stays at 1.0.
                try {
                    this.pixelSizes[0] = image.getPixelXSize();
                }
                catch (ParameterNotSetException e) {
                    // leave at 1.0
                }
                this.pixelSizes[1] = 1.0f;
                try {
                    this.pixelSizes[1] = image.getPixelYSize();
                }
                catch (ParameterNotSetException e) {
                    // leave at 1.0
                }
                if (ndim > 2) {
                    this.pixelSizes[2] = 1.0f;
                    try {
                        this.pixelSizes[2] = image.getPixelZSize();
                    }
                    catch (ParameterNotSetException e) {
                        // leave at 1.0
                    }
                    if (ndim > 3) {
                        this.pixelSizes[3] = 1.0f;
                        try {
                            this.pixelSizes[3] = image.getTimeBetweenFrames();
                        }
                        catch (ParameterNotSetException e) {
                            // leave at 1.0
                        }
                    }
                }
                break;
            default:
                throw new InvalidArgumentException("cannot create a PointSet for " +
                        ndim + "-dimensional data");
        } // switch

    } // constructor

} // PointSet
