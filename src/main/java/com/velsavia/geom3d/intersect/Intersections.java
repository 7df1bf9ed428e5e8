/*
 * Tests a ray origin + t * direction against shapes in their local frame: an axis-aligned box, a
 * sphere around the origin, surfaces of revolution about the y axis, a disc in a horizontal plane
 * and the plane z = 0. Each method solves for t, keeps only a root strictly between ray.tMin and
 * ray.tMax (the plane takes any t > 0), and on a hit writes t, plus a normal if the record
 * allocated one. A miss returns false and leaves the record untouched.
 */
package com.velsavia.geom3d.intersect;

/**
 * Ray intersection tests against simple shapes. On a hit, the distance along the ray
 * is stored in the HitRecord and, if the record has a normal, the surface normal.
 */
public abstract class Intersections
{
    private Intersections() {}

    static final int AXIS_X = 0;
    static final int AXIS_Y = 1;
    static final int AXIS_Z = 2;

    public static boolean intersectBox(Ray ray, Vector3 min, Vector3 max, HitRecord hit)
    {
        // Form for a ray starting outside the box: inside is false, so each axis tests the entry
        // face.
        return intersectBox(ray, min.components, max.components, hit, false);
    }

    /**
     * Axes are tried in the order x, y, z, and the first face that is in range and within the
     * other two extents (inclusive) wins, so a hit on an edge goes to the earlier axis. The test
     * dir > 0 XOR inside picks the face: from outside, a +x ray meets min[0]. Example: origin
     * (-5,0,0), direction (1,0,0) and box (-1,-1,-1) to (1,1,1) give t = 4 and normal (-1,0,0);
     * with inside true, t = 6.
     */
    public static boolean intersectBox(Ray ray, float[] min, float[] max, HitRecord hit, boolean inside)
    {
        float[] origin = ray.origin.components;
        float[] dir = ray.direction.components;
        float t, u, v;
        float tMax = ray.tMax;
        float tMin = ray.tMin;

        // hit x-plane
        if (dir[0] != 0.0f) {
            // parameterise the ray at the plane
            t = ((dir[0] > 0.0f ^ inside ? min[0] : max[0]) - origin[0]) / dir[0];
            if (tMin < t && t < tMax) {
                u = origin[1] + t * dir[1];
                v = origin[2] + t * dir[2];
                if (min[1] <= u && u <= max[1] && min[2] <= v && v <= max[2]) {
                    hit.t = t;
                    // The normal opposes the ray's motion along this axis, even when inside is
                    // true.
                    if (hit.normal != null)
                        hit.normal.set(dir[0] > 0.0f ? -1.0f : 1.0f, 0.0f, 0.0f);
                    return true;
                }
            }
        }

        // hit y-plane
        if (dir[1] != 0.0f) {
            t = ((dir[1] > 0.0f ^ inside ? min[1] : max[1]) - origin[1]) / dir[1];
            if (tMin < t && t < tMax) {
                u = origin[0] + t * dir[0];
                v = origin[2] + t * dir[2];
                if (min[0] <= u && u <= max[0] && min[2] <= v && v <= max[2]) {
                    hit.t = t;
                    if (hit.normal != null)
                        hit.normal.set(0.0f, dir[1] > 0.0f ? -1.0f : 1.0f, 0.0f);
                    return true;
                }
            }
        }

        // hit z-plane
        if (dir[2] != 0.0f) {
            t = ((dir[2] > 0.0f ^ inside ? min[2] : max[2]) - origin[2]) / dir[2];
            if (tMin < t && t < tMax) {
                u = origin[0] + t * dir[0];
                v = origin[1] + t * dir[1];
                if (min[0] <= u && u <= max[0] && min[1] <= v && v <= max[1]) {
                    hit.t = t;
                    if (hit.normal != null)
                        hit.normal.set(0.0f, 0.0f, dir[2] > 0.0f ? -1.0f : 1.0f);
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Sphere of the given radius centered at the origin. With a = d·d, b = o·d and c = o·o -
     * radius², hits solve a t² + 2 b t + c = 0, so t = (-b ± sqrt(b² - a c)) / a. Example: o =
     * (0,0,-5), d = (0,0,1) and radius 1 give b² - a c = 25 - 24 = 1, so t = 4 or 6.
     */
    public static boolean intersectSphere(Ray ray, float radius, boolean twoSided, HitRecord hit)
    {
        Vector3 origin = ray.origin;              // o
        Vector3 direction = ray.direction;          // d
        float para_a = Vector3.dot(direction, direction);
        float para_b = Vector3.dot(origin, direction);
        float paramcDiscriminant = para_b * para_b - para_a * (Vector3.dot(origin, origin) - radius * radius);
        float t;      // equals parameterized t
        if (para_a != 0.0f && paramcDiscriminant >= 0.0f) {
            // Both variables are reused: paramcDiscriminant becomes the half-gap between the roots
            // and para_a becomes their midpoint -b / a.
            paramcDiscriminant = (float) Math.sqrt(paramcDiscriminant) / para_a;
            para_a = -para_b / para_a;

            // t = para_a - paramcDiscriminant is closest
            // t = para_a + paramcDiscriminant is 2nd value

            t = para_a - paramcDiscriminant;
            if (ray.tMin < t && t < ray.tMax) {
                hit.t = t;
                if (hit.normal != null)
                    // normal = o + t * d
                    hit.normal.setScaledSum(origin.components, t, direction.components);
                return true;
            }

            // With twoSided false, a near root outside the range ends the test, and the far root
            // (where a ray starting inside leaves) is never tried.
            if (!twoSided)
                return false;

            t = para_a + paramcDiscriminant;
            if (ray.tMin < t && t < ray.tMax) {
                hit.t = t;
                if (hit.normal != null) {
                    hit.normal.setScaledSum(origin.components, t, direction.components);
                    // The far-side normal is negated to face the center.
                    hit.normal.negate();
                }
                return true;
            }
        }
        return false;
    }

    /**
     * The surface solved here has radius r(y) = radius * (1/2 - y / height) about the y axis,
     * shrinking linearly from radius at y = -height/2 to zero at y = +height/2. Only hits with
     * -height/2 < y < height/2 are accepted, and there are no end caps.
     */
    public static boolean intersectCylinder(Ray ray, float height, float radius, boolean closed, HitRecord hit)
    {
        float[] origin = ray.origin.components;                 // o
        float[] dir = ray.direction.components;                 // d

        float rSqr = radius * radius;
        float halfHeight = height / 2.0f;

        // Putting the ray into x² + z² = r(y)² gives paramA t² + 2 paramC t + (ox² + oz² -
        // paramB²) = 0, where paramB is r at the ray origin's y.
        float paramA = dir[0] * dir[0] + dir[2] * dir[2] -
                rSqr * dir[1] * dir[1] / (height * height);

        float paramB = radius / 2.0f - radius * origin[1] / height;
        float paramC = origin[0] * dir[0] + origin[2] * dir[2] + paramB * radius * dir[1] / height;
        float paramDelta = paramC * paramC - paramA * (origin[0] * origin[0] + origin[2] * origin[2] - paramB * paramB);	// equals paramcDiscriminant

        float t;      // equals parameterized t in origin + t * dir

        // shortcut for degenerate case
        if (paramA == 0.0f || paramDelta < 0.0f)
            return false;

        // Dividing by |paramA| keeps paramDelta non-negative, so paramC - paramDelta stays the
        // smaller root even when paramA is negative.
        paramDelta = (float) Math.sqrt(paramDelta) / Math.abs(paramA);
        paramC = -paramC / paramA;

        // t = paramC - paramDelta is closest
        // t = paramC + paramDelta is 2nd value

        t = paramC - paramDelta;
        if (ray.tMin < t && t < ray.tMax) {
            // Example: height 2, radius 1, origin (-5,0,0) and direction (1,0,0) give paramA = 1,
            // paramB = 0.5, paramC = -5 and paramDelta = 0.25, so t = 5 - 0.5 = 4.5 at y = 0.
            float y = origin[1] + t * dir[1];
            if (-halfHeight < y && y < halfHeight) {
                hit.t = t;
                if (hit.normal != null) {
                    // normY = radius * r(y) / height, which makes (x, normY, z) the unnormalized
                    // surface gradient; the example gives (-0.5, 0.25, 0).
                    float normY = rSqr * (0.5f / height - y / (height * height));
                    // normY is zero only where r(y) is zero, at the tip, so straight up is used
                    // there instead.
                    if (normY != 0.0f) {
                        float x = origin[0] + t * dir[0];
                        float z = origin[2] + t * dir[2];
                        hit.normal.set(x, normY, z);
                    } else {
                        hit.normal.set(0.0f, 1.0f, 0.0f);
                    }
                }
                return true;
            }
        }

        // closed gates the farther root, whose normal is negated below.
        if (!closed)
            return false;

        t = paramC + paramDelta;
        if (ray.tMin < t && t < ray.tMax) {
            float y = origin[1] + t * dir[1];
            if (-halfHeight < y && y < halfHeight) {
                hit.t = t;
                if (hit.normal != null) {
                    float normY = -rSqr * (0.5f / height - y / (height * height));
                    if (normY != 0.0f) {
                        float x = -origin[0] - t * dir[0];
                        float z = -origin[2] - t * dir[2];
                        hit.normal.set(x, normY, z);
                    } else {
                        hit.normal.set(0.0f, -1.0f, 0.0f);
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Cylinder of the given radius about the y axis; a ray parallel to the axis (para_a zero)
     * never hits it. With infinite true the height band check is skipped, and twoSided gates the
     * far root, whose normal is negated, as in the sphere test.
     */
    public static boolean intersectInfiniteCylinder(Ray ray, float height, float radius, boolean twoSided, HitRecord hit,
                                                    boolean infinite)
    {
        float[] origin = ray.origin.components;
        float[] dir = ray.direction.components;
        float rSqr = radius * radius;
        float halfHeight = height / 2.0f;
        float t;

        float para_a = dir[0] * dir[0] + dir[2] * dir[2];
        float para_b = origin[0] * dir[0] + origin[2] * dir[2];
        float paramcDiscriminant = para_b * para_b - para_a * (origin[0] * origin[0] + origin[2] * origin[2] - rSqr);

        // shortcut for degenerate case
        if (para_a != 0.0f && paramcDiscriminant >= 0.0f) {
            paramcDiscriminant = (float) Math.sqrt(paramcDiscriminant) / para_a;
            para_a = -para_b / para_a;

            // t = para_a - paramcDiscriminant is closest
            // t = para_a + paramcDiscriminant is 2nd value

            t = para_a - paramcDiscriminant;
            if (ray.tMin < t && t < ray.tMax) {
                float y = origin[1] + t * dir[1];
                if (infinite || (-halfHeight < y && y < halfHeight))
                {
                    hit.t = t;
                    if (hit.normal != null) {
                        // The normal is the radial vector from the axis to the hit point, of
                        // length radius.
                        float x = origin[0] + t * dir[0];
                        float z = origin[2] + t * dir[2];
                        hit.normal.set(x, 0, z);
                    }
                    return true;
                }
            }

            if (!twoSided)
                return false;

            t = para_a + paramcDiscriminant;
            if (ray.tMin < t && t < ray.tMax) {
                float y = origin[1] + t * dir[1];
                if (infinite || (-halfHeight < y && y < halfHeight))
                {
                    hit.t = t;
                    if (hit.normal != null) {
                        float x = -origin[0] - t * dir[0];
                        float z = -origin[2] - t * dir[2];
                        hit.normal.set(x, 0, z);
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Plane y = y, limited to x² + z² <= radius² unless infinite is true. A downward ray is tested
     * only when twoSided is true, and an upward one only when oneSided is true. Example: origin
     * (0,5,0), direction (0,-1,0) and y = 0 need twoSided and give t = 5 and normal (0,1,0).
     */
    public static boolean intersectDisc(Ray ray, float y, float radius, boolean twoSided, boolean oneSided, HitRecord hit, boolean infinite)
    {
        // ray direction
        float[] veca = ray.direction.components;

        // shortcut for degenerate case
        if (veca[1] == 0.0f)
            return false;
        if (veca[1] < 0.0f && !twoSided)
            return false;
        if (veca[1] > 0.0f && !oneSided)
            return false;

        float[] vecc = ray.origin.components;
        // parameterization
        float t = (y - vecc[1]) / veca[1];
        if (ray.tMin < t && t < ray.tMax) {
            float x = vecc[0] + t * veca[0];
            float z = vecc[2] + t * veca[2];
            if (infinite || (x * x + z * z <= radius * radius)) {
                hit.t = t;
                if (hit.normal != null)
                    hit.normal.set(0.0f, veca[1] > 0 ? -1.0f : 1.0f, 0.0f);
                return true;
            }
        }
        return false;
    }

    // Intersects the ray with the plane z = 0; only hits at positive t count.
    public static boolean intersectPlane(Ray ray, HitRecord hit)
    {
        float[] origin = ray.origin.components;
        float[] dir = ray.direction.components;
        if (dir[2] != 0.0f) {
            // Only t > 0 is checked here, not ray.tMin or ray.tMax.
            float t = -origin[2] / dir[2];
            if (t > 0.0f) {
                hit.t = t;
                if (hit.normal != null)
                    hit.normal.set(0, 0, dir[2] > 0.0f ? -1.0f : 1.0f);
                return true;
            }
        }
        return false;
    }
}
