/*
 * PointLight node, a LightNode whose seven fields are each built with a default value and
 * registered under their X3D names with flag 7.
 */
package com.velsavia.geom3d.scenegraph;

/**
 * An X3D node that describes a light that shines in all directions from a point.
 */
public class PointLightNode extends LightNode {
	@Override
	public String getName() {
		return "PointLight";
	}

	@Override
	public void accept(NodeVisitor v) {
		// Calls the visitor overload for PointLightNode.
		v.visit(this);
	}

	public SFFloat ambientIntensity;
	public SFVec3fValue attenuation;
	public SFColor color;
	public SFFloat intensity;
	public SFVec3fValue location;
	public SFBool on;
	public SFFloat radius;

	PointLightNode() {
		addField("ambientIntensity", ambientIntensity = new SFFloat(0.0f), 7);
		// attenuation is a three-number vector that starts at 1, 0, 0, and radius starts at 100.
		addField("attenuation", attenuation = new SFVec3fValue(1.0f, 0.0f, 0.0f), 7);
		addField("color", color = new SFColor(1.0f, 1.0f, 1.0f), 7);
		addField("intensity", intensity = new SFFloat(1.0f), 7);
		addField("location", location = new SFVec3fValue(0.0f, 0.0f, 0.0f), 7);
		addField("on", on = new SFBool(true), 7);
		addField("radius", radius = new SFFloat(100.0f), 7);
	}
}
