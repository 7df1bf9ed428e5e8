package com.velsavia.geom3d.scenegraph;

/**
 * An X3D node placed in space that has no geometry (such as a sound); such nodes are not walked by a NodeVisitor.
 */
public abstract class SpatialNode extends VrmlNode {
}
