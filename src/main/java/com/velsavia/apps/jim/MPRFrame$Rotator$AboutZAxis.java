package com.velsavia.apps.jim;

import com.velsavia.geom3d.Cuboid;

import org.jogamp.vecmath.Vector3f;

/**
 * The rotation class about the z axis of the re-sampling volume.
 */
class MPRFrame$Rotator$AboutZAxis extends MPRFrame$Rotator
{
	/**
	 * The constructor method, to create the appropriate rotator for this frame.
	 */
	MPRFrame$Rotator$AboutZAxis(MPRFrame frame)
	{
		super(frame);
	}

	/**
	 * Rotate in the plane by an angle.
	 *
	 * @param angle the angle by which to rotate, in radians.
	 * @param applyToBackgroundFoV whether to rotate the whole re-sampling volume, or just the current visible slice plane.
	 */
	@Override
	void rotate(float angle, boolean applyToBackgroundFoV)
	{
		// use the axis of rotation
		Cuboid volume = frame.resamplingVolume;
		// Without a volume this does nothing. The rotation is about the volume's own z axis, which
		// is normal to panel 0's plane.
		if (volume != null)
		{
			final Vector3f[] dirCos = volume.getDirCos();
			// A copy is passed because rotateAbout() normalises its axis in place.
			this.rotateAbout(volume, angle, new Vector3f(dirCos[2]), applyToBackgroundFoV);
		}

	} // Rotator.AboutZAxis.rotate() method

} // Rotator.AboutZAxis class
