package com.velsavia.apps.jim;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.Ellipse2D;

/**
 * A handle outside the field of view, drawn as a circle; dragging it round the centre of the panel
 * rotates the field of view.
 */
abstract class MPRHandle$Rotation extends MPRHandle
{
    /**
     * The direction of the handle from the centre when the field of view is not rotated, in
     * radians, with y downwards as on the screen.
     */
    private final float baseAngle;

    /**
     * Constructor.
     *
     * @param baseAngle the direction of the handle from the centre, in radians.
     */
    MPRHandle$Rotation(final float baseAngle)
    {
        this.baseAngle = baseAngle;
    }

    /**
     * Gets the angle through which the handle has been turned, when it is dragged to a point: the
     * direction of the point from the centre of the view, less the direction of the handle.
     *
     * @param view the view in which the handle is dragged.
     * @param x    the x coordinate of the point, in panel coordinates.
     * @param y    the y coordinate of the point, in panel coordinates.
     * @return the angle, in radians, between -pi and pi.
     */
    float angleAt(final MPRPanel view, final int x, final int y)
    {
        final double cx = view.getWidth() / 2.0;
        final double cy = view.getHeight() / 2.0;
        double angle = Math.atan2(y - cy, x - cx) - this.baseAngle;
        while (angle > Math.PI)
            angle -= 2.0 * Math.PI;
        while (angle < -Math.PI)
            angle += 2.0 * Math.PI;
        return (float) angle;
    }

    @Override
    void draw(final Graphics g)
    {
        final float size = MPRHandle.size();
        g.setColor(MPRPanel.axisColour);
        ((Graphics2D) g).draw(new Ellipse2D.Float(this.x - size / 2F, this.y - size / 2F, size, size));
    }
} // class MPRHandle$Rotation
