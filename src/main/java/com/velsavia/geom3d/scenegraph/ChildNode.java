package com.velsavia.geom3d.scenegraph;

/**
 * An X3D node that can be a child of an X3D grouping node.
 */
public abstract class ChildNode extends com.velsavia.geom3d.scenegraph.VrmlNode {
}
