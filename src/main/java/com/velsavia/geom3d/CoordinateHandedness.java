package com.velsavia.geom3d;

/**
 * The handedness of a 3-D coordinate system.
 */
public enum CoordinateHandedness {
	/**
	 * A right-handed coordinate system.
	 */
	RIGHT_HANDED,

	/**
	 * A left-handed coordinate system.
	 */
	LEFT_HANDED,

	/**
	 * The handedness is not known (or does not matter).
	 */
	UNKNOWN
}
