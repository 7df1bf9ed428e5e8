package com.velsavia.geom3d.scenegraph;

/**
 * An X3D node that groups its children and tells when the viewer collides with them.
 */
public class CollisionNode extends VrmlScene {
	@Override
	public String getName() {
		return "Collision";
	}

	@Override
	public void accept(NodeVisitor v) {
		v.visit(this);
	}

	public SFBool collide;
	public SFNodeValue proxy;
	public SFTimeValue collideTime;

	CollisionNode() {
		addField("addChildren", addChildren = new MFNode(), 2);
		addField("removeChildren", removeChildren = new MFNode(), 2);
		addField("children", children, 7);
		addField("collide", collide = new SFBool(true), 7);
		addField("proxy", proxy = new SFNodeValue(), 1);
		addField("collideTime", collideTime = new SFTimeValue(0.0), 4);
		addChildren.setParent(this);
		removeChildren.setParent(this);
	}
}
