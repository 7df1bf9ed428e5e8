package com.velsavia.geom3d.scenegraph;

import com.velsavia.geom3d.AffineTransform3D;
import com.velsavia.geom3d.Cone;
import com.velsavia.geom3d.Renderable;

import java.awt.Color;

/**
 * An X3D node that describes a basic cone.
 */
public class ConeNode  extends com.velsavia.geom3d.scenegraph.GeometryNode {

	/**
	 * Holds the radius of the base of the cone.
	 */
	public SFFloat bottomRadius;
				
	/**
	 * Holds the height of the cone.
	 */
	public SFFloat height;
			
	/**
	 * Is the base part of the cone?
	 */
	public SFBool bottom;
	
	/**
	 * Is the sides part of the cone?
	 */
	public SFBool side;
	
	
	/**
	 * Get the type of this node.
	 */
	@Override
	public String getNodeType() {
		return ("Cone");
	}
	
	/**
	 * For visitor pattern.
	 */
	@Override
	public void accept(NodeVisitor v) {
		v.visit(this);
	}	
	
			
	ConeNode() {
		super();

		// default radius and height for cones.
		this.addField("bottomRadius", this.bottomRadius = new SFFloat(1.0F), 1);
		this.addField("height", this.height = new SFFloat(2.0F), 1);
		this.addField("bottom", this.bottom = new SFBool(true), 1);
		this.addField("side", this.side = new SFBool(true), 1);
	}
	
	/**
	 * Make a new Renderable version of this node.
	 */
	Renderable toRenderable(AffineTransform3D bias, SFNodeValue appearance, Color baseColor) {

		// If bottomRadius is null the radius falls back to 1.0; otherwise the field value is used.
		float coneradius = 1.0f;
		if (this.bottomRadius != null)
			coneradius = this.bottomRadius.getValue();

		// If height is null the height falls back to 1.0, not the constructor default of 2.0.
		float coneheight = 1.0f;
		if (this.height != null)
			coneheight = this.height.getValue();

		// Without an appearance, the base colour is used unchanged.
		Color renderColor= baseColor;
		if (appearance != null)
			renderColor = appearance.resolveColor(baseColor);

		// The cone is built first and then moved by bias.
		Cone cone = Cone.newInstance(coneradius, coneheight, renderColor);
		cone.transform(bias);
		return (cone);
	}


}
