package com.velsavia.geom3d;

import com.jogamp.opengl.GL2;
import com.velsavia.util.CancellableThread.Flag;

import java.awt.Color;
import java.nio.FloatBuffer;

import org.jogamp.vecmath.Point3i;

/**
 * If an object implements the <code>Renderable</code> interface, it has methods for rendering itself
 * to OpenGL graphics.
 * <p>
 * 
 */
public interface Renderable extends AutoCloseable {
	
	/**
	 * Renders the object.
	 * <p>
	 * The rendering will be performed onto the specified <code>GL2</code> object. Vertex coordinates
	 * may be multiplied by the specified matrix before rendering (allows a rotation to be applied etc.).
 	 * @param gl the GL2 object.
	 * @param modelViewMatrix the model-view matrix which may be applied to the vertices. 
	 */
	public void render(final GL2 gl,
					   final FloatBuffer modelViewMatrix);
	
	/**
	 * Set flip flags.
	 * @param flipFlags flip flags.
	 * @param cancelFlag the cancellation flag.
	 */
	public void setFlip(final Point3i flipFlags, final Flag cancelFlag);

	/**
	 * Set the object opacity.
	 * @param opacity the object opacity, ranging from 0 (fully transparent) to 1 (fully opaque).
	 */
	public void setOpacity(final float opacity);

	/**
	 * Get the object opacity.
	 * @return the object opacity, ranging from 0 (fully transparent) to 1 (fully opaque).
	 */
	public float getOpacity();
	
	/**
	 * Set the object colour.
	 * @param colour the colour of the object when rendered.
	 */
	public void setColor(final Color colour);
	
	/**
	 * Set the object's shininess.
	 * @param shininess the object's shininess, ranging from 0 (not at all shiny) to 1 (extremely shiny).
	 */
	public void setShininess(final float shininess);
	
	/**
	 * Sets the render mode.
	 * @param renderMode the rendering mode.
	 */
	public void setRenderMode(final RenderMode renderMode);
	
	/**
	 * Gets the X-extent of the object.
	 * @return the X-extent.
	 */
	public float getFoVX();
	
	/**
	 * Gets the Y-extent of the object.
	 * @return the Y-extent.
	 */
	public float getFoVY();
	
	/**
	 * Gets the Z-extent of the object.
	 * @return the Z-extent.
	 */
	public float getFoVZ();
	
}
