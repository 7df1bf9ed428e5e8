/*
 * Defines the Viewpoint node, whose constructor registers its fields with their access kinds;
 * accept dispatches to the visitor's overload for this type.
 */
package com.velsavia.geom3d.scenegraph;

/**
 * An X3D node that describes a place from which the scene is viewed.
 */
public class ViewpointNode extends VrmlNode {
	@Override
	public String getName() {
		return "Viewpoint";
	}

	@Override
	public void accept(NodeVisitor v) {
		v.visit(this);
	}

	public SFFloat fieldOfView;
	public SFBool jump;
	public SFRotationValue orientation;
	public SFVec3fValue position;
	public SFStringValue description;
	public SFBool set_bind;
	public SFTimeValue bindTime;
	public SFBool isBound;

	ViewpointNode() {
		// Kind 7 sets all three bits (FIELD, EVENT_IN, EVENT_OUT), making an exposed field that is
		// also reachable as set_x or x_changed through getField.
		addField("fieldOfView", fieldOfView = new SFFloat(0.785398f), 7);
		addField("jump", jump = new SFBool(true), 7);
		addField("orientation", orientation = new SFRotationValue(0.0f, 0.0f, 1.0f, 0.0f), 7);
		addField("position", position = new SFVec3fValue(0.0f, 0.0f, 10.0f), 7);
		addField("description", description = new SFStringValue(""), 1);
		// Kinds 2 and 4 lack the FIELD bit, so writeFields never prints set_bind, bindTime or
		// isBound.
		addField("set_bind", set_bind = new SFBool(false), 2);
		addField("bindTime", bindTime = new SFTimeValue(0.0), 4);
		addField("isBound", isBound = new SFBool(false), 4);
	}
}
