package com.velsavia.geom3d.scenegraph;

import com.velsavia.geom3d.AffineTransform3D;
import com.velsavia.geom3d.Renderable;
import com.velsavia.geom3d.vrml.VrmlParser;
import com.velsavia.geom3d.vrml.VrmlTokenizer;

import java.awt.Color;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Hashtable;

/**
 * An X3D field that contains an X3D node.
 */
public class SFNodeValue extends com.velsavia.geom3d.scenegraph.VrmlField {

	/**
	 * Holds the VrmlNode value of this field.
	 */
	private VrmlNode node = null;

	/**
	 * Get the type of this field.
	 */
	@Override
	public String getType() {
		// This is the type name written for this field; it must match the keyword the parser
		// expects.
		return "SFNode";
	}

	/**
	 * Make a new field that is a copy of this field.
	 */
	@Override
	com.velsavia.geom3d.scenegraph.VrmlField copy() {
		// The copy shares the same VrmlNode object, so changes to that node are seen through both
		// fields.
		final SFNodeValue copy = new SFNodeValue();
		copy.node = this.node;
		return copy;
	}
	
	/**
	 * Gets the VrmlNode of this field.
	 */
	public final VrmlNode getNode() {
		return (this.node);
	}

	/**
	 * Sets the VrmlNode of this field.
	 * @param n The new VrmlNode that this field contains
	 */
	public final void setNode(VrmlNode n) {
		this.node = n;
	}
	
	@Override
	void copyFrom(com.velsavia.geom3d.scenegraph.VrmlField other) {
		// Shares the other field's node rather than copying it. A field that is not an SFNodeValue
		// throws ClassCastException.
		this.node = ((SFNodeValue)other).node;
	}
			
	@Override
	void parse(VrmlParser parser)
				throws IOException {
		VrmlTokenizer tokenizer = parser.tokenizer;
		final String token = tokenizer.nextToken();
		
		// Only the exact token NULL clears the node. Any other token, including a null one at end
		// of input, is pushed back for parseNode to read.
		if (token != null && token.equals("NULL")) {
			this.node = null;
		}
		else {
			tokenizer.pushBack(token);  // reset the tokenizer back and parse the node
			this.node = VrmlNode.parseNode(parser);
		}
		// This is set on both branches, so a NULL value also counts as parsed.
		this.parsed = true;
	}
	
	/**
	 * Print this field to a print stream.
	 * The result should be a string parseable by VRML. 
	 */
	@Override
	void print(PrintStream stream, Hashtable<String, VrmlNode> definitions) { 		
		if (this.node == null)
			stream.println("NULL");
		else
			this.node.printNode(stream, definitions);
	}

	/**
	 * Give a Renderable version of this node.
	 */
	Renderable toRenderable(AffineTransform3D bias, com.velsavia.geom3d.scenegraph.SFNodeValue toDiffuse, Color baseColor) {

	   // A null node matches none of these checks and falls through to the null return.
	   if (this.node instanceof SphereNode) {
		   return ((SphereNode)this.node).toRenderable(bias, toDiffuse, baseColor);
		}

	   if (this.node instanceof BoxNode) {
		   return ((BoxNode)this.node).toRenderable(bias, toDiffuse, baseColor);
		}

	   if (this.node instanceof SphereNode2) {
		   return ((SphereNode2)this.node).render(bias, toDiffuse, baseColor);
		}

	   if (this.node instanceof CylinderNode) {
		   return ((CylinderNode)this.node).toRenderable(bias, toDiffuse, baseColor);
		}

	   if (this.node instanceof ConeNode) {
		   return ((ConeNode)this.node).toRenderable(bias, toDiffuse, baseColor);
		}
		
		// Node types without a renderable form give null, so callers must check for it.
		return null;
	}
	
	/**
	 * Get a corresponding Color to the request one.
	 */
	Color resolveColor(Color color) {
        Color resolvedColor = color;
		if (this.node == null)
			return color;
		
		// If both are present, specularColor is read last and wins. If neither is present, the
		// colour passed in comes back.
		if (this.node.fields != null) {
			SFColor vrmlColor;
			// A field stored under this name that is not an SFColor throws ClassCastException.
			vrmlColor = (SFColor)this.node.fields.get("diffuseColor");
			if (vrmlColor != null)
		        resolvedColor = vrmlColor.getColor();
			vrmlColor = (SFColor)this.node.fields.get("specularColor");
			if (vrmlColor != null)
		        resolvedColor = vrmlColor.getColor();			
		}
		
		return resolvedColor;
	}
	
	@Override
	public String toString() { 
		return ("SFNode " + (this.node == null ? "(no data)" : this.node.toString()));
	}
}
