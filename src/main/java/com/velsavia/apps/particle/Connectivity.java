package com.velsavia.apps.particle;

/**
 * How pixels are connected when a region is grown from a seed.
 */
public enum Connectivity
{
	/**
	 * Pixels that share an edge (or, in three dimensions, a face) are connected.
	 */
	EDGE,

	/**
	 * Pixels that share an edge or a corner are connected.
	 */
	EDGE_AND_CORNER
}
