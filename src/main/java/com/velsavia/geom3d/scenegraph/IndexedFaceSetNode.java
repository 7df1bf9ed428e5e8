/*
 * Holds the fields of an IndexedFaceSet node: polygons built from indexed coordinates, with
 * optional colour, normal and texture coordinate nodes. The constructor creates every field and
 * registers it by name.
 */
package com.velsavia.geom3d.scenegraph;

/**
 * An X3D node that describes a set of polygons made from indexed vertices.
 */
public class IndexedFaceSetNode extends GeometryNode {
	@Override
	public String getName() {
		return "IndexedFaceSet";
	}

	@Override
	public void accept(NodeVisitor v) {
		v.visit(this);
	}

	public SFNodeValue color;
	public SFNodeValue coord;
	public SFNodeValue normal;
	public SFNodeValue texCoord;
	public SFBool ccw;
	public SFBool colorPerVertex;
	public SFBool convex;
	public SFFloat creaseAngle;
	public SFBool normalPerVertex;
	public SFBool solid;

	/**
	 * The four node-valued fields are registered with 7, and the six flags and numbers with 1.
	 * ccw, convex and solid start true, and a creaseAngle of 0 shades every edge sharp.
	 */
	IndexedFaceSetNode() {
		addField("color", color = new SFNodeValue(), 7);
		addField("coord", coord = new SFNodeValue(), 7);
		addField("normal", normal = new SFNodeValue(), 7);
		addField("texCoord", texCoord = new SFNodeValue(), 7);
		addField("ccw", ccw = new SFBool(true), 1);
		addField("colorPerVertex", colorPerVertex = new SFBool(true), 1);
		addField("convex", convex = new SFBool(true), 1);
		addField("creaseAngle", creaseAngle = new SFFloat(0.0f), 1);
		addField("normalPerVertex", normalPerVertex = new SFBool(true), 1);
		addField("solid", solid = new SFBool(true), 1);
	}
}
