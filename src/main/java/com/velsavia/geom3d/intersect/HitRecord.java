package com.velsavia.geom3d.intersect;

/**
 * Stores the result of a ray intersection: the distance along the ray and,
 * if requested with NORMAL_FLAG, the surface normal at the hit point.
 */
public class HitRecord
{
    /**
     * Distance along the ray to the intersection point, and so intersection point
     * is
     * ray.origin + t * ray.direction
     */
    public float t;

    /**
     * Point of intersection.
     */
    public Vector3 point;

    /**
     * Flag requesting that a normal vector is allocated and filled in.
     */
    public static final int NORMAL_FLAG = 1;

    public Vector3 normal;
    public Vector3 tangent;
    public Vector3 bitangent;

    /**
     * These start zeroed, not as identity. point, tangent and bitangent are never allocated here.
     */
    public Vector3 origin = new Vector3();
    public float[] matrix = new float[16];
    public float[] inverseMatrix = new float[16];

    /**
     * Only the NORMAL_FLAG bit is read. Without it, normal stays null and the intersection tests
     * skip it.
     */
    public HitRecord(int flags)
    {
        if ((flags & NORMAL_FLAG) != 0) {
            normal = new Vector3();
        }
    }
}
