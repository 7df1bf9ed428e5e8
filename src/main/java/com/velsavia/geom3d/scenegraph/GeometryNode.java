package com.velsavia.geom3d.scenegraph;

/**
 * An X3D node that describes the geometry of a Shape.
 */
public abstract class GeometryNode extends VrmlNode {
}
