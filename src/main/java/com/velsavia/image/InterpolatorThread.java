package com.velsavia.image;

import com.velsavia.platform.ErrorConsole;

import java.util.concurrent.CancellationException;

/**
 * A Thread class for volume interpolation using multiple threads.
 * <p>
 * To do the interpolations, an array of points at which intensities are desired is supplied, along
 * with an array into which intensities will be put. The interpolations will be carried out on
 * points in the {@code xyzArray} at indexes {@code startIdx} (inclusive) to {@code endIdx} (exclusive).
 * <p>
 * To be used through the {@link VolumeInterpolator#interpolate(float[], float[]) interpolate()}
 * method.
 * 
 * @see VolumeInterpolator#interpolate(float[], float[], int, int)
 *
 */
class InterpolatorThread extends Thread
{
	private final VolumeInterpolator interpolator;
	private final float[] xyzArray;
	private final float[] intensityArray;
	private final int startIdx;
	private final int endIdx;

	/**
	 * Constructor for volume interpolation.
	 * @param interpolator interpolator responsible for the interpolation.
	 * @param xyzArray array of x,y,z coordinates at which interpolations are required.
	 * @param intensityArray array into which intensity values will be put. Must be at least as long as the number of points.
	 * @param startIdx points before this index will be ignored.
	 * @param endIdx points at and beyond this index will be ignored.
	 */
	InterpolatorThread(final VolumeInterpolator interpolator,
					   final float[] xyzArray,
					   final float[] intensityArray,
					   final int startIdx,
					   final int endIdx)
	{
		super();
		this.interpolator = interpolator;
		this.xyzArray = xyzArray;
		this.intensityArray = intensityArray;
		this.startIdx = startIdx;
		this.endIdx = endIdx;
	    setUncaughtExceptionHandler(ErrorConsole.INSTANCE);
	} // constructor
	
	@Override
    public void run()
    {
		// A cancelled chunk ends quietly. VolumeInterpolator.interpolate() reports the
		// cancellation after all chunks have finished.
		try
		{
			// Writes only the output entries belonging to points startIdx to endIdx - 1, so chunks
			// running together never write the same entry.
			this.interpolator.interpolate(this.xyzArray, this.intensityArray, this.startIdx, this.endIdx);
		}
		catch (final CancellationException e)
		{
			// the caller detects cancellation through the interpolator's stopMe flag
		}
    }
}
