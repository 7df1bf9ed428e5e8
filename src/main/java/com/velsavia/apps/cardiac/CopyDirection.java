package com.velsavia.apps.cardiac;

/**
 * Enumerates the direction to copy ROIs to when copying an ROI
 * from a time-point in a series.
 */
public enum CopyDirection
{
    /**
     * Copy ROIs running forwards in time.
     */
    FORWARD,

    /**
     * Copy ROIs running backwards in time.
     */
    BACKWARD,

    /**
     * Copy ROIs running both forwards and backwards in time.
     */
    FORWARD_AND_BACKWARD
}
