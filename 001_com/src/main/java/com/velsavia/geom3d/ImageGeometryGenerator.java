package com.velsavia.geom3d;

import com.velsavia.image.InvalidImageException;
import com.velsavia.image.MostLikePlane;
import com.velsavia.image.ParameterNotSetException;
import com.velsavia.image.PixelDataType;
import com.velsavia.image.ReadableImage;

import lombok.SneakyThrows;

import org.jogamp.vecmath.Vector3f;

/**
 * A GeometryGenerator based on a 3-D image.
 *
 */
abstract class ImageGeometryGenerator implements GeometryGenerator {

    /**
     * These stay 1.0 when the image has no pixel size set, so each FoV then equals the pixel count
     * along that axis.
     */
    protected float pixelXSize = 1.0F;
    protected float pixelYSize = 1.0F;
    protected float pixelZSize = 1.0F;

    /**
     * The number of columns in the image data set.
     */
    protected final int nCols;

    /**
     * The number of rows in the image data set.
     */
    protected final int nRows;

    /**
     * The number of slices in the image data set.
     */
    protected final int nSlices;

    /**
     * The data type of the pixel data.
     */
    protected final PixelDataType dataType;

    /**
     * The orientation of the image, if available.
     */
    private final Vector3f[] orientation;

    /**
     * Creates a ImageGeometryGenerator.
     *
     * @param image the image from which to generate the geometry.
     * @throws InvalidImageException if the image is not 3-dimensional.
     */
    @SneakyThrows
    protected ImageGeometryGenerator(ReadableImage image)
    {
        // @SneakyThrows lets this checked exception leave the constructor without a throws clause.
        if (image.getNDim() != 3)
            throw new InvalidImageException("can only create Image Geometry for a 3-D image");

        try
        {
            this.pixelXSize = image.getPixelXSize();
        }
        catch (ParameterNotSetException pnse) {}
        try
        {
            this.pixelYSize = image.getPixelYSize();
        }
        catch (ParameterNotSetException pnse) {}
        try
        {
            this.pixelZSize = image.getPixelZSize();
        }
        catch (ParameterNotSetException pnse) {}

        this.nCols = image.getNCols();
        this.nRows = image.getNRows();
        this.nSlices = image.getNSlices();
        this.dataType = image.getPresentationPixelDataType();
        this.orientation = image.getImageOrientationPatient();
        MostLikePlane mostLikePlane = image.getMostLikePlane();

        // flip x or y axes to align with "usual" image orientation:
        if (this.orientation != null && mostLikePlane != MostLikePlane.UNKNOWN)
        {
            // scale(-1) flips the orientation array's own vectors, and xAxis and yAxis refer to
            // those same objects. After this: axial has non-negative x and y components, coronal x
            // points along +x, sagittal x along +y, and both have y with non-positive z. The third
            // vector is never flipped.
            final Vector3f xAxis = this.orientation[0];
            final Vector3f yAxis = this.orientation[1];
            final Vector3f xUnit = new Vector3f(1.0F, 0.0F, 0.0F);
            final Vector3f yUnit = new Vector3f(0.0F, 1.0F, 0.0F);
            final Vector3f zUnit = new Vector3f(0.0F, 0.0F, 1.0F);
            switch (mostLikePlane)
           {
                case AXIAL:
                    // x and y should be +ve:
                    if (xAxis.dot(xUnit) < 0.0)
                        this.orientation[0].scale(-1.0F);
                    if (yAxis.dot(yUnit) < 0.0)
                        this.orientation[1].scale(-1.0F);
                    break;
                case CORONAL:
                    // x axis along +x, y axis along -z:
                    if (xAxis.dot(xUnit) < 0.0)
                        this.orientation[0].scale(-1.0F);
                    if (yAxis.dot(zUnit) > 0.0)
                        this.orientation[1].scale(-1.0F);
                    break;
                case SAGITTAL:
                    // x axis along +y, y axis along -z:
                    if (xAxis.dot(yUnit) < 0.0)
                        this.orientation[0].scale(-1.0F);
                    if (yAxis.dot(zUnit) > 0.0)
                        this.orientation[1].scale(-1.0F);
                    break;
            }
        }
    }

    @Override
    public CoordinateHandedness getCoordinateHandedness()
    {
        // Null or fewer than three vectors counts as right-handed. If the x and y vectors' cross
        // product points against the third vector, the set is left-handed. For example, x=(1,0,0),
        // y=(0,1,0), z=(0,0,-1) gives (0,0,1)·z = -1, so left-handed. A single flip in the
        // constructor reverses the result.
        if ((this.orientation != null) && (this.orientation.length > 2))
        {
            Vector3f xUnit = new Vector3f(this.orientation[0]);
            Vector3f yUnit = new Vector3f(this.orientation[1]);
            Vector3f zUnit = new Vector3f(this.orientation[2]);

            Vector3f xyCrossProduct = new Vector3f();
            xyCrossProduct.cross(xUnit, yUnit);
            double xyDotProduct = xyCrossProduct.dot(zUnit);
            if (xyDotProduct < 0.0)
                return CoordinateHandedness.LEFT_HANDED;
        }
        return CoordinateHandedness.RIGHT_HANDED;
    }

    @Override
    public float getFoVX()
    {
        // For example, 256 columns of 0.9375 gives a FoV of 240.
        return this.nCols * this.pixelXSize;
    }

    @Override
    public float getFoVY()
    {
        return this.nRows * this.pixelYSize;
    }

    @Override
    public float getFoVZ()
    {
        return this.nSlices * this.pixelZSize;
    }
}
