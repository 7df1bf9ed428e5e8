package com.velsavia.geom3d.scenegraph;

/**
 * An X3D node that describes fog that hides distant parts of a scene.
 */
public class FogNode extends VrmlNode {
	@Override
	public String getName() {
		return "Fog";
	}

	@Override
	public void accept(NodeVisitor v) {
		v.visit(this);
	}

	public SFColor color;
	public SFStringValue fogType;
	public SFFloat visibilityRange;

	FogNode() {
		addField("color", color = new SFColor(1.0f, 1.0f, 1.0f), 7);
		addField("fogType", fogType = new SFStringValue("LINEAR"), 7);
		addField("visibilityRange", visibilityRange = new SFFloat(0.0f), 7);
	}
}
