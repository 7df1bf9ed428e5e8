package com.velsavia.geom3d.scenegraph;

/**
 * An X3D interpolator that interpolates linearly between its key values.
 */
public abstract class LinearInterpolatorNode extends InterpolatorNode {
}
