package com.velsavia.graph;

import java.util.List;

/**
 * Class that holds the minimum and maximum x and y bounds of a set of graph data
 *
 */
public class DataBounds
{
    /**
     * The minimum x value.
     */
    private final double minX;

    /**
     * The maximum x value.
     */
    private final double maxX;

    /**
     * The minimum y value.
     */
    private final double minY;

    /**
     * The maximum y value.
     */
    private final double maxY;

    /**
     * Constructor. Bounds set as supplied. No checks done.
     * @param minX the minimum x value.
     * @param maxX the maximum x value.
     * @param minY the minimum y value.
     * @param maxY the maximum y value.
     */
    public DataBounds(double minX, double maxX, double minY, double maxY)
    {
        // No ordering is enforced, so minX may exceed maxX.
        this.minX = minX;
        this.maxX = maxX;
        this.minY = minY;
        this.maxY = maxY;
    }

    /**
     * Constructor.
     * @param graphElements a list of GraphElements for which bounds are to be calculated.
     * @param noOfBoundsMarks the number of bounds marks to be wanted on the y bounds.
     */
    DataBounds(final List<GraphElement> graphElements, int noOfBoundsMarks)
    {
        // A null or empty list gives all-zero bounds, and TickScale is not used.
        if ((graphElements == null) || (graphElements.size() <= 0))
        {
            this.minX = 0.0d;
            this.maxX = 0.0d;
            this.minY = 0.0d;
            this.maxY = 0.0d;
        }
        else
        {
            // Starting at the infinities means the first element's bounds always replace them.
            double minX = Double.POSITIVE_INFINITY;
            double minY = Double.POSITIVE_INFINITY;
            double maxX = Double.NEGATIVE_INFINITY;
            double maxY = Double.NEGATIVE_INFINITY;

            for (GraphElement element : graphElements)
            {
                // Each element must return non-null bounds.
                DataBounds db = element.getBounds();
                if (db.minX < minX)
                    minX = db.minX;
                if (db.maxX > maxX)
                    maxX = db.maxX;
                if (db.minY < minY)
                    minY = db.minY;
                if (db.maxY > maxY)
                    maxY = db.maxY;
            }

            // The x bounds are the exact extremes over all elements.
            this.minX = minX;
            this.maxX = maxX;

            // The y bounds come from a TickScale built over the raw y range with noOfBoundsMarks
            // marks, not from the raw extremes.
            TickScale ts = new TickScale(minY, maxY, noOfBoundsMarks);
            this.minY = ts.getMin();
            this.maxY = ts.getMax();
        }
    }

    /**
     * Get minimum x value.
     * @return minimum x value.
     */
    public double getMinX()
    {
        return this.minX;
    }

    /**
     * Get maximum x value.
     * @return maximum x value.
     */
    public double getMaxX()
    {
        return this.maxX;
    }

    /**
     * Get minimum y value.
     * @return minimum y value.
     */
    public double getMinY()
    {
        return this.minY;
    }

    /**
     * Get maximum y value.
     * @return maximum y value.
     */
    public double getMaxY()
    {
        return this.maxY;
    }


    /**
     * Print a text representation of the DataBounds.
     * @return a text string representing the DataBounds.
     */
    @Override
    public String toString()
    {
        return "x=" + this.minX + ".." + this.maxX + " y=" + this.minY + ".." + this.maxY;
    }
}
