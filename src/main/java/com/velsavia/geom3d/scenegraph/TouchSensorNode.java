/*
 * TouchSensor node with one field under flag 7, enabled, and six under flag 4 that start at false,
 * zero vectors or time 0.
 */
package com.velsavia.geom3d.scenegraph;

/**
 * An X3D node that reports pointer touches on its sibling geometry.
 */
public class TouchSensorNode extends SensorNode {
	@Override
	public String getName() {
		return "TouchSensor";
	}

	@Override
	public void accept(NodeVisitor v) {
		// Calls the visitor overload for TouchSensorNode.
		v.visit(this);
	}

	public SFBool enabled;
	public SFVec3fValue hitNormal_changed;
	public SFVec3fValue hitPoint_changed;
	/**
	 * hitTexCoord_changed holds two numbers, unlike the three-number hit point and normal.
	 */
	public SFVec2fValue hitTexCoord_changed;
	public SFBool isActive;
	public SFBool isOver;
	public SFTimeValue touchTime;

	TouchSensorNode() {
		addField("enabled", enabled = new SFBool(true), 7);
		addField("hitNormal_changed", hitNormal_changed = new SFVec3fValue(0.0f, 0.0f, 0.0f), 4);
		addField("hitPoint_changed", hitPoint_changed = new SFVec3fValue(0.0f, 0.0f, 0.0f), 4);
		addField("hitTexCoord_changed", hitTexCoord_changed = new SFVec2fValue(0.0f, 0.0f), 4);
		addField("isActive", isActive = new SFBool(false), 4);
		addField("isOver", isOver = new SFBool(false), 4);
		addField("touchTime", touchTime = new SFTimeValue(0.0), 4);
	}
}
