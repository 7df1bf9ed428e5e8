package com.velsavia.geom3d.scenegraph;

/**
 * An X3D node that holds versions of the same object at several levels of detail.
 */
public class LODNode extends VrmlScene {
	@Override
	public String getName() {
		return "LOD";
	}

	@Override
	public void accept(NodeVisitor v) {
		v.visit(this);
	}

	public SFVec3fValue center;
	public MFFloat range;

	LODNode() {
		addField("addChildren", addChildren = new MFNode(), 2);
		addField("removeChildren", removeChildren = new MFNode(), 2);
		addField("level", children, 7);
		addField("center", center = new SFVec3fValue(0.0f, 0.0f, 0.0f), 1);
		addField("range", range = new MFFloat(), 1);
		addChildren.setParent(this);
		removeChildren.setParent(this);
	}
}
