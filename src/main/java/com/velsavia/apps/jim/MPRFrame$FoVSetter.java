package com.velsavia.apps.jim;

import com.velsavia.geom3d.Cuboid;

import org.jogamp.vecmath.Point3f;
import org.jogamp.vecmath.Vector3f;

/**
 * The Field of View setting class.
 * Changes the limits of the field of view for the currently visible slices; this is equivalent to moving the centre
 * of the re-sampling volume and then changing number of pixels accordingly.
 */
class MPRFrame$FoVSetter
{
	final MPRFrame frame;
	final int axis; // the axis whose field of view is set
	final boolean flipped; 		// do we need to flip the co-ordinates?

	/**
	 * the constructor for the class.
	 *
	 * @param dimensionNumber the number of the axis (0, 1 or 2) whose field of view is set.
	 * @param flipped         do we need to flip the co-ordinates when we set
	 *                        the FoV?
	 */
	MPRFrame$FoVSetter(MPRFrame frame, int dimensionNumber, boolean flipped)
	{
		this.frame = frame;
		this.axis = dimensionNumber;
		this.flipped = flipped;

	} // FoVSetter constructor


	/**
	 * Sets the min and max field of view for the axis this FoVSetter represents.
	 *
	 * This moves the centre of the re-sampling volume by (minFov + maxFov)/2, and sets the corresponding number of
	 * pixels so that the pixel size along the axis is unchanged.
	 *
	 * @param minFov              the minimum field of view in the dimension that
	 *                            that the FoVSetter is set to control.
	 * @param maxFov              the maximum field of view in the dimension that
	 *                            that the FoVSetter is set to control.
	 * @param applyToFullEditFoV if true, then the re-sampling volume is changed.  If false, then just the
	 *                            preview volume is changed.
	 */
	void setFieldOfView(float minFov,
						float maxFov,
						boolean applyToFullEditFoV)
	{
		float min,
			  max;
		// A flipped axis negates both limits. For example, min -10 and max 30 become 10 and -30.
		if (this.flipped)
		{
			max = -maxFov;
			min = -minFov;
		}
		else
		{
			max = maxFov;
			min = minFov;
		}
		if (this.frame.resamplingVolume != null)
		{
			// A clone is edited, so previews leave the committed volume untouched. Without a
			// volume this does nothing.
			Cuboid resampleVolume = this.frame.resamplingVolume.clone();

			// move the centre of the volume
			final float translation = (min + max) / 2.0F;
			final Vector3f t = resampleVolume.getDirCos()[this.axis];
			t.normalize();
			t.scale(translation);
			final Point3f newCentre = new Point3f(resampleVolume.getCentre());
			newCentre.add(t);
			resampleVolume.setCentre(newCentre);

			// set the number of pixels, scaling by the required amount
			int nSamples = Math.round((max - min) / resampleVolume.getPixelSizes()[this.axis]);
			if (nSamples < 0)
				nSamples *= -1;
			if (nSamples < 1)
				nSamples = 1;	// always need at least 1 slice
			resampleVolume.setNSamples(this.axis, nSamples);

			if (applyToFullEditFoV)
				this.frame.setResamplingVolume(resampleVolume); // set the new resampling volume
			else
				this.frame.setPreviewVolume(resampleVolume);
			this.frame.refreshView();
		}

	} // FoVSetter.setFoV method

} // FoVSetter class
