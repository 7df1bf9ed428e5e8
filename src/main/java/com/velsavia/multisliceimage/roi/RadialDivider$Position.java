package com.velsavia.multisliceimage.roi;

import java.awt.geom.Point2D;

import org.jogamp.vecmath.Point2d;

/**
 * Stores, for one slice, the centre of a RadialDivider and where its handle was last drawn.
 */
class RadialDivider$Position
    {
        /**
         * The centre of the divider for this slice, in ROI coordinates.
         */
        final Point2d centre;

        /**
         * The last drawn centre position and its associated handle. If null, then the centre
         * has not yet been drawn on this slice.
         */
        Point2D drawCentre = null;
        /**
         * Set together by setDrawPosition. Both stay null until draw() has run for this slice.
         */
        InsertionPointHandle handle = null;

        /**
         * Constructor.
         * @param centre the centre for this slice, in ROI coordinates.
         */
        RadialDivider$Position(Point2d centre)
            {
            // getHollowROI replaces a slice's Position rather than updating it, so the handle
            // returns to null each time it runs.
            this.centre = centre;
            }

        /**
         * Set the position for drawing the centre, and a handle for picking the handle.
         * @param drawCentre the position for drawing the centre.
         * @param handle a handle at the specified position, for picking.
         */
        void setDrawPosition(final Point2D drawCentre, final InsertionPointHandle handle)
            {
            this.drawCentre = drawCentre;
            this.handle = handle;
            }
    }
