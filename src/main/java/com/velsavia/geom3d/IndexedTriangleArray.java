package com.velsavia.geom3d;

import com.jogamp.common.nio.Buffers;
import com.jogamp.opengl.GL2;
import com.velsavia.geom3d.stl.Facet;
import com.velsavia.io.DirectBufferDeallocator;
import com.velsavia.util.CancellableThread.Flag;
import com.velsavia.util.CancelledException;

import java.awt.Color;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.Arrays;
import java.util.concurrent.CancellationException;

import org.jogamp.vecmath.Point3f;
import org.jogamp.vecmath.Vector3f;

/**
 * A single (indexed) TriangularArray in 3D space that can be rendered by OpenGL.
 */
public class IndexedTriangleArray extends IndexedArray implements Renderable, ThreeDModelWritable, AutoCloseable
{		


	
	/** An array containing the vertex indices to be displayed. */
	int[] cutAwayIndices;	
	
	/** A thread for (re)sorting the triangles. */
	private IndexSorterThread indexSorterThread = null;
	
	/** Lock for sorted indices. */
	final Object sortedIndicesLock = new Object();

	/** 
	 * A direct ByteBuffer containing the indices of the array that will be 
	 * passed to {@link GL2#glDrawElements(int, int, int, java.nio.Buffer)} whenever glDrawElements() is called.
	 */
	ByteBuffer indicesByteBuffer = null;
	
	
	/** 
	 * An IntBuffer wrapping indicesByteBuffer.
	 */
	IntBuffer indicesIntBuffer = null;
	
	/** 
	 * A direct ByteBuffer used to enable each triangle of a triangular array to be 
	 * passed to glDrawElements() whenever it is called in wireframe render mode. It will be released by the 
	 * {@link #close()} method.
	 */
	ByteBuffer wireFrameIndicesByteBuffer = null;
	
	/** 
	 * An IntBuffer wrapping wireFrameIndicesByteBuffer.
	 */
	IntBuffer wireFrameIndicesIntBuffer = null;
	
	/**
	 * Creates a IndexedTriangleArray from an array of vertex coordinates (x,y,z), 
	 * and an array containing the indices for each triangle.
	 * @param coords A list of Point3f coordinates defining the vertices of the triangles.
	 * @param vertexIndices an array of indices, referring to the coords array, defining the series of triangles.
	 * @param cutPoint An object describing the point from which to cut away the object.
	 * @param cutOutType an enum describing the direction from the cutPoint, from which to cut away the object.
	 *     A value of null means do not cut the object away.
	 * @param color the colour to render the points or lines.
	 * @param opacity the opacity. 0 to 1.
	 * @param shininess the shininess. 0 to 1.
	 * @param renderMode the render mode: POINTS, WIRE_FRAME, or FILLED.
	 */
	public IndexedTriangleArray(Point3f[] coords, int[] vertexIndices, Point3f cutPoint, CutOutType cutOutType, 
			Color color, float opacity, float shininess, RenderMode renderMode) 
	{		
		super(coords, vertexIndices, true);				
		
		this.setColor(color);
		this.setOpacity(opacity);
		this.setRenderMode(renderMode);
		this.setShininess(shininess);
		try
		{
			// A null flag disables both cancellation checks, so CancelledException cannot come
			// from this call.
			this.setCutOut(cutPoint, cutOutType, null);
		}
		catch (CancelledException ce)
		{ } // this should never happen as cancellation is impossible
		
		// This runs after setCutOut so that the field of view covers all of the coordinates, not
		// only the cut set.
		this.setFoV(coords);
	} // IndexedTriangleArray() constructor	
	
	/** 
	 * Get the indices of the vertices to be displayed. This method is used by 
	 * {@link #render(GL2, FloatBuffer)}, 
	 * but should only be used with lock on this.
	 * <p>
	 * This implementation sorts the triangles according to their distance from the view.
	 * <p>
	 * To sort the triangles, an {@link IndexSorterThread} is created, which is a separate thread
	 * to the OpenGL repaint() thread. We may not get the sorted indices in time
	 * for the next repaint cycle, in which case we render without sorting.
	 * @param transformFB the client transform, as a floating point buffer.
	 * @return an array of indices.
	 */
	private int[] getVertexIndices(final FloatBuffer transformFB)
	{
		// Rewinding both buffers puts their positions at the first element before they are
		// compared.
		transformFB.rewind();
		if(lastTransformFB != null)
			lastTransformFB.rewind();
		if(!OpenGLTransform.equals(transformFB, lastTransformFB))
		{
			// the transform has changed.
			// Tell any previous index sorter thread to stop
			if(this.indexSorterThread != null && this.indexSorterThread.isAlive())
			{
				// stop the old thread
				this.indexSorterThread.stopMe();
				try
				{
					// Waiting for the old thread to end means its result cannot overwrite
					// sortedIndices after the new thread publishes. Render holds the lock on this
					// while it waits.
					this.indexSorterThread.join();
				}
				catch (InterruptedException ie)
				{ } // ignore
			}
			// Start a new sorter thread
			this.indexSorterThread = new IndexSorterThread(this, transformFB);
			this.indexSorterThread.start();

		} // if we have a new transform FB

		// use the sorted indices if available
		synchronized(this.sortedIndicesLock)
		{
			// These may be sorted for an earlier transform. Render uses them rather than waiting
			// for the current sort to finish.
			if(this.sortedIndices != null)
				return this.sortedIndices;
		}
		// fall back to the cutAwayIndices
		if(this.cutAwayIndices != null)
			return this.cutAwayIndices;
		// fall back to all the vertex indices
		return this.vertexIndices;

	} // getVertexIndices()


	
	@Override
	public void render(GL2 gl, FloatBuffer transformFB)
	{
		super.render(gl);
		synchronized(this)
		{
			// The javadoc requires the lock on this, which is held here.
			int[] indices = this.getVertexIndices(transformFB);

			if(this.getRenderMode() == RenderMode.WIRE_FRAME)
			{
				
				// render the triangles individually
				// initialise the wireframe buffers if necessary
				if(this.wireFrameIndicesByteBuffer == null)
				{
					// This holds 3 ints (12 bytes) and is refilled for each triangle.
					this.wireFrameIndicesByteBuffer = Buffers.newDirectByteBuffer(3*Buffers.SIZEOF_INT); // buffer to hold the indices of a triangle
					this.wireFrameIndicesIntBuffer = this.wireFrameIndicesByteBuffer.asIntBuffer();
				}
				if(this.wireFrameIndicesIntBuffer != null)
				{
					int nTriangles = indices.length/3;
					int idxOffset = 0;
					for(int triangle=0; triangle<nTriangles; triangle++)
					{
						this.wireFrameIndicesIntBuffer.rewind();
						for(int i=0; i<3; i++)
						{
							this.wireFrameIndicesIntBuffer.put(indices[i+idxOffset]);
						}
						this.wireFrameIndicesIntBuffer.rewind();
						// Each triangle is drawn as its own closed loop so that lines do not join
						// one triangle to the next.
						gl.glDrawElements(GL2.GL_LINE_LOOP, 3, GL2.GL_UNSIGNED_INT, this.wireFrameIndicesIntBuffer);
						idxOffset += 3;
					} // for each triangle
					// deallocate indices buffers
					if(this.indicesByteBuffer != null)
					{
						// The filled-mode buffer is dropped while in wireframe mode and is rebuilt
						// when the mode changes back.
						this.indicesByteBuffer = null;
						DirectBufferDeallocator.deallocate();
					}
				} // if our buffers have been initialised
			}
			else
			{
				// else FILLED or POINTS

				// initialise the indices buffer if necessary
				if(this.indicesByteBuffer == null)
				{
					// The buffer is sized for the full vertexIndices, so it can hold any cut or
					// sorted set, which is never longer. For example, 300 indices need 1200 bytes.
					this.indicesByteBuffer = Buffers.newDirectByteBuffer(this.vertexIndices.length*Buffers.SIZEOF_INT);
					this.indicesIntBuffer = this.indicesByteBuffer.asIntBuffer();
				}
				if(this.indicesIntBuffer != null)
				{
					this.indicesIntBuffer.rewind();
					for(int i=0; i<indices.length; i++)
					{
						this.indicesIntBuffer.put(indices[i]);
					}
					this.indicesIntBuffer.rewind();
					int glFillType = GL2.GL_TRIANGLES;
					if(this.getRenderMode() == RenderMode.POINTS)
						glFillType = GL2.GL_POINTS;
					// The count is indices.length, not the buffer capacity, so only kept triangles
					// are drawn.
					gl.glDrawElements(glFillType, indices.length, GL2.GL_UNSIGNED_INT, this.indicesIntBuffer);
				} // if our buffers are OK 
			}
		} // synchronized
	} // render()

	
	/**
	 * Sets a cut-out in the maximum field of view, creating a reduced set of vertexIndices.
	 * @param cutPoint An object describing the point from which to cut away the object.
	 * @param cutOutType an enum describing the direction from the cut point, from which to cut away the object.
	 *     A value of null means do not cut the object away.
	 * @param cancelFlag a Flag that can be polled regularly to determine if this operation 
	 *     should be cancelled.
	 * @throws CancelledException if the operation was cancelled.
	 */
	synchronized void setCutOut(Point3f cutPoint, CutOutType cutOutType, Flag cancelFlag) throws CancelledException
	{
		if(cutPoint != null && cutOutType != null)
		{
			Point3f p1 = new Point3f();
			Point3f p2 = new Point3f();
			Point3f p3 = new Point3f();
			int nTriangles = this.vertexIndices.length/3;
			// This is sized for the worst case, where every triangle is kept. For example, 10
			// triangles with 4 dropped trims to 18 ints.
			int[] cutAwayIndices = new int[nTriangles*3];
			int nKept = 0;
			// for each triangle
			for(int i=0; i<nTriangles; i++)
			{
				// Cancellation is checked both before and after each triangle. On cancel, the
				// previous cutAwayIndices is kept.
				if(cancelFlag != null && cancelFlag.isSet())
					throw new CancelledException("cancelled");
				int v1 = this.getCoordinateIndex(i*3);
				int v2 = this.getCoordinateIndex(i*3+1);
				int v3 = this.getCoordinateIndex(i*3+2);
				this.getCoordinate(v1, p1);
				this.getCoordinate(v2, p2);
				this.getCoordinate(v3, p3);					
				boolean keepThis = true;
				// cutOutType is not null here, which matters because a switch on null
				// throws NullPointerException.
				switch(cutOutType)
				{
				case MINUSX_MINUSY_MINUSZ:
					// A triangle is dropped if any one of its vertices lies strictly inside the
					// octant. A vertex lying on a cut plane does not cause removal.
					if((p1.x<cutPoint.x && p1.y<cutPoint.y && p1.z<cutPoint.z) ||
					   (p2.x<cutPoint.x && p2.y<cutPoint.y && p2.z<cutPoint.z) ||
					   (p3.x<cutPoint.x && p3.y<cutPoint.y && p3.z<cutPoint.z))
							keepThis = false;
					break;
				case PLUSX_MINUSY_MINUSZ:
					if((p1.x>cutPoint.x && p1.y<cutPoint.y && p1.z<cutPoint.z) ||
					   (p2.x>cutPoint.x && p2.y<cutPoint.y && p2.z<cutPoint.z) ||
					   (p3.x>cutPoint.x && p3.y<cutPoint.y && p3.z<cutPoint.z))
							keepThis = false;
					break;
				case PLUSX_PLUSY_MINUSZ:
					if((p1.x>cutPoint.x && p1.y>cutPoint.y && p1.z<cutPoint.z) ||
					   (p2.x>cutPoint.x && p2.y>cutPoint.y && p2.z<cutPoint.z) ||
					   (p3.x>cutPoint.x && p3.y>cutPoint.y && p3.z<cutPoint.z))
							keepThis = false;
					break;
				case MINUSX_PLUSY_MINUSZ:
					if((p1.x<cutPoint.x && p1.y>cutPoint.y && p1.z<cutPoint.z) ||
					   (p2.x<cutPoint.x && p2.y>cutPoint.y && p2.z<cutPoint.z) ||
					   (p3.x<cutPoint.x && p3.y>cutPoint.y && p3.z<cutPoint.z))
							keepThis = false;
					break;
				case MINUSX_MINUSY_PLUSZ:
					if((p1.x<cutPoint.x && p1.y<cutPoint.y && p1.z>cutPoint.z) ||
					   (p2.x<cutPoint.x && p2.y<cutPoint.y && p2.z>cutPoint.z) ||
					   (p3.x<cutPoint.x && p3.y<cutPoint.y && p3.z>cutPoint.z))
							keepThis = false;
					break;
				case PLUSX_MINUSY_PLUSZ:
					if((p1.x>cutPoint.x && p1.y<cutPoint.y && p1.z>cutPoint.z) ||
					   (p2.x>cutPoint.x && p2.y<cutPoint.y && p2.z>cutPoint.z) ||
					   (p3.x>cutPoint.x && p3.y<cutPoint.y && p3.z>cutPoint.z))
							keepThis = false;
					break;
				case MINUSX_PLUSY_PLUSZ:
					if((p1.x<cutPoint.x && p1.y>cutPoint.y && p1.z>cutPoint.z) ||
					   (p2.x<cutPoint.x && p2.y>cutPoint.y && p2.z>cutPoint.z) ||
					   (p3.x<cutPoint.x && p3.y>cutPoint.y && p3.z>cutPoint.z))
							keepThis = false;
					break;
				case PLUSX_PLUSY_PLUSZ:
					if((p1.x>cutPoint.x && p1.y>cutPoint.y && p1.z>cutPoint.z) ||
					   (p2.x>cutPoint.x && p2.y>cutPoint.y && p2.z>cutPoint.z) ||
					   (p3.x>cutPoint.x && p3.y>cutPoint.y && p3.z>cutPoint.z))
							keepThis = false;
					break;
				default:
					throw new UnsupportedOperationException("cut out type " + cutOutType + " is not implemented"); 
				} // switch
				if(keepThis)
				{
					cutAwayIndices[3*nKept] = v1;
					cutAwayIndices[3*nKept+1] = v2;
					cutAwayIndices[3*nKept+2] = v3;
					nKept++;
				}
				if(cancelFlag != null && cancelFlag.isSet())
					throw new CancelledException("cancelled");
			} // for each triangle
			this.cutAwayIndices = Arrays.copyOf(cutAwayIndices, 3*nKept);
		} // if we have a cutPoint
		else
		{
			// set it to null to show nothing has been cut away
			this.cutAwayIndices = null;
		}
		this.clearTransform();
	} // setCutOut()

	@Override
	public synchronized void writeModel(ThreeDModelType modelType, PrintStream stream)
	{
		super.writeModel(modelType, stream);	
	} // writeModel()

	
	@Override
	synchronized void writeVRML(PrintStream stream)
	{
		super.writeVRML(stream, 3);
	}
	
	@Override
	synchronized void writeOBJ(PrintStream stream)
	{
		super.writeOBJ(stream, 3);
	}

	@Override
	synchronized void writeSTL(PrintStream stream)
	{
		// facet normal  0.00000E+000  1.00000E+000  0.00000E+000
		//   outer loop
		//    vertex     4.00000E+000  5.00000E+000  6.00000E+000
		//    vertex     1.00000E+000  0.00000E+000  0.00000E+000
		//    vertex     0.00000E+000  5.00000E+000  2.00000E+000
		//   end loop
		// endfacet		
			
		this.vertexBuffer.rewind();
		this.normalsBuffer.rewind();
		// STL output uses the full vertexIndices, so the whole surface is written whatever the
		// cut-out.
		int nTriangles = this.vertexIndices.length/3;
		int nVertices = this.getVertexCount();
		
		Point3f[] points = new Point3f[nVertices];
		Vector3f[] normals = new Vector3f[nVertices];
		
		for(int v=0; v<nVertices; v++)
		{
			// The buffers hold 3 floats per vertex in vertex order. Reading them sequentially from
			// position 0 relies on the rewinds above.
			points[v] = new Point3f(this.vertexBuffer.get(), this.vertexBuffer.get(), this.vertexBuffer.get());
			normals[v] = new Vector3f(this.normalsBuffer.get(), this.normalsBuffer.get(), this.normalsBuffer.get());
		}
			
		for(int i=0; i<nTriangles; i++)
		{
			// copy so that the shared vertex normals are not altered
			Vector3f avgNormal = new Vector3f(normals[this.vertexIndices[i*3]]);
			avgNormal.add(normals[this.vertexIndices[i*3+1]]);
			avgNormal.add(normals[this.vertexIndices[i*3+2]]);
			// The facet normal is the mean of the three vertex normals, normalised. For example,
			// (0,0,1), (0,0,1) and (0,1,0) give (0,0.447,0.894).
			avgNormal.scale(1.0f/3.0f);
			avgNormal.normalize();
			Facet facet = new Facet(points[this.vertexIndices[i*3]], 
									points[this.vertexIndices[i*3+1]], 
									points[this.vertexIndices[i*3+2]],
									avgNormal);
			facet.writeText(stream);
		}
	}
	
	/**
	 * Releases the index buffers held by this IndexedTriangleArray and deallocates the direct buffers.
	 */
	@Override
	public void close()
	{
		// The superclass resources are released first, then the index buffers here are dropped
		// before the direct buffers are deallocated.
		super.close();
		
		this.indicesByteBuffer = null;
		this.indicesIntBuffer = null;
		this.wireFrameIndicesByteBuffer = null;
		this.wireFrameIndicesIntBuffer = null;

		// deallocate all of the buffers
		DirectBufferDeallocator.deallocate();
	}
	
	/**
	 * A class that can sort the triangles in this array in order of closeness to the viewer (as 
	 * represented by the client transform).
	 * <p>
	 * The sorting is done with a cancellable parallel sorter.
	 */
	class IndexSorterThread extends Thread
	{
		/** The client transform, as a floating point buffer. */
		private final FloatBuffer transformFB;
		
		/** A parallel sorter. */
		private volatile CancellableParallelSorter<ComparableTriangle> sorter;
		
		/** A flag to stop processing. */
		private final Flag stopFlag = new Flag();
		
		/** outer class. */
		private final IndexedTriangleArray array;
				
		IndexSorterThread(final IndexedTriangleArray array, final FloatBuffer transformFB)
		{
			super();
			this.array = array;
			this.transformFB = transformFB;
			// This is set before the thread starts, so the next render sees an unchanged transform
			// and does not start a second sort. It is reset to null on stop or cancel so that a
			// later render sorts again.
			array.lastTransformFB = transformFB; // so other threads will know we've started
		}
		
		/**
		 * Stops processing.
		 */
		void stopMe()
		{
			this.stopFlag.set();
			if(this.sorter != null)
				this.sorter.cancel(true);
		}
		
		/**
		 * A comparable Triangle that can be sorted by how far it is from the viewer.
		 */
		class ComparableTriangle implements Comparable<ComparableTriangle>
		{
			/** The outer class. */
			private final IndexSorterThread owner;
			
			/** The distance of this triangle from the viewing plane. */
			final float z;
			
			/** The vertex indices. */
			final int idx1, idx2, idx3;
			
			ComparableTriangle(IndexSorterThread owner, int[] vertexIndices, int idx1, int idx2, int idx3, float[] transformZRow)
			{
				this.owner = owner;
				// distance from origin to view
				float x, y, z;
				x = this.owner.array.vertexBuffer.get(3*vertexIndices[idx1]);
				y = this.owner.array.vertexBuffer.get(3*vertexIndices[idx1]+1);
				z = this.owner.array.vertexBuffer.get(3*vertexIndices[idx1]+2);
				// Depth uses only the first vertex of the triangle. For example, a vertex at
				// (1,2,3) with a z row of (0,0,1) gives z = 3.
				this.z = x*transformZRow[0] + y*transformZRow[1] + z*transformZRow[2]; 
				
				this.idx1 = vertexIndices[idx1];
				this.idx2 = vertexIndices[idx2];
				this.idx3 = vertexIndices[idx3];
			}

			/**
			 * Compares this ComparableTriangle with another.
			 * @return -1 if this ComparableTriangle has a smaller depth than the other, 0 if they are the same, and +1 
			 * if this ComparableTriangle has a greater depth than the other.
			 */
			@Override
			public int compareTo(ComparableTriangle o)
			{
				// Ascending z order puts the triangle with the smaller depth first.
				if(this.z > o.z)
					return 1;
				if(this.z < o.z)
					return -1;
				return 0;
			}
		} // ComparableTriangle
		
		@Override
		public void run()
		{
			// OpenGL stores the 4x4 transform column-major, so elements 2, 6 and 10 form the z
			// row. Translation is left out because it adds the same amount to every triangle and
			// cannot change their order.
			final float[] transformZRow = new float[] { transformFB.get(2), transformFB.get(6), transformFB.get(10) };
			
			int[] indices;
			// Sorting starts from the cut set when there is one, so sortedIndices never includes
			// removed triangles.
			if(this.array.cutAwayIndices == null)
				indices = this.array.vertexIndices;
			else
				indices = this.array.cutAwayIndices;
			final int nIndices = indices.length;
			final int nTriangles = nIndices/3;
			final int[] sortedIndices = new int[nIndices];
			final ComparableTriangle[] triangles = new ComparableTriangle[nTriangles];
			final int p1Idx = 0, p2Idx = 1, p3Idx = 2;
			
			// create the ComparableTriangles
			synchronized(indices)
			{
				for(int i=0; i<nTriangles; i++)
				{
					triangles[i] = new ComparableTriangle(this, indices, 3*i+p1Idx, 3*i+p2Idx, 3*i+p3Idx, transformZRow);
					// On stop, the partly built array is thrown away and no sorted indices are
					// published.
					if(this.stopFlag.isSet())
					{
						this.array.lastTransformFB = null; // forget anything we did
						return;
					}
				}
			}
			
			// parallel sort the ComparableTriangles
			this.sorter = new CancellableParallelSorter<ComparableTriangle>(triangles);
			if(this.stopFlag.isSet())
			{
				this.array.lastTransformFB = null; // forget anything we did
				return;
			}
			try
			{
				// This throws CancellationException if stopMe cancels the sorter.
				this.sorter.invoke();
				// copy the indices
				int savedIdx = 0;
				for(ComparableTriangle triangle: triangles)
				{
					sortedIndices[savedIdx++] = triangle.idx1;
					sortedIndices[savedIdx++] = triangle.idx2;
					sortedIndices[savedIdx++] = triangle.idx3;
				}
				synchronized(this.array.sortedIndicesLock)
				{
					// Publishing under the same lock that render reads with makes render see
					// either the old array or the complete new one.
					this.array.sortedIndices = sortedIndices;
				}
			}
			catch (CancellationException ce)
			{
				this.array.lastTransformFB = null; // forget anything we did
			}
		} // run()

	} // IndexSorterThread class
}
