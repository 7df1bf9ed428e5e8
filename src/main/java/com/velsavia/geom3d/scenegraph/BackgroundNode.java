/*
 * Holds the fields of a Background node: sky and ground colours with their angles, and six image
 * URL lists. The constructor creates each field and registers it by name.
 */
package com.velsavia.geom3d.scenegraph;

/**
 * An X3D node that describes the sky and ground colours around a scene.
 */
public class BackgroundNode extends VrmlNode {
	@Override
	public String getName() {
		return "Background";
	}

	/**
	 * Passing this as its own type makes Java pick the visitor's visit overload for this node
	 * class.
	 */
	@Override
	public void accept(NodeVisitor v) {
		v.visit(this);
	}

	public MFFloat groundAngle;
	public MFColor groundColor;
	public MFFloat skyAngle;
	public MFColor skyColor;
	public MFString backUrl;
	public MFString bottomUrl;
	public MFString frontUrl;
	public MFString leftUrl;
	public MFString rightUrl;
	public MFString topUrl;
	public SFBool set_bind;
	public SFBool isBound;

	/**
	 * All colour, angle and URL lists are registered with 7, while set_bind and isBound get 2 and
	 * 4, and both start false.
	 */
	BackgroundNode() {
		addField("groundAngle", groundAngle = new MFFloat(), 7);
		addField("groundColor", groundColor = new MFColor(), 7);
		addField("skyAngle", skyAngle = new MFFloat(), 7);
		addField("skyColor", skyColor = new MFColor(), 7);
		addField("backUrl", backUrl = new MFString(), 7);
		addField("bottomUrl", bottomUrl = new MFString(), 7);
		addField("frontUrl", frontUrl = new MFString(), 7);
		addField("leftUrl", leftUrl = new MFString(), 7);
		addField("rightUrl", rightUrl = new MFString(), 7);
		addField("topUrl", topUrl = new MFString(), 7);
		addField("set_bind", set_bind = new SFBool(false), 2);
		addField("isBound", isBound = new SFBool(false), 4);
	}
}
