package com.velsavia.apps.diffusion;

import com.velsavia.image.VolumeInterpolator;

import org.jogamp.vecmath.Point3f;

/**
 * A point along a fibre tract with a 3D diffusion tensor at the point.
 */
class TractPoint extends DiffusionTensor2
{
	// Instance variables

	/**
	 * The position of the tract point.
	 */
	private final Point3f r;


	/**
	 * Constructs a tract point from a point and a diffusion tensor.
	 */
	TractPoint(Point3f r, DiffusionTensor2 other)
	{
		// The tensor part is built from the given tensor. The position is stored next to it, so a
		// TractPoint is a positioned tensor.
		super(other);
		// The position is copied, so later changes to the caller's Point3f do not move this point.
		this.r = new Point3f(r);
	}


	/**
	 * Constructs a tract point from a point and a diffusion tensor.
	 */
	TractPoint(Point3f r, float Dxx, float Dxy, float Dxz, float Dyy, float Dyz, float Dzz)
	{
		super(Dxx, Dxy, Dxz, Dyy, Dyz, Dzz);
		this.r = new Point3f(r);
	}


	/**
	 * Constructs a tract point from a point and a diffusion tensor.
	 */
	TractPoint(float[] r, float Dxx, float Dxy, float Dxz, float Dyy, float Dyz, float Dzz)
	{
		super(Dxx, Dxy, Dxz, Dyy, Dyz, Dzz);
		// Point3f(float[]) reads the first three elements, so r must have at least three entries.
		this.r = new Point3f(r);
	}


	/**
	 * Constructs a tract point at the given position, with the tensor taken from the volume interpolators.
	 */
	TractPoint(Point3f r, VolumeInterpolator[] interpolators, boolean isotropic, boolean blurShift, boolean blurSample)
	{
		// The point is unpacked into an array so that both interpolating constructors share one
		// path.
		this(new float[]{r.x, r.y, r.z}, interpolators, isotropic, blurShift, blurSample);
	}


	/**
	 * Constructs a tract point at the given position, with the tensor taken from the volume interpolators.
	 */
	TractPoint(float[] r, VolumeInterpolator[] interpolators, boolean isotropic, boolean blurShift, boolean blurSample)
	{
		super(r, interpolators, isotropic, blurShift, blurSample);
		this.r = new Point3f(r);
	} // end of TractPoint constructor


	/**
	 * Returns the position of the tract point.
	 *
	 * @return the coordinates of the point.
	 */
	public Point3f getPosition()
	{
		// Returns the internal Point3f itself. Changing it moves this tract point.
		return this.r;
	}


	/**
	 * Returns the x-coordinate of the tract point.
	 */
	public float getX()
	{
		return this.r.x;
	}


	/**
	 * Returns the y-coordinate of the tract point.
	 */
	public float getY()
	{
		return this.r.y;
	}


	/**
	 * Returns the z-coordinate of the tract point.
	 */
	public float getZ()
	{
		return this.r.z;
	}


	/**
	 * Returns a printable representation of this TractPoint object.
	 */
	public String toString()
	{
		return "r=" + this.r + " " + super.toString();
	}


} // end of TractPoint class
