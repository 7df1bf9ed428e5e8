package com.velsavia.geom3d.scenegraph;

/**
 * An X3D node that interpolates colour values.
 */
public class ColorInterpolatorNode extends com.velsavia.geom3d.scenegraph.InterpolatorNode {
			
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
	public MFColor keyValues;

	/**
	 * Holds the resulting interpolated colour.
	 */
	public SFColor output;
	
	/**
	 * Get the type of this node.
	 */
	@Override
	public String getNodeType() {
		return ("ColorInterpolator");
	}

	/**
	 * For visitor pattern.
	 */
	@Override
	public void accept(NodeVisitor v) {
		v.visit(this);
	}
		
	
	ColorInterpolatorNode() {
		super();
		
		this.addField("set_fraction", this.fraction = new SFFloat(0.0F), 2);
		this.addField("key", this.keys = new MFFloat(), 7);
		this.addField("keyValue", this.keyValues = new MFColor(), 7);
		// The output starts black; interpolate overwrites its array in place.
		this.addField("value_changed", this.output = new SFColor(0.0F, 0.0F, 0.0F), 4);
		
		this.fraction.setOwner(this);
	}
	
	// interpolate at the current fraction
	@Override
	VrmlField interpolate() {
		// With no routes on value_changed, nothing consumes the result, so null is returned and no
		// work is done.
		if (this.output.routes == null)
			return (null);
		
		// interpolate
		interpolateTable(this.fraction.getValue(), this.keys.getValues(), this.keys.getSize(),
				   this.keyValues.getValues(), this.keyValues.getSize(), this.output.getValues(), 3);
		return (this.output);
	}
}
