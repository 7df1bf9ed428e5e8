/*
 * Spot light node that only registers its ten fields with default values, including a white light
 * at the origin that is aimed along negative z and switched on.
 */
package com.velsavia.geom3d.scenegraph;

public class SpotLightNode extends LightNode {
	@Override
	public String getName() {
		return "SpotLight";
	}

	@Override
	public void accept(NodeVisitor v) {
		v.visit(this);
	}

	public SFFloat ambientIntensity, beamWidth;
	public SFVec3fValue attenuation;
	public SFFloat cutOffAngle;
	public SFVec3fValue direction;
	public SFColor color;
	public SFFloat intensity;
	public SFVec3fValue location;
	public SFBool on;
	public SFFloat radius;
	/**
	 * Fields are registered in alphabetical order of their names. Each public field refers to the
	 * same object that addField receives, so the two never drift apart.
	 */
	SpotLightNode() {
		addField("ambientIntensity", ambientIntensity = new SFFloat(0.0f), 7);
		addField("attenuation", attenuation = new SFVec3fValue(1.0f, 0.0f, 0.0f), 7);
		addField("beamWidth", beamWidth = new SFFloat(1.570796f), 7);
		addField("color", color = new SFColor(1.0f, 1.0f, 1.0f), 7);
		addField("cutOffAngle", cutOffAngle = new SFFloat(0.785398f), 7);
		addField("direction", direction = new SFVec3fValue(0.0f, 0.0f, -1.0f), 7);
		addField("intensity", intensity = new SFFloat(1.0f), 7);
		addField("location", location = new SFVec3fValue(0.0f, 0.0f, 0.0f), 7);
		addField("on", on = new SFBool(true), 7);
		addField("radius", radius = new SFFloat(100.0f), 7);
	}
}
