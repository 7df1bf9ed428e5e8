package com.velsavia.geom3d.scenegraph;

/**
 * An X3D node interpolates spatial coordinate values.
 */
public class CoordinateInterpolatorNode extends com.velsavia.geom3d.scenegraph.InterpolatorNode {
			
	/**
	 * Holds the fraction between gaps in the interpolation table.
	 */
	public SFFloat fraction;

	/**
	 * Holds the table of fraction values between gaps in the interpolation table.
	 */
	public MFFloat keys;

	/**
	 * Holds the table of values to interpolate between.
	 */
	public MFVec3f keyValues;

	/**
	 * Holds the resulting interpolated coordinate.
	 */
	public MFVec3f output;
	
	/**
	 * Get the type of this node.
	 */
	@Override
	public String getNodeType() {
		return ("CoordinateInterpolator");
	}
	
	/**
	 * For visitor pattern.
	 */
	@Override
	public void accept(NodeVisitor v) {
		v.visit(this);
	}	
	
	CoordinateInterpolatorNode() {
		super();
		
		this.addField("set_fraction", this.fraction = new SFFloat(0.0F), 2);
		this.addField("key", this.keys = new MFFloat(), 7);
		this.addField("keyValue", this.keyValues = new MFVec3f(), 7);
		this.addField("value_changed", this.output = new MFVec3f(), 4);
		
		this.fraction.setOwner(this);
	}
	
	// interpolate at the current fraction
	@Override
	VrmlField interpolate() {
		if (this.output.routes == null)
			return (null);
		
		final int numKeys = this.keys.getSize();
		// No keys means nothing to interpolate, and the division below would divide by zero.
		if (numKeys == 0)
			return (null);
		
		// For example, 8 key values and 4 keys give 8 * 3 / 4 = 6 floats per key. Integer division
		// drops any remainder.
		int vlen = this.keyValues.getSize() * 3;
		vlen /= numKeys;
		
		// Fewer values than keys make vlen 0; null is returned rather than resizing the output to
		// nothing.
		if (vlen == 0)
			return (null);
		// The output is resized before interpolateTable writes vlen floats into its array.
		this.output.resize(vlen);	
		
		interpolateTable(this.fraction.getValue(), this.keys.getValues(), this.keys.getSize(),
				   this.keyValues.getValues(), this.keyValues.getSize(), this.output.getValues(), vlen);
		return (this.output);
	}

}
