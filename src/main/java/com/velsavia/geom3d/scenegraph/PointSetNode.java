package com.velsavia.geom3d.scenegraph;

/**
 * An X3D node that describes a set of points.
 */
public class PointSetNode extends GeometryNode {
	@Override
	public String getName() {
		return "PointSet";
	}

	@Override
	public void accept(NodeVisitor v) {
		v.visit(this);
	}

	public SFNodeValue color;
	public SFNodeValue coord;

	PointSetNode() {
		addField("color", color = new SFNodeValue(), 7);
		addField("coord", coord = new SFNodeValue(), 7);
	}
}
