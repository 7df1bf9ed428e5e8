/*
 * Base for sensor nodes; tick does nothing unless a subclass overrides it.
 */
package com.velsavia.geom3d.scenegraph;

public abstract class SensorNode extends VrmlNode {

    public void tick(double timestamp) {
        return;
    }
}
