package com.velsavia.geom3d;

import com.velsavia.apps.register.RegisterWorker;
import com.velsavia.image.ComplexMode;
import com.velsavia.image.ImageUtils;
import com.velsavia.image.InterpolationType;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.PixelDataType;
import com.velsavia.image.ReadableImage;
import com.velsavia.image.WritableImage;
import com.velsavia.math.NotFittedException;
import com.velsavia.multisliceimage.ImageName;
import com.velsavia.multisliceimage.roi.CombineMode;
import com.velsavia.multisliceimage.roi.ContourROI;
import com.velsavia.multisliceimage.roi.Marker;
import com.velsavia.multisliceimage.roi.MaskAction;
import com.velsavia.multisliceimage.roi.MaskMode;
import com.velsavia.multisliceimage.roi.ROI;
import com.velsavia.platform.ExitStatus;
import com.velsavia.platform.Platform;
import com.velsavia.util.CancelledException;
import com.velsavia.util.IntensityRelation;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.MonitorWorker;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.nio.file.Files;
import java.text.ParseException;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

/**
 * A class to manage the transformation of ROIs from one image space to another.
 */
public class ROITransformer implements AutoCloseable
{
    /** The image used to make the untransformed ROIs. */
    private final WritableImage untransformedImage;

    /** The affine transform to apply to the untransformed ROIs. */
    private final AffineTransform3D atx;

    /** The transformed image, the space that the transformed ROIs are in. */
    private WritableImage transformedImage;

    /** The parent worker, or null. */
    private final MonitorWorker parentWorker;

    /**
     * Constructor.
     *
     * @param untransformedImage the image used to make the untransformed ROIs.
     * @param atx                the affine transform to apply to the untransformed ROIs.
     * @param transformedImage   the reference image, the space that the transformed ROIs are in.
     * @param parentWorker       the parent worker, or null.
     * @throws InvalidImageException if the working images cannot be made.
     */
    public ROITransformer(final ReadableImage untransformedImage,
                          final AffineTransform3D atx,
                          final ReadableImage transformedImage,
                          final MonitorWorker parentWorker)
            throws InvalidImageException, IOException
    {
        // Only the geometry of the input is kept. Every slice of the FLOAT copy is overwritten
        // with the zero-filled buffer, and transformROIs later writes the ROI mask into it.
        this.untransformedImage = ImageUtils.getWritableImage(untransformedImage, PixelDataType.FLOAT);
        final int nCols = this.untransformedImage.getNCols();
        final int nRows = this.untransformedImage.getNRows();
        final int nSlices = this.untransformedImage.getNSlices();
        final float[] slice = new float[nCols * nRows];
        for (int i = 0; i < nSlices; i++)
            this.untransformedImage.putSlice(slice, i);
        this.atx = new AffineTransform3D(atx);
        // The reference copy is also zeroed. Only its size and pixel spacing are used, and
        // transformROIs replaces it with the registered mask.
        this.transformedImage = ImageUtils.getWritableImage(transformedImage, PixelDataType.FLOAT);
        final int nColsT = this.transformedImage.getNCols();
        final int nRowsT = this.transformedImage.getNRows();
        final int nSlicesT = this.transformedImage.getNSlices();
        final float[] sliceT = new float[nColsT * nRowsT];
        for (int i = 0; i < nSlicesT; i++)
            this.transformedImage.putSlice(sliceT, i);
        this.parentWorker = parentWorker;
    }

    /**
     * Transform a list of ROIs.
     * <p>
     * <code>Marker</code>s are transformed using the affine transformation alone. All other ROIs
     * on each slice are combined into a mask, the mask is transformed, and <code>ContourROI</code>s
     * are regenerated from the transformed result. This may have the side effect that multiple ROIs
     * on the same slice are combined into a single ROI.
     *
     * @param rois a list of the ROIs to transform.
     *
     * @return the transformed <code>ROI</code>s.
     *
     * @throws NotFittedException   if a numerical error occurred during the transformation.
     * @throws CancelledException   the operation was cancelled.
     * @throws IOException if an IO error occurred during the transformation.
     * @throws InvalidImageException if the pixels of the transformed image cannot be read.
     */
    public List<ROI> transform(final List<ROI> rois)
            throws NotFittedException, CancelledException, IOException, InvalidImageException
    {
        // Even with no non-marker ROIs, the mask path still runs the transform on an all-zero
        // mask.
        List<ROI> nonMarkerROIs = new LinkedList<ROI>();
        List<ROI> transformedROIs = new LinkedList<ROI>();

        // transform the marker ROIs, keeping the other ROIs aside for later processing
        for (ROI roi : rois)
        {
            // Markers are moved as single points by the affine transform alone; every other ROI
            // goes through the mask path.
            if (roi instanceof Marker)
                transformedROIs.add(this.transformMarker((Marker)roi));
            else
                nonMarkerROIs.add(roi);
        }

        // the other ROIs are transformed by creating a mask, transforming it, and
        // turning the mask back into ROIs
        transformedROIs.addAll(this.transformROIs(nonMarkerROIs));
        // Markers come first in the result, followed by contours, whatever the input order.
        return transformedROIs;
    }

    /**
     * Applies the affine transformation to the <code>Marker</code>.
     *
     * @param marker the <code>Marker</code> to transform.
     *
     * @return the transformed <code>Marker</code>.
     */
    private Marker transformMarker(final Marker marker)
    {
        // Marker x and y are used directly as millimetre positions; only the slice is an index and
        // needs converting.
        double xMarkerMM = marker.getX();
        double yMarkerMM = marker.getY();
        int slice = marker.getSlice();
        int nUntransformedSlices = this.untransformedImage.getNSlices();
        // A pixel size not set in the image is taken as 1 mm.
        float pixelZSize = 1.0f;
        try
        {
            pixelZSize = this.untransformedImage.getPixelZSize();
        }
        catch (com.velsavia.image.ParameterNotSetException e)
        {
            // do nothing
        }
        // The slice centre is used, so slice 3 becomes pixel position 3.5 before conversion to mm.
        // pixPosToMm takes the slice count before the pixel size, while mmPosToPix takes it after.
        double zPixPosMM = ROI.pixPosToMm((float)(slice + 0.5), nUntransformedSlices, pixelZSize);
        float[] mmPosition = {(float)xMarkerMM, (float)yMarkerMM, (float)zPixPosMM};
        float[] transformedMMPosition = new float[3];
        this.atx.transform(mmPosition, transformedMMPosition);
        int nTransformedSlices = this.transformedImage.getNSlices();
        float pixelZSizeT = 1.0f;
        try
        {
            pixelZSizeT = this.transformedImage.getPixelZSize();
        }
        catch (com.velsavia.image.ParameterNotSetException e)
        {
            // do nothing
        }
        // floor maps a pixel position to the slice containing it, e.g. 4.7 gives slice 4 and -0.3
        // gives slice -1. The index is not clamped to 0..nTransformedSlices-1.
        int transformedSlice = (int)Math.floor(ROI.mmPosToPix(transformedMMPosition[2], pixelZSizeT, nTransformedSlices));
        Marker transformedMarker = new Marker(transformedMMPosition[0], transformedMMPosition[1]);
        transformedMarker.setSlice(transformedSlice);
        return transformedMarker;
    }

    /**
     * Transforms ROIs other than <code>Marker</code>s.
     * <p>
     * The ROIs are written into the untransformed image as a mask, which is then
     * transformed into the space of the transformed image and turned back into ROIs.
     *
     * @param rois the ROIs to transform.
     *
     * @return a list of the transformed ROIs.
     *
     * @throws NotFittedException   if a numerical error occurred during the transformation.
     * @throws CancelledException   if the operation was cancelled.
     * @throws IOException if an IO error occurred during the transformation.
     * @throws InvalidImageException if the pixels of the transformed image cannot be read.
     */
    private List<ROI> transformROIs(final List<ROI> rois)
        throws NotFittedException, CancelledException, IOException, InvalidImageException
    {
        int nUntransformedCols = this.untransformedImage.getNCols();
        int nUntransformedRows = this.untransformedImage.getNRows();
        int nUntransformedSlices = this.untransformedImage.getNSlices();
        float pixelXSize = 1.0f;
        try
        {
            pixelXSize = this.untransformedImage.getPixelXSize();
        }
        catch (com.velsavia.image.ParameterNotSetException e)
        {
            // do nothing
        }
        float pixelYSize = 1.0f;
        try
        {
            pixelYSize = this.untransformedImage.getPixelYSize();
        }
        catch (com.velsavia.image.ParameterNotSetException e)
        {
            // do nothing
        }

        // build a mask image from the ROIs, slice by slice
        for (int slice = 0; slice < nUntransformedSlices; slice++)
        {
            // ROIs are grouped by slice index, so each slice's mask holds only the ROIs drawn on
            // it.
            List<ROI> rois2D = new LinkedList<ROI>();
            for (ROI roi : rois) // build a list of ROIs for this slice
            {
                if (roi.getSlice() == slice)
                    rois2D.add(roi);
            }
            // A fresh zero buffer is made for each slice, so slices with no ROIs are written as
            // all zeros.
            final float[] slicePixels = new float[nUntransformedCols * nUntransformedRows];
            // Slices with ROIs start at 1 everywhere, and getStats then masks out what lies
            // outside the union of the ROIs. Overlapping or touching ROIs therefore merge into one
            // region. getStats is called here for the masking it applies to slicePixels.
            if (rois2D.size() > 0)
            {
                // initialise the slice
                for (int i = 0; i < (nUntransformedCols * nUntransformedRows); i++)
                    slicePixels[i] = 1.0f;

                // mask out the non-ROI pixels
                ROI.getStats(rois2D,
                        slicePixels,
                        PixelDataType.FLOAT,
                        nUntransformedCols,
                        nUntransformedRows,
                        0, // first slice
                        pixelXSize,
                        pixelYSize,
                        CombineMode.UNION,
                        MaskAction.MASK_OUTSIDE_SOFT,
                        MaskMode.HALF,
                        0.0,
                        ComplexMode.MAGNITUDE);
            }
            this.untransformedImage.putSlice(slicePixels, slice);
        }

        try
        {
            // The worker resamples the mask into the reference space using this transform and
            // linear interpolation, so edge pixels can take values between 0 and 1.
            RegisterWorker worker = new RegisterWorker(this.transformedImage,
                    this.untransformedImage,
                    null,
                    false,
                    false,
                    null,
                    null,
                    Float.valueOf(0.001f),
                    InterpolationType.LINEAR,
                    false,
                    false,
                    false,
                    this.atx,
                    1.0f,
                    false,
                    null,
                    this.parentWorker,
                    false);

            worker.execute();
            ExitStatus exitStatus;
            try
            {
                // get() blocks until the worker finishes. Each non-normal exit status is mapped to
                // an exception this method declares, or to InternalError.
                exitStatus = worker.get();
                switch (exitStatus)
                {
                    case IO_ERROR:
                        throw new IOException(worker.errorMessage);
                    case INVALID_ARGUMENT:
                        // This is caught below and turned into InternalError, along with any
                        // InvalidArgumentException from the worker's constructor.
                        throw new InvalidArgumentException(worker.errorMessage);
                    case NUMERICAL_ERROR:
                        throw new NotFittedException(worker.errorMessage);
                    case INTERNAL_ERROR:
                        throw new InternalError(worker.errorMessage);
                    case NON_SPECIFIC_ERROR:
                        throw new InternalError(worker.errorMessage);
                    case CANCELLED_BY_USER:
                        throw new CancelledException(worker.errorMessage);
                    case NORMAL:
                        break;
                    default:
                        throw new InternalError("affine transform failed: " + worker.errorMessage);
                }
            }
            catch (InterruptedException | CancellationException e)
            {
                // An interrupted wait and a cancelled worker both surface as CancelledException.
                throw new CancelledException("interrupted");
            }
            catch (ExecutionException e)
            {
                throw new InternalError(e.getMessage());
            }
            // From here on, transformedImage is the registered mask, and close() releases that
            // image.
            ImageUtils.closeImages(this.transformedImage);
            this.transformedImage = worker.getRegisteredImage();
        }
        catch (InvalidArgumentException e)
        {
            throw new InternalError(e.getMessage(), e); // this should never happen
        }

        // now we have a transformed mask image; turn it back into ContourROIs, slice by slice

        float transformedPixelXSize = 1.0f;
        try
        {
            transformedPixelXSize = this.transformedImage.getPixelXSize();
        }
        catch (com.velsavia.image.ParameterNotSetException e)
        {
            // do nothing
        }
        float transformedPixelYSize = 1.0f;
        try
        {
            transformedPixelYSize = this.transformedImage.getPixelYSize();
        }
        catch (com.velsavia.image.ParameterNotSetException e)
        {
            // do nothing
        }
        int nTransformedCols = this.transformedImage.getNCols();
        int nTransformedRows = this.transformedImage.getNRows();
        int nTransformedSlices = this.transformedImage.getNSlices();
        List<ROI> transformedROIs = new LinkedList<ROI>();
        for (int slice = 0; slice < nTransformedSlices; slice++)
        {
            // Pixels above 0.5 are taken as inside, so a contour runs where the interpolated mask
            // crosses half-way; a pixel at 0.6 is inside and one at 0.4 is outside.
            List<ContourROI>mask2DROIs = ContourROI.getInstances(this.transformedImage.getSlice(slice),
                    PixelDataType.FLOAT,
                    ComplexMode.MAGNITUDE,
                    null,
                    0,
                    nTransformedCols, nTransformedRows,
                    transformedPixelXSize, transformedPixelYSize,
                    (byte) 0,
                    0.5,
                    IntensityRelation.HYPERINTENSE,
                    false,
                    false);

            for (ROI roi : mask2DROIs)
            {
                // getInstances is given only this slice's pixels, so each ROI's slice index is set
                // here.
                roi.setSlice(slice); // assign the ROIs to this slice
            }

            transformedROIs.addAll(mask2DROIs);
        }

        return transformedROIs;
    }

    @Override
    public void close()
    {
        // Each image is closed in its own try, so a failure on the first still lets the second be
        // closed. Errors are dropped.
        try
        {
            this.untransformedImage.close();
        }
        catch (Exception e)
        {
            // do nothing
        }
        try
        {
            this.transformedImage.close();
        }
        catch (Exception e)
        {
            // do nothing
        }
    }

    /**
     * Test method for this class.
     * <p>
     * The following arguments should be provided (in this order):
     * <ul>
     * <li>The image on which the ROIs were drawn (the ROIs are read from the .roi file with the same name)
     * <li>A file containing the 3D affine transform
     * <li>The reference image, to which the ROIs are to be transformed
     * <li>The name of the .roi file to write to.
     * </ul>
     *
     * @param args an array containing the command line arguments.
     */
    public static void main(String args[])
    {
        try
        {
            ReadableImage rimage1 = ImageUtils.getReadableImage(args[0]);
            AffineTransform3D atx;
            try (FileInputStream atxStream = new FileInputStream(args[1]))
            {
                atx = new AffineTransform3DParser(atxStream).getAffineTransform();
            }
            ReadableImage rimage2 = ImageUtils.getReadableImage(args[2]);
            // ROIs are read with 1 mm pixels and a 256x256 matrix, and are written out below with
            // the same values.
            List<ROI> rois = ROI.getROIs(new File(ImageName.addExtension(args[0], ".roi")),
                    Float.valueOf(1.0f), Float.valueOf(1.0f),
                    Integer.valueOf(256), Integer.valueOf(256));

            ROITransformer transformer = new ROITransformer(rimage1,
                    atx,
                    rimage2,
                    null); // no parent worker

            List<ROI> transformedROIs = transformer.transform(rois);

            // write out the transformed ROIs
            final File roiFile = new File(args[3]);
            try (Writer roiFileWriter = new FileWriter(roiFile))
            {
                try
                {
                    // Permissions are set on a best-effort basis; on file systems without POSIX
                    // attributes this throws, and the error is ignored.
                    Files.setPosixFilePermissions(roiFile.toPath(), Platform.DEFAULT_FILE_PERMISSIONS);
                }
                catch (Exception e)
                {
                    // ignore
                }
                ROI.write(transformedROIs,
                        roiFileWriter,
                        ROITransformer.class.getSimpleName(),
                        null, // no image name
                        256,
                        256,
                        1.0f,
                        1.0f,
                        null,
                        null);
            } // roiFileWriter will be closed at the end of this try block
        }
        catch (InvalidImageException | ParseException | IOException | NotFittedException | CancelledException e)
        {
            System.err.println(ROITransformer.class.getSimpleName() + ": ERROR: " + e.getMessage());
            // Any of the listed failures ends the process with the ROI_ERROR exit status;
            // InternalError is not caught here.
            System.exit(ExitStatus.ROI_ERROR.getStatus());
        }
    }
}
