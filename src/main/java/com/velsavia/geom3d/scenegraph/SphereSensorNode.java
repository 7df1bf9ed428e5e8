/*
 * Pointing-device sensor that turns a drag into a rotation about two axes. pressed stores the
 * hit's matrix, derives the drag axes, and sets the track radius from the hit point's distance to
 * the origin. It then starts rotation_changed from offset. dragged intersects the transformed pick
 * ray with a sphere of that radius to get the track point, and composes offset with rotations
 * worked out from pointer motion since the press. endDrag copies the result into offset when
 * autoOffset is set. pickRay must be assigned from outside before pressed or dragged; a disabled
 * sensor clears isActive and emits nothing.
 */
package com.velsavia.geom3d.scenegraph;

import com.velsavia.geom3d.intersect.HitRecord;
import com.velsavia.geom3d.intersect.Matrices;
import com.velsavia.geom3d.intersect.Quaternion;
import com.velsavia.geom3d.intersect.Ray;
import com.velsavia.geom3d.intersect.Vector3;

public class SphereSensorNode extends SensorNode implements PointingDeviceSensor {
	@Override
	public String getName() {
		return "SphereSensor";
	}

	@Override
	public void accept(NodeVisitor v) {
		v.visit(this);
	}

	public SFBool autoOffset, enabled;

	public SFRotationValue offset;
	/**
	 * Output values written by the event handlers below.
	 */
	public SFBool isActive;
	public SFRotationValue rotation_changed;
	public SFVec3fValue trackPoint_changed;
	SphereSensorNode() {
		addField("autoOffset", autoOffset = new SFBool(true), 7);
		addField("enabled", enabled = new SFBool(true), 7);
		addField("offset", offset = new SFRotationValue(0.0f, 1.0f, 0.0f, 0.0f), 7);
		addField("isActive", isActive = new SFBool(false), 4);
		addField("rotation_changed", rotation_changed = new SFRotationValue(0.0f, 0.0f, 0.0f, 0.0f), 4);
		addField("trackPoint_changed", trackPoint_changed = new SFVec3fValue(0.0f, 0.0f, 0.0f), 4);
	}

	/**
	 * When disabled, clears any active state and returns; when enabled, a release changes nothing
	 * here (endDrag ends the drag).
	 */
	@Override
	public void released(final float x, final float y, final HitRecord record, final double timestamp) {
		if (!enabled.getValue()) {
			if (isActive.getValue()) {
				isActive.setValue(false);
				isActive.setTimestamp(timestamp);
			}
			return;
		}
	}

	@Override
	public void dragged(final float x, final float y, final HitRecord record, final double timestamp) {
		if (!enabled.getValue()) {
			if (isActive.getValue()) {
				isActive.setValue(false);
				isActive.setTimestamp(timestamp);
			}
			return;
		}
		// Returns before touching pickRay, so a null record leaves the outputs unchanged. A record
		// is needed below for intersectSphere and its t.
		if (record == null) {
			return;
		}
		final Vector3 hitPoint = new com.velsavia.geom3d.intersect.Vector3();
		// pr and dr keep the components from before the transform, and the hit point below is
		// built from the transformed ray.
		final float[] pr = pickRay.origin.components;
		final float[] dr = pickRay.direction.components;
		// The matrix captured in pressed must be set before dragging; pickRay's origin and
		// direction are replaced by their transformed copies.
		pickRay.origin = com.velsavia.geom3d.intersect.Matrices.transformPoint(pr, matrix);
		pickRay.direction = com.velsavia.geom3d.intersect.Matrices.transformVector(dr, matrix);

		// On a hit, the track point is origin + t·direction on the transformed ray, with t taken
		// from record.
		if (com.velsavia.geom3d.intersect.Intersections.intersectSphere(pickRay, trackRadius, false, record)) {
			hitPoint.setScaledSum(pickRay.origin.components, record.t, pickRay.direction.components);
		} else {
			// On a miss, t is the tangent length sqrt(|origin|² − r²). E.g. an origin at distance
			// 5 with radius 3 gives t = 4.
			final float[] ray = pickRay.origin.components;
			final float rsq = Vector3.dotArrays(ray, ray);
			final float t = (float) Math.sqrt(rsq - trackRadius * trackRadius);
			hitPoint.setScaledSum(pickRay.origin.components, t, pickRay.direction.components);
		}
		// Pointer motion since the press gives the rotation angles about the y and x axes
		float a = (lastX - x) * -3.1415f;
		// Deltas are measured from the press position, because lastX and lastY change only in
		// pressed. E.g. x going from 0.2 at the press to 0.3 now gives a = (0.2 − 0.3)·−3.1415 ≈
		// 0.314.
		float b = (lastY - y) * 1.6707f;
		final float[] offval = offset.getValues();
		// Starts from the stored offset, whose first three values are used as the axis and the
		// fourth as the angle. It then applies the turn by b about axisX and the turn by a about
		// axisY. Normalising keeps the product a unit quaternion before it is converted back to
		// axis-angle.
		final Quaternion rot = new Quaternion(offval, offval[3]);
		rot.multiplyBy(new Quaternion(axisX, b));
		rot.multiplyBy(new Quaternion(axisY, a));
		rot.normalize();
		final float[] ra = rot.getAxisAngle();
		// Both outputs carry this event's timestamp.
		rotation_changed.setValues(ra[0], ra[1], ra[2], ra[3]);
		rotation_changed.setTimestamp(timestamp);
		trackPoint_changed.setValues(hitPoint.components[0], hitPoint.components[1], hitPoint.components[2]);
		trackPoint_changed.setTimestamp(timestamp);
	}

	@Override
	public void endDrag(final double timestamp) {
		if (!enabled.getValue()) {
			if (isActive.getValue()) {
				isActive.setValue(false);
				isActive.setTimestamp(timestamp);
			}
			return;
		}
		// With autoOffset, the final rotation becomes the new offset, so the next drag continues
		// from it. Without it, the next press starts again from the old offset.
		if (autoOffset.getValue()) {
			offset.copyFrom(rotation_changed);
			offset.setTimestamp(timestamp);
		}
		isActive.setValue(false);
		isActive.setTimestamp(timestamp);
	}

	@Override
	public void pressed(final float x, final float y, final HitRecord record, final double timestamp) {
		// A disabled sensor ignores the press entirely and leaves isActive as it is.
		if (!enabled.getValue()) {
			return;
		}
		// Kept for dragged to transform the pick ray with; record must be non-null here.
		matrix = record.matrix;
		// The product of the matrix and its inverse goes through invertUpperBlock. Its first three
		// results become the x drag axis and the next three the y axis. If the call returns false,
		// the axes from the previous press remain, or the unit x and y axes before any press.
		final float[] prod = Matrices.multiplyMatrices(record.matrix, record.inverseMatrix);
		final float[] bt = new float[9];
		if (com.velsavia.geom3d.intersect.Matrices.invertUpperBlock(prod, bt)) {
			axisX[0] = bt[0];
			axisX[1] = bt[1];
			axisX[2] = bt[2];
			axisY[0] = bt[3];
			axisY[1] = bt[4];
			axisY[2] = bt[5];
		}
		// The drag angles are measured from this position for the whole drag.
		lastX = x;
		lastY = y;
		isActive.setValue(true);
		isActive.setTimestamp(timestamp);
		final Vector3 hit = new com.velsavia.geom3d.intersect.Vector3();
		// The hit point is taken on the untransformed pick ray, and its distance from the origin
		// becomes trackRadius. E.g. a hit at (3, 4, 0) gives a radius of 5.
		hit.setScaledSum(pickRay.origin.components, record.t, pickRay.direction.components);
		trackRadius = (float) Math.sqrt(hit.components[0] * hit.components[0] + hit.components[1] * hit.components[1] + hit.components[2] * hit.components[2]);
		// The output starts at the current offset, so a press with no drag reports the stored
		// rotation.
		rotation_changed.copyFrom(offset);
		rotation_changed.setTimestamp(timestamp);
		trackPoint_changed.setValues(hit.components[0], hit.components[1], hit.components[2]);
		trackPoint_changed.setTimestamp(timestamp);
	}

	@Override
	public void tickOffset(final double timestamp) {
		// Only clears the active state when disabled; when enabled this does nothing.
		if (!enabled.getValue()) {
			if (isActive.getValue()) {
				isActive.setValue(false);
				isActive.setTimestamp(timestamp);
			}
			return;
		}
	}

	/**
	 * Set in pressed and read by dragged when the ray misses the sphere.
	 */
	public float trackRadius = 0.0f;

	/**
	 * Pointer position at the last enabled press.
	 */
	public float lastX, lastY;

	public float[] transform = new float[16];

	/**
	 * Drag axes, overwritten by each press whose invertUpperBlock call succeeds.
	 */
	float[] axisX = { 1.0f, 0.0f, 0.0f };

	float[] axisY = { 0.0f, 1.0f, 0.0f };

	/**
	 * Matrix from the last enabled press's hit record; it stays null until such a press happens.
	 */
	float[] matrix;

	/**
	 * dragged replaces this ray's origin and direction with transformed copies, so a second
	 * dragged call without a new ray would transform them again.
	 */
	public Ray pickRay;

	static final int STATE_0 = 0;

	static final int STATE_1 = 1;

	static final int STATE_2 = 2;

	static final int STATE_3 = 3;
}
