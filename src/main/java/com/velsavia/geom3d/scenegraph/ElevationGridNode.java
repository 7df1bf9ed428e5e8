/*
 * Holds the fields of an ElevationGrid node: a grid of heights with its spacing, plus optional
 * colour, normal and texture coordinate nodes. The constructor creates each field and registers it
 * by name.
 */
package com.velsavia.geom3d.scenegraph;

/**
 * An X3D node that describes a grid of heights.
 */
public class ElevationGridNode extends GeometryNode {
	@Override
	public String getName() {
		return "ElevationGrid";
	}

	@Override
	public void accept(NodeVisitor v) {
		v.visit(this);
	}

	public SFNodeValue color;
	public SFNodeValue normal;
	public SFNodeValue texCoord;
	public MFFloat height;
	public SFBool ccw;
	public SFBool colorPerVertex;
	public SFFloat creaseAngle;
	public SFBool normalPerVertex;
	public SFBool solid;
	public SFInt32 xDimension;
	public SFFloat xSpacing;
	public SFInt32 zDimension;
	public SFFloat zSpacing;

	/**
	 * The three node-valued fields are registered with 7 and the rest with 1. Both dimensions
	 * start at 0 and both spacings at 1; height holds xDimension times zDimension values, for
	 * example 6 heights for a 3 by 2 grid.
	 */
	ElevationGridNode() {
		addField("color", color = new SFNodeValue(), 7);
		addField("normal", normal = new SFNodeValue(), 7);
		addField("texCoord", texCoord = new SFNodeValue(), 7);
		addField("height", height = new MFFloat(), 1);
		addField("ccw", ccw = new SFBool(true), 1);
		addField("colorPerVertex", colorPerVertex = new SFBool(true), 1);
		addField("creaseAngle", creaseAngle = new SFFloat(0.0f), 1);
		addField("normalPerVertex", normalPerVertex = new SFBool(true), 1);
		addField("solid", solid = new SFBool(true), 1);
		addField("xDimension", xDimension = new SFInt32(0), 1);
		addField("xSpacing", xSpacing = new SFFloat(1.0f), 1);
		addField("zDimension", zDimension = new SFInt32(0), 1);
		addField("zSpacing", zSpacing = new SFFloat(1.0f), 1);
	}
}
