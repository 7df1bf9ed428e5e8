package com.velsavia.apps.mip;

import java.awt.Graphics2D;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

/**
 * A class to draw an elliptical shutter.
 */
class EllipticalShutter extends Shutter {

	/** Construct a shutter. */
	EllipticalShutter() {
		super();
	}

	/**
	 * Copy constructor.
	 *
	 * @param s the shutter to copy.
	 */
	EllipticalShutter(EllipticalShutter s) {
		super();
		// copy all data
		this.left = s.left;
		this.right = s.right;
		this.top = s.top;
		this.bottom = s.bottom;
	} // EllipticalShutter

	/**
	 * Create a BufferedImage of the shutter, with the correct size, and with
	 * the appropriate shading of the shutter areas.
	 *
	 * @param width  the width of the new image (in pixels)
	 * @param height the height of the new image (in pixels).
	 * @return the image.
     */
    @Override
    public BufferedImage createImage(int width,
                                     int height) {
        BufferedImage img = super.createImage(width, height);
        Graphics2D g2d = (Graphics2D) (img.getGraphics());
        Area frame = new Area(new Rectangle2D.Float((float) 0.0, (float) 0.0, width, height));
        // Edges are fractions of the image size; e.g. left 0.25 and right 0.75 on a 200-pixel
        // width give x 50 and width 100.
        Area shutter = new Area(new Ellipse2D.Float(this.left * width,
                this.top * height,
                (this.right - this.left) * width,
                (this.bottom - this.top) * height));

        // Only the area outside the ellipse remains, so the fill below shades the surround and
        // leaves the ellipse unshaded.
        frame.subtract(shutter);

        g2d.clip(frame);
        g2d.setColor(this.shadeColour);
        g2d.fillRect(0, 0, width, height);
        return img;
    }

    /**
	 * Gets the inverse of this shutter.
	 *
	 * @return a new shutter from the inverse area of this shutter.
	 */
	EllipticalShutter inverse() {
		EllipticalShutter s = new EllipticalShutter(this);
		// change vertical extent - top and bottom are switched.
		s.top = 1 - this.bottom;
		s.bottom = 1 - this.top;
		return s;
	} // inverse()

	/**
	 * Determine if a point is inside the shutter or not.
	 * We need the width and height of the image in order to turn relative pixel co-ordinates into absolute pixel co-ordinates.
	 *
	 * @param x      the absolute x co-ordinate of the point.
	 * @param y      the absolute y co-ordinate of the point.
	 * @param width  the width of the image in pixels.
	 * @param height the height of the image in pixels.
	 * @return true if the point is inside the shutter.
	 */
    @Override
    boolean isInside(int x,
                            int y,
                            int width,
                            int height) {
        // Works in fractions of the image size, so the centre and radii do not depend on width or
        // height.
        float cx = (this.right + this.left) / 2; // as a fraction of the width
        float cy = (this.bottom + this.top) / 2; // as a fraction of the height
        float rxSq = (this.right - this.left) / 2;
        rxSq *= rxSq; // squared horizontal radius
        float rySq = (this.bottom - this.top) / 2;
        rySq *= rySq; // squared vertical radius

        float xRelative = (float) x / (float) width;
        float yRelative = (float) y / (float) height;

        float deltaX = xRelative - cx; // in fraction of width
        float deltaY = yRelative - cy; // in fraction of height

        // Strict less-than excludes boundary points. If left equals right or top equals bottom,
        // the radius is zero and the division gives infinity or NaN, so the result is false.
        return (((deltaX * deltaX) / rxSq) + ((deltaY * deltaY) / rySq)) < 1.0f;
    } // isInside()

	/**
	 * Get the complement of this shutter.
	 *
	 * @return a new shutter from the complement area of this shutter.
	 */
	@Override
	Shutter complement() {
		// Returns the vertical mirror produced by inverse().
		return this.inverse();
	} // complement()

} // end of class EllipticalShutter
