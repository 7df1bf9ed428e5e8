package com.velsavia.geom3d.scenegraph;

import com.velsavia.geom3d.AffineTransform3D;
import com.velsavia.geom3d.Box;
import com.velsavia.geom3d.Renderable;

import java.awt.Color;

import org.jogamp.vecmath.Point3f;
import org.jogamp.vecmath.Vector3f;

/**
 * An X3D node that represents a box.
 */
public class BoxNode extends com.velsavia.geom3d.scenegraph.GeometryNode {
		/**
		 * Holds the size of the box in the X, Y and Z directions.
		 */
		public SFVec3fValue size; 
			
		/**
		 * Get the type of this node.
		 */
		@Override
		public String getNodeType() {
			return ("Box");
		}

		/**
		 * For visitor pattern.
		 */
		@Override
		public void accept(NodeVisitor v) {
			v.visit(this);
		}
		
				
		/**
		 * Make a new Renderable version of this node.
		 */
		Renderable toRenderable(AffineTransform3D bias, SFNodeValue appearance, Color baseColor) {

			Vector3f boxsize;
			// A null size field falls back to 2 x 2 x 2, the same as the constructor default.
			if (this.size == null)
			  boxsize = new Vector3f(2.0f, 2.0f, 2.0f);
			else
			  boxsize = new Vector3f(this.size.getValues());
			
			Color renderColor = baseColor;
			if (appearance != null)
				renderColor = appearance.resolveColor(baseColor);
			
			// The box is built centred on the origin and is only then moved by bias. Swapping
			// these steps would apply bias to no geometry.
			Box box = Box.newInstance(boxsize, new Point3f(0, 0, 0), renderColor );
			box.transform(bias);
			return (box);
		}
		
		
		BoxNode() {
			super();
			// default size for boxes.
			this.addField("size", this.size = new SFVec3fValue(2.0f, 2.0f, 2.0f), 1);			
		}	
}
