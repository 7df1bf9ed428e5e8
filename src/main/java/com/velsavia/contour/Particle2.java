package com.velsavia.contour;

import com.velsavia.apps.particle.Connectivity;
import com.velsavia.apps.particle.IntensityExpression;
import com.velsavia.apps.particle.VolumeMask;
import com.velsavia.filter.MorphologicalOperator;
import com.velsavia.image.BoundaryCondition;
import com.velsavia.image.ComplexMode;
import com.velsavia.image.PixelDataType;
import com.velsavia.multisliceimage.roi.ContourROI;
import com.velsavia.multisliceimage.roi.Marker;
import com.velsavia.multisliceimage.roi.ROI;
import com.velsavia.multisliceimage.roi.ROIException;
import com.velsavia.multisliceimage.roi.RectangularROI;
import com.velsavia.util.BitSet;
import com.velsavia.util.MonitorWorker;
import com.velsavia.util.PixelComparator;

import java.text.ParseException;
import java.util.LinkedList;
import java.util.List;
import java.util.TreeSet;

import org.jogamp.vecmath.Point3i;

/**
 * A particle (3D connected object) that is derived from a segmentation, for example an ROI.
 *
 * Notes: voxel coordinates are 0-based.
 */
public class Particle2
	extends TreeSet<Point3i>
	{
	// width, height, depth of particle volume
	private final int width, height, depth;
	/**
	 * This is width*height, the stride between slices. Voxel offsets throughout are x + y*width +
	 * z*planeSize.
	 */
	private final int planeSize;

	/**
	 * Constructor.
	 *
	 * @param width image width of the image where the particle was derived from.
	 * @param height image height of the image where the particle was derived from.
	 * @param depth image depth of the image where the particle was derived from.
	 */
	private Particle2( final int width,
					   final int height,
					   final int depth)
		{
		// This creates an empty particle. Point order comes from a PixelComparator built on this
		// width and height.
		super( new PixelComparator( width, height));
		this.width = width;
		this.height = height;
		this.depth = depth;
		this.planeSize = width * height;
		} // constructor

	/**
	 * Constructor.
	 *
	 * @param mask      A mask of the ROI.
	 * @param width     image width.
	 * @param height    image height.
	 * @param depth     image depth.
	 */
	Particle2( final VolumeMask mask,
			   final int width,
			   final int height,
			   final int depth)
		{
		super( new PixelComparator( width, height));
		this.width = width;
		this.height = height;
		this.depth = depth;
		this.planeSize = width * height;
		int off = mask.nextSetBit( 0);
		while ( off >= 0)
			{
			final int pz = off / planeSize;
			final int pzOff = off - pz * planeSize;
			final int py = pzOff / width;
			// planeSize is a multiple of width, so off % width equals pzOff % width. For example,
			// with width 4, height 3 and off 17: pz is 1, pzOff is 5, py is 1 and px is 1.
			final int px = off % width;
			this.add( new Point3i( px, py, pz));
			off = mask.nextSetBit( off + 1);
			}
		} // constructor

	/**
	 * Find particles in a mask.
	 *
	 * @param mask         The mask in which to find particles.
	 * @param width        row size
	 * @param height       column size
	 * @param depth        number of slices
	 * @param checkNeighbours
	 * 					   true to grow the particles through the whole volume; false to find the particles slice by slice.
	 * @param connectivity The connectivity to use.
	 * @param separate	   True if the holes enclosed by the particles are to be filled and the particles found again.
	 * @param maxSize	   Maximum acceptable size of a particle, or null (no maximum).
	 * @param worker       A worker that is currently running, so we can send it messages.
	 * @return A list of contiguous particles, where coordinates are 0-based.
	 */
	public static List<Particle2> findParticles( final BitSet mask,
												 final int width,
												 final int height,
												 final int depth,
												 final boolean checkNeighbours,
												 final Connectivity connectivity,
												 final boolean separate,
												 final Integer maxSize,
												 final MonitorWorker worker)
		{
		// This is a working copy, so the caller's mask is not changed. Bits are cleared as
		// particles claim them, so each voxel ends up in at most one particle.
		final BitSet toBeFound = new BitSet( mask.size());
		toBeFound.or( mask);
		final List<Particle2> result = new LinkedList<>();

		final int planeSize = width * height;

		try
			{
			// The expression is a constant, so a ParseException is treated as an internal error
			// below.
			final IntensityExpression binaryForegroundCriterion = IntensityExpression.parse( "GT 0");

			if ( checkNeighbours)
				{
				// build up the particles using a region growing method

				final VolumeMask regionMask = new VolumeMask( width, height, depth);
				int particleCount = 0;

				for ( int z=0; z < depth; z++)
					{
					final int zOffset = z * planeSize;
					for ( int py=0; py < height; py++)
						{
						final int makeY = zOffset + py * width;
						for ( int px=0; px < width; px++)
							{
							final int roiOffset = makeY + px;
							if ( toBeFound.get( roiOffset))
								{
								// got the start of a particle
								final Point3i seedPos = new Point3i( px, py, z);
								// The region grows from the seed through the set bits of toBeFound
								// with the given connectivity.
								regionMask.growRegion( seedPos, binaryForegroundCriterion, (short)depth, toBeFound, PixelDataType.BINARY,
										(ComplexMode) null, connectivity, worker);
								final Particle2 particle = new Particle2( regionMask, width, height, depth);
								particleCount++;

								// remove the particle region from the pixels still to be found
								for ( Point3i point: particle)
									{
									// Bits are cleared before the size test. A particle rejected
									// by maxSize is still consumed, and its other voxels never
									// seed a new particle.
									final int byteOffset = point.x + point.y * width + point.z * planeSize;
									toBeFound.clear( byteOffset);
									}

								// add the particle to list of particles, if it meets accept/reject criteria
								if ( maxSize == null || particle.size() <= maxSize.intValue())
									{
									result.add( particle);
									}

								// regionMask is reused for every seed. Without this clear, the
								// next particle would also contain this one.
								regionMask.clear();
								}
							}
						}
					}

				if ( separate)
					{
					// Hole filling sees only the accepted particles, so rejected ones are absent
					// from its result. The re-found particles have no size limit.
					return separateParticles3D( result, connectivity);
					}
				}
			else // slice by slice
				{
				// get 2D particles in each slice
				for ( int z=0; z < depth; z++)
					{
					// find particles in this slice
					final BitSet sliceBitSet = toBeFound.get( z * planeSize, (z+1) * planeSize);
					// Each slice is searched as a one-slice volume. The particles it returns carry
					// z = 0 and depth 1, so they are copied below with this z and the full depth.
					// Particles found this way never join across slices.
					final List<Particle2> slicePL = Particle2.findParticles( sliceBitSet,
																			 width, height, 1, true, connectivity, separate, maxSize, worker);
					for ( Particle2 particle: slicePL)
						{
						// copy each particle into the whole volume, with this slice's z
						final Particle2 volumeParticle = new Particle2( width, height, depth);
						for ( Point3i point : particle)
							{
							volumeParticle.add( new Point3i( point.x, point.y, z));
							}
						// add the particle to the total
						result.add( volumeParticle);
						}
					}
				}
			}
		catch ( ParseException e )
			{
			throw new InternalError( e.getMessage(), e);
			}

		return result;
		} // findParticles()

	/**
	 * Fill the holes enclosed by the particles, slice by slice, and find the particles
	 * again in the filled mask.
	 *
	 * @param particles The list of particles in the mask
	 * @param connectivity The connectivity to use when finding particles.
	 * @return A list of the particles found in the filled slices.
	 */
	private static List<Particle2> separateSliceParticles( final List<Particle2> particles,
														   final Connectivity connectivity)
		{
		final List<Particle2> result = new LinkedList<Particle2>();
		if ( particles.size() > 0 )
			{
			final boolean[][][] dilateKernel = new boolean[][][]
					{
							{// slice 0
									{
											false,
											true,
											false
									},
									{
											true,
											true,
											true
									},
									{
											false,
											true,
											false
									},
							},
					};

			final MorphologicalOperator mop = new MorphologicalOperator( dilateKernel,
					MorphologicalOperator.Op.DILATE, BoundaryCondition.FIXED);

			final int width = particles.get(0).width;
			final int height = particles.get(0).height;
			final int depth = particles.get(0).depth;
			final int planeSize = particles.get(0).planeSize;
			// operate on each slice separately
			for (int z = 0; z < depth; z++)
				{
				BitSet sliceBS = new BitSet(planeSize);
				// build the slice bitset from the particles in this slice
				for (Particle2 particle : particles)
					{
					// fill in the current slice
					sliceBS.or(particle.getSliceBitSet(z));
					}

				final BitSet areaOfInterestBS = new BitSet( planeSize);
				areaOfInterestBS.or( sliceBS);
				areaOfInterestBS.flip( 0, planeSize);

				final BitSet grownMask = new BitSet( planeSize);
				grownMask.or( sliceBS);
				grownMask.set( 0); // touch the boundary to mark it as outside the particles

				// keep growing the mask until it no longer changes
				BitSet previousMask;
				do
					{
					previousMask = grownMask.get( 0, planeSize);
					mop.filterInPlace( grownMask, PixelDataType.BINARY, width, height, 1, null, false);
					grownMask.and( areaOfInterestBS);
					}
				while ( ! previousMask.equals( grownMask));

				grownMask.flip( 0, planeSize);

				// fill in the particles into the slice bitset
				sliceBS.or( grownMask);


				// find any particles in the slice
				final List<Particle2> separatedInSliceList = findParticles( sliceBS, width, height, 1, false, connectivity, false, Integer.MAX_VALUE, null);

				// reset the z-values in the separated particles
				for ( Particle2 particle: separatedInSliceList)
					{
					for ( Point3i point: particle)
						{
						point.z = z;
						}
					}

				// add the slice particles to the result
				result.addAll( separatedInSliceList);
				}
			}
		return result;
		}

	/**
	 * Get the particle dilated into its neighbourhood.
	 *
	 * @return The particle together with its neighbourhood.
	 */
	Particle2 getNeighbourhood()
		{
		// The result includes the particle itself. When depth is 1 the dilation is 2D, so the
		// neighbourhood stays in the particle's slice.
		final VolumeMask tempMask = this.toMask( this.width, this.height, this.depth);
		if ( this.depth == 1)
			{
			tempMask.dilate2D();
			}
		else
			{
			tempMask.dilate3D();
			}

		return new Particle2( tempMask, this.width, this.height, this.depth);
		} // getNeighbourhood()


	/**
	 * Fill the holes enclosed by the particles in the whole volume and find the particles
	 * again in the filled mask.
	 *
	 * @param particles The list of particles in the mask
	 * @param connectivity The connectivity to use when finding particles.
	 * @return A list of the particles found in the filled mask.
	 */
	private static List<Particle2> separateParticles3D( final List<Particle2> particles,
														final Connectivity connectivity)
		{
		final List<Particle2> result = new LinkedList<>();
		if ( particles.size() > 0)
			{
			// do a 3D dilation
			final boolean[][][] dilateKernel = new boolean[][][]
					{
							{ // section 0
									{
											false,
											false,
											false
									},
									{
											false,
											true,
											false
									},
									{
											false,
											false,
											false
									}
							},
							{ // section 1
									{
											false,
											true,
											false
									},
									{
											true,
											true,
											true
									},
									{
											false,
											true,
											false
									}
							},
							{// section 2
									{
											false,
											false,
											false
									},
									{
											false,
											true,
											false
									},
									{
											false,
											false,
											false
									}
							},
					};

			// The kernel is the centre plus its four in-plane and two through-slice face
			// neighbours. The flood below therefore spreads only across faces.
			final MorphologicalOperator mop = new MorphologicalOperator( dilateKernel,
					MorphologicalOperator.Op.DILATE, BoundaryCondition.FIXED);

			// get a bitset of the mask.
			final int width = particles.get( 0).width;
			// Dimensions come from the first particle, so all particles in the list must share
			// them.
			final int height = particles.get( 0).height;
			final int depth = particles.get( 0).depth;
			final int volumeSize = width * height * depth;
			final BitSet mask = new BitSet( volumeSize);

			// build the bitset from the particles
			for ( Particle2 particle : particles)
				{
				BitSet particleBS = particle.toBitSet();
				mask.or( particleBS);
				}

			// This is the background, the complement of all particles. The flood may only spread
			// inside it.
			final BitSet areaOfInterestBS = new BitSet( volumeSize);
			areaOfInterestBS.or( mask);
			areaOfInterestBS.flip( 0, volumeSize);


			final BitSet grownMask = new BitSet( volumeSize);
			grownMask.or( mask);
			grownMask.set( 0); // touch the boundary to mark it as outside the particles

			// keep growing the mask until it no longer changes
			BitSet previousMask;
			int iteration = 0;
			// This floods from voxel 0. Each pass dilates and then removes particle voxels, so the
			// set only grows over connected background and stops when a pass adds nothing. Voxel 0
			// must be background. If it lies in a particle, the first AND clears it, nothing is
			// reached, and the flip below fills the whole volume.
			do
				{
				previousMask = grownMask.get( 0, volumeSize);
				mop.filterInPlace( grownMask, PixelDataType.BINARY, width, height, depth, null, false);
				grownMask.and( areaOfInterestBS);
				iteration++;
				}
			while ( ! previousMask.equals(grownMask));

			// After the flip, the set holds the particles plus any background not reached from
			// voxel 0, which are the enclosed holes. OR-ing it into mask fills those holes.
			grownMask.flip( 0, volumeSize);

			// fill in the particles into the mask
			mask.or( grownMask);

			// find the particles in the filled mask
			final List<Particle2> separatedList = findParticles( mask, width, height, depth, true, connectivity, false, Integer.MAX_VALUE, null);
			// The particles were re-found with separate set to false, so hole filling does not
			// repeat, and with no size limit.
			result.addAll(separatedList);
			}
		return result;
		} // separateParticles3D


	/**
	 * Convert this particle into a BitSet.
	 *
	 * @return The particle as a BitSet (the bitset is the whole volume).
	 */
	BitSet toBitSet()
		{
		// The bitset is sized for the whole volume, not just the particle's extent.
		final BitSet result = new BitSet( this.planeSize * this.depth);
		for ( Point3i point: this)
			{
			final int zOffset = point.z * planeSize;
			final int makeY = point.y * this.width;
			final int offset = zOffset + makeY + point.x;
			result.set( offset);
			}
		return result;
		}

	/**
	 * Get a BitSet representation of a slice of this particle.
	 *
	 * @param slice the slice in the volume to use.
	 * @return the particle slice as a BitSet.
	 */
	BitSet getSliceBitSet( final int slice)
		{
		// get only points on this slice
		final BitSet result = new BitSet( this.width * this.height);
		// Offsets are local to the slice (y*width + x). Points on other slices are ignored.
		for ( Point3i point: this)
			{
			if ( point.z == slice)
				{
				final int result_offset = point.y * this.width + point.x;
				result.set( result_offset);
				}
			}

		return result;
		} // getSliceBitSet()


	/**
	 * Fill in the particle shape in the supplied BitSet.
	 * The BitSet will be cleared before use.
	 *
	 * @param mask An empty (or empty-ish) BitSet to fill in.
	 */
	void fillBitSet( final BitSet mask)
		{
		// Clearing first keeps bits from an earlier use out of the result.
		mask.clear();
		for ( final Point3i point : this)
			{
			final int off = point.x + point.y * this.width + point.z * this.width * this.height;
			mask.set( off);
			}
		} // fillBitSet()

	/**
	 * Count the number of particle pixels that overlap the mask.
	 *
	 * @param mask The mask (1 = set).
	 * @return The number of overlapping particle pixels.
	 */
	public int countOverlap( final BitSet mask)
		{
		int result = 0;
		for ( final Point3i point : this)
			{
			// The mask must use this particle's volume layout.
			final int off = point.x + point.y * this.width + point.z * this.planeSize;
			if ( mask.get( off))
				{
				result++;
				}
			}
		return result;
		} // countOverlap()


	/**
	 * Find the mean of an array of values at the particle coordinates.
	 *
	 * @param values The values e.g. grey levels
	 * @return The mean of the particle coordinates.
	 */
	public float meanOf( final float[] values)
		{
		double sum = 0.0D;
		for ( final Point3i point : this)
			{
			final int off = point.x + point.y * this.width + point.z * this.planeSize;
			sum += values[ off];
			}

		// sum is cast to float before the division. An empty particle gives 0/0, which is NaN.
		return ( float)sum / this.size();
		} // meanOf()


	/**
	 * Count the pixels that border this particle.
	 *
	 * @return the number of neighbouring pixels.
	 */
	int countNeighbours( final int width,
						 final int height,
						 final int depth )
		{
		// A single voxel returns the full 8 or 26 without looking at the image edges.
		if ( this.size() == 1)
			{
			if ( depth == 1)
				{
				return 8;
				}
			else // 3D
				{
				return 26;
				}
			}

		final VolumeMask tempMask = this.toMask( width, height, depth);
		final VolumeMask dilatedMask = new VolumeMask( tempMask);
		if ( depth == 1)
			{
			dilatedMask.dilate2D();
			}
		else
			{
			dilatedMask.dilate3D();
			}

		// The dilation contains the particle, so XOR leaves only the voxels that the dilation
		// added.
		tempMask.xor( dilatedMask); // get the pixels in only one mask
		return tempMask.cardinality(); // count them
		} // countNeighbours()

	/**
	 * Return the number of neighbours to the particle that are in the argument mask.
	 * @param mask The mask to check for neighbours
	 * @param width the width of the image to check
	 * @param height the height of the image to check
	 * @param depth the depth of the image to check
	 * @return the number of the particle's neighbours that are in the argument mask.
	 */
	int countAdjacentIn( final BitSet mask,
						 final int width,
						 final int height,
						 final int depth )
		{
		final VolumeMask tempMask = this.toMask( width, height, depth);
		VolumeMask dilatedMask = new VolumeMask( tempMask);
		if ( depth == 1)
			{
			dilatedMask.dilate2D();
			}
		else // 3D
			{
			dilatedMask.dilate3D();
			}

		final VolumeMask argMask = new VolumeMask( width, height, depth);
		argMask.or( mask);
		// Particle voxels are removed from the mask so they are not counted as their own
		// neighbours.
		argMask.andNot( tempMask); // only adjacent pixels
		dilatedMask.and( argMask); // only consider where the dilation intersects the mask

		return dilatedMask.cardinality();
		} // countAdjacentIn()


	/**
	 * @return True if the particle intersects anything in the list of ROIs.
	 */
	boolean intersectsAny( final List<ROI> analyseROIs,
						   final int width,
						   final int height,
						   final float pixelSizeX,
						   final float pixelSizeY)
		{
		for ( final ROI roi: analyseROIs)
			{
			if ( this.intersects( roi,
					width, height,
					pixelSizeX, pixelSizeY ) )
				{
				return true;
				}
			}

		return false;
		} // intersectsAny()


	/**
	 * Check if the supplied region of interest (ROI) intersects this particle.
	 *
	 * @param roi        The ROI to be checked.
	 * @param width		The width of the image that the ROI was defined on (in pixels).
	 * @param height		The height of the image that the ROI was defined on (in pixels).
	 * @param pixelSizeX Pixel size in the x direction in mm.
	 * @param pixelSizeY Pixel size in the y direction in mm.
	 * @return true if the supplied ROI intersects this particle.
	 */
	boolean intersects( final ROI roi,
						 final int width, final int height,
						 final float pixelSizeX, final float pixelSizeY)
		{
		final int roiSliceNo = roi.getSlice();
		// The marker's mm position is converted to a pixel and must match a particle point
		// exactly, on the ROI's slice.
		if ( roi instanceof Marker) // marker is a single point
			{
			final Marker marker = ( Marker)roi;
			final int xi = ( int)ROI.mmPosToPix( marker.getX(), pixelSizeX, width);
			final int yi = ( int)ROI.mmPosToPix( marker.getY(), pixelSizeY, height);

			for ( final Point3i point: this)
				{
				// compare all points on the same slice
				if ( xi == point.x && yi == point.y && roiSliceNo == point.z )
					{
					return true;
					}
				}

			return false;
			}

		// check each particle pixel on the ROI's slice, as a rectangle, against the ROI
		try
			{
			for ( final Point3i point: this)
				{
				if ( roiSliceNo == point.z)
					{
					final int xi = point.x;
					final int yi = point.y;
					// Each particle pixel on the ROI's slice becomes a one-pixel rectangle in mm,
					// and the first one that intersects returns true. The cost grows with the
					// number of pixels on that slice.
					final RectangularROI coarseROI = new RectangularROI(
							ROI.pixPosToMm( xi, width, pixelSizeX),
							ROI.pixPosToMm( yi, height, pixelSizeY),
							pixelSizeX, pixelSizeY);
					if ( coarseROI.intersects( roi))
						{
						return true;
						}
					}
				}
			}
		catch ( final ROIException e )
			{
			// can't see how this can happen ...
			e.printStackTrace();
			}

		// This is reached when nothing intersects, and also after a ROIException has been printed.
		return false;
		} // intersects()

	/**
	 * Convert this particle into a volume mask.
	 *
	 * @param width  the mask's width.
	 * @param height the mask's height.
	 * @param depth  the mask's depth.
	 * @return the particle as a mask.
	 */
	VolumeMask toMask( final int width,
					   final int height,
					   final int depth)
		{
		final VolumeMask result = new VolumeMask( width, height, depth);
		final int sliceSize = width * height;
		for ( final Point3i point : this)
			{
			result.set( point.x + point.y * width + point.z * sliceSize);
			}
		return result;
		} // toMask()

	/**
	 * Convert this particle into contour ROIs, slice by slice.
	 *
	 * @param pixelSizeX Pixel size in the x direction in mm.
	 * @param pixelSizeY Pixel size in the y direction in mm.
	 * @param worker     A worker that is currently running, or null.
	 * @return the contour ROIs outlining the particle.
	 */
	List<ROI> toContourROIs( final float pixelSizeX,
							 final float pixelSizeY,
							 final MonitorWorker worker)
		{
		// For an empty particle, minSlice stays above maxSlice, so the slice loop never runs and
		// the list comes back empty.
		int minSlice = Integer.MAX_VALUE;
		int maxSlice = Integer.MIN_VALUE;
		for ( final Point3i point : this)
			{
			if ( point.z < minSlice)
				{
				minSlice = point.z;
				}
			if ( point.z > maxSlice)
				{
				maxSlice = point.z;
				}
			}

		if ( worker != null)
			{
			worker.checkCancelled();
			}

		final List<ROI> result = new LinkedList<>();
		// A slice in the range with no points gives an empty bitset.
		for ( int slice = minSlice; slice <= maxSlice; slice++)
			{
			final BitSet sliceBS = new BitSet( this.width * this.height);
			for ( final Point3i point : this)
				{
				if ( point.z == slice)
					{
					sliceBS.set( point.y * this.width + point.x);
					}
				}

			// Cancellation is checked once per slice, so it takes effect between slices.
			if ( worker != null)
				{
				worker.checkCancelled();
				}

			for ( ContourROI roi : new VolumeMask( sliceBS, this.width, this.height, 1, slice).getContourROIs( pixelSizeX, pixelSizeY, slice))
				{
				result.add( roi);
				}
			}
		return result;
		} // toContourROIs()

	@Override
	public String toString()
		{
		int minSlice = Integer.MAX_VALUE;
		int maxSlice = Integer.MIN_VALUE;
		final StringBuilder sb = new StringBuilder();
		for ( final Point3i point : this)
			{
			if ( point.z < minSlice)
				{
				minSlice = point.z;
				}
			if ( point.z > maxSlice)
				{
				maxSlice = point.z;
				}
			sb.append( "(" + (point.x + 1) + "," + (point.y + 1) + "," + (point.z + 1) + ") ");
			}
		// The slice range is 0-based. For an empty particle it shows
		// Integer.MAX_VALUE..Integer.MIN_VALUE.
		return "Particle, size=" + size() + " slices " + minSlice + ".." + maxSlice;
		} // toString()
} // class Particle2
