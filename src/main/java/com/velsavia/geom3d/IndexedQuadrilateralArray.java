package com.velsavia.geom3d;

import com.jogamp.common.nio.Buffers;
import com.jogamp.opengl.GL;
import com.jogamp.opengl.GL2;
import com.velsavia.geom3d.stl.Facet;
import com.velsavia.util.CancellableThread;

import java.awt.Color;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.concurrent.CancellationException;

import org.jogamp.vecmath.Point3f;
import org.jogamp.vecmath.Vector3f;

/**
 * Specifies how a set of locations in 3D space
 * are organised into quadrilaterals.
 * <p>
 * Faces are defined by groups of four consecutive integers, as
 * elements of the <code>vertexIndices</code>
 * array, as indexes into the vertex list.
 * <p>
 * If desired, normals can be associated with each vertex to specify the unit vector that is perpendicular to the surface
 * at that point.
 */
public class IndexedQuadrilateralArray extends IndexedArray implements Renderable, ThreeDModelWritable,
        AutoCloseable
{
    /**
     * The indexSorterThread, which sorts the vertices to avoid artefacts due to OpenGL rendering order.
     */
    private IndexSorterThread indexSorterThread = null;


    /**
     * A lock to ensure that the sortedIndices do not get updated while in use.
     */
    final Object sortedIndicesLock = new Object();


    /** the index buffer for filled rendering. */
    ByteBuffer indicesByteBuffer = null;
    IntBuffer indicesIntBuffer = null;


    /** the index buffer for wire-frame rendering. */
    ByteBuffer wireFrameIndicesByteBuffer = null;
    IntBuffer wireFrameIndicesIntBuffer = null;


    /**
     * Constructor for IndexedQuadrilateralArray.
     *
     * @param vertices               the number of vertices that make up the indexed array.
     * @param indices                the indices of the faces
     *                               - defined as quadruplets of
     *                               consecutive indices.
     * @param vertexNormalsAvailable <code>true</code> if vertex normals are  available,
     *                               <code>false</code> otherwise.
     * @param isColored              <code>true</code> if this Renderable is to contain information about the colour of the
     *                               object's surface.
     * @param opacity                the opacity of the Renderable.
     */
    public IndexedQuadrilateralArray(final int vertices,
                                     final int[] indices, final boolean vertexNormalsAvailable,
                                     final boolean isColored, final float opacity)
    {
        // The superclass is given only a vertex count; the vertex positions are filled in
        // elsewhere.
        super(vertices, indices, vertexNormalsAvailable);

        // create vertex colours
        if (isColored)
        {
            // Per-vertex colours exist only when isColored is set, and every vertex starts grey.
            Color[] colors = new Color[vertices];
            for (int i = 0; i < vertices; i++)
                colors[i] = Color.GRAY;
            this.setColors(colors);
        }
        this.opacity = opacity;
        
        // Quadrilaterals default to filled rendering.
        this.setRenderMode(RenderMode.FILLED);
    } // constructor


    /**
     * Gets the face indices to use to display the facets.
     *
     * @param transformFB the transformation applied to the OpenGL scene.
     *
     * @return an array of vertex indices in back-to-front order, or the unsorted indices
     * if sorting has not yet completed.
     */
    synchronized int[] getVertexIndices(final FloatBuffer transformFB)
    {

        if (!OpenGLTransform.equals(transformFB, // new transformation?
                lastTransformFB))
        {
            if (indexSorterThread != null) // thread already exists?
            {
                if (indexSorterThread.isAlive()) // thread still running?
                {
                    indexSorterThread.stopMe(); // will remove transform
                    try
                    {
                        indexSorterThread.join();
                    }
                    catch (InterruptedException ie)
                    {
                    }
                }
            }
            // The new thread's constructor records this transform at once, so calls with the same
            // transform do not restart the sort while it runs.
            indexSorterThread = new IndexSorterThread(this, transformFB);
            indexSorterThread.start();
        }

        // check if the sorted indices are available
        synchronized (sortedIndicesLock)
        {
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

        // Each face uses 4 vertex indices.
        final int indexBufferSize = 4;

        synchronized (this)
        {
            int[] vIndices = this.getVertexIndices(transformFB); // indices to use to display the facets

            if (this.getRenderMode() == RenderMode.WIRE_FRAME) // rendering as wire framework?
            {
            	int nFaces = vIndices.length / indexBufferSize;
            	
        	   	// The wire-frame buffer holds a single quad (4 ints, 16 bytes) and is reused for
        	   	// every face.
        	   	if (this.wireFrameIndicesByteBuffer == null) { // check if wireframe buffer has been allocated
        	   		// Generate the Java-side index buffer for the wireframe
        	   		this.wireFrameIndicesByteBuffer = Buffers.newDirectByteBuffer(4 * indexBufferSize);
        	    	
        	   		this.wireFrameIndicesIntBuffer = wireFrameIndicesByteBuffer.asIntBuffer();
        	   	}
        	   	if (this.wireFrameIndicesIntBuffer != null) {
        			// layout the buffer
        	   		int indexBase = 0;
        	   		for (int i = 0; i < nFaces; i++) {
        	   			// Rewinding before the puts makes each face overwrite positions 0..3.
        	   			this.wireFrameIndicesIntBuffer.rewind();
        	   			// write the vertex indices
        	   			for (int j = 0; j < indexBufferSize; j++) {
        					this.wireFrameIndicesIntBuffer.put(vIndices[j + indexBase]);
        	   			}
        	   			// A second rewind is needed because the puts left the position at 4, and
        	   			// GL reads from the current position.
        	   			this.wireFrameIndicesIntBuffer.rewind();
        	   			// GL_LINE_LOOP closes each outline back to its first vertex, with one draw
        	   			// call per face.
        	   			gl.glDrawElements(GL.GL_LINE_LOOP, indexBufferSize, GL.GL_UNSIGNED_INT, this.wireFrameIndicesIntBuffer);
            	   		indexBase += indexBufferSize;
        	   		}
        	   		// Dropping the filled-mode buffer forces it to be allocated again on the next
        	   		// filled render.
        	   		this.indicesByteBuffer = null;
        	   	}
            }
            else // render with colour
            {
            	// The buffer is sized at 4 bytes per index for the whole index array. Sorted
            	// indices have the same length.
            	if (this.indicesByteBuffer == null) { // check if buffer has been allocated
            		// Generate the Java-side index buffer
            		this.indicesByteBuffer = Buffers.newDirectByteBuffer(this.vertexIndices.length * 4);
        	    	
            		this.indicesIntBuffer = indicesByteBuffer.asIntBuffer();
            	}
            	
            	if (this.indicesIntBuffer != null) {
            		// layout the buffer
            		for (int i = 0; i < vIndices.length; i++) { // write the vertex indices
            			// Each put advances the buffer position, so the rewind below returns it to
            			// the start before drawing.
            			this.indicesIntBuffer.put(vIndices[i]);
            		}
            		this.indicesIntBuffer.rewind();
            	    // POINTS mode draws the same index buffer as single points instead of quads.
            	    int mode = GL2.GL_QUADS;
            	    if (getRenderMode() == RenderMode.POINTS)
            	    	mode = GL.GL_POINTS;
            	    
            	    gl.glDrawElements(mode, vIndices.length, GL.GL_UNSIGNED_INT, this.indicesIntBuffer);
            	}
            }
        }
    } // render()


    /* the same thing in both cases */
    @Override
    synchronized void writeVRML(PrintStream stream)
    {
        // 4 is the number of vertex indices per primitive.
        super.writeVRML(stream, 4);
    }


    @Override
    synchronized void writeOBJ(PrintStream stream)
    {
        super.writeOBJ(stream, 4);
    }


    @Override
    synchronized void writeSTL(PrintStream stream)
    {
        // The relative get() calls below read vertices in sequence from position 0.
        this.vertexBuffer.rewind();
        int nVerts = this.getVertexCount();
        int nQuads = this.vertexIndices.length / 4;

        Point3f[] vertices = new Point3f[nVerts];

        for (int i = 0; i < nVerts; i++)
        {
            // Java evaluates arguments left to right, so the three reads give x, y and z in that
            // order.
            vertices[i] = new Point3f(vertexBuffer.get(), vertexBuffer.get(), vertexBuffer.get());
        }

        for (int i = 0; i < nQuads; i++)        // for each quad
        {
            Point3f p1 = vertices[this.vertexIndices[4 * i]],
                    p2 = vertices[this.vertexIndices[4 * i + 1]],
                    p3 = vertices[this.vertexIndices[4 * i + 2]],
                    p4 = vertices[this.vertexIndices[4 * i + 3]];

            // each quad is written as two triangular facets
            new Facet(p1, p2, p3, (Vector3f) null).writeText(stream);
            // The quad is split along its p1-p3 diagonal. Both triangles keep the quad's vertex
            // order, and no normal is supplied.
            new Facet(p3, p4, p1, (Vector3f) null).writeText(stream);
        }
    } // writeSTL()


    /**
     * Cleanup any buffer data that we created.
     */
    @Override
    public void close()
    {
        // Clearing these references lets the next render allocate fresh index buffers.
        super.close();
    	this.indicesByteBuffer = null;
    	this.indicesIntBuffer = null;
    	this.wireFrameIndicesByteBuffer = null;
    	this.wireFrameIndicesIntBuffer = null;
    } // close()


    /**
     * A Thread designed to sort the indices of the facets so that they can be displayed in back-to-front
     * order to avoid OpenGL artefacts.
     */
    class IndexSorterThread extends Thread
    {
        private final FloatBuffer transformFB;
        private volatile CancellableParallelSorter<ComparableQuadrilateral> sorter;
        final private CancellableThread.Flag stopFlag = new CancellableThread.Flag();
        final IndexedQuadrilateralArray owner;


        /**
         * Constructor for IndexSorterThread.
         *
         * @param iqa     the IndexedQuadrilateralArray that we will co-ordinate with.
         * @param transformFB the transformation to be applied to the OpenGL scene.
         */
        IndexSorterThread(final IndexedQuadrilateralArray iqa, final FloatBuffer transformFB)
        {
            super();
            this.owner = iqa;
            this.transformFB = transformFB;
            // The transform is recorded before sorting starts. A cancelled or stopped run clears
            // it again so the next render re-sorts.
            iqa.lastTransformFB = transformFB;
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
         * <li>calculate the elevation of the quadrilaterals along the z axis of the transformation
         * <li>sort the quadrilaterals into increasing order of z-value</li>
         * <li>set the <code>sortedIndices</code> in the {@link IndexedQuadrilateralArray}.</li>
         * </ul>
         */
        @Override
        public void run()
        {
            // z-axis components of the transformation
            float[] transform = new float[3];
            transform[0] = transformFB.get(2);
            transform[1] = transformFB.get(6);
            transform[2] = transformFB.get(10);

            int nFaces = owner.vertexIndices.length / 4;
            final int[] sortedIndices = new int[owner.vertexIndices.length];
            final ComparableQuadrilateral[] comparableQuadrilaterals = new ComparableQuadrilateral[nFaces];

            // compute the z value of each quadrilateral to sort on
            for (int i = 0; i < nFaces; i++)
            {
                comparableQuadrilaterals[i] = new ComparableQuadrilateral(this, 4*i, 4*i+1, 4*i+2, 4*i+3, transform);
                if (this.stopFlag.isSet())
                {
                    // Clearing the recorded transform makes the next getVertexIndices call start a
                    // new sort.
                    owner.lastTransformFB = null;
                    return;
                }
            }

            // The sorter is assigned only here, so a stopMe call made before this point just sets
            // the flag.
            this.sorter = new CancellableParallelSorter<>(comparableQuadrilaterals);
            if (this.stopFlag.isSet())
            {
                owner.lastTransformFB = null;
                return;
            }
            try
            {
                // Faces end up in ascending eye-space z, farthest first, so transparent faces
                // blend back to front.
                this.sorter.invoke();

                int idx = 0;
                for (final ComparableQuadrilateral comparableQuadrilateral : comparableQuadrilaterals)
                {
                    sortedIndices[idx++] = comparableQuadrilateral.idx1;
                    sortedIndices[idx++] = comparableQuadrilateral.idx2;
                    sortedIndices[idx++] = comparableQuadrilateral.idx3;
                    sortedIndices[idx++] = comparableQuadrilateral.idx4;
                }

                // sort successful, now copy the indices to the array
                synchronized (owner.sortedIndicesLock)
                {
                    // Only the indices are published here; the transform was already recorded when
                    // the thread was constructed.
                    owner.sortedIndices = sortedIndices;
                }
            }
            catch (final CancellationException e)
            {   // cancelled: forget the transform so that sorting is redone
                owner.lastTransformFB = null;
            }
        } // run() method


        /**
         * Class holding a collection of vertex indices held in an array so they can be sorted by their
         * <code>z</code> value. This means the indices can be re-ordered for TRANSPARENCY
         * rendering to work properly.
         */
        class ComparableQuadrilateral implements Comparable<ComparableQuadrilateral>
        {
            final float z;
            final int idx1, idx2, idx3, idx4;
            final IndexSorterThread indexSorterThread;

            ComparableQuadrilateral(final IndexSorterThread indexSorterThread, final int firstIdx, final int secondIdx, final int thirdIdx, final int fourthIdx, final float[] transform)
            {
                float x, y, zOld; // vertex location
                this.indexSorterThread = indexSorterThread;
                // The face's depth is taken from its first vertex only.
                x = indexSorterThread.owner.vertexBuffer.get(3* indexSorterThread.owner.vertexIndices[firstIdx]);
                y = indexSorterThread.owner.vertexBuffer.get(3* indexSorterThread.owner.vertexIndices[firstIdx] + 1);
                zOld = indexSorterThread.owner.vertexBuffer.get(3* indexSorterThread.owner.vertexIndices[firstIdx] + 2);
                this.z = x * transform[0] + y * transform[1] + zOld * transform[2]; // this is z after application of the transform
                this.idx1 = indexSorterThread.owner.vertexIndices[firstIdx];
                this.idx2 = indexSorterThread.owner.vertexIndices[secondIdx];
                this.idx3 = indexSorterThread.owner.vertexIndices[thirdIdx];
                this.idx4 = indexSorterThread.owner.vertexIndices[fourthIdx];
            }


            @Override
            public int compareTo(final ComparableQuadrilateral o)
            {
                // The order is ascending by z, and equal depths compare as 0.
                if (this.z > o.z)
                    return 1;
                else if (this.z < o.z)
                    return -1;
                else
                    return 0;
            }
        } // nested ComparableQuadrilateral class

    } // IndexSorterThread class

} // IndexedQuadrilateralArray class
