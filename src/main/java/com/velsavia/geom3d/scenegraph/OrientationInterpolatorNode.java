package com.velsavia.geom3d.scenegraph;

/**
 * An X3D node that interpolates rotations (as axis and angle); the axis and angle are interpolated number by
 * number.
 */
public class OrientationInterpolatorNode extends VectorInterpolatorNode {
	@Override
	public String getName() {
		return "OrientationInterpolator";
	}

	@Override
	public void accept(NodeVisitor v) {
		v.visit(this);
	}

	/**
	 * Holds the resulting interpolated value.
	 */
	public SFRotationValue output;

	OrientationInterpolatorNode() {
		super(4);
		addField("value_changed", output = new SFRotationValue(0.0f, 0.0f, 1.0f, 0.0f), 4);
	}

	@Override
	VrmlField getOutput() {
		return output;
	}

	@Override
	void setOutput(final float[] result) {
		output.setValues(result[0], result[1], result[2], result[3]);
	}
}
