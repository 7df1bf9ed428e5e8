package com.velsavia.dicomdir;

import com.velsavia.image.ParameterNotSetException;

import java.util.Comparator;

import org.jogamp.vecmath.Point3f;
import org.jogamp.vecmath.Vector3f;

/**
 * Orders images by time point, then by slice location: the position of the first pixel along the
 * normal to the slices. Images with no position are ordered by image number.
 *
 */
class SliceOrderComparator implements Comparator<ImageInfo>
{
	@Override
	public int compare(final ImageInfo image1, final ImageInfo image2)
	{
		final int byTime = Integer.compare(temporalPosition(image1), temporalPosition(image2));
		if (byTime != 0)
			return byTime;
		// the slices of each echo of a multi-echo series come together, the echoes in TE order
		final Float echo1 = image1.getScanTE(0), echo2 = image2.getScanTE(0);
		if (echo1 != null && echo2 != null && !echo1.equals(echo2))
			return Float.compare(echo1, echo2);

		final Point3f position1 = image1.getImagePositionPatient(0);
		final Point3f position2 = image2.getImagePositionPatient(0);
		final Vector3f[] orientation = image1.getImageOrientationPatient(0);
		if (position1 != null && position2 != null && orientation != null && orientation.length > 2)
		{
			final float location1 = orientation[2].dot(new Vector3f(position1));
			final float location2 = orientation[2].dot(new Vector3f(position2));
			final int byLocation = Float.compare(location1, location2);
			if (byLocation != 0)
				return byLocation;
		}
		return Long.compare(imageNumber(image1), imageNumber(image2));
	}

	/**
	 * Gets the time point of an image, or 0 if it has none.
	 */
	private static int temporalPosition(final ImageInfo image)
	{
		try
		{
			return image.getTemporalPosition(0);
		}
		catch (ParameterNotSetException e)
		{
			return 0;
		}
	}

	/**
	 * Gets the image number of an image, or 0 if it has none.
	 */
	private static long imageNumber(final ImageInfo image)
	{
		try
		{
			return image.getImageNumber();
		}
		catch (ParameterNotSetException e)
		{
			return 0L;
		}
	}
} // class SliceOrderComparator
