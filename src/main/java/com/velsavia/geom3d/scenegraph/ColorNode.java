package com.velsavia.geom3d.scenegraph;

/**
 * An X3D node which contains a table of colours.
 */
public class ColorNode extends com.velsavia.geom3d.scenegraph.VrmlNode {

	/**
	 * Contains a table of colours.
	 */
	public MFColor color;

	/**
	 * Get the name of this node.
	 */
	@Override
	public String getNodeType() {
		return ("Color");
	}

	/**
	 * For visitor pattern.
	 */
	@Override
	public void accept(NodeVisitor v) {
		v.visit(this);
	}

	ColorNode() {
		super();
		
		// The colour table starts empty until parsing fills it.
		this.addField("color", this.color = new MFColor(), 7);
	}
}
