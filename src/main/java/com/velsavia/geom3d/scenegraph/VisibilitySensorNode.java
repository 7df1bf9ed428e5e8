/*
 * Visibility sensor that registers a box given by center and size, plus enabled, and the outputs
 * enterTime, exitTime and isActive. The outputs have no public references and are kept only
 * through addField. tick is inherited unchanged.
 */
package com.velsavia.geom3d.scenegraph;

public class VisibilitySensorNode extends SensorNode {
	@Override
	public String getName() {
		return "VisibilitySensor";
	}

	@Override
	public void accept(NodeVisitor v) {
		v.visit(this);
	}

	public SFVec3fValue center, size;

	public SFBool enabled;

	VisibilitySensorNode() {
		addField("center", center = new SFVec3fValue(0.0f, 0.0f, 0.0f), 7);
		addField("enabled", enabled = new SFBool(true), 7);
		addField("size", size = new SFVec3fValue(0.0f, 0.0f, 0.0f), 7);
		addField("enterTime", new SFTimeValue(0.0), 4);
		addField("exitTime", new SFTimeValue(0.0), 4);
		addField("isActive", new SFBool(false), 4);
	}

}
