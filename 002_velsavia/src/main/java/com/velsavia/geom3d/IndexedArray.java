package com.velsavia.geom3d;

import com.jogamp.common.nio.Buffers;
import com.jogamp.opengl.GL2;
import com.velsavia.util.CancellableThread;
import com.velsavia.util.CancelledException;
import com.velsavia.util.LocaleIndependentFormats;
import com.velsavia.util.UIScaling;

import java.awt.Color;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

import lombok.SneakyThrows;

import org.jogamp.vecmath.Point3f;
import org.jogamp.vecmath.Point3i;
import org.jogamp.vecmath.Vector3f;

/**
 * A class used to hold shape data specified by coordinates in an indexed array.
 */
public abstract class IndexedArray implements Renderable, ThreeDModelWritable, AutoCloseable
{
    public static final Color DEFAULT_COLOUR = new Color(204, 205, 204);

    /**
     * The direct byte buffer storing the vertex data.
     */
    private ByteBuffer vertexByteBuffer;

    /**
     * The vertex array.
     */
    protected FloatBuffer vertexBuffer;

    /**
     * The direct byte buffer storing the normals data.
     */
    private ByteBuffer normalsByteBuffer;

    /**
     * The surface normals array.
     */
    protected FloatBuffer normalsBuffer;

    /**
     * The surface colour. Unused if per-vertex colour array coordinates were defined.
     */
    protected Color color = DEFAULT_COLOUR;

    /**
     * The direct byte buffer storing the color data.
     */
    private ByteBuffer colorsByteBuffer;

    /**
     * The colour array.
     */
    protected FloatBuffer colorsBuffer = null;

    /**
     * Data for the indexing of the vertex array.
     */
    protected int[] vertexIndices;

    /**
     * The sorted indexing of the vertices.
     */
    protected int[] sortedIndices;

    /**
     * The last flip applied to the coordinates.
     */
    private final Point3i flip = new Point3i(1, 1, 1);

    /**
     * The last transformation applied.
     */
    protected FloatBuffer lastTransformFB = null;

    /**
     * The scene element's extent in X, in world space. Set by setFoV().
     */
    float fovX;

    /**
     * The scene element's extent in Y, in world space. Set by setFoV().
     */
    float fovY;

    /**
     * The scene element's extent in Z, in world space. Set by setFoV().
     */
    float fovZ;

    /**
     * Opacity (value between 0.0 and 1.0) to be used for the 3D rendering.
     */
    protected float opacity;

    /**
     * Light shininess (angular focus of the lighting) to be used for the 3D rendering, in the range 0.0 to 1.0.
     */
    private float shininess;

    /**
     * The render mode for this element.
     */
    private RenderMode renderMode;

    /**
     * Constructor.
     *
     * @param nVertices   the number of vertices to be stored.
     * @param indices     the vertex indices to allow the vertices to be organised as triangles or quadrilaterals.
     * @param hasNormals  true if there are normals or not
     */
    IndexedArray(final int nVertices, final int[] indices, final boolean hasNormals)
    {
        // allocate a direct byte buffer of the required size, and convert it to a float buffer
        this.vertexByteBuffer = Buffers.newDirectByteBuffer(nVertices * 3 * Float.SIZE/8);
        // The float view shares the byte buffer's storage. 1000 vertices need 1000 * 3 * 4 = 12000
        // bytes, which is 3000 floats.
        this.vertexBuffer = this.vertexByteBuffer.asFloatBuffer();
        this.vertexIndices = indices;
        if (hasNormals)
        {   // allocate a direct byte buffer of the required size, and convert it to a float buffer
            this.normalsByteBuffer = Buffers.newDirectByteBuffer(nVertices * 3 * Float.SIZE/8);
            this.normalsBuffer = this.normalsByteBuffer.asFloatBuffer();
        }
        else
        {
            // A null normals buffer is what render and the writers check to skip lighting and
            // normal output.
            this.normalsByteBuffer = null;
            this.normalsBuffer = null;
        }
    }
    
    /**
     * Constructor, using the given indexed array of vertex coordinates.
     * @param coords the indexed coordinates.
     * @param indices     the vertex indices to allow the vertices to be organised as triangles or quadrilaterals.
     * @param hasNormals  true if there are normals or not
     */
    IndexedArray(final Point3f[] coords, final int[] indices, final boolean hasNormals)
    {
        // The vertex count comes from coords.length, so setCoordinates fills every slot.
        this(coords.length, indices, hasNormals);
        this.setCoordinates(coords);
    }

    /**
     * Gets the number of vertices in the array.
     */
    public int getVertexCount()
    {
        // Capacity is fixed at construction, so the vertex count never changes; each vertex takes
        // 3 floats.
        return this.vertexBuffer.capacity() / 3;
    }

    /**
     * Gets the number of indices in the indices array.
     */
    public int getIndexCount()
    {
        return this.vertexIndices.length;
    }

    /**
     * This returns the live buffer, so callers see later changes to it.
     */
    synchronized FloatBuffer getVertexBuffer()
    {
        return this.vertexBuffer;
    }

    synchronized FloatBuffer getColorsBuffer()
    {
        return colorsBuffer;
    }


    /**
     * Gets the vertex index of the given index point.
     */
    public int getCoordinateIndex(final int i)
    {
        return this.vertexIndices[i];
    }

    /**
     * Gets the vertex of a given index.
     *
     * @param i the index of the vertex.
     * @param c returned with the i'th vertex value.
     */
    public synchronized void getCoordinate(final int i, final Point3f c)
    {
        // Absolute gets leave the buffer position alone; vertex i starts at float 3 * i.
        c.x = this.vertexBuffer.get(3 * i + 0);
        c.y = this.vertexBuffer.get(3 * i + 1);
        c.z = this.vertexBuffer.get(3 * i + 2);
    }

    /**
     * Sets the vertex of a given index.
     *
     * @param i the index of the vertex.
     * @param c the value to be set.
     */
    public synchronized void setCoordinate(final int i, final Point3f c)
    {
        this.vertexBuffer.put(3 * i + 0, c.x);
        this.vertexBuffer.put(3 * i + 1, c.y);
        this.vertexBuffer.put(3 * i + 2, c.z);
    }

    /**
     * Gets all of the vertices.
     *
     * @param c returned with the vertex values, which must have been suitably allocated.
     */
    public synchronized void getCoordinates(final Point3f[] c)
    {
        // This reads c.length vertices, so c must not be longer than the vertex count and every
        // entry must be non-null.
        this.vertexBuffer.rewind();
        for (int i = 0; i < c.length; i++)
        {
            c[i].x = this.vertexBuffer.get();
            c[i].y = this.vertexBuffer.get();
            c[i].z = this.vertexBuffer.get();
        }
    }

    /**
     * Sets all the vertices.
     *
     * @param c the values to be set.
     */
    public synchronized void setCoordinates(final Point3f[] c)
    {
        // The loop is bounded by the vertex count, not by c.length, so c needs at least that many
        // entries.
        final int nVertices = this.getVertexCount();
        this.vertexBuffer.rewind();
        for (int i = 0; i < nVertices; i++)
        {
            if (c[i] != null)   // null entries are stored as the origin
            {
                this.vertexBuffer.put(c[i].x);
                this.vertexBuffer.put(c[i].y);
                this.vertexBuffer.put(c[i].z);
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
     * Gets the i'th normal of the IndexedArray.
     *
     * @param i the index of the normal to be returned.
     * @param normal returned with the i'th normal.
     */
    synchronized void getNormal(final int i, final Vector3f normal)
    {
        normal.x = this.normalsBuffer.get(3 * i + 0);
        normal.y = this.normalsBuffer.get(3 * i + 1);
        normal.z = this.normalsBuffer.get(3 * i + 2);
    }

    /**
     * Sets the i'th normal of the IndexedArray.
     *
     * @param i the index of the value to be set.
     * @param n the value to be set.
     */
    public synchronized void setNormal(final int i, final Vector3f n)
    {
        this.normalsBuffer.put(3 * i + 0, n.x);
        this.normalsBuffer.put(3 * i + 1, n.y);
        this.normalsBuffer.put(3 * i + 2, n.z);
    }

    /**
     * Sets the normals of the IndexedArray.
     *
     * @param n the values to be set.
     */
    public synchronized void setNormals(final Vector3f[] n)
    {
        final float[] f = new float[n.length * 3];
        int count = 0;
        for (Vector3f vector3f : n)
        {
            f[count++] = vector3f.x;
            f[count++] = vector3f.y;
            f[count++] = vector3f.z;
        }
        this.setNormals(f);
    }

    // If the float[] passed in is too large for the FloatBuffer you will get an exception.
    public synchronized void setNormals(final float[] n)
    {
        // Writing starts at vertex 0; a shorter array leaves the remaining normals unchanged.
        this.normalsBuffer.rewind();
        this.normalsBuffer.put(n);
    }

    /**
     * Gets the surface color. This is null if per-vertex color array coordinates were defined.
     */
    Color getColor()
    {
        return this.color;
    }

    /**
     * Sets the surface color and disables per-vertex color array coordinates, if any.
     */
    @Override
    public synchronized void setColor(final Color color)
    {
        // With the per-vertex buffer dropped, render falls back to this single colour.
        this.color = color;
        this.colorsByteBuffer = null;
        this.colorsBuffer = null;
    }

    /**
     * Sets the i'th colour of the IndexedArray, creating the colours direct byte buffer and float buffer if required.
     *
     * @param i     the index of the value to be set.
     * @param color the value to be set.
     */
    public synchronized void setColor(final int i, final Color color)
    {
        // On first use this allocates 4 floats (RGBA) per vertex and nulls the single colour so
        // render uses the array.
        if (this.colorsBuffer == null)
        {   // allocate direct byte buffer of right size and
            // then convert to float buffer
            this.colorsByteBuffer = Buffers.newDirectByteBuffer(this.getVertexCount() * 4 * Float.SIZE / 8);
            this.colorsBuffer = this.colorsByteBuffer.asFloatBuffer();
            this.color = null;
        }
        // Channels are scaled to 0..1, so 204 becomes 0.8. Alpha comes from the current opacity,
        // not from the Color.
        this.colorsBuffer.put(4 * i + 0, (float)color.getRed() / 255.0f);
        this.colorsBuffer.put(4 * i + 1, (float)color.getGreen() / 255.0f);
        this.colorsBuffer.put(4 * i + 2, (float)color.getBlue() / 255.0f);
        this.colorsBuffer.put(4 * i + 3, this.opacity);
    }

    /**
     * Sets all of the colors of the IndexedArray, overwriting any previous colors.
     *
     * @param colors the values to be set.
     */
    public synchronized void setColors(final Color[] colors)
    {
        // More colours than vertices overflows the buffer; fewer leaves the later vertices with
        // their old values.
        if (this.colorsBuffer == null)
        {   // allocate direct byte buffer of right size and convert to float buffer
            this.colorsByteBuffer = Buffers.newDirectByteBuffer(this.getVertexCount() * 4 * Float.SIZE / 8);
            this.colorsBuffer = this.colorsByteBuffer.asFloatBuffer();
        }
        this.color = null;
        this.colorsBuffer.rewind();
        for (final Color c : colors)
        {
            this.colorsBuffer.put((float)c.getRed() / 255.0f);
            this.colorsBuffer.put((float)c.getGreen() / 255.0f);
            this.colorsBuffer.put((float)c.getBlue() / 255.0f);
            this.colorsBuffer.put(this.opacity);
        }
    }

    /**
     * Flips the coordinates and normals of the IndexedArray.
     *
     * @param flipTo the required flip coordinates.
     */
    @Override
    @SneakyThrows
    public synchronized void setFlip(final Point3i flipTo, final CancellableThread.Flag cancelFlag)
    {
        // With components of +1 or -1, multiplying the current flip by the requested one gives the
        // change still needed. Current (1, -1, 1) and requested (1, 1, 1) give (1, -1, 1), which
        // undoes the Y flip.
        if (!this.flip.equals(flipTo))  // is the flip needed?
        {   // calculate scaling needed for each coordinate
            final int x = this.flip.x * flipTo.x;
            final int y = this.flip.y * flipTo.y;
            final int z = this.flip.z * flipTo.z;

            // flip the coordinates
            final float[] c = new float[this.vertexBuffer.capacity()];
            this.vertexBuffer.rewind();
            this.vertexBuffer.get(c);

            // check if the operation has been cancelled
            if (cancelFlag != null && cancelFlag.isSet())
                throw new CancelledException();

            final int nPts = c.length / 3;
            for (int p = 0; p < nPts; p++)
            {
                c[3 * p + 0] *= x;
                c[3 * p + 1] *= y;
                c[3 * p + 2] *= z;
            }

            // check if the operation has been cancelled
            if (cancelFlag != null && cancelFlag.isSet())
                throw new CancelledException();

            // check if the operation has been cancelled
            if (cancelFlag != null && cancelFlag.isSet())
                throw new CancelledException();

            // Nothing is written back until after the cancel checks, so a cancelled flip leaves
            // coordinates, normals and flip state untouched.
            this.vertexBuffer.rewind();
            this.vertexBuffer.put(c);
            if (this.normalsBuffer != null)
            {   // flip the normals
                this.normalsBuffer.rewind();
                // c is reused for the normals because both buffers hold nVertices * 3 floats.
                this.normalsBuffer.get(c);
                for (int p = 0; p < nPts; p++)
                {
                    c[3 * p + 0] *= x;
                    c[3 * p + 1] *= y;
                    c[3 * p + 2] *= z;
                }
                this.normalsBuffer.rewind();
                this.normalsBuffer.put(c);
            }
            // Coordinates have changed, so the cached transform is stale; the flip is recorded
            // last.
            this.clearTransform();
            this.flip.set(flipTo);
        }
    }

    /**
     * Clears the last transform applied.
     */
    synchronized void clearTransform()
    {
        this.lastTransformFB = null;
    }

    /**
     * Sets the opacity for this model (values between 0.0 and 1.0).
     *
     * @param opacity opacity value to be set.
     */
    @Override
    public void setOpacity(final float opacity)
    {
        // The stored value also sets the alpha of colours assigned later; existing per-vertex
        // alphas are overwritten below.
        this.opacity = opacity;
        synchronized (this)
        {
            if (this.colorsBuffer != null)
            {   // only bother if there is a color array
                final int nVertices = this.getVertexCount();
                for (int i = 0; i < nVertices; i++)
                    this.colorsBuffer.put(4 * i + 3, opacity);
            }
        }
    }

    /**
     * Gets the opacity for this model (values between 0.0 and 1.0).
     *
     * @return the opacity value.
     */
    @Override
    public float getOpacity()
    {
        return this.opacity;
    }

    /**
     * Sets the light shininess (angular focus of the lighting) to be used for the 3D rendering.
     * Values outside the range 0.0 to 1.0 will be limited to that range.
     *
     * @param shininess The shininess value to be set.
     */
    @Override
    public void setShininess(final float shininess)
    {
        // Out-of-range values are clamped, so 1.5 becomes 1.0 and -0.2 becomes 0.0.
        if (shininess < 0.0f)
            this.shininess = 0.0f;
        else if (shininess > 1.0f)
            this.shininess = 1.0f;
        else
            this.shininess = shininess;
    }

    /**
     * Gets the light shininess (angular focus of the lighting) to be used for the 3D rendering.
     *
     * @return the light shininess value.
     */
    float getShininess()
    {
        return this.shininess;
    }

    /**
     * Gets the render mode.
     */
    RenderMode getRenderMode()
    {
        return this.renderMode;
    }

    /**
     * Sets the render mode.
     *
     * @param renderMode render mode to be set.
     */
    @Override
    public void setRenderMode(final RenderMode renderMode)
    {
        this.renderMode = renderMode;
    }

    /**
     * Gets the scene element's extent in X, in world space.
     */
    @Override
    public float getFoVX()
    {
        return this.fovX;
    }

    /**
     * Gets the scene element's extent in Y, in world space.
     */
    @Override
    public float getFoVY()
    {
        return this.fovY;
    }

    /**
     * Gets the scene element's extent in Z, in world space.
     */
    @Override
    public float getFoVZ()
    {
        return this.fovZ;
    }

    /**
     * Sets the field of view.
     */
    protected void setFoV(float fovX, float fovY, float fovZ)
    {
        this.fovX = fovX;
        this.fovY = fovY;
        this.fovZ = fovZ;
    }

    /**
     * Sets the field of view, using the given array of points. The field of view is set to be symmetric about the
     * (0, 0, 0) point.
     *
     * @param points the array of Points to be used to find the field of view extents
     */
    public void setFoV(final Point3f[] points)
    {
        // The 0.001 floor keeps each extent from being zero: all-zero points give 0.002. X values
        // of -3 and 2 give fovX = 2 * 3 = 6.
        float maxVal = 0.001f;
        for (final Point3f point : points)
            if ((point.x < -maxVal) | (point.x > maxVal))
                maxVal = Math.abs(point.x);
        fovX = 2.0f * maxVal;

        maxVal = 0.001f;
        for (final Point3f point : points)
            if ((point.y < -maxVal) | (point.y > maxVal))
                maxVal = Math.abs(point.y);
        fovY = 2.0f * maxVal;

        maxVal = 0.001f;
        for (final Point3f point : points)
            if ((point.z < -maxVal) | (point.z > maxVal))
                maxVal = Math.abs(point.z);
        fovZ = 2.0f * maxVal;
    }

    /**
     * Transforms all the vertices of the IndexedArray and its normals and sets the new coordinates. Also resets
     * the field of view extents.
     *
     * @param affine an affine transform to be applied to the points and normals.
     */
    public synchronized void transform(final AffineTransform3D affine)
    {
        if (affine != null)
        {   // transform coordinates
            // Relative gets move the buffer position, so the buffer is rewound before reading.
            final int vertexCount = this.getVertexCount();
            final Point3f[] points = new Point3f[vertexCount];
            this.vertexBuffer.rewind();
            for (int i = 0; i < vertexCount; i++)
            {
                points[i] = new Point3f(this.vertexBuffer.get(), this.vertexBuffer.get(), this.vertexBuffer.get());
            }
            affine.transform(points, 0, points, 0, vertexCount);
            this.setCoordinates(points);

            // The extents are taken from the transformed points, not the old ones.
            setFoV(points); // reset the field of view

            // transform normals
            if (this.normalsBuffer != null)
            {
                final Vector3f[] normals = new Vector3f[vertexCount];
                this.normalsBuffer.rewind();
                for (int i = 0; i < vertexCount; i++)
                {
                    normals[i] = new Vector3f(this.normalsBuffer.get(), this.normalsBuffer.get(), this.normalsBuffer.get());
                    affine.transform(normals[i]);
                }
                this.setNormals(normals);
            }
        }
    }

    /**
     * Renders this object.
     *
     * @param gl the OpenGL drawing context to be used for the rendering.
     */
    protected void render(final GL2 gl)
    {
        // Point size and line width follow the UI scale, so they stay visible on scaled displays.
        final float pointSize       = UIScaling.getUIScale();
        final float lineWidth       = pointSize;

        gl.glPointSize(pointSize);
        gl.glLineWidth(lineWidth);
        // Lighting is used only when there are normals to light with.
        if (this.normalsBuffer != null)
            gl.glEnable(GL2.GL_LIGHTING);
        else
            gl.glDisable(GL2.GL_LIGHTING);

        synchronized (this)
        {   // tell OpenGL about the vertex array
            // Rewinding makes OpenGL read from the first vertex, since the pointer starts at the
            // buffer position.
            this.vertexBuffer.rewind();
            gl.glEnableClientState(GL2.GL_VERTEX_ARRAY);
            gl.glVertexPointer(3, GL2.GL_FLOAT, 0, vertexBuffer);

            if (this.normalsBuffer != null)
            {   // tell OpenGL about the normals array
                this.normalsBuffer.rewind();
                gl.glEnableClientState(GL2.GL_NORMAL_ARRAY);
                gl.glNormalPointer(GL2.GL_FLOAT, 0, normalsBuffer);
            }
            else
                gl.glDisableClientState(GL2.GL_NORMAL_ARRAY);

            if (this.colorsBuffer != null)
            {   // tell OpenGL about the colours array
                this.colorsBuffer.rewind();
                gl.glEnableClientState(GL2.GL_COLOR_ARRAY);
                // 4 components (RGBA) per vertex, tightly packed with a stride of 0.
                gl.glColorPointer(4, GL2.GL_FLOAT, 0, colorsBuffer);
                // Colour material lets the per-vertex colours drive ambient and diffuse reflection
                // while lighting is on.
                gl.glColorMaterial(GL2.GL_FRONT_AND_BACK, GL2.GL_AMBIENT_AND_DIFFUSE);
                gl.glEnable(GL2.GL_COLOR_MATERIAL);
            }
            else
            {   // set the colour
                // The colour must be non-null here. It is set both as the current colour (unlit
                // case) and as the material (lit case).
                gl.glColor4f((float)this.color.getRed() / 255.0f, (float)this.color.getGreen() / 255.0f, (float)this.color.getBlue() / 255.0f, this.opacity);
                gl.glDisableClientState(GL2.GL_COLOR_ARRAY);
                gl.glDisable(GL2.GL_COLOR_MATERIAL);
                gl.glMaterialfv(GL2.GL_FRONT_AND_BACK, GL2.GL_AMBIENT_AND_DIFFUSE, FloatBuffer.wrap(new float[]{(float)this.color.getRed() / 255.0f, (float)this.color.getGreen() / 255.0f, (float)this.color.getBlue() / 255.0f, this.opacity}));
            }

            // set the shininess
            float shininess = this.getShininess();
            gl.glMaterialfv(GL2.GL_FRONT_AND_BACK, GL2.GL_SPECULAR, FloatBuffer.wrap(new float[]{shininess, shininess, shininess, this.opacity}));
            // OpenGL's shininess exponent runs from 0 to 128, so 0.5 maps to 64.
            gl.glMaterialfv(GL2.GL_FRONT_AND_BACK, GL2.GL_SHININESS, FloatBuffer.wrap(new float[]{shininess * 128.0f}));
        }
    }

    @Override
    public synchronized void writeModel(final ThreeDModelType modelType, final PrintStream out)
    {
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

    abstract void writeVRML(PrintStream out);

    abstract void writeOBJ(PrintStream out);

    abstract void writeSTL(PrintStream out);

    protected void writeVRML(final PrintStream out, final int verticesPerPolygon)
    {
        out.println(" geometry IndexedFaceSet {");

        // write coordinates
        int nVertices = this.getVertexCount();
        out.println("  coord Coordinate {");
        out.println("   point [");
        this.vertexBuffer.rewind();
        for (int i = 0; i < nVertices; i++)
        {
            out.print("  " + this.vertexBuffer.get() + ", " + this.vertexBuffer.get() + ", " + this.vertexBuffer.get());
            if (i != nVertices - 1)
                out.println(",");
            else
                out.println();
        }
        out.println("   ]");
        out.println("  }");

        if (this.normalsBuffer != null)
        {   // write out normals
            out.println("  normal Normal {");
            out.println("   vector [");
            this.normalsBuffer.rewind();
            for (int i = 0; i < nVertices; i++)
            {
                out.print("  " + this.normalsBuffer.get() + ", " + this.normalsBuffer.get() + ", " + this.normalsBuffer.get());
                if (i != nVertices - 1)
                    out.println(",");
                else
                    out.println();
            }
            out.println("   ]");
            out.println("  }");
        }

        if (this.colorsBuffer != null)
        {   // write out colours
            out.println("  color Color {");
            out.println("   color [");
            this.colorsBuffer.rewind();
            for (int i = 0; i < nVertices; i++)
            {   // the 4th (alpha) color is not written
                // Colours are written to three decimal places and only RGB is written.
                out.print("  " + LocaleIndependentFormats.THREE_DP_FORMAT.format(this.colorsBuffer.get()) + ", " + LocaleIndependentFormats.THREE_DP_FORMAT.format(this.colorsBuffer.get()) + ", " + LocaleIndependentFormats.THREE_DP_FORMAT.format(this.colorsBuffer.get()));
                if (i != nVertices - 1)
                    out.println(",");
                else
                    out.println();
                // Reading the alpha keeps the buffer aligned at the start of the next vertex.
                this.colorsBuffer.get(); // the opacity
            }
            out.println("   ]");
            out.println("  }");
        }
        // Integer division drops any trailing indices that do not fill a polygon: 10 indices with
        // triangles give 3 polygons. Each polygon ends with -1 as IndexedFaceSet expects.
        final int nPolygons = this.vertexIndices.length / verticesPerPolygon;
        out.println("  coordIndex [");
        for (int polygon = 0; polygon < nPolygons; polygon++)
        {
            out.print("    ");
            for (int index = 0; index < verticesPerPolygon; index++)
                out.print(Integer.toString(this.vertexIndices[verticesPerPolygon * polygon + index]) + ", ");
            if (polygon != nPolygons - 1)
                out.println("-1,");
            else
                out.println("-1");
        }
        out.println("  ]");
        out.println(" }");
    }

    protected void writeOBJ(final PrintStream out, final int verticesPerPolygon)
    {
        // write coordinates
        final int nVertices = this.getVertexCount();
        this.vertexBuffer.rewind();
        for (int i = 0; i < nVertices; i++)
            out.println("v " + this.vertexBuffer.get() + " " + this.vertexBuffer.get() + " " + this.vertexBuffer.get());

        if (this.normalsBuffer != null)
        {   // write out normals
            this.normalsBuffer.rewind();
            for (int i = 0; i < nVertices; i++)
                out.println("vn " + this.normalsBuffer.get() + " " + this.normalsBuffer.get() + " " + this.normalsBuffer.get());
        }
        final int nPolygons = this.vertexIndices.length / verticesPerPolygon;
        for (int polygon = 0; polygon < nPolygons; polygon++)
        {
            out.print("f ");
            // OBJ indices are 1-based, so vertex 0 is written as "1//1". When there are normals, the
            // v//vn form pairs each vertex with the normal of the same number.
            for (int index = 0; index < verticesPerPolygon; index++)
                out.print(Integer.toString(this.vertexIndices[verticesPerPolygon * polygon + index] + 1) + (this.normalsBuffer != null ? "//" + Integer.toString(this.vertexIndices[verticesPerPolygon * polygon + index] + 1) : "") + " ");
            out.println();
        }
    }

    /**
     * Dispose of resources.
     * <p>
     * This makes the object unusable.
     */
    @Override
    public void close()
    {
        // Once the references are cleared, later calls that touch the buffers fail with
        // NullPointerException.
        this.vertexByteBuffer = null;
        this.vertexBuffer = null;

        this.normalsByteBuffer = null;
        this.normalsBuffer = null;

        this.color = null;

        this.colorsByteBuffer = null;
        this.colorsBuffer = null;

        this.vertexIndices = null;
        this.sortedIndices = null;
    }
}
