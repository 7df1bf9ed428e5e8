package com.velsavia.geom3d.scenegraph;

import com.velsavia.geom3d.vrml.VrmlParser;
import com.velsavia.geom3d.vrml.VrmlTokenizer;

import java.io.IOException;
import java.io.PrintStream;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;

/**
 * A field of a VRML node: a typed value that can be parsed, printed, copied and routed to other fields.
 * <p>
 * When a field is set with a new timestamp (an event), its value is passed along its routes; a field owned by an
 * interpolator makes the interpolator work out its output first. A locked field ignores the events routed to it.
 */
public abstract class VrmlField {

	/**
	 * True once a value has been parsed for this field.
	 */
	boolean parsed = false;

	/**
	 * True if the last attempt to parse a value for this field failed.
	 */
	boolean parseFailed = false;

	/**
	 * The fields to which the events of this field are routed, or null if there are none.
	 */
	List<VrmlField> routes = null;

	/**
	 * The node whose events this field drives, or null.
	 */
	private VrmlNode owner = null;

	/**
	 * The time of the last event of this field.
	 */
	private double timestamp = 0.0;

	/**
	 * True while routed events are ignored.
	 */
	private boolean locked = false;

	/**
	 * True while this field passes on an event, so that a loop of routes ends.
	 */
	private boolean sending = false;

	/**
	 * Get the type of this field, as written in VRML.
	 */
	public abstract String getType();

	/**
	 * Make a new field that is a copy of this field.
	 */
	abstract VrmlField copy();

	/**
	 * Copy the value of another field of the same type into this field.
	 */
	abstract void copyFrom(VrmlField other);

	/**
	 * Parse a value for this field.
	 */
	abstract void parse(VrmlParser parser)
		throws IOException;

	/**
	 * Print this field to a print stream. The result should be a string parseable by VRML.
	 */
	abstract void print(PrintStream stream, Hashtable<String, VrmlNode> definitions);

	/**
	 * Sets the node whose events this field drives.
	 * @param owner the node.
	 */
	void setOwner(final VrmlNode owner) {
		this.owner = owner;
	}

	/**
	 * Adds a route from this field to another.
	 * @param destination the field to which events are passed.
	 */
	public void addRoute(final VrmlField destination) {
		if (this.routes == null)
			this.routes = new LinkedList<>();
		this.routes.add(destination);
	}

	/**
	 * Marks this field as having a new value at a given time, and passes the event on.
	 * @param timestamp the time of the event.
	 */
	public void setTimestamp(final double timestamp) {
		if (this.sending)
			return;
		this.timestamp = timestamp;
		this.sending = true;
		try {
			if (this.owner instanceof InterpolatorNode) {
				final VrmlField output = ((InterpolatorNode) this.owner).interpolate();
				if (output != null)
					output.setTimestamp(timestamp);
			}
			if (this.routes != null) {
				for (final VrmlField destination : this.routes) {
					if (destination.locked)
						continue;
					destination.copyFrom(this);
					destination.setTimestamp(timestamp);
				}
			}
		}
		finally {
			this.sending = false;
		}
	}

	/**
	 * Gets the time of the last event of this field.
	 */
	public double getTimestamp() {
		return this.timestamp;
	}

	/**
	 * Makes this field ignore the events routed to it.
	 */
	public void lock() {
		this.locked = true;
	}

	/**
	 * Makes this field accept the events routed to it again.
	 */
	public void unlock() {
		this.locked = false;
	}

	/**
	 * Reads a number. If the next token is not a number, it is left unread and parseFailed is set.
	 * @param tokenizer the tokenizer to read from.
	 * @return the number, or 0 if none could be read.
	 */
	double readDouble(final VrmlTokenizer tokenizer)
		throws IOException {
		final String token = tokenizer.nextToken();
		if (token != null) {
			try {
				final double value = Double.parseDouble(token);
				this.parseFailed = false;
				this.parsed = true;
				return value;
			}
			catch (NumberFormatException e) {
				tokenizer.pushBack(token);
			}
		}
		this.parseFailed = true;
		return 0.0;
	}

	/**
	 * Reads a whole number, which may be hexadecimal (0x...). If the next token is not a whole number, it is left
	 * unread and parseFailed is set.
	 * @param tokenizer the tokenizer to read from.
	 * @return the number, or 0 if none could be read.
	 */
	int readInt(final VrmlTokenizer tokenizer)
		throws IOException {
		final String token = tokenizer.nextToken();
		if (token != null) {
			try {
				final int value;
				if (token.startsWith("0x") || token.startsWith("0X"))
					value = (int) Long.parseLong(token.substring(2), 16);
				else
					value = Integer.parseInt(token);
				this.parseFailed = false;
				this.parsed = true;
				return value;
			}
			catch (NumberFormatException e) {
				tokenizer.pushBack(token);
			}
		}
		this.parseFailed = true;
		return 0;
	}

	/**
	 * Reads a boolean (TRUE or FALSE). If the next token is neither, it is left unread and parseFailed is set.
	 * @param tokenizer the tokenizer to read from.
	 * @return the boolean, or false if none could be read.
	 */
	boolean readBoolean(final VrmlTokenizer tokenizer)
		throws IOException {
		final String token = tokenizer.nextToken();
		if ("TRUE".equals(token) || "FALSE".equals(token)) {
			this.parseFailed = false;
			this.parsed = true;
			return "TRUE".equals(token);
		}
		if (token != null)
			tokenizer.pushBack(token);
		this.parseFailed = true;
		return false;
	}

	/**
	 * Reads a quoted string. If the next token is not a string, it is left unread and parseFailed is set.
	 * @param tokenizer the tokenizer to read from.
	 * @return the string, or null if none could be read.
	 */
	String readString(final VrmlTokenizer tokenizer)
		throws IOException {
		final String token = tokenizer.nextToken();
		if (VrmlTokenizer.isString(token)) {
			this.parseFailed = false;
			this.parsed = true;
			return VrmlTokenizer.getStringValue(token);
		}
		if (token != null)
			tokenizer.pushBack(token);
		this.parseFailed = true;
		return null;
	}

	/**
	 * Reads a multiple-valued field of numbers: either one value of the given width, or a list of values in
	 * brackets. If the numbers cannot be read, parseFailed is set.
	 * @param tokenizer the tokenizer to read from.
	 * @param width the number of numbers in each value.
	 * @return the numbers read, one value after another.
	 */
	float[] readFloats(final VrmlTokenizer tokenizer, final int width)
		throws IOException {
		final String token = tokenizer.nextToken();
		final boolean list = "[".equals(token);
		if (!list && token != null)
			tokenizer.pushBack(token);
		float[] values = new float[16 * width];
		int n = 0;
		while (true) {
			if (list) {
				final String next = tokenizer.nextToken();
				if ("]".equals(next))
					break;
				if (next == null) {
					this.parseFailed = true;
					break;
				}
				tokenizer.pushBack(next);
			}
			for (int c = 0; c < width; c++) {
				final double value = this.readDouble(tokenizer);
				if (this.parseFailed)
					return java.util.Arrays.copyOf(values, n - n % width);
				if (n == values.length)
					values = java.util.Arrays.copyOf(values, 2 * values.length);
				values[n++] = (float) value;
			}
			if (!list)
				break;
		}
		this.parsed = true;
		return java.util.Arrays.copyOf(values, n);
	}

	/**
	 * Prints numbers as a bracketed list of values of the given width.
	 */
	static void printFloats(final PrintStream stream, final float[] values, final int size, final int width) {
		stream.print("[");
		for (int i = 0; i < size; i++) {
			stream.print(i == 0 ? " " : ", ");
			for (int c = 0; c < width; c++)
				stream.print((c == 0 ? "" : " ") + values[i * width + c]);
		}
		stream.print(" ]");
	}

	@Override
	public String toString() {
		return this.getType();
	}
}
