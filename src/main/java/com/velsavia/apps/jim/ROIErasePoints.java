package com.velsavia.apps.jim;

import java.awt.geom.Point2D;
import java.util.ArrayList;

/**
 * The path of an eraser across a slice: the points, in image pixel coordinates, through which the
 * eraser has been dragged, and the slice in which the erase started.
 */
final class ROIErasePoints extends ArrayList<Point2D>
{
    /**
     * The slice in which the points lie.
     */
    final int slice;

    /**
     * Starts a path at a point.
     *
     * @param start the first point, in image pixel coordinates.
     * @param slice the slice in which the erase takes place.
     */
    ROIErasePoints(final Point2D start, final int slice)
    {
        this.slice = slice;
        this.add(start);
    }
} // class ROIErasePoints
