package com.velsavia.apps.mip;

/**
 * The allowable projections for a maximum intensity projection image.
 *
 */
enum Projection
{
    /**
     * Front projection.
     */
    FRONT,

    /**
     * Top projection.
     */
    TOP;

} // end of Projection enum
