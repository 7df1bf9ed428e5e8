package com.velsavia.geom3d.scenegraph;

import com.velsavia.geom3d.vrml.VrmlParser;

import java.io.IOException;
import java.io.PrintStream;
import java.util.Hashtable;

/**
 * An X3D field that holds a boolean (TRUE or FALSE).
 */
public class SFBool extends VrmlField {

	/**
	 * Holds the value of this field.
	 */
	private boolean value;

	/**
	 * An X3D field that holds a boolean (TRUE or FALSE).
	 * @param v the value to assign to the field
	 */
	SFBool(boolean v) {
		this.value = v;
	}

	@Override
	public String getType() {
		return "SFBool";
	}

	@Override
	VrmlField copy() {
		return new SFBool(this.value);
	}

	/**
	 * Returns the value of this field.
	 */
	public final boolean getValue() {
		return this.value;
	}

	/**
	 * Sets the value of this field.
	 * @param v the value to assign to the field
	 */
	public final void setValue(boolean v) {
		this.value = v;
	}

	@Override
	void copyFrom(VrmlField other) {
		this.value = ((SFBool) other).value;
	}

	@Override
	void parse(VrmlParser parser)
		throws IOException {
		final boolean v = readBoolean(parser.tokenizer);
		if (!this.parseFailed)
			this.value = v;
	}

	@Override
	void print(PrintStream stream, Hashtable<String, VrmlNode> definitions) {
		stream.print(this.value ? "TRUE" : "FALSE");
	}
}
