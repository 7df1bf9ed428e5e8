package com.velsavia.geom3d.scenegraph;

import com.velsavia.geom3d.vrml.VrmlParser;

import java.io.IOException;
import java.io.PrintStream;
import java.util.Hashtable;

/**
 * An X3D field that holds a single-precision number.
 */
public class SFFloat extends VrmlField {

	/**
	 * Holds the value of this field.
	 */
	private float value;

	/**
	 * An X3D field that holds a single-precision number.
	 * @param v the value to assign to the field
	 */
	SFFloat(float v) {
		this.value = v;
	}

	@Override
	public String getType() {
		return "SFFloat";
	}

	@Override
	VrmlField copy() {
		return new SFFloat(this.value);
	}

	/**
	 * Returns the value of this field.
	 */
	public final float getValue() {
		return this.value;
	}

	/**
	 * Sets the value of this field.
	 * @param v the value to assign to the field
	 */
	public final void setValue(float v) {
		this.value = v;
	}

	@Override
	void copyFrom(VrmlField other) {
		this.value = ((SFFloat) other).value;
	}

	@Override
	void parse(VrmlParser parser)
		throws IOException {
		final double v = readDouble(parser.tokenizer);
		if (!this.parseFailed)
			this.value = (float) v;
	}

	@Override
	void print(PrintStream stream, Hashtable<String, VrmlNode> definitions) {
		stream.print(this.value);
	}
}
