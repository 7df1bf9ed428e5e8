package com.velsavia.graph;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.awt.geom.Point2D;
import java.io.PrintStream;
import java.text.DecimalFormat;

/**
 * Abstract base class for elements of a GraphPanel.
 * <p>
 * A GraphElement draws itself onto a graphical display in its paint() method.
 * It must be able to return its bounds in the x and y direction in the getBounds() method.
 * <p>
 * Paint methods are non-public, so extending classes must be in the same package.
 */
abstract public class GraphElement
{
    /**
     * The optional label for this graph element.
     */
    private String label = null;
    /**
     * Number formats for the axes.
     */
    protected final DecimalFormat[] formats;


    /**
     * Constructor.
     *
     * @param formatters the format to be used for displaying numbers.
     */
    GraphElement(final DecimalFormat[] formatters)
    {
        // The array is copied, so later changes to the caller's array slots do not affect this
        // element; the DecimalFormat objects themselves are shared. A null array throws a
        // NullPointerException.
        this.formats = new DecimalFormat[formatters.length];
        for (int i = 0; i < formatters.length; i++)
            this.formats[i] = formatters[i];
    }

    /**
     * Constructor, taking two formatters. The first formatter is for the y axis
     * and the second is for the x axis.
     * @param yAxisFormatter the formatter for the y axis.
     * @param xAxisFormatter the formatter for the x axis.
     */
    GraphElement(final DecimalFormat yAxisFormatter, final DecimalFormat xAxisFormatter)
    {
        // Fixed order: index 0 is the y axis and index 1 is the x axis.
        this.formats = new DecimalFormat[2];
        this.formats[0] = yAxisFormatter;
        this.formats[1] = xAxisFormatter;
    }

    /**
     * Constructor, leaves the formats null.
     */
    @SuppressWarnings("unused")
	private GraphElement()
    {
        // The only constructor that leaves formats null; it is private, so it cannot be used from
        // outside this class.
        this.formats = null;
    }

    /**
     * Returns the bounds of the data in this element.
     *
     * @return the bounds of the data in this element.
     */
    abstract public DataBounds getBounds();

    /**
     * Get the number of points in this graph element.
     * @return The number of points.
     */
    abstract public int getPointCount();

    /**
     * Get the x values in this graph element.
     * @return an array of x values.
     */
    abstract public double[] getXValues();

    /**
     * Get the y values in this graph element.
     * @return an array of y values.
     */
    abstract public double[] getYValues();

    /**
     * Get the colour of this graph element.
     * @return the colour of this graph element.
     */
    abstract public Color getColor();

    /**
     * Set the colour of this graph element.
     * @param color the colour required.
     */
    abstract public void setColor(final Color color);

    /**
     * Get the stroke style of this graph element.
     * @return the stroke style of this graph element.
     */
    abstract public Stroke getStroke();

    /**
     * Set the stroke style of this graph element.
     * @param stroke the stroke style required.
     */
    abstract public void setStroke(final Stroke stroke);

    /**
     * Sets the label for the graph element.
     * Passing null removes the label.
     * @param text the label required.
     */
    public void setLabel(final String text)
    {
        // The text is stored as given; null means no label, and getLabel then returns null.
        this.label = text;
    }

    /**
     * Gets the label for this graph element.
     * @return the text label for this graph element, or null if none.
     */
    public String getLabel()
    {
        return this.label;
    }

    /**
     * Print this GraphElement to an output stream.
     * @param out the stream to print the graph data to.
     */
    abstract public void print(final PrintStream out);

    /**
     * Paints the graph onto the specified graphics context.
     * @param g2         the graphics context to paint the graph onto.
     * @param panelSize  the (current) size of the panel.
     * @param xOffset    the offset from the panel origin (0,0) to draw the graph at.
     * @param yOffset    the offset from the panel origin (0,0) to draw the graph at.
     * @param graphWidth The width of the graph to draw.
     * @param graphHeight The height of the graph to draw.
     * @param minXBound the minimum x axis bound.
     * @param maxXBound the maximum x axis bound.
     * @param minYBound the minimum y axis bound.
     * @param maxYBound the maximum y axis bound.
     * @param textColor the colour to be used for text etc.
     */
    abstract void paint(final Graphics2D g2,
                        final Dimension panelSize,
                        final int xOffset, final int yOffset,
                        final int graphWidth, final int graphHeight,
                        final double minXBound, final double maxXBound,
                        final double minYBound, final double maxYBound,
                        final Color textColor);

    /**
     * Get the point on this GraphElement at the given position value.
     * @param attr the position value.
     * @return the appropriate point.
     */
    abstract Point2D.Double getPoint(final double attr);
}
