package com.velsavia.graph;

/**
 * The kinds of plot drawn by a {@link PlotPanel}.
 */
enum PlotType
{
    /** Lines (and/or symbols) through x-y points. */
    XY_LINE,

    /** A histogram of bins. */
    HISTOGRAM
} // PlotType
