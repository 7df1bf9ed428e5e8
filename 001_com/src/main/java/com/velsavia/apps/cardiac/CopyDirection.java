package com.velsavia.apps.cardiac;

/**
 * Copy direction in the time sequence.
 */
public enum CopyDirection
{
	/**
	 * Copy in the forward direction in the time sequence only.
	 */
	FORWARD,
	/**
	 * Copy in the backward direction in the time sequence only.
	 */
	BACKWARD,
	/**
	 * Copy in both directions in the time sequence.
	 */
	FORWARD_AND_BACKWARD;
}
