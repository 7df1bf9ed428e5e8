/*
 * Shape node that pairs an appearance field with a geometry field. render hands both to the
 * geometry value to build a Renderable under a given transform, and writeFields prints the two
 * fields.
 */
package com.velsavia.geom3d.scenegraph;

import com.velsavia.geom3d.AffineTransform3D;
import com.velsavia.geom3d.Renderable;

import java.awt.Color;
import java.io.PrintStream;
import java.util.Hashtable;

public class ShapeNode extends SoundSourceNode {
	@Override
	public String getName() {
		return "Shape";
	}

	@Override
	public void accept(NodeVisitor v) {
		v.visit(this);
	}

	public SFNodeValue appearance;

	public SFNodeValue geometry;

	ShapeNode() {
		addField("appearance", appearance = new SFNodeValue(), 7);
		addField("geometry", geometry = new SFNodeValue(), 7);
	}

	/**
	 * Returns null only when geometry is null, which needs the field to have been reassigned after
	 * construction. Otherwise the result comes from the geometry value's toRenderable, which
	 * receives appearance and defaultColor.
	 */
	Renderable render(final AffineTransform3D transform, final Color defaultColor) {
		Renderable result = null;
		if (geometry != null) {
			result = geometry.toRenderable(transform, appearance, defaultColor);
		}
		return (result);
	}

	@Override
	public void writeFields(final PrintStream out, final Hashtable<String, VrmlNode> names) {
		// Writes appearance before geometry, the same order in which the constructor registers
		// them.
		writeField("appearance", appearance, out, names);
		writeField("geometry", geometry, out, names);
	}

	@Override
	public String toString() {
		return "Shape, geometry=" + geometry + " appearance= " + appearance;
	}

}
