package com.velsavia.apps.jim;

import com.velsavia.geom3d.Cuboid;

import org.jogamp.vecmath.Matrix3f;
import org.jogamp.vecmath.Vector3f;

/**
 * The Panel Rotation class.
 * Rotates the view of the re-sampling volume for visible slices.
 */
abstract class MPRFrame$Rotator
{
	final MPRFrame frame;

	MPRFrame$Rotator(MPRFrame frame)
	{
		this.frame = frame;
	}

	/**
	 * Rotate the centre by an angle.
	 *
	 * @param angle               the angle by which to rotate the centre, in radians.
	 * @param applyToFullEditFoV if true, then the editFoV is changed.
	 *                            If false, then just the previewFoV is changed.
	 */
	abstract void rotate(float angle, boolean applyToFullEditFoV);

	/**
	 * Rotate the view about a given axis by an angle.
	 *
	 * @param planeVolume         the volume, a copy of which is rotated.
	 * @param angle               the angle by which to rotate the centre, in radians.
	 * @param v                   a vector defining the axis about which to rotate.
	 * @param applyToFullEditFoV if true, then the re-sampling volume itself is changed.
	 *                            if false, then just the displayed preview FoV is changed.
	 */
	void rotateAbout(Cuboid planeVolume,
					 float angle,
					 Vector3f v,
					 boolean applyToFullEditFoV)
	{
		// A clone is rotated, so a preview rotation leaves the committed volume unchanged until it
		// is applied.
		Cuboid resampleVolume = planeVolume.clone();

		// The axis-angle matrix below holds only for a unit axis, so the axis is normalised first.
		v.normalize();
		float x = v.x;
		float y = v.y;
		float z = v.z;
		float c = (float) Math.cos(angle);
		float s = (float) Math.sin(angle);
		float t = 1 - c;
		// This is the rotation matrix about the unit axis (x, y, z). For axis (0,0,1) and angle
		// π/2, c = 0 and s = 1, so (1,0,0) maps to (0,1,0).
		Matrix3f rotn = new Matrix3f((t * x * x + c), (t * x * y - s * z), (t * x * z + s * y),
									 (t * x * y + s * z), (t * y * y + c), (t * y * z - s * x),
									 (t * x * z - s * y), (t * y * z + s * x), (t * z * z + c));

		// Only the direction cosines change; the centre is not moved, so the volume turns about
		// its own centre.
		Vector3f dirCos[] =	resampleVolume.getDirCos();
		rotn.transform(dirCos[0]);
		rotn.transform(dirCos[1]);
		rotn.transform(dirCos[2]);
		resampleVolume.setDirCos(dirCos);

		if (applyToFullEditFoV)
			this.frame.setResamplingVolume(resampleVolume); 	// set the new re-sampling volume
		else
			this.frame.setPreviewVolume(resampleVolume); 	// to be cancelled when the mouse button is released
		this.frame.refreshView();
		this.frame.mainDisplay.repaint();

	} // Rotator.rotateAbout()

} // Rotator class
