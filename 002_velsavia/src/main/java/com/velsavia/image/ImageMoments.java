package com.velsavia.image;

import com.velsavia.geom3d.Plane3D;
import com.velsavia.l.aq;
import com.velsavia.l.aw;
import com.velsavia.multisliceimage.ImageName;
import com.velsavia.multisliceimage.roi.ROI;
import com.velsavia.platform.ExitStatus;
import com.velsavia.util.CancelledException;
import com.velsavia.util.InvalidArgumentException;

import java.awt.Color;
import java.io.IOException;

import lombok.SneakyThrows;

import org.jogamp.vecmath.Point3f;
import org.jogamp.vecmath.Vector3f;

/**
 * Provides moment operations on images.
 *
 */
public abstract class ImageMoments
{
    /**
     * Private constructor.
     */
    private ImageMoments()
    {
    }


    /**
     * Returns the centre of mass of an image, or optionally of an image after thresholding.
     *
     * @param image     the input image.
     * @param threshold if non-null, then any image values smaller than this value are set to 0.
     * @param copyPix   if the image is not unsigned, then this allows the method to work with a copy of its pixels.
     *                  The advantage is that the original pixel values are retained. The disadvantage is that it uses
     *                  additional memory (25-50% of the memory footprint of the image). If the image is unsigned,
     *                  it will operate on the original data and this parameter will not apply.
     * @return the centre of mass in mm coordinates.
     * @throws InvalidImageException  if the image has more than 3 dimensions.
     */
    public static Point3f getCentreOfMass(final ReadableImage image,
                                          final Double threshold,
                                          final boolean copyPix)
    {
        // get the raw pixels
        final PixelDataType type = image.getPresentationPixelDataType();
        // Zeros written below land in whatever array this returns. Pass copyPix as true when the
        // image's own values must survive.
        final Object overlayPix = image.getPix(copyPix);

        // if the overlay threshold is not null, first cull the pixels below the threshold
        if (threshold != null)
        {
            // Counts every voxel in column, row, slice order. For example, 256 x 256 x 100 gives
            // 6,553,600 indices to test.
            final int nVoxels = image.getNCols() * image.getNRows() * image.getNSlices();
            for (int voxel = 0; voxel < nVoxels; voxel++)
            {
                // Only values strictly below the threshold are zeroed. A voxel equal to the
                // threshold keeps its value and still adds to the weights.
                if (type.getDoubleValue(overlayPix, voxel) < threshold)
                    type.setValue(overlayPix, voxel, 0.0);
            }
        }

        // The same data type is used to read the culled array back, since that array is in the
        // image's presentation type.
        return getCentreOfMass(image, overlayPix, type);
    } // getCentreOfMass()


    /**
     * Computes the centre of mass of an image.
     *
     * @param image    the input image.
     * @param imPix    the pixels of the image. This should be the raw pixels, using the specified {@link PixelDataType}.
     * @param dataType the pixel data type of the image data. {@link ReadableImage#getPresentationPixelDataType()} will
     *                 always return the correct value, and {@link ReadableImage#getPix()} and
     *                 {@link PixelDataType#getArray(Object)} will always return arrays of the correct type.
     * @return the centre of mass in mm coordinates.
     * @throws InvalidImageException  if the image has more than 3 dimensions.
     */
    @SneakyThrows
    public static Point3f getCentreOfMass(final ReadableImage image,
                                          final Object imPix,
                                          final PixelDataType dataType)
    {
        // check image is 3D
        final int nDim = image.getNDim();
        // Only images of three or fewer dimensions get past here; anything higher stops before any
        // pixel is read.
        if (image.getNDim() > 3)
            throw new InvalidImageException("cannot find the centre of mass of a " + nDim + "-dimensional image");

        final int nX = image.getNCols();
        final int nY = image.getNRows();
        final int nZ = image.getTotalNSlices();

        // A pixel size that is not set falls back to 1, so that axis of the result is in pixel
        // units rather than mm.
        float pixelXSize = 1.0F;
        try
        {
            pixelXSize = image.getPixelXSize();
        }
        catch (final ParameterNotSetException e)
        { // do nothing
        }
        float pixelYSize = 1.0F;
        try
        {
            pixelYSize = image.getPixelYSize();
        }
        catch (final ParameterNotSetException e)
        { // do nothing
        }
        float pixelZSize = 1.0F;
        try
        {
            pixelZSize = image.getPixelZSize();
        }
        catch (final ParameterNotSetException e)
        { // do nothing
        }

        // compute the centre of mass of the thresholded overlay
        // for each pixel in the overlay
        int pixPos = 0; // pixel position in underlying image data
        // Every value acts as a weight. If the weights sum to 0, as when the threshold culls every
        // voxel, each division below is 0/0 and the result is NaN.
        double sum = 0.0; // sum of the image values
        double meanX = 0.0;
        double meanY = 0.0;
        double meanZ = 0.0;
        // The loop order must match the pixel layout because pixPos only counts up by one: columns
        // vary fastest, then rows, then slices.
        for (int k = 0; k < nZ; k++)
        {
            for (int j = 0; j < nY; j++)
            {
                for (int i = 0; i < nX; i++)
                {
                    final double imValue = dataType.getDoubleValue(imPix, pixPos); // get the current pixel value
                    sum += imValue;
                    // These are weighted index sums, so a negative pixel value pulls the mean away
                    // from its own position.
                    meanX += i * imValue;
                    meanY += j * imValue;
                    meanZ += k * imValue;

                    pixPos++;
                }
            }
        }

        // Each weighted sum divided by the total gives a mean pixel index, which is then turned
        // into mm for its axis. For example, value 1 at i=2 and value 3 at i=4 give (2 + 12) / 4 =
        // 3.5.
        return new Point3f((float) ROI.pixPosToMm(meanX / sum, nX, pixelXSize),
                           (float) ROI.pixPosToMm(meanY / sum, nY, pixelYSize),
                           (float) ROI.pixPosToMm(meanZ / sum, nZ, pixelZSize));
    } // getCentreOfMass()


    /**
     * Returns the principal axes of an image, or optionally of an image after thresholding. In general, a 3D image has
     * three principal axes. These principal axes are orthogonal. The first principal axis is the direction in which the
     * image has the maximum variance. The second direction is the direction which is orthogonal to the first, and which
     * has the maximum variance. The third direction is the direction which is orthogonal to the first and second
     * directions, and which has the maximum variance.
     * <br>
     * This also assumes that the image pixels represent the density of a mass distribution.
     *
     * @param image           the input image.
     * @param centre          the centre of mass of the directions.
     * @param threshold       if non-null, then any image values smaller than this value are set to 0.
     * @param twoDimensional  if true, indicates the image is 2D, and that no variance out of the plane need be
     *                        computed.
     * @param copyPix         if the image is not unsigned, then this allows the method to work with a copy of its
     *                        pixels. The advantage is that the original pixel values are retained. The disadvantage is
     *                        that it uses additional memory (25-50% of the memory footprint of the image). If the image
     *                        is unsigned, it will operate on the original data and this parameter will not apply.
     *
     * @return an array of the three principal directions of the image data, in mm coordinates. The directions are expressed as vectors
     * from the centre of mass in the direction of the greatest variance (positive or negative).
     * @throws InvalidImageException  if the image has more than 3 dimensions.
     */
    public static Vector3f[] getPrincipalAxes(final ReadableImage image,
                                              final Point3f centre,
                                              final Double threshold,
                                              final boolean twoDimensional,
                                              final boolean copyPix)
    {
        // get the raw pixels
        final PixelDataType type = image.getPresentationPixelDataType();
        // As in getCentreOfMass, the culling below writes into this array.
        final Object overlayPix = image.getPix(copyPix);

        // if the overlay threshold is not null, first cull the pixels below the threshold
        if (threshold != null)
        {
            // Same culling rule: only values strictly below the threshold become 0.
            final int nVoxels = image.getNCols() * image.getNRows() * image.getNSlices();
            for (int voxel = 0; voxel < nVoxels; voxel++)
            {
                if (type.getDoubleValue(overlayPix, voxel) < threshold)
                    type.setValue(overlayPix, voxel, 0.0);
            }
        }

        return ImageMoments.getPrincipalAxes(image,
                                             overlayPix,
                                             type,
                                             centre,
                                             twoDimensional);
    }


    /**
     * Returns the principal axes of an image.  In general, a 3D image has three principal axes. These principal axes
     * are orthogonal. The first principal axis is the direction in which the image has the maximum variance. The second
     * direction is the direction which is orthogonal to the first, and which has the maximum variance. The third
     * direction is the direction which is orthogonal to the first and second directions, and which has the maximum
     * variance.
     * <br>
     * This also assumes that the image pixels represent the density of a mass distribution.
     *
     * @param image          the input image.
     * @param imPix          the pixels of the image. This should be the raw pixels, using the specified
     *                       {@link PixelDataType}.
     * @param dataType       the pixel data type of the image data. {@link ReadableImage#getPresentationPixelDataType()}
     *                       will always return the correct value, and {@link ReadableImage#getPix()} and
     *                       {@link PixelDataType#getArray(Object)} will always return arrays of the correct type.
     * @param centre         the centre of mass of the directions.
     * @param twoDimensional if true, indicates the image is 2D, and that no variance out of the plane need be
     *                       computed.
     * @return an array of the three principal directions of the image data, in mm coordinates. The directions are
     * expressed as vectors from the centre of mass in the direction of the greatest variance (positive or negative).
     * @throws InvalidImageException  if the image has more than 3 dimensions.
     */
    @SneakyThrows
    public static Vector3f[] getPrincipalAxes(final ReadableImage image,
                                              final Object imPix,
                                              final PixelDataType dataType,
                                              final Point3f centre,
                                              final boolean twoDimensional)
    {
        // check image is 3D
        final int nDim = image.getNDim();
        if (image.getNDim() > 3)
            throw new InvalidImageException("cannot find the principal axes of a " + nDim + "-dimensional image");

        final int nX = image.getNCols();
        final int nY = image.getNRows();
        final int nZ = image.getTotalNSlices();

        // Each unset pixel size again falls back to 1. The centre passed in must use the same
        // spacing, or the offsets below are wrong.
        float pixelXSize = 1.0F;
        try
        {
            pixelXSize = image.getPixelXSize();
        }
        catch (final ParameterNotSetException e)
        { // do nothing
        }
        float pixelYSize = 1.0F;
        try
        {
            pixelYSize = image.getPixelYSize();
        }
        catch (final ParameterNotSetException e)
        { // do nothing
        }
        float pixelZSize = 1.0F;
        try
        {
            pixelZSize = image.getPixelZSize();
        }
        catch (final ParameterNotSetException e)
        { // do nothing
        }

        // compute the second moments of the thresholded overlay about the centre
        int pixPos = 0;
        // The second moments are left unnormalised. Dividing by the total weight would scale the
        // matrix uniformly and leave its eigenvectors unchanged.
        double sxx = 0.0;
        double sxy = 0.0;
        double sxz = 0.0;
        double syy = 0.0;
        double syz = 0.0;
        double szz = 0.0;

        // for each pixel in the overlay
        double z = ROI.pixPosToMm(0, nZ, pixelZSize);
        // Positions start at the mm position of index 0 and step by one pixel size per index. The
        // centre must be in this same mm frame, as returned by getCentreOfMass.
        for (int k = 0; k < nZ; k++)
        {
            // The slice and row offsets are fixed across the inner loops, so each is computed once
            // per slice and once per row.
            final double zDiff = z - centre.z;
            double y = ROI.pixPosToMm(0, nY, pixelYSize);
            for (int j = 0; j < nY; j++)
            {
                final double yDiff = y - centre.y;
                double x = ROI.pixPosToMm(0, nX, pixelXSize);
                for (int i = 0; i < nX; i++)
                {
                    final double imValue = dataType.getDoubleValue(imPix, pixPos); // get the current pixel value
                    final double xDiff = x - centre.x;
                    sxx += xDiff * xDiff * imValue;
                    sxy += xDiff * yDiff * imValue;
                    sxz += xDiff * zDiff * imValue;
                    syy += yDiff * yDiff * imValue;
                    syz += yDiff * zDiff * imValue;
                    szz += zDiff * zDiff * imValue;

                    pixPos++;
                    x += pixelXSize;
                }
                y += pixelYSize;
            }
            z += pixelZSize;
        }

        // For 2D input the out-of-plane terms are dropped. The z row and column of the matrix are
        // then zero, and z is decoupled from x and y.
        if (twoDimensional)
        {
            sxz = 0.0;
            syz = 0.0;
            szz = 0.0;
        }

        // This is a symmetric matrix of second moments: each off-diagonal term appears in both
        // mirror positions.
        final double[][] m = { {sxx, sxy, sxz},
                {sxy, syy, syz},
                {sxz, syz, szz}};

        final double[] eigenvalues = new double[3];
        final double[][] eigenvectors = new double[3][3];

        aq.a(m, eigenvalues, eigenvectors);

        // Each column of eigenvectors is read as one direction. Column c gives the x, y and z
        // components at [0][c], [1][c] and [2][c].
        final Vector3f vector1 = new Vector3f((float) eigenvectors[0][0],
                                              (float) eigenvectors[1][0],
                                              (float) eigenvectors[2][0]);
        final Vector3f vector2 = new Vector3f((float) eigenvectors[0][1],
                                              (float) eigenvectors[1][1],
                                              (float) eigenvectors[2][1]);
        final Vector3f vector3 = new Vector3f((float) eigenvectors[0][2],
                                              (float) eigenvectors[1][2],
                                              (float) eigenvectors[2][2]);

        final Vector3f unitX = new Vector3f(1.0F, 0.0F, 0.0F);
        final Vector3f unitY = new Vector3f(0.0F, 1.0F, 0.0F);
        final Vector3f unitZ = new Vector3f(0.0F, 0.0F, 1.0F);

        final Vector3f principalX;
        // For each image axis in turn, the unused vector with the largest absolute component along
        // that axis is chosen. For example, dot products 0.9, 0.1 and -0.4 select vector1. A tie
        // goes to the earlier vector, and z receives the vector left over.
        if ((Math.abs(vector1.dot(unitX)) >= Math.abs(vector2.dot(unitX))) && (Math.abs(vector1.dot(unitX)) >= Math.abs(vector3.dot(unitX))))
        {
            principalX = vector1;
        }
        else if (Math.abs(vector2.dot(unitX)) >= Math.abs(vector3.dot(unitX)))
        {
            principalX = vector2;
        }
        else
        {
            principalX = vector3;
        }

        final Vector3f remainingA = (principalX == vector1) ? vector2 : vector1;
        final Vector3f remainingB = (principalX == vector3) ? vector2 : vector3;

        final Vector3f principalY;
        if (Math.abs(remainingA.dot(unitY)) >= Math.abs(remainingB.dot(unitY)))
        {
            principalY = remainingA;
        }
        else
        {
            principalY = remainingB;
        }

        final Vector3f principalZ = (principalY == remainingA) ? remainingB : remainingA;

        // The output is ordered by alignment with x, y and z; the eigenvalues play no part in the
        // order.
        return new Vector3f[] {principalX, principalY, principalZ};
    } // getPrincipalAxes()


    /**
     * Provides a simple command-line interface to compute the centre of mass, principal axes and plane of symmetry
     * of an image, and to write an image with the plane of symmetry burnt in.
     *
     * @param args the command-line arguments.
     */
    public static void main(final String[] args)
    {
        final String cmdName = ImageMoments.class.getSimpleName();

        try
        {
            // Only the first argument, the input image name, is read.
            final ReadableImage roImage = ImageUtils.getReadableImage(args[0]);

            final int nX = roImage.getNCols();
            final int nY = roImage.getNRows();
            final int nZ = roImage.getNSlices();

            float pixelXSize = 1.0F;
            float pixelYSize = 1.0F;
            float pixelZSize = 1.0F;
            try
            {
                pixelXSize = roImage.getPixelXSize();
            }
            catch (final ParameterNotSetException e)
            {
                // leave pixel X size as default
            }
            try
            {
                pixelYSize = roImage.getPixelYSize();
            }
            catch (final ParameterNotSetException e)
            {
                // leave pixel Y size as default
            }
            try
            {
                pixelZSize = roImage.getPixelZSize();
            }
            catch (final ParameterNotSetException e)
            {
                // leave pixel Z size as default
            }

            // The Otsu threshold taken from this histogram culls background voxels in both the
            // centre-of-mass and principal-axes calls.
            final Histogram histogram = Histogram.newInstance(roImage);

            // get rid of pixels in the background
            final double otsuThreshold = histogram.otsuThreshold();

            // get the centre of mass
            final Point3f centre = ImageMoments.getCentreOfMass(roImage,
                                                                otsuThreshold,
                                                                true);

            // The centre must be found first, because the principal axes use it as the origin for
            // their second moments.
            System.out.println(cmdName + ": centre of mass is at " + centre);

            // get the principal axes
            final Vector3f[] directions = ImageMoments.getPrincipalAxes(roImage,
                                                                        centre,
                                                                        otsuThreshold,
                                                                        false,
                                                                        true);

            System.out.println(cmdName + ": principal directions are:");
            System.out.println(cmdName + ":  " + directions[0]);
            System.out.println(cmdName + ":  " + directions[1]);
            System.out.println(cmdName + ":  " + directions[2]);

            // get the plane of symmetry in the image
            final Plane3D symmetryPlane = Plane3D.getPlaneOfSymmetry(roImage,
                                                                     null,
                                                                     true,
                                                                     true,
                                                                     null);

            System.out.println(cmdName + ": plane of symmetry=" + symmetryPlane);

            WritableImage writableImage = null;
            try
            {
                final Class<? extends WritableImage> wiClass = ImageUtils.getWritableImageClass(roImage.getClass());
                // The output has the input's slice count and a colour pixel type, which lets
                // voxels be painted with Color.RED below.
                writableImage = ImageUtils.getWritableImage(roImage,
                                                            wiClass,
                                                            nZ,
                                                            Image.getColourPixelDataType(wiClass));
            }
            catch (final IOException e)
            {
                System.err.println(cmdName + ": ERROR: could not create plane-of-symmetry image: " + e.getMessage());
                // Exiting here means writableImage is non-null in the loop below.
                System.exit(ExitStatus.IO_ERROR.getStatus());
            }

            final Point3f point = new Point3f();
            try
            {
                // On each axis, positions step by one pixel size per voxel, starting from
                // pixPosToMm(0.5).
                double z = ROI.pixPosToMm(0.5, nZ, pixelZSize);
                for (int k = 0; k < nZ; k++)
                {
                    double y = ROI.pixPosToMm(0.5, nY, pixelYSize);
                    for (int j = 0; j < nY; j++)
                    {
                        double x = ROI.pixPosToMm(0.5, nX, pixelXSize);
                        for (int i = 0; i < nX; i++)
                        {
                            point.set((float) x, (float) y, (float) z);

                            // A voxel is marked when its distance from the plane, on either side,
                            // is under half the Y pixel size. With 1 mm pixels that is a band
                            // under 0.5 mm each way. The Y size is used for all three axes.
                            if (Math.abs(symmetryPlane.pointPlaneDistance(point)) < pixelYSize / 2.0F)
                            {
                                // putPix takes its indices as slice, row, column.
                                writableImage.putPix(Color.RED, new int[] {k, j, i});
                            }
                            x += pixelXSize;
                        }
                        y += pixelYSize;
                    }
                    z += pixelZSize;
                }

                // The output name is the input's suggested name with a PlaneOfSymmetry suffix
                // added.
                final String symmetryPlaneFileName = ImageName.addSuffix(roImage.getSuggestedFileName(), "PlaneOfSymmetry");
                writableImage.write(symmetryPlaneFileName);
                System.out.println(cmdName + ": plane of symmetry burnt into " + symmetryPlaneFileName);
            }
            catch (final IOException e)
            {
                System.err.println(cmdName + ": ERROR: could not write planes image: " + e.getMessage() + ".");
                System.exit(ExitStatus.INVALID_IMAGE_ERROR.getStatus());
            }
        }

        catch (final CancelledException e)
        {
            // Each caught exception type ends the process with its own exit status.
            System.err.println(cmdName + ": ERROR: " + e.getMessage() + ".");
            System.exit(ExitStatus.CANCELLED_BY_USER.getStatus());
        }
        catch (final InvalidArgumentException e)
        {
            System.err.println(cmdName + ": ERROR: " + e.getMessage() + ".");
            System.exit(ExitStatus.INTERNAL_ERROR.getStatus());
        }
        catch (final InvalidImageException e)
        {
            System.err.println(cmdName + ": ERROR: " + e.getMessage() + ".");
            System.exit(ExitStatus.INVALID_IMAGE_ERROR.getStatus());
        }
        catch (final aw e)
        {
            System.err.println(cmdName + ": ERROR: " + e.getMessage() + ".");
            System.exit(ExitStatus.NUMERICAL_ERROR.getStatus());
        }
    } // main()

}
