package com.velsavia.segmentation;

/**
 * The side of a minimum cut on which a node of a flow graph lies.
 */
public enum NodeLabel
{
	/**
	 * The node is on the source side of the cut.
	 */
	FOREGROUND,

	/**
	 * The node is on the sink side of the cut.
	 */
	BACKGROUND
}
