package com.velsavia.apps.brain;

import com.velsavia.geom3d.TessellatedSphere;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.PixelDataType;

import org.jogamp.vecmath.Point3f;
import org.jogamp.vecmath.Vector3f;

/**
 * A thread to run in parallel with other threads, to reposition the vertices of a tesselated sphere.
 */
class SphereUpdateThread extends Thread
{
	// default parameter values
	protected static final float DEFAULT_HALF = 0.5F;
	/**
	 * The value 1.0, used as a unit weight.
	 */
	protected static final float DEFAULT_ONE = 1.0F;
	/**
	 * The scale factor for the intensity-based force.
	 */
	protected static final float DEFAULT_STEP = 0.05F;
	/**
	 * The image pixel data.
	 */
	protected final Object pixelData;
	/**
	 * The image pixel type.
	 */
	protected final PixelDataType pixelType;
	/**
	 * The number of columns in the image.
	 */
	protected final int nCols;
	/**
	 * The number of rows in the image.
	 */
	protected final int nRows;
	/**
	 * The number of slices in the image.
	 */
	protected final int nSlices;
	/**
	 * The size of a pixel in the x-direction, in mm.
	 */
	protected final float pixelXSize;
	/**
	 * The size of a pixel in the y-direction, in mm.
	 */
	protected final float pixelYSize;
	/**
	 * The size of a pixel in the z-direction, in mm.
	 */
	protected final float pixelZSize;
	/**
	 * The sphere being deformed.
	 */
	private final TessellatedSphere sphere;
	/**
	 * A two-dimensional array.  The first dimension specifies the vertex number, and the second
	 * the adjacent vertices to that vertex.
	 */
	private final int[][] adjacentVertices;
	/**
	 * An array of normal vectors for each vertex in the sphere.
	 */
	private final Vector3f[] normals;
	/**
	 * The radii of curvature for each vertex of the sphere.
	 */
	private final float[] radiiOfCurvature;
	/**
	 * The starting value for the maximum intensity along a search line.
	 */
	protected final float maxIntensity;
	/**
	 * The starting value for the minimum intensity along a search line.
	 */
	protected final float minIntensity;
	/**
	 * The low-percentile intensity of the image voxels.
	 */
	protected final float lowPercentileIntensity;
	/**
	 * The distance to move along a vector from one point to another, in mm.
	 */
	protected final float step;
	/**
	 * The threshold fraction.
	 */
	protected final float thresholdFraction;
	/**
	 * The weight to use for the intensity-based force.
	 */
	protected final float forceWeight;
	/**
	 * The offset in the curvature-based weight factor.
	 */
	private final float curvatureOffset;
	/**
	 * The steepness of the curvature-based weight factor.
	 */
	private final float steepness;
	/**
	 * The length of the line along which voxels are sampled for each vertex.
	 */
	protected final float searchLength;
	/**
	 * Half the length of the line along which voxels are sampled for each vertex.
	 */
	protected final float halfSearchLength;
	/**
	 * The start vertex index for this thread.
	 */
	private final int startIndex;
	/**
	 * The end vertex index for this thread.
	 */
	private final int endIndex;
	/**
	 * An array of Point3fs in which the new vertex coordinates are returned.
	 */
	private final Point3f[] coordinates;
	/**
	 * An error for when things go wrong.
	 */
	InvalidImageException error = null;


	/**
	 * The constructor.
	 *
	 * @param pixelData            the image pixel data.
	 * @param pixelType            the image pixel type.
	 * @param nCols                the number of columns in the image.
	 * @param nRows                the number of rows in the image.
	 * @param nSlices              the number of slices in the image.
	 * @param pixelXSize           the x size of an image pixel, in mm.
	 * @param pixelYSize           the y size of an image pixel, in mm.
	 * @param pixelZSize           the z size of an image pixel, in mm.
	 * @param sphere               the sphere to update with new vertex positions.
	 * @param adjacentVertices     the two dimensional array of adjacent vertices to each vertex.
	 * @param normals              the array of normal vectors for each vertex in the sphere.
	 * @param radiiOfCurvature     the radii of curvature for each vertex of the sphere.
	 * @param maxIntensity         the starting value for the maximum intensity along a search line.
	 * @param minIntensity         the starting value for the minimum intensity along a search line.
	 * @param lowPercentileIntensity       the low-percentile intensity of the image voxels.
	 * @param step                 the distance to move along a vector from one point to another, in mm.
	 * @param thresholdFraction    the threshold fraction (0.0 to 1.0).
	 * @param forceWeight          the weight for the intensity-based force.
	 * @param curvatureOffset      the offset in the curvature-based weight factor.
	 * @param steepness            the steepness of the curvature-based weight factor.
	 * @param searchLength         the length of the line along which voxels are sampled, in mm.
	 * @param startIndex           the start vertex index for this thread.
	 * @param endIndex             the end vertex index for this thread.
	 * @param coordinates          an array of Point3fs in which the new vertex coordinates are returned.
	 */
	SphereUpdateThread(final Object pixelData,
					   final PixelDataType pixelType,
					   final int nCols,
					   final int nRows,
					   final int nSlices,
					   final float pixelXSize,
					   final float pixelYSize,
					   final float pixelZSize,
					   final TessellatedSphere sphere,
					   final int[][] adjacentVertices,
					   final Vector3f[] normals,
					   final float[] radiiOfCurvature,
					   final float maxIntensity,
					   final float minIntensity,
					   final float lowPercentileIntensity,
					   final float step,
					   final float thresholdFraction,
					   final float forceWeight,
					   final float curvatureOffset,
					   final float steepness,
					   final float searchLength,
					   final int startIndex,
					   final int endIndex,
					   final Point3f[] coordinates)
	{
		this.pixelData = pixelData;
		this.pixelType = pixelType;
		this.nCols = nCols;
		this.nRows = nRows;
		this.nSlices = nSlices;
		this.pixelXSize = pixelXSize;
		this.pixelYSize = pixelYSize;
		this.pixelZSize = pixelZSize;
		this.sphere = sphere;
		this.adjacentVertices = adjacentVertices;
		this.normals = normals;
		this.radiiOfCurvature = radiiOfCurvature;
		this.maxIntensity = maxIntensity;
		this.minIntensity = minIntensity;
		this.lowPercentileIntensity = lowPercentileIntensity;
		this.step = step;
		this.thresholdFraction = thresholdFraction;
		this.forceWeight = forceWeight;
		this.curvatureOffset = curvatureOffset;
		this.steepness = steepness;
		this.searchLength = searchLength;
		// Only samples with pos below halfSearchLength count toward the maximum.
		this.halfSearchLength = searchLength / 2.0F;
		this.startIndex = startIndex;
		this.endIndex = endIndex;
		this.coordinates = coordinates;
	}

	/**
	 * Run the thread.
	 */
	@Override
	public void run()
	{
		// These scratch objects are reused for every vertex in the range, so each stored
		// coordinate must be a fresh Point3f.
		final Point3f p = new Point3f();

		final Vector3f weightedDeltaP1 = new Vector3f();
		final Vector3f weightedNormal = new Vector3f();
		final Vector3f weightedDeltaP2 = new Vector3f();
		final Vector3f newVector = new Vector3f(); // final vector

		try
		{
			// Writes only indices startIndex to endIndex - 1 of coordinates, so threads with
			// disjoint ranges can share the array.
			for (int vIndex = this.startIndex; vIndex < this.endIndex; vIndex++)
			{
				this.sphere.getCoordinate(vIndex, p);

				// offset from this vertex to the centroid of its neighbours
				final Vector3f deltaP = this.sphere.s(p,
								this.adjacentVertices[vIndex]);

				// split the offset into normal and tangential components
				final Vector3f normal = this.normals[vIndex];
				// Only half of the tangential part is applied, moving the vertex halfway toward
				// its neighbours' centroid along the surface.
				final Vector3f normalComponent = TessellatedSphere.sN(normal, deltaP);
				weightedDeltaP1.set(TessellatedSphere.sT(deltaP, normalComponent));
				weightedDeltaP1.scale(DEFAULT_HALF);

				// weight the normal component by a tanh function of the curvature
				final float argument = this.steepness * ((1.0F / this.radiiOfCurvature[vIndex]) -
								this.curvatureOffset);
				// (e^x - e^-x) / (e^x + e^-x) is tanh(x), so weight2 = (1 + tanh) / 2 lies in 0..1
				// and is 0.5 when 1/r equals curvatureOffset. With C = 2/(3a) and d = 9a from
				// BrainFinder5, the argument is 9a/r - 6: r = 1.5a gives 0.5, and r = a gives
				// about 0.9975.
				final float weight2 = (DEFAULT_ONE +
								(float) Math.tanh(argument)) / 2.0F;

				weightedNormal.set(normalComponent);
				weightedNormal.scale(weight2 * DEFAULT_ONE);

				// intensity-based force along the normal
				final float weight3 = computeContrast(p, normal, vIndex);
				weightedDeltaP2.set(normal);
				// Pushes along the normal by contrast * 0.05 * forceWeight; a negative contrast
				// moves the vertex against the normal.
				weightedDeltaP2.scale(weight3 * DEFAULT_STEP * this.forceWeight);

				// A copy of p is stored, since p is overwritten for the next vertex.
				this.coordinates[vIndex] = new Point3f(p);
				newVector.set(weightedDeltaP1);
				newVector.add(weightedNormal);
				newVector.add(weightedDeltaP2);
				this.coordinates[vIndex].add(newVector);
			}
		}
		catch (InvalidImageException e)
		{
			// The exception is stored rather than thrown, so evolveStep can rethrow it after the
			// pool finishes. The rest of this range gets no coordinate.
			this.error = e;
		}
	}


	/**
	 * Get the contrast statistic for a vector from a point.
	 *
	 * @param p1      the start point of the vector.
	 * @param unitVec a unit vector specifying the direction to go from the point p1.
	 * @param index   the index of the vertex to which this contrast value pertains.
	 * @return the contrast statistic.
	 * @throws InvalidImageException if the points in the vector have
	 *                               insufficiently varying intensities for calculation of the contrast statistic.
	 */
	float computeContrast(final Point3f p1,
						  final Vector3f unitVec,
						  final int index)
			throws InvalidImageException
	{
		float i;
		// Copies are made so the caller's point and normal are not moved.
		final Point3f p = new Point3f(p1);
		final Vector3f vector = new Vector3f(unitVec);
		// Steps of -step along the unit normal, so sampling walks against the normal, starting at
		// p1 itself.
		vector.scale(-1.0F * this.step);

		// go along the vector and find the minimum intensity over the whole search length
		// and the maximum intensity within the half-search length
		float iMin = this.minIntensity;
		float iMax = this.maxIntensity;

		// Samples are taken at pos = step, 2 * step, ... below searchLength. E.g. step 1 and
		// searchLength 25.6 give 25 samples, the first 12 of which can raise iMax.
		float pos = this.step;
		while (pos < this.searchLength)
		{
			// sample the intensity at this position
			i = BrainFinderWorker.sampleValue(p, this.pixelData, this.pixelType,
							this.nCols, this.nRows, this.nSlices,
							this.pixelXSize, this.pixelYSize, this.pixelZSize);
			if (i < iMin)
				iMin = i;
			if (pos < this.halfSearchLength)
				if (i > iMax)
					iMax = i;
			p.add(vector);
			pos += this.step;
		}

		// calculate the local threshold intensity (in real units)
		final float threshIntensity = (iMax - this.lowPercentileIntensity) * this.thresholdFraction +
										this.lowPercentileIntensity;

		// calculate the contrast statistic
		final float f3 = 2.0F * (iMin - threshIntensity) / (iMax - this.lowPercentileIntensity);

		// Example: with lowPercentile 0, fraction 0.5 and iMax 100, the threshold is 50, and iMin
		// 20 gives f3 = 2 * (20 - 50) / 100 = -0.6. f3 is infinite when iMax equals
		// lowPercentileIntensity and the numerator is non-zero.
		if (Float.isInfinite(f3))
		{
			// something's wrong with the data
			System.err.println("localThreshold=" + threshIntensity);
			System.err.println("percentile2Intensity=" + this.lowPercentileIntensity);
			System.err.println("iMin=" + iMin);
			System.err.println("iMax=" + iMax);
			System.err.println("f3=" + f3);
			// Separates the zero-denominator case from other infinite results, for the message.
			if (iMax == this.lowPercentileIntensity)
				throw new InvalidImageException("invalid image: 2%ile intensity = maximum intensity");
			else
				throw new InvalidImageException("invalid image: f3=" + f3);
		}
		return f3;
	}
}
