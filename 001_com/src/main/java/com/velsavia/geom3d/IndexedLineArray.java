package com.velsavia.geom3d;

import com.jogamp.opengl.GL2;
import com.velsavia.util.CancellableThread;

import java.awt.Color;
import java.io.PrintStream;
import java.nio.FloatBuffer;

import org.jogamp.vecmath.Point3f;

/**
 * Class that represents an OpenGL IndexedLineArray.
 */
public
class IndexedLineArray extends IndexedArray
    implements Renderable, ThreeDModelWritable
    {
    /** Thread to sort line indices in z order. */
    private IndexedLineArray$IndexSorterThread indexSorterThread = null;

    /** Copy of the transform that the running sorter thread was started for. */
    private FloatBuffer sortingTransformFB = null;

    /** Synchronisation lock for sorted indices. */
    final Object sortedIndicesLock = new Object();

    /**
     * Constructor with specified line colour and opacity.
     *
     * @param coords     the coordinates.
     * @param indices    array of coordinate indices for each line primitive.
     * @param lineColour the line colour.
     * @param opacity    the opacity.
     */
    public IndexedLineArray(final Point3f[] coords,
                     final int[] indices,
                     final Color lineColour,
                     final float opacity)
        {
        // Built without normals, so lines are drawn unlit.
        super(coords, indices, false);

        // The colour is set first. With no per-vertex buffer, setOpacity then only stores the
        // field that render uses.
        this.setColor(lineColour);
        this.setOpacity(opacity);
        this.setRenderMode(RenderMode.WIRE_FRAME);

        // set the field of view
        this.setFoV(coords);
        }

    /**
     * Gets the vertex indices. Uses {@code sortedIndices} if it has been set, otherwise
     * {@code vertexIndices}.
     *
     * @param transform the current OpenGL transform.
     *
     * @return the vertex indices in back-to-front order, if possible.
     */
    private int[] getVertexIndices(final FloatBuffer transform)
        {
        // A new back-to-front sort starts whenever the transform differs from the one the current
        // sortedIndices were made for, unless a running sort is already for this transform.
        // Rendering does not wait for it.
        if (!OpenGLTransform.equals(transform, this.lastTransformFB)
            && !(this.indexSorterThread != null && this.indexSorterThread.isAlive()
                 && this.sortingTransformFB != null
                 && OpenGLTransform.equals(transform, this.sortingTransformFB))) // re-sort in other thread
            {
            if (this.indexSorterThread != null && this.indexSorterThread.isAlive())
                {
                // The old sorter is stopped and joined before a new one starts, so an older sort
                // cannot publish its result after a newer one.
                this.indexSorterThread.stopMe();  // interrupts any possible sort
                // wait for it to finish
                try
                    {
                    // The sorter thread's own code locks only vertexIndices and sortedIndicesLock,
                    // never this object, so joining while render holds this object's lock does not
                    // wait on itself.
                    this.indexSorterThread.join();
                    }
                catch (InterruptedException e)
                    {
                    // ignore
                    }
                }
            // start a new one
            this.indexSorterThread = new IndexedLineArray$IndexSorterThread(this, transform);
            this.indexSorterThread.start();
            final FloatBuffer src = transform.duplicate();
            src.rewind();
            final FloatBuffer copy = FloatBuffer.allocate(src.remaining());
            copy.put(src);
            copy.rewind();
            this.sortingTransformFB = copy;
            }

        synchronized (this.sortedIndicesLock)
            {
            // Until the first sort completes, the unsorted indices are drawn. Each sort publishes
            // a fresh array, so the returned one can be read after the lock is released.
            if (this.sortedIndices != null)  // use sorted indices, if possible
                return this.sortedIndices;
            }
        return this.vertexIndices;  // use unsorted indices, otherwise
        }

    /**
     * Renders the geometry.
     *
     * @param myGL      the graphic pipeline in which to render.
     * @param transform the current OpenGL transform.
     */
    @Override
    public void render(final GL2 myGL, final FloatBuffer transform)
        {
        // The base class sets up lighting and material state; the lines themselves are drawn below
        // in immediate mode.
        super.render(myGL);

        synchronized (this)
            {
            float red, green, blue, opacity;
            final int[] vertexIndices = this.getVertexIndices(transform);

            // With per-vertex colours, color is null and each endpoint's colour is set in the loop
            // instead.
            if (this.color != null)
                {
                red = (float)this.color.getRed() / 255.0F;
                green = (float)this.color.getGreen() / 255.0F;
                blue = (float)this.color.getBlue() / 255.0F;
                opacity = this.opacity;
                myGL.glColor4f(red, green, blue, opacity);
                }

            // render all line segments
            myGL.glBegin(GL2.GL_LINES);
            int idx1, idx2, vert;
            // Two indices per line; an odd trailing index is ignored.
            final int nPrimitives = vertexIndices.length / 2;
            for (int i = 0; i < nPrimitives; i++)
                {
                idx1 = vertexIndices[2 * i];
                idx2 = vertexIndices[2 * i + 1];

                if (this.colorsBuffer != null)
                    {
                    vert = idx1;
                    // Each endpoint gets its own RGBA (4 floats per vertex), so OpenGL blends the
                    // colour along the line.
                    myGL.glColor4f(this.colorsBuffer.get(4 * vert + 0),
                          this.colorsBuffer.get(4 * vert + 1),
                          this.colorsBuffer.get(4 * vert + 2),
                          this.colorsBuffer.get(4 * vert + 3));
                    }
                // Absolute gets at 3 floats per vertex leave the buffer position unchanged.
                myGL.glVertex3f(this.vertexBuffer.get(3 * idx1 + 0),
                       this.vertexBuffer.get(3 * idx1 + 1),
                       this.vertexBuffer.get(3 * idx1 + 2));

                if (this.colorsBuffer != null)
                    {
                    vert = idx2;
                    myGL.glColor4f(this.colorsBuffer.get(4 * vert + 0),
                          this.colorsBuffer.get(4 * vert + 1),
                          this.colorsBuffer.get(4 * vert + 2),
                          this.colorsBuffer.get(4 * vert + 3));
                    }
                myGL.glVertex3f(this.vertexBuffer.get(3 * idx2 + 0),
                       this.vertexBuffer.get(3 * idx2 + 1),
                       this.vertexBuffer.get(3 * idx2 + 2));
                }
            myGL.glEnd();
            } // synchronized
        }

    /**
     * Sets the object cut out. Does nothing for line arrays.
     *
     * @param cutOutLocation the location of the cut out.
     * @param cutOutType     the cut-out type.
     * @param cancelledFlag  a flag that may be polled for cancellation.
     */
    synchronized void setCutOut(Point3f cutOutLocation,
                        CutOutType cutOutType,
                        CancellableThread.Flag cancelledFlag)
        {
        }

    /**
     * Writes VRML data.
     *
     * @param out the <code>PrintStream</code> to direct the output to.
     */
    @Override
    synchronized void writeVRML(final PrintStream out)
        {
        // use the generic method
        super.writeVRML(out, 2);
        }

    /**
     * Writes OBJ data.
     *
     * @param out the <code>PrintStream</code> to direct the output to.
     */
    @Override
    synchronized void writeOBJ(final PrintStream out)
        {
        // use the generic method
        super.writeOBJ(out, 2);
        }

    /**
     * Writes STL data. Not supported for line arrays, so nothing is written.
     *
     * @param out the <code>PrintStream</code> to direct the output to.
     */
    @Override
    synchronized void writeSTL(final PrintStream out)
        {
        }
    }
