package com.velsavia.geom3d;

import com.jogamp.common.nio.Buffers;
import com.jogamp.opengl.GL2;
import com.velsavia.io.DirectBufferDeallocator;
import com.velsavia.util.CancellableThread;
import com.velsavia.util.CancelledException;
import com.velsavia.util.LocaleIndependentFormats;
import com.velsavia.util.UIScaling;

import java.awt.Color;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

import org.jogamp.vecmath.Point3f;
import org.jogamp.vecmath.Point3i;
import org.jogamp.vecmath.Vector3f;

/**
 * An abstract class that represents OpenGL indexed arrays.
 * <p>
 * Implementation note: the coordinates are stored in a direct float buffer
 * rather than as {@code Point3f} objects. Similarly for normals and colours.
 * <p>
 * The close() method should be called after use to free the direct buffers.
 */
public
abstract class IndexedArray implements Renderable, ThreeDModelWritable, AutoCloseable
    {
    /**
     * Uniform colour used until setColor replaces it or a per-vertex colour takes over.
     */
    public static final Color DEFAULT_COLOUR = new Color(204, 205, 204);

    /** Direct byte buffer backing the vertex array. */
    private final ByteBuffer vertexByteBuffer;

    /** Vertex array. */
    protected final FloatBuffer vertexBuffer;

    /**
     * Direct byte buffer backing normalsBuffer; null when the array was built without normals.
     */
    private final ByteBuffer normalsByteBuffer;

    /** normals array. */
    protected final FloatBuffer normalsBuffer;

    /** Color to use if colorsBuffer is null. */
    protected Color color = DEFAULT_COLOUR;

    /**
     * Direct byte buffer backing colorsBuffer, allocated on the first per-vertex colour and
     * dropped again by setColor(Color).
     */
    private ByteBuffer colorsByteBuffer;

    /** Colors array for each vertex. */
    protected FloatBuffer colorsBuffer = null;

    /** Array of indices into the vertex array. */
    protected final int[] vertexIndices;

    /** Sorted indices into the vertex array. */
    protected int[] sortedIndices;

    /**
     * Transform the current sortedIndices were sorted for. clearTransform sets it to null so the
     * next render asks for a new sort.
     */
    protected FloatBuffer lastTransformFB = null;

    /**
     * Keeps track of the current flipping, because we have to
     * make sure that we have undone the current flip before
     * applying another one.
     * <p>
     * Values of 1 mean no flip, while values of -1 mean a flip.
     */
    private final Point3i flip = new Point3i(1, 1, 1);

    /**
     * Full extent along x: twice the largest absolute x coordinate, as set by setFoV.
     */
    float fovX;

    /**
     * Full extent along y, derived the same way as fovX.
     */
    float fovY;

    /**
     * Full extent along z, derived the same way as fovX.
     */
    float fovZ;

    /** Opacity: 0.0 is completely transparent, 1.0 is completely opaque. */
    protected float opacity;

    /**
     * Shininess.
     * <p>
     * For no specular highlights, set to 0.0. For very shiny surfaces set to
     * 1.0.
     */
    private float shininess;

    /** Render mode. */
    private RenderMode renderMode;

    /**
     * Constructs without setting any coordinates.
     *
     * @param nCoords       the number coordinates.
     * @param coordIndices  array of indices into the coordinate array.
     * @param useNormals    do we want to support normals?
     */
    IndexedArray(final int nCoords, final int[] coordIndices, final boolean useNormals)
        {
        // Three 4-byte floats per vertex, so 10 vertices take 120 bytes. The capacity fixes the
        // vertex count for the life of the object, because getVertexCount derives it from this
        // buffer. A direct buffer is needed for glVertexPointer.
        this.vertexByteBuffer = Buffers.newDirectByteBuffer(nCoords * 3 * (Float.SIZE / Byte.SIZE));
        this.vertexBuffer = this.vertexByteBuffer.asFloatBuffer();
        // The index array is kept by reference, so later changes to the caller's array change what
        // is rendered and written. The sorter thread also locks on it.
        this.vertexIndices = coordIndices;

        // Without normals the array is drawn unlit and normals are left out of VRML and OBJ
        // output. getNormal and setNormal then throw NullPointerException.
        if (useNormals)
            {
            this.normalsByteBuffer = Buffers.newDirectByteBuffer(nCoords * 3 * (Float.SIZE / Byte.SIZE));
            this.normalsBuffer = this.normalsByteBuffer.asFloatBuffer();
            }
        else
            {
            this.normalsByteBuffer = null;
            this.normalsBuffer = null;
            }
        }

    /**
     * Constructs and sets the coordinates.
     *
     * @param coords       the coordinates.
     * @param coordIndices array of indices into the coordinate array.
     * @param useNormals   do we want to support normals?
     */
    IndexedArray(final Point3f[] coords, final int[] coordIndices, final boolean useNormals)
        {
        this(coords.length, coordIndices, useNormals);
        // Null entries in coords are stored as the origin.
        this.setCoordinates(coords);
        }

    /**
     * Returns the number of vertices.
     *
     * @return the number of vertices.
     */
    public int getVertexCount()
        {
        // Uses capacity rather than limit, so the count does not depend on where relative gets and
        // puts left the buffer.
        return this.vertexBuffer.capacity() / 3;
        }

    /**
     * Returns the number of vertex indices.
     *
     * @return the number of vertex indices.
     */
    public int getIndexCount()
        {
        return this.vertexIndices.length;
        }

    /**
     * Returns a reference to the vertex buffer.
     *
     * @return a reference to the vertex buffer.
     */
    synchronized FloatBuffer getVertexBuffer()
        {
        return this.vertexBuffer;
        }

    /**
     * Returns a reference to the colours buffer.
     *
     * @return a reference to the colours buffer.
     */
    synchronized FloatBuffer getColorsBuffer()
        {
        return this.colorsBuffer;
        }

    /**
     * Gets the coordinate index stored at a position in the index list.
     *
     * @param vertexNumber the position in the index list.
     *
     * @return the index.
     */
    public int getCoordinateIndex(final int vertexNumber)
        {
        // Returns a vertex number, not a coordinate.
        return this.vertexIndices[vertexNumber];
        }

    /** Gets a coordinate. */
    public synchronized void getCoordinate(final int vertexNumber, final Point3f coord)
        {
        // Absolute gets leave the buffer position unchanged.
        coord.x = this.vertexBuffer.get(3 * vertexNumber + 0);
        coord.y = this.vertexBuffer.get(3 * vertexNumber + 1);
        coord.z = this.vertexBuffer.get(3 * vertexNumber + 2);
        }

    /**
     * Sets a coordinate.
     *
     * @param vertexNumber the vertex number.
     * @param coord        the coordinate.
     */
    public synchronized void setCoordinate(final int vertexNumber, final Point3f coord)
        {
        this.vertexBuffer.put(3 * vertexNumber + 0, coord.x);
        this.vertexBuffer.put(3 * vertexNumber + 1, coord.y);
        this.vertexBuffer.put(3 * vertexNumber + 2, coord.z);
        }

    /**
     * Gets the coordinates.
     *
     * @param coords the coordinates.
     */
    public synchronized void getCoordinates(final Point3f[] coords)
        {
        // Reads coords.length vertices from the start. The elements must already exist, and asking
        // for more vertices than are stored throws BufferUnderflowException.
        this.vertexBuffer.rewind();
        for (int i = 0; i < coords.length; i++)
            {
            coords[i].x = this.vertexBuffer.get();
            coords[i].y = this.vertexBuffer.get();
            coords[i].z = this.vertexBuffer.get();
            }
        }

    /**
     * Sets the coordinates.
     *
     * @param coords the coordinates.
     */
    public synchronized void setCoordinates(final Point3f[] coords)
        {
        // Exactly getVertexCount entries are read. A shorter array throws
        // ArrayIndexOutOfBoundsException, and extra entries are ignored.
        final int nCoords = this.getVertexCount();

        this.vertexBuffer.rewind();
        for (int i = 0; i < nCoords; i++)
            {
            if (coords[i] != null)
                {
                this.vertexBuffer.put(coords[i].x);
                this.vertexBuffer.put(coords[i].y);
                this.vertexBuffer.put(coords[i].z);
                }
            else
                {
                this.vertexBuffer.put(0.0f);
                this.vertexBuffer.put(0.0f);
                this.vertexBuffer.put(0.0f);
                }
            }
        }

    /**
     * Reads the normal by absolute index. Only valid when the array was constructed with normals.
     */
    synchronized void getNormal(final int vertexNumber, final Vector3f normal)
        {
        normal.x = this.normalsBuffer.get(3 * vertexNumber + 0);
        normal.y = this.normalsBuffer.get(3 * vertexNumber + 1);
        normal.z = this.normalsBuffer.get(3 * vertexNumber + 2);
        }

    /**
     * Sets a normal.
     *
     * @param vertexNumber the vertex number.
     * @param normal       the normal.
     */
    public synchronized void setNormal(final int vertexNumber, final Vector3f normal)
        {
        this.normalsBuffer.put(3 * vertexNumber + 0, normal.x);
        this.normalsBuffer.put(3 * vertexNumber + 1, normal.y);
        this.normalsBuffer.put(3 * vertexNumber + 2, normal.z);
        }

    /**
     * Flattens the normals to x, y, z triples, so 2 normals give 6 floats. Every element must be
     * non-null.
     */
    public synchronized void setNormals(final Vector3f[] normals)
        {
        final float[] data = new float[3 * normals.length];
        int idx = 0;
        for (Vector3f normal : normals)
            {
            data[idx++] = normal.x;
            data[idx++] = normal.y;
            data[idx++] = normal.z;
            }
        this.setNormals(data);
        }

    /**
     * Writes from index 0. An array longer than the buffer throws BufferOverflowException; a
     * shorter one leaves the remaining normals unchanged.
     */
    public synchronized void setNormals(final float[] normals)
        {
        this.normalsBuffer.rewind();
        this.normalsBuffer.put(normals);
        }

    Color getColor()
        {
        return this.color;
        }

    /**
     * Sets the color.
     *
     * @param color the uniform color. Overwrites any previous specific colors set with {@code setColor(int, Color)} or {@code setColors(Color[])}.
     */
    @Override
    public synchronized void setColor(final Color color)
        {
        this.color = color;
        // With no colour buffer, render falls back to this uniform colour.
        this.colorsByteBuffer = null;
        this.colorsBuffer = null;

        DirectBufferDeallocator.deallocate();
        }

    /**
     * Sets a per-vertex color, overwriting any previous per-vertex color.
     * Note that the opacity is taken from the last opacity set using
     * {@code setOpacity}.
     *
     * @param vertexNumber the vertex number.
     * @param color        the color. Call {@code setOpacity()} first, if necessary.
     */
    public synchronized void setColor(final int vertexNumber, final Color color)
        {
        // Allocated on first use with 4 floats (RGBA) per vertex, so 10 vertices take 160 bytes.
        // Vertices not yet coloured keep zeros, alpha included, because new direct buffers are
        // zero-filled.
        if (this.colorsBuffer == null)
            {
            // allocate a buffer for colors
            this.colorsByteBuffer = Buffers.newDirectByteBuffer(4 * this.getVertexCount() * (Float.SIZE / Byte.SIZE));
            this.colorsBuffer = this.colorsByteBuffer.asFloatBuffer(); // colors
            this.color = null;
            }
        // Components are scaled from 0–255 to 0–1, so 204 becomes 0.8. The Color's own alpha is
        // ignored and the current opacity is used instead.
        this.colorsBuffer.put(4 * vertexNumber + 0, color.getRed() / 255.0F);
        this.colorsBuffer.put(4 * vertexNumber + 1, color.getGreen() / 255.0F);
        this.colorsBuffer.put(4 * vertexNumber + 2, color.getBlue() / 255.0F);
        this.colorsBuffer.put(4 * vertexNumber + 3, this.opacity);
        }

    /**
     * Sets a per-vertex colors, overwriting any previous per-vertex color.
     * The opacity is taken from the last opacity set using {@code setOpacity}.
     *
     * @param color the color.
     */
    public synchronized void setColors(final Color[] color)
        {
        // Fills from vertex 0 in array order. More colours than vertices throws
        // BufferOverflowException; with fewer, the later vertices keep their previous colour.
        if (this.colorsBuffer == null)
            {
            // allocate a buffer for colors
            this.colorsByteBuffer = Buffers.newDirectByteBuffer(4 * this.getVertexCount() * (Float.SIZE / Byte.SIZE));
            this.colorsBuffer = this.colorsByteBuffer.asFloatBuffer(); // colors
            }

        this.color = null;
        this.colorsBuffer.rewind();
        for (Color aColor : color)
            {
            this.colorsBuffer.put(aColor.getRed() / 255.0F);
            this.colorsBuffer.put(aColor.getGreen() / 255.0F);
            this.colorsBuffer.put(aColor.getBlue() / 255.0F);
            this.colorsBuffer.put(this.opacity);
            }
        }

    /**
     * Flips the surface (if necessary) in any of the x, y or z directions.
     *
     * @param newFlip       an object specifying the flip.
     * @param cancelledFlag a flag that is polled for cancellation; may be null.
     */
    @Override
    public synchronized void setFlip(final Point3i newFlip, final CancellableThread.Flag cancelledFlag)
        {
        try
            {
            // If the requested flip is already applied, this is a no-op, so repeated calls never
            // flip twice.
            if (!this.flip.equals(newFlip))  // we haven't applied this flip yet
                {
                // Each factor is ±1, and flipping twice restores a coordinate. Current -1 with new
                // -1 gives 1 (no change); current -1 with new 1 gives -1 (undo).
                final int xFlip = this.flip.x * newFlip.x;  // undoes previous flip and does new one
                final int yFlip = this.flip.y * newFlip.y;  // undoes previous flip and does new one
                final int zFlip = this.flip.z * newFlip.z;  // undoes previous flip and does new one

                // One scratch array the size of the whole vertex buffer; it is reused for the
                // normals, which have the same capacity.
                final float[] coords = new float[this.vertexBuffer.capacity()];
                this.vertexBuffer.rewind();
                this.vertexBuffer.get(coords);
                // Cancellation is only checked before any buffer is written, so a cancelled call
                // leaves both the coordinates and the flip state unchanged.
                if (cancelledFlag != null && cancelledFlag.isSet())
                    throw new CancelledException();
                final int nCoords = coords.length / 3;
                for (int vIndex = 0; vIndex < nCoords; vIndex++)
                    {
                    coords[3 * vIndex + 0] *= xFlip;
                    coords[3 * vIndex + 1] *= yFlip;
                    coords[3 * vIndex + 2] *= zFlip;
                    }
                if (cancelledFlag != null && cancelledFlag.isSet())
                    throw new CancelledException();

                if (cancelledFlag != null && cancelledFlag.isSet())
                    throw new CancelledException();

                this.vertexBuffer.rewind();
                this.vertexBuffer.put(coords);

                // Normals get the same sign changes so that lighting still matches the geometry.
                if (this.normalsBuffer != null)
                    {
                    this.normalsBuffer.rewind();
                    this.normalsBuffer.get(coords);
                    for (int vIndex = 0; vIndex < nCoords; vIndex++)
                        {
                        coords[3 * vIndex + 0] *= xFlip;
                        coords[3 * vIndex + 1] *= yFlip;
                        coords[3 * vIndex + 2] *= zFlip;
                        }
                    this.normalsBuffer.rewind();
                    this.normalsBuffer.put(coords);
                    }

                // force a re-sort of the indices (if necessary)
                this.clearTransform();

                // The flip is recorded only after both buffers are rewritten.
                this.flip.set(newFlip);
                }
            }
        catch (Throwable t)
            {
            // rethrow unchanged, without declaring it
            throw sneakyThrow(t);
            }
        }

    /**
     * Clears the last transform, forcing a re-sort of the indices (if necessary).
     */
    synchronized void clearTransform()
        {
        this.lastTransformFB = null;
        }

    /**
     * Sets the object opacity.
     *
     * @param opacity 0.0 is completely transparent, 1.0 is completely opaque.
     */
    @Override
    public void setOpacity(final float opacity)
        {
        // The field is written outside the lock. Only the per-vertex alpha update below holds it.
        this.opacity = opacity;

        // Existing per-vertex colours get the new alpha. Colours set later take it from the field.
        synchronized (this)
            {
            if (this.colorsBuffer != null)  // set per-vertex opacities
                {
                final int nCoords = this.getVertexCount();
                for (int i = 0; i < nCoords; i++)
                    {
                    this.colorsBuffer.put(4 * i + 3, opacity);
                    }
                }
            }
        }

    /**
     * Gets the object opacity.
     *
     * @return the opacity (0.0 is completely transparent, 1.0 is completely opaque).
     */
    @Override
    public float getOpacity()
        {
        return this.opacity;
        }

    /**
     * Sets the object shininess (specular highlights).
     *
     * @param shininess 0.0 for no specular highlights, 1.0 for very shiny surfaces.
     */
    @Override
    public void setShininess(float shininess)
        {
        // Clamped to [0, 1], so 1.5 becomes 1.0. render scales the result to OpenGL's 0–128 range.
        if (shininess < 0.0f)
            shininess = 0.0f;
        if (shininess > 1.0f)
            shininess = 1.0f;

        this.shininess = shininess;
        }

    /**
     * Gets the object shininess.
     *
     * @return the shininess value, 1.0 being very shiny.
     */
    float getShininess()
        {
        return this.shininess;
        }

    RenderMode getRenderMode()
        {
        return this.renderMode;
        }

    /**
     * Sets the render mode for this array.
     *
     * @param mode the render mode.
     */
    @Override
    public void setRenderMode(final RenderMode mode)
        {
        this.renderMode = mode;
        }

    /**
     * Gets the maximum field of view in the X direction.
     *
     * @return the field of view, in world coordinates.
     */
    @Override
    public float getFoVX()
        {
        return this.fovX;
        }

    /**
     * Gets the maximum field of view in the Y direction.
     *
     * @return the field of view, in world coordinates.
     */
    @Override
    public float getFoVY()
        {
        return this.fovY;
        }

    /**
     * Gets the maximum field of view in the Z direction.
     *
     * @return the field of view, in world coordinates.
     */
    @Override
    public float getFoVZ()
        {
        return this.fovZ;
        }

    /**
     * Sets the field of view (in world coordinates).
     *
     * @param fovX the maximum field of view in the X direction.
     * @param fovY the maximum field of view in the Y direction.
     * @param fovZ the maximum field of view in the Z direction.
     */
    protected void setFoV(final float fovX, final float fovY, final float fovZ)
        {
        this.fovX = fovX;
        this.fovY = fovY;
        this.fovZ = fovZ;
        }

    /**
     * Determines the maximum field of view in each direction from
     * a set of coordinates.
     *
     * @param coords the coordinates
     */
    public void setFoV(final Point3f[] coords)
        {
        // set the field of view
        float fov = 0.001f;
        // Starting at 0.001 keeps the extent non-zero (0.002) for an empty or all-zero set. The
        // bound grows to each larger absolute value, so x from -3 to 2 gives fovX 6. Null elements
        // throw NullPointerException.
        for (Point3f coord : coords)
            {
            if (coord.x < -fov | coord.x > fov)
                {
                fov = Math.abs(coord.x);
                }
            }
        this.fovX = 2.0f * fov;  // coordinates extend both +ve and -ve

        fov = 0.001f;
        for (Point3f coord : coords)
            {
            if (coord.y < -fov | coord.y > fov)
                {
                fov = Math.abs(coord.y);
                }
            }
        this.fovY = 2.0f * fov;  // coordinates extend both +ve and -ve

        fov = 0.001f;
        for (Point3f coord : coords)
            {
            if (coord.z < -fov | coord.z > fov)
                {
                fov = Math.abs(coord.z);
                }
            }
        this.fovZ = 2.0f * fov;  // coordinates extend both +ve and -ve
        }

    /**
     * Transforms this indexed array.
     *
     * @param affine the transformation to apply.
     */
    public synchronized void transform(final AffineTransform3D affine)
        {
        // A null transform leaves the array unchanged.
        if (affine != null)
            {
            final int nCoords = this.getVertexCount();
            final Point3f[] coords = new Point3f[nCoords];
            this.vertexBuffer.rewind();
            for (int i = 0; i < nCoords; i++)
                {
                // Java evaluates arguments left to right, so the three relative gets yield x, y, z
                // in order.
                coords[i] = new Point3f(this.vertexBuffer.get(), this.vertexBuffer.get(), this.vertexBuffer.get());
                }

            // transform them
            affine.transform(coords, 0, coords, 0, nCoords);

            // put them back
            this.setCoordinates(coords);

            // set the field of view
            this.setFoV(coords);

            // transform the normals too, if there are any
            if (this.normalsBuffer != null)
                {
                final Vector3f[] normals = new Vector3f[nCoords];
                this.normalsBuffer.rewind();
                for (int i = 0; i < nCoords; i++)
                    {
                    normals[i] = new Vector3f(this.normalsBuffer.get(), this.normalsBuffer.get(), this.normalsBuffer.get());
                    affine.transform(normals[i]);
                    }

                // put them back
                this.setNormals(normals);
                }
            }
        }

    /**
     * Renders the geometry.
     *
     * @param myGL the graphic pipeline in which to render.
     */
    protected void render(final GL2 myGL)
        {
        // set the point size and line width, corrected for the UI scaling
        final float scaleFactor = UIScaling.getUIScale();
        // Point size and line width are in pixels, so they are scaled to keep the same apparent
        // size on scaled displays.
        myGL.glPointSize(scaleFactor);
        myGL.glLineWidth(scaleFactor);

        // Lighting needs normals, so arrays without them are drawn unlit.
        if (this.normalsBuffer != null)
            myGL.glEnable(GL2.GL_LIGHTING);
        else
            {
            myGL.glDisable(GL2.GL_LIGHTING);
            }

        synchronized (this)
            {
            // Rewinding makes OpenGL read from element 0, because JOGL passes the buffer from its
            // current position.
            this.vertexBuffer.rewind();
            myGL.glEnableClientState(GL2.GL_VERTEX_ARRAY);
            // Stride 0 means tightly packed x, y, z triples.
            myGL.glVertexPointer(3, GL2.GL_FLOAT, 0, this.vertexBuffer);
            if (this.normalsBuffer != null)
                {
                this.normalsBuffer.rewind();
                myGL.glEnableClientState(GL2.GL_NORMAL_ARRAY);
                myGL.glNormalPointer(GL2.GL_FLOAT, 0, this.normalsBuffer);
                }
            else
                {
                // Client state is shared across the GL context. Disabling it stops a normal array
                // enabled by another object from being read here.
                myGL.glDisableClientState(GL2.GL_NORMAL_ARRAY);
                }

            if (this.colorsBuffer != null)
                {
                this.colorsBuffer.rewind();
                myGL.glEnableClientState(GL2.GL_COLOR_ARRAY);
                // Four components: RGB plus the per-vertex opacity.
                myGL.glColorPointer(4, GL2.GL_FLOAT, 0, this.colorsBuffer);
                // With colour material on, the per-vertex colours drive ambient and diffuse
                // lighting.
                myGL.glColorMaterial(GL2.GL_FRONT_AND_BACK, GL2.GL_AMBIENT_AND_DIFFUSE);
                myGL.glEnable(GL2.GL_COLOR_MATERIAL);
                }
            else // not colorsBuffer
                {
                // This branch needs a non-null color. The per-vertex setters null it, but they
                // also allocate colorsBuffer, so this branch is then skipped.
                myGL.glColor4f(this.color.getRed() / 255.0F, this.color.getGreen() / 255.0F, this.color.getBlue() / 255.0F, this.opacity);
                myGL.glDisableClientState(GL2.GL_COLOR_ARRAY);
                myGL.glDisable(GL2.GL_COLOR_MATERIAL);
                // The material is set as well, because with lighting on and colour material off,
                // glColor alone does not colour lit surfaces.
                myGL.glMaterialfv(GL2.GL_FRONT_AND_BACK, GL2.GL_AMBIENT_AND_DIFFUSE,
                         FloatBuffer.wrap(new float[]{this.color.getRed() / 255.0F, this.color.getGreen() / 255.0F, this.color.getBlue() / 255.0F, this.opacity}));
                }

            final float shininess = this.getShininess();
            // Grey specular highlight whose strength is the shininess; alpha carries the opacity.
            myGL.glMaterialfv(GL2.GL_FRONT_AND_BACK, GL2.GL_SPECULAR,
                     FloatBuffer.wrap(new float[]{shininess, shininess, shininess, this.opacity}));
            // The OpenGL shininess exponent ranges from 0 to 128, so a shininess of 0.5 becomes
            // 64.
            myGL.glMaterialfv(GL2.GL_FRONT_AND_BACK, GL2.GL_SHININESS,
                     FloatBuffer.wrap(new float[]{shininess * 128.0f}));
            }
        }

    /**
     * Writes a 3D model.
     *
     * @param modelType  the model type (e.g. VRML).
     * @param out        the <code>PrintStream</code> to direct the output to.
     *
     * @throws UnsupportedOperationException if this method has not been implemented for the selected Model Type.
     */
    @Override
    public synchronized void writeModel(final ThreeDModelType modelType, final PrintStream out)
        {
        // A null modelType throws NullPointerException from the enum switch.
        switch (modelType)
            {
            case VRML:
                this.writeVRML(out);
                break;
            case OBJ:
                this.writeOBJ(out);
                break;
            case STL:
                this.writeSTL(out);
                break;
            default:
                throw new UnsupportedOperationException("writing to " + modelType + " is not implemented");
            }
        }

    /**
     * Writes VRML data.
     *
     * @param out the <code>PrintStream</code> to direct the output to.
     */
    abstract void writeVRML(final PrintStream out);

    /**
     * Writes OBJ data.
     *
     * @param out the <code>PrintStream</code> to direct the output to.
     */
    abstract void writeOBJ(final PrintStream out);

    /**
     * Writes STL data.
     *
     * @param out the <code>PrintStream</code> to direct the output to.
     */
    abstract void writeSTL(final PrintStream out);

    /**
     * Writes VRML data to a <code>PrintStream</code>.
     *
     * @param out                  the <code>PrintStream</code> to direct the output to.
     * @param numIndicesPerPrimitive the number of indices per primitive (e.g. 2 for lines).
     */
    protected void writeVRML(final PrintStream out, final int numIndicesPerPrimitive)
        {
        out.println(" geometry IndexedFaceSet {");

        int i;
        final int nCoords = this.getVertexCount();
        out.println("  coord Coordinate {");
        out.println("   point [");
        // Relative gets move the shared buffer positions, so this is called with the lock held, as
        // writeModel does.
        this.vertexBuffer.rewind();
        for (i = 0; i < nCoords; i++)
            {
            // String concatenation uses Float.toString, which always writes '.' as the decimal
            // point.
            out.print("  " + this.vertexBuffer.get() + ", " + this.vertexBuffer.get() + ", " + this.vertexBuffer.get());
            if (i != nCoords - 1)
                out.println(",");
            else
                out.println();
            }
        out.println("   ]");
        out.println("  }");

        if (this.normalsBuffer != null)
            {
            out.println("  normal Normal {");
            out.println("   vector [");
            this.normalsBuffer.rewind();
            for (i = 0; i < nCoords; i++)
                {
                out.print("  " + this.normalsBuffer.get() + ", " + this.normalsBuffer.get() + ", " + this.normalsBuffer.get());
                if (i != nCoords - 1)
                    out.println(",");
                else
                    out.println();
                }
            out.println("   ]");
            out.println("  }");
            }

        if (this.colorsBuffer != null)
            {
            out.println("  color Color {");
            out.println("   color [");
            this.colorsBuffer.rewind();
            for (i = 0; i < nCoords; i++)
                {
                // Colours use a locale-independent three-decimal format. Alpha is dropped because
                // a VRML Color holds RGB only.
                out.print("  " + LocaleIndependentFormats.THREE_DP_FORMAT.format(this.colorsBuffer.get()) + ", " +
                                 LocaleIndependentFormats.THREE_DP_FORMAT.format(this.colorsBuffer.get()) + ", " +
                                 LocaleIndependentFormats.THREE_DP_FORMAT.format(this.colorsBuffer.get()));
                if (i != nCoords - 1)
                    out.println(",");
                else
                    out.println();
                this.colorsBuffer.get(); // skip over opacity
                }
            out.println("   ]");
            out.println("  }");
            }

        // Integer division drops trailing indices that don't fill a primitive: 7 indices at 2 per
        // primitive give 3 primitives.
        final int nPrimitives = this.vertexIndices.length / numIndicesPerPrimitive;

        int j;
        out.println("  coordIndex [");
        for (i = 0; i < nPrimitives; i++)
            {
            out.print("    ");
            for (j = 0; j < numIndicesPerPrimitive; j++)
                out.print(Integer.toString(this.vertexIndices[i * numIndicesPerPrimitive + j]) + ", ");
            // Every primitive ends with -1, the VRML index terminator.
            if (i != nPrimitives - 1) // not last primitive
                out.println("-1,");
            else
                out.println("-1");
            }
        out.println("  ]");

        out.println(" }");
        }

    /**
     * Writes OBJ data to a <code>PrintStream</code>.
     *
     * @param out                  the <code>PrintStream</code> to direct the output to.
     * @param numIndicesPerPrimitive the number of indices per primitive (e.g. 2 for lines).
     */
    protected void writeOBJ(final PrintStream out, final int numIndicesPerPrimitive)
        {
        final int nCoords = this.getVertexCount();
        this.vertexBuffer.rewind();
        for (int i = 0; i < nCoords; i++)
            {
            // Vertices are written in buffer order, so vertex i becomes OBJ index i + 1.
            out.println("v " + this.vertexBuffer.get() + " " + this.vertexBuffer.get() + " " + this.vertexBuffer.get());
            }

        if (this.normalsBuffer != null)
            {
            this.normalsBuffer.rewind();
            for (int i = 0; i < nCoords; i++)
                {
                out.println("vn " + this.normalsBuffer.get() + " " + this.normalsBuffer.get() + " " + this.normalsBuffer.get());
                }
            }

        // As in VRML output, trailing indices that don't fill a primitive are not written.
        final int nSurfaces = this.vertexIndices.length / numIndicesPerPrimitive;

        // each face vertex refers to the vertex and, when there are normals, the normal of the same
        // (1-based) index
        for (int i = 0; i < nSurfaces; i++)
            {
            out.print("f ");
            for (int ii = 0; ii < numIndicesPerPrimitive; ii++)
                out.print(Integer.toString(this.vertexIndices[i * numIndicesPerPrimitive + ii] + 1) +
                          (this.normalsBuffer != null ? "//" + Integer.toString(this.vertexIndices[i * numIndicesPerPrimitive + ii] + 1) : "") + " ");
            out.println();
            }
        }

    /**
     * Frees the direct byte buffers.
     */
    @Override
    public void close()
        {
        DirectBufferDeallocator.deallocate();
        }

    /**
     * The unchecked cast is erased, so any Throwable, checked or not, propagates unwrapped without
     * being declared. The return type lets callers write "throw sneakyThrow(t)".
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T
        {
        throw (T) thrown;
        }
    }
