package com.velsavia.geom3d;

import com.velsavia.image.InvalidImageException;
import com.velsavia.image.MostLikePlane;
import com.velsavia.image.ParameterNotSetException;
import com.velsavia.image.PixelDataType;
import com.velsavia.image.ReadableImage;

import lombok.SneakyThrows;

import org.jogamp.vecmath.Vector3f;

/**
 * A Geometry Generator that uses the Image Orientation (Patient) parameters.
 * <p>
 * This can be used for images on which these parameters have been set. The parameters should allow conversion between
 * (column, row, slice) data coordinates and anatomical (X, Y, Z) real-world coordinates.
 * </p>
 */
abstract class ImageGeometryGenerator implements GeometryGenerator
{
    protected float pixelXSize; // inter-pixel size in the column direction
    protected float pixelYSize; // inter-pixel size in the row direction
    protected float pixelZSize; // inter-slice size
    protected final int nCols;
    protected final int nRows;
    protected final int nSlices;
    protected final PixelDataType dataType;

    /**
     * Image orientation. This is an array of {@link org.jogamp.vecmath.Vector3f} values,
     * as returned by getImageOrientationPatient() from {@link ReadableImage}.
     */
    private final Vector3f[] orientation;

    /**
     * Constructor.
     *
     * @param image the image.
     * @throws InvalidImageException if the image is not 3-D.
     */
    protected ImageGeometryGenerator(final ReadableImage image)
        throws InvalidImageException
    {
        // Unit defaults stand for any size the image does not set, so the field of view is then
        // measured in pixels.
        this.pixelXSize = 1.0f;
        this.pixelYSize = 1.0f;
        this.pixelZSize = 1.0f;

        if (image.getNDim() != 3)
            throw new InvalidImageException("can only create Image Geometry for a 3-D image");

        try
        {
            // A missing size keeps its 1.0 default instead of failing construction; the same holds
            // for Y and Z.
            this.pixelXSize = image.getPixelXSize();
        }
        catch (ParameterNotSetException e)
        {
        }
        try
        {
            this.pixelYSize = image.getPixelYSize();
        }
        catch (ParameterNotSetException e)
        {

        }
        try
        {
            this.pixelZSize = image.getPixelZSize();
        }
        catch (ParameterNotSetException e)
        {

        }
        this.nCols = image.getNCols();
        this.nRows = image.getNRows();
        this.nSlices = image.getNSlices();
        this.dataType = image.getPresentationPixelDataType();

        // get the orientation of the slices
        this.orientation = image.getImageOrientationPatient();
        MostLikePlane mostLikePlane = image.getMostLikePlane();

        // Directions are adjusted only when both the orientation and the most-like plane are
        // known; otherwise they are left as the image gave them.
        if ( (this.orientation != null) && (mostLikePlane != MostLikePlane.UNKNOWN) )
        {
            // correct the orientation if required to make it look somewhat like conventional radiological orientation
            Vector3f rowDirection = orientation[0];
            // These alias orientation[0] and orientation[1], so the scale calls below change the
            // vectors held in the orientation array.
            Vector3f colDirection = orientation[1];
            Vector3f X_AXIS = new Vector3f(1.0f, 0.0f, 0.0f);
            Vector3f Y_AXIS = new Vector3f(0.0f, 1.0f, 0.0f);
            Vector3f Z_AXIS = new Vector3f(0.0f, 0.0f, 1.0f);
            switch (mostLikePlane)
            {
                // Each test negates one axis vector when it points the wrong way. For example, a
                // column direction of (0, 0, 1) gives a dot product of 1 with Z, so it becomes (0,
                // 0, -1).
                case SAGITTAL:
                    // the row direction should have a +ve dot product in the Y direction
                    if (rowDirection.dot(Y_AXIS) < 0)
                        orientation[0].scale(-1.0f);
                    // the column direction should have a +ve dot product in the -Z direction
                    if (colDirection.dot(Z_AXIS) > 0.0f)
                        orientation[1].scale(-1.0f);
                    break;

                case CORONAL:
                    // the row direction should have a +ve dot product in the X direction
                    if (rowDirection.dot(X_AXIS) < 0)
                        orientation[0].scale(-1.0f);
                    // the column direction should have a +ve dot product in the -Z direction
                    if (colDirection.dot(Z_AXIS) > 0.0f)
                        orientation[1].scale(-1.0f);
                    break;

                case AXIAL:
                    // the row direction should have a +ve dot product in the X direction
                    if (rowDirection.dot(X_AXIS) < 0)
                        orientation[0].scale(-1.0f);
                    // the column direction should have a +ve dot product in the Y direction
                    if (colDirection.dot(Y_AXIS) < 0.0f)
                        orientation[1].scale(-1.0f);
                    break;

                default:
                    // do nothing
                    break;
            }
        }
    }


    @Override
    public CoordinateHandedness getCoordinateHandedness()
    {
        // the coordinates are left-handed if the cross product of the row and column vectors {i cross j}
        // points away from the slice vector k.

        if ( (this.orientation != null) && (this.orientation.length > 2) )
        {
            // Copies are used so that the cross product cannot alter the stored orientation.
            Vector3f i = new Vector3f(this.orientation[0]);
            Vector3f j = new Vector3f(this.orientation[1]);
            Vector3f k = new Vector3f(this.orientation[2]);
            Vector3f iXj = new Vector3f();
            iXj.cross(i, j);
            float dotProduct = iXj.dot(k);
            // A zero dot product, with k lying in the row/column plane, counts as right-handed.
            if (dotProduct < 0.0f)
                return CoordinateHandedness.LEFT_HANDED;
            else
                return CoordinateHandedness.RIGHT_HANDED;
        }
        else
            return CoordinateHandedness.RIGHT_HANDED; // can't work it out, so default to right-handed
    }

    @Override
    public float getFoVX()
    {
        // For example, 256 columns at 0.9 per pixel give 230.4; with no pixel size set it gives
        // 256.
        return (float)this.nCols * this.pixelXSize;
    }

    @Override
    public float getFoVY()
    {
        return (float)this.nRows * this.pixelYSize;
    }

    @Override
    public float getFoVZ()
    {
        return (float)this.nSlices * this.pixelZSize;
    }
}
