package com.velsavia.apps.particle;

import com.velsavia.filter.MorphologicalOperator;
import com.velsavia.filter.SpatialFilter;
import com.velsavia.image.ComplexMode;
import com.velsavia.image.PixelDataType;
import com.velsavia.multisliceimage.roi.ContourROI;
import com.velsavia.multisliceimage.roi.IrregularROI;
import com.velsavia.multisliceimage.roi.ROI;
import com.velsavia.multisliceimage.roi.ROIException;
import com.velsavia.multisliceimage.roi.ROIState;
import com.velsavia.util.BitSet;
import com.velsavia.util.CancelledException;
import com.velsavia.util.IndeterminateProgressMonitor;
import com.velsavia.util.IntensityRelation;
import com.velsavia.util.MonitorWorker;
import com.velsavia.util.PixelComparator;

import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.TreeSet;

import org.jogamp.vecmath.Point2i;
import org.jogamp.vecmath.Point3i;

/**
 * A VolumeMask is a BitSet for a 3D volume, with the ability to be grown 
 * from a seed point.
 */
public class VolumeMask extends BitSet
{
	/**
	 * Distance ROIs are dilated by so that contours from adjacent pixels overlap before the union.
	 * Twice this is the simplification tolerance used afterwards.
	 */
	private static final double EPSILON = 0.0001; // for changing to ROI representation

	/**
	 * Voxel (x, y, z) is bit x + y*width + z*wh, where wh = width*height. For example, with width
	 * 4 and height 3, (1, 2, 1) is bit 1 + 8 + 12 = 21. firstSlice only offsets the slice numbers
	 * reported to callers and never enters an index.
	 */
	private final int width, height, depth, firstSlice;
	private final int wh;
	
	/**
	 * Constructor that creates a copy of another VolumeMask.
	 *  
	 * @param volumeMask the VolumeMask to copy.
	 */
	public VolumeMask(VolumeMask volumeMask)
	{
		super(volumeMask.width*volumeMask.height*volumeMask.depth); 

		// The new set is sized from the source's dimensions, then the source's set bits are ORed
		// into it.
		this.or(volumeMask);
		
		this.width = volumeMask.width;
		this.height = volumeMask.height;
		this.depth = volumeMask.depth;
		this.firstSlice = volumeMask.firstSlice;
		this.wh = volumeMask.wh;
		
	} // copy constructor
	
	/**
	 * Constructor.
	 * Creates an empty VolumeMask with the first slice at 0.
	 * Coordinates within the VolumeMask are relative to the bottom left-hand corner of the volume (0,0,0).
	 * 
	 * @param  width  width of the image volume (in pixels).
	 * @param  height height of the image volume (in pixels).
	 * @param  depth  depth of the image volume (in pixels). 
	 */
	public VolumeMask(int width,
					  int height,
					  int depth)
	{
		super(width*height*depth);  

		this.width = width;
		this.height = height;
		this.depth = depth;
		this.firstSlice = 0;
		this.wh = width * height;
		
	} // VolumeMask constructor

	
	/**
	 * Constructor.
	 * Creates an empty VolumeMask.
	 * Coordinates within the VolumeMask are relative to the bottom left-hand corner of the volume (0,0,0).
	 * 
	 * @param  width  width of the image volume (in pixels).
	 * @param  height height of the image volume (in pixels).
	 * @param  depth  depth of the image volume (in pixels). 
	 * @param firstSlice the index of the first slice in the volume (from 0).
	 */
	private VolumeMask(int width,
					   int height,
					   int depth,
					   int firstSlice)
	{
		super(width*height*depth);  

		this.width = width;
		this.height = height;
		this.depth = depth;
		this.firstSlice = firstSlice;
		this.wh = width * height;
		
	} // VolumeMask constructor

	
	/**
	 * Constructor.
	 * 
	 * @param set a BitSet of a certain size.
	 * @param  width  width of the image volume (in pixels).
	 * @param  height height of the image volume (in pixels).
	 * @param  depth  depth of the image volume (in pixels). 
	 * @param firstSlice the index of the first slice in the volume (from 0).
	 */
	public VolumeMask(BitSet set,
					  int width,
					  int height,
					  int depth,
					  int firstSlice)
	{
		this(width, height, depth, firstSlice);

		// set must use the same x + y*width + z*wh layout. Its bits are ORed into the empty mask.
		this.or(set);
		
	} // VolumeMask constructor
	
	/**
	 * Constructor.
	 * Populates the VolumeMask from a template Volume by an IntensityExpression.
	 * @param intensityExpression the IntensityExpression used to determine whether a pixel is
	 *                            to be set or not.
	 * @param filters an optional list of SpatialFilters to apply to the mask in sequence. May be null.
	 * @param invert whether to invert the resulting mask or not.
	 * @param data  a pixel array containing the region of interest. 
	 * @param type  the PixelDataType of the supplied data.
	 * @param mode  the ComplexMode of the supplied data.
	 * @param  width  width of the image volume (in pixels).
	 * @param  height height of the image volume (in pixels).
	 * @param  depth  depth of the image volume (in pixels). 
	 * @param firstSlice the index of the first slice in the volume (from 0).
	 */
	public VolumeMask(IntensityExpression intensityExpression,
					  List<SpatialFilter> filters,
					  boolean invert,
					  Object data,
					  PixelDataType type,
					  ComplexMode mode,
					  int width,
					  int height,
					  int depth,
					  int firstSlice)
	{
		this(width, height, depth, firstSlice);

		// Every voxel is written, so nothing is left over from before. With invert, the expression
		// result is negated per voxel before any filter runs.
		for (int s = 0; s < depth; s++)
		{
			int ws = s * wh;
			for (int y = 0; y < height; y++)
			{
				int wsy = ws + (y * width);
				for (int x = 0; x < width; x++)
				{
					// wh*s is where slice s starts in data, so data must hold depth slices laid
					// out like the mask.
					double pixel = ROI.getPixelValue(data, type, mode, x, y, width, height, wh*s);
					if (invert)
						this.set(wsy + x, !intensityExpression.matches(pixel));
					else
						this.set(wsy + x, intensityExpression.matches(pixel));
				}
			}
		}
		
		// Filters run in list order on the finished, possibly inverted, mask, each modifying it in
		// place.
		if (filters != null)
			for (SpatialFilter filter: filters)
				filter.filterInPlace(this, PixelDataType.BINARY, width, height, depth);
		
	} // VolumeMask constructor
	
	
	/**
	 * Constructor.
	 * Populates the VolumeMask from a template Volume starting from a seed point, which has an intensity
	 * expression that can be tested to see whether the grown region should be included.
	 * @param  seed the seed point (x, y, z) to grow the region from.
	 * @param intensityExpression the IntensityExpression used to determine whether a pixel is
	 *                            to be set or not.
	 * @param sliceRange the number of slices each side of the seed slice to grow in.
	 * @param data  a pixel array containing the region of interest. 
	 * @param type  the PixelDataType of the supplied data.
	 * @param mode  the ComplexMode of the supplied data.
	 * @param connection the connection type to use for growing the region.
	 * @param  width  width of the image volume (in pixels).
	 * @param  height height of the image volume (in pixels).
	 * @param  depth  depth of the image volume (in pixels). 
	 * @param firstSlice the index of the first slice in the volume (from 0).
	 * @param worker a MonitorWorker that manages the creation of this VolumeMask. May be null.
	 */
	public VolumeMask(Point3i seed,
					  IntensityExpression intensityExpression,
					  short sliceRange,
					  Object data,
					  PixelDataType type,
					  ComplexMode mode,
					  Connectivity connection,
					  int width,
					  int height,
					  int depth,
					  int firstSlice,
					  MonitorWorker worker)
	{
		this(width, height, depth, firstSlice);

		this.growRegion(seed, intensityExpression, sliceRange, data, type, mode, connection, worker);
		
	} // VolumeMask constructor
	
	/**
	 * Grows a region from a seed point, which has an intensity
	 * expression that can be tested to see whether the grown region should be included.
	 * @param  seed the seed point (x, y, z) to grow the region from.
	 * @param intensityExpression the IntensityExpression used to determine whether a pixel is
	 *                            to be set or not.
	 * @param sliceRange the number of slices each side of the seed slice to grow in.
	 * @param data  a pixel array containing the region of interest. 
	 * @param type  the PixelDataType of the supplied data.
	 * @param mode  the ComplexMode of the supplied data.
	 * @param connection the connection type to use for growing the region.
	 * @param worker a MonitorWorker that manages the creation of this VolumeMask. May be null.
	 */
	public void growRegion(Point3i seed,
						   IntensityExpression intensityExpression,
						   short sliceRange,
						   Object data,
						   PixelDataType type,
						   ComplexMode mode,
						   Connectivity connection,
						   MonitorWorker worker)
	{
		// The seed is set without testing the expression and is not bounds-checked, so it must lie
		// inside the volume.
		this.set(seed.x + (seed.y * width) + (seed.z * wh)); // set the seed point
		
		// create the TreeSet for candidate points for growing the region,
		// ordered by a PixelComparator
        TreeSet<Point3i> queue = new TreeSet<Point3i>(new PixelComparator(width, height));
		
        // neighbor points are duly added to queue
        if (connection == Connectivity.EDGE)
        {
			if (seed.x > 0) 
				queue.add(new Point3i(seed.x-1, seed.y, seed.z));
			if (seed.x < width-1) 
				queue.add(new Point3i(seed.x+1, seed.y, seed.z));
			if (seed.y > 0) 
				queue.add(new Point3i(seed.x, seed.y-1, seed.z));
			if (seed.y < height-1) 
				queue.add(new Point3i(seed.x, seed.y+1, seed.z));
			if (seed.z > 0 && sliceRange > 0) 
				queue.add(new Point3i(seed.x, seed.y, seed.z-1));
			if (seed.z < depth-1 && sliceRange > 0) 
				queue.add(new Point3i(seed.x, seed.y, seed.z+1));
        }
        else if (connection == Connectivity.EDGE_AND_CORNER)
        {
        	for (int x = -1; x <= 1; x++)
        	{
        		int neighbourX = seed.x + x;
        		if (neighbourX < 0 || neighbourX >= width)
        			continue;
        		for (int y = -1; y <=1; y++)
        		{
        			int neighbourY = seed.y + y;
        			if (neighbourY < 0 || neighbourY >= height)
            			continue;
        			for (int z = -1; z <=1; z++)
                	{
        				int neighbourZ = seed.z + z;
        				if (neighbourZ < 0 || neighbourZ >= depth || Math.abs(z) > sliceRange)
                			continue;
        				if (neighbourX == seed.x && neighbourY == seed.y && neighbourZ == seed.z)
        					continue;
        				queue.add(new Point3i(neighbourX, neighbourY, neighbourZ));
                	}
        		}
        	}
        }
        else
        	throw new InternalError("unknown connection type: " + connection);
        
		// Slice limits are mask slice indices, not offset by firstSlice. For example, seed.z 5
		// with sliceRange 2 lets growth reach slices 3 to 7.
		int minSlice = seed.z - sliceRange;
		int maxSlice = seed.z + sliceRange;
		
        this.growFromQueue(intensityExpression, queue, data, type, mode, connection, minSlice, maxSlice, worker);
        
	} // growRegion
	
	/**
	 * Grow the region from a queue of candidate points.
	 *  
	 * @param intensityExpression the IntensityExpression used to determine whether a pixel is
     *                            to be set or not.
	 * @param queue a TreeSet of Point3is of candidate points.
	 * @param data a pixel array containing the region of interest.
	 * @param type the PixelDataType of the data.
	 * @param mode the ComplexMode of the supplied data.
	 * @param connection the connection type to use for growing the region.
	 * @param minSlice the minimum slice to grow in.
	 * @param maxSlice the maximum slice to grow in.
	 * @param worker a MonitorWorker that manages the creation of this VolumeMask. May be null.
	 */
	private void growFromQueue(IntensityExpression intensityExpression,
		    				   TreeSet<Point3i> queue,
							   Object data,
							   PixelDataType type,
							   ComplexMode mode,
							   Connectivity connection,
							   int minSlice,
							   int maxSlice,
							   MonitorWorker worker)
	{
		// Every 100th poll gives the worker a chance to cancel. With a null worker, growth runs to
		// completion.
		int k = 0;
		while (!queue.isEmpty())
		{
			k++;
			if (worker != null && (k%100) == 0)
				worker.checkCancelled();
			
			// get the first point from the queue (and remove it)
			Point3i p = queue.pollFirst();
			int x = p.x;
			int y = p.y;
			int z = p.z;
			int index = x + (y * width) + (wh * z);
			// add pixel to ROI if not already set and if it is in range:
			if (!this.get(index))
			{
				double pixel = ROI.getPixelValue(data, type, mode, x, y, width, height, wh * z);
				if (intensityExpression.matches(pixel))
				{
					this.set(index);
					// neighbour points are duly added to queue
					if (connection == Connectivity.EDGE)
					{
						// Each guard keeps the neighbour inside the slice. At x == width-1,
						// index+1 would be the first voxel of the next row.
						if (x > 0 && !this.get(index-1)) 
							queue.add(new Point3i(x-1, y, z));
						if (x < width-1 && !this.get(index+1)) 
							queue.add(new Point3i(x+1, y, z));
						if (y > 0 && !this.get(index-width)) 
							queue.add(new Point3i(x, y-1, z));
						if (y < height-1 && !this.get(index+width)) 
							queue.add(new Point3i(x, y+1, z));
						if (z > 0) 
						{
							// z steps are limited both by the volume and by the slice range, so
							// growth never steps below minSlice or above maxSlice from inside the
							// range.
							if (z > minSlice && !this.get(index-wh)) 
								queue.add(new Point3i(x, y, z-1));
						}
						if (z < depth-1)
						{
							if (z < maxSlice && !this.get(index+wh)) 
								queue.add(new Point3i(x, y, z+1));
						}
					}
					else if (connection == Connectivity.EDGE_AND_CORNER)
					{
						// Up to 26 neighbours inside the volume are queued whether set or not. Set
						// ones are dropped when polled.
						for (int nx = -1; nx <= 1; nx++)
			        	{
			        		int neighbourX = x + nx;
			        		if (neighbourX < 0 || neighbourX >= width)
			        			continue;
			        		for (int ny = -1; ny <=1; ny++)
			        		{
			        			int neighbourY = y + ny;
			        			if (neighbourY < 0 || neighbourY >= height)
			            			continue;
			        			for (int nz = -1; nz <=1; nz++)
			                	{
			        				int neighbourZ = z + nz;
			        				if (neighbourZ < 0 || neighbourZ >= depth || neighbourZ < minSlice || neighbourZ > maxSlice)
			                			continue;
			        				if (neighbourX == x && neighbourY == y && neighbourZ == z)
			        					continue;
			        				queue.add(new Point3i(neighbourX, neighbourY, neighbourZ));
			                	}
			        		}
			        	}
					}
					else
						throw new InternalError("unknown connection type: " + connection);
				}
			}
		} // while

		return;
	} // growFromQueue
	
	/**
	 * Gets the index of the first slice in the volume.
	 * @return the first slice index.
	 */
	public int getFirstSlice()
	{
		return this.firstSlice;
		
	} // getFirstSlice()
	
	/**
	 * Returns the (absolute) first slice in the volume mask that is set.
	 * 
	 * @return the absolute first slice in the volume mask that is set, or -1 if empty.
	 */
	public int getFirstSetSlice()
	{
		// Integer division gives the slice within the mask. For example, wh 100, first set bit 250
		// and firstSlice 3 give 2 + 3 = 5. Returns -1 when nothing is set.
		int slice = -1;
		int index = this.nextSetBit(0);
		if (index >= 0)
			slice = (index / (width * height)) + firstSlice;
		
		return slice;
	} // getFirstSetSlice()

	/**
	 * Returns the (absolute) last slice in the volume mask that is set.
	 * 
	 * @return the absolute last slice in the volume mask that is set, or -1 if empty.
	 */
	public int getLastSetSlice()
	{
		int slice = -1;
		// Searching back from the last voxel gives the highest set slice, offset as in
		// getFirstSetSlice.
		int index = this.previousSetBit(width * height * depth - 1);
		if (index >= 0)
			slice = (index / (width * height)) + firstSlice;
		
		return slice;
	} // getLastSetSlice()
	
	/**
	 * Returns a VolumeMask with the specified slice.
	 * 
	 * @param slice the index of the slice within this mask (from 0).
	 * 
	 * @return a VolumeMask with the specified slice.
	 */
	public VolumeMask getSlice(int slice)
	{
		// slice is relative to this mask. The result has depth 1 and firstSlice 0, so its reported
		// slices start at 0.
		BitSet bits = this.get(wh*slice, wh * (slice+1));

		return new VolumeMask(bits, this.width, this.height, 1, 0);

	} // getSlice
	
	/**
	 * Zeros image data not in the VolumeMask (i.e. bit is false).
	 * 
	 * @param data the input data.
	 * @param type the PixelDataType of the data.
	 */
	public void zeroUnset(Object data, PixelDataType type)
	{
        // data must use the mask's layout and hold at least wh*depth values. Values at set voxels
        // are left unchanged.
        for (int i = 0; i < wh*depth; i++)
        	if (!this.get(i))
        		type.setValue(data, i, 0.0D);
        
        return;
        
	} // zeroUnset
	
	/**
	 * Fills holes in the region, (i.e. sets clear pixels not reachable from the edge).
	 * @param worker a MonitorWorker that manages the creation of this VolumeMask. May be null.
	 */
	public void fillHoles(MonitorWorker worker)
	{
		// starting from the edges, grow the region of clear pixels
		// and mark all pixels that have been reached
		BitSet region = new BitSet(width * height * depth); // no pixels currently in region
		
		// create the TreeSet for candidate points for growing the region,
		// ordered by a PixelComparator
        TreeSet<Point3i> queue = new TreeSet<Point3i>(new PixelComparator(width, height));
		
        // find edge pixels to start region growing at
		for (int z = 0; z < depth; z += (depth > 1) ? (depth - 1) : 1)
		{
			// Only slices 0 and depth-1 are scanned here (step depth-1, or 1 when depth is 1).
			// Their first and last rows, then their first and last columns, supply the starting
			// points.
			int wz = width * height * z;
			for (int y = 0; y < height; y += (height > 1) ? (height - 1) : 1)
			{
				int wyz = wz + (y * width);
				for (int x = 0; x < width; x++)
				{
					int index = wyz + x;
					if (this.get(index))
						continue;
					// update region
					region.set(index, true);
					// A clear edge pixel joins the outside region directly, and only its inward
					// neighbour is queued. Its neighbours along the edge are covered by the scan
					// itself.
					if (y == 0)
					{
						if (!this.get(index + width))
						{
							region.set(index + width, true);
							queue.add(new Point3i(x, y+1, z));
						}
					}
					else
					{
						if (!this.get(index - width))
						{
							region.set(index - width, true);
							queue.add(new Point3i(x, y-1, z));
						}	
					}
				}
			}
			for (int x = 0; x < width; x += (width > 1) ? (width - 1) : 1)
			{
				for (int y = 0; y < height; y++)
				{
					int index = wz + (y * width) + x;
					if (this.get(index))
						continue;
					// update region
					region.set(index, true);
					if (x == 0)
					{
						if (!this.get(index + 1))
						{
							region.set(index + 1, true);
							queue.add(new Point3i(x+1, y, z));
						}
					}
					else
					{
						if (!this.get(index - 1))
						{
							region.set(index - 1, true);
							queue.add(new Point3i(x-1, y, z));
						}	
					}
				}
			}
		} // for
		
        // neighbor points are duly added to queue
		int k = 0;
		// Flood fill of clear voxels. A voxel is marked in region when it is queued, so each is
		// queued at most once.
		while (!queue.isEmpty())
		{
			k++;
			if (worker != null && (k%100) == 0)
				worker.checkCancelled();
			
			// get the first point from the queue (and remove it)
			Point3i p = queue.pollFirst();
			int x = p.x;
			int y = p.y;
			int z = p.z;
			int index = x + (y * width) + (wh * z);
			if (x > 0)
				if (!region.get(index-1) && !this.get(index-1))
				{
					region.set(index-1, true);
					queue.add(new Point3i(x-1, y, z));
				}
			if (x < width-1) 
				if (!region.get(index+1) && !this.get(index+1))
				{
					region.set(index+1, true);
					queue.add(new Point3i(x+1, y, z));
				}
			if (y > 0)
				if (!region.get(index-width) && !this.get(index-width))
				{
					region.set(index-width, true);
					queue.add(new Point3i(x, y-1, z));
				}
			if (y < height-1)
				if (!region.get(index+width) && !this.get(index+width))
				{
					region.set(index+width, true);	
					queue.add(new Point3i(x, y+1, z));
				}
			// z steps never enter slice 0 or depth-1: z > 1 keeps z-1 >= 1, and z < depth-2 keeps
			// z+1 <= depth-2.
			if (z > 1)
				if (!region.get(index-wh) && !this.get(index-wh))
				{
					region.set(index-wh, true);
					queue.add(new Point3i(x, y, z-1));
				}
			if (z < depth-2)
				if (!region.get(index+wh) && !this.get(index+wh))
				{
					region.set(index+wh, true);
					queue.add(new Point3i(x, y, z+1));
				}
		}

		// now flip the region so that the holes are set
		region.flip(0, width * height * depth);
		
		// these flipped bits form the holes, so OR them in
		this.or(region);
		
		// After the flip, every voxel not reached from the edge is set, including voxels already
		// in the mask, so the OR only adds the enclosed clear voxels.
		return;
		
	} // fillHoles
	
	/**
	 * Determines whether the VolumeMask touches the boundary of the volume it represents.
	 * @return true if any set voxel lies on an edge of a slice, false otherwise.
	 */
	public boolean touchesBorder()
	{
		// check all voxels at the boundaries
		// if there is a hit at any one, return true immediately
		for (int s = 0; s < depth; s++)
		{
			int sw = width*height*s;
			// x planes
			for (int y = 0; y < height; y++)
			{
				int yw = sw + width*y;
				// Only the rim of each slice is tested. Set voxels inside the first or last slice
				// do not count as touching.
				if (this.get(yw) || this.get(yw+width-1))
					return true;
			}
			// y planes
			for (int x = 0; x < width; x++)
				if (this.get(sw + x) || this.get(sw + width*(height-1) + x))
					return true;
			// otherwise no voxels set along edges
		}

		return false;
		
	} // touchesBorder
	
	/**
	 * Dilates the mask in 2D using a 3 x 3 neighborhod.
	 */
	public void dilate2D()
	{
		// Both dilations modify this mask in place.
		MorphologicalOperator.DILATE_2D_3_X_3.filterInPlace(this, PixelDataType.BINARY, this.width, this.height, this.depth);
	} // dilate2D
	
	/**
	 * Dilates the mask in 3D using a 3 x 3 x 3 neighborhood.
	 */
	public void dilate3D()
	{
		MorphologicalOperator.DILATE_3D_3_X_3_X_3.filterInPlace(this, PixelDataType.BINARY, this.width, this.height, this.depth);
	} // dilate3D
	
	/**
	 * Gets a list of new ROIs.
	 * The ROIs are formed from a single slice mask, where isSet is true.
	 * This method only works on a single slice.
	 * 
	 * @param pixelSizeX width of pixel in the data (used for ROI construction).
	 * @param pixelSizeY height of pixel in the data (used for ROI construction).
	 * @param slice      slice index in the 3D volume.
	 * @param worker     MonitorWorker that carries out the ROI update; may be null.
	 * 
	 * @return the ROIs created.
	 * 
	 * @throws ROIException if the ROI could not be created.
	 * @throws CancelledException if the update was cancelled.
	 */
	public List<ROI> getROIs(float pixelSizeX, float pixelSizeY, int slice, MonitorWorker worker)
		throws ROIException, CancelledException
	{
		// Segment tracing below assumes a single slice.
		if (depth != 1)
			throw new InternalError("getROIs() can only be applied to a single-slice mask");

		// find the set of boundary segments
		List<BoundarySegment> segments = new ArrayList<BoundarySegment>();
		// Each set pixel adds a unit edge, on pixel-corner coordinates, for every side facing a
		// clear pixel or the slice edge. Sides shared by two set pixels add nothing. Edges run
		// clockwise with y increasing downwards; a lone pixel at (2,3) gives
		// (2,3)->(3,3)->(3,4)->(2,4)->(2,3).
		for (int y = 0; y < height; y++)
		{
			int yw = y * width;
			for (int x = 0; x < width; x++)
			{
				// The boundary tests short-circuit before each neighbour read, so no read falls in
				// the adjacent row or outside the slice.
				if (this.get(yw + x))
				{
					// it's a set pixel, so look up, down, right and left
					if (y == 0 || !this.get(yw + x - width)) // finishing wall up
						segments.add(new BoundarySegment(x, y, x+1, y));
					if (x == width-1 || !this.get(yw + x + 1)) // finishing wall right
						segments.add(new BoundarySegment(x+1, y, x+1, y+1));
					if (y == height-1 || !this.get(yw + x + width)) // finishing wall down
						segments.add(new BoundarySegment(x+1, y+1, x, y+1));
					if (x == 0 || !this.get(yw + x - 1)) // finishing wall left
						segments.add(new BoundarySegment(x, y+1, x, y));
				}
			}
		}
		
		if (worker != null)
			worker.checkCancelled();

		List<ROI> rois = new LinkedList<ROI>();
		// Each trace removes the segments it consumes, so the loop ends once every segment belongs
		// to a contour. A hole gives its own contour.
		while(!segments.isEmpty())
		{
			// take the first segment and follow each contour
			ROI nextROI = traceContour(segments, pixelSizeX, pixelSizeY);
			rois.add(nextROI);
			if (worker != null)
				worker.checkCancelled();
		}

		if (rois.size() > 1)
		{
			// do the union to combine the ROIs to a single shape
			// firstly dilate all ROIs slightly to ensure overlap
			List<ROI> dilatedROIs = new LinkedList<ROI>();
			
			IndeterminateProgressMonitor monitor = null;
			if (worker != null)
				monitor = worker.indeterminateMonitor;
			// Contours that share only an edge or corner are grown by EPSILON so that the union
			// merges them. dilate may return several ROIs per input.
			for (ROI roi: rois)
				dilatedROIs.addAll(roi.dilate(EPSILON));
			
			if (worker != null)
				worker.checkCancelled();
			
			// The first dilated ROI is unioned with all the others. The result can still hold
			// several ROIs when regions are apart.
			rois = (dilatedROIs.remove(0)).union(dilatedROIs, monitor);
			
			for (ROI roi: rois)
			{
				// Only IrregularROIs are simplified, with tolerance twice the dilation distance.
				if (roi instanceof IrregularROI)
					((IrregularROI)roi).simplify(2.0D*EPSILON);
				if (worker != null)
					worker.checkCancelled();
			}
		}

		// The slice is set last so it applies to both the single-contour and the merged results.
		for (ROI roi: rois)
			roi.setSlice(slice);
		
		return rois;
		
	} // getROIs

	/**
	 * Traces a contour from the first boundary segment in the list,
	 * removing the traced segments from the list as it does so.
	 * @param segments the boundary segments still to be traced.
	 * @param pixelSizeX width of pixel in the data.
	 * @param pixelSizeY height of pixel in the data.
	 * @return a new IrregularROI
	 * @throws ROIException if the contour is not closed.
	 */
	private ROI traceContour(List<BoundarySegment> segments, float pixelSizeX, float pixelSizeY)
		throws ROIException
	{
		List<Point2D> points =  new ArrayList<Point2D>(50); // points on the ROI
		
		// take the first point from the first segment
		boolean foundNextPoint = true;
		// Starts from the first remaining segment, whose start point closes the contour.
		BoundarySegment segment = segments.get(0);
		segments.remove(0); 
		Point2i origin = segment.getStart();
		double startX = ROI.pixPosToMm(origin.x, width, pixelSizeX);
	    double startY = ROI.pixPosToMm(origin.y, height, pixelSizeY);
	    points.add(new Point2D.Double(startX, startY));
	    Point2i point = segment.getEnd();
	    // Steps from point to point until the origin comes round again. The origin is stored once,
	    // not repeated at the end.
	    while (!point.equals(origin))
	    {
	    	// add the point
	    	double x = ROI.pixPosToMm(point.x, width, pixelSizeX);
    	    double y = ROI.pixPosToMm(point.y, height, pixelSizeY);
    	    points.add(new Point2D.Double(x, y));
    	    
    	    // look for the next segment in the list that contains just this point
    	    foundNextPoint = false; 
			// Either end may match, so segment direction is ignored. Where pixels touch only at a
			// corner, two segments share the point and the first in list order wins. The search is
			// linear, so tracing is quadratic in the segment count.
			for (int s = 0; s < segments.size(); s++)
			{
				segment = segments.get(s);
				if (segment.getStart().equals(point))
				{
					point = segment.getEnd();
					segments.remove(s);
					foundNextPoint = true;
					break;
				}
				else if (segment.getEnd().equals(point))
				{
					point = segment.getStart();
					segments.remove(s);
					foundNextPoint = true;
					break;
				}
			} // for
			
			// An open boundary aborts the trace. Segments removed so far are not restored.
			if (!foundNextPoint)
				throw new ROIException("non-closed ROI");
	    } // while
	    
	    return new IrregularROI(points, ROIState.NORMAL);
		
	} // traceContour

	/**
	 * Gets a new list of ContourROI instances from this VolumeMask.
	 * The ROI instances are formed from boundaries of single slice mask, where isSet is true,
	 * or between true and false
	 * This method only works on a single slice.
	 * 
	 * @param pixelSizeX width of pixel in the data (used for ROI construction).
	 * @param pixelSizeY height of pixel in the data (used for ROI construction).
	 * @param slice      slice index in the 3D volume.
	 * 
	 * @return the ROIs created.
	 * 
	 */
	public List<ContourROI> getContourROIs( float pixelSizeX, float pixelSizeY, int slice )
	{
		// Contouring is left to ContourROI and is valid only for a single slice. The slice is
		// applied afterwards.
		if ( depth != 1 )
			throw new InternalError( "getContourROIs() can only be applied to a single-slice mask" );

		List<ContourROI>rois = ContourROI.getInstances( this, 
														PixelDataType.BINARY, 
														null,
														null,
														0, 
														width, 
														height, 
														pixelSizeX, 
														pixelSizeY, 
														(byte)0, 
														0.1D, 
														IntensityRelation.HYPERINTENSE, 
														false, 
														false );

		for ( ContourROI roi : rois )
			roi.setSlice( slice );
		
		return rois;
		
	} // getContourROIs

	
} // VolumeMask class
