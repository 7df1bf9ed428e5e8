package com.velsavia.geom3d.scenegraph;

/**
 * An X3D node that lights a scene.
 */
public abstract class LightNode extends VrmlNode {
}
