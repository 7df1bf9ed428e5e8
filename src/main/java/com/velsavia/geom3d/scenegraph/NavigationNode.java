package com.velsavia.geom3d.scenegraph;

/**
 * An X3D node that controls navigation; such nodes are not walked by a NodeVisitor.
 */
public abstract class NavigationNode extends VrmlNode {
}
