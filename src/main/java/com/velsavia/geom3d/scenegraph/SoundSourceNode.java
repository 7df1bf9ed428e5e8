package com.velsavia.geom3d.scenegraph;

/**
 * An X3D node that associates a sound source with a scene.
 */
public abstract class SoundSourceNode extends com.velsavia.geom3d.scenegraph.VrmlNode {
}
