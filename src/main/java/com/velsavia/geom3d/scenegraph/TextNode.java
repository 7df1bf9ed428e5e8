/*
 * Text geometry node that registers a string list, a font style node reference, a length list and
 * a maxExtent starting at 0. It has no behaviour of its own.
 */
package com.velsavia.geom3d.scenegraph;

public class TextNode extends GeometryNode {
	@Override
	public String getName() {
		return "Text";
	}

	@Override
	public void accept(NodeVisitor v) {
		v.visit(this);
	}

	public MFString string;
	public SFNodeValue fontStyle;
	public MFFloat length;
	public SFFloat maxExtent;

	TextNode() {
		addField("string", string = new MFString(), 7);
		addField("fontStyle", fontStyle = new SFNodeValue(), 7);
		addField("length", length = new MFFloat(), 7);
		addField("maxExtent", maxExtent = new SFFloat(0.0f), 7);
	}
}
