package com.velsavia.geom3d.scenegraph;

import com.velsavia.geom3d.vrml.VrmlParser;

import java.io.IOException;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.Hashtable;

/**
 * An X3D field that holds a list of values, each of a fixed number of single-precision numbers.
 */
abstract class MFFloatsField extends VrmlField {

	/**
	 * The number of numbers in each value.
	 */
	private final int width;

	/**
	 * The values of this field, one after another; the array may be longer than the values.
	 */
	private float[] values = new float[0];

	/**
	 * The number of values in this field.
	 */
	private int size = 0;

	/**
	 * An X3D field that holds an empty list of values.
	 * @param width the number of numbers in each value.
	 */
	MFFloatsField(final int width) {
		this.width = width;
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
	void resizeNumbers(final int nNumbers) {
		if (this.values.length < nNumbers)
			this.values = Arrays.copyOf(this.values, nNumbers);
		this.size = nNumbers / this.width;
	}

	@Override
	void copyFrom(VrmlField other) {
		final MFFloatsField otherField = this.getClass().cast(other);
		this.values = Arrays.copyOf(otherField.values, otherField.values.length);
		this.size = otherField.size;
	}

	@Override
	void parse(VrmlParser parser)
		throws IOException {
		final float[] read = readFloats(parser.tokenizer, this.width);
		if (!this.parseFailed) {
			this.values = read;
			this.size = read.length / this.width;
		}
	}

	@Override
	void print(PrintStream stream, Hashtable<String, VrmlNode> definitions) {
		printFloats(stream, this.values, this.size, this.width);
	}
}
