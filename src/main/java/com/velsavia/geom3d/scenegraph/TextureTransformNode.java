/*
 * Texture transform attribute node that registers center, rotation, scale and translation. The
 * defaults leave coordinates unchanged: zero center, rotation and translation, and unit scale.
 */
package com.velsavia.geom3d.scenegraph;

public class TextureTransformNode extends AttributeNode {
	@Override
	public String getName() {
		return "TextureTransform";
	}
	@Override
	public void accept(NodeVisitor v) {
		v.visit(this);
	}
	public SFVec2fValue center, scale, translation;
	public SFFloat rotation;
	
	TextureTransformNode() {
		addField("center", center = new SFVec2fValue(0.0f, 0.0f), 7);
		addField("rotation", rotation = new SFFloat(0.0f), 7);
		addField("scale", scale = new SFVec2fValue(1.0f, 1.0f), 7);
		addField("translation", translation = new SFVec2fValue(0.0f, 0.0f), 7);
	}
}
