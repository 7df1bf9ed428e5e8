/*
 * Separator group node: a VrmlScene that registers its inherited children field alongside two new
 * MFNode fields, each given this node as parent.
 */
package com.velsavia.geom3d.scenegraph;

/**
 * An X3D node that groups its children.
 */
public class SeparatorNode extends VrmlScene {
	@Override
	public String getName() {
		return "Separator";
	}

	@Override
	public void accept(NodeVisitor v) {
		v.visit(this);
	}


	SeparatorNode() {
		addField("addChildren", addChildren = new MFNode(), 2);
		addField("removeChildren", removeChildren = new MFNode(), 2);
		addField("children", children, 7);
		addChildren.setParent(this);
		removeChildren.setParent(this);
	}
}
