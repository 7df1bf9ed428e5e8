package com.velsavia.geom3d.scenegraph;

/**
 * An X3D node that holds spatial coordinate information associated with a Shape.
 */
public class CoordinateNode extends com.velsavia.geom3d.scenegraph.VrmlNode {
			/**
			 * Points of the coordinate node.
			 */
			public MFVec3f points;
			
			/**
			 * Get the type of this node.
			 */
			@Override
			public String getNodeType() {
				return ("Coordinate");
			}
			
			/**
			 * For visitor pattern.
			 */
			@Override
			public void accept(NodeVisitor v) {
				v.visit(this);
			}		
			
			CoordinateNode() {
				super();
				// This member is registered under the field name "point", which is the name
				// lookups and parsing use.
				this.addField("point", this.points = new MFVec3f(), 7);
			}	
}
