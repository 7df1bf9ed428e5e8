/*
 * Builds a renderable sphere at the origin from the node's radius field, coloured from the
 * appearance or a fallback colour, then moved by the given transform.
 */
package com.velsavia.geom3d.scenegraph;

import com.velsavia.geom3d.AffineTransform3D;
import com.velsavia.geom3d.Renderable;
import com.velsavia.geom3d.Sphere;

import java.awt.Color;

import org.jogamp.vecmath.Point3f;

public class SphereNode2 extends GeometryNode {
	@Override
	public String getName() {
		return "Sphere";
	}

	@Override
	public void accept(NodeVisitor v) {
		v.visit(this);
	}

	/**
	 * The sphere is always centred on the origin; the given transform places it afterwards.
	 */
	Renderable render(final AffineTransform3D transform, final SFNodeValue appearance, final Color defaultColor) {
		float r = 1.0f;
		if (radius != null) {
			r = radius.getValue();
		}
		final Point3f center = new Point3f(0.0f, 0.0f, 0.0f);
		Color color = defaultColor;
		if (appearance != null) {
			// Without an appearance node, defaultColor is used as it is.
			color = appearance.resolveColor(defaultColor);
		}
		final Sphere result = Sphere.newInstance(r, center, color);
		result.transform(transform);
		return (result);
	}

	public SFFloat radius;

	SphereNode2() {
		// The field's default of 1.0 matches the radius that render falls back to when radius is
		// null.
		addField("radius", radius = new SFFloat(1.0f), 1);
	}

}
