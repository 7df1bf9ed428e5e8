/*
 * Holds an ordered list of strings for a node. parse takes a bracketed list or one bare string and
 * swaps in the new list only once every string has been read, so a failed read keeps the old
 * strings; getValues exposes the live list.
 */
package com.velsavia.geom3d.scenegraph;

import com.velsavia.geom3d.vrml.VrmlParser;
import com.velsavia.geom3d.vrml.VrmlTokenizer;

import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * An X3D field that holds a list of strings.
 */
public class MFString extends VrmlField {

	/**
	 * The strings of this field.
	 */
	private List<String> values = new ArrayList<>();

	/**
	 * An X3D field that holds an empty list of strings.
	 */
	MFString() {
	}

	@Override
	public String getType() {
		return "MFString";
	}

	@Override
	VrmlField copy() {
		final MFString copy = new MFString();
		copy.copyFrom(this);
		return copy;
	}

	/**
	 * Returns the strings of this field.
	 */
	public final List<String> getValues() {
		return this.values;
	}

	@Override
	void copyFrom(VrmlField other) {
		// Copies the list but shares the strings, which are immutable in Java.
		this.values = new ArrayList<>(((MFString) other).values);
	}

	@Override
	void parse(VrmlParser parser)
		throws IOException {
		final VrmlTokenizer tokenizer = parser.tokenizer;
		final String token = tokenizer.nextToken();
		final List<String> read = new ArrayList<>();
		if ("[".equals(token)) {
			while (true) {
				final String next = tokenizer.nextToken();
				if ("]".equals(next))
					break;
				// At end of input the token is null, so nothing is pushed back before readString
				// runs.
				if (next != null)
					tokenizer.pushBack(next);
				final String s = readString(tokenizer);
				// Returning here skips both the swap and setting parsed.
				if (this.parseFailed)
					return;
				read.add(s);
			}
		}
		else {
			if (token != null)
				tokenizer.pushBack(token);
			final String s = readString(tokenizer);
			if (this.parseFailed)
				return;
			read.add(s);
		}
		this.values = read;
		this.parsed = true;
	}

	@Override
	void print(PrintStream stream, Hashtable<String, VrmlNode> definitions) {
		stream.print("[");
		for (int i = 0; i < this.values.size(); i++) {
			// For two strings a and b the output is "[", " ", a, ", ", b, " ]"; an empty list
			// prints "[ ]".
			stream.print(i == 0 ? " " : ", ");
			SFStringValue.writeString(stream, this.values.get(i));
		}
		stream.print(" ]");
	}
}
