package com.velsavia.geom3d.scenegraph;

/**
 * An X3D node that describes a texture read from an image file.
 */
public class ImageNode extends VrmlNode {
	@Override
	public String getName() {
		return "ImageTexture";
	}

	@Override
	public void accept(NodeVisitor v) {
		v.visit(this);
	}

	public MFString url;
	public SFBool repeatS;
	public SFBool repeatT;

	ImageNode() {
		addField("url", url = new MFString(), 7);
		addField("repeatS", repeatS = new SFBool(true), 1);
		addField("repeatT", repeatT = new SFBool(true), 1);
	}
}
