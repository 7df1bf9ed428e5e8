package com.velsavia.apps.jim;

import com.velsavia.geom3d.Cuboid;

import org.jogamp.vecmath.Vector3f;

/**
 * The rotation class about the y axis of the re-sampling volume.
 */
class MPRFrame$Rotator$AboutYAxis extends MPRFrame$Rotator
{
	/**
	 * The constructor method, to create the appropriate rotator for this frame.
	 */
	MPRFrame$Rotator$AboutYAxis(MPRFrame frame)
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
		// use the axis of rotation
		Cuboid volume = frame.resamplingVolume;
		// Without a volume this does nothing. The rotation is about the volume's own y axis, which
		// is normal to panel 2's plane.
		if (volume != null)
		{
			final Vector3f[] dirCos = volume.getDirCos();
			// dirCos[1] is passed as getDirCos() returned it, and rotateAbout() normalises it in
			// place.
			this.rotateAbout(volume, angle, dirCos[1], applyToFullEditFoV);
		}

	} // Rotator.AboutYAxis.rotate() method

} // Rotator.AboutYAxis class
