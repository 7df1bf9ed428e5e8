package com.velsavia.geom3d;

import com.jogamp.common.nio.Buffers;
import com.jogamp.opengl.GL;
import com.jogamp.opengl.GL2;
import com.velsavia.geom3d.stl.Facet;
import com.velsavia.io.DirectBufferDeallocator;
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
 * A class to implement an array of indexed quads.
 * <p>
 * Apart from the implementation for printing in a range of formats,
 * it is a Renderable.
 */
public class IndexedQuadrilateralArray extends IndexedArray implements Renderable, ThreeDModelWritable, AutoCloseable
	{
	/**
	 * A piece of code to compute a sorted array of indices in a separate thread.
	 * This is quite processor intensive so we allow it to be cancelled when a new transform is introduced.
	 * The new transform will ultimately instantiate a new IndexSorterThread.
	 */
	private IndexSorterThread indexSorterThread = null;

	/**
	 * A lock for the sortedIndices attribute.
	 */
	final Object sortedIndicesLock = new Object();

	/**
	 * A byte buffer needed for rendering.
	 */
	ByteBuffer indicesByteBuffer = null;

	/**
	 * An int buffer used for rendering.
	 */
	IntBuffer indicesIntBuffer = null;
	/**
	 * A byte buffer needed for rendering.
	 */
	ByteBuffer wireFrameIndicesByteBuffer = null;

	/**
	 * An int buffer used for rendering.
	 */
	IntBuffer wireFrameIndicesIntBuffer = null;

	/**
	 * Constructor to create a new IndexedQuadrilateralArray.
	 *
	 * @param size       the maximum number of vertices.
	 * @param indices    the vertex indices to point to coordinates, colours and normals.
	 * @param hasNormals true if we are to allow vertex normals to the array.
	 * @param hasColours true if we are to allow colours to be set for each vertex.
	 * @param opacity    a transparency for the 3D array (0 for fully transparent, 1 for completely opaque).
	 */
	public IndexedQuadrilateralArray(final int size,
									 final int[] indices,
									 final boolean hasNormals,
									 final boolean hasColours,
									 final float opacity)
		{
		super(size, indices, hasNormals);

		if (hasColours)
			{
			final Color[] colours = new Color[size];
			for (int i = 0; i < size; i++)
				{
				// Every vertex starts grey until colours are set.
				colours[i] = Color.GRAY;
				}
			this.setColors(colours);
			}

		this.opacity = opacity;
		this.setRenderMode(RenderMode.FILLED);
		}

	synchronized int[] getVertexIndices(final FloatBuffer transform)
		{
		// check if we need to start a new index sorter thread
		if (!OpenGLTransform.equals(transform, this.lastTransformFB))
			{
			// generate a new sorted list of indices according to the new transform
			if (this.indexSorterThread != null && this.indexSorterThread.isAlive())
				{	// interrupt any current index sorter
				// Stop and join the old sorter before starting a new one. If the old thread is
				// cancelled, it sets lastTransformFB to null, and that must happen before the new
				// thread records its own transform.
				this.indexSorterThread.stopMe();
				try
					{
					this.indexSorterThread.join();
					}
				catch (InterruptedException e)
					{
					; // ignore
					}
				}
			this.indexSorterThread = new IndexSorterThread(transform);
			this.indexSorterThread.start();
			}
		// return the latest sorted vertex indices, if they exist
		synchronized (this.sortedIndicesLock)
			{
			// Until the first sort finishes, the unsorted indices are returned. After that, the
			// result may belong to an earlier transform while a newer sort runs.
			if (this.sortedIndices != null)
				return this.sortedIndices;
			else
				return this.vertexIndices;
			}
		}

	/**
	 * Render the 3D object.
	 *
	 * @param gl        the OpenGL context to use.
	 * @param transform a transformation to apply to the array before rendering.
	 */
	@Override
	public void render(final GL2 gl, final FloatBuffer transform)
		{
		super.render(gl);

		synchronized (this)
			{
			int[] sortedIndices = this.getVertexIndices(transform);

			if (this.getRenderMode() == RenderMode.WIRE_FRAME)
				{
				// paint each quad as a closed line loop
				int nQuads = (sortedIndices.length / 4);
				int indexStart = 0;

				// allocate the new direct byte buffer if necessary
				if (this.wireFrameIndicesByteBuffer == null)
					{
				    // This holds one quad only: 4 ints of 4 bytes each. It is refilled and drawn
				    // once per quad.
				    this.wireFrameIndicesByteBuffer = Buffers.newDirectByteBuffer(4 * 4);
				    this.wireFrameIndicesIntBuffer = this.wireFrameIndicesByteBuffer.asIntBuffer();
					}
				// put the array into the buffer
				if (this.wireFrameIndicesIntBuffer != null)
					{
					for (int iQuad = 0; iQuad < nQuads; iQuad++)
						{
						// rewind to the start of the buffer
						this.wireFrameIndicesIntBuffer.rewind();
						for (int i = 0; i < 4; i++)
							this.wireFrameIndicesIntBuffer.put(sortedIndices[i + indexStart]);
						this.wireFrameIndicesIntBuffer.rewind();
						gl.glDrawElements(GL.GL_LINE_LOOP,
								   4,
								   GL.GL_UNSIGNED_INT,
								   this.wireFrameIndicesIntBuffer);
						indexStart += 4;
						}
					this.indicesByteBuffer = null;	// help garbage collector
					DirectBufferDeallocator.deallocate();
					}
				}
			else
				{	// render in filled mode

				// allocate the new direct byte buffer if necessary
				if (this.indicesByteBuffer == null)
					{
				    // The buffer is sized from vertexIndices. Every sorted array has the same
				    // length, so it always fits.
				    this.indicesByteBuffer = Buffers.newDirectByteBuffer(this.vertexIndices.length * 4);
				    this.indicesIntBuffer = this.indicesByteBuffer.asIntBuffer();
					}
				// put the array into the buffer
				if (this.indicesIntBuffer != null)
					{
					for (int i = 0; i < sortedIndices.length; i++)
						{
						this.indicesIntBuffer.put(sortedIndices[i]);
						}
					// rewind to the start of the buffer
					this.indicesIntBuffer.rewind();
					int primitiveType = GL2.GL_QUADS;
					if (this.getRenderMode() == RenderMode.POINTS)
						primitiveType = GL.GL_POINTS;
					gl.glDrawElements(primitiveType,
							   sortedIndices.length,
							   GL.GL_UNSIGNED_INT,
							   this.indicesIntBuffer);
					}
				}
			}
		}

	@Override
	synchronized void writeVRML(final PrintStream ps)
		{
		super.writeVRML(ps, 4);
		}

	@Override
	synchronized void writeOBJ(final PrintStream ps)
		{
		super.writeOBJ(ps, 4);
		}

	/**
	 * Write this IndexedQuadrilateralArray to an STL file (StereoLithography file), as text.
	 *
	 * @param ps the PrintStream to write to.
	 */
	@Override
	synchronized void writeSTL(final PrintStream ps)
		{
		this.vertexBuffer.rewind();
		int nVertices = this.getVertexCount();
		// Any indices left over past a multiple of 4 are ignored.
		int nQuads = this.vertexIndices.length / 4;

		// read all the points
		Point3f vertex[] = new Point3f[nVertices];
		for (int iv = 0; iv < nVertices; iv++)
			{
			// Three floats are read in turn per vertex, starting from the rewound position.
			vertex[iv] = new Point3f(this.vertexBuffer.get(),
									 this.vertexBuffer.get(),
									 this.vertexBuffer.get());
			}

		// now write each quad as two triangular facets
		for (int iQuad = 0; iQuad < nQuads; iQuad++)
			{
			Point3f p1 = vertex[this.vertexIndices[4 * iQuad]];
			Point3f p2 = vertex[this.vertexIndices[4 * iQuad + 1]];
			Point3f p3 = vertex[this.vertexIndices[4 * iQuad + 2]];
			Point3f p4 = vertex[this.vertexIndices[4 * iQuad + 3]];

			Facet f = new Facet(p1, p2, p3, (Vector3f) null);
			f.writeText(ps);
			// The quad is split along its p1 to p3 diagonal. Both triangles keep the quad's
			// winding order.
			f = new Facet(p3, p4, p1, (Vector3f) null);
			f.writeText(ps);
			}
		}

	@Override
	public void close()
		{
		super.close();
		this.indicesByteBuffer = null;
		this.indicesIntBuffer = null;
		this.wireFrameIndicesByteBuffer = null;
		this.wireFrameIndicesIntBuffer = null;
		DirectBufferDeallocator.deallocate();
		}

	/**
	 * A thread to generate a sorted list of the indices of a set of quadrilaterals, in the direction given by the last transform.
	 * Only needs to be redone when the transform changes.
	 */
	class IndexSorterThread extends Thread
		{
		private final CancellableThread.Flag stopFlag = new CancellableThread.Flag();
		private final FloatBuffer transformFB;
		private volatile CancellableParallelSorter<ComparableQuadrilateral> sorter;

		/**
		 * Sole constructor.
		 * @param transformFB the transformation to apply.
		 */
		IndexSorterThread(final FloatBuffer transformFB)
			{
			super();
			this.transformFB = transformFB;
			// The transform is recorded as soon as the thread is made. A later call with the same
			// transform then reuses this sort and does not start another.
			IndexedQuadrilateralArray.this.lastTransformFB = this.transformFB;
			}

		/**
		 * Cause this thread to exit.
		 */
		void stopMe()
			{
			this.stopFlag.set();
			// The sorter is null while quads are still being built; in that phase only the flag
			// stops the thread.
			if (this.sorter != null)
				this.sorter.cancel(true);
			}

		@Override
		public void run()
			{
			FloatBuffer transform = this.transformFB;

			// Elements 2, 6 and 10 of a column-major 4x4 matrix form its third row. Its dot
			// product with a point gives the transformed z, without the translation.
			final float[] viewDirection =
					{
					transform.get(2),
					transform.get(6),
					transform.get(10)
					};

			final int nQuads = IndexedQuadrilateralArray.this.vertexIndices.length / 4;
			final int[] sortedIndices = new int[IndexedQuadrilateralArray.this.vertexIndices.length];

			// create array of comparable quads, where the z value of each is given by
			// the component in the viewing direction.
			final ComparableQuadrilateral[] quads = new ComparableQuadrilateral[nQuads];

			// set up the list of quads
			for (int iQuad = 0; iQuad < nQuads; iQuad++)
				{
				// These arguments are positions in vertexIndices, not vertex numbers; the
				// constructor looks up the vertex numbers.
				quads[iQuad] = new ComparableQuadrilateral(4 * iQuad,
														   4 * iQuad + 1,
														   4 * iQuad + 2,
														   4 * iQuad + 3,
														   viewDirection);
				// check if we should be terminated
				if (this.stopFlag.isSet())
					{
					// Clearing the recorded transform makes the next getVertexIndices call start a
					// fresh sort.
					IndexedQuadrilateralArray.this.lastTransformFB = null;
					return;
					}
				}

			// now sort the set of quads
			this.sorter = new CancellableParallelSorter<ComparableQuadrilateral>(quads);
			if (this.stopFlag.isSet())
				{
				IndexedQuadrilateralArray.this.lastTransformFB = null;
				return;
				}
			// we have been terminated if a CancellationException occurs
			try
				{
				// When stopMe cancels the sorter, this throws CancellationException and
				// sortedIndices is left unchanged.
				this.sorter.invoke();
				// completed sorting!
				// generate the new sorted list of indices
				int i = 0;
				for (ComparableQuadrilateral q : quads)
					{
					sortedIndices[i++] = q.idx1;
					sortedIndices[i++] = q.idx2;
					sortedIndices[i++] = q.idx3;
					sortedIndices[i++] = q.idx4;
					}

				// put the new array of indices in
				synchronized (IndexedQuadrilateralArray.this.sortedIndicesLock)
					{
					// The new array is published only when it is complete, under the lock that
					// getVertexIndices reads with.
					IndexedQuadrilateralArray.this.sortedIndices = sortedIndices;
					}
				}
			catch (CancellationException ce)
				{	// we have been cancelled, presumably because of a new transform
				// As above, the next render must re-sort, because this thread published nothing.
				IndexedQuadrilateralArray.this.lastTransformFB = null;
				}
			}

		/**
		 * This class holds information about quads and enables them to be sorted
		 * by the component of their first vertex in the viewing direction.
		 */
		class ComparableQuadrilateral implements Comparable<ComparableQuadrilateral>
			{
			final float z;
			final int idx1;
			final int idx2;
			final int idx3;
			final int idx4;

			ComparableQuadrilateral(final int i1,
									final int i2,
									final int i3,
									final int i4,
									final float[] direction)
				{
				final float vx = IndexedQuadrilateralArray.this.vertexBuffer.get(3 * IndexedQuadrilateralArray.this.vertexIndices[i1]);
				final float vy = IndexedQuadrilateralArray.this.vertexBuffer.get(3 * IndexedQuadrilateralArray.this.vertexIndices[i1] + 1);
				final float vz = IndexedQuadrilateralArray.this.vertexBuffer.get(3 * IndexedQuadrilateralArray.this.vertexIndices[i1] + 2);
				// Only the first vertex sets the sort key. For example, direction (0, 0, 1) and
				// vertex (1, 2, 3) give z = 3.
				this.z = vx * direction[0] + vy * direction[1] + vz * direction[2];

				this.idx1 = IndexedQuadrilateralArray.this.vertexIndices[i1];
				this.idx2 = IndexedQuadrilateralArray.this.vertexIndices[i2];
				this.idx3 = IndexedQuadrilateralArray.this.vertexIndices[i3];
				this.idx4 = IndexedQuadrilateralArray.this.vertexIndices[i4];
				}

			@Override
			public int compareTo(final ComparableQuadrilateral q)
				{
				// Quads are sorted by increasing z. Equal keys compare as 0, so their relative
				// order is not fixed.
				if (this.z > q.z)
					return 1;
				else if (this.z < q.z)
					return -1;
				else
					return 0;
				}
			}
		}

	}
