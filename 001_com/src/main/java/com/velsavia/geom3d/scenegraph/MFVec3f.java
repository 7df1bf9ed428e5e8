package com.velsavia.geom3d.scenegraph;

import com.velsavia.geom3d.vrml.VrmlParser;

import java.io.IOException;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.Hashtable;

/**
 * An X3D field that holds a list of three-dimensional vectors.
 */
public class MFVec3f extends VrmlField {

	/**
	 * The number of numbers in each value.
	 */
	private static final int WIDTH = 3;

	/**
	 * The values of this field, one after another; the array may be longer than the values.
	 */
	private float[] values = new float[0];

	/**
	 * The number of values in this field.
	 */
	private int size = 0;

	/**
	 * An X3D field that holds an empty list of three-dimensional vectors.
	 */
	MFVec3f() {
	}

	@Override
	public String getType() {
		return "MFVec3f";
	}

	@Override
	VrmlField copy() {
		final MFVec3f copy = new MFVec3f();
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

	/**
	 * Makes room for a number of numbers (not values), keeping those already held.
	 * @param nNumbers the number of numbers to hold.
	 */
	public final void resize(final int nNumbers) {
		if (this.values.length < nNumbers)
			this.values = Arrays.copyOf(this.values, nNumbers);
		this.size = nNumbers / WIDTH;
	}

	@Override
	void copyFrom(VrmlField other) {
		final MFVec3f otherField = (MFVec3f) other;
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
