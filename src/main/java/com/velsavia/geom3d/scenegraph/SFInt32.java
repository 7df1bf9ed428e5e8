package com.velsavia.geom3d.scenegraph;

import com.velsavia.geom3d.vrml.VrmlParser;

import java.io.IOException;
import java.io.PrintStream;
import java.util.Hashtable;

/**
 * An X3D field that holds a 32-bit whole number.
 */
public class SFInt32 extends VrmlField {

	/**
	 * Holds the value of this field.
	 */
	private int value;

	/**
	 * An X3D field that holds a 32-bit whole number.
	 * @param v the value to assign to the field
	 */
	SFInt32(int v) {
		this.value = v;
	}

	@Override
	public String getType() {
		return "SFInt32";
	}

	@Override
	VrmlField copy() {
		return new SFInt32(this.value);
	}

	/**
	 * Returns the value of this field.
	 */
	public final int getValue() {
		return this.value;
	}

	/**
	 * Sets the value of this field.
	 * @param v the value to assign to the field
	 */
	public final void setValue(int v) {
		this.value = v;
	}

	@Override
	void copyFrom(VrmlField other) {
		this.value = ((SFInt32) other).value;
	}

	@Override
	void parse(VrmlParser parser)
		throws IOException {
		final int v = readInt(parser.tokenizer);
		if (!this.parseFailed)
			this.value = v;
	}

	@Override
	void print(PrintStream stream, Hashtable<String, VrmlNode> definitions) {
		stream.print(this.value);
	}
}
