package com.velsavia.geom3d;

import com.jogamp.opengl.GL;
import com.jogamp.opengl.GL2;
import com.velsavia.util.CancellableThread;

import java.awt.Color;
import java.io.PrintStream;
import java.nio.FloatBuffer;
import java.util.concurrent.CancellationException;

import org.jogamp.vecmath.Point3f;

/**
 * Specifies how a set of locations in 3D space are organised into lines.
 * <p>
 * The locations in space are in an array of {@link org.jogamp.vecmath.Point3f} objects.
 * Lines are defined by an array of integers giving the indices of the start and end
 * points of each line.
 */
public class IndexedLineArray extends IndexedArray implements Renderable,
                                                              ThreeDModelWritable
{
    /**
     * The indexSorterThread, which sorts the vertices to avoid artefacts due to OpenGL
     * rendering order.
     */
    private IndexSorterThread indexSorterThread = null;

    /**
     * A lock to ensure that the sortedIndices do not get updated while in use.
     */
    final Object sortedIndicesLock = new Object();

    /**
     * Constructor for IndexedLineArray.
     *
     * @param vertices  all the vertices that make up the indexed array.
     * @param indices   the indices of the lines - defined as pairs of
     *                  consecutive indices.
     * @param color     the color to be used to render this IndexedLineArray.
     * @param opacity   the opacity of this IndexedLineArray.
     */
    public IndexedLineArray(final  Point3f[] vertices,
                            final  int[]     indices,
                            final  Color     color,
                            final  float     opacity)
    {
        // The superclass is built without vertex normals; lines have no surface to shade.
        super(vertices, indices, false);
        this.setColor(color);
        this.setOpacity(opacity);
        this.setRenderMode(RenderMode.WIRE_FRAME);
        // The field of view is taken from the vertex positions passed in.
        this.setFoV(vertices);
    } // constructor


    /**
     * Gets the vertex indices to use to display the vertex arrays.
     *
     * @param transformFB  the transformation applied to the OpenGL scene.
     *
     * @return an array of vertex indices in back-to-front order, or the unsorted indices
     * if sorting has not yet completed.
     */
    private int[] getVertexIndices(final FloatBuffer transformFB)
    {

        // A new sort starts only when the transform differs from the one recorded by the last sort
        // that finished, and from the one a running sort is for.
        if (!OpenGLTransform.equals(transformFB, // new transformation?
                lastTransformFB)
                && !(indexSorterThread != null && indexSorterThread.isAlive()
                     && OpenGLTransform.equals(transformFB, indexSorterThread.transformFB)))
        {
            if (indexSorterThread != null) // thread already exists?
            {
                if (indexSorterThread.isAlive()) // thread still running?
                {
                    // Stopping and joining the old thread before starting a new one means only one
                    // sorter can publish sortedIndices at a time.
                    indexSorterThread.stopMe();
                    try
                    {
                        indexSorterThread.join();
                    }
                    catch (InterruptedException ie)
                    {
                    }
                }
            }
            indexSorterThread = new IndexSorterThread(this, transformFB);
            indexSorterThread.start();
        }

        // check if the sorted indices are available
        synchronized (sortedIndicesLock)
        {
            // Until a new sort publishes, these may be the indices sorted for an earlier
            // transform.
            if (sortedIndices != null)
            {
                return sortedIndices;
            }
        }

        // return the unsorted vertices
        return this.vertexIndices;
    } // getVertexIndices()


    /**
     * Render this Renderable with the given GL2.
     *
     * @param gl          the GL2 to use for rendering.
     * @param transformFB the OpenGL transformation buffer.
     */
    @Override
    public void render(final GL2 gl, final FloatBuffer transformFB)
    {
        // set up the basic modes etc.
        super.render(gl);

        // Drawing holds the object's monitor, as do the synchronized export methods, so an export
        // and a draw do not interleave.
        synchronized (this)
        {
            int[] vIndices = this.getVertexIndices(transformFB); // indices to use to display the verts

            // Color components run from 0 to 255 and are scaled to 0..1. The alpha comes from
            // opacity, not from the Color's own alpha.
            if (this.color != null)
                gl.glColor4f((float) this.color.getRed() / 255.0f,
                        (float) this.color.getGreen() / 255.0f,
                        (float) this.color.getBlue() / 255.0f,
                        this.opacity);

            gl.glBegin(GL.GL_LINES);
            // Indices are taken in pairs, and a trailing odd index is ignored. For example, 7
            // indices give 3 lines.
            int nLines = vIndices.length / 2;
            for (int i = 0; i < nLines; i++) {
                int idx1 = vIndices[2*i];
                int idx2 = vIndices[2*i+1];
                // Per-vertex colours, when present, replace the uniform colour set above.
                // colorsBuffer holds 4 floats (RGBA) per vertex and vertexBuffer holds 3. For
                // vertex 5 the colour is at 20..23 and the position at 15..17.
                if (this.colorsBuffer != null)
                    gl.glColor4f(this.colorsBuffer.get(4 * idx1),
                            this.colorsBuffer.get(4 * idx1 + 1),
                            this.colorsBuffer.get(4 * idx1 + 2),
                            this.colorsBuffer.get(4 * idx1 + 3));
                gl.glVertex3f(this.vertexBuffer.get(3 * idx1),
                        this.vertexBuffer.get(3 * idx1 + 1),
                        this.vertexBuffer.get(3 * idx1 + 2));
                if (this.colorsBuffer != null)
                    gl.glColor4f(this.colorsBuffer.get(4 * idx2),
                            this.colorsBuffer.get(4 * idx2 + 1),
                            this.colorsBuffer.get(4 * idx2 + 2),
                            this.colorsBuffer.get(4 * idx2 + 3));
                gl.glVertex3f(this.vertexBuffer.get(3 * idx2),
                        this.vertexBuffer.get(3 * idx2 + 1),
                        this.vertexBuffer.get(3 * idx2 + 2));
            }
            gl.glEnd();

        }
    } // render()


    /**
     * Cut this Renderable at the specified location (no-op in this case).
     *
     * @param location   a location on the object to cut at,
     *                   in internal 3D object coordinates.
     * @param cutOutType the type of cut to apply.
     * @param stopFlag   a flag that may be set to abandon the operation.
     */
    synchronized void setCutOut(final Point3f location, final CutOutType cutOutType, final CancellableThread.Flag stopFlag) { } // do nothing


    /* the same thing in both cases */
    @Override
    synchronized void writeVRML(final PrintStream stream)
    {
        // 2 is the number of vertex indices per primitive.
        super.writeVRML(stream, 2);
    }


    @Override
    synchronized void writeOBJ(final PrintStream stream)
    {
        super.writeOBJ(stream, 2);
    }


    @Override
    synchronized void writeSTL(final PrintStream stream)
    {
        // not implemented
    }


    /**
     * A Thread designed to sort the indices of the lines so that they can be displayed in back-to-front
     * order to avoid OpenGL artefacts.
     */
    class IndexSorterThread extends Thread
    {
        private final FloatBuffer transformFB;
        private volatile CancellableParallelSorter sorter;
        final private CancellableThread.Flag stopFlag = new CancellableThread.Flag();
        final IndexedLineArray owner;


        /**
         * Constructor for IndexSorterThread.
         *
         * @param ila     the IndexedLineArray that we will co-ordinate with.
         * @param transformFB the transformation to be applied to the OpenGL scene.
         */
        IndexSorterThread(final IndexedLineArray ila, final FloatBuffer transformFB)
        {
            super();
            this.owner = ila;
            this.transformFB = transformFB;
        } // IndexSorterThread constructor


        /**
         * Stop this thread at its next convenient opportunity.
         */
        void stopMe()
        {
            this.stopFlag.set();
            if (this.sorter != null)
                this.sorter.cancel(true);

        } // stopMe


        /**
         * The body of the thread:
         * <ul>
         *    <li>calculate the elevation of the lines along the z axis of the transformation
         *    <li>sort the lines into increasing order of z-value
         *    <li>set the <code>sortedIndices</code> in the {@link IndexedLineArray}.
         * </ul>
         */
        @Override
        public void run()
        {
            // z-axis components of the transformation
            float[] transform = new float[3];
            // Elements 2, 6 and 10 of the column-major 4x4 matrix form its third row. Their dot
            // product with a point gives its eye-space z. The translation term is left out because
            // it shifts every z by the same amount and cannot change the order.
            transform[0] = transformFB.get(2);
            transform[1] = transformFB.get(6);
            transform[2] = transformFB.get(10);

            int nLines = owner.vertexIndices.length / 2;
            final int[] sortedIndices = new int[owner.vertexIndices.length];
            final ComparableLine[] comparableLines = new ComparableLine[nLines];

            // compute the z value of each line to sort on
            synchronized (owner.vertexIndices)
            {
                for (int i = 0; i < nLines; i++)
                {
                    // The line's depth is taken from its first endpoint only.
                    comparableLines[i] = new ComparableLine(this, owner.vertexIndices, 2*i, 2*i+1, transform);
                    // Returning early leaves the owner's sortedIndices and lastTransformFB
                    // untouched.
                    if (this.stopFlag.isSet())
                        return;
                }
            }

            // The sorter is assigned only here, so a stopMe call made before this point just sets
            // the flag.
            this.sorter = new CancellableParallelSorter<>(comparableLines);
            if (this.stopFlag.isSet())
                return;
            try
            {
                // Lines end up in ascending z order. In eye space farther points have more
                // negative z, so the farthest line is drawn first.
                this.sorter.invoke();

                int idx = 0;
                for (final ComparableLine comparableLine : comparableLines)
                {
                    sortedIndices[idx++] = comparableLine.idx1;
                    sortedIndices[idx++] = comparableLine.idx2;
                    if (this.stopFlag.isSet())
                        return;
                }

                // sort successful, now copy the indices to the array
                synchronized (owner.sortedIndicesLock)
                {
                    owner.sortedIndices = sortedIndices;
                    owner.lastTransformFB = transformFB;
                }
            }
            catch (final CancellationException e)
            {   // nothing to do, just quit
            }

        } // run() method


        /** Class to order the lines in terms of their z value. */
        class ComparableLine implements Comparable<ComparableLine>
        {
            final float z;
            final int idx1, idx2; // indices representing end points of line
            final IndexSorterThread indexSorterThread;

            ComparableLine(final IndexSorterThread indexSorterThread, final int[] vertexIndices, final int firstIdx, final int secondIdx, final float[] transform)
            {
                float x, y, zOld; // vertex location
                this.indexSorterThread = indexSorterThread;
                x = indexSorterThread.owner.vertexBuffer.get(3* vertexIndices[firstIdx]);
                y = indexSorterThread.owner.vertexBuffer.get(3* vertexIndices[firstIdx] + 1);
                zOld = indexSorterThread.owner.vertexBuffer.get(3* vertexIndices[firstIdx] + 2);
                // This is the first endpoint's z after the rotation part of the transform.
                this.z = x * transform[0] + y * transform[1] + zOld * transform[2]; // this is z after application of the transform
                this.idx1 = vertexIndices[firstIdx];
                this.idx2 = vertexIndices[secondIdx];
            }


            @Override
            public int compareTo(final ComparableLine o)
            {
                // The order is ascending by z, and equal depths compare as 0.
                if (this.z > o.z)
                    return 1;
                else if (this.z < o.z)
                    return -1;
                else
                    return 0;
            }


        } // nested ComparableLine class

        
    } // IndexSorterThread class

} // IndexedLineArray class
