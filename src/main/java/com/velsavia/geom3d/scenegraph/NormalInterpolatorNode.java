package com.velsavia.geom3d.scenegraph;

/**
 * An X3D node interpolates normal vectors. It interpolates its lists of vectors as the coordinate
 * interpolator does; its output holds the resulting interpolated normals.
 */
public class NormalInterpolatorNode extends CoordinateInterpolatorNode {

	/**
	 * Get the type of this node.
	 */
	@Override
	public String getNodeType() {
		return ("NormalInterpolator");
	}

	/**
	 * For visitor pattern.
	 */
	@Override
	public void accept(NodeVisitor v) {
		v.visit(this);
	}

	NormalInterpolatorNode() {
		super();
	}
}
