package com.velsavia.geom3d.scenegraph;

/**
 * An X3D node that interpolates positions.
 */
public class PositionInterpolatorNode extends InterpolatorNode {
	@Override
	public String getName() {
		return "PositionInterpolator";
	}

	@Override
	public void accept(NodeVisitor v) {
		v.visit(this);
	}

	/**
	 * Holds the fraction between gaps in the interpolation table.
	 */
	public SFFloat fraction;

	/**
	 * Holds the table of fraction values between gaps in the interpolation table.
	 */
	public MFFloat keys;

	/**
	 * Holds the table of values to interpolate between, 3 numbers for each key.
	 */
	public MFFloat keyValues;

	/**
	 * Holds the resulting interpolated value.
	 */
	public SFVec3fValue output;

	/**
	 * The result of the interpolation.
	 */
	private final float[] result = new float[3];

	PositionInterpolatorNode() {
		addField("set_fraction", fraction = new SFFloat(0.0f), 2);
		addField("key", keys = new MFFloat(), 7);
		addField("keyValue", keyValues = new MFFloat(), 7);
		addField("value_changed", output = new SFVec3fValue(0.0f, 0.0f, 0.0f), 4);
		fraction.setOwner(this);
	}

	@Override
	VrmlField interpolate() {
		if (output.routes == null)
			return null;
		interpolateTable(fraction.getValue(), keys.getValues(), keys.getSize(),
		                 keyValues.getValues(), keyValues.getSize(), result, 3);
		output.setValues(result[0], result[1], result[2]);
		return output;
	}
}
