/*
 * Scene node named Normal whose only field, vector, holds a list of 3-component vectors registered
 * under that name.
 */
package com.velsavia.geom3d.scenegraph;

public class NormalNode extends VrmlNode {

    @Override
    public String getName() {
        return "Normal";
    }

    @Override
    public void accept(NodeVisitor v) {
        v.visit(this);
    }

    public MFVec3f vector;

    NormalNode() {
        addField("vector", vector = new MFVec3f(), 7);
    }
}
