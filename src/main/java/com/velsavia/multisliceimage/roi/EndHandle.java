package com.velsavia.multisliceimage.roi;

import com.velsavia.util.UIScaling;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.Line2D;

/**
 * A handle drawn as a diagonal cross.
 */
public class EndHandle extends Handle {
	/**
	 * Create a handle.
	 *
	 * @param x    x coordinate in pixels.
	 * @param y    y coordinate in pixels.
	 * @param size size in pixels.
	 */
	public EndHandle(int x, int y, int size) {
		super(x, y, size);
	}

	/**
	 * Draw the handle as two diagonal lines.
	 *
	 * @param g the Graphics object to draw to.
	 */
	public final synchronized void draw(Graphics g) {
		int x = (int) this.getX();
		int y = (int) this.getY();
		Graphics2D g2 = (Graphics2D) g;
		// Stroke and colour are left set on g after drawing.
		g2.setStroke(UIScaling.SCALED_BASIC_STROKE);
		g2.setColor(Handle.color);
		// Integer halving: size 7 gives arms from -3 to +3, a cross 7 pixels wide centred on the
		// point.
		g2.draw(new Line2D.Float(x - this.size / 2, y - this.size / 2, x + this.size / 2, y + this.size / 2));
		g2.draw(new Line2D.Float(x - this.size / 2, y + this.size / 2, x + this.size / 2, y - this.size / 2));
	}

	public String toString() {
		return "End handle at (" + this.getX() + "," + this.getY() + ")";
	}

}
