package com.velsavia.util;

/**
 * The point of a piece of text (e.g. an annotation) that is placed at its reference point: one of
 * the eight compass points around the text, or its centre.
 */
public enum Anchor
{
	NORTHWEST,
	NORTH,
	NORTHEAST,
	EAST,
	SOUTHEAST,
	SOUTH,
	SOUTHWEST,
	WEST,
	CENTRE
}
