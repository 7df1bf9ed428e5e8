package com.velsavia.geom3d.scenegraph;

/**
 * An X3D node that describes a set of polylines made from indexed vertices.
 */
public class IndexedLineSetNode extends GeometryNode {
	@Override
	public String getName() {
		return "IndexedLineSet";
	}

	@Override
	public void accept(NodeVisitor v) {
		v.visit(this);
	}

	public SFNodeValue color;
	public SFNodeValue coord;
	public SFBool colorPerVertex;

	IndexedLineSetNode() {
		addField("color", color = new SFNodeValue(), 7);
		addField("coord", coord = new SFNodeValue(), 7);
		addField("colorPerVertex", colorPerVertex = new SFBool(true), 1);
	}
}
