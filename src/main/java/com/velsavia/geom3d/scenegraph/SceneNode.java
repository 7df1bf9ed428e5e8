package com.velsavia.geom3d.scenegraph;

/**
 * An X3D node that describes the scene as a whole; such nodes are not walked by a NodeVisitor.
 */
public abstract class SceneNode extends VrmlNode {
}
