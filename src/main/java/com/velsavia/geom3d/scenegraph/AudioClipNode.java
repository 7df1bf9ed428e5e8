package com.velsavia.geom3d.scenegraph;

/**
 * An X3D node that describes a sound source in a scene.
 */
public class AudioClipNode extends SoundSourceNode {

	/**
	 * Holds the sampling rate to play the sound source at. 1.0 is normal rate.
	 */
	public SFFloat pitch;
			
	/**
	 * Holds the time to start the clip.
	 */
	public SFTimeValue startTime;
	
	/**
	 * Holds the time to stop the clip.
	 */
	public SFTimeValue stopTime;

	/**
	 * Holds a description of this sound.
	 */
	public SFStringValue description;
	
	/**
	 * Holds the list of sound sources to use.
	 */
	public MFString url;
			
	/**
	 * Holds whether the clip loops.
	 */
	public SFBool loop;
	
	/**
	 * Get the name of this web3d node.
	 * @return The name of this web3d node.
	 */
	@Override
	public String getNodeType() {
		return ("AudioClip");
	}
	
	/**
	 * For visitor pattern.
	 */
	@Override
	public void accept(NodeVisitor v) {
		v.visit(this);
	}
	
	AudioClipNode() {
		super();
					
		// These defaults apply until parsing overrides them: pitch 1.0 means the normal rate.
		this.addField("description", this.description = new SFStringValue(""), 7);
		this.addField("loop", this.loop = new SFBool(false), 7);
		this.addField("pitch", this.pitch = new SFFloat(1.0F), 7);
		this.addField("startTime", this.startTime = new SFTimeValue(0.0), 7);
		this.addField("stopTime", this.stopTime = new SFTimeValue(0.0), 7);
		this.addField("url", this.url = new MFString(), 7);
				
		// These two output fields are registered but not kept in members, so they are reached only
		// by name.
		this.addField("duration_changed", new SFTimeValue(0.0), 4);
		this.addField("isActive", new SFBool(false), 4);
	}
}
