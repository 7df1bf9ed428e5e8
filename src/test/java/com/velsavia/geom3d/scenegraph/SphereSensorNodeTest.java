package com.velsavia.geom3d.scenegraph;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import com.velsavia.geom3d.intersect.Quaternion;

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
}
