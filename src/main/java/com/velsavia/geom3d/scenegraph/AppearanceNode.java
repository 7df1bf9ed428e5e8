package com.velsavia.geom3d.scenegraph;

import java.io.PrintStream;
import java.util.Hashtable;

/**
 * An X3D node that holds shading information about a Shape.
 */
public class AppearanceNode extends AttributeNode {
	/**
	 * Holds the material field.
	 */
	public SFNodeValue material;

	/**
	 * Holds the texture field.
	 */
	public SFNodeValue texture;

	/**
	 * Holds the texture matrix.
	 */
	public SFNodeValue textureTransform;

			
	/**
	 * Get the type of this node.
	 */
	@Override
	public String getNodeType() {
		return ("Appearance");
	}

	/**
	 * For visitor pattern.
	 */
	@Override
	public void accept(NodeVisitor v) {
		v.visit(this);
	}

			
	AppearanceNode() {
		super();
		// All three sub-node fields start empty; printFields prints them in this order.
		this.addField("material", this.material = new SFNodeValue(), 7);
		this.addField("texture", this.texture = new SFNodeValue(), 7);
		this.addField("textureTransform", this.textureTransform = new SFNodeValue(), 7);
	}
	
	/**
	 * Print this node to a stream.
	 * Sub-nodes are named and printed by this node.
	 */
	@Override
	public void printFields(PrintStream stream, Hashtable<String, VrmlNode> definitions) {
		// Each sub-node is printed under its field name with the shared definitions table.
		printSubNode("material", this.material, stream, definitions);
		printSubNode("texture", this.texture, stream, definitions);
		printSubNode("textureTransform", this.textureTransform, stream, definitions);
	}	
}
