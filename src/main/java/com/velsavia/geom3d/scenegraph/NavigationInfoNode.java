/*
 * NavigationInfo node that registers seven fields under their X3D names; set_bind and isBound use
 * flags 2 and 4, while all the others use 7.
 */
package com.velsavia.geom3d.scenegraph;

/**
 * An X3D node that describes how the viewer moves through a scene.
 */
public class NavigationInfoNode extends VrmlNode {
	@Override
	public String getName() {
		return "NavigationInfo";
	}

	@Override
	public void accept(NodeVisitor v) {
		v.visit(this);
	}

	public MFFloat avatarSize;
	public SFBool headlight;
	public SFFloat speed;
	public MFString type;
	public SFFloat visibilityLimit;
	public SFBool set_bind;
	public SFBool isBound;

	NavigationInfoNode() {
		// avatarSize and type start as empty lists, so they hold nothing until a file supplies
		// values.
		addField("avatarSize", avatarSize = new MFFloat(), 7);
		addField("headlight", headlight = new SFBool(true), 7);
		addField("speed", speed = new SFFloat(1.0f), 7);
		addField("type", type = new MFString(), 7);
		addField("visibilityLimit", visibilityLimit = new SFFloat(0.0f), 7);
		addField("set_bind", set_bind = new SFBool(false), 2);
		addField("isBound", isBound = new SFBool(false), 4);
	}
}
