/*
 * PlaneSensor node that registers five fields with flag 7, and isActive, trackPoint_changed and
 * translation_changed with flag 4, all under their X3D names.
 */
package com.velsavia.geom3d.scenegraph;

/**
 * An X3D node that maps pointer drags to translations in a plane.
 */
public class PlaneSensorNode extends SensorNode {
	@Override
	public String getName() {
		return "PlaneSensor";
	}

	@Override
	public void accept(NodeVisitor v) {
		v.visit(this);
	}

	public SFBool autoOffset;
	public SFBool enabled;
	public SFVec2fValue maxPosition;
	public SFVec2fValue minPosition;
	public SFVec3fValue offset;
	public SFBool isActive;
	public SFVec3fValue trackPoint_changed;
	public SFVec3fValue translation_changed;

	PlaneSensorNode() {
		addField("autoOffset", autoOffset = new SFBool(true), 7);
		addField("enabled", enabled = new SFBool(true), 7);
		// maxPosition starts at -1, -1, below minPosition at 0, 0; nothing in this class compares
		// them.
		addField("maxPosition", maxPosition = new SFVec2fValue(-1.0f, -1.0f), 7);
		addField("minPosition", minPosition = new SFVec2fValue(0.0f, 0.0f), 7);
		addField("offset", offset = new SFVec3fValue(0.0f, 0.0f, 0.0f), 7);
		// These three start at false or the origin, and nothing here updates them.
		addField("isActive", isActive = new SFBool(false), 4);
		addField("trackPoint_changed", trackPoint_changed = new SFVec3fValue(0.0f, 0.0f, 0.0f), 4);
		addField("translation_changed", translation_changed = new SFVec3fValue(0.0f, 0.0f, 0.0f), 4);
	}
}
