package com.velsavia.util;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;

import javax.swing.JDialog;
import javax.swing.JFrame;

/**
 * General utilities for positioning frames.
 */
public class FrameUtils
{
    /**
     * Centre a component on a frame.
     * <p>
     * If the frame is null, centres the component on the screen.
     *
     * @param component to centre.
     * @param relative  the frame to centre the component on.
     */
    public static void centreComponent(final Component component,
                                       final JFrame relative)
    {
        centreComponent(component, (Component)relative);
    }

    /**
     * Centre a component on a dialog.
     * <p>
     * If the dialog is null, centres the component on the screen.
     *
     * @param component to centre.
     * @param relative  the dialog to centre the component on.
     */
    public static void centreComponent(final Component component,
                                       final JDialog relative)
    {
        centreComponent(component, (Component)relative);
    }

    /**
     * Centre a component on another component like a frame or dialog.
     * <p>
     * If the relative frame is null, centres the component on the screen.
     *
     * @param component to centre.
     * @param relative  the frame to centre the component on.
     */
    public static void centreComponent(final Component component,
                                       final Component relative)
    {
        // A null component is ignored rather than raising an error.
        if (component == null)
            return;  // null component

        // find out where the screen can and cannot display frames
        final Rectangle maxBounds = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();

        // find out how big the component is
        final Dimension componentSize = component.getSize();

        if (relative != null)
        {
            // find out how big the relative frame is and where it is located
            final Dimension frameSize = relative.getSize();
            final Point frameLocation;
            // getLocationOnScreen needs the component to be on screen, so a hidden relative uses
            // its parent-relative location instead.
            if (relative.isVisible())
                frameLocation = relative.getLocationOnScreen();
            else
                frameLocation = relative.getLocation();

            // find out where the center of the frame is
            final Point frameCenter = new Point((int)(frameLocation.getX() + frameSize.width / 2.0f),
                                                (int)(frameLocation.getY() + frameSize.height / 2.0f));

            // make an initial guess as to where the top left of the component should be
            int i = (int)(frameCenter.getX() - componentSize.width / 2.0f);
            int j = (int)(frameCenter.getY() - componentSize.height / 2.0f);

            // check to see if the guess is OK
            if (i + componentSize.width > maxBounds.x + maxBounds.width)  // would go off the right edge
                i = maxBounds.x + maxBounds.width - componentSize.width;

            // The right and bottom clamps run before the left and top ones, so a component larger
            // than the usable area ends at its top-left corner. For example, with bounds x 0 and
            // width 1000, a 1200-wide component is first moved to -200 and then to 0.
            if (j + componentSize.height > maxBounds.y + maxBounds.height)  // would go off the bottom edge
                j = maxBounds.y + maxBounds.height - componentSize.height;

            if (i < maxBounds.x) // off the left edge
                i = maxBounds.x;

            if (j < maxBounds.y)  // off the top edge
                j = maxBounds.y;

            component.setLocation(i, j);
        }
        else  // no frame to centre relative to
            component.setLocation(maxBounds.x + (maxBounds.width - componentSize.width) / 2,
                                  maxBounds.y + (maxBounds.height - componentSize.height) / 2);

    }

    /**
     * Makes a frame fully visible on the screen.
     * <p>
     * If the frame extends partly off the screen, moves it.
     * The frame is NOT resized.
     *
     * @param f the frame to adjust.
     */
    public static void makeFullyVisible(final Component f)
    {
        // find out where the screen can and cannot display frames
        final Rectangle maxBounds = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();

        // find out how big the frame is and where the frame is
        final Dimension frameSize = f.getSize();
        final Point loc;
        if (f.isVisible())
            loc = f.getLocationOnScreen();
        else
            loc = f.getLocation();

        // check it is OK
        if (loc.x + frameSize.width > maxBounds.x + maxBounds.width)  // off the right edge
            loc.x = maxBounds.x + maxBounds.width - frameSize.width;

        if (loc.y + frameSize.height > maxBounds.y + maxBounds.height)  // off the bottom edge
            loc.y = maxBounds.y + maxBounds.height - frameSize.height;

        // As in centreComponent, left and top go last so the top-left corner stays reachable when
        // the frame is larger than the usable area.
        if (loc.x < maxBounds.x) // off the left edge
            loc.x = maxBounds.x;

        if (loc.y < maxBounds.y)  // off the top edge
            loc.y = maxBounds.y;

        // Only the position changes; the size is left as it was.
        f.setLocation(loc);
    }

    /**
     * Packs a component's containing (parent) window.
     *
     * @param component Swing component contained in a window.
     */
    public static void packContainingWindow(final Component component)
    {
        // Does nothing when the component is not inside a window.
        final Window window = getContainingWindow(component);
        if (window != null)
            window.pack();
    }

    /**
     * Gets the containing (parent) window for a component.
     *
     * @param component Swing component contained in a window.
     */
    public static Window getContainingWindow(final Component component)
    {
        // The search starts at the parent, so a Window passed in is never returned itself. A
        // component outside any window gives null.
        Container parent = component.getParent();
        while (parent != null)
        {
            if (parent instanceof Window)
                return (Window)parent;

            parent = parent.getParent();
        }
        return (Window)null;
    }
}
