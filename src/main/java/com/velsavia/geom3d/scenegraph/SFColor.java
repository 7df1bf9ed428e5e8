package com.velsavia.geom3d.scenegraph;

import com.velsavia.geom3d.vrml.VrmlParser;

import java.awt.Color;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Hashtable;

/**
 * An X3D field that holds a colour as red, green and blue values from 0 to 1.
 */
public class SFColor extends VrmlField {

	/**
	 * The red, green and blue values of this field.
	 */
	private final float[] values = new float[3];

	/**
	 * An X3D field that holds a colour.
	 * @param r the red value, from 0 to 1.
	 * @param g the green value, from 0 to 1.
	 * @param b the blue value, from 0 to 1.
	 */
	SFColor(float r, float g, float b) {
		this.values[0] = r;
		this.values[1] = g;
		this.values[2] = b;
	}

	@Override
	public String getType() {
		return "SFColor";
	}

	@Override
	VrmlField copy() {
		return new SFColor(this.values[0], this.values[1], this.values[2]);
	}

	/**
	 * Returns the red, green and blue values of this field. Writing into the array changes this field.
	 */
	public final float[] getValues() {
		return this.values;
	}

	/**
	 * Returns the colour of this field, with each value limited to the range 0 to 1.
	 */
	public final Color getColor() {
		return new Color(clamp(this.values[0]), clamp(this.values[1]), clamp(this.values[2]));
	}

	private static float clamp(final float v) {
		return v < 0.0f ? 0.0f : (v > 1.0f ? 1.0f : v);
	}

	@Override
	void copyFrom(VrmlField other) {
		final float[] otherValues = ((SFColor) other).values;
		System.arraycopy(otherValues, 0, this.values, 0, 3);
	}

	@Override
	void parse(VrmlParser parser)
		throws IOException {
		for (int c = 0; c < 3; c++) {
			this.values[c] = (float) readDouble(parser.tokenizer);
			if (this.parseFailed)
				return;
		}
	}

	@Override
	void print(PrintStream stream, Hashtable<String, VrmlNode> definitions) {
		stream.print(this.values[0] + " " + this.values[1] + " " + this.values[2]);
	}
}
