/*
 * Node holding a list of 2-component texture coordinates in its point field, with no other
 * behaviour.
 */
package com.velsavia.geom3d.scenegraph;

public class TextureCoordinateNode extends VrmlNode {
	@Override
	public String getName() {
		return "TextureCoordinate";
	}
	@Override
	public void accept(NodeVisitor v) {
		v.visit(this);
	}
	public MFVec2f point;
	
	TextureCoordinateNode() {
		addField("point", point = new MFVec2f(), 7);
	}
}
