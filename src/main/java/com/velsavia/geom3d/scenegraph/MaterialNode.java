/*
 * Material node with six surface fields, each built with its default value and registered under
 * its X3D name; the public fields point at the same objects that addField receives.
 */
package com.velsavia.geom3d.scenegraph;

/**
 * An X3D node that describes the surface material of a Shape.
 */
public class MaterialNode extends AttributeNode {
	@Override
	public String getName() {
		return "Material";
	}

	@Override
	public void accept(NodeVisitor v) {
		// Calls the visitor overload for MaterialNode.
		v.visit(this);
	}

	public SFFloat ambientIntensity;
	public SFColor diffuseColor;
	public SFColor emissiveColor;
	public SFFloat shininess;
	public SFColor specularColor;
	public SFFloat transparency;

	MaterialNode() {
		addField("ambientIntensity", ambientIntensity = new SFFloat(0.2f), 7);
		addField("diffuseColor", diffuseColor = new SFColor(0.8f, 0.8f, 0.8f), 7);
		addField("emissiveColor", emissiveColor = new SFColor(0.0f, 0.0f, 0.0f), 7);
		addField("shininess", shininess = new SFFloat(0.2f), 7);
		addField("specularColor", specularColor = new SFColor(0.0f, 0.0f, 0.0f), 7);
		addField("transparency", transparency = new SFFloat(0.0f), 7);
	}
}
