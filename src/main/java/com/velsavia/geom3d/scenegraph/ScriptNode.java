package com.velsavia.geom3d.scenegraph;

/**
 * An X3D node that runs a script (scripts are read but not run).
 */
public class ScriptNode extends VrmlNode {
	@Override
	public String getName() {
		return "Script";
	}

	@Override
	public void accept(NodeVisitor v) {
		v.visit(this);
	}

	public MFString url;
	public SFBool directOutput;
	public SFBool mustEvaluate;

	ScriptNode() {
		addField("url", url = new MFString(), 7);
		addField("directOutput", directOutput = new SFBool(false), 1);
		addField("mustEvaluate", mustEvaluate = new SFBool(false), 1);
	}
}
