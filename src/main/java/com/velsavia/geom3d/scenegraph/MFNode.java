package com.velsavia.geom3d.scenegraph;

import com.velsavia.geom3d.vrml.VrmlParser;
import com.velsavia.geom3d.vrml.VrmlTokenizer;

import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

/**
 * An X3D field that holds a list of X3D nodes.
 */
public class MFNode extends VrmlField {

	/**
	 * The nodes of this field.
	 */
	private List<VrmlNode> nodes = new ArrayList<>();

	/**
	 * The node that holds this field, or null.
	 */
	private VrmlNode parent = null;

	/**
	 * An X3D field that holds an empty list of nodes.
	 */
	MFNode() {
	}

	@Override
	public String getType() {
		return "MFNode";
	}

	@Override
	VrmlField copy() {
		final MFNode copy = new MFNode();
		copy.nodes = new ArrayList<>(this.nodes);
		copy.parent = this.parent;
		return copy;
	}

	/**
	 * Sets the node that holds this field.
	 * @param parent the node.
	 */
	void setParent(final VrmlNode parent) {
		this.parent = parent;
	}

	/**
	 * Gets the node that holds this field.
	 */
	public final VrmlNode getParent() {
		return this.parent;
	}

	/**
	 * Adds a node to this field.
	 * @param node the node.
	 */
	public final void add(final VrmlNode node) {
		this.nodes.add(node);
	}

	/**
	 * Gets a node of this field.
	 * @param i the index of the node.
	 */
	public final VrmlNode getNode(final int i) {
		return this.nodes.get(i);
	}

	/**
	 * Returns the number of nodes in this field.
	 */
	public final int getSize() {
		return this.nodes.size();
	}

	/**
	 * Gets an iterator over the nodes of this field.
	 */
	public final Iterator<VrmlNode> iterator() {
		return this.nodes.iterator();
	}

	@Override
	void copyFrom(VrmlField other) {
		// The nodes are shared, not copied.
		this.nodes = new ArrayList<>(((MFNode) other).nodes);
	}

	@Override
	void parse(VrmlParser parser)
		throws IOException {
		final VrmlTokenizer tokenizer = parser.tokenizer;
		final String token = tokenizer.nextToken();
		if ("[".equals(token)) {
			while (true) {
				final String next = tokenizer.nextToken();
				if (next == null)
					throw new IOException("unexpected end of VRML file in node list");
				if ("]".equals(next))
					break;
				if (next.equals("ROUTE")) {
					parser.parseRoute();
					continue;
				}
				if (next.equals("PROTO") || next.equals("EXTERNPROTO")) {
					parser.skipProto(next);
					continue;
				}
				tokenizer.pushBack(next);
				final VrmlNode node = VrmlNode.parseNode(parser);
				if (node != null)
					this.nodes.add(node);
			}
		}
		else if ("NULL".equals(token)) {
			// an empty value
		}
		else {
			if (token != null)
				tokenizer.pushBack(token);
			final VrmlNode node = VrmlNode.parseNode(parser);
			if (node != null)
				this.nodes.add(node);
		}
		this.parsed = true;
	}

	@Override
	void print(PrintStream stream, Hashtable<String, VrmlNode> definitions) {
		stream.println("[");
		for (final VrmlNode node : this.nodes)
			node.printNode(stream, definitions);
		stream.print("]");
	}
}
