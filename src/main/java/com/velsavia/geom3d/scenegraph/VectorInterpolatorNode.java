package com.velsavia.geom3d.scenegraph;

/**
 * An X3D node that interpolates single values of a fixed number of numbers, number by number.
 */
abstract class VectorInterpolatorNode extends InterpolatorNode {

	/**
	 * Holds the fraction between gaps in the interpolation table.
	 */
	public SFFloat fraction;

	/**
	 * Holds the table of fraction values between gaps in the interpolation table.
	 */
	public MFFloat keys;

	/**
	 * Holds the table of values to interpolate between, a value's numbers for each key.
	 */
	public MFFloat keyValues;

	/**
	 * The result of the interpolation.
	 */
	private final float[] result;

	/**
	 * Adds the fraction, key and keyValue fields; the subclass adds its output field.
	 * @param width the number of numbers in each value.
	 */
	VectorInterpolatorNode(final int width) {
		this.result = new float[width];
		addField("set_fraction", fraction = new SFFloat(0.0f), 2);
		addField("key", keys = new MFFloat(), 7);
		addField("keyValue", keyValues = new MFFloat(), 7);
		fraction.setOwner(this);
	}

	/**
	 * Returns the output field.
	 */
	abstract VrmlField getOutput();

	/**
	 * Sets the output field to the result of the interpolation.
	 * @param values the numbers of the result.
	 */
	abstract void setOutput(float[] values);

	@Override
	final VrmlField interpolate() {
		if (getOutput().routes == null)
			return null;
		interpolateTable(fraction.getValue(), keys.getValues(), keys.getSize(),
		                 keyValues.getValues(), keyValues.getSize(), result, result.length);
		setOutput(result);
		return getOutput();
	}
}
