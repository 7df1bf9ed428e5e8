package com.velsavia.apps.jim;

import com.velsavia.util.UIScaling;

import java.awt.Graphics;

/**
 * A handle on an MPRPanel, which the user drags to change the field of view: an edge of it, its
 * rotation or its centre. The location is in panel coordinates.
 */
abstract class MPRHandle
{
    /**
     * The location of the handle, in panel coordinates.
     */
    float x = 0F;
    float y = 0F;

    /**
     * Sets the location of the handle.
     *
     * @param x the x coordinate, in panel coordinates.
     * @param y the y coordinate, in panel coordinates.
     */
    void setLocation(final float x, final float y)
    {
        this.x = x;
        this.y = y;
    }

    /**
     * Gets the size of a handle, scaled for the user interface.
     *
     * @return the size in pixels.
     */
    static float size()
    {
        return MPRPanel.handleSize * UIScaling.getUIScale();
    }

    /**
     * Draws the handle at its location.
     *
     * @param g the graphics context to draw on.
     */
    abstract void draw(Graphics g);
} // class MPRHandle
