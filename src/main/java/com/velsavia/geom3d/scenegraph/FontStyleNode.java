/*
 * Holds the fields of a FontStyle node, which sets the family, size, spacing, style and layout
 * direction of text. The constructor creates each field and registers it by name.
 */
package com.velsavia.geom3d.scenegraph;

/**
 * An X3D node that describes the font of a Text node.
 */
public class FontStyleNode extends VrmlNode {
	@Override
	public String getName() {
		return "FontStyle";
	}

	@Override
	public void accept(NodeVisitor v) {
		v.visit(this);
	}

	public MFString family;
	public SFBool horizontal;
	public MFString justify;
	public SFStringValue language;
	public SFBool leftToRight;
	public SFFloat size;
	public SFFloat spacing;
	public SFStringValue style;
	public SFBool topToBottom;

	/**
	 * Every field is registered with 1. Size and spacing both start at 1, so lines of text are one
	 * unit apart, and style starts as PLAIN.
	 */
	FontStyleNode() {
		addField("family", family = new MFString(), 1);
		addField("horizontal", horizontal = new SFBool(true), 1);
		addField("justify", justify = new MFString(), 1);
		addField("language", language = new SFStringValue(""), 1);
		addField("leftToRight", leftToRight = new SFBool(true), 1);
		addField("size", size = new SFFloat(1.0f), 1);
		addField("spacing", spacing = new SFFloat(1.0f), 1);
		addField("style", style = new SFStringValue("PLAIN"), 1);
		addField("topToBottom", topToBottom = new SFBool(true), 1);
	}
}
