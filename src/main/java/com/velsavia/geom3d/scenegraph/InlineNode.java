package com.velsavia.geom3d.scenegraph;

/**
 * An X3D node that stands for the nodes of another VRML file (which is not read).
 */
public class InlineNode extends VrmlScene {
	@Override
	public String getName() {
		return "Inline";
	}

	@Override
	public void accept(NodeVisitor v) {
		v.visit(this);
	}

	public MFString url;

	InlineNode() {
		addField("addChildren", addChildren = new MFNode(), 2);
		addField("removeChildren", removeChildren = new MFNode(), 2);
		addField("children", children, 7);
		addField("url", url = new MFString(), 7);
		addChildren.setParent(this);
		removeChildren.setParent(this);
	}
}
