package com.velsavia.region.edit;

import java.awt.Rectangle;

/**
 * Region data that can be read and written in rectangular pieces. Each get and set comes in two
 * forms: a Rectangle, or first column, first row, width and height. An implementation should treat
 * both forms as describing the same region.
 */
public interface RegionSource {

    /**
     * Gets the total number of elements in this source.
     */
    int size();

    /**
     * Get the RegionValues for just the defined region, as a rectangle.
     *
     * @param region a Rectangle object representing the region.
     */
    RegionValues getRegion(Rectangle region);

    /**
     * Get the RegionValues for just the defined region.
     *
     * @param colStart first column of the region.
     * @param rowStart first row of the region.
     * @param cols     columns in the region (width).
     * @param rows     rows in the region (height).
     */
    RegionValues getRegion(int colStart, int rowStart, int cols, int rows);

    /**
     * Set the values for just the defined region, using a Rectangle.
     *
     * @param region a Rectangle object representing the region in which to set the values.
     * @param values the values with which to set the region.
     */
    void setRegion(Rectangle region, RegionValues values);

    /**
     * Set the values for just the defined region.
     *
     * @param colStart first column of the region.
     * @param rowStart first row of the region.
     * @param cols     columns in the region (width).
     * @param rows     rows in the region (height).
     * @param values   the values with which to set the region.
     */
    void setRegion(int colStart, int rowStart, int cols, int rows, RegionValues values);
}
