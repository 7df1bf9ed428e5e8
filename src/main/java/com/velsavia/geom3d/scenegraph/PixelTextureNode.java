package com.velsavia.geom3d.scenegraph;

/**
 * An X3D node that describes a texture given as pixel values.
 */
public class PixelTextureNode extends VrmlNode {
	@Override
	public String getName() {
		return "PixelTexture";
	}

	@Override
	public void accept(NodeVisitor v) {
		v.visit(this);
	}

	public SFBool repeatS;
	public SFBool repeatT;

	PixelTextureNode() {
		addField("repeatS", repeatS = new SFBool(true), 1);
		addField("repeatT", repeatT = new SFBool(true), 1);
	}
}
