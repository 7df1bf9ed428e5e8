package com.velsavia.geom3d.scenegraph;

import com.velsavia.geom3d.vrml.VrmlParser;

import java.io.IOException;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.Hashtable;

/**
 * An X3D field that holds a list of single-precision numbers.
 */
public class MFFloat extends VrmlField {

	/**
	 * The number of numbers in each value.
	 */
	private static final int WIDTH = 1;

	/**
	 * The values of this field, one after another; the array may be longer than the values.
	 */
	private float[] values = new float[0];

	/**
	 * The number of values in this field.
	 */
	private int size = 0;

	/**
	 * An X3D field that holds an empty list of single-precision numbers.
	 */
	MFFloat() {
	}

	@Override
	public String getType() {
		return "MFFloat";
	}

	@Override
	VrmlField copy() {
		final MFFloat copy = new MFFloat();
		copy.copyFrom(this);
		return copy;
	}

	/**
	 * Returns the numbers of this field, one value after another. Writing into the array changes this field.
	 */
	public final float[] getValues() {
		return this.values;
	}

	/**
	 * Returns the number of values in this field.
	 */
	public final int getSize() {
		return this.size;
	}

	@Override
	void copyFrom(VrmlField other) {
		final MFFloat otherField = (MFFloat) other;
		this.values = Arrays.copyOf(otherField.values, otherField.values.length);
		this.size = otherField.size;
	}

	@Override
	void parse(VrmlParser parser)
		throws IOException {
		final float[] read = readFloats(parser.tokenizer, WIDTH);
		if (!this.parseFailed) {
			this.values = read;
			this.size = read.length / WIDTH;
		}
	}

	@Override
	void print(PrintStream stream, Hashtable<String, VrmlNode> definitions) {
		printFloats(stream, this.values, this.size, WIDTH);
	}
}
