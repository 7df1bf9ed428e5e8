package com.velsavia.apps;

import com.velsavia.image.PixelDataType;
import com.velsavia.image.ReadableImage;

import org.jogamp.vecmath.Point3f;
import org.jogamp.vecmath.Vector3f;

/**
 * Where in the patient the brightest voxel of an image lies: its indices in the pixels as the file
 * holds them (not reoriented), taken through the image's own orientation, positions and spacings.
 */
public final class BrightestVoxel
{
	private BrightestVoxel()
	{
	}

	/** The patient position (mm) of the first voxel of the highest value. */
	public static Point3f position(final ReadableImage image) throws Exception
	{
		final double[] pix = (double[])image.getPresentationPixelDataType().coerce(image.getPix(false), PixelDataType.DOUBLE, true);
		int i = 0;
		for (int j = 1; j < pix.length; j++)
			if (pix[j] > pix[i])
				i = j;
		final int nCols = image.getNCols();
		final int sliceSize = nCols * image.getNRows();
		final Vector3f[] orientation = image.getImageOrientationPatient();
		final Point3f position = new Point3f(image.getImagePositionPatient(i / sliceSize));
		position.scaleAdd(i % nCols * image.getPixelXSize(), orientation[0], position);
		position.scaleAdd(i % sliceSize / nCols * image.getPixelYSize(), orientation[1], position);
		return position;
	}
}
