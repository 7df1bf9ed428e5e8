package com.velsavia.geom3d.scenegraph;

/**
 * An X3D node that contains attribute information for a Shape.
 */
public abstract class AttributeNode extends com.velsavia.geom3d.scenegraph.VrmlNode {
}
