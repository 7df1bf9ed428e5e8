package com.velsavia.geom3d.scenegraph;

/**
 * An X3D field that holds a list of single-precision numbers.
 */
public class MFFloat extends MFFloatsField {

	/**
	 * An X3D field that holds an empty list of single-precision numbers.
	 */
	MFFloat() {
		super(1);
	}

	@Override
	public String getType() {
		return "MFFloat";
	}

	@Override
	VrmlField copy() {
		final MFFloat copy = new MFFloat();
		copy.copyFrom(this);
		return copy;
	}
}
