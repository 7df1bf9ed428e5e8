package com.velsavia.geom3d.scenegraph;

import com.velsavia.geom3d.intersect.HitRecord;

/**
 * A sensor that follows a pointing device (the mouse) over its sibling geometry.
 */
public interface PointingDeviceSensor {

	/**
	 * The pointer has been pressed over the geometry.
	 * @param x the pointer x position.
	 * @param y the pointer y position.
	 * @param record where the pointer ray hit the geometry, or null.
	 * @param timestamp the time of the event.
	 */
	void pressed(float x, float y, HitRecord record, double timestamp);

	/**
	 * The pointer has been dragged.
	 * @param x the pointer x position.
	 * @param y the pointer y position.
	 * @param record where the pointer ray hit the geometry, or null.
	 * @param timestamp the time of the event.
	 */
	void dragged(float x, float y, HitRecord record, double timestamp);

	/**
	 * The pointer has been released.
	 * @param x the pointer x position.
	 * @param y the pointer y position.
	 * @param record where the pointer ray hit the geometry, or null.
	 * @param timestamp the time of the event.
	 */
	void released(float x, float y, HitRecord record, double timestamp);

	/**
	 * A drag has ended.
	 * @param timestamp the time of the event.
	 */
	void endDrag(double timestamp);

	/**
	 * Time has moved on while the sensor may be active.
	 * @param timestamp the time.
	 */
	void tickOffset(double timestamp);
}
