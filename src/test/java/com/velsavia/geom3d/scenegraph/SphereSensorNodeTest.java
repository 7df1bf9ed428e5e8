package com.velsavia.geom3d.scenegraph;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velsavia.geom3d.intersect.HitRecord;
import com.velsavia.geom3d.intersect.Quaternion;
import com.velsavia.geom3d.intersect.Ray;

import org.junit.jupiter.api.Test;

/**
 * The rotations that a VRML scene's sphere sensor builds from pointer drags.
 */
class SphereSensorNodeTest
{
	/** A rotation built up from a new quaternion is just the rotations applied to it. */
	@Test
	void newQuaternionStartsWithNoRotation()
	{
		final Quaternion rotation = new Quaternion();
		rotation.multiplyBy(new Quaternion(new float[]{0f, 0f, 1f}, (float)(Math.PI / 2)));
		assertArrayEquals(new float[]{0f, 1f, 0f}, rotation.rotateVector(new float[]{1f, 0f, 0f}), 1e-6f);
	}

	/** Press on the sphere, then drag half a unit right: a quarter turn about y from the press. */
	@Test
	void dragRotatesFromWhereThePressStarted()
	{
		final SphereSensorNode sensor = new SphereSensorNode();
		final float[] identity = {1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1};
		final HitRecord hit = new HitRecord(0);
		hit.matrix = identity;
		hit.inverseMatrix = identity;
		hit.t = 4f;   // the ray below meets the unit sphere at (0, 0, 1)
		sensor.pickRay = new Ray(0f, 0f, 5f, 0f, 0f, -1f, 0f, Float.MAX_VALUE);
		sensor.pressed(0f, 0f, hit, 1.0);
		assertTrue(sensor.isActive.getValue());

		sensor.dragged(0.5f, 0f, hit, 2.0);
		assertArrayEquals(new float[]{0f, 1f, 0f, (float)(Math.PI / 2)}, sensor.rotation_changed.getValues(), 1e-3f);
	}
}
