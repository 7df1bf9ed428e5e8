/*
 * Holds a ray as an origin vector, a direction vector and a parameter range tMin..tMax; pointAt
 * evaluates origin + t * direction into a new Vector3 and does not check t against that range.
 */
package com.velsavia.geom3d.intersect;

/**
 * A ray: e(t) = origin + t * direction.
 */
public class Ray
{
	public Vector3	origin;
	public Vector3	direction;
	public float		tMin, tMax;
	
	public Ray(float[] origin, float[] direction, float tMin, float tMax)
	{
		this.origin = new Vector3(origin);
		this.direction = new Vector3(direction);
		this.tMin = tMin;
		this.tMax = tMax;
	}
	
	/**
	 * Keeps the given vectors themselves, not copies, so later changes made through the caller's
	 * references also move this ray.
	 */
	public Ray(Vector3 origin, Vector3 direction, float tMin, float tMax)
	{
		this.origin = origin;
		this.direction = direction;
		this.tMin = tMin;
		this.tMax = tMax;
	}
	
	public Ray(float x0, float y0, float z0, float x1, float y1, float z1, float tMin, float tMax)
	{
		this.origin = new Vector3(x0, y0, z0);
		this.direction = new Vector3(x1, y1, z1);
		this.tMin = tMin;
		this.tMax = tMax;
	}
	
	public Vector3 pointAt(float t)
	{
		// For origin (1,0,0), direction (0,2,0) and t = 1.5, this gives (1,3,0).
		return new Vector3(this.origin.components[Vector3.X_INDEX] + t * this.direction.components[Vector3.X_INDEX],
				           this.origin.components[Vector3.Y_INDEX] + t * this.direction.components[Vector3.Y_INDEX], 
				           this.origin.components[Vector3.Z_INDEX] + t * this.direction.components[Vector3.Z_INDEX]);
	}
	
	@Override
	public String toString()
	{
		return "ray " + this.origin + " dir " + this.direction + " range [" + tMin + ", " + tMax + "]";
	}

}
