package com.velsavia.geom3d.scenegraph;

/**
 * An X3D node that interpolates between float values.
 */
public class ScalarInterpolatorNode extends com.velsavia.geom3d.scenegraph.InterpolatorNode {
			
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
	public MFFloat keyValues;

	/**
	 * Holds the resulting interpolated value.
	 */
	public SFFloat output;
	
	/**
	 * Get the type of this node.
	 */
	@Override
	public String getNodeType() {
		return ("ScalarInterpolator");
	}

	/**
	 * For visitor pattern.
	 */
	@Override
	public void accept(NodeVisitor v) {
		v.visit(this);
	}
			
	ScalarInterpolatorNode() {
		super();
		
		this.addField("set_fraction", this.fraction = new SFFloat(0.0F), 2);
		this.addField("key", this.keys = new MFFloat(), 7);
		this.addField("keyValue", this.keyValues = new MFFloat(), 7);
		this.addField("value_changed", this.output = new SFFloat(0.0F), 4);
		
		// This registers this node as the owner of set_fraction.
		this.fraction.setOwner(this);		
	}
	
	// result for our scalar value, as the interpolation writes into an array.
	private float[] result = new float[1];
	
	// interpolate at the current fraction
	@Override
	VrmlField interpolate() {
		// With no routes on value_changed, nothing reads the output, so the table lookup is
		// skipped and null is returned.
		if (this.output.routes == null)
			return (null);
		
		// interpolate
		interpolateTable(this.fraction.getValue(), this.keys.getValues(), this.keys.getSize(),
				   this.keyValues.getValues(), this.keyValues.getSize(), this.result, 1);
		
		// interpolateTable writes one float (stride 1) into result. It is copied into the SFFloat
		// so the output field carries it.
		this.output.setValue(this.result[0]);		
		return (this.output);	
	}
}
