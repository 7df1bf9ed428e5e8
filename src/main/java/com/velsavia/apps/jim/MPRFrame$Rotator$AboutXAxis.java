package com.velsavia.apps.jim;

import com.velsavia.geom3d.Cuboid;

import org.jogamp.vecmath.Vector3f;

/**
 * The rotation class about the x axis of the re-sampling volume.
 */
class MPRFrame$Rotator$AboutXAxis extends MPRFrame$Rotator
{
	/**
	 * The constructor method, to create the appropriate rotator for this frame.
	 */
	MPRFrame$Rotator$AboutXAxis(MPRFrame frame)
	{
		super(frame);
	}

	/**
	 * Rotate in the plane by an angle.
	 *
	 * @param angle the angle by which to rotate, in radians.
	 * @param applyToFullEditFoV whether to rotate the whole re-sampling volume, or just the current visible slice plane.
	 */
	@Override
	void rotate(float angle, boolean applyToFullEditFoV)
	{
		// using the axis of rotation
		Cuboid volume = frame.resamplingVolume;
		// Without a volume this does nothing. The rotation is about the volume's own x axis, which
		// is normal to panel 1's plane.
		if (volume != null)
		{
			final Vector3f[] dirCos = volume.getDirCos();
			// A copy is passed because rotateAbout() normalises its axis in place.
			this.rotateAbout(volume, angle, new Vector3f(dirCos[0]), applyToFullEditFoV);
		}

	} // Rotator.AboutXAxis.rotate() method

} // Rotator.AboutXAxis class
