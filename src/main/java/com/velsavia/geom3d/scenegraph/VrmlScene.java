package com.velsavia.geom3d.scenegraph;

import com.velsavia.geom3d.AffineTransform3D;
import com.velsavia.geom3d.Renderable;

import java.awt.Color;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * A VRML node that holds child nodes: the base of the grouping nodes, and the root of a parsed VRML file.
 */
public class VrmlScene extends VrmlNode {

	/**
	 * The child nodes.
	 */
	public MFNode children = new MFNode();

	/**
	 * The event that adds children.
	 */
	public MFNode addChildren;

	/**
	 * The event that removes children.
	 */
	public MFNode removeChildren;

	/**
	 * Constructs an empty scene (or group).
	 */
	public VrmlScene() {
		this.children.setParent(this);
	}

	@Override
	public String getName() {
		return "Scene";
	}

	/**
	 * For visitor pattern: a plain scene visits its children.
	 */
	@Override
	public void accept(NodeVisitor v) {
		v.visitChildren(this);
	}

	/**
	 * Adds a child node.
	 * @param node the node.
	 */
	public void addChild(final VrmlNode node) {
		this.children.add(node);
	}

	/**
	 * Gets an iterator over the child nodes.
	 */
	public Iterator<VrmlNode> childIterator() {
		return this.children.iterator();
	}

	/**
	 * Gets the child nodes that are shown: all of them, except for a Switch, which shows only its chosen child.
	 */
	List<VrmlNode> getShownChildren() {
		final List<VrmlNode> shown = new LinkedList<>();
		if (this instanceof SwitchNode) {
			final SwitchNode switchNode = (SwitchNode) this;
			final int chosen = switchNode.whichChoice.getValue();
			if (chosen >= 0 && chosen < switchNode.choice.getSize())
				shown.add(switchNode.choice.getNode(chosen));
			return shown;
		}
		for (final Iterator<VrmlNode> it = this.childIterator(); it.hasNext();)
			shown.add(it.next());
		return shown;
	}

	/**
	 * Makes Renderable versions of the shapes in this scene, placed by the transforms above them.
	 * @param color the colour of shapes whose appearance sets none.
	 * @return the renderables.
	 */
	public List<Renderable> toRenderables(final Color color) {
		final List<Renderable> renderables = new LinkedList<>();
		this.addRenderables(new AffineTransform3D(), color, renderables);
		return renderables;
	}

	/**
	 * Adds Renderable versions of the shapes in this scene to a list.
	 */
	void addRenderables(final AffineTransform3D transform, final Color color, final List<Renderable> renderables) {
		for (final VrmlNode child : this.getShownChildren()) {
			if (child instanceof ShapeNode) {
				final Renderable renderable = ((ShapeNode) child).render(new AffineTransform3D(transform), color);
				if (renderable != null)
					renderables.add(renderable);
			}
			else if (child instanceof TransformNode) {
				final AffineTransform3D childTransform = new AffineTransform3D(transform);
				childTransform.mul(((TransformNode) child).getMatrix());
				((TransformNode) child).addRenderables(childTransform, color, renderables);
			}
			else if (child instanceof VrmlScene) {
				((VrmlScene) child).addRenderables(transform, color, renderables);
			}
		}
	}
}
