package com.velsavia.geom3d.scenegraph;

/**
 * An X3D node that describes a light that shines in one direction from infinitely far away.
 */
public class DirectionalLightNode extends LightNode {
	@Override
	public String getName() {
		return "DirectionalLight";
	}

	@Override
	public void accept(NodeVisitor v) {
		v.visit(this);
	}

	public SFFloat ambientIntensity;
	public SFColor color;
	public SFVec3fValue direction;
	public SFFloat intensity;
	public SFBool on;

	DirectionalLightNode() {
		addField("ambientIntensity", ambientIntensity = new SFFloat(0.0f), 7);
		addField("color", color = new SFColor(1.0f, 1.0f, 1.0f), 7);
		addField("direction", direction = new SFVec3fValue(0.0f, 0.0f, -1.0f), 7);
		addField("intensity", intensity = new SFFloat(1.0f), 7);
		addField("on", on = new SFBool(true), 7);
	}
}
