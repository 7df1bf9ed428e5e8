/*
 * Pointer sensor node that getName reports as CylinderSensor; it registers six fields with flag 7
 * and three with flag 4, all under their X3D names.
 */
package com.velsavia.geom3d.scenegraph;

/**
 * An X3D node that maps pointer drags to rotations about an axis.
 */
public class RotationSensorNode extends SensorNode {
	@Override
	public String getName() {
		return "CylinderSensor";
	}

	@Override
	public void accept(NodeVisitor v) {
		v.visit(this);
	}

	public SFBool autoOffset;
	public SFFloat diskAngle;
	public SFBool enabled;
	public SFFloat maxAngle;
	public SFFloat minAngle;
	public SFFloat offset;
	public SFBool isActive;
	public SFRotationValue rotation_changed;
	public SFVec3fValue trackPoint_changed;

	RotationSensorNode() {
		addField("autoOffset", autoOffset = new SFBool(true), 7);
		addField("diskAngle", diskAngle = new SFFloat(0.262f), 7);
		addField("enabled", enabled = new SFBool(true), 7);
		// maxAngle starts at -1, below minAngle at 0; nothing in this class compares them.
		addField("maxAngle", maxAngle = new SFFloat(-1.0f), 7);
		addField("minAngle", minAngle = new SFFloat(0.0f), 7);
		addField("offset", offset = new SFFloat(0.0f), 7);
		// isActive, rotation_changed and trackPoint_changed start at false, a zero angle about z
		// and the origin.
		addField("isActive", isActive = new SFBool(false), 4);
		addField("rotation_changed", rotation_changed = new SFRotationValue(0.0f, 0.0f, 1.0f, 0.0f), 4);
		addField("trackPoint_changed", trackPoint_changed = new SFVec3fValue(0.0f, 0.0f, 0.0f), 4);
	}
}
