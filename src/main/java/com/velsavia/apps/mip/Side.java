package com.velsavia.apps.mip;

/**
 * An enumeration for specifying shutter sides.
 */
enum Side {
	/**
	 * Declaration order fixes ordinal() and values() order; reordering changes both.
	 */
	TOP,
	LEFT,
	BOTTOM,
	RIGHT
}
