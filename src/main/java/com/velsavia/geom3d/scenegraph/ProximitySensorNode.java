/*
 * ProximitySensor node built as a VrmlScene, so besides its box, its enable flag and its output
 * fields it also carries children, addChildren and removeChildren.
 */
package com.velsavia.geom3d.scenegraph;

/**
 * An X3D node that tells when the viewer enters and leaves a box.
 */
public class ProximitySensorNode extends VrmlScene {
	@Override
	public String getName() {
		return "ProximitySensor";
	}

	@Override
	public void accept(NodeVisitor v) {
		v.visit(this);
	}

	public SFVec3fValue center;
	public SFVec3fValue size;
	public SFBool enabled;
	public SFBool isActive;
	public SFVec3fValue position_changed;
	public SFRotationValue orientation_changed;
	public SFTimeValue enterTime;
	public SFTimeValue exitTime;

	ProximitySensorNode() {
		addField("addChildren", addChildren = new MFNode(), 2);
		addField("removeChildren", removeChildren = new MFNode(), 2);
		// children is inherited and already built, so it is registered as it is and not replaced.
		addField("children", children, 7);
		addField("center", center = new SFVec3fValue(0.0f, 0.0f, 0.0f), 7);
		addField("size", size = new SFVec3fValue(0.0f, 0.0f, 0.0f), 7);
		addField("enabled", enabled = new SFBool(true), 7);
		// The outputs start at false, the origin, a zero angle about z, and time 0.
		addField("isActive", isActive = new SFBool(false), 4);
		addField("position_changed", position_changed = new SFVec3fValue(0.0f, 0.0f, 0.0f), 4);
		addField("orientation_changed", orientation_changed = new SFRotationValue(0.0f, 0.0f, 1.0f, 0.0f), 4);
		addField("enterTime", enterTime = new SFTimeValue(0.0), 4);
		addField("exitTime", exitTime = new SFTimeValue(0.0), 4);
		// Both lists are given this node as owner, so getParent on either returns it.
		addChildren.setParent(this);
		removeChildren.setParent(this);
	}
}
