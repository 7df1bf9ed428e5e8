package com.velsavia.geom3d.scenegraph;

/**
 * An X3D field that holds a list of colours, as red, green and blue values from 0 to 1.
 */
public class MFColor extends MFFloatsField {

	/**
	 * An X3D field that holds an empty list of colours, as red, green and blue values from 0 to 1.
	 */
	MFColor() {
		super(3);
	}

	@Override
	public String getType() {
		return "MFColor";
	}

	@Override
	VrmlField copy() {
		final MFColor copy = new MFColor();
		copy.copyFrom(this);
		return copy;
	}
}
