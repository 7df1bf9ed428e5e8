package com.velsavia.geom3d;

import com.jogamp.opengl.GL2;
import com.velsavia.image.BoundaryCondition;
import com.velsavia.image.ComplexMode;
import com.velsavia.image.ImageUtils;
import com.velsavia.image.InterpolationType;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.ParameterNotSetException;
import com.velsavia.image.PixelDataType;
import com.velsavia.image.ReadableImage;
import com.velsavia.image.VolumeInterpolator;
import com.velsavia.multisliceimage.UNC.UNCImage;
import com.velsavia.multisliceimage.UNC.UNCPixFormat;
import com.velsavia.multisliceimage.roi.CombineMode;
import com.velsavia.multisliceimage.roi.Marker;
import com.velsavia.multisliceimage.roi.MaskAction;
import com.velsavia.multisliceimage.roi.MaskMode;
import com.velsavia.multisliceimage.roi.ROI;
import com.velsavia.platform.ExitStatus;
import com.velsavia.util.CancellableThread;
import com.velsavia.util.CancelledException;

import java.awt.Color;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.TreeSet;

import org.jogamp.vecmath.Point3f;
import org.jogamp.vecmath.Point3i;
import org.jogamp.vecmath.Vector3f;

import com.velsavia.multisliceimage.UNC.UNCException;
/**
 * An iso-surface of a 3D image.
 */
public class IsoSurfaceGenerator extends ImageGeometryGenerator implements ThreeDModelWritable, AutoCloseable
                                                                 {
    /**
     * Maximum number of "." to show for progress.
     */
    private static final int MAX_DOTS = 30;
    /**
     * Vertex array for the iso-surface.
     */
    private IndexedTriangleArray isoSurface;

    /**
     * Dialog used to select the iso-surface level.
     */
    private final IsoSurfaceSelectionDialog selectionDialog;

    /**
     * Image data.
     */
    final float[] pixels;

    /**
     * Interpolator for the image data.
     */
    private final VolumeInterpolator interpolator;

    /**
     * The cut out point for 'cut-out'.
     */
    private Point3f cutOutPoint;

    /**
     * The cut out type for 'cut-out'.
     */
    private CutOutType cutOutType;

    /**
     * The current flip mode.
     */
    private final Point3i flip = new Point3i(1,1,1);

    /**
     * Default number of iterations to smooth the iso-surface.
     */
    private static final int DEFAULT_N_SMOOTHING_ITER = 5;

    /**
     * Constructor.
     * <p>
     * The iso-surface is marked as un-cut and unflipped.
     *
     * @param image           the (presentation) image that the iso-surface is to be calculated from and that the real world dimensions of the iso-surface are determined by.
     * @param selectionDialog the dialog used to select the iso-surface level, or null.
     */
    public IsoSurfaceGenerator(final ReadableImage image,
                               final IsoSurfaceSelectionDialog selectionDialog) throws InstantiationException, InvalidImageException {
        // delegate to next constructor
        this(image, selectionDialog, new Point3i(1,1,1));
    }

    /**
     * Constructor.
     * <p>
     * The iso-surface is marked as un-cut.
     *
     * @param image           the (presentation) image that the iso-surface is to be calculated from and that the real world dimensions of the iso-surface are determined by.
     * @param selectionDialog the dialog used to select the iso-surface level, or null.
     * @param flip            initial flip mode; positive values mean no flip, negative values mean flip.
     */
    public IsoSurfaceGenerator(final ReadableImage image,
                               final IsoSurfaceSelectionDialog selectionDialog,
                               final Point3i flip) throws InstantiationException, InvalidImageException {
        // The superclass constructor sets the inherited fields used below (dataType, nCols, nRows,
        // nSlices and the pixel sizes), so it must run before any of them are read.
        super(image);

        this.selectionDialog = selectionDialog;
        // Pixels are converted to float whatever the stored image type, so the interpolator is
        // always created with PixelDataType.FLOAT and samples in the same units as the level.
        this.pixels = this.dataType.getPixelsAsFloat(image.getPix(true));
        // Linear interpolation with a FIXED boundary of 0f is used because setNormals samples one
        // pixel spacing either side of each vertex, which reaches outside the volume for vertices
        // near its faces.
        this.interpolator = VolumeInterpolator.getInstance(this.pixels,
                                                           PixelDataType.FLOAT,
                                                           this.nCols,
                                                           this.nRows,
                                                           this.nSlices,
                                                           this.pixelXSize,
                                                           this.pixelYSize,
                                                           this.pixelZSize,
                                                           BoundaryCondition.FIXED,
                                                           0f,
                                                           InterpolationType.LINEAR);
        // The caller's flip values are copied into this object's own Point3i rather than keeping
        // the caller's reference.
        this.flip.set(flip);
    }

    /**
     * Sets the iso-surface for the level.
     * <p>
     * If the level is outside the image data range, an empty iso-surface is set.
     *
     * @param level The iso-surface level.
     *
     * @param nSmoothingIterations the number of smoothing iterations to apply.
     *
     * @param flag a Flag to monitor progress, or null for no
     *             monitoring.
     *
     * @throws CancelledException if the monitoring flag is set
     */
    public void setLevel(final float level,
                         final int nSmoothingIterations,
                         final CancellableThread.Flag flag)
        throws CancelledException
    {
        // Passing -Float.MAX_VALUE and Float.MAX_VALUE as the z limits means no limit: the other
        // overload starts at slice 0 and every slice step passes its z test.
        this.setLevel(level,
                      -Float.MAX_VALUE,
                      Float.MAX_VALUE,
                      nSmoothingIterations,
                      flag);
    }

    /**
     * Factory method to create an IsoSurfaceGenerator from an image, masked by ROIs.
     *
     * @param dialog         the ROISelectionDialog used to select ROIs, or null.
     * @param image          (presentation) image that the IsoSurfaceGenerator is to be calculated from,
     *                       masked according to the specified ROIs and that the real world dimensions of the
     *                       IsoSurfaceGenerator are determined by.
     * @param rois           ROIs to use.
     * @param cutOutPoint    the cut out point, or null if no cut out is to be performed.
     * @param cutOutType     the cut out type, or null if no cut out is to be performed.
     * @param flip           initial flip mode; positive values mean no flip, negative values mean flip.
     * @param flag           a Flag to monitor progress, or null for no monitoring.
     *
     * @return the new IsoSurfaceGenerator.
     *
     * @throws CancelledException if the monitoring flag is set.
     * @throws IOException if there is an exception writing to the cached masked volume.
     */
    static IsoSurfaceGenerator newInstance(final ROISelectionDialog dialog,
                                           final ReadableImage image,
                                           final List<ROI> rois,
                                           final Point3f cutOutPoint,
                                           final CutOutType cutOutType,
                                           final Point3i flip,
                                           final CancellableThread.Flag flag)
        throws CancelledException, IOException, UNCException, InstantiationException, InvalidImageException
    {
        final int nCols = image.getNCols();
          final int nRows = image.getNRows();
          final int nSlices = image.getNSlices();
          // Any spacing the image does not have set stays at 1 mm, so the mask volume and the
          // surface are still built, in pixel units.
          float pixelXSize = 1f, pixelYSize = 1f, pixelZSize = 1f;
          try
          {
              pixelXSize = image.getPixelXSize();
          }
          catch (ParameterNotSetException e)
          {
              // do nothing
          }
          try
          {
              pixelYSize = image.getPixelYSize();
          }
          catch (ParameterNotSetException e)
          {
              // do nothing
          }
          try
          {
              pixelZSize = image.getPixelZSize();
          }
          catch (ParameterNotSetException e)
          {
              // do nothing
          }

          //  mask the data according to the ROIs
          try (UNCImage uncImage = new UNCImage(UNCPixFormat.BYTE, 3, new int[]{nSlices, nRows, nCols}))
          {
              // The mask volume has the same size and spacing as the source image, so ROI
              // positions in mm map to the same voxels. It is closed when this block exits, after
              // the generator has been built and its level set.
              uncImage.setPixelSpacing(new Float[]{pixelXSize, pixelYSize, pixelZSize});
              final PixelDataType presentationPixelDataType = uncImage.getPresentationPixelDataType();

              // Sentinels: if no slice has a live ROI, minZ stays Float.MAX_VALUE and maxZ stays
              // -Float.MAX_VALUE. No slice can then pass the z test in setLevel, and the result is
              // an empty surface.
              Float minZ = Float.MAX_VALUE, maxZ = -Float.MAX_VALUE;
              // Refilled for every slice, so nothing from the previous slice carries into the next
              // one.
              final byte[] maskBytes = new byte[nCols * nRows]; // pre-allocated for speed
              for (int slice = 0; slice < nSlices; slice++)
              {
                  // Cancellation is checked per slice, per ROI and after each mask, so a cancel is
                  // noticed between ROIs as well as between slices.
                  if (flag != null && flag.isSet())
                  {
                      throw new CancelledException("cancelled");
                  }
                  final List<ROI> masks = new LinkedList<ROI>(); // ROIs to be used to mask the slice data
                  masks.add(new Marker(0.0, 0.0)); // so masks will not be empty

                  // populate masks with the ROIs for this slice
                  for (ROI roi : rois)
                  {
                      if (flag != null && flag.isSet())
                      {
                          throw new CancelledException("cancelled");
                      }
                      // Only ROIs on this slice that are not deleted take part.
                      if (roi.getSlice() == slice && !roi.isDeleted())
                      {
                          masks.add(roi);
                          // note min and max z values that have ROIs
                          if (minZ == Float.MAX_VALUE)
                          {
                              // Slices are visited in ascending order, so minZ is set once, at the
                              // centre (slice + 0.5) of the lowest slice with an ROI. maxZ is
                              // overwritten each time and ends at the centre of the highest one.
                              minZ = (float)ROI.pixPosToMm(slice + 0.5f, nSlices, pixelZSize);
                          }
                          maxZ = (float)ROI.pixPosToMm(slice + 0.5f, nSlices, pixelZSize);
                      }
                  }

                  // create a multi-selection mask from the masks for this slice
                  Arrays.fill(maskBytes, (byte) 0xff); // initialise to masked out
                  // The slice's ROIs are combined as a union. maskBytes is then stored as this
                  // slice of the volume, so getStats must leave the mask values in it.
                  ROI.getStats(masks,
                               maskBytes,
                               presentationPixelDataType,
                               nCols,
                               nRows,
                               0, // -> no TE data given
                               pixelXSize,
                               pixelYSize,
                               CombineMode.UNION,
                               MaskAction.MASK_OUTSIDE_SOFT,
                               MaskMode.HALF,
                               0.0,
                               ComplexMode.MAGNITUDE);
                  if (flag != null && flag.isSet())
                  {
                      throw new CancelledException("cancelled");
                  }
                  uncImage.putSlice(maskBytes, slice);
              }

              // calculate the isosurface
              final IsoSurfaceGenerator isoSurface = new IsoSurfaceGenerator(uncImage, dialog, flip);
              // 127.5 lies halfway between 0 and 255 (0xff, the initial fill value). The z limits
              // restrict the surface to the slices that have ROIs.
              isoSurface.setLevel(127.5f, minZ, maxZ, DEFAULT_N_SMOOTHING_ITER, flag);

              return isoSurface;
          }
    }

    /**
     * Sets the iso-surface for the level, between the given z limits.
     * <p>
     * If the level is outside the image data range, an empty iso-surface is set.
     *
     * @param level    The iso-surface level.
     * @param minZ     minimum z coordinate of the iso-surface, in mm.
     * @param maxZ     maximum z coordinate of the iso-surface, in mm.
     * @param nSmoothingIterations the number of smoothing iterations to apply.
     * @param flag     a Flag to monitor progress, or null for no
     *                 monitoring.
     * @throws CancelledException if the monitoring flag is set.
     */
    void setLevel(final float level,
                  final float minZ,
                  final float maxZ,
                  final int nSmoothingIterations,
                  final CancellableThread.Flag flag)
        throws CancelledException
    {
        // Every slice thread is handed this same list and adds its triangles to it; it is read
        // only after all threads have been joined.
        final ArrayList<Triangle> triangles = new ArrayList<Triangle>();

        // work out the starting slice for calculating the iso-surface and the z-coordinate of
        // the first slice
        int startSlice = 0;
        // The start slice is worked out only when a real lower limit is given; with the default
        // -Float.MAX_VALUE it stays 0.
        if (minZ > -Float.MAX_VALUE)
            startSlice = (int) Math.floor(ROI.mmPosToPix(minZ, this.pixelZSize, this.nSlices));
        // sliceZ is the mm position of the centre of the current slice. It must advance by
        // pixelZSize on every pass of the loop, including skipped slices, to stay in step with
        // slice.
        float sliceZ = (float) ROI.pixPosToMm(startSlice + 0.5f, this.nSlices, this.pixelZSize);

        // collect the triangles for each slice, using at most one thread per processor
        final int nCores = Runtime.getRuntime().availableProcessors();
        final List<SliceTrianglesGeneratorThread> threads = new LinkedList<SliceTrianglesGeneratorThread>();
        // The last slice is never a starting slice: each step covers the span from sliceZ to
        // sliceZ + pixelZSize, up to the next slice.
        for (int slice = startSlice; slice < this.nSlices-1; ++slice)
        {
            if (selectionDialog != null)
            {
                final StringBuilder sb = new StringBuilder("creating iso-surface .");
                // Example: startSlice 0, nSlices 120, slice 60 gives 30 * 60 / 120 = 15 dots. The
                // divisor cannot be zero, as the loop only runs while slice < nSlices - 1.
                final int nDots = MAX_DOTS * (slice - startSlice) / (this.nSlices - startSlice);
                for (int i = 0; i < nDots; i++)
                    sb.append(".");
                selectionDialog.showStatus(sb.toString());
            }

            // A step is started only when its whole span lies inside the limits: its lower z must
            // be no lower than minZ and its upper z no higher than maxZ.
            if (sliceZ >= minZ && sliceZ + pixelZSize <= maxZ)
            {
                // At most nCores threads run at once. When the cap is reached the oldest thread is
                // joined and removed, even if a later one has already finished.
                while (threads.size() >= nCores)
                {
                    try
                    {
                        threads.get(0).join();
                    }
                    catch (InterruptedException e)
                    {
                        // An interrupt while waiting is reported as a cancellation.
                        throw new CancelledException("cancelled");
                    }
                    threads.remove(0);
                }

                final SliceTrianglesGeneratorThread thread =
                    new SliceTrianglesGeneratorThread(this,
                                                      slice,
                                                      level,
                                                      triangles,
                                                      sliceZ,
                                                      this.nCols,
                                                      this.nRows,
                                                      this.pixelXSize,
                                                      this.pixelYSize,
                                                      this.pixelZSize,
                                                      flag);
                thread.start();
                threads.add(thread);
                if (flag != null && flag.isSet())
                {
                    throw new CancelledException("cancelled");
                }
            }
            sliceZ += pixelZSize;
        } // next slice

        // don't forget to wait for any remaining threads to finish
        while (threads.size() > 0)
        {
            // Every thread must have finished before the shared triangle list is read below.
            try
            {
                threads.get(0).join();
            }
            catch (InterruptedException e)
            {
                throw new CancelledException("cancelled");
            }
            if (flag != null && flag.isSet())
            {
                throw new CancelledException("cancelled");
            }
            threads.remove(0);
        }

        // order vertices of the triangles using a Tree set, then order them sequentially
        int count = 0;
        final int nTriangles = triangles.size();
        // The TreeSet holds each distinct vertex once, ordered by ComparablePoint3f, so corners
        // shared by neighbouring triangles become a single indexed vertex.
        final TreeSet<ComparablePoint3f> tree = new TreeSet<ComparablePoint3f>();
        for (final Triangle triangle : triangles)
        {
            // Progress and cancellation are checked once every 10000 triangles. nTriangles is at
            // least 1 whenever this loop body runs, so the division cannot be by zero.
            if (count % 10000 == 0)
            {
                if (selectionDialog != null)
                {
                    final StringBuilder sb = new StringBuilder("sorting triangles .");
                    final int nDots = MAX_DOTS * count / nTriangles;
                    for (int i = 0; i < nDots; i++)
                        sb.append(".");
                    selectionDialog.showStatus(sb.toString());
                }
                if (flag != null && flag.isSet())
                {
                    throw new CancelledException("cancelled");
                }
            }
            count++;
            tree.add(triangle.v[0]);
            tree.add(triangle.v[1]);
            tree.add(triangle.v[2]);
        } // next triangle
        // orderedVertices must keep the TreeSet's order for the binary searches below to find each
        // vertex.
        final Point3f[] orderedVertices = ComparablePoint3f.toVerticesArray(tree);
        final int vertexCount = tree.size();

        // No vertices means no slice step produced a triangle.
        if (vertexCount > 0)
        {
            // ok, we can now create the vertex array
            final int[] triangleIndices = new int[3 * triangles.size()];
            // indexCount grows by 3 per triangle, so the test below fires every 30000 indices
            // (every 10000 triangles) and the dot count divides by 3. Example: 20000 triangles at
            // index 30000 gives 30 * 30000 / 20000 / 3 = 15 dots.
            int indexCount = 0;
            for (final Triangle triangle : triangles)
            {
                if (indexCount % 10000 == 0)
                {
                    if (selectionDialog != null)
                    {
                        final StringBuilder sb = new StringBuilder("indexing triangles .");
                        final int nDots = MAX_DOTS * indexCount / nTriangles / 3;
                        for (int i = 0; i < nDots; i++)
                            sb.append(".");
                        selectionDialog.showStatus(sb.toString());
                    }
                    if (flag != null && flag.isSet())
                    {
                        throw new CancelledException("cancelled");
                    }
                }
                // Arrays.binarySearch uses the natural (Comparable) ordering, the same one the
                // TreeSet used. As long as orderedVertices keeps that order, every triangle vertex
                // is present and the returned index is non-negative.
                triangleIndices[indexCount++] = Arrays.binarySearch(orderedVertices, 0, vertexCount,
                                                                    triangle.v[0]);
                triangleIndices[indexCount++] = Arrays.binarySearch(orderedVertices, 0, vertexCount,
                                                                    triangle.v[1]);
                triangleIndices[indexCount++] = Arrays.binarySearch(orderedVertices, 0, vertexCount,
                                                                    triangle.v[2]);
            } // next triangle
            // Without a dialog, the surface uses the default colour, full opacity, shininess 0.5
            // and the default render mode.
            Color color = IndexedArray.DEFAULT_COLOUR;
            float opacity = 1.0f, shininess = 0.5f;
            RenderMode renderMode = RenderMode.DEFAULT;
            if (selectionDialog != null)
            {
                color = selectionDialog.getColor();
                opacity = selectionDialog.getGeometryOpacity();
                shininess = selectionDialog.getShininess();
                renderMode = selectionDialog.getRenderMode();
            }
            final IndexedTriangleArray newIsoSurface = new IndexedTriangleArray(orderedVertices,
                                                                                triangleIndices,
                                                                                this.cutOutPoint, // may be null
                                                                                this.cutOutType,
                                                                                color,
                                                                                opacity,
                                                                                shininess,
                                                                                renderMode);
            // Normals are needed before smoothing, because smooth moves each vertex along its
            // current normal.
            setNormals(newIsoSurface,
                       this.interpolator,
                       this.pixelXSize,
                       this.pixelYSize,
                       this.pixelZSize,
                       selectionDialog,
                       flag);
            if (nSmoothingIterations > 0)
            {
                smooth(newIsoSurface,
                       nSmoothingIterations,
                       this.interpolator,
                       this.pixelXSize,
                       this.pixelYSize,
                       this.pixelZSize,
                       selectionDialog,
                       flag);
                // Normals are computed again from the smoothed vertex positions.
                setNormals(newIsoSurface,
                           this.interpolator,
                           this.pixelXSize,
                           this.pixelYSize,
                           this.pixelZSize,
                           selectionDialog,
                           flag);
            }

            if (selectionDialog != null)
            {
                // The flip applied to the new surface is read from the dialog's 3D control panel;
                // without a dialog the stored flip is applied.
                newIsoSurface.setFlip(this.selectionDialog.parentFrame.controlPanel3D.getFlip(), flag);
            }
            else
            {
                newIsoSurface.setFlip(new Point3i(this.flip), flag);
            }
            // The surface is fully built before being published. The swap is made under this
            // object's lock, the same lock the setters hold.
            synchronized (this)
            {
                if (this.isoSurface != null)
                    this.isoSurface.close();
                this.isoSurface = newIsoSurface;
            }
            if (selectionDialog != null)
            {
                selectionDialog.showStatus("done");
            }
        }
        else
        {
            synchronized (this)
            {
                // An empty result replaces any previous surface: it is closed and cleared, so
                // render and writeModel draw or write nothing.
                if (this.isoSurface != null)
                {
                    this.isoSurface.close();
                    this.isoSurface = null;
                }
            }
            if (selectionDialog != null)
            {
                selectionDialog.showStatus("empty iso-surface");
            }
        }
    }

    /**
     * Sets the colour for the iso-surface.
     * <p>
     * Does nothing if there is no iso-surface.
     *
     * @param color the new colour for the iso-surface.
     */
    public void setColor(final Color color)
    {
        // The appearance setters have no effect until setLevel has produced a non-empty surface.
        synchronized (this)
        {
            if (this.isoSurface != null)
            {
                this.isoSurface.setColor(color);
            }
        }
    }

    /**
     * Gets the vertex array for the iso-surface.
     *
     * @return the vertex array.
     */
    public IndexedTriangleArray getIsoSurface()
    {
        return this.isoSurface;
    }

    /**
     * Gets the geometry opacity.
     *
     * @return the opacity, or 0.0 if there is no iso-surface.
     */
    @Override
    public float getGeometryOpacity()
    {
        if (this.isoSurface != null)
        {
            synchronized (this)
            {
                return this.isoSurface.getOpacity();
            }
        }
        else
        {
            return 0f;
        }
    }

    /**
     * Sets the object opacity.
     * <p>
     * Does nothing if there is no iso-surface.
     *
     * @param opacity the geometry opacity; 1 = opaque; 0 = transparent.
     */
    @Override
    public void setGeometryOpacity(final float opacity)
    {
        synchronized (this)
        {
            if (this.isoSurface != null)
            {
                this.isoSurface.setOpacity(opacity);
            }
        }
    }

    /**
     * Sets the object shininess.  0 = dull; 1 = very shiny.
     * <p>
     * Does nothing if there is no iso-surface.
     *
     * @param shininess the geometry shininess; 0 = dull; 1 = very shiny.
     */
    public void setShininess(final float shininess)
    {
        synchronized (this)
        {
            if (this.isoSurface != null)
            {
                this.isoSurface.setShininess(shininess);
            }
        }
    }

    /**
     * Sets the object render mode.
     * <p>
     * Does nothing if there is no iso-surface.
     *
     * @param renderMode the render mode.
     */
    public void setRenderMode(final RenderMode renderMode)
    {
        synchronized (this)
        {
            if (this.isoSurface != null)
            {
                this.isoSurface.setRenderMode(renderMode);
            }
        }
    }

    /**
     * Set the normals on a vertex array for an iso-surface.
     * <p>
     * The normals point in the direction of decreasing density.
     *
     * @param isoSurface        the vertex array in which the normals are to be set.
     * @param interpolatorIn    image data used to generate the iso-surface.
     * @param pixelXSize        pixel X-spacing in mm.
     * @param pixelYSize        pixel Y-spacing in mm.
     * @param pixelZSize        pixel Z-spacing in mm.
     * @param progressReportIn  progress report used, or null if none.
     * @param flag              a Flag to monitor progress, or null for no
     *                          monitoring.
     * @throws CancelledException if the monitoring flag is set.
     */
    private static void setNormals(final IndexedTriangleArray isoSurface,
                                   final VolumeInterpolator interpolatorIn,
                                   final float pixelXSize,
                                   final float pixelYSize,
                                   final float pixelZSize,
                                   final IsoSurfaceSelectionDialog progressReportIn,
                                   final CancellableThread.Flag flag)
        throws CancelledException
    {
        // work out the components of the normal and adjust to points outwards
        float[] volume = new float[27];
        // centres holds 27 (x, y, z) triples spaced one pixel apart around the vertex. Triple k
        // sits at offsets (ix, iy, iz) with k = 9*iz + 3*iy + ix, where each index 0, 1, 2 means
        // -1, 0, +1 spacings and x varies fastest. volume[k] receives the interpolated value at
        // triple k.
        final float[] centres = new float[81];
        final int nVertices = isoSurface.getVertexCount();
        final Point3f coordinate = new Point3f();
        // Entries stay 0 for any vertex whose gradient is zero.
        final float[] normals = new float[3 * nVertices]; // to hold the normals
        for (int vertexIndex = 0; vertexIndex < nVertices; ++vertexIndex)
        {
            if (vertexIndex % 10000 == 0)
            {
                if (progressReportIn != null)
                {
                    final StringBuilder sb = new StringBuilder("setting normals .");
                    final int nDots = MAX_DOTS * vertexIndex / nVertices;
                    for (int i = 0; i < nDots; i++)
                        sb.append(".");
                    progressReportIn.showStatus(sb.toString());
                }
                if (flag != null && flag.isSet())
                {
                    throw new CancelledException("cancelled");
                }
            }

            // coordinate is reused for every vertex rather than allocated each time.
            isoSurface.getCoordinate(vertexIndex, coordinate);
            final float x = coordinate.x;
            final float y = coordinate.y;
            final float z = coordinate.z;
            // calculate image positions of the surrounding 27 pixels
            centres[ 0] = x - pixelXSize;
            centres[ 1] = y - pixelYSize;
            centres[ 2] = z - pixelZSize;
            centres[ 3] = x;
            centres[ 4] = y - pixelYSize;
            centres[ 5] = z - pixelZSize;
            centres[ 6] = x + pixelXSize;
            centres[ 7] = y - pixelYSize;
            centres[ 8] = z - pixelZSize;
            centres[ 9] = x - pixelXSize;
            centres[10] = y;
            centres[11] = z - pixelZSize;
            centres[12] = x;
            centres[13] = y;
            centres[14] = z - pixelZSize;
            centres[15] = x + pixelXSize;
            centres[16] = y;
            centres[17] = z - pixelZSize;
            centres[18] = x - pixelXSize;
            centres[19] = y + pixelYSize;
            centres[20] = z - pixelZSize;
            centres[21] = x;
            centres[22] = y + pixelYSize;
            centres[23] = z - pixelZSize;
            centres[24] = x + pixelXSize;
            centres[25] = y + pixelYSize;
            centres[26] = z - pixelZSize;

            centres[27] = x - pixelXSize;
            centres[28] = y - pixelYSize;
            centres[29] = z;
            centres[30] = x;
            centres[31] = y - pixelYSize;
            centres[32] = z;
            centres[33] = x + pixelXSize;
            centres[34] = y - pixelYSize;
            centres[35] = z;
            centres[36] = x - pixelXSize;
            centres[37] = y;
            centres[38] = z;
            centres[39] = x;
            centres[40] = y;
            centres[41] = z;
            centres[42] = x + pixelXSize;
            centres[43] = y;
            centres[44] = z;
            centres[45] = x - pixelXSize;
            centres[46] = y + pixelYSize;
            centres[47] = z;
            centres[48] = x;
            centres[49] = y + pixelYSize;
            centres[50] = z;
            centres[51] = x + pixelXSize;
            centres[52] = y + pixelYSize;
            centres[53] = z;

            centres[54] = x - pixelXSize;
            centres[55] = y - pixelYSize;
            centres[56] = z + pixelZSize;
            centres[57] = x;
            centres[58] = y - pixelYSize;
            centres[59] = z + pixelZSize;
            centres[60] = x + pixelXSize;
            centres[61] = y - pixelYSize;
            centres[62] = z + pixelZSize;
            centres[63] = x - pixelXSize;
            centres[64] = y;
            centres[65] = z + pixelZSize;
            centres[66] = x;
            centres[67] = y;
            centres[68] = z + pixelZSize;
            centres[69] = x + pixelXSize;
            centres[70] = y;
            centres[71] = z + pixelZSize;
            centres[72] = x - pixelXSize;
            centres[73] = y + pixelYSize;
            centres[74] = z + pixelZSize;
            centres[75] = x;
            centres[76] = y + pixelYSize;
            centres[77] = z + pixelZSize;
            centres[78] = x + pixelXSize;
            centres[79] = y + pixelYSize;
            centres[80] = z + pixelZSize;

            // do the interpolation
            volume = interpolatorIn.interpolate(centres, volume);

            // combine the pixel values with weights, and calculate the components of the normal
            // in the direction of decreasing magnitude
            final float nX = (-volume[0] + volume[2]
                            - 2 * volume[3] + 2 * volume[5]
                            - volume[6] + volume[8]
                            - 2 * volume[9] + 2 * volume[11]
                            - 4 * volume[12] + 4 * volume[14]
                            - 2 * volume[15] + 2 * volume[17]
                            - volume[18] + volume[20]
                            - 2 * volume[21] + 2 * volume[23]
                            - volume[24] + volume[26]) / pixelXSize;

            final float nY = (-volume[0] - 2 * volume[1] - volume[2]
                          + volume[6] + 2 * volume[7] + volume[8]
                          - 2 * volume[9]
                          - 4 * volume[10]
                          - 2 * volume[11]
                          + 2 * volume[15]
                          + 4 * volume[16]
                          + 2 * volume[17]
                          - volume[18] - 2 * volume[19] - volume[20]
                          + volume[24] + 2 * volume[25] + volume[26]) / pixelYSize;

            final float nZ = (-volume[0] - 2 * volume[1] - volume[2]
                              - 2 * volume[3] - 4 * volume[4] - 2 * volume[5] - volume[6]
                              - 2 * volume[7]
                              - volume[8]
                              + volume[18]
                              + 2 * volume[19]
                              + volume[20]
                              + 2 * volume[21]
                              + 4 * volume[22]
                              + 2 * volume[23]
                              + volume[24] + 2 * volume[25] + volume[26]) / pixelZSize;

            // Each component is a Sobel-style difference: the +1 face minus the -1 face along that
            // axis, with weights 1 at corners, 2 at edges and 4 at the face centre, divided by the
            // spacing. Example: if every value equals its x in mm, each face pair differs by 2 *
            // pixelXSize and the weights sum to 16. That gives nX = 32 and nY = nZ = 0, so the
            // stored normal is (-1, 0, 0), towards lower values.
            float length = (float) Math.sqrt(nX * nX + nY * nY + nZ * nZ);
            // A zero gradient leaves the normal as (0, 0, 0), and smooth then does not move that
            // vertex.
            if (length > 0f)
            {
                normals[3 * vertexIndex + 0] = -nX / length;
                normals[3 * vertexIndex + 1] = -nY / length;
                normals[3 * vertexIndex + 2] = -nZ / length;
            }
        } // next vertex
        isoSurface.setNormals(normals);
    } // end of setNormals() method

    /**
     * Smoothes an iso-surface.
     * <p>
     * Each vertex is moved along its normal towards the average of its neighbouring vertices, then the
     * normals are re-generated using the setNormals() method.
     *
     * @param isoSurface          the vertex array to be smoothed.
     * @param nSmoothingIterations the number of smoothing iterations to apply.
     * @param interpolatorIn      the image volume interpolator to use.
     * @param pixelXSize          pixel X-spacing in mm.
     * @param pixelYSize          pixel Y-spacing in mm.
     * @param pixelZSize          pixel Z-spacing in mm.
     * @param progressReportIn    progress report used, or null if none.
     * @param flag                a Flag to monitor progress, or null for no monitoring.
     * @throws CancelledException if the monitoring flag is set.
     */
    private static void smooth(final IndexedTriangleArray isoSurface,
                               final int nSmoothingIterations,
                               final VolumeInterpolator interpolatorIn,
                               final float pixelXSize,
                               final float pixelYSize,
                               final float pixelZSize,
                               final IsoSurfaceSelectionDialog progressReportIn,
                               final CancellableThread.Flag flag)
        throws CancelledException
    {
        int nIterations = nSmoothingIterations;

        final int nVertices = isoSurface.getVertexCount();
        // vertices holds working copies of the coordinates; moves are written back to the surface
        // once per iteration.
        final Point3f[] vertices = new Point3f[nVertices]; // to hold the vertices
        final Vector3f[] sums = new Vector3f[nVertices]; // to hold a vertex sums, for smoothing
        final int nTriangleVertices = isoSurface.getIndexCount() / 3;
        final Vector3f toCentre = new Vector3f();
        // Each incident triangle adds 2 to a vertex's weight, one for each other corner.
        final byte[] weights = new byte[nVertices]; // to hold the vertex sums, for smoothing
        for (int i = 0; i < nVertices; i++)
        {
            vertices[i] = new Point3f();
            isoSurface.getCoordinate(i, vertices[i]);
            sums[i] = new Vector3f();
        }

        int nRun = 0;
        // Each iteration sums neighbours from the previous iteration's positions, moves the
        // vertices, writes them back and recomputes the normals. The next iteration therefore
        // projects onto up-to-date normals.
        while (nIterations-- > 0)
        {
            if (flag != null && flag.isSet())
            {
                throw new CancelledException("cancelled");
            }
            if (progressReportIn != null)
            {
                final StringBuilder sb = new StringBuilder("smoothing .");
                for (int i = 0; i < nRun; i++)
                    sb.append(".");
                progressReportIn.showStatus(sb.toString());
                nRun++;
            }
            // average the verteces
            for (int triangleVertex = 0; triangleVertex < nTriangleVertices; triangleVertex++)
            {
                if (flag != null && flag.isSet())
                {
                    throw new CancelledException("cancelled");
                }
                // for each triangle:
                // 1. add the position of the other two vertices to the vertex's surrounding vertex sums
                // 2. increment the counter of the number of surrounding vertices added.
                final int triangleVertex0 = isoSurface.getCoordinateIndex(3*triangleVertex);
                final int triangleVertex1 = isoSurface.getCoordinateIndex(3*triangleVertex+1);
                final int triangleVertex2 = isoSurface.getCoordinateIndex(3*triangleVertex+2);

                // A neighbour shared by two triangles is added twice, so vertices along shared
                // edges count more in the mean.
                sums[triangleVertex0].add(vertices[triangleVertex1]);
                sums[triangleVertex0].add(vertices[triangleVertex2]);
                weights[triangleVertex0] += 2;

                sums[triangleVertex1].add(vertices[triangleVertex0]);
                sums[triangleVertex1].add(vertices[triangleVertex2]);
                weights[triangleVertex1] += 2;

                sums[triangleVertex2].add(vertices[triangleVertex0]);
                sums[triangleVertex2].add(vertices[triangleVertex1]);
                weights[triangleVertex2] += 2;
            } // next triangle vertex

            // we have summed all the surrounding vertices, now we can reorient each vertex:
            for (int vertex = 0; vertex < nVertices; vertex++)
            {
                // A weight above 8 means at least five incident triangles; vertices with fewer are
                // left where they are.
                if (weights[vertex] > 8)
                {
                    // only vertices with enough neighbours are moved:
                    // multiply by 1/n, subtract the vertex coordinates, then calculate the component of
                    // the result in the direction of the vertex normal, and multiply that by the vertex normal:
                    sums[vertex].scale(1 / (float) weights[vertex]);
                    // After scaling, sums holds the mean neighbour position; subtracting the
                    // vertex gives the offset towards that mean.
                    sums[vertex].sub(vertices[vertex]);
                    if (sums[vertex].length() > 0)
                    {
                        isoSurface.getNormal(vertex, toCentre);
                        // Only the part of the offset along the unit normal is applied, so the
                        // vertex moves across the surface but not along it. Example: offset (0.3,
                        // 0.4, 0) with normal (1, 0, 0) moves the vertex 0.3 along x; with normal
                        // (0, 0, 1) it does not move.
                        toCentre.scale(sums[vertex].dot(toCentre));
                        vertices[vertex].add(toCentre);
                    }
                }
                // reset the sums and weights
                sums[vertex].set(0f, 0f, 0f);
                // Sums and weights are cleared for every vertex, moved or not, because the next
                // iteration accumulates into them again.
                weights[vertex] = 0;
            } // next vertex
            // set the vertices in IsoSurface
            isoSurface.setCoordinates(vertices);
            // redo normals
            setNormals(isoSurface, interpolatorIn, pixelXSize, pixelYSize, pixelZSize, progressReportIn, flag);
        } // next smoothing iteration
    } // end of smooth method

    /**
     * The cut-out is stored even when there is no surface, so the next setLevel builds its surface
     * with it. When the dialog's cut-out option is off, the surface is shown uncut but the stored
     * point and type are kept.
     */
    @Override
    public void setCutOut(final Point3f cutOutPointIn, final CutOutType cutOutTypeIn, final CancellableThread.Flag flag)
    {
        this.cutOutPoint = cutOutPointIn;
        this.cutOutType = cutOutTypeIn;

        if (this.isoSurface != null)
        {
            if (this.selectionDialog == null || this.selectionDialog.isCutOut())
            {
                this.isoSurface.setCutOut(cutOutPointIn, cutOutTypeIn, flag);
            }
            else
            {
                this.isoSurface.setCutOut((Point3f)null, (CutOutType)null, flag);
            }
        }
    }

    @Override
    public void setFlip(final Point3i newFlip)
    {
        // The new flip is stored for the next setLevel and passed straight to any existing surface.
        this.flip.set(newFlip);
        if (isoSurface != null)
        {
            try
            {
                this.isoSurface.setFlip(newFlip, null); // can't be cancelled
            }
            catch (CancelledException e)
            {
                ; // do nothing
            }
        }
    }

    @Override
    public void render(final GL2 gl, final FloatBuffer mv)
    {
        // Drawing and model writing do nothing while there is no surface.
        if (this.isoSurface != null)
            this.isoSurface.render(gl, mv);
    }

    @Override
    public void writeModel(final ThreeDModelType modelType, final PrintStream stream)
    {
        if (this.isoSurface != null)
            this.isoSurface.writeModel(modelType, stream);
    }

    /**
     * Closes this IsoSurfaceGenerator and frees any resources used.
     */
    @Override
    public void close()
    {
        // Closes the current surface, if any.
        if (this.isoSurface != null)
            this.isoSurface.close();
    }

    /**
     * Main method to unit test this class.
     *
     * @param args program arguments:
     *             0.  presentation image file
     *             1.  iso-level
     */
    public static void main(String[] args)
    {
        System.out.println("Testing IsoSurfaceGenerator:");

        try
        {
            // args[0] is the image path and args[1] the iso-level.
            final ReadableImage image = ImageUtils.getReadableImage(args[0]);
            final IsoSurfaceGenerator isoSurfaceGenerator =
                new IsoSurfaceGenerator(image, (IsoSurfaceSelectionDialog) null, new Point3i(1,1,1));
            final float isoLevel = Float.parseFloat(args[1]);
            // No smoothing and no cancel flag.
            isoSurfaceGenerator.setLevel(isoLevel, 0, null);
            for (ThreeDModelType modelType : ThreeDModelType.values())
            {
                // One file per model type, named isosurface.<extension>, written to the working
                // directory.
                final String fileName = "isosurface." + modelType.fileExtension;
                try (final ThreeDModelWriter modelWriter = new ThreeDModelWriter(modelType, fileName))
                {
                    modelWriter.writeModel(isoSurfaceGenerator);
                }
                System.out.println("Wrote " + fileName);
            }

            System.out.println("***PASSED***");
        }
        catch (InstantiationException e)
        {
            e.printStackTrace();
            System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
        }
        catch (IOException e)
        {
            e.printStackTrace();
            System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
        }
        catch (InvalidImageException e)
        {
            e.printStackTrace();
            System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
        }
        catch (CancelledException e)
        {
            e.printStackTrace();
            System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
        }
    } // end of main() method
} // end of IsoSurfaceGenerator class
