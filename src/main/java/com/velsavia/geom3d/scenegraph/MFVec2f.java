package com.velsavia.geom3d.scenegraph;

/**
 * An X3D field that holds a list of two-dimensional vectors.
 */
public class MFVec2f extends MFFloatsField {

	/**
	 * An X3D field that holds an empty list of two-dimensional vectors.
	 */
	MFVec2f() {
		super(2);
	}

	@Override
	public String getType() {
		return "MFVec2f";
	}

	@Override
	VrmlField copy() {
		final MFVec2f copy = new MFVec2f();
		copy.copyFrom(this);
		return copy;
	}
}
