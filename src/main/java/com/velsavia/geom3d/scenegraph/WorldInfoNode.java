/*
 * World info node holding info strings and a title that starts empty; it only registers these two
 * fields.
 */
package com.velsavia.geom3d.scenegraph;

public class WorldInfoNode extends SoundSourceNode {
	@Override
	public String getName() {
		return "WorldInfo";
	}

	@Override
	public void accept(NodeVisitor v) {
		v.visit(this);
	}

	public MFString info;

	public SFStringValue title;

	WorldInfoNode() {
		addField("info", info = new MFString(), 1);
		addField("title", title = new SFStringValue(""), 1);
	}

}
