/*
 * PositionInterpolator node that interpolates three-number values and writes each result to its
 * value_changed field.
 */
package com.velsavia.geom3d.scenegraph;

/**
 * An X3D node that interpolates positions.
 */
public class PositionInterpolatorNode extends VectorInterpolatorNode {
	@Override
	public String getName() {
		return "PositionInterpolator";
	}

	@Override
	public void accept(NodeVisitor v) {
		v.visit(this);
	}

	/**
	 * Holds the resulting interpolated value.
	 */
	public SFVec3fValue output;

	PositionInterpolatorNode() {
		// Width 3: each key has three numbers in the value table.
		super(3);
		addField("value_changed", output = new SFVec3fValue(0.0f, 0.0f, 0.0f), 4);
	}

	@Override
	VrmlField getOutput() {
		return output;
	}

	@Override
	void setOutput(final float[] result) {
		// Only the first three entries of result are read.
		output.setValues(result[0], result[1], result[2]);
	}
}
