/*
 * Holds the fields of an Extrusion node, which sweeps a 2-D cross-section along a 3-D spine,
 * scaled at each spine point. The constructor creates every field and registers it by name.
 */
package com.velsavia.geom3d.scenegraph;

/**
 * An X3D node that describes a cross-section swept along a spine.
 */
public class ExtrusionNode extends GeometryNode {
	@Override
	public String getName() {
		return "Extrusion";
	}

	@Override
	public void accept(NodeVisitor v) {
		v.visit(this);
	}

	public SFBool beginCap;
	public SFBool ccw;
	public SFBool convex;
	public SFFloat creaseAngle;
	public MFVec2f crossSection;
	public SFBool endCap;
	public MFVec2f scale;
	public SFBool solid;
	public MFVec3f spine;

	/**
	 * All nine fields are registered with 1. beginCap and endCap start true, so both ends are
	 * closed, and ccw, convex and solid also start true.
	 */
	ExtrusionNode() {
		addField("beginCap", beginCap = new SFBool(true), 1);
		addField("ccw", ccw = new SFBool(true), 1);
		addField("convex", convex = new SFBool(true), 1);
		addField("creaseAngle", creaseAngle = new SFFloat(0.0f), 1);
		addField("crossSection", crossSection = new MFVec2f(), 1);
		addField("endCap", endCap = new SFBool(true), 1);
		addField("scale", scale = new MFVec2f(), 1);
		addField("solid", solid = new SFBool(true), 1);
		addField("spine", spine = new MFVec3f(), 1);
	}
}
