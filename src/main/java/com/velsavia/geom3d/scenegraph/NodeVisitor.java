/*
 * Double-dispatch visitor over the scene graph: each node's accept calls back the visit overload
 * for its own runtime type. Eight node types, from GroupNode to SwitchNode, have default visits
 * that treat the node as a VrmlScene and recurse into its children through visitChildren. A
 * subclass therefore walks the whole tree unless it overrides those defaults. All other node types
 * have abstract visits, so each concrete visitor must handle them itself.
 */
package com.velsavia.geom3d.scenegraph;

import java.util.Iterator;

public abstract class NodeVisitor {
	/**
	 * Visits the children in the order childIterator yields them. Each element of the raw Iterator
	 * is cast to VrmlNode, and its accept dispatches back to the overload for that child's type.
	 */
	public void visitChildren(final VrmlScene v) {
		for (final Iterator it = v.childIterator(); it.hasNext();) {
			((VrmlNode) it.next()).accept(this);
		}
	}

	/**
	 * Default for this and the seven container overloads after it: recurse into the children. An
	 * override that still wants to descend has to call visitChildren itself.
	 */
	protected void visit(final GroupNode v) {
		visitChildren((VrmlScene) v);
	}

	protected void visit(final ProximitySensorNode v) {
		visitChildren((VrmlScene) v);
		return;
	}

	protected void visit(final SeparatorNode v) {
		visitChildren((VrmlScene) v);
	}

	protected void visit(final LODNode v) {
		visitChildren((VrmlScene) v);
	}

	protected void visit(final TransformNode v) {
		visitChildren((VrmlScene) v);
	}

	protected void visit(final CollisionNode v) {
		visitChildren((VrmlScene) v);
		return;
	}

	protected void visit(final InlineNode v) {
		visitChildren((VrmlScene) v);
		return;
	}

	protected void visit(final SwitchNode v) {
		visitChildren((VrmlScene) v);
	}

	/**
	 * The abstract overloads start here, so a concrete visitor has to supply a body for each leaf
	 * type, including the ones it ignores.
	 */
	protected abstract void visit(AudioClipNode v);

	protected abstract void visit(BackgroundNode v);

	protected abstract void visit(PointLightNode v);

	protected abstract void visit(ShapeNode v);

	protected abstract void visit(DirectionalLightNode v);

	protected abstract void visit(SpotLightNode v);

	protected abstract void visit(PlaneSensorNode v);

	protected abstract void visit(WorldInfoNode v);

	protected abstract void visit(FogNode v);

	protected abstract void visit(ElevationGridNode v);

	protected abstract void visit(ExtrusionNode v);

	protected abstract void visit(SphereSensorNode v);

	protected abstract void visit(TimeSensorNode v);

	protected abstract void visit(TouchSensorNode v);

	protected abstract void visit(VisibilitySensorNode v);

	protected abstract void visit(BoxNode v);

	protected abstract void visit(ConeNode v);

	protected abstract void visit(CylinderNode v);

	protected abstract void visit(NavigationInfoNode v);

	protected abstract void visit(NormalInterpolatorNode v);

	protected abstract void visit(SphereNode v);

	protected abstract void visit(IndexedFaceSetNode v);

	protected abstract void visit(PositionInterpolatorNode v);

	protected abstract void visit(SphereNode2 v);

	protected abstract void visit(TextNode v);

	protected abstract void visit(ColorNode v);

	protected abstract void visit(CoordinateNode v);

	protected abstract void visit(NormalNode v);

	protected abstract void visit(TextureCoordinateNode v);

	protected abstract void visit(AppearanceNode v);

	protected abstract void visit(MaterialNode v);

	protected abstract void visit(OrientationInterpolatorNode v);

	protected abstract void visit(PixelTextureNode v);

	protected abstract void visit(PointSetNode v);

	protected abstract void visit(ScriptNode v);

	protected abstract void visit(TextureTransformNode v);

	protected abstract void visit(ColorInterpolatorNode v);

	protected abstract void visit(CoordinateInterpolatorNode v);

	protected abstract void visit(LinearInterpolatorNode v);

	protected abstract void visit(IndexedLineSetNode v);

	protected abstract void visit(ViewpointNode v);

	protected abstract void visit(ScalarInterpolatorNode v);

	protected abstract void visit(ImageNode v);

	protected abstract void visit(RotationSensorNode v);

	protected abstract void visit(ProxyNode v);

	protected abstract void visit(FontStyleNode v);

	/**
	 * Package-private no-op, as is the next overload. A visitor in another package cannot override
	 * these, so for such a visitor these node types are silently skipped.
	 */
	void visit(final NavigationNode v) {
		return;
	}

	void visit(final SpatialNode v) {
		return;
	}

	/**
	 * Abstract rather than recursing, so each visitor decides how a scene root is handled.
	 */
	protected abstract void visit(SceneNode v);
}
