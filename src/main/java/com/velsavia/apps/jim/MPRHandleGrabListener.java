package com.velsavia.apps.jim;

import com.velsavia.util.UIScaling;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * Listens for the mouse being pressed near a handle of a view, which grabs that handle, and for
 * its release, which drops it.
 */
class MPRHandleGrabListener extends MouseAdapter
{
    /**
     * How near a handle a press must be to grab it, in unscaled pixels.
     */
    private static final int GRAB_RADIUS = 6;

    /**
     * The view whose handles are grabbed.
     */
    private final HasHandles view;

    /**
     * Constructor.
     *
     * @param view the view whose handles are grabbed.
     */
    MPRHandleGrabListener(final HasHandles view)
    {
        this.view = view;
    }

    /**
     * Gets the square of the grab radius, scaled for the user interface.
     *
     * @return the square of the distance, in pixels, within which a handle can be grabbed.
     */
    static int grabRadiusSquared()
    {
        final int radius = UIScaling.scaleInt(GRAB_RADIUS);
        return radius * radius;
    }

    /**
     * Grabs the first handle within the grab radius of the press.
     */
    @Override
    public void mousePressed(final MouseEvent event)
    {
        final MPRHandle[] handles = this.view.getHandles();
        if (handles == null)
            return;
        final int x = event.getX();
        final int y = event.getY();
        for (final MPRHandle handle : handles)
        {
            if (handle != null)
            {
                final int xdiff = x - (int) handle.x;
                final int ydiff = y - (int) handle.y;
                if (xdiff * xdiff + ydiff * ydiff <= grabRadiusSquared())
                {
                    this.view.setActiveHandle(handle);
                    break;
                }
            }
        }
    }

    /**
     * Drops the handle being dragged, if any.
     */
    @Override
    public void mouseReleased(final MouseEvent event)
    {
        this.view.applyDrag(true);
    }
} // class MPRHandleGrabListener
