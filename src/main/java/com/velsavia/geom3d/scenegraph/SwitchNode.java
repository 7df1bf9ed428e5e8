/*
 * Switch node with a list of choices and a whichChoice index that starts at −1; it only registers
 * these fields.
 */
package com.velsavia.geom3d.scenegraph;

public class SwitchNode extends VrmlScene {
	@Override
	public String getName() {
		return "Switch";
	}

	@Override
	public void accept(NodeVisitor v) {
		v.visit(this);
	}

	public MFNode choice;

	public SFInt32 whichChoice;

	SwitchNode() {
		addField("choice", choice = new MFNode(), 7);
		addField("whichChoice", whichChoice = new SFInt32(-1), 7);
	}
}
