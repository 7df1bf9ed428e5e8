package com.velsavia.geom3d.scenegraph;

/**
 * An X3D field that holds a list of three-dimensional vectors.
 */
public class MFVec3f extends MFFloatsField {

	/**
	 * An X3D field that holds an empty list of three-dimensional vectors.
	 */
	MFVec3f() {
		super(3);
	}

	@Override
	public String getType() {
		return "MFVec3f";
	}

	@Override
	VrmlField copy() {
		final MFVec3f copy = new MFVec3f();
		copy.copyFrom(this);
		return copy;
	}

	/**
	 * Makes room for a number of numbers (not values), keeping those already held.
	 * @param nNumbers the number of numbers to hold.
	 */
	public final void resize(final int nNumbers) {
		this.resizeNumbers(nNumbers);
	}
}
