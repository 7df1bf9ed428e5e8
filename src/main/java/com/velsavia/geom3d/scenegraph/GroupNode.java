/*
 * Holds a Group node, whose only fields are its inherited child lists.
 */
package com.velsavia.geom3d.scenegraph;

/**
 * An X3D node that groups its children.
 */
public class GroupNode extends VrmlScene {
	@Override
	public String getName() {
		return "Group";
	}

	@Override
	public void accept(NodeVisitor v) {
		v.visit(this);
	}


	/**
	 * children is registered as the superclass left it. The two event lists are made here and then
	 * given this node as parent.
	 */
	GroupNode() {
		addField("addChildren", addChildren = new MFNode(), 2);
		addField("removeChildren", removeChildren = new MFNode(), 2);
		addField("children", children, 7);
		addChildren.setParent(this);
		removeChildren.setParent(this);
	}
}
