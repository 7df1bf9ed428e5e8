package com.velsavia.apps.jim;

import java.awt.geom.Rectangle2D;

/**
 * The rectangle being dragged out across a slice of an image to select ROIs, in image pixel
 * coordinates of the slice in which the drag started. While dragging up or left, its width and
 * height are negative.
 */
final class DragRectangle extends Rectangle2D.Double
{
    /**
     * The image over which the rectangle is dragged.
     */
    final ViewableImage image;

    /**
     * The slice in which the drag started.
     */
    final int slice;

    /**
     * Constructor.
     *
     * @param image  the image over which the rectangle is dragged.
     * @param x      the x coordinate of the start point, in image pixels.
     * @param y      the y coordinate of the start point, in image pixels.
     * @param width  the width, in image pixels.
     * @param height the height, in image pixels.
     * @param slice  the slice in which the drag started.
     */
    DragRectangle(final ViewableImage image,
                  final double x,
                  final double y,
                  final double width,
                  final double height,
                  final int slice)
    {
        super(x, y, width, height);
        this.image = image;
        this.slice = slice;
    }
} // class DragRectangle
