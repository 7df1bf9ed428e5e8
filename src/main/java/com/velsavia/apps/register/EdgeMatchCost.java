package com.velsavia.apps.register;

import com.velsavia.filter.SobelFilter;
import com.velsavia.filter.SpatialFilter;
import com.velsavia.geom3d.AffineTransform3D;
import com.velsavia.geom3d.IndexedTriangleArray;
import com.velsavia.image.BoundaryCondition;
import com.velsavia.image.InterpolationType;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.PixelDataType;
import com.velsavia.image.ReadableImage;
import com.velsavia.image.VolumeInterpolator;
import com.velsavia.multisliceimage.roi.CurvedLineROI;
import com.velsavia.multisliceimage.roi.IrregularROI;
import com.velsavia.multisliceimage.roi.ROI;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.MonitorWorker;

import java.awt.geom.Point2D;
import java.util.List;

import lombok.SneakyThrows;

import org.jogamp.vecmath.Point2f;
import org.jogamp.vecmath.Point3f;
import org.jogamp.vecmath.Vector2f;
import org.jogamp.vecmath.Vector3f;

/**
 * Implements the edge matching cost function.
 */
class EdgeMatchCost
{
    /**
     * The ROIs to register.
     */
    private final List<ROI> rois;

    /**
     * The triangle mesh to register, or null if ROI contours are registered.
     */
    private final IndexedTriangleArray mesh;

    /**
     * The number of dimensions of the image.
     */
    private final int dims;

    /**
     * The slice thickness of the image in mm.
     */
    private final float sliceThickness;

    /**
     * The sampling mode.
     */
    private final TransformParams samples;

    /**
     * The x volume interpolator.
     */
    private final VolumeInterpolator xInterpolator;

    /**
     * The y volume interpolator.
     */
    private final VolumeInterpolator yInterpolator;

    /**
     * The z volume interpolator.
     */
    private final VolumeInterpolator zInterpolator;

    /**
     * The number of samples to take.
     */
    private final int sampleCount;

    /**
     * Whether to display progress.
     */
    private final boolean verbose;

    /**
     * Creates a new edge-matching cost function, Sobel filtering the image to obtain its
     * intensity gradients.
     *
     * @param image          the image to be registered.
     * @param rois           the ROIs to be registered.
     * @param mesh           the mesh to be registered, or null.
     * @param xSize          the size of the image in pixels, in the x dimension.
     * @param ySize          the size of the image in pixels, in the y dimension.
     * @param zSize          the size of the image in pixels, in the z dimension.
     * @param pixelSizeX     the pixel width of the image in mm.
     * @param pixelSizeY     the pixel height of the image in mm.
     * @param sliceThickness the slice thickness of the image in mm.
     * @param samples        the sampling mode.
     * @param worker         the worker that invoked the registration, used for display updates
     * @param verbose        whether to display progress.
     * @throws InvalidImageException if the pixels of the image cannot be read.
     */
    EdgeMatchCost(ReadableImage image,
                  List<ROI> rois,
                  IndexedTriangleArray mesh,
                  int xSize, int ySize, int zSize,
                  float pixelSizeX, float pixelSizeY, float sliceThickness,
                  TransformParams samples,
                  MonitorWorker worker,
                  boolean verbose)
            throws InvalidImageException
    {

        PixelDataType dt = image.getPresentationPixelDataType();
        // Each axis gets its own copy of the pixels because the Sobel filters work in place.
        // Sharing one array would stack the x, y and z derivatives.
        float[] xPix = dt.getPixelsAsFloat(image.getPix(true));  // copy of the pixels
        float[] yPix = dt.getPixelsAsFloat(image.getPix(true));  // copy of the pixels
        float[] zPix = null;
        if (zSize > 1)
            zPix = dt.getPixelsAsFloat(image.getPix(true));  // copy of the pixels

        SpatialFilter xSobel, ySobel, zSobel;
        // A single-slice image uses the 2D kernels and has no z gradient volume.
        if (zSize == 1)
        {
            xSobel = SobelFilter.new2DXInstance(pixelSizeX);
            ySobel = SobelFilter.new2DYInstance(pixelSizeY);
            zSobel = null;
        }
        else
        {
            xSobel = SobelFilter.new3DXInstance(pixelSizeX);
            ySobel = SobelFilter.new3DYInstance(pixelSizeY);
            zSobel = SobelFilter.new3DZInstance(sliceThickness);
        }

        if (verbose)
            System.out.print(worker.getProgName() + ": Sobel filtering .");
        // Each derivative is built with the pixel size of its own axis.
        xSobel.filterInPlace(xPix,
                             PixelDataType.FLOAT,
                             xSize, ySize, zSize);  // filter fully
        if (verbose)
            System.out.print(".");
        ySobel.filterInPlace(yPix,
                             PixelDataType.FLOAT,
                             xSize, ySize, zSize);  // filter fully
        if (zSize > 1)
        {
            if (verbose)
                System.out.print(".");
            zSobel.filterInPlace(zPix,
                                 PixelDataType.FLOAT,
                                 xSize, ySize, zSize);  // filter fully
        }
        if (verbose)
            System.out.println(" done.");

        try
        {
            // With the FIXED boundary value of 0, the gradient reads as zero outside the image. A
            // segment or triangle sampled there adds nothing to the energy.
            this.xInterpolator = VolumeInterpolator.getInstance(xPix, PixelDataType.FLOAT, xSize, ySize, zSize, pixelSizeX, pixelSizeY, sliceThickness, BoundaryCondition.FIXED, 0.0f, InterpolationType.LINEAR);
            this.yInterpolator = VolumeInterpolator.getInstance(yPix, PixelDataType.FLOAT, xSize, ySize, zSize, pixelSizeX, pixelSizeY, sliceThickness, BoundaryCondition.FIXED, 0.0f, InterpolationType.LINEAR);
            if (zSize > 1)
                this.zInterpolator = VolumeInterpolator.getInstance(zPix, PixelDataType.FLOAT, xSize, ySize, zSize, pixelSizeX, pixelSizeY, sliceThickness, BoundaryCondition.FIXED, 0.0f, InterpolationType.LINEAR);
            else
                this.zInterpolator = null;
        }
        catch (InstantiationException ex)
        {
            // The checked exception is turned into an unchecked error, so the constructor declares
            // no exceptions.
            throw new InternalError(ex.getMessage());
        }

        this.rois = rois;
        this.mesh = mesh;
        // dims holds zSize, which is what ROI.pixPosToMm receives as its dimension count.
        this.dims = zSize;
        this.sliceThickness = sliceThickness;
        this.samples = samples;
        this.verbose = verbose;

        this.sampleCount = this.samples.countParams();
    }

    /**
     * Get the cost corresponding to the specified transformation.
     *
     * @param transform the current registration estimate
     * @return the cost of the transformation.
     */
    public float cost(AffineTransform3D transform)
    {
        // Contours are registered when there is no mesh; otherwise the mesh is used.
        if (this.mesh == null)
            return this.contourCost(transform);
        else
            return this.meshCost(transform);
    }

    /**
     * Calculates the energy over a 2D contour.
     *
     * @param transform the current registration estimate
     * @return the cost of the transformation.
     */
    @SneakyThrows
    float contourCost(AffineTransform3D transform)
    {
        float matchEnergy = 0.0f;

        // set up objects
        Point2f a = new Point2f();
        Point2f b = new Point2f();
        Point2f p = new Point2f();
        float[] vox = new float[3];
        float[] dp = new float[1];
        Vector2f segN = new Vector2f();
        Vector2f dpV = new Vector2f();
        Vector2f segV = new Vector2f();

        // go through all the segments in the rois
        for (ROI r : this.rois)
        {
            // Only IrregularROI contours can be registered. @SneakyThrows lets this checked
            // exception escape without being declared.
            if (!(r instanceof IrregularROI))
                throw new InvalidArgumentException("edge-matching registration cannot handle " + r.getClass().getSimpleName() + " rois");
            IrregularROI ir = (IrregularROI) r;
            float z = (float) ROI.pixPosToMm((float) ir.getSlice() + 0.5f, this.dims, this.sliceThickness);
            Point2D[] vertices = ir.getVertices();
            int nVertices = vertices.length;
            // A CurvedLineROI is open, so it has one segment fewer than its vertex count. Closed
            // contours wrap from the last vertex back to the first. For example, 4 vertices give 3
            // segments when open and 4 when closed.
            int maxI = (ir instanceof CurvedLineROI) ? (nVertices - 1) : nVertices;
            Point3f outVertices[] = new Point3f[nVertices];
            for (int i = 0; i < nVertices; i++)
                outVertices[i] = new Point3f((float) vertices[i].getX(), (float) vertices[i].getY(), 0.0F);
            // Vertices are placed at z = 0 and transformed in place. Only x and y are read
            // afterwards.
            transform.transform(outVertices, 0, outVertices, 0, nVertices);

            for (int i = 0; i < maxI; i++)
            {
                a.set(outVertices[i].x, outVertices[i].y);
                if (i < nVertices - 1)
                    b.set(outVertices[i + 1].x, outVertices[i + 1].y);
                else
                    b.set(outVertices[0].x, outVertices[0].y);
                // The energy of each segment is sampled at its midpoint.
                p.set(a);
                p.add(b);
                p.scale(0.5f);

                // calculate the unit normal to the segment
                if (a.y == b.y)
                    segN.set(0.0f, 1.0f);
                else
                {
                    segN.set(-1.0f, (b.x - a.x) / (b.y - a.y));
                    // A zero-length normal is left unnormalised, which avoids a division by zero.
                    if (segN.length() > 0.0f)
                        segN.normalize();
                }

                // add in one energy per segment, sampled at the centre and weighted by its length
                segV.set(b);
                segV.sub(a);
                // The segment length is the weight for this segment's energy.
                float dp0 = segV.length();

                vox[0] = p.x;
                vox[1] = p.y;
                vox[2] = z;
                // The gradient at the midpoint is read from the x and y Sobel volumes.
                dpV.set(this.xInterpolator.interpolate(vox, dp)[0],
                        this.yInterpolator.interpolate(vox, dp)[0]);
                double ndp = segN.dot(dpV);  // normal times edge gradient
                // The normal component is squared, so the sign of the edge does not matter. For
                // example, a length of 2 with ndp = 3 adds 18.
                matchEnergy += (float) (dp0 * ndp * ndp);
            }
        }
        return matchEnergy;
    }

    /**
     * Calculates the energy over a 3D mesh.
     *
     * @param transform the current registration estimate
     * @return the cost of the transformation.
     */
    float meshCost(AffineTransform3D transform)
    {
        float matchEnergy = 0.0f;

        // set up objects
        Point3f a = new Point3f();
        Point3f b = new Point3f();
        Point3f c = new Point3f();
        Point3f p = new Point3f();
        float[] vox = new float[3];
        float[] dp = new float[1];
        Vector3f sideA = new Vector3f();
        Vector3f sideB = new Vector3f();
        Vector3f dpV = new Vector3f();
        Vector3f segN = new Vector3f();

        // go through all the triangles in the mesh
        int nTriangles = this.mesh.getIndexCount() / 3;
        for (int t = 0; t < nTriangles; t++)
        {

            // The corners are read into reused points and then transformed.
            this.mesh.getCoordinate(this.mesh.getCoordinateIndex(t * 3), a);
            this.mesh.getCoordinate(this.mesh.getCoordinateIndex((t * 3) + 1), b);
            this.mesh.getCoordinate(this.mesh.getCoordinateIndex((t * 3) + 2), c);

            // transform the corners
            transform.transform(a);
            transform.transform(b);
            transform.transform(c);

            // calculate the unit normal to the segment and gradient vector
            sideA.set(b);
            sideA.sub(a);
            sideB.set(c);
            sideB.sub(a);
            // The cross product's length is twice the triangle's area. For example, sides (2,0,0)
            // and (0,3,0) give a length of 6, so the area is 3.
            segN.cross(sideA, sideB);
            float area = segN.length() / 2.0f;

            // A degenerate triangle keeps a zero normal and zero area, so it contributes 0.
            if (segN.length() > 0.0f)
                segN.normalize();

            // get dp at the centroid of the triangle
            p.set(a);
            p.add(b);
            p.add(c);
            // Samples are taken at the centroid, the mean of the three corners.
            p.scale(1f / 3f);
            vox[0] = p.x;
            vox[1] = p.y;
            vox[2] = p.z;
            // zInterpolator exists only when zSize > 1, so this path needs a multi-slice image.
            dpV.set(this.xInterpolator.interpolate(vox, dp)[0],
                    this.yInterpolator.interpolate(vox, dp)[0],
                    this.zInterpolator.interpolate(vox, dp)[0]);
            // Unlike the contour cost, this uses the absolute normal component and is linear in
            // the gradient, weighted by the area.
            float ndp = (float) (area * Math.abs(segN.dot(dpV)));  // normal times edge gradient * area
            matchEnergy += ndp;
        }
        return matchEnergy;
    }

    /**
     * Returns the number of samples taken by this metric.
     *
     * @return the number of samples taken by this metric.
     */
    public int getSampleCount()
    {
        return this.sampleCount;
    }

}
