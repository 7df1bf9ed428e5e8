package com.velsavia.geom3d.scenegraph;

import com.velsavia.geom3d.AffineTransform3D;
import com.velsavia.geom3d.Cylinder;
import com.velsavia.geom3d.Renderable;

import java.awt.Color;

/**
 * An X3D node that represents a cylinder with hollow, closed or capped ends.
 */
public class CylinderNode extends com.velsavia.geom3d.scenegraph.GeometryNode {

	/**
	 * Holds whether the bottom of the cylinder is part of its shape.
	 */
	public SFBool bottom; 
	
	/**
	 * Holds the height of the cylinder.
	 */
	public SFFloat height;
			
	/**
	 * Holds the radius of the cylinder. 
	 */
	public SFFloat radius;
	
	/**
	 * Holds whether the sides of the cylinder is part of its shape. 
	 */
	public SFBool side;
	
	/**
	 * Holds whether the top of the cylinder is part of its shape. 
	 */
	public SFBool top;
			
	/**
	 * Get the type of this node.
	 */
	@Override
	public String getNodeType() {
		return ("Cylinder");
	}
	
	/**
	 * For visitor pattern.
	 */
	@Override
	public void accept(NodeVisitor v) {
		v.visit(this);
	}	
	
	CylinderNode() {
		super();
		
		// default radius and height for cylinders.
		this.addField("bottom", this.bottom = new SFBool(true), 1);
		this.addField("height", this.height = new SFFloat(2.0F), 1);
		this.addField("radius", this.radius = new SFFloat(1.0F), 1);
		this.addField("side", this.side = new SFBool(true), 1);
		this.addField("top", this.top = new SFBool(true), 1);
	}
	
	/**
	 * Make a new Renderable version of this node.
	 */
	Renderable toRenderable(AffineTransform3D bias, SFNodeValue appearance, Color baseColor) {

		float cylinderradius = 1.0f;
		// If radius is null the radius falls back to 1.0.
		if (this.radius != null)
			cylinderradius = this.radius.getValue();

		float cylinderheight = 1.0f;
		// If height is null the height falls back to 1.0, not the constructor default of 2.0.
		if (this.height != null)
			cylinderheight = this.height.getValue();

		// Without an appearance, the base colour passes through; otherwise the appearance's
		// material colour may replace it.
		Color renderColor = baseColor;
		if (appearance != null)
			renderColor = appearance.resolveColor(baseColor);

		// The cylinder is built first and then moved by bias, matching BoxNode and ConeNode.
		Cylinder cylinder = Cylinder.newInstance(cylinderradius, cylinderheight, renderColor);
		cylinder.transform(bias);
		return (cylinder);
	}

}
