/*
 * Grouping node with translation, rotation, scale, scale orientation and center fields. getMatrix
 * composes them into a single AffineTransform3D. addChildren and removeChildren are created here
 * and given this node as parent.
 */
package com.velsavia.geom3d.scenegraph;

import com.velsavia.geom3d.AffineTransform3D;

import org.jogamp.vecmath.AxisAngle4f;
import org.jogamp.vecmath.Quat4f;
import org.jogamp.vecmath.Vector3d;
import org.jogamp.vecmath.Vector3f;

public class TransformNode extends VrmlScene {
	@Override
	public String getName() {
		return "Transform";
	}

	@Override
	public void accept(NodeVisitor v) {
		v.visit(this);
	}

	public SFVec3fValue center, scale, translation, bboxCenter, bboxSize;

	public SFRotationValue rotation, scaleOrientation;

	TransformNode() {
		// addChildren, removeChildren and children are inherited fields. Only the first two are
		// created here, and they get their parent at the end of the constructor.
		addField("addChildren", addChildren = new MFNode(), 2);
		addField("removeChildren", removeChildren = new MFNode(), 2);
		addField("center", center = new SFVec3fValue(0.0f, 0.0f, 0.0f), 7);
		addField("children", children, 7);
		addField("rotation", rotation = new SFRotationValue(0.0f, 0.0f, 1.0f, 0.0f), 7);
		addField("scale", scale = new SFVec3fValue(1.0f, 1.0f, 1.0f), 7);
		addField("scaleOrientation", scaleOrientation = new SFRotationValue(0.0f, 0.0f, 1.0f, 0.0f), 7);
		addField("translation", translation = new SFVec3fValue(0.0f, 0.0f, 0.0f), 7);
		addField("bboxCenter", bboxCenter = new SFVec3fValue(0.0f, 0.0f, 0.0f), 1);
		addField("bboxSize", bboxSize = new SFVec3fValue(-1.0f, -1.0f, -1.0f), 1);
		addChildren.setParent(this);
		removeChildren.setParent(this);
	}

	/**
	 * Multiplies, in this order: translate by -center, inverse scale orientation, scale, scale
	 * orientation, rotation, translate by +center, translation. Each step is applied after the
	 * ones before it.
	 */
	AffineTransform3D getMatrix() {
		AffineTransform3D result = new AffineTransform3D();
		AffineTransform3D cr = null;
		if (center != null) {
			// One matrix is used twice: it first translates by −center for the opening step, then
			// is reset to +center and kept in cr for the step after rotation. E.g. center (1, 2,
			// 3) is applied as (−1, −2, −3) first.
			final Vector3f c = new Vector3f(center.getValues());
			cr = new AffineTransform3D();
			c.scale(-1.0f);
			cr.setTranslation(c);
			result.mul(cr, result);
			c.scale(-1.0f);
			cr.setTranslation(c);
		}
		AffineTransform3D sor = null;
		if (scaleOrientation != null) {
			final Quat4f sa = new Quat4f();
			sa.set(new AxisAngle4f(scaleOrientation.getValues()));
			// Negating w gives the inverse of this unit rotation, used for this step; negating it
			// back gives the rotation itself for the matching later step.
			sa.w *= -1.0f;
			sor = new AffineTransform3D();
			sor.setRotation(sa);
			result.mul(sor, result);
			sa.w *= -1.0f;
			sor.setRotation(sa);
		}
		// A step is skipped only when its field is null. The constructor sets every field, so a
		// skip needs a field that was reassigned to null.
		if (scale != null) {
			final float[] sa = scale.getValues();
			final Vector3d s = new Vector3d(sa[0], sa[1], sa[2]);
			final AffineTransform3D sc = new AffineTransform3D();
			sc.setScale(s);
			result.mul(sc, result);
		}
		// The forward scale orientation undoes the earlier inverse, so scaling acts along the
		// rotated axes.
		if (sor != null) {
			result.mul(sor, result);
		}
		if (rotation != null) {
			final Quat4f sa = new Quat4f();
			sa.set(new AxisAngle4f(rotation.getValues()));
			final AffineTransform3D r = new AffineTransform3D();
			r.setRotation(sa);
			result.mul(r, result);
		}
		// Translating back by +center makes rotation and scale pivot about center.
		if (cr != null) {
			result.mul(cr, result);
		}
		if (translation != null) {
			final Vector3f v = new Vector3f(translation.getValues());
			final AffineTransform3D tr = new AffineTransform3D();
			tr.setTranslation(v);
			result.mul(tr, result);
		}
		return (result);
	}

}
