/*
 * Abstract VrmlNode subtype that adds no members of its own.
 */
package com.velsavia.geom3d.scenegraph;

public abstract class AbstractNode extends VrmlNode {
}
