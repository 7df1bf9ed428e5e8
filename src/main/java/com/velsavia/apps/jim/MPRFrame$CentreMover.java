package com.velsavia.apps.jim;

import com.velsavia.geom3d.Cuboid;

import org.jogamp.vecmath.Point3f;
import org.jogamp.vecmath.Vector2f;
import org.jogamp.vecmath.Vector3f;

/**
 * The Scene Locator class, which caters for moving the view.
 * It uses a displacement vector, and projects this into the view according to the axes given
 * to the CentreMover constructor.
 */
class MPRFrame$CentreMover
{
	final MPRFrame frame;

	/** unit vector defining x-direction. */
	final Vector3f xDirection;

	/** unit vector defining y-direction. */
	final Vector3f yDirection;

	/**
	 * the Constructor.
	 *
	 * @param xDirection vector which defines the x-direction.
	 * @param yDirection vector which defines the y-direction.
	 */
	MPRFrame$CentreMover(MPRFrame frame,
						 Vector3f xDirection,
						 Vector3f yDirection)
	{
		this.frame = frame;
		this.xDirection = xDirection;
		this.yDirection = yDirection;

	} // CentreMover constructor


	/**
	 * Move the view by a two dimensional vector
	 *
	 * @param v                    the two-dimensional vector defining the displacement.
	 * @param applyToFullEditFoV if true, then the full edit FoV is changed.
	 *                         If false, then just the preview FoV is changed.
	 */
	void moveCentre(Vector2f v,
					boolean applyToFullEditFoV)
	{
		// A clone is moved, so a preview drag never changes the committed volume. Without a volume
		// this does nothing.
		Cuboid transVolume = this.frame.resamplingVolume != null ? this.frame.resamplingVolume.clone() : null;
		if (transVolume != null)
		{
			// This maps the 2D drag into volume axes: u = v.x·xDirection + v.y·yDirection. For
			// example, v = (2, 3) with xDirection (0,0,-1) and yDirection (0,1,0) gives u = (0, 3,
			// -2).
			Vector3f u = new Vector3f(v.x * this.xDirection.x + v.y * this.yDirection.x,
									  v.x * this.xDirection.y + v.y * this.yDirection.y,
									  v.x * this.xDirection.z + v.y * this.yDirection.z);
			// Each component of u scales the matching normalised direction cosine, so the centre
			// moves along the volume's rotated axes rather than the image axes.
			Vector3f[] dirCos = transVolume.getDirCos();
			Vector3f x = dirCos[0];
			x.normalize();
			x.scale(u.x);
			Vector3f y = new Vector3f(dirCos[1]);
			y.normalize();
			y.scale(u.y);
			Vector3f z = new Vector3f(dirCos[2]);
			z.normalize();
			z.scale(u.z);
			Vector3f t = new Vector3f(x);
			t.add(y);
			t.add(z);
			Point3f newCentre = transVolume.getCentre();
			newCentre.add(t);
			transVolume.setCentre(newCentre);
			if (applyToFullEditFoV)
				this.frame.setResamplingVolume(transVolume); // set the new re-sampling volume
			else
				this.frame.setPreviewVolume(transVolume); // just for preview - to be cancelled when the mouse button is released
			this.frame.refreshView();
			this.frame.mainDisplay.repaint();
		}

	} // CentreMover.moveCentre()

} // CentreMover class
