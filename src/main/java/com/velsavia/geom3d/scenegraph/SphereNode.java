package com.velsavia.geom3d.scenegraph;

import com.velsavia.geom3d.AffineTransform3D;
import com.velsavia.geom3d.Renderable;
import com.velsavia.geom3d.Sphere;

import java.awt.Color;

import org.jogamp.vecmath.Point3f;

/**
 * An X3D node that describes a sphere centred on the origin.
 */
public class SphereNode extends GeometryNode {
	@Override
	public String getName() {
		return "Sphere";
	}

	@Override
	public void accept(NodeVisitor v) {
		v.visit(this);
	}

	public SFFloat radius;

	SphereNode() {
		addField("radius", radius = new SFFloat(1.0f), 1);
	}

	/**
	 * Make a new Renderable version of this node.
	 */
	Renderable toRenderable(AffineTransform3D bias, SFNodeValue appearance, Color baseColor) {
		float sphereRadius = 1.0f;
		if (this.radius != null)
			sphereRadius = this.radius.getValue();

		Color renderColor = baseColor;
		if (appearance != null)
			renderColor = appearance.resolveColor(baseColor);

		// The sphere is built on the origin and then moved by bias.
		Sphere sphere = Sphere.newInstance(sphereRadius, new Point3f(0.0f, 0.0f, 0.0f), renderColor);
		sphere.transform(bias);
		return (sphere);
	}
}
