package com.velsavia.apps.brain;

import com.velsavia.geom3d.TessellatedSphere;
import com.velsavia.image.PixelDataType;
import com.velsavia.image.template.WeightingType;
import com.velsavia.multisliceimage.roi.ROI;
import com.velsavia.util.BitSet;

import org.jogamp.vecmath.Point3f;
import org.jogamp.vecmath.Vector3f;

/******************************************************************************
 * A sphere update thread whose cost is derived from an intensity profile sampled along the normal to the surface.
 * <p>
 * The profile is sampled at SAMPLE_COUNT points centred on the vertex, and its differential along the profile is
 * computed. The cost depends on where the profile first crosses a threshold intensity (half-way between the tissue
 * ranges) with a differential in the expected direction.
 */
class ProfileCostFunction extends SphereUpdateThread
{
	/**
	 * Not read by any of the methods here.
	 */
	private static final float HALF = 0.5f;
	/**
	 * computeContrast takes size = 2 * (SAMPLE_COUNT / 2) + 1, so an even count is raised by one.
	 * With 21 the profile has indices 0..20, and the vertex sits at index 10.
	 */
	static final int SAMPLE_COUNT = 21;

	private final float[] ranges;
	private final float[] bounds;
    private final float stepSize;
    private final float minValue;
    private final BitSet mask;
    private final WeightingType profileType;

    private final float centre;
    private final int direction;

	ProfileCostFunction(final Object pixelData,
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
                        final float[] radii,
                        final float maxIntensity,
                        final float minIntensity,
                        final float lowPercentTrackerValue,
                        final float step,
                        final float forceWeight,
                        final float searchLength,
                        final float halfSearchLength,
                        final int startIndex,
                        final int endIndex,
                        final Point3f[] coordinates,
                        final float[] ranges,
                        final float[] bounds,
                        final float minValue,
                        final float stepSize,
                        final BitSet mask,
                        final WeightingType profileType)
	{
		super(pixelData,
              pixelType,
              nCols,
              nRows,
              nSlices,
              pixelXSize,
              pixelYSize,
              pixelZSize,
              sphere,
              adjacentVertices,
			  normals,
			  radii,
			  maxIntensity,
			  minIntensity,
			  lowPercentTrackerValue,
			  step,
			  0.5f,
			  forceWeight,
			  searchLength,
			  halfSearchLength,
			  20.0f,
			  startIndex,
			  endIndex,
			  coordinates);

        this.ranges = ranges;
        this.bounds = bounds;
        this.minValue = minValue;
        this.stepSize = stepSize;
        this.mask = mask;
        this.profileType = profileType;

        if ( this.profileType == WeightingType.T2 )
        {
            // For T2 the threshold is half of ranges[2], and a crossing only counts where the
            // differential is negative.
            this.centre = this.ranges[2] / 2f;
            this.direction = -1;
        }
        else
        {
            this.centre = (this.ranges[0] + this.ranges[2]) / 2f;
            // The expected differential sign follows the order of the two tissue ranges. For
            // example, ranges[0] = 100 and ranges[2] = 300 give centre 200 and direction +1.
            this.direction = (this.ranges[0] > this.ranges[2] ? -1 : 1);
        }
	}

	/**
	 * Returns the profile cost divided by 400, in the range -0.025 to 0.0225. Non-T2 points inside
	 * the mask return -1, and any failure during sampling returns 0.
	 */
	@Override
	float computeContrast(final Point3f p,
						  final Vector3f normal,
						  @SuppressWarnings("unused") final int i)
	{
        // for non-T2 profiles, points already inside the mask are rejected
        if ( profileType != WeightingType.T2 &&
                isInsideMask(p) )
            return -1.0f;

        float cost;

        try
        {
            // Copied so that stepping along the line never moves the caller's point.
            Point3f start = new Point3f(p);
            Vector3f offset = new Vector3f(normal);
            // Backs up 10 steps so the vertex lands on the centre sample. This matches only while
            // SAMPLE_COUNT / 2 is 10.
            offset.scale(-this.step * 10f);
            start.add(offset);

            // step vector along the normal
            final int size = 2 * (ProfileCostFunction.SAMPLE_COUNT / 2) + 1;
            Vector3f stepVector = new Vector3f(normal);
            stepVector.scale(this.step);

            // first sample along the sample line
            float[] samples = new float[size];
            float maxSample = -Float.MAX_VALUE;
            float minSample = Float.MAX_VALUE;
            for ( int j = 0; j < size; j++ )
            {
                // sample that point
                samples[j] = BrainFinderWorker.sampleValue(start,
                        this.pixelData,
                        this.pixelType,
                        this.nCols, this.nRows, this.nSlices,
                        this.pixelXSize, this.pixelYSize, this.pixelZSize);
                if ( samples[j] > maxSample )
                    maxSample = samples[j];

                if ( samples[j] < minSample )
                    minSample = samples[j];

                start.add(stepVector);
            }

            // sum the samples in the two halves, excluding the centre sample
            float firstHalfMean = 0.0f;
            // Sums indices 0..9 and 11..20. Both halves have the same count, so comparing the sums
            // is the same as comparing means.
            for ( int j = 0; j < size / 2; j++ )
                firstHalfMean += samples[j];

            float secondHalfMean = 0.0f;
            for ( int j = (size / 2) + 1; j < size; j++ )
                secondHalfMean += samples[j];

            boolean increasing = (secondHalfMean > firstHalfMean);

            // get the differential along the samples
            float[] differentials = new float[size];
            // The end samples use one-sided differences and the interior samples use halved
            // central differences. This needs at least two samples.
            for ( int k = 0; k < size; k++ )
            {
                if ( k == 0 )
                    differentials[k] = samples[1] - samples[0];
                else if ( k == size - 1 )
                    differentials[k] = samples[size - 1] - samples[size - 2];
                else
                    differentials[k] = (samples[k + 1] - samples[k - 1]) / 2.0f;
            }

            // evaluate cost
            // this is empirical
            cost = 0.0f;
            // Any of the first 10 samples, on the side before the vertex, falling below the
            // threshold gives cost -10 and skips the crossing search.
            for ( int j = 0; j < 10; j++ )
            {
                if ( samples[j] < centre )
                    cost = -10.0f;
            }

            if ( cost == 0.0f )
            {
                // find the first crossing of the centre intensity in the expected direction
                for ( int j = 0; j < samples.length - 1; j++ )
                {
                    // A crossing in either intensity direction qualifies only if the differential
                    // at its first sample has the expected sign.
                    if ((( samples[j] > centre && samples[j + 1] <= centre ) ||
                        ( samples[j] <= centre && samples[j + 1] > centre )) &&
                        differentials[j] * this.direction > 0.0f  )
                    {
                        // Cost is the crossing's offset from the vertex, -10..9. A crossing from
                        // sample 13 to 14 gives 3, which returns 0.0075. A crossing at index 10
                        // gives 0, so it also falls through to the check below.
                        cost = j - 10;
                        break;
                    }
                }
            }

            if ( cost == 0.0f )
            {
                // With no cost assigned yet, a centre sample above the profile minimum on a rising
                // profile gets -10.
                if ( samples[size / 2] > minSample &&
                     increasing )
                   cost = -10.0f;
            }
        }
        catch ( Throwable e )
        {
            // Any failure while sampling counts as zero cost rather than stopping the thread.
            e.printStackTrace();
            return 0.0f;
        }

        return cost / 400.0f;
    }

    /**
     * Determine if a point is within the binary mask of the target tissue;
     *
     * @param p the coordinates of the point.
     *
     * @return true if the point is inside the mask
     */
    private boolean isInsideMask(final Point3f p)
    {
        // The cast truncates toward zero, so positions just below 0 still map to index 0.
        int x = (int)ROI.mmPosToPix(p.x, this.pixelXSize, this.nCols);
        int y = (int)ROI.mmPosToPix(p.y, this.pixelYSize, this.nRows);
        int z = (int)ROI.mmPosToPix(p.z, this.pixelZSize, this.nSlices);

        // Points outside the volume count as outside the mask. Bits are laid out slice by slice,
        // then row, then column.
        if ( x >= 0 && x < this.nCols &&
                y >= 0 && y < this.nRows &&
                z >= 0 && z < this.nSlices )
            return mask.get(z * this.nCols * this.nRows + y * this.nCols + x);
        else
            return false;
    }

} // end of ProfileCostFunction class
