package com.velsavia.geom3d.scenegraph;

/**
 * An X3D node that stands in for other nodes.
 */
public abstract class ProxyNode extends VrmlNode {
}
